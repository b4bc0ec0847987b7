/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package okhttp3;

import java.io.IOException;

/** An interceptor; a is the chain it is handed. */
public interface r {
    z intercept(a chain) throws IOException;

    interface a {
        z proceed(v request) throws IOException;
    }
}
