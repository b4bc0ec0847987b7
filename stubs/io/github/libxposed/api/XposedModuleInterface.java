/*
 * Stand-in for the libxposed framework API (io.github.libxposed.api): the callbacks that the
 * framework makes into a module, with only the members that DesktopWidgetCatalogHook reads.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    interface PackageReadyParam {
        boolean isFirstPackage();

        String getPackageName();

        ClassLoader getClassLoader();
    }

    void onModuleLoaded(ModuleLoadedParam param);

    void onPackageReady(PackageReadyParam param);
}
