/*
 * Stand-in for a class of the target app com.miui.personalassistant (the widget picker), which
 * can't be had here: only the members that DesktopWidgetCatalogHook looks up, with the types,
 * modifiers and superclasses that it checks, and what the app's flow between them needs.
 */
package retrofit2;

import java.lang.reflect.Method;
import java.util.List;

/** The API invocation that a request is tagged with: the method called and its arguments. */
public final class l {
    public final Method a;
    public final List<?> b;

    public l(Method method, List<?> arguments) {
        a = method;
        b = arguments;
    }
}
