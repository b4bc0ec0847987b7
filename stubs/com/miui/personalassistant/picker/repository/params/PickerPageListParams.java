/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package com.miui.personalassistant.picker.repository.params;

import org.json.JSONException;
import org.json.JSONObject;

public class PickerPageListParams {
    public final Info info = new Info();
    public final int pageIndex;

    public PickerPageListParams(int pageType, String pageUuid, int pageIndex) {
        info.pageType = pageType;
        info.pageUuid = pageUuid;
        this.pageIndex = pageIndex;
    }

    /** The request body that the API call sends. */
    public String json() {
        try {
            return new JSONObject().put("pageType", info.pageType).put("pageUuid", info.pageUuid)
                    .put("pageIndex", pageIndex).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Which catalogue page is asked for. */
    public static class Info {
        public int pageType;
        public String pageUuid;
    }
}
