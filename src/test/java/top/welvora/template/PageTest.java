/*
 * Checks the page side of the bridge: MainActivity's setup and SDK injection, event queueing until
 * the page is ready, broadcast only to live bridges, page.info and page.close on a floating page,
 * and error answers for unknown methods or bad arguments.
 */
package top.welvora.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.util.Scanner;

public class PageTest extends TestBase {

    /** Also the README's start command: MainActivity under Robolectric. */
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/www/index.html", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // No events are queued at this point, so the last evaluated script is exactly the SDK file
        // content.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        try (Scanner s = new Scanner(app.getAssets().open("js/webcat.js"), "UTF-8")) {
            // The Scanner reads the whole asset as one token, the same way MainActivity reads it.
            assertEquals(s.useDelimiter("\\A").next(), shadow.getLastEvaluatedJavascript());
        }
        ((WebCatBridge) shadow.getJavascriptInterface("_webcat")).emit("hello", json("n", 1));
        assertEquals("webcat._dispatch(\"hello\",{\"n\":1})", shadow.getLastEvaluatedJavascript());
        c.destroy();
    }

    @Test
    public void eventsWaitForTheReadyPageAndReachOnlyLiveBridges() {
        Page page = new Page("a");
        // Marking the page not ready puts it back into queueing, so the two emits below are held.
        page.bridge.setPageReady(false);
        page.bridge.emit("one", json("n", 1));
        page.bridge.emit("two", json("n", 2));
        assertTrue(page.events.isEmpty());
        page.bridge.setPageReady(true);
        // Setting ready flushes both queued events at once, in emit order.
        assertEquals("[[\"one\",{\"n\":1}], [\"two\",{\"n\":2}]]", page.events.toString());

        Page released = new Page("b");
        // A released bridge is out of the broadcast set, so dispatchEvent skips it. The ready page
        // receives "all" as its third event.
        released.bridge.release();
        WebCatBridge.dispatchEvent("all", json("n", 3));
        assertEquals("all", page.events.get(2).getString(0));
        assertTrue(released.events.isEmpty());
    }

    @Test
    public void floatPageKnowsItsIdAndParamsAndClosesItself() {
        ShadowSettings.setCanDrawOverlays(true);
        Page main = new Page("main");
        String id = main.call("float.open", json("url", "about:blank", "params", json("a", 1))).getString("id");
        WebCatBridge floatBridge = bridgeOf(windows().get(0));

        JSONObject info = JSONObject.parseObject(floatBridge.call("page.info", "{}"));
        assertEquals(id, info.getString("id"));
        assertEquals(1, info.getJSONObject("params").getIntValue("a"));
        // The main page has no float id, so page.info there holds a null id.
        assertNull(main.call("page.info", null).getString("id"));

        assertTrue(JSONObject.parseObject(floatBridge.call("page.close", null)).getBooleanValue("ok"));
        assertTrue(windows().isEmpty());
        main.await("float.event", d -> id.equals(d.getString("id")) && "close".equals(d.getString("event")));
    }

    @Test
    public void unknownMethodOrBadArgumentsAnswerAnError() {
        Page page = new Page("a");
        JSONObject r = page.call("page.nothing", json());
        assertFalse(r.getBooleanValue("ok"));
        assertTrue(r.getString("error").contains("page.nothing"));
        // Malformed argument JSON fails during parsing and is answered as {ok:false,error} instead
        // of throwing.
        r = JSONObject.parseObject(page.bridge.call("page.info", "{not json"));
        assertFalse(r.getBooleanValue("ok"));
        assertTrue(r.containsKey("error"));
    }
}
