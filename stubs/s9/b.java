/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package s9;

import com.miui.personalassistant.picker.repository.base.BasicPagingRequest;
import com.miui.personalassistant.picker.repository.base.ResponseWrapper;
import com.miui.personalassistant.picker.repository.params.PickerPageListParams;

/** A page of a tab, a function category among them: b is the page ID, c the tab type. */
public class b extends BasicPagingRequest {
    public final String b;
    public final int c;

    public b(String pageId, int tabType, int pageIndex) {
        super(pageIndex);
        b = pageId;
        c = tabType;
    }

    @Override
    public Object onCreateParams() {
        return new PickerPageListParams(c, b, getPageIndex());
    }

    @Override
    protected retrofit2.b call(t9.a api, PickerPageListParams params) {
        return api.getCommonPageCardList(params);
    }

    @Override
    public ResponseWrapper execute() {
        return super.execute();
    }
}
