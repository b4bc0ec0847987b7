/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package com.miui.personalassistant.picker.repository.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardPagingResponse {
    public String pageUuid;
    public int pageType;
    public List<String> cardList;

    /** Reads a store answer; a body that is not a JSON object gives null. */
    public static CardPagingResponse parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            CardPagingResponse page = new CardPagingResponse();
            page.pageUuid = json.optString("pageUuid");
            page.pageType = json.optInt("pageType");
            page.cardList = new ArrayList<>();
            JSONArray cards = json.optJSONArray("cardList");
            for (int i = 0; cards != null && i < cards.length(); i++) {
                page.cardList.add(cards.getString(i));
            }
            return page;
        } catch (JSONException e) {
            return null;
        }
    }
}
