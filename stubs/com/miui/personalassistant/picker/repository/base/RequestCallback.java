/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package com.miui.personalassistant.picker.repository.base;

public interface RequestCallback {
    void onResult(ResponseWrapper response);
}
