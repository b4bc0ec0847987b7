/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package okhttp3;

/** A response: HTTP status code and body. */
public final class z {
    public final int code;
    public final String body;

    public z(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
