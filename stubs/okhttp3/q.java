/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package okhttp3;

import java.net.URI;

/** A URL: b is the scheme, e the host, b() the encoded path. */
public final class q {
    public final String b;
    public final String e;
    private final String path;

    public q(String url) {
        URI uri = URI.create(url);
        b = uri.getScheme();
        e = uri.getHost();
        path = uri.getRawPath();
    }

    public String b() {
        return path;
    }
}
