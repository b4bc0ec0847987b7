/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package s9;

import com.miui.personalassistant.picker.repository.base.BasicPagingRequest;
import com.miui.personalassistant.picker.repository.base.ResponseWrapper;
import com.miui.personalassistant.picker.repository.params.PickerPageListParams;

/** A page of the recommendation home; this device is a fold, so it asks for the fold page. */
public class c extends BasicPagingRequest {
    public c(int pageIndex) {
        super(pageIndex);
    }

    @Override
    public Object onCreateParams() {
        return new PickerPageListParams(1, "home_page_fold", getPageIndex());
    }

    @Override
    protected retrofit2.b call(t9.a api, PickerPageListParams params) {
        return api.getHomePageCardList(params);
    }

    @Override
    public ResponseWrapper execute() {
        return super.execute();
    }
}
