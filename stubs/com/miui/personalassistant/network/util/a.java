/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package com.miui.personalassistant.network.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the JSON payload of a store request: its body plus this device's terminal, a fold. */
public final class a {
    private a() { }

    public static JSONObject a(Context context, String body) {
        try {
            return new JSONObject(body).put("terminal", "fold");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
