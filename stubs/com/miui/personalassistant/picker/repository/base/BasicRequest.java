/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package com.miui.personalassistant.picker.repository.base;

import com.miui.personalassistant.picker.Picker;
import com.miui.personalassistant.picker.repository.params.PickerPageListParams;
import com.miui.personalassistant.picker.repository.response.CardPagingResponse;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.framework.Framework;

public abstract class BasicRequest {
    /** Last good body for each params sent, answered with isCache when the store can't be reached. */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public abstract Object onCreateParams();

    /** The API call that carries the params. */
    protected abstract retrofit2.b call(t9.a api, PickerPageListParams params);

    public ResponseWrapper execute() {
        PickerPageListParams params =
                (PickerPageListParams) Framework.call(getClass(), "onCreateParams", this);
        String key = getClass().getName() + params.json();
        ResponseWrapper wrapper = new ResponseWrapper();
        String body;
        try {
            okhttp3.z response = call(Picker.API, params).execute();
            wrapper.isSuccessful = response.code == 200;
            body = wrapper.isSuccessful ? response.body : null;
            if (body != null) {
                CACHE.put(key, body);
            }
        } catch (IOException e) {
            body = CACHE.get(key);
            wrapper.isSuccessful = wrapper.isCache = body != null;
        }
        wrapper.data = body == null ? null : CardPagingResponse.parse(body);
        return wrapper;
    }

    public void enqueueWithCallback(RequestCallback callback) {
        Framework.call(BasicRequest.class, "lambda$enqueueWithCallback$1", this, callback);
    }

    /** The paging dispatch: hands the answer of this request's execute to the callback. */
    private void lambda$enqueueWithCallback$1(RequestCallback callback) {
        callback.onResult((ResponseWrapper) Framework.call(getClass(), "execute", this));
    }
}
