/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package t9;

import com.miui.personalassistant.picker.repository.params.PickerPageListParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The store API; Picker.API implements it the way Retrofit does. */
public interface a {
    /** Path on the store that a method posts to. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Post {
        String value();
    }

    @Post("/component/store/homePage")
    retrofit2.b getHomePageCardList(PickerPageListParams params);

    @Post("/component/store/page")
    retrofit2.b getCommonPageCardList(PickerPageListParams params);
}
