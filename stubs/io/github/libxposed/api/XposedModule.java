/*
 * Stand-in for the libxposed framework API (io.github.libxposed.api): the base class of a module,
 * which passes each XposedInterface call to the framework that the host attaches.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface framework;

    /** Called by the framework once, right after it creates the module. */
    public final void attachFramework(XposedInterface framework) {
        this.framework = framework;
    }

    @Override
    public final HookBuilder hook(Method method) {
        return framework.hook(method);
    }

    @Override
    public final boolean deoptimize(Method method) {
        return framework.deoptimize(method);
    }

    @Override
    public final void log(int priority, String tag, String message) {
        framework.log(priority, tag, message);
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        return framework.getRemotePreferences(group);
    }
}
