/*
 * Stand-in for the widget store server store.assistant.miui.com, which can't be reached here. It
 * answers each POST in process, with no network, from what the body carries (pageType, pageUuid,
 * terminal, pageIndex) and the pages in catalogue.txt.
 */
package standin.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.v;
import okhttp3.z;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    private static final int PAGE_SIZE = 2;
    /** Each line: terminal, page type, page ID, then the page's cards. */
    private static final List<String[]> CATALOGUE = read();
    /** The JSON bodies received, oldest first. */
    public static final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** When false the server can't be reached and a request fails with IOException. */
    public static volatile boolean online = true;

    private Store() { }

    public static z answer(v request) throws IOException {
        if (!online) {
            throw new IOException("store unreachable");
        }
        try {
            JSONObject body = new JSONObject(request.body);
            received.add(body);
            int type = body.getInt("pageType");
            String page = body.getString("pageUuid");
            // A page ID that any terminal has for this type is known; the answer is the page of
            // this type that the catalogue keeps for the terminal the request reports.
            boolean known = false;
            String[] entry = null;
            for (String[] line : CATALOGUE) {
                if (Integer.parseInt(line[1]) == type) {
                    known |= line[2].equals(page);
                    entry = line[0].equals(body.optString("terminal")) ? line : entry;
                }
            }
            if (!known || entry == null) {
                return new z(404, "{}");
            }
            JSONArray cards = new JSONArray();
            int first = 3 + body.optInt("pageIndex") * PAGE_SIZE;
            for (int i = first; i < entry.length && i < first + PAGE_SIZE; i++) {
                cards.put(entry[i]);
            }
            return new z(200, new JSONObject().put("pageUuid", entry[2]).put("pageType", type)
                    .put("cardList", cards).toString());
        } catch (JSONException e) {
            return new z(400, "{}");
        }
    }

    private static List<String[]> read() {
        List<String[]> lines = new ArrayList<>();
        try (InputStream in = Store.class.getResourceAsStream("catalogue.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    lines.add(line.trim().split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }
}
