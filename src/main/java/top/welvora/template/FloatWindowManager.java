/*
 * Keeps a registry of overlay windows drawn above other apps through WindowManager. Each entry is
 * either a WebView window, with an optional title bar, drag grip and resize corner, or a small
 * draggable bubble icon that can pop up a WebView panel. Public calls such as open, close, update
 * and post may come from any thread and hop onto the main looper before touching views; open
 * blocks until the window is built, so it can return the id or rethrow the failure. All windows
 * live in the shared wins map keyed by id, and a bubble and its panel point at each other through
 * panelWin and parentBubble, so removal cascades both ways. Lifecycle changes go out as
 * float.event objects through WebCatBridge.dispatchEvent, and FloatWindowService is started after
 * an open and stopped once no windows remain.
 */
package top.welvora.template;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 悬浮窗（WebView 实例）。
 * 单例；通过 WindowManager.addView 直接管理各个悬浮窗。
 */
public class FloatWindowManager {

    /**
     * Checked in doOpen against wins.size(). Bubble panels are stored in wins too, so they use up
     * slots even though they are created without this check.
     */
    private static final int MAX_WINDOWS = 5;

    /**
     * Created lazily under the class lock in get(Context); only the first caller's context decides
     * which application context is held.
     */
    private static FloatWindowManager INSTANCE;

    /** 传给浮窗 WebCatBridge 的私有目录；open 时传入非空值则更新 */
    private File privateRoot;
    /** 传给浮窗 WebCatBridge 的资源根目录；open 时传入非空值则更新 */
    private String assetRoot;

    /**
     * The application context rather than the caller's, so the long-lived singleton does not keep
     * an Activity alive.
     */
    private final Context app;
    private final WindowManager wm;
    /**
     * Every view and WindowManager call is routed here through runOnMain or runOnMainAndWait.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread used only for downloading http(s) bubble icons, so those downloads
     * run one after another.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * A concurrent map because list() and get(String) read it on the caller's thread while the
     * main thread adds and removes entries. Keys include generated panel ids.
     */
    private final Map<String, Win> wins = new ConcurrentHashMap<>();
    /**
     * Shared by generated ids, duplicate-id suffixes and panel ids. Each use pre-increments it, so
     * the first generated value is 1.
     */
    private int seq = 0;

    private FloatWindowManager(Context app) {
        this.app = app.getApplicationContext();
        this.wm = (WindowManager) this.app.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns the same instance for the life of the process; after the first call the argument is
     * not used.
     */
    public static synchronized FloatWindowManager get(Context app) {
        if (INSTANCE == null) INSTANCE = new FloatWindowManager(app);
        return INSTANCE;
    }

    /** 是否已获授权（6.0 以下恒为 true） */
    public static boolean hasPermission(Context ctx) {
        // Before API 23 the overlay permission is granted at install time, so only newer releases
        // consult Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(ctx);
    }

    /** 包是否已在 Manifest 里声明系统悬浮窗权限 */
    public static boolean isDeclared(Context ctx) {
        // Looks only at the permissions the package requests in its manifest, not at whether they
        // are granted. Any lookup failure counts as not declared.
        try {
            android.content.pm.PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(),
                            android.content.pm.PackageManager.GET_PERMISSIONS);
            String[] perms = pi.requestedPermissions;
            if (perms == null) return false;
            for (String p : perms) if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(p)) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static int overlayType() {
        // From API 26 TYPE_APPLICATION_OVERLAY is the overlay type apps use; older releases fall
        // back to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Converts dp to pixels without rounding, and callers truncate with an int cast. For example,
     * 300 at density 2.75 gives 825.0 and so 825 px.
     */
    private float dp(float v) {
        return v * app.getResources().getDisplayMetrics().density;
    }

    // ====================================================================
    // 对外 API
    // ====================================================================

    /**
     * 打开一个悬浮窗。
     * @param privateRoot 传给浮窗 WebCatBridge 的私有目录（为 null 时沿用上次的值）
     * @param assetRoot  传给浮窗 WebCatBridge 的资源根目录（为 null 时沿用上次的值）
     * @param o         可含键：id、mode("window"|"bubble")、x/y/width/height、size、icon、url、params、focusable、
     *                  draggable、resizable、titleBar、dragHandle、fullscreen、cornerRadius、panel 等
     * @return JSON: {id}
     */
    public JSONObject open(File privateRoot, String assetRoot, JSONObject o) throws Exception {
        // These checks fail fast on the calling thread before anything is posted, so no window is
        // created when the service or the permission is missing.
        if (wm == null) throw new Exception("窗口服务不可用");
        if (!hasPermission(app)) throw new Exception("未授予悬浮窗权限");
        // The roots are stored before building, so the new window's bridge gets them, and so do
        // later panels and page-opened windows.
        if (privateRoot != null) this.privateRoot = privateRoot;
        if (assetRoot != null) this.assetRoot = assetRoot;
        JSONObject out = new JSONObject(true);
        // The one-element array lets the main-thread lambda hand an exception back to this thread;
        // out is filled inside doOpen.
        Exception[] err = new Exception[1];
        runOnMainAndWait(() -> {
            try {
                doOpen(o, out);
            } catch (Exception e) { err[0] = e; }
        });
        // Rethrown only after the wait, so a cap or WindowManager error reaches the caller. The
        // service is started only when the open succeeded.
        if (err[0] != null) throw err[0];
        FloatWindowService.ensureStarted(app);
        return out;
    }

    public void close(String id) {
        // Asynchronous when called off the main thread: it returns before any window is removed.
        runOnMain(() -> {
            List<String> ids = new ArrayList<>();
            // A null or empty id means every window. The keys are copied first because removeWin
            // edits the map during the loop.
            if (id == null || id.isEmpty()) ids.addAll(wins.keySet()); else ids.add(id);
            for (String key : ids) {
                Win w = wins.get(key);
                if (w == null) continue;
                // The panel is removed before its bubble and the link is dropped, so
                // removeWin(key) does not cascade into it a second time.
                if (w.panelWin != null) {
                    removeWin(w.panelWin.id);
                    w.panelWin = null;
                }
                removeWin(key);
            }
            // Also runs when the id was unknown, so the service stops whenever no windows remain.
            if (wins.isEmpty()) FloatWindowService.stop(app);
        });
    }

    public void closeAll() { close(null); }

    /**
     * Partial update: only keys present in p change. x, y, width and height are given in dp, e.g.
     * {"x":10} at density 3 moves the left edge to 30 px. Unknown ids are ignored.
     */
    public void update(String id, JSONObject p) {
        runOnMain(() -> {
            Win w = wins.get(id);
            if (w == null || w.lp == null) return;
            if (p.containsKey("x")) w.lp.x = (int) dp(p.getIntValue("x"));
            if (p.containsKey("y")) w.lp.y = (int) dp(p.getIntValue("y"));
            if (p.containsKey("width")) w.lp.width = (int) dp(p.getIntValue("width"));
            if (p.containsKey("height")) w.lp.height = (int) dp(p.getIntValue("height"));
            // Toggling focusable flips FLAG_NOT_FOCUSABLE, which decides whether the window can
            // receive keyboard input.
            if (p.containsKey("focusable")) {
                w.focusable = p.getBooleanValue("focusable");
                if (w.focusable) w.lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                else w.lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            if (p.containsKey("draggable")) w.draggable = p.getBooleanValue("draggable");
            // Fullscreen is applied after the geometry keys, so entering it saves the bounds just
            // set as the restore bounds. It does nothing for bubbles.
            if (p.containsKey("fullscreen")) setFullscreen(w, p.getBooleanValue("fullscreen"));
            // One relayout applies all the flag and geometry changes; a failure, such as a view
            // already detached, is swallowed.
            try { wm.updateViewLayout(w.root, w.lp); } catch (Exception ignored) {}
        });
    }

    public void focus(String id) {
        runOnMain(() -> {
            Win w = wins.get(id);
            // This moves focus inside the window only; typing still needs the window to lack
            // FLAG_NOT_FOCUSABLE.
            if (w != null && w.web != null) w.web.requestFocus();
        });
    }

    /**
     * Sends a float.message event {id, data} through that window's own bridge. Unknown ids and
     * bubbles, which have no bridge, drop the message.
     */
    public void post(String id, Object data) {
        runOnMain(() -> {
            Win w = wins.get(id);
            if (w != null && w.bridge != null) {
                JSONObject d = new JSONObject(true);
                d.put("id", id);
                d.put("data", data);
                w.bridge.emit("float.message", d);
            }
        });
    }

    /**
     * Uses the same message shape as post, sent to every window with a bridge; each copy carries
     * its receiver's id.
     */
    public void broadcast(Object data) {
        runOnMain(() -> {
            for (Win w : wins.values()) {
                if (w.bridge != null) {
                    JSONObject d = new JSONObject(true);
                    d.put("id", w.id);
                    d.put("data", data);
                    w.bridge.emit("float.message", d);
                }
            }
        });
    }

    /**
     * Reads the map on the caller's thread without posting. Geometry comes back in dp, so it can
     * be fed straight to update.
     */
    public JSONArray list() {
        JSONArray arr = new JSONArray();
        for (Win w : wins.values()) {
            JSONObject o = new JSONObject(true);
            o.put("id", w.id);
            o.put("bubble", w.bubble);
            if (w.lp != null) {
                o.put("x", px2dp(w.lp.x));
                o.put("y", px2dp(w.lp.y));
                o.put("width", px2dp(w.lp.width));
                o.put("height", px2dp(w.lp.height));
            }
            arr.add(o);
        }
        return arr;
    }

    /**
     * Returns null for an unknown id. Unlike list, it carries no geometry.
     */
    public JSONObject get(String id) {
        Win w = wins.get(id);
        if (w == null) return null;
        JSONObject o = new JSONObject(true);
        o.put("id", w.id);
        o.put("bubble", w.bubble);
        return o;
    }

    private int px2dp(int px) {
        // Rounds to the nearest dp, e.g. 825 px at density 2.75 gives 300.
        return Math.round(px / app.getResources().getDisplayMetrics().density);
    }

    // ====================================================================
    // 打开浮窗（主线程）
    // ====================================================================
    private void doOpen(JSONObject o, JSONObject out) throws Exception {
        // The cap is checked before any view is built, so a rejected call leaves no state behind.
        if (wins.size() >= MAX_WINDOWS) throw new Exception("悬浮窗数量已达上限（" + MAX_WINDOWS + "）");
        String id = o.getString("id");
        // A missing id becomes f plus the next counter, e.g. f1. A clashing id keeps its text and
        // gains a suffix, e.g. chat with seq at 3 becomes chat_4.
        if (id == null || id.isEmpty()) id = "f" + (++seq);
        if (wins.containsKey(id)) id = id + "_" + (++seq);
        Win w = new Win();
        w.id = id;
        boolean bubble = "bubble".equals(o.getString("mode"));
        w.bubble = bubble;
        w.focusable = o.getBooleanValue("focusable");
        // draggable defaults to true when the key is absent, whereas focusable and resizable
        // default to false.
        w.draggable = !o.containsKey("draggable") || o.getBooleanValue("draggable");
        w.resizable = o.getBooleanValue("resizable");

        if (bubble) buildBubble(w, o);
        else buildWindow(w, o);

        // Registered only after the build returns, so close, update and list never see a window
        // that is still being built.
        wins.put(id, w);
        out.put("id", id);
    }

    private void buildWindow(Win w, JSONObject o) throws Exception {
        // Defaults are in dp: 300 by 420 at (20, 120), measured from the top-left corner because
        // gravity is START|TOP.
        int width = (int) dp(o.containsKey("width") ? o.getIntValue("width") : 300);
        int height = (int) dp(o.containsKey("height") ? o.getIntValue("height") : 420);
        // NOT_TOUCH_MODAL lets touches outside the window reach the apps below, and
        // LAYOUT_NO_LIMITS allows positions partly off screen. NOT_FOCUSABLE is set unless focus
        // was asked for, so by default the overlay does not take the keyboard.
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | (w.focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                width, height, overlayType(), flags, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = (int) dp(o.containsKey("x") ? o.getIntValue("x") : 20);
        lp.y = (int) dp(o.containsKey("y") ? o.getIntValue("y") : 120);
        // 软键盘弹出时调整窗口内容大小
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        w.lp = lp;

        FrameLayout root = new FrameLayout(app);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        // The corner radius defaults to 12 dp. Clipping to the outline makes the children,
        // including the WebView, follow the rounded background.
        float corner = dp(o.containsKey("cornerRadius") ? o.getIntValue("cornerRadius") : 12);
        bg.setCornerRadius(corner);
        root.setBackground(bg);
        try { root.setClipToOutline(true); } catch (Exception ignored) {}

        LinearLayout col = new LinearLayout(app);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebView web = new WebView(app);
        enableWeb(web);
        // Each window gets its own bridge, exposed to page script as _webcat and built with the
        // roots that are current at this moment.
        WebCatBridge bridge = new WebCatBridge(app, null, web, privateRoot, assetRoot);
        web.addJavascriptInterface(bridge, "_webcat");
        bridge.setFloatId(w.id);
        // 页面加载完成后再注入 JS SDK，保证 webcat 已就绪再触发 float.event.ready
        web.setWebViewClient(new android.webkit.WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // This fires after every finished navigation, so SDK injection and the ready event
                // repeat on reloads.
                onFloatPageFinished(w);
            }
        });
        w.web = web;
        w.bridge = bridge;

        // 标题栏/拖拽手柄
        boolean showBar = true;
        JSONObject tb = null;
        Object tbObj = o.get("titleBar");
        if (o.containsKey("titleBar")) {
            if (tbObj instanceof Boolean) showBar = (boolean) tbObj;
            else if (tbObj instanceof JSONObject) { showBar = true; tb = (JSONObject) tbObj; }
        }
        String dragHandle = o.getString("dragHandle");
        // dragHandle defaults to bar when a bar is shown and to none otherwise. The value bar with
        // no bar shown, or any unknown value, attaches no drag at all.
        if (dragHandle == null || dragHandle.isEmpty()) dragHandle = showBar ? "bar" : "none";
        if (showBar) {
            View bar = buildTitleBar(w, tb);
            col.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) dp(40)));
            if (w.draggable && "bar".equals(dragHandle)) attachDrag(bar, w);
        }
        // Height 0 with weight 1 gives the WebView whatever space is left under the 40 dp bar, or
        // the whole window when there is no bar.
        col.addView(web, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        w.root = root;
        // The root is attached before the overlay layer and the resize corner are added, so both
        // are drawn above the content column. The resize corner, added last, sits on top of the
        // overlay.
        wm.addView(root, lp);
        if ("overlay".equals(dragHandle)) attachOverlayHandle(w, root);
        if (w.resizable) attachResizeHandle(w, root);
        if (o.getBooleanValue("fullscreen")) setFullscreen(w, true);

        // bridge 提供关闭与新开浮窗回调
        w.bridge.setPageCloser(() -> close(w.id));
        // openFloatFrom hands back null on success or the error message text.
        w.bridge.setPageOpener(req -> openFloatFrom(req));

        // Loading starts last, after all listeners and callbacks are in place, so onPageFinished
        // always finds web and bridge set.
        loadInto(w, o);
        // The open event fires here, before the page has loaded; ready follows later from
        // onPageFinished.
        WebCatBridge.dispatchEvent("float.event", event(w.id, "open"));
    }

    /**
     * 标题栏（所见即所得）：
     *   +--------------------------------------+
     *   | 标题文本                          关闭 |
     *   +--------------------------------------+
     * 仅此两样：无刷新、无最小化。拖拽在 attachDrag 内由外层监听；
     * 关闭按钮独占点击、不会误触拖拽。属于气泡面板时关闭按钮只隐藏面板。
     */
    private View buildTitleBar(Win w, JSONObject tb) {
        int barColor = 0xFF2C2E43;
        String titleText = null;
        if (tb != null) {
            // An unparseable color string keeps the default bar colour.
            if (tb.getString("color") != null) barColor = parseColor(tb.getString("color"), barColor);
            titleText = tb.getString("title");
        }
        // Text and icon colours follow the bar's brightness. The default 0xFF2C2E43 scores
        // (44*0.299 + 46*0.587 + 67*0.114)/255 ≈ 0.19, below 0.5, so both are drawn white.
        boolean light = isLightColor(barColor);
        LinearLayout bar = new LinearLayout(app);
        bar.setBackgroundColor(barColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding((int) dp(12), 0, (int) dp(4), 0);

        TextView title = new TextView(app);
        title.setText(titleText == null ? "" : titleText);
        title.setTextColor(light ? 0xFF000000 : 0xFFFFFFFF);
        title.setTextSize(14);
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take all the space left of the 40 dp close button,
        // ending in an ellipsis when it is too long.
        bar.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        ImageView closeBtn = new ImageView(app);
        closeBtn.setImageResource(R.drawable.ic_float_close);
        closeBtn.setColorFilter(light ? 0xFF000000 : 0xFFFFFFFF);
        int p = (int) dp(9);
        closeBtn.setPadding(p, p, p, p);
        closeBtn.setContentDescription("关闭");
        // 关闭：气泡的子面板只隐藏，其余窗口直接关闭
        closeBtn.setOnClickListener(v -> {
            if (w.parentBubble != null) hidePanel(w.parentBubble);
            else close(w.id);
        });
        bar.addView(closeBtn, new LinearLayout.LayoutParams((int) dp(40), (int) dp(40)));
        return bar;
    }

    /**
     * Used when dragHandle is overlay. It adds a full-size transparent layer with a 44 by 16 dp
     * grip at top centre and a 24 dp round close button at top right. The layer sets no listeners
     * of its own, so touches elsewhere fall through to the WebView beneath.
     */
    private void attachOverlayHandle(Win w, FrameLayout root) {
        FrameLayout overlay = new FrameLayout(app);
        View grip = new View(app);
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setColor(0x66000000);
        gd.setCornerRadius(dp(8));
        grip.setBackground(gd);
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams((int) dp(44), (int) dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gp.topMargin = (int) dp(8);
        overlay.addView(grip, gp);
        // The grip gets a drag listener only if the window was draggable at build time. The close
        // button below always closes the window outright, even for a bubble panel.
        if (w.draggable) attachDrag(grip, w);

        ImageView closeBtn = new ImageView(app);
        android.graphics.drawable.GradientDrawable cbg = new android.graphics.drawable.GradientDrawable();
        cbg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        cbg.setColor(0x99000000);
        closeBtn.setBackground(cbg);
        closeBtn.setImageResource(R.drawable.ic_float_close);
        closeBtn.setColorFilter(0xFFFFFFFF);
        int pad = (int) dp(5);
        closeBtn.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams((int) dp(24), (int) dp(24), Gravity.TOP | Gravity.END);
        cp.topMargin = (int) dp(6);
        cp.rightMargin = (int) dp(6);
        closeBtn.setOnClickListener(v -> close(w.id));
        overlay.addView(closeBtn, cp);
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** WebView 页面加载完成：注入 SDK 并标记 ready，触发 float.event.ready */
    private void onFloatPageFinished(Win w) {
        try {
            // The SDK is read from assets on each page finish. If it is missing or evaluation
            // throws, the page is still marked ready.
            String sdk = readAsset("js/webcat.js");
            if (sdk != null && w.web != null) w.web.evaluateJavascript(sdk, null);
        } catch (Exception ignored) {}
        // Ready is set only after the injection call has been issued, keeping the order: SDK
        // first, then the ready event.
        if (w.bridge != null) w.bridge.setPageReady(true);
        WebCatBridge.dispatchEvent("float.event", event(w.id, "ready"));
    }

    private boolean isLightColor(int c) {
        // Weighted luma in the range 0 to 1; the alpha channel is ignored.
        double lum = (Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114) / 255.0;
        return lum > 0.5;
    }

    /**
     * Accepts #RRGGBB, which gets full alpha (e.g. #336699 becomes 0xFF336699), #AARRGGBB taken as
     * given, or a plain decimal int. Empty or unparseable input returns def.
     */
    private int parseColor(String s, int def) {
        try {
            if (s == null || s.isEmpty()) return def;
            String t = s.trim();
            if (t.startsWith("#")) {
                // Parsed as a long so that eight hex digits with a high alpha byte do not overflow
                // before the cast back to int.
                long c = Long.parseLong(t.substring(1), 16);
                if (t.length() == 7) c |= 0xFF000000L;
                return (int) c;
            }
            return Integer.parseInt(t);
        } catch (Exception e) { return def; }
    }

    private void buildBubble(Win w, JSONObject o) throws Exception {
        // The window is exactly the bubble size, 56 dp by default, placed at (16, 200) dp. Bubbles
        // are always non-focusable whatever the options say.
        int size = (int) dp(o.containsKey("size") ? o.getIntValue("size") : 56);
        // 窗口尺寸即气泡尺寸
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                size, size, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = (int) dp(o.containsKey("x") ? o.getIntValue("x") : 16);
        lp.y = (int) dp(o.containsKey("y") ? o.getIntValue("y") : 200);
        w.lp = lp;
        w.focusable = false;
        ImageView iv = new ImageView(app);
        // 深色半透明圆底 + 图标
        android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(0xE62C2E43);
        iv.setBackground(circle);
        applyBubbleIcon(iv, o.getString("icon"));
        int pad = (int) dp(10);
        iv.setPadding(pad, pad, pad, pad);
        w.root = iv;
        wm.addView(iv, lp);

        // The panel config is captured by the click listener as given at open time; the panel
        // window itself is built only on the first tap.
        JSONObject panel = o.getJSONObject("panel");
        // 单击：展开/隐藏面板或触发 tap 事件；拖动：移动气泡
        iv.setOnClickListener(v -> toggleBubblePanel(w, panel));
        // attachDrag consumes every touch and calls performClick on an unmoved release, which is
        // how the click listener still fires on a draggable bubble.
        if (w.draggable) attachDrag(iv, w);

        WebCatBridge.dispatchEvent("float.event", event(w.id, "open"));
    }

    /** 单击气泡：面板存在 → 显隐；无面板配置 → tap 事件；否则新建 */
    private void toggleBubblePanel(Win w, JSONObject panel) {
        // Drops a panel reference whose window is no longer registered, so the code below rebuilds
        // a panel rather than toggling a removed one.
        if (w.panelWin != null && !wins.containsKey(w.panelWin.id)) {
            w.panelWin = null; w.panelVisible = false; // 可能被 close() 清理
        }
        if (w.panelWin != null) {
            if (w.panelVisible) hidePanel(w);
            else showPanel(w);
            return;
        }
        // Without a panel config, a tap is reported as a tap event instead.
        if (panel == null) {
            WebCatBridge.dispatchEvent("float.event", event(w.id, "tap"));
            return;
        }
        try {
            // 复制 panel 为窗口配置，关闭按钮默认"隐藏"（后台存活），同时挂父关系
            JSONObject p = new JSONObject(true);
            // A shallow copy, so the overrides below never change the captured config used by
            // later rebuilds.
            for (String k : panel.keySet()) p.put(k, panel.get(k));
            p.put("mode", "window");
            // Panels default to focusable so their inputs can take text, unlike the bubble.
            if (!p.containsKey("focusable")) p.put("focusable", true); // 弹出后可编辑（气泡自身不可）
            // 默认与气泡左对齐、向上偏移 460dp
            if (!p.containsKey("x")) p.put("x", px2dp(w.lp.x));
            // The default position is the bubble's x and 460 dp above it, clamped at the top. For
            // a bubble at y 200 dp the panel goes to max(0, 200 - 460) = 0.
            if (!p.containsKey("y")) p.put("y", Math.max(0, px2dp(w.lp.y) - 460));
            Win sub = new Win();
            // The panel id is the bubble id plus _panel and the next counter, e.g. f1_panel2.
            // Because the panel is built through buildWindow directly, the window cap is not
            // checked.
            sub.id = w.id + "_panel" + (++seq);
            // Set before buildWindow; the title bar's close button reads it to hide this panel
            // instead of closing it.
            sub.parentBubble = w;
            sub.focusable = p.getBooleanValue("focusable");
            sub.draggable = !p.containsKey("draggable") || p.getBooleanValue("draggable");
            sub.resizable = p.getBooleanValue("resizable");
            buildWindow(sub, p);
            wins.put(sub.id, sub);
            w.panelWin = sub;
            w.panelVisible = true;
            if (sub.web != null) sub.web.requestFocus();
            WebCatBridge.dispatchEvent("float.event", event(w.id, "panelOpen"));
        } catch (Exception e) {
            // Any build failure becomes an error event on the bubble's id rather than an
            // exception, since this runs from a click.
            WebCatBridge.dispatchEvent("float.event", event(w.id, "error"));
        }
    }

    /** 隐藏已有面板（不销毁，保留 webview 及状态） */
    private void hidePanel(Win w) {
        Win p = w.panelWin;
        // Hiding keeps the window and the WebView alive. The panel moves to x -10000 and becomes
        // untouchable and unfocusable, so touches pass to whatever lies under it.
        if (p == null || !w.panelVisible || p.lp == null) return;
        // 记住当前位置；隐藏=移出屏幕 + NOT_TOUCHABLE(穿透)
        p.panelX = p.lp.x; p.panelY = p.lp.y;
        p.lp.x = -10000; p.lp.y = 0;
        p.lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        try { wm.updateViewLayout(p.root, p.lp); } catch (Exception ignored) {}
        w.panelVisible = false;
        WebCatBridge.dispatchEvent("float.event", event(w.id, "panelClose"));
    }

    /** 显示已有面板，恢复上次位置与可触状态并请求焦点 */
    private void showPanel(Win w) {
        Win p = w.panelWin;
        // Does nothing when there is no panel, when it is already visible, or when it has no
        // layout.
        if (p == null || w.panelVisible || p.lp == null) return;
        p.lp.x = p.panelX; p.lp.y = p.panelY;
        p.lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // 恢复可触；可编辑时去掉 NOT_FOCUSABLE 以便输入框获焦
        if (p.focusable) p.lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        else p.lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        try { wm.updateViewLayout(p.root, p.lp); } catch (Exception ignored) {}
        w.panelVisible = true;
        if (p.web != null) p.web.requestFocus();
        WebCatBridge.dispatchEvent("float.event", event(w.id, "panelOpen"));
    }

    /** 来自浮窗内 WebView 的新开窗口请求 */
    private String openFloatFrom(JSONObject req) {
        // Copies the request so doOpen never reads the caller's object. It returns null on success
        // or the exception message, so errors such as the window cap reach the page as text.
        try {
            JSONObject o = new JSONObject(true);
            for (String k : req.keySet()) o.put(k, req.get(k));
            JSONObject out = new JSONObject(true);
            doOpen(o, out);
            FloatWindowService.ensureStarted(app);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private void loadInto(Win w, JSONObject o) {
        if (w.bridge != null) {
            // params are handed to the bridge before loadUrl starts the page. A missing or empty
            // url loads about:blank.
            JSONObject params = o.getJSONObject("params");
            if (params != null) w.bridge.setPageParams(params);
        }
        String url = o.getString("url");
        if (url == null || url.isEmpty()) url = "about:blank";
        if (w.web != null) w.web.loadUrl(url);
    }

    private void removeWin(String id) {
        // A second call with the same id finds nothing and returns at once, which also stops the
        // cascade below from looping between a bubble and its panel.
        Win w = wins.remove(id);
        if (w == null) return;
        // The close event fires first, before any teardown.
        WebCatBridge.dispatchEvent("float.event", event(id, "close"));
        if (w.bridge != null) { try { w.bridge.release(); } catch (Exception ignored) {} }
        if (w.web != null) {
            // The WebView is blanked and destroyed after its bridge is released. Each teardown
            // step swallows its own failure so the later steps still run.
            try { w.web.stopLoading(); w.web.loadUrl("about:blank"); w.web.removeAllViews(); w.web.destroy(); } catch (Exception ignored) {}
        }
        if (w.root != null) { try { wm.removeView(w.root); } catch (Exception ignored) {} }
        // 级联：若自身是子面板，清父引用；若有子面板，一并移除
        if (w.panelWin != null) { removeWin(w.panelWin.id); w.panelWin = null; }
        if (w.parentBubble != null) { w.parentBubble.panelWin = null; w.parentBubble.panelVisible = false; }
    }

    // ====================================================================
    // 拖拽与缩放
    // ====================================================================
    private void attachDrag(View handle, Win w) {
        // Each handle gets its own listener, which remembers the press point and the window
        // position at press time. It moves by the total offset from there rather than per-event
        // steps, so truncation does not accumulate.
        handle.setOnTouchListener(new android.view.View.OnTouchListener() {
            float downX, downY; int startX, startY; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX(); downY = e.getRawY();
                        startX = w.lp.x; startY = w.lp.y; moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        int dx = (int) (e.getRawX() - downX);
                        int dy = (int) (e.getRawY() - downY);
                        // Movement beyond 5 px on either axis counts as a drag; a 3 px jitter
                        // still ends as a click.
                        if (Math.abs(dx) > 5 || Math.abs(dy) > 5) moved = true;
                        // draggable is read on every event, so update can switch dragging off for
                        // a handle that is already attached.
                        if (w.draggable) {
                            w.lp.x = startX + dx;
                            w.lp.y = startY + dy;
                            try { wm.updateViewLayout(w.root, w.lp); } catch (Exception ignored) {}
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        // A drag ends with a move event. An unmoved press, or any press while
                        // dragging is off, becomes a click.
                        if (w.draggable && moved) WebCatBridge.dispatchEvent("float.event", event(w.id, "move"));
                        else v.performClick();
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
    }

    /**
     * Adds a 24 dp corner at bottom right. Dragging it changes width and height by the finger's
     * offset from the press point.
     */
    private void attachResizeHandle(Win w, FrameLayout root) {
        ImageView handle = new ImageView(app);
        handle.setImageResource(R.drawable.ic_float_resize);
        int sz = (int) dp(24);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(sz, sz, Gravity.BOTTOM | Gravity.END);
        hp.rightMargin = 0; hp.bottomMargin = 0;
        handle.setOnTouchListener(new android.view.View.OnTouchListener() {
            float downX, downY; int startW, startH;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX(); downY = e.getRawY();
                        startW = w.lp.width; startH = w.lp.height;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Both sides are clamped at 120 dp, so at density 3 the window cannot
                        // shrink below 360 px.
                        w.lp.width = Math.max((int) dp(120), startW + (int) (e.getRawX() - downX));
                        w.lp.height = Math.max((int) dp(120), startH + (int) (e.getRawY() - downY));
                        try { wm.updateViewLayout(w.root, w.lp); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        // resize is reported on every release, even when the size did not change.
                        WebCatBridge.dispatchEvent("float.event", event(w.id, "resize"));
                        return true;
                }
                return false;
            }
        });
        root.addView(handle, hp);
    }

    private void setFullscreen(Win w, boolean fs) {
        // Bubbles and windows without layout never go fullscreen.
        if (w.lp == null || w.bubble) return;
        if (fs) {
            // Bounds are saved only on the first entry, so a repeated fullscreen call does not
            // overwrite them with the screen size.
            if (!w.fullscreen) {
                w.restoreX = w.lp.x; w.restoreY = w.lp.y;
                w.restoreW = w.lp.width; w.restoreH = w.lp.height;
            }
            int[] size = screenSize();
            w.lp.x = 0; w.lp.y = 0;
            w.lp.width = size[0]; w.lp.height = size[1];
            w.fullscreen = true;
        } else {
            // restoreW stays 0 until the first fullscreen entry, so leaving fullscreen without
            // ever entering it changes no bounds.
            if (w.restoreW > 0) {
                w.lp.x = w.restoreX; w.lp.y = w.restoreY;
                w.lp.width = w.restoreW; w.lp.height = w.restoreH;
            }
            w.fullscreen = false;
        }
        try { wm.updateViewLayout(w.root, w.lp); } catch (Exception ignored) {}
    }

    private int[] screenSize() {
        // Starts from the app's display metrics, then tries the real full display size from the
        // default display, keeping the first values if that fails.
        int[] size = { app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels };
        try {
            if (wm != null) {
                android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                size[0] = dm.widthPixels; size[1] = dm.heightPixels;
            }
        } catch (Exception ignored) {}
        return size;
    }

    // ====================================================================
    // 工具
    // ====================================================================
    private void enableWeb(WebView web) {
        try {
            // JavaScript and DOM storage are on. File URLs may load, but their scripts cannot
            // reach other file or cross-origin content, and media may play without a gesture.
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(true);
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setMinimumFontSize(8);
            s.setMinimumLogicalFontSize(8);
        } catch (Exception ignored) {}
    }

    private String readAsset(String path) {
        // Returns null on any read failure, which onFloatPageFinished treats as having no SDK.
        try {
            java.io.InputStream is = app.getAssets().open(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
    }

    private static JSONObject event(String id, String type) {
        // This is the payload shape of every float.event dispatch: {id, event}, with keys kept in
        // insertion order.
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("event", type);
        return o;
    }

    private void runOnMain(Runnable r) {
        // Runs inline when already on the main thread; otherwise it posts and returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private void runOnMainAndWait(Runnable r) {
        // The inline case avoids a deadlock, because the main thread cannot wait on its own queue.
        // Otherwise the latch is released in finally even if r throws, so the waiting caller is
        // not left blocked.
        if (Looper.myLooper() == Looper.getMainLooper()) { r.run(); return; }
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        main.post(() -> { try { r.run(); } finally { done.countDown(); } });
        try { done.await(); } catch (InterruptedException ignored) {}
    }

    // ====================================================================
    // 图标
    // ====================================================================
    /** 按 data:/http(s)/file/content 加载气泡图标，失败时用默认图标 */
    private void applyBubbleIcon(ImageView iv, String spec) {
        // A blank spec uses the default icon. A source that fails to load, or a scheme other than
        // the four handled, also falls through to the default.
        if (spec == null || spec.trim().isEmpty()) { applyDefaultBubbleIcon(iv); return; }
        String s = spec.trim();
        if (s.startsWith("data:")) {
            Bitmap bm = decodeDataUrl(s);
            // clearColorFilter removes the white tint of the default icon so a loaded picture
            // keeps its colours.
            if (bm != null) { iv.clearColorFilter(); iv.setImageBitmap(bm); return; }
        } else if (s.startsWith("http://") || s.startsWith("https://")) {
            // For http(s) the default icon shows at once, and the download is swapped in later on
            // the main thread; a failed download leaves the default.
            applyDefaultBubbleIcon(iv);
            io.execute(() -> {
                Bitmap bm = downloadBitmap(s);
                if (bm != null) main.post(() -> { iv.clearColorFilter(); iv.setImageBitmap(bm); });
            });
            return;
        } else if (s.startsWith("file://")) {
            try {
                Bitmap bm = BitmapFactory.decodeFile(android.net.Uri.parse(s).getPath());
                if (bm != null) { iv.clearColorFilter(); iv.setImageBitmap(bm); return; }
            } catch (Exception ignored) {}
        } else if (s.startsWith("content://")) {
            try {
                java.io.InputStream in = app.getContentResolver().openInputStream(android.net.Uri.parse(s));
                Bitmap bm = BitmapFactory.decodeStream(in); if (in != null) in.close();
                if (bm != null) { iv.clearColorFilter(); iv.setImageBitmap(bm); return; }
            } catch (Exception ignored) {}
        }
        applyDefaultBubbleIcon(iv);
    }
    /** 默认白色气泡图标 */
    private void applyDefaultBubbleIcon(ImageView iv) {
        iv.setImageResource(R.drawable.ic_float_bubble);
        iv.setColorFilter(0xFFFFFFFF);
    }
    /**
     * Accepts only 2xx responses, with 8 s connect and read timeouts, and returns null on any
     * failure.
     */
    private static Bitmap downloadBitmap(String url) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() < 200 || c.getResponseCode() >= 300) return null;
            java.io.InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n; int total = 0;
            // Reading stops once more than 3 MiB has arrived, and the chunk that crosses the limit
            // is not kept, so larger files are decoded from a cut-off buffer.
            while ((n = in.read(buf)) > 0) { total += n; if (total > 3 * 1024 * 1024) break; out.write(buf, 0, n); }
            in.close();
            byte[] data = out.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) { return null; }
        finally { if (c != null) try { c.disconnect(); } catch (Exception ignored) {} }
    }
    /**
     * Decodes the text after the first comma of a data: URL, e.g. data:image/png;base64,<payload>.
     * Without the data: prefix, the whole string is decoded as Base64. Bad Base64 or bad image
     * data yields null.
     */
    static Bitmap decodeDataUrl(String data) {
        try {
            int i = data.indexOf(',');
            String b64 = data.startsWith("data:") && i > 0 ? data.substring(i + 1) : data;
            byte[] b = Base64.decode(b64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) { return null; }
    }

    // ====================================================================
    // 数据结构
    // ====================================================================
    static class Win {
        /**
         * Per-window state shared by the builders, listeners and public calls; id always matches
         * the key under which it is stored in wins.
         */
        String id;
        /**
         * fullscreen tells whether the restore bounds currently hold the pre-fullscreen geometry.
         */
        boolean bubble, focusable, draggable, resizable, fullscreen;
        /**
         * The layout of the attached root. Listeners mutate this same object and pass it back to
         * updateViewLayout.
         */
        WindowManager.LayoutParams lp;
        /**
         * The view added to WindowManager: the rounded FrameLayout for a window, or the ImageView
         * for a bubble.
         */
        View root;
        /**
         * Null for bubbles, which is why post, focus and teardown all check it.
         */
        WebView web;
        WebCatBridge bridge;
        /**
         * Bounds saved on entering fullscreen; a restoreW of 0 means nothing has been saved yet.
         */
        int restoreX, restoreY, restoreW, restoreH;
        // 气泡 ⇄ 子面板
        Win panelWin;         // 绑定在本气泡上的面板窗口
        boolean panelVisible; // 本气泡面板当前是否显示
        Win parentBubble;     // 本窗口若为气泡的子面板，指向其气泡；隐藏=移出屏幕（保留 webview 状态）
        int panelX, panelY;   // 上次可见时的位置
    }
}
