/*
 * Shows the bundled www/index.html in a full-screen WebView with the _webcat bridge attached. When
 * each page load finishes, it injects the JS SDK and then marks the bridge ready. When the
 * activity is destroyed, it releases the bridge.
 */
package top.welvora.template;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Scanner;

/**
 * 启动页：全屏 WebView 加载 assets/www/index.html，并挂上 _webcat 桥。
 */
public class MainActivity extends Activity {

    private WebCatBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        bridge = new WebCatBridge(this, this, web, getFilesDir(), "www");
        web.addJavascriptInterface(bridge, "_webcat");
        // 页面加载完成后注入 JS SDK 并标记 ready（与浮窗一致）
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // The "\A" delimiter makes the Scanner return the whole asset as one token, so the
                // full SDK text is evaluated in a single call.
                try (Scanner sc = new Scanner(getAssets().open("js/webcat.js"), "UTF-8")) {
                    view.evaluateJavascript(sc.useDelimiter("\\A").next(), null);
                } catch (Exception ignored) {}
                // This runs after the SDK evaluation is queued, so events flushed from the pending
                // queue find webcat._dispatch already defined; it also runs when reading the asset
                // failed.
                bridge.setPageReady(true);
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    protected void onDestroy() {
        // Drops this page from event broadcasts and releases its socket hub, if one was created.
        bridge.release();
        super.onDestroy();
    }
}
