/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package okhttp3;

import java.util.Map;

/** A request: b is the URL, c the HTTP method, f the tags keyed by class. */
public final class v {
    public final q b;
    public final String c;
    public final String body;
    public final Map<Class<?>, Object> f;

    public v(q url, String method, String body, Map<Class<?>, Object> tags) {
        b = url;
        c = method;
        this.body = body;
        f = tags;
    }
}
