/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package com.miui.personalassistant.picker;

import android.content.Context;

import com.miui.personalassistant.picker.repository.base.BasicRequest;
import com.miui.personalassistant.picker.repository.base.ResponseWrapper;
import com.miui.personalassistant.picker.repository.params.PickerPageListParams;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/** The widget picker: opens a catalogue page through the request's paging callback. */
public final class Picker {
    private static final String STORE = "https://store.assistant.miui.com";
    /** The app's Context, handed to the common interceptor. */
    public static volatile Context context;
    /** The store API as Retrofit builds it: each call is a POST tagged with its invocation. */
    public static final t9.a API = (t9.a) Proxy.newProxyInstance(t9.a.class.getClassLoader(),
            new Class<?>[] {t9.a.class}, (proxy, method, args) -> new retrofit2.b(
                    new okhttp3.v(new okhttp3.q(STORE + method.getAnnotation(t9.a.Post.class).value()),
                            "POST", ((PickerPageListParams) args[0]).json(),
                            Map.of(retrofit2.l.class, new retrofit2.l(method, List.of(args)))),
                    List.of(new b8.d(context))));

    private Picker() { }

    public static ResponseWrapper open(BasicRequest request) {
        ResponseWrapper[] answer = new ResponseWrapper[1];
        request.enqueueWithCallback(response -> answer[0] = response);
        return answer[0];
    }
}
