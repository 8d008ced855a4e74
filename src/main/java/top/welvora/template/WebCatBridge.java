/*
 * Connects page JavaScript to native code. JS calls call(); that parses the arguments, dispatches
 * on the method name in run(), and always answers a JSON string with an ok flag. Native code sends
 * events back through emit(). Every event becomes a webcat._dispatch script run on the main
 * thread, or it is queued until setPageReady(true) flushes the queue in order. Each page creates
 * its WebSocketHub lazily, passes emit to it as the event sink, and serves as its file store.
 * openRead and openWrite map transfer paths onto the asset folder or the private directory.
 */
package top.welvora.template;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

/**
 * 页面与原生之间的桥，以 _webcat 挂到每个 WebView（主页面一个，每个浮窗一个）。
 * JS 经 call(method, argsJson) 调用 page.* / float.* / socket.*；原生经 emit 向页面派发事件。
 * 同时作为本页 WebSocketHub 的 TransferStore：asset 为 assetRoot 下的只读资源，其余为 privateRoot。
 */
public class WebCatBridge implements WebSocketHub.TransferStore {

    /** 存活的桥（release 前），dispatchEvent 向它们广播 */
    private static final Set<WebCatBridge> LIVE = new CopyOnWriteArraySet<>();

    private final Context ctx;
    /** 主页面所属 Activity；浮窗页为 null */
    private final Activity activity;
    private final WebView web;
    private final File privateRoot;
    private final String assetRoot;
    /**
     * Hands work to the main thread when emit, setPageReady or float.open are called from the
     * JavaScript bridge thread or a socket thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private String floatId;
    private JSONObject pageParams;
    private Runnable pageCloser;
    private Function<JSONObject, String> pageOpener;
    private WebSocketHub hub;

    // 页面就绪前的事件按序暂存（仅主线程读写）
    private boolean pageReady;
    /**
     * Holds complete script strings, not event objects. The flush joins them with ";" into one
     * evaluation.
     */
    private final List<String> pending = new ArrayList<>();

    public WebCatBridge(Context ctx, Activity activity, WebView web, File privateRoot, String assetRoot) {
        this.ctx = ctx;
        this.activity = activity;
        this.web = web;
        this.privateRoot = privateRoot;
        this.assetRoot = assetRoot;
        // The bridge joins the broadcast set as soon as it is built, so dispatchEvent can reach it
        // before its page is ready; those events wait in pending.
        LIVE.add(this);
    }

    /** 向所有存活页面派发事件 */
    public static void dispatchEvent(String event, JSONObject data) {
        // LIVE is a copy-on-write set, so a bridge that releases itself during this loop causes no
        // ConcurrentModificationException; the loop runs over the set as it was when iteration
        // began.
        for (WebCatBridge b : LIVE) b.emit(event, data);
    }

    /** 经 SDK 分发入口把事件交给本页；页面未就绪时暂存 */
    public void emit(String event, JSONObject data) {
        // Both arguments are JSON-encoded, so quotes in the name or data cannot break the script.
        // For example, ("hello", {n:1}) becomes webcat._dispatch("hello",{"n":1}).
        String js = "webcat._dispatch(" + JSON.toJSONString(event) + "," + JSON.toJSONString(data) + ")";
        // The script is built on the caller's thread, but pageReady and pending are read only on
        // the main thread. Posts from other threads run in order, so events keep their order.
        runOnMain(() -> {
            if (pageReady) web.evaluateJavascript(js, null);
            else pending.add(js);
        });
    }

    public void setFloatId(String id) { this.floatId = id; }
    public void setPageParams(JSONObject params) { this.pageParams = params; }
    public void setPageCloser(Runnable closer) { this.pageCloser = closer; }
    /** opener：收到新开浮窗请求，返回 null 或错误信息 */
    public void setPageOpener(Function<JSONObject, String> opener) { this.pageOpener = opener; }

    public void setPageReady(boolean ready) {
        runOnMain(() -> {
            pageReady = ready;
            if (ready && !pending.isEmpty()) {
                // Two queued events run as one script, "a;b", in the order they were emitted.
                // Setting ready to false only starts queueing again.
                web.evaluateJavascript(String.join(";", pending), null);
                pending.clear();
            }
        });
    }

    /**
     * Synchronized with hub(), so release never reads the hub field while it is being created.
     */
    public synchronized void release() {
        LIVE.remove(this);
        if (hub != null) hub.release();
    }

    // ====================================================================
    // JS 入口
    // ====================================================================

    /** 执行 method（part.member），返回结果 JSON；异常或未知方法返回 {ok:false,error} */
    @JavascriptInterface
    public String call(String method, String argsJson) {
        try {
            // A null or empty argument string becomes an empty ordered object, so run always gets
            // a non-null object and a missing key reads as null instead of failing. Malformed JSON
            // throws and is answered as an error.
            JSONObject a = argsJson == null || argsJson.isEmpty() ? null : JSONObject.parseObject(argsJson);
            JSONObject r = run(String.valueOf(method), a == null ? new JSONObject(true) : a);
            // Methods that return null answer just {"ok":true}.
            return (r == null ? ok(null, null) : r).toJSONString();
        } catch (Throwable e) {
            JSONObject o = new JSONObject(true);
            o.put("ok", false);
            // Exceptions without a message, such as a NullPointerException, fall back to
            // toString(), so the error field is never empty.
            o.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
            return o.toJSONString();
        }
    }

    private JSONObject run(String m, JSONObject a) throws Exception {
        FloatWindowManager fw = FloatWindowManager.get(ctx);
        switch (m) {
            // On the main page floatId and pageParams are never set, so the answer holds a null
            // id, as PageTest checks.
            case "page.info": { JSONObject o = ok("id", floatId); o.put("params", pageParams); return o; }
            // With no closer set, the call does nothing and still answers ok.
            case "page.close": if (pageCloser != null) pageCloser.run(); return null;

            case "float.open": {
                // Without an opener, the window opens directly and the new id is returned. With an
                // opener, the result has no id, only ok or the opener's error.
                if (pageOpener == null) return ok("id", fw.open(privateRoot, assetRoot, a).getString("id"));
                // The opener must run on the main thread. From the bridge thread, get() blocks
                // until the posted task has run; on the main thread, runOnMain runs it at once, so
                // get() cannot deadlock there.
                FutureTask<String> t = new FutureTask<>(() -> pageOpener.apply(a));
                runOnMain(t);
                String err = t.get();
                if (err != null) throw new Exception(err);
                return null;
            }
            case "float.close": fw.close(a.getString("id")); return null;
            case "float.closeAll": fw.closeAll(); return null;
            case "float.update": fw.update(a.getString("id"), a); return null;
            case "float.focus": fw.focus(a.getString("id")); return null;
            case "float.post": fw.post(a.getString("id"), a.get("data")); return null;
            case "float.broadcast": fw.broadcast(a.get("data")); return null;
            case "float.list": return ok("list", fw.list());
            case "float.get": {
                JSONObject o = fw.get(a.getString("id"));
                // A missing id is reported as an error, not as an ok answer without data. A found
                // window's description gets ok:true added and is returned as it is.
                if (o == null) throw new Exception("悬浮窗不存在");
                o.put("ok", true);
                return o;
            }
            case "float.hasPermission": return ok("granted", FloatWindowManager.hasPermission(ctx));
            case "float.isDeclared": return ok("declared", FloatWindowManager.isDeclared(ctx));

            // A port of 0 is passed through unchanged; SocketTest reads the actual listening port
            // from the answer.
            case "socket.start": return hub().start(a.getIntValue("port"), a.getString("token"));
            case "socket.stopServer": hub().stopServer(); return null;
            case "socket.status": return hub().status();
            case "socket.broadcast": return hub().broadcast(a.getString("text"));
            case "socket.sendTo": return hub().sendTo(a.getString("id"), a.getString("text"));
            case "socket.sendFile": return hub().sendFile(a.getString("target"), a);
            case "socket.sendFileClient": return hub().sendFileClient(a);
            case "socket.cancelFile": return hub().cancelFile(a.getString("fid"));
            case "socket.connect": return hub().connect(a.getString("url"), a.getString("token"));
            case "socket.disconnectClient": hub().disconnectClient(); return null;
            case "socket.clientSend": return hub().clientSend(a.getString("text"));
            case "socket.setReceiveConfig": hub().setReceiveConfig(a.getString("dir"), a.getString("target")); return null;
        }
        throw new Exception("未知方法：" + m);
    }

    private synchronized WebSocketHub hub() {
        // Created on first socket use, so pages that never call socket.* make no hub. The hub
        // emits its events through this page's emit and stores files through this bridge.
        if (hub == null) hub = new WebSocketHub(this::emit, this);
        return hub;
    }

    /**
     * The ordered object keeps "ok" as the first key in the answer JSON.
     */
    private static JSONObject ok(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put("ok", true);
        if (key != null) o.put(key, value);
        return o;
    }

    private void runOnMain(Runnable r) {
        // On the main thread the work runs synchronously, before the caller returns; from any
        // other thread it is posted to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    // ====================================================================
    // TransferStore：asset → assets/<assetRoot>（只读）；其余 → privateRoot
    // ====================================================================

    @Override
    public Source openRead(String source, String path) throws Exception {
        Source s = new Source();
        // The name is the text after the last '/'. "out/a.bin" gives "a.bin", and a path with no
        // slash gives itself, since lastIndexOf returns -1.
        s.name = path.substring(path.lastIndexOf('/') + 1);
        if ("asset".equals(source)) {
            // Asset paths are relative to assetRoot. With "www", "index.html" opens
            // www/index.html, as SocketTest checks.
            s.in = ctx.getAssets().open(assetRoot == null || assetRoot.isEmpty() ? path : assetRoot + "/" + path);
            s.size = s.in.available();
        } else {
            // Any source other than "asset", including null, reads from privateRoot.
            File f = new File(privateRoot, path);
            s.in = new FileInputStream(f);
            s.size = f.length();
        }
        return s;
    }

    @Override
    public Sink openWrite(String name, long size, String dir, String target) throws Exception {
        // Received files can never be written into the assets.
        if ("asset".equals(target)) throw new Exception("资源目录只读");
        // A null dir puts the file directly under privateRoot. "inbox" with "index.html" gives
        // privateRoot/inbox/index.html.
        File f = new File(new File(privateRoot, dir == null ? "" : dir), name);
        // Creates missing folders, such as received/ on the first transfer, before the stream
        // opens.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        return new Sink() {
            // Counts bytes actually written, so written() reports progress independent of the
            // announced size.
            long n;
            public void write(byte[] data, int len) throws Exception { out.write(data, 0, len); n += len; }
            public long written() { return n; }
            public String finish() throws Exception { out.close(); return f.getAbsolutePath(); }
            // Closing errors are ignored so the partial file is always deleted after a cancel or
            // failure; SocketTest waits for exactly that.
            public void abort() { try { out.close(); } catch (Exception ignored) {} f.delete(); }
        };
    }
}
