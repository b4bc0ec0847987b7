/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package fo;

import java.io.IOException;
import java.util.List;

import okhttp3.r;
import okhttp3.v;
import okhttp3.z;
import standin.store.Store;

/** The interceptor chain: f is the request at this step; past the interceptors, the store answers. */
public final class g implements r.a {
    public final v f;
    private final List<r> interceptors;
    private final int index;

    public g(List<r> interceptors, int index, v request) {
        this.interceptors = interceptors;
        this.index = index;
        f = request;
    }

    @Override
    public z proceed(v request) throws IOException {
        return index < interceptors.size()
                ? interceptors.get(index).intercept(new g(interceptors, index + 1, request))
                : Store.answer(request);
    }
}
