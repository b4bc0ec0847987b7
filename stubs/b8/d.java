/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package b8;

import android.content.Context;

import fo.g;

import java.io.IOException;

import okhttp3.r;
import okhttp3.v;
import okhttp3.z;
import org.json.JSONObject;
import standin.framework.Framework;

/** The common interceptor: c.a rebuilds each request with the common params in its body. */
public final class d implements r {
    private final Context context;

    public d(Context context) {
        this.context = context;
    }

    @Override
    public z intercept(r.a chain) throws IOException {
        return chain.proceed((v) Framework.call(c.class, "a", new c(context), (g) chain));
    }

    public static final class c {
        private final Context context;

        c(Context context) {
            this.context = context;
        }

        public v a(g chain) {
            v request = chain.f;
            JSONObject body = (JSONObject) Framework.call(
                    com.miui.personalassistant.network.util.a.class, "a", null, context, request.body);
            return new v(request.b, request.c, body.toString(), request.f);
        }
    }
}
