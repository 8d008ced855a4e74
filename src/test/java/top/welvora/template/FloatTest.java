/*
 * Drives floating windows through the main page's bridge under Robolectric and checks the windows,
 * layout params and events that result. Each test opens windows with float.open and finds them
 * through the window helpers. It then checks the float.event events recorded on the main page.
 * Page loads are simulated by calling the window's WebViewClient directly.
 */
package top.welvora.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

public class FloatTest extends TestBase {
    Page main;

    @Before
    public void setUp() {
        // Overlay permission is granted before every test; the permission test withdraws it
        // itself.
        ShadowSettings.setCanDrawOverlays(true);
        main = new Page("main");
    }

    /**
     * Fails the test with the full answer as its message when opening is refused, and otherwise
     * returns the new window's id.
     */
    String open(Object... kv) {
        JSONObject r = main.call("float.open", json(kv));
        assertTrue(r.toString(), r.getBooleanValue("ok"));
        return r.getString("id");
    }

    /**
     * True only when the main page received a float.event whose data carries both this id and this
     * event name.
     */
    boolean sent(String id, String event) {
        return main.events.stream().anyMatch(e -> e.getString(0).equals("float.event")
                && id.equals(e.getJSONObject(1).getString("id")) && event.equals(e.getJSONObject(1).getString("event")));
    }

    /**
     * Returns only the first listed window, so callers with several windows get the earliest one.
     */
    JSONObject listed() {
        return main.call("float.list", null).getJSONArray("list").getJSONObject(0);
    }

    static void finishLoading(View window) {
        WebView web = find(window, WebView.class);
        // Robolectric does not load pages, so finishing the load by hand triggers the SDK
        // injection and the ready flag, just as a real load would.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void permission() {
        assertTrue(main.call("float.isDeclared", null).getBooleanValue("declared"));
        assertTrue(main.call("float.hasPermission", null).getBooleanValue("granted"));
        // Withdrawing the permission changes the hasPermission answer but not isDeclared, and
        // makes float.open fail without adding a window.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(main.call("float.hasPermission", null).getBooleanValue("granted"));
        JSONObject r = main.call("float.open", json("url", "about:blank"));
        assertFalse(r.getBooleanValue("ok"));
        assertEquals("未授予悬浮窗权限", r.getString("error"));
        assertTrue(windows().isEmpty());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void windowOpensLoadsAndIsListedInDp() {
        String id = open("url", "file:///android_asset/www/index.html", "x", 10, "y", 20, "width", 200, "height", 300,
                "titleBar", json("title", "Notes", "color", "#FFFFFF"), "params", json("k", "v"));
        View window = windows().get(0);
        // Under xhdpi the density is 2, so a width of 200 dp becomes 400 px in the layout params;
        // float.list still reports 200.
        assertEquals(400, params(window).width);
        ShadowWebView web = shadowOf(find(window, WebView.class));
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        WebSettings settings = find(window, WebView.class).getSettings();
        // Neither file-URL access setting may be enabled on floating pages.
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        TextView title = find(window, TextView.class);
        assertEquals("Notes", title.getText().toString());
        // The title text is expected to be opaque black even though "#FFFFFF" was passed as the
        // bar color.
        assertEquals(0xFF000000, title.getCurrentTextColor());
        assertTrue(sent(id, "open"));
        // "open" is sent as soon as the window exists; "ready" only after the page finishes
        // loading.
        assertFalse(sent(id, "ready"));

        // Events emitted before loading wait in the bridge queue; after the SDK is injected, the
        // last script evaluated is a queued float.event dispatch.
        finishLoading(window);
        assertTrue(web.getLastEvaluatedJavascript().startsWith("webcat._dispatch(\"float.event\""));
        main.await("float.event", d -> "ready".equals(d.getString("event")));
        // The listed entry holds the geometry exactly as requested, plus bubble:false; the title
        // bar and params are not included.
        assertEquals(json("id", id, "bubble", false, "x", 10, "y", 20, "width", 200, "height", 300), listed());
        assertEquals(id, main.call("float.get", json("id", id)).getString("id"));
        assertFalse(main.call("float.get", json("id", "none")).getBooleanValue("ok"));
    }

    @Test
    public void bubbleTogglesItsPanelOrSendsTap() {
        String id = open("mode", "bubble", "panel", json("url", "about:blank"));
        View bubble = windows().get(0);
        // The first tap on a bubble that has a panel adds the panel as a second window and sends
        // panelOpen.
        bubble.performClick();
        assertEquals(2, windows().size());
        assertTrue(sent(id, "panelOpen"));
        View panel = windows().get(1);
        int x = params(panel).x;
        bubble.performClick();
        assertTrue(sent(id, "panelClose"));
        // Closing the panel moves it to x = -10000 instead of removing it, so the window count
        // stays at 2.
        assertEquals(-10000, params(panel).x);
        main.events.clear();
        bubble.performClick();
        assertTrue(sent(id, "panelOpen"));
        // Reopening puts the panel back at the x it had before it was hidden.
        assertEquals(x, params(panel).x);

        String plain = open("mode", "bubble");
        // A bubble without a panel sends "tap" on click and opens no window, so the count stays at
        // 3.
        windows().get(2).performClick();
        assertTrue(sent(plain, "tap"));
        assertEquals(3, windows().size());
    }

    @Test
    public void openFromTheBridgeThreadWaitsForTheBusyMainThread() throws Exception {
        JSONObject[] r = new JSONObject[1];
        // The call runs off the main thread, so the opener part of float.open must go through the
        // main looper and wait there.
        Thread caller = new Thread(() -> r[0] = main.call("float.open", json("url", "about:blank")));
        caller.start();
        // The main looper is left undrained for a while first; it is then idled repeatedly until
        // the blocked caller returns.
        Thread.sleep(3100);
        while (caller.isAlive()) shadowOf(Looper.getMainLooper()).idle();
        caller.join();
        assertEquals(listed().getString("id"), r[0].getString("id"));
    }

    @Test
    public void updateMovesResizesAndTogglesFullscreen() {
        String id = open("url", "about:blank");
        View window = windows().get(0);
        main.call("float.update", json("id", id, "x", 5, "y", 6, "width", 150, "height", 160));
        JSONObject moved = json("id", id, "bubble", false, "x", 5, "y", 6, "width", 150, "height", 160);
        assertEquals(moved, listed());

        main.call("float.update", json("id", id, "fullscreen", true));
        // Fullscreen spans the display width and moves the window to x = 0.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, params(window).width);
        assertEquals(0, params(window).x);
        main.call("float.update", json("id", id, "fullscreen", false));
        // Leaving fullscreen restores the exact geometry set by the previous update.
        assertEquals(moved, listed());

        assertTrue(main.call("float.focus", json("id", id)).getBooleanValue("ok"));
    }

    static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp; only the positions differ, so the view sees a drag
        // by (dx, dy) from (100, 100).
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void titleBarDragsAndHandleResizes() {
        String id = open("url", "about:blank", "x", 20, "y", 30, "width", 200, "height", 200, "resizable", true);
        ViewGroup root = (ViewGroup) windows().get(0);
        // The first child of the first child is dragged as the title bar: x 20 + 40 = 60, y 30 +
        // 50 = 80.
        drag(((ViewGroup) root.getChildAt(0)).getChildAt(0), 40, 50);
        assertEquals(60, params(root).x);
        assertEquals(80, params(root).y);
        assertTrue(sent(id, "move"));

        // The last child is the resize handle. The width grows 200 + 30 = 230, but the height does
        // not drop to 200 - 300 = -100; it stops at 120.
        drag(root.getChildAt(root.getChildCount() - 1), 30, -300);
        assertEquals(230, params(root).width);
        assertEquals(120, params(root).height);
        assertTrue(sent(id, "resize"));
    }

    @Test
    public void postReachesOneFloatPageAndBroadcastAll() {
        String a = open("url", "about:blank");
        open("url", "about:blank");
        for (View w : windows()) finishLoading(w);
        ShadowWebView first = shadowOf(find(windows().get(0), WebView.class));
        ShadowWebView second = shadowOf(find(windows().get(1), WebView.class));
        // Records the second page's last script so the test can show that post left it untouched.
        String before = second.getLastEvaluatedJavascript();

        main.call("float.post", json("id", a, "data", json("m", 1)));
        assertEquals("webcat._dispatch(\"float.message\",{\"id\":\"" + a + "\",\"data\":{\"m\":1}})", first.getLastEvaluatedJavascript());
        // post reaches only the target window; broadcast below reaches every window.
        assertEquals(before, second.getLastEvaluatedJavascript());

        main.call("float.broadcast", json("data", "hi"));
        assertTrue(first.getLastEvaluatedJavascript().contains("\"data\":\"hi\""));
        assertTrue(second.getLastEvaluatedJavascript().contains("\"data\":\"hi\""));
    }

    @Test
    public void floatPageOpensAnotherAndClosingTheLastStopsTheService() {
        String a = open("url", "about:blank");
        // Opening the first window starts the service.
        assertEquals(FloatWindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        WebCatBridge page = bridgeOf(windows().get(0));
        // A floating page can open another window through its own bridge, here with a
        // caller-chosen id "child".
        assertTrue(JSONObject.parseObject(page.call("float.open", "{\"id\":\"child\",\"url\":\"about:blank\"}")).getBooleanValue("ok"));
        assertEquals(2, windows().size());

        // The close button of the first window removes only that window. The service keeps running
        // because "child" is still open.
        find(windows().get(0), ImageView.class).performClick();
        assertTrue(sent(a, "close"));
        assertEquals(1, windows().size());
        assertNull(shadowOf(app).getNextStoppedService());

        String bubble = open("mode", "bubble", "panel", json("url", "about:blank"));
        // The bubble is at index 1 because "child" is still at index 0.
        windows().get(1).performClick();
        assertEquals(3, windows().size());
        // Closing a bubble also removes its open panel, so the count drops from 3 to 1.
        main.call("float.close", json("id", bubble));
        assertEquals(1, windows().size());
        main.call("float.close", json("id", "child"));
        assertTrue(windows().isEmpty());
        // The service stops only when the last window, "child", closes.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FloatWindowService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void bubbleIconShowsADataImageOrTheDefault() {
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        // Makes Robolectric's BitmapFactory reject undecodable data, so an invalid data URL really
        // reaches the fallback icon.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        open("mode", "bubble", "icon", png);
        open("mode", "bubble", "icon", "");
        open("mode", "bubble", "icon", "data:image/png;base64,bm90IGFuIGltYWdl");
        // A decodable data URL is shown as is: it does not come from a resource (id -1) and gets
        // no tint.
        assertEquals(-1, shadowOf(((ImageView) windows().get(0)).getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) windows().get(0)).getColorFilter());
        for (View v : windows().subList(1, 3)) {
            // Both an empty icon and an undecodable one fall back to the bundled bubble drawable,
            // which is tinted.
            assertEquals(R.drawable.ic_float_bubble, shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
            assertNotNull(((ImageView) v).getColorFilter());
        }
    }
}
