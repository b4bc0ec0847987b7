/*
 * Installs Xposed hooks in one target process so that selected widget picker catalogs ask for
 * phone page IDs and a phone terminal instead of fold ones. onModuleLoaded records whether the
 * process matches, and onPackageReady loads CatalogConfig and installs hook groups according to
 * the enabled options. The groups are a recommendation directory rewrite, a one-time home response
 * log, a function category rewrite with a response fix-up, and a terminal rewrite on outgoing
 * JSON. Every reflective lookup first checks field types, return types or superclasses, so a
 * mismatched app build makes installation fail instead of hooking the wrong member. A per-thread
 * route set by the request interceptor hook tells the JSON payload hook, running beneath it on the
 * same thread, whether to act.
 */
package io.github.zalmerel.themeimport;

import android.content.Context;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Independent picker catalog adapter. Each feature only swaps its phone tab/page ID.
 */
public final class DesktopWidgetCatalogHook extends XposedModule {
    private static final String TAG = "DesktopWidgetCatalog";
    private static final String TARGET = "com.miui.personalassistant";
    /**
     * installDirectory and the category params hook rewrite FOLD_PAGE to PHONE_PAGE and
     * FOLD_CATEGORY to PHONE_CATEGORY respectively.
     */
    private static final String PHONE_PAGE = "os4_home_page";
    private static final String FOLD_PAGE = "home_page_fold";
    private static final String PHONE_CATEGORY = "category_page";
    private static final String FOLD_CATEGORY = "category_page_fold";
    private static final String REPOSITORY =
            "com.miui.personalassistant.picker.repository.";
    private static final String STORE_HOST = "store.assistant.miui.com";
    private static final String HOME_PATH = "/component/store/homePage";
    private static final String PAGE_PATH = "/component/store/page";
    /**
     * pageType value that marks a function category page in requests, payloads and responses; the
     * recommendation directory hook tests for 1 instead.
     */
    private static final int CATEGORY_TYPE = 6;

    /**
     * Set only in onModuleLoaded; onPackageReady does nothing unless it is true.
     */
    private boolean inTarget;
    /**
     * One-shot flags, so each diagnostic line is logged at most once per process, even when hooks
     * run on several threads.
     */
    private final AtomicBoolean directoryReported = new AtomicBoolean();
    private final AtomicBoolean homeResponseReported = new AtomicBoolean();
    private final AtomicBoolean categoryResponseReported = new AtomicBoolean();
    /**
     * Route of the request now passing through the scope hook on this thread; the finalizePayload
     * hook reads it to decide whether to rewrite the terminal.
     */
    private final ThreadLocal<Route> jsonScope = new ThreadLocal<>();

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // The system server and every other process are excluded, so hooks go only into the named
        // target process.
        inTarget = !param.isSystemServer() && TARGET.equals(param.getProcessName());
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // isFirstPackage skips later packages loaded into the same process, so the hooks are
        // installed once.
        if (!inTarget || !param.isFirstPackage() || !TARGET.equals(param.getPackageName())) {
            return;
        }
        ClassLoader loader = param.getClassLoader();
        try {
            // Settings must load before any option is read; if loading throws, the method returns
            // and nothing is hooked.
            CatalogConfig.load(getRemotePreferences(CatalogConfig.GROUP));
        } catch (Exception | LinkageError e) {
            warn("Picker settings unavailable", e);
            return;
        }

        boolean requestTarget = CatalogConfig.enabled(CatalogConfig.Option.DESKTOP_WIDGET);
        boolean categoryTarget = CatalogConfig.enabled(CatalogConfig.Option.DESKTOP_WIDGET_CATEGORY);
        if (!requestTarget && !categoryTarget) {
            return;
        }
        PickerParams params;
        try {
            // Both features depend on these shared request classes, so a mismatch here disables
            // both.
            params = new PickerParams(loader);
        } catch (Exception | LinkageError e) {
            warn("Picker request signature unavailable", e);
            return;
        }
        if (requestTarget) {
            try {
                installDirectory(params);
            } catch (Exception | LinkageError e) {
                warn("Picker recommendation directory unavailable", e);
                // Clearing requestTarget also skips the home diagnostics and keeps the terminal
                // rewrite away from the home path.
                requestTarget = false;
            }
            if (requestTarget) {
                try {
                    installHomeDiagnostics(params);
                } catch (Exception | LinkageError e) {
                    // Passive observation must not disable the request-scoped recommendation adapters.
                    warn("Picker home diagnostics unavailable", e);
                }
            }
        }
        if (categoryTarget) {
            try {
                installCategory(params);
            } catch (Exception | LinkageError e) {
                warn("Picker function category unavailable", e);
                categoryTarget = false;
            }
        }
        // The home terminal rewrite needs both the directory switch and its own switch; the
        // category side follows categoryTarget alone. Example: DESKTOP_WIDGET off,
        // DESKTOP_WIDGET_TERMINAL on and category on gives installTerminal(params, false, true).
        boolean homeTerminal = requestTarget
                && CatalogConfig.enabled(CatalogConfig.Option.DESKTOP_WIDGET_TERMINAL);
        if (homeTerminal || categoryTarget) {
            try {
                installTerminal(params, homeTerminal, categoryTarget);
            } catch (Exception | LinkageError e) {
                warn("Picker phone terminal unavailable", e);
            }
        }
    }

    /**
     * Hooks onCreateParams of s9.c. After the app builds its params, a recommendation page asking
     * for FOLD_PAGE is changed in place to ask for PHONE_PAGE, and any other result is returned
     * untouched.
     */
    private void installDirectory(PickerParams params) throws ReflectiveOperationException {
        hook(params.createParams("s9.c"))
                .setId("desktop.widget.catalog.phone")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object result = chain.proceed();
                    Object payload = params.payload(result);
                    // Page type 1 is the recommendation directory.
                    if (payload == null || params.pageType.getInt(payload) != 1
                            || !FOLD_PAGE.equals(params.pageUuid.get(payload))) {
                        return result;
                    }
                    // The payload inside the returned params is mutated rather than replaced, so
                    // the caller gets back the object it built; this needs pageUuid to be
                    // non-final, which PickerParams checks.
                    params.pageUuid.set(payload, PHONE_PAGE);
                    // compareAndSet lets only the first rewrite log, whichever thread makes it.
                    if (directoryReported.compareAndSet(false, true)) {
                        log(Log.INFO, TAG, "Picker recommendation directory: "
                                + FOLD_PAGE + " -> " + PHONE_PAGE);
                    }
                    return result;
                });
        log(Log.INFO, TAG, "Picker recommendation directory hook installed");
    }

    /**
     * Hooks s9.b twice: onCreateParams swaps FOLD_CATEGORY for PHONE_CATEGORY in the outgoing
     * params, and execute aligns a category response's pageUuid with the ID its request carried.
     */
    private void installCategory(PickerParams params) throws ReflectiveOperationException {
        Method createParams = params.createParams("s9.b");
        Class<?> owner = createParams.getDeclaringClass();
        // Fields b and c of the request hold the page ID and the tab type used to recognise a
        // category request.
        Field requestId = field(owner, "b", String.class);
        Field tabType = field(owner, "c", int.class);
        Class<?> callback = find(params.loader,
                REPOSITORY + "base.RequestCallback");
        Method callbackSuccess = method(params.basic,
                "lambda$enqueueWithCallback$1", void.class, false, callback);
        ResponseSchema response = new ResponseSchema(params.loader);
        // execute as declared on s9.b itself with the ResponseWrapper return type, distinct from
        // the BasicRequest execute handled in PickerParams.
        Method responseWrapperExecute = method(owner, "execute",
                response.wrapper, false);
        // If deoptimizing the callback lambda fails, installCategory throws before placing any
        // hook, and onPackageReady then treats the category feature as unavailable.
        if (!deoptimize(callbackSuccess)) {
            throw new IllegalStateException("Could not deoptimize picker paging dispatch");
        }

        XposedInterface.HookHandle rewriter = hook(responseWrapperExecute)
                .setId("desktop.widget.category.response")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object request = chain.getThisObject();
                    // The ID is read before proceed, so it reflects the request as issued; tabs of
                    // any other type give null, which isCategoryId rejects after proceed.
                    Object pageId = tabType.getInt(request) == CATEGORY_TYPE
                            ? requestId.get(request) : null;
                    Object result = chain.proceed();
                    if (!isCategoryId(pageId)) {
                        return result;
                    }
                    // freshBody gives null for cached, failed or non-CardPagingResponse results,
                    // so only successful network responses are touched.
                    Object cards = response.freshBody(result);
                    if (cards == null || response.pageType.getInt(cards) != CATEGORY_TYPE) {
                        return result;
                    }
                    Object directory = response.pageUuid.get(cards);
                    // Only a response whose pageUuid is already one of the two category IDs is
                    // aligned with the request's ID; any other pageUuid is left alone and logged
                    // as other. Example: request category_page with response category_page_fold
                    // becomes category_page.
                    boolean categoryPage = isCategoryId(directory);
                    if (categoryPage && !pageId.equals(directory)) {
                        response.pageUuid.set(cards, pageId);
                    }
                    if (categoryResponseReported.compareAndSet(false, true)) {
                        log(Log.INFO, TAG, "Picker category response: page="
                                + (categoryPage ? directory : "other")
                                + ", cards=" + response.count(cards)
                                + ", clientPage=" + pageId);
                    }
                    return result;
                });
        try {
            hook(createParams).setId("desktop.widget.category.phone")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Object payload = params.payload(result);
                        if (payload != null && params.pageType.getInt(payload) == CATEGORY_TYPE
                                && FOLD_CATEGORY.equals(params.pageUuid.get(payload))) {
                            params.pageUuid.set(payload, PHONE_CATEGORY);
                        }
                        return result;
                    });
        } catch (RuntimeException | LinkageError e) {
            rewriter.unhook();
            throw e;
        }
        log(Log.INFO, TAG, "Picker function category hook installed");
    }

    /**
     * Marks requests passing through method a of b8.d$c with a per-thread Route. While a request
     * is marked, a "terminal": "fold" entry in the JSON returned by network.util.a.a becomes
     * "phone". home enables marking of HOME_PATH posts; category enables marking of PAGE_PATH
     * posts that CategoryTag matches.
     */
    private void installTerminal(PickerParams params, boolean home, boolean category)
            throws ReflectiveOperationException {
        ClassLoader loader = params.loader;
        Class<?> chain = find(loader, "fo.g");
        Class<?> request = find(loader, "okhttp3.v");
        Class<?> httpUrl = find(loader, "okhttp3.q");
        Method intercept = method(find(loader, "b8.d$c"), "a", request, false, chain);
        Method commonInterceptor = method(find(loader, "b8.d"), "intercept",
                find(loader, "okhttp3.z"), false, find(loader, "okhttp3.r$a"));
        Method finalizePayload = method(find(loader,
                "com.miui.personalassistant.network.util.a"), "a",
                JSONObject.class, true, Context.class, String.class);
        // These handles read the request out of the chain argument, then its URL, HTTP method,
        // scheme, host and encoded path.
        Field chainRequest = field(chain, "f", request);
        Field requestUrl = field(request, "b", httpUrl);
        Field requestMethod = field(request, "c", String.class);
        Field scheme = field(httpUrl, "b", String.class);
        Field host = field(httpUrl, "e", String.class);
        Method encodedPath = method(httpUrl, "b", String.class, false);
        CategoryTag categoryTag = category ? new CategoryTag(params, request) : null;
        // Both methods must deoptimize; otherwise installation stops before either hook is placed.
        if (!deoptimize(commonInterceptor) || !deoptimize(intercept)) {
            throw new IllegalStateException("Could not deoptimize picker request builder");
        }

        XposedInterface.HookHandle scope = hook(intercept)
                .setId("desktop.widget.terminal.scope")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chainObject -> {
                    Object requestObject = chainRequest.get(chainObject.getArg(0));
                    Object url = requestObject == null ? null : requestUrl.get(requestObject);
                    Route route = null;
                    // Only https POSTs to STORE_HOST are considered. HOME_PATH is tested first,
                    // and the category match is tried only when home is off or the path differs.
                    if (url != null && "POST".equals(requestMethod.get(requestObject))
                            && "https".equals(scheme.get(url))
                            && STORE_HOST.equals(host.get(url))) {
                        Object path = encodedPath.invoke(url);
                        if (home && HOME_PATH.equals(path)) {
                            route = Route.HOME;
                        } else if (categoryTag != null && PAGE_PATH.equals(path)
                                && categoryTag.matches(requestObject)) {
                            route = Route.CATEGORY;
                        }
                    }
                    // The previous route is saved and restored in finally. A nested call on the
                    // same thread therefore gives the outer route back when it returns, and an
                    // unmatched inner request clears the route only for its own duration.
                    Route previous = jsonScope.get();
                    if (route != null) {
                        jsonScope.set(route);
                    } else if (previous != null) {
                        jsonScope.remove();
                    }
                    try {
                        return chainObject.proceed();
                    } finally {
                        if (previous == null) {
                            jsonScope.remove();
                        } else {
                            jsonScope.set(previous);
                        }
                    }
                });
        try {
            hook(finalizePayload).setId("desktop.widget.terminal.phone")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chainObject -> {
                        Object result = chainObject.proceed();
                        Route route = jsonScope.get();
                        if (route == null || !(result instanceof JSONObject)) {
                            return result;
                        }
                        JSONObject json = (JSONObject) result;
                        // optString returns an empty string when terminal is absent, so only an
                        // explicit fold value is replaced; anything else is logged as unchanged.
                        boolean replaced = "fold".equals(json.optString("terminal"));
                        if (replaced) {
                            json.put("terminal", "phone");
                        }
                        // Each Route has its own flag, so the home and category outcomes are
                        // logged once each.
                        if (route.terminalReported.compareAndSet(false, true)) {
                            log(Log.INFO, TAG, "Picker " + route.label + " terminal: "
                                    + (replaced ? "fold -> phone" : "unchanged (not fold)"));
                        }
                        return result;
                    });
        } catch (RuntimeException | LinkageError e) {
            // Removes the scope hook if the payload hook cannot be placed, keeping the pair
            // all-or-nothing.
            scope.unhook();
            throw e;
        }
    }

    /**
     * Logs, once per process, the pageUuid and card count of the first fresh, successful response
     * to an s9.c request whose page index is 0; the response itself is only read.
     */
    private void installHomeDiagnostics(PickerParams params) throws ReflectiveOperationException {
        ResponseSchema response = new ResponseSchema(params.loader);
        Method execute = method(find(params.loader, "s9.c"),
                "execute", response.wrapper, false);
        Method pageIndex = method(params.paging, "getPageIndex", int.class, false);
        hook(execute).setId("desktop.widget.catalog.response")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object result = chain.proceed();
                    Object cards = response.freshBody(result);
                    // The get() is a cheap early exit; compareAndSet below still settles the case
                    // where two threads pass this check at once.
                    if (cards == null || homeResponseReported.get()
                            || !Integer.valueOf(0).equals(
                            pageIndex.invoke(chain.getThisObject()))) {
                        return result;
                    }
                    Object directory = response.pageUuid.get(cards);
                    // Any page ID other than the two known ones is logged as other.
                    String home = PHONE_PAGE.equals(directory) ? PHONE_PAGE
                            : FOLD_PAGE.equals(directory) ? FOLD_PAGE : "other";
                    if (homeResponseReported.compareAndSet(false, true)) {
                        log(Log.INFO, TAG, "Picker home response: page=" + home
                                + ", cards=" + response.count(cards) + ", fromCache=false");
                    }
                    return result;
                });
    }

    private static boolean isCategoryId(Object id) {
        return PHONE_CATEGORY.equals(id) || FOLD_CATEGORY.equals(id);
    }

    private void warn(String message, Throwable error) {
        log(Log.WARN, TAG, message + ": " + error);
    }

    private static Class<?> find(ClassLoader loader, String className)
            throws ClassNotFoundException {
        // initialize=false loads the class without running its static initializers.
        return Class.forName(className, false, loader);
    }

    /**
     * getField finds only public fields, declared or inherited. A wrong type or a static field is
     * reported as NoSuchFieldException, so callers treat it like a missing member.
     */
    private static Field field(Class<?> owner, String name, Class<?> type)
            throws NoSuchFieldException {
        Field field = owner.getField(name);
        if (field.getType() != type || Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException(name);
        }
        return field;
    }

    /**
     * getDeclaredMethod looks only at the owner's own methods; the return type and static-ness
     * must match exactly, or NoSuchMethodException is thrown.
     */
    private static Method method(Class<?> owner, String name, Class<?> returnType,
            boolean isStatic, Class<?>... parameters) throws NoSuchMethodException {
        Method method = owner.getDeclaredMethod(name, parameters);
        if (method.getReturnType() != returnType
                || Modifier.isStatic(method.getModifiers()) != isStatic) {
            throw new NoSuchMethodException(name);
        }
        return method;
    }

    /**
     * Feature a scoped request belongs to; label names it in log lines.
     */
    private enum Route {
        HOME("home"), CATEGORY("category");

        final String label;
        /**
         * Enum constants exist once per process, so this flag is shared by every thread.
         */
        final AtomicBoolean terminalReported = new AtomicBoolean();

        Route(String label) {
            this.label = label;
        }
    }

    /**
     * Reflective view of the ResponseWrapper and CardPagingResponse fields; installCategory and
     * installHomeDiagnostics each build their own.
     */
    private static final class ResponseSchema {
        final Class<?> wrapper;
        final Class<?> cards;
        final Field data;
        final Field successful;
        final Field fromCache;
        final Field pageUuid;
        final Field pageType;
        final Field cardList;

        ResponseSchema(ClassLoader loader) throws ReflectiveOperationException {
            wrapper = find(loader, REPOSITORY + "base.ResponseWrapper");
            cards = find(loader, REPOSITORY + "response.CardPagingResponse");
            data = field(wrapper, "data", Object.class);
            successful = field(wrapper, "isSuccessful", boolean.class);
            fromCache = field(wrapper, "isCache", boolean.class);
            pageUuid = field(cards, "pageUuid", String.class);
            pageType = field(cards, "pageType", int.class);
            cardList = field(cards, "cardList", List.class);
        }

        /**
         * Returns the CardPagingResponse body only when result is a ResponseWrapper that is
         * successful and not from the cache; otherwise null.
         */
        Object freshBody(Object result) throws IllegalAccessException {
            if (!wrapper.isInstance(result) || fromCache.getBoolean(result)
                    || !successful.getBoolean(result)) {
                return null;
            }
            Object body = data.get(result);
            return cards.isInstance(body) ? body : null;
        }

        int count(Object body) throws IllegalAccessException {
            Object list = cardList.get(body);
            // A null or non-List cardList counts as 0.
            return list instanceof List ? ((List<?>) list).size() : 0;
        }
    }

    /**
     * Construction fails unless BasicPagingRequest directly extends BasicRequest, the Info
     * payload's pageUuid is non-final and BasicRequest.execute deoptimizes; every feature relies
     * on these checks.
     */
    private final class PickerParams {
        final ClassLoader loader;
        final Class<?> basic;
        final Class<?> paging;
        final Class<?> params;
        final Field info;
        final Field pageType;
        final Field pageUuid;

        PickerParams(ClassLoader loader) throws ReflectiveOperationException {
            this.loader = loader;
            basic = find(loader, REPOSITORY + "base.BasicRequest");
            paging = find(loader, REPOSITORY + "base.BasicPagingRequest");
            params = find(loader,
                    REPOSITORY + "params.PickerPageListParams");
            Class<?> payload = find(loader, params.getName() + "$Info");
            info = field(params, "info", payload);
            pageType = field(payload, "pageType", int.class);
            pageUuid = field(payload, "pageUuid", String.class);
            Method execute = method(basic, "execute",
                    find(loader, REPOSITORY + "base.ResponseWrapper"), false);
            if (paging.getSuperclass() != basic || Modifier.isFinal(pageUuid.getModifiers())
                    || !deoptimize(execute)) {
                throw new IllegalStateException("Picker paging request signature mismatch");
            }
        }

        Method createParams(String className) throws ReflectiveOperationException {
            Class<?> request = find(loader, className);
            // Only direct subclasses of BasicPagingRequest are accepted; a deeper hierarchy is
            // rejected too.
            if (request.getSuperclass() != paging) {
                throw new IllegalStateException("Picker request type mismatch");
            }
            return method(request, "onCreateParams", Object.class, false);
        }

        /**
         * Gives null for anything that is not a PickerPageListParams, null included.
         */
        Object payload(Object params) throws IllegalAccessException {
            return this.params.isInstance(params) ? info.get(params) : null;
        }
    }

    /**
     * Recognises a category page request by the invocation stored in the request's tag map. It
     * must be a call to getCommonPageCardList with a single PickerPageListParams argument whose
     * payload has the category type and PHONE_CATEGORY, the ID that the installCategory params
     * hook writes.
     */
    private static final class CategoryTag {
        final PickerParams picker;
        final Class<?> invocationClass;
        final Method pageMethod;
        final Field tags;
        final Field invokedMethod;
        final Field arguments;

        CategoryTag(PickerParams picker, Class<?> request)
                throws ReflectiveOperationException {
            this.picker = picker;
            invocationClass = find(picker.loader, "retrofit2.l");
            Class<?> api = find(picker.loader, "t9.a");
            pageMethod = method(api, "getCommonPageCardList",
                    find(picker.loader, "retrofit2.b"), false, picker.params);
            tags = field(request, "f", Map.class);
            invokedMethod = field(invocationClass, "a", Method.class);
            arguments = field(invocationClass, "b", List.class);
        }

        boolean matches(Object request) throws IllegalAccessException {
            Object tagMap = tags.get(request);
            if (!(tagMap instanceof Map)) {
                return false;
            }
            // The tag map is keyed by the invocation class itself.
            Object invocation = ((Map<?, ?>) tagMap).get(invocationClass);
            if (!invocationClass.isInstance(invocation)
                    || !pageMethod.equals(invokedMethod.get(invocation))) {
                return false;
            }
            Object value = arguments.get(invocation);
            // Exactly one argument is expected, since getCommonPageCardList takes a single params
            // object.
            if (!(value instanceof List) || ((List<?>) value).size() != 1) {
                return false;
            }
            Object payload = picker.payload(((List<?>) value).get(0));
            return payload != null && picker.pageType.getInt(payload) == CATEGORY_TYPE
                    && PHONE_CATEGORY.equals(picker.pageUuid.get(payload));
        }
    }
}
