/*
 * Stand-in for the libxposed framework API (io.github.libxposed.api), which Maven Central does not
 * serve: only the members that DesktopWidgetCatalogHook calls. The stand-in framework in
 * stubs/standin/framework implements it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public interface XposedInterface {
    /** PROTECTIVE: a hooker that throws is logged and the call goes on as if it were absent. */
    enum ExceptionMode { PROTECTIVE }

    /** One step of the hook chain around a method call. */
    interface Chain {
        Object proceed() throws Throwable;

        Object getThisObject();

        Object getArg(int index);
    }

    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        void unhook();
    }

    HookBuilder hook(Method method);

    boolean deoptimize(Method method);

    void log(int priority, String tag, String message);

    SharedPreferences getRemotePreferences(String group);
}
