/*
 * Supplies Robolectric test helpers around a WebView subclass, Page, that records what its
 * WebCatBridge dispatches, plus accessors for windows held by the shadow window manager. A Page
 * builds its bridge over a directory under the app's files dir. Scripts given to
 * evaluateJavascript are parsed into [name, data] arrays that await polls while idling the main
 * looper. windows, find, bridgeOf and params let tests reach the views, bridges and layout of
 * float windows. tearDown closes every window, releases every Page bridge and clears the
 * FloatWindowManager singleton so each test starts fresh.
 */
package top.welvora.template;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Shared helpers: a page that records every event it is given, and the float windows on screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<Page> pages = new ArrayList<>();

    /** A page whose bridge is made as MainActivity makes its own; it records each event. */
    protected class Page extends WebView {
        /**
         * A copy-on-write list lets await iterate over events while evaluateJavascript appends to
         * it.
         */
        final List<JSONArray> events = new CopyOnWriteArrayList<>();
        final File root;
        final WebCatBridge bridge;

        Page(String dir) {
            super(app);
            root = new File(app.getFilesDir(), dir);
            bridge = new WebCatBridge(app, null, this, root, "www");
            bridge.setPageReady(true);
            pages.add(this);
        }

        @Override public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The split happens only at a semicolon that is directly followed by
            // webcat._dispatch(, so semicolons inside the data survive. Each piece loses its
            // prefix and its last character and is wrapped in brackets, so
            // webcat._dispatch("ready",{"a":1}) becomes ["ready",{"a":1}] with the name at index 0
            // and the data at index 1.
            for (String one : script.split(";(?=webcat\\._dispatch\\()"))
                events.add(JSON.parseArray("[" + one.substring("webcat._dispatch(".length(), one.length() - 1) + "]"));
        }

        JSONObject call(String method, Object args) {
            return JSON.parseObject(bridge.call(method, JSON.toJSONString(args)));
        }

        /** Waits for an event of this name whose data passes the test; answers its data. */
        JSONObject await(String event, Predicate<JSONObject> test) {
            // This polls for up to 10000 ms. Each pass first idles the main looper so posted work
            // runs, then scans every recorded event, so an event that arrived earlier matches at
            // once.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                for (JSONArray e : events)
                    if (event.equals(e.getString(0)) && test.test(e.getJSONObject(1))) return e.getJSONObject(1);
                try { Thread.sleep(10); } catch (InterruptedException ignored) {}
            }
            // fail throws, so the null return below it is never reached.
            fail("no " + event + " in " + events);
            return null;
        }

        JSONObject await(String event) { return await(event, d -> true); }
    }

    /**
     * Keys sit at even indexes and values at the odd ones. JSONObject(true) keeps insertion order,
     * so json("x", 1, "y", 2) gives {"x":1,"y":2}. An odd count throws on the missing value.
     */
    protected static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** The windows that FloatWindowManager has added, oldest first. */
    protected List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * This is a depth-first search that checks v itself first and returns the first match in child
     * order, or null.
     */
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The bridge that FloatWindowManager gave to the page of a window. */
    protected static WebCatBridge bridgeOf(View window) {
        // The bridge is read back from the JavaScript interface registered under the name
        // "_webcat" on the first WebView in the window.
        return (WebCatBridge) shadowOf(find(window, WebView.class)).getJavascriptInterface("_webcat");
    }

    protected static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    @After
    public void tearDown() throws Exception {
        // Windows are closed before the bridges are released. The singleton field is then set to
        // null by reflection so the next get builds a new manager.
        FloatWindowManager.get(app).closeAll();
        for (Page p : pages) p.bridge.release();
        Field f = FloatWindowManager.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }
}
