/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package retrofit2;

import java.io.IOException;
import java.util.List;

/** A call of the store API: its request, sent through the client's interceptors. */
public final class b {
    private final okhttp3.v request;
    private final List<okhttp3.r> interceptors;

    public b(okhttp3.v request, List<okhttp3.r> interceptors) {
        this.request = request;
        this.interceptors = interceptors;
    }

    public okhttp3.z execute() throws IOException {
        return new fo.g(interceptors, 0, request).proceed(request);
    }
}
