/*
 * Runs the module through Framework, as a process of the widget picker would load it, then opens
 * catalogue pages with Picker.open and checks what Store.received got (page ID and terminal) and
 * what was logged under DesktopWidgetCatalog. Each start writes the options into the "catalog"
 * preferences before startProcess and packageReady, so whichever callback reads them sees the new
 * values. Each new Framework becomes the current one, so later page opens run only its hooks.
 * Store.online, Store.received and Picker.context are static and shared across tests. With
 * Store.online false, a request is answered from the last good body kept for the same params.
 */
package io.github.zalmerel.themeimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.miui.personalassistant.picker.Picker;
import com.miui.personalassistant.picker.repository.base.BasicRequest;
import com.miui.personalassistant.picker.repository.base.ResponseWrapper;
import com.miui.personalassistant.picker.repository.response.CardPagingResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import standin.framework.Framework;
import standin.store.Store;

/** Loads the module through the stand-in framework into the stand-in app and opens picker pages. */
@RunWith(RobolectricTestRunner.class)
public class DesktopWidgetCatalogHookTest {
    private static final String TARGET = "com.miui.personalassistant";
    /**
     * Framework.getRemotePreferences reads this context's shared preferences, so the options
     * written here are what the module reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Reset because some tests take the store offline.
        Store.online = true;
        // Picker.API reads this on each call to build the interceptor chain, so it must be set
        // before any page opens.
        Picker.context = context;
    }

    /** Starts a process with the given options stored as false. */
    private Framework start(String process, boolean systemServer, boolean first, ClassLoader loader,
            String... off) throws Exception {
        // clear() drops options left by an earlier start. commit() writes before the process
        // starts.
        SharedPreferences.Editor settings = context.getSharedPreferences("catalog", 0).edit().clear();
        for (String key : off) {
            settings.putBoolean(key, false);
        }
        settings.commit();
        Framework framework = new Framework(context);
        framework.startProcess(process, systemServer);
        framework.packageReady(TARGET, loader, first);
        return framework;
    }

    private Framework start(String... off) throws Exception {
        // The main process of the target app, not the system server, first package, full class
        // loader.
        return start(TARGET, false, true, getClass().getClassLoader(), off);
    }

    /** Opens the page and gives the page ID and terminal that the store received. */
    private static String sent(BasicRequest request) {
        Picker.open(request);
        JSONObject body = Store.received.get(Store.received.size() - 1);
        // For example, "home_page_fold fold" means neither page nor terminal was changed, and
        // "os4_home_page phone" means both were.
        return body.optString("pageUuid") + " " + body.optString("terminal");
    }

    private static String home() {
        // The app asks for home_page_fold here.
        return sent(new s9.c(0));
    }

    private static String category() {
        // Tab type 6, page 0, the fold category page.
        return sent(new s9.b("category_page_fold", 6, 0));
    }

    private static int logged(String line) {
        // Counts exact message matches only.
        return Collections.frequency(ShadowLog.getLogsForTag("DesktopWidgetCatalog").stream()
                .map(item -> item.msg).collect(Collectors.toList()), line);
    }

    /** Hides one class of the app from the module, as a build without it would. */
    private ClassLoader without(String hidden) {
        // Delegates to the test loader for every class but hidden, which fails as not found.
        return new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(hidden)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    @Test
    public void hooksOnlyTheFirstPackageOfTheTargetProcess() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // A system server process, a ":widget" process and a package that is not the first all
        // leave the page unchanged.
        start(TARGET, true, true, loader);
        assertEquals("home_page_fold fold", home());
        start(TARGET + ":widget", false, true, loader);
        assertEquals("home_page_fold fold", home());
        start(TARGET, false, false, loader);
        assertEquals("home_page_fold fold", home());
        start();
        assertEquals("os4_home_page phone", home());
    }

    @Test
    public void optionStoredFalseLeavesOnlyThatFeatureAlone() throws Exception {
        // With only the home option off, home is untouched while category still gets the phone
        // page and terminal.
        start("desktop_widget_home");
        assertEquals("home_page_fold fold", home());
        assertEquals("category_page phone", category());
    }

    @Test
    public void unreadableSettingsHookNothing() throws Exception {
        // Every preferences read throws, so the module must hook nothing and log the failure once.
        Framework framework = new Framework(new ContextWrapper(context) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("locked");
            }
        });
        framework.startProcess(TARGET, false);
        framework.packageReady(TARGET, getClass().getClassLoader(), true);
        assertEquals("home_page_fold fold", home());
        assertEquals(1, logged("Picker settings unavailable: java.lang.IllegalStateException: locked"));
    }

    @Test
    public void recommendationHomeAsksThePhoneDirectoryLoggedOnce() throws Exception {
        start();
        assertEquals("os4_home_page phone", home());
        // Page index 1 is redirected too, yet the directory line appears once.
        assertEquals("os4_home_page phone", sent(new s9.c(1)));
        assertEquals(1, logged("Picker recommendation directory: home_page_fold -> os4_home_page"));
    }

    @Test
    public void firstFreshHomePageIsLoggedOnceAndCachedOrLaterPagesAreNot() throws Exception {
        start();
        // Logs the line once for the first Framework.
        home();
        start();
        Store.online = false;
        // Offline, the body cached from the fresh answer comes back with isCache set and is not
        // logged, and neither is page 1. So the count stays at 1, and the two fresh pages under
        // the second Framework add just one more, giving 2.
        assertTrue(Picker.open(new s9.c(0)).isCache);
        Store.online = true;
        sent(new s9.c(1));
        String line = "Picker home response: page=os4_home_page, cards=2, fromCache=false";
        assertEquals(1, logged(line));
        home();
        home();
        assertEquals(2, logged(line));
    }

    @Test
    public void categoryAsksThePhonePageAndOnlyAFreshAnswerIsAligned() throws Exception {
        start();
        // The store is asked for category_page, but the fresh answer's pageUuid is set back to the
        // client's category_page_fold. The cached copy at 176 keeps category_page. Though 172 and
        // 179 both get fresh answers, the line is logged once.
        ResponseWrapper fresh = Picker.open(new s9.b("category_page_fold", 6, 0));
        assertEquals("category_page", Store.received.get(Store.received.size() - 1).get("pageUuid"));
        assertEquals("category_page_fold", ((CardPagingResponse) fresh.data).pageUuid);
        Store.online = false;
        ResponseWrapper cached = Picker.open(new s9.b("category_page_fold", 6, 0));
        assertEquals("category_page", ((CardPagingResponse) cached.data).pageUuid);
        Store.online = true;
        category();
        assertEquals(1, logged(
                "Picker category response: page=category_page, cards=2, clientPage=category_page_fold"));
    }

    @Test
    public void phoneTerminalOnBothRoutes() throws Exception {
        start();
        assertEquals("os4_home_page phone", home());
        assertEquals("category_page phone", category());
    }

    @Test
    public void homeTerminalNeedsTheDirectorySwitchCategoryOnlyItsOwn() throws Exception {
        // With the terminal option off, home still switches to os4_home_page but keeps the fold
        // terminal. With the category option off, category keeps both its fold page and fold
        // terminal, and home is unaffected.
        start("desktop_widget_terminal");
        assertEquals("os4_home_page fold", home());
        assertEquals("category_page phone", category());
        start("desktop_widget_category");
        assertEquals("os4_home_page phone", home());
        assertEquals("category_page_fold fold", category());
    }

    @Test
    public void routeComesBackAfterANestedRequest() throws Exception {
        Framework framework = start();
        // For store requests, this hooker first sends a nested request to another host through the
        // same interceptor. The outer request must still come out with the phone page and
        // terminal.
        framework.hook(b8.d.c.class.getMethod("a", fo.g.class)).intercept(chain -> {
            if (((fo.g) chain.getArg(0)).f.b.e.equals("store.assistant.miui.com")) {
                new retrofit2.b(new okhttp3.v(new okhttp3.q("https://other.example/x"), "POST", "{}",
                        Map.of()), List.of(new b8.d(context))).execute();
            }
            return chain.proceed();
        });
        assertEquals("os4_home_page phone", home());
    }

    @Test
    public void mismatchedBuildDisablesOnlyTheFeatureThatNeedsIt() throws Exception {
        // Without okhttp3.z, the terminal stays fold on both routes, while the page IDs still
        // switch.
        start(TARGET, false, true, without("okhttp3.z"));
        assertEquals("os4_home_page fold", home());
        assertEquals("category_page fold", category());
        assertEquals(1, logged("Picker phone terminal unavailable: java.lang.ClassNotFoundException: okhttp3.z"));
        // Without s9.c, the home route is left alone and only category is changed.
        start(TARGET, false, true, without("s9.c"));
        assertEquals("home_page_fold fold", home());
        assertEquals("category_page phone", category());
        assertEquals(1, logged("Picker recommendation directory unavailable: "
                + "java.lang.ClassNotFoundException: s9.c"));
    }
}
