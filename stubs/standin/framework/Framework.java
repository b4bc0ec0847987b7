/*
 * Stand-in for the Xposed framework, which runs inside Android and can't be had here. It loads the
 * modules that META-INF/xposed/java_init.list names on the class path into a process: creates
 * each entry class, attaches itself and calls onModuleLoaded, then onPackageReady for each package.
 * Hooks are kept per Method and run as a chain around the original method whenever the stand-in app
 * enters that method through call, which stands in for the framework's patched method entry.
 */
package standin.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Framework implements XposedInterface {
    private static final String TAG = "Framework";
    /** The framework of the process that the stand-in app runs in; null until one starts. */
    private static volatile Framework current;

    private final Context context;
    private final Map<Method, List<Hook>> hooks = new ConcurrentHashMap<>();
    private final List<XposedModule> modules = new ArrayList<>();

    public Framework(Context context) {
        this.context = context;
    }

    /** Loads every registered module into the process that starts, as the framework does. */
    public void startProcess(String processName, boolean systemServer) throws Exception {
        current = this;
        // A set: Robolectric's class loader lists a resource once for itself and once for its parent.
        for (URL list : new LinkedHashSet<>(Collections.list(Framework.class.getClassLoader()
                .getResources("META-INF/xposed/java_init.list")))) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.isBlank() || line.startsWith("#")) {
                        continue;
                    }
                    XposedModule module = (XposedModule) Class.forName(line.trim())
                            .getDeclaredConstructor().newInstance();
                    module.attachFramework(this);
                    modules.add(module);
                    module.onModuleLoaded(new Loaded(systemServer, processName));
                }
            }
        }
    }

    /** Tells each loaded module that a package of the process is ready. */
    public void packageReady(String packageName, ClassLoader loader, boolean firstPackage) {
        for (XposedModule module : modules) {
            module.onPackageReady(new Ready(firstPackage, packageName, loader));
        }
    }

    /**
     * The stand-in app's way into a method of owner or its superclasses: runs the hookers placed
     * on it, then the method itself.
     */
    public static Object call(Class<?> owner, String name, Object thisObject, Object... args) {
        Method method = null;
        for (Class<?> type = owner; method == null && type != null; type = type.getSuperclass()) {
            for (Method candidate : type.getDeclaredMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
                    method = candidate;
                }
            }
        }
        Framework framework = current;
        try {
            return framework == null ? invoke(method, thisObject, args)
                    : framework.new Step(List.copyOf(framework.hooks.getOrDefault(method, List.of())),
                            0, method, thisObject, args).proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Method method, Object thisObject, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public HookBuilder hook(Method method) {
        return new HookBuilder() {
            private String id;
            private ExceptionMode mode;

            @Override
            public HookBuilder setId(String value) {
                id = value;
                return this;
            }

            @Override
            public HookBuilder setExceptionMode(ExceptionMode value) {
                mode = value;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                Hook hook = new Hook(id, mode, hooker);
                List<Hook> placed = hooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>());
                placed.add(hook);
                return () -> placed.remove(hook);
            }
        };
    }

    /** Here every call goes through call, so only a method with no code of its own fails. */
    @Override
    public boolean deoptimize(Method method) {
        return !Modifier.isAbstract(method.getModifiers()) && !Modifier.isNative(method.getModifiers());
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
        System.out.println("VDIWEA".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + message);
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return context.getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    private record Hook(String id, ExceptionMode mode, Hooker hooker) { }

    private record Loaded(boolean isSystemServer, String getProcessName)
            implements XposedModuleInterface.ModuleLoadedParam { }

    private record Ready(boolean isFirstPackage, String getPackageName, ClassLoader getClassLoader)
            implements XposedModuleInterface.PackageReadyParam { }

    /** The chain from hooker index inward; past the last hooker it runs the original method. */
    private final class Step implements Chain {
        private final List<Hook> chain;
        private final int index;
        private final Method method;
        private final Object thisObject;
        private final Object[] args;
        private boolean done;
        private Object result;
        private Throwable thrown;

        Step(List<Hook> chain, int index, Method method, Object thisObject, Object[] args) {
            this.chain = chain;
            this.index = index;
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override
        public Object proceed() throws Throwable {
            try {
                result = index < chain.size() ? run(chain.get(index)) : invoke(method, thisObject, args);
                return result;
            } catch (Throwable e) {
                thrown = e;
                throw e;
            } finally {
                done = true;
            }
        }

        private Object run(Hook hook) throws Throwable {
            Step next = new Step(chain, index + 1, method, thisObject, args);
            try {
                return hook.hooker().intercept(next);
            } catch (Throwable e) {
                // What the inner chain threw is the call's own outcome, not the hooker's fault.
                if (hook.mode() != ExceptionMode.PROTECTIVE || e == next.thrown) {
                    throw e;
                }
                log(Log.ERROR, TAG, "Hooker " + hook.id() + " threw " + e + "; call goes on without it");
                if (!next.done) {
                    return next.proceed();
                }
                if (next.thrown != null) {
                    throw next.thrown;
                }
                return next.result;
            }
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }
    }
}
