/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package com.miui.personalassistant.picker.repository.base;

/** What execute gives back: data holds the parsed body, isCache marks a copy kept from before. */
public class ResponseWrapper {
    public Object data;
    public boolean isSuccessful;
    public boolean isCache;
}
