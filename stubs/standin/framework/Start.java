/*
 * The start command's entry (README): stands in for a device where the Xposed framework starts the
 * target app with this module. Android runs under Robolectric, so main runs start as a Robolectric
 * test. Arguments (system property start.args): key=value settings for the catalog group (true and
 * false are stored as Booleans, anything else as a string) and a process name.
 */
package standin.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.personalassistant.picker.Picker;
import com.miui.personalassistant.picker.repository.base.BasicRequest;
import com.miui.personalassistant.picker.repository.base.ResponseWrapper;
import com.miui.personalassistant.picker.repository.response.CardPagingResponse;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.store.Store;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor settings = context.getSharedPreferences("catalog", 0).edit();
        String process = "com.miui.personalassistant";
        for (String arg : System.getProperty("start.args", "").trim().split("\\s+")) {
            String[] pair = arg.split("=", 2);
            if (pair.length == 1) {
                process = arg.isEmpty() ? process : arg;
            } else if (pair[1].equals("true") || pair[1].equals("false")) {
                settings.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            } else {
                settings.putString(pair[0], pair[1]);
            }
        }
        settings.commit();
        boolean systemServer = process.equals("system_server");
        System.out.println("== process " + process);
        Framework framework = new Framework(context);
        framework.startProcess(process, systemServer);
        framework.packageReady(systemServer ? "android" : process.split(":")[0],
                Start.class.getClassLoader(), true);
        Picker.context = context;
        show("recommendation home", new s9.c(0));
        show("function category", new s9.b("category_page_fold", 6, 0));
    }

    private static void show(String page, BasicRequest request) {
        System.out.println("== open " + page);
        ResponseWrapper response = Picker.open(request);
        System.out.println("store received: " + Store.received.get(Store.received.size() - 1));
        CardPagingResponse cards = (CardPagingResponse) response.data;
        System.out.println("app got: successful=" + response.isSuccessful + ", cache=" + response.isCache
                + (cards == null ? "" : ", pageUuid=" + cards.pageUuid + ", pageType=" + cards.pageType
                + ", cards=" + cards.cardList));
    }
}
