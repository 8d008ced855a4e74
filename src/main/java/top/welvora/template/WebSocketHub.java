/*
 * Runs a plain-text WebSocket endpoint that can listen for many peers and hold one outbound client
 * connection at the same time. Each connection is a Conn read on its own daemon thread. Handshakes
 * are parsed by hand from raw sockets. After that, Conn.readLoop decodes frames and passes each
 * complete text message to handleIncoming. handleIncoming sends JSON objects that carry a "wc"
 * object with a "t" string to the file-transfer handler, and passes everything else to the
 * listener as socket.message. Outbound files are read through the injected TransferStore and
 * pushed as begin, base64 chunk and end frames. Inbound files are tracked in receivers until end,
 * cancel or disconnect.
 */
package top.welvora.template;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WebSocket：本机既可作「服务端」（接受外部连接），也可作「客户端」（连接外部 WebSocket 地址）。
 *
 * 仅支持明文 ws://；不支持 wss（TLS）。
 *
 * 文件读写通过 {@link TransferStore} 注入，文件以 {wc:{t:...}} 文本帧在连接内发送：
 *  - file.begin  {fid,name,size}        开始
 *  - file.chunk  {fid,seq,data}         分块（data 为 base64 文本）
 *  - file.end    {fid}                  结束
 *  - file.cancel {fid}                  取消
 *
 * 文本消息直通：
 *  - 入站：非文件帧的文本交给 {@link Listener#onEvent}（事件名 socket.message）。
 *  - 出站：broadcast / sendTo / clientSend 发送文本。
 */
public class WebSocketHub {
    /**
     * Appended to the peer's Sec-WebSocket-Key before SHA-1 hashing in acceptKey; the accept value
     * only matches what the client expects if this string is exact.
     */
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** 上层实现：接收事件（入站文本/连接与文件状态）。 */
    public interface Listener {
        /**
         * Called synchronously on reader and sender threads; emit swallows anything it throws, so
         * an implementation cannot use exceptions to stop a transfer or a read loop.
         */
        void onEvent(String event, JSONObject data);
    }

    /**
     * 访问本地存储的抽象。
     * 读：按 (source, path) 打开，返回 InputStream + 文件名 + 大小。
     * 写：按 name/size/dir/target 打开接收端；finish 返回落地后的路径，失败抛异常。
     */
    public interface TransferStore {
        /**
         * sendFileToConn treats a null Source or a null stream as unreadable. It uses name only
         * when the plan gives no name, and it uses size only for the begin frame and the percent
         * figure.
         */
        class Source { public String name; public long size; public InputStream in; }
        /**
         * write is called once per decoded chunk in arrival order, finish on file.end (its result
         * becomes the path in socket.fileReceived), and abort on cancel, error or disconnect.
         */
        interface Sink { void write(byte[] data, int len) throws Exception; long written(); String finish() throws Exception; void abort(); }
        Source openRead(String source, String pathFile) throws Exception;
        Sink openWrite(String name, long size, String dir, String target) throws Exception;
    }

    /**
     * May be null, in which case emit drops every event.
     */
    private final Listener listener;
    /**
     * Null disables file transfer: both send methods return a failure, and incoming file.begin
     * frames are ignored, so their chunks find no receiver and are dropped.
     */
    private final TransferStore store;
    /**
     * One counter for both connection ids ("c1", "c2") and file ids ("f3"), so no connection and
     * file ever share a number within one hub.
     */
    private final AtomicInteger seq = new AtomicInteger(0);

    // 服务端
    private ServerSocket serverSocket;
    /**
     * acceptLoop keeps accepting only while this is true; it is volatile because that loop runs on
     * its own thread.
     */
    private volatile boolean serverRunning;
    /**
     * Null means handshakes are not token-checked at all.
     */
    private String token;
    /**
     * Connections enter only after the 101 response is written, and leave when their read loop
     * ends or the server stops.
     */
    private final Map<String, Conn> clients = new ConcurrentHashMap<String, Conn>();

    // 客户端
    private Conn clientConn;
    /**
     * onClose clears this only when the closing Conn is still clientConn, so a late close of a
     * replaced connection cannot mark the new one as disconnected.
     */
    private volatile boolean clientRunning;
    /**
     * Kept after a disconnect; status reports it even when no client connection is open.
     */
    private String clientUrl;

    // 文件传输
    private static final class Rx { String fid; String name; long size; long received; TransferStore.Sink sink; Conn conn; }
    /**
     * Keyed "<peer id>:<fid>" because fids are only unique per sender; fid f1 arriving over
     * connection c2 is stored as "c2:f1", and over the outbound connection as "client:f1".
     */
    private final Map<String, Rx> receivers = new ConcurrentHashMap<String, Rx>();
    /**
     * Holds fids whose outbound sending must stop. The send loop checks it before each chunk.
     * Entries come from local cancelFile and from incoming file.cancel frames, and are never
     * removed here.
     */
    private final Set<String> canceled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    // 接收配置：约定目录 + 默认落点；出站文件分块大小
    private volatile String receiveDir = "received/";
    /**
     * Null lets the store pick its own destination.
     */
    private volatile String receiveTarget = null;
    /**
     * A chunkSize in any send plan overwrites this, and the new value stays for later sends;
     * sendFileToConn still raises anything below 4096 to 4096.
     */
    private volatile int chunkSize = 64 * 1024;

    /**
     * Either argument may be null; see the listener and store fields.
     */
    public WebSocketHub(Listener listener, TransferStore store) { this.listener = listener; this.store = store; }
    public WebSocketHub(Listener listener) { this(listener, null); }

    /** 设置接收目录与默认落点。 */
    public void setReceiveConfig(String targetDir, String defaultTarget) {
        // A null or empty dir keeps the previous directory, while a null or empty target resets
        // the default target to null.
        if (targetDir != null && !targetDir.isEmpty()) this.receiveDir = targetDir;
        this.receiveTarget = (defaultTarget == null || defaultTarget.isEmpty()) ? null : defaultTarget;
    }
    /** 设置分块大小（字节，≤0 忽略）。 */
    public void setChunkSize(int n) { if (n > 0) this.chunkSize = n; }

    /**
     * Listener failures are swallowed here, so a broken listener never ends a read loop or aborts
     * a send.
     */
    private void emit(String event, JSONObject data) {
        if (listener != null) { try { listener.onEvent(event, data); } catch (Exception ignored) {} }
    }

    // ==================== 服务端 ====================

    public synchronized JSONObject start(int port, String tk) throws Exception {
        // Restarting always drops the old listening socket and every server-side connection first.
        stopServer();
        token = (tk == null || tk.isEmpty()) ? null : tk;
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        // A port of 0 or below asks the OS for a free port; the real port is reported through
        // getLocalPort in the event and in status.
        ss.bind(new InetSocketAddress(port > 0 ? port : 0));
        // The flag is set before the accept thread starts, so the loop does not exit on its first
        // check.
        serverSocket = ss; serverRunning = true;
        // The thread gets ss directly rather than the field, so stopServer can null the field;
        // closing ss makes accept throw, and the thread then returns.
        Thread t = new Thread(() -> acceptLoop(ss), "webcat-ws-accept"); t.setDaemon(true); t.start();
        JSONObject ev = new JSONObject(true); ev.put("port", ss.getLocalPort()); ev.put("addresses", localAddresses()); emit("socket.listening", ev);
        return status();
    }

    /**
     * The flag is cleared first, then the socket is closed to unblock accept, then each connection
     * is closed. Their read loops then run onClose, and by that time the map has already been
     * cleared.
     */
    public synchronized void stopServer() {
        serverRunning = false;
        ServerSocket ss = serverSocket; serverSocket = null;
        if (ss != null) { try { ss.close(); } catch (Exception ignored) {} }
        for (Conn c : clients.values()) c.close();
        clients.clear();
    }

    /**
     * Each accepted socket gets its own thread. The loop also ends on any accept exception, which
     * is what closing the socket in stopServer causes.
     */
    private void acceptLoop(final ServerSocket ss) {
        while (serverRunning) {
            Socket s; try { s = ss.accept(); } catch (Exception e) { return; }
            Thread t = new Thread(() -> handleServerConn(s), "webcat-ws-conn"); t.setDaemon(true); t.start();
        }
    }

    /**
     * Holds the whole life of one server-side connection on its thread: handshake, registration,
     * then readLoop blocks until the connection ends.
     */
    private void handleServerConn(final Socket s) {
        Conn conn = null;
        try {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream();
            // Null means the peer closed before sending any bytes.
            String req = readHttpHeaders(in);
            if (req == null) { s.close(); return; }
            // Only a token mismatch gets an explicit 403; every other handshake failure just
            // closes the socket.
            if (!checkToken(req)) { try { out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("UTF-8")); out.flush(); } catch (Exception ignored) {} s.close(); return; }
            String key = headerValue(req, "Sec-WebSocket-Key");
            // A request without a Sec-WebSocket-Key header is closed with no response at all.
            if (key == null) { s.close(); return; }
            String resp = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: " + acceptKey(key) + "\r\n\r\n";
            out.write(resp.getBytes("UTF-8")); out.flush();
            // false: frames sent from the server side are not masked.
            conn = new Conn(s, in, out, false);
            // Registered before socket.open is emitted, so a broadcast can already reach this
            // connection while the listener is handling that event.
            final String id = "c" + seq.incrementAndGet(); conn.id = id; clients.put(id, conn);
            final Conn fconn = conn;
            JSONObject ev = new JSONObject(true); ev.put("id", id); ev.put("remote", String.valueOf(s.getRemoteSocketAddress())); emit("socket.open", ev);
            // Blocks until the connection ends; onClose removes the id, aborts partial inbound
            // files from this peer, then emits socket.close.
            conn.readLoop(new Conn.Reader() {
                public void onText(String text) { handleIncoming(fconn, text); }
                public void onClose() { clients.remove(id); abortReceivers(rx -> rx.conn == fconn); JSONObject e = new JSONObject(true); e.put("id", id); emit("socket.close", e); }
            });
        } catch (Exception e) {
            // Reached when writing the handshake or registering fails; readLoop catches its own
            // exceptions, so a normal close never gets here.
            if (conn != null) { clients.remove(conn.id); conn.close(); }
            else { try { s.close(); } catch (Exception ignored) {} }
        }
    }

    // ==================== 服务端控制 ====================

    public JSONObject broadcast(String text) {
        // Counts only sends that succeeded; closed or failing connections are skipped without
        // error.
        int n = 0; for (Conn c : clients.values()) { if (c.sendText(text)) n++; }
        JSONObject o = new JSONObject(true); o.put("ok", true); o.put("sent", n); return o;
    }

    public JSONObject sendTo(String clientId, String text) {
        // A null id is treated as an unknown connection.
        JSONObject o = new JSONObject(true); Conn c = clientId == null ? null : clients.get(clientId);
        if (c != null && c.sendText(text)) { o.put("ok", true); return o; }
        o.put("ok", false); o.put("error", "连接不存在或发送失败"); return o;
    }

    /**
     * 出站文件（分块推送）。target：空/"*" 发给所有连接；否则按 client id 单播。
     * 出错时发 socket.fileError。
     * 返回 {ok, fid, targets} 或 {ok:false,error}。
     */
    public JSONObject sendFile(String target, JSONObject plan) throws Exception {
        if (store == null) return fail("文件传输不可用");
        List<Conn> conns = new ArrayList<Conn>();
        // The target list is a snapshot taken now; connections that arrive during the send do not
        // receive the file.
        if (target == null || target.isEmpty() || "*".equals(target)) conns.addAll(clients.values());
        else { Conn c = clients.get(target); if (c != null) conns.add(c); }
        if (conns.isEmpty()) return fail("无可用连接");
        // All targets share one fid, but each connection gets its own openRead and a full pass
        // over the source, one after another.
        String fid = "f" + seq.incrementAndGet();
        // getIntValue gives 0 when the key is missing, which leaves the chunk size unchanged.
        int cs = plan.getIntValue("chunkSize");
        if (cs > 0) setChunkSize(cs);
        int ok = 0; String lastErr = null;
        // A failure on one target becomes a socket.fileError event and the loop moves on to the
        // next connection.
        for (Conn c : conns) { try { sendFileToConn(c, fid, plan); ok++; } catch (Exception e) { lastErr = e.getMessage(); JSONObject ev = new JSONObject(true); ev.put("fid", fid); ev.put("error", String.valueOf(e.getMessage())); emit("socket.fileError", ev); } }
        // With three targets and one failure, the result is ok true and targets 2, with no error
        // field.
        JSONObject o = new JSONObject(true); o.put("ok", ok > 0); o.put("fid", fid); o.put("targets", ok);
        if (ok == 0 && lastErr != null) o.put("error", lastErr);
        return o;
    }

    /**
     * 经当前客户端连接发送文件。
     * 未连接 → {ok:false,error}；返回 {ok, fid}。
     */
    public JSONObject sendFileClient(JSONObject plan) throws Exception {
        if (store == null) return fail("文件传输不可用");
        // Read once into a local, so a concurrent disconnect cannot null it between the check and
        // the send.
        Conn c = clientConn;
        if (c == null || !c.open) return fail("客户端未连接");
        String fid = "f" + seq.incrementAndGet();
        int cs = plan.getIntValue("chunkSize");
        if (cs > 0) setChunkSize(cs);
        // Unlike sendFile, exceptions from the transfer reach the caller rather than becoming a
        // socket.fileError event.
        sendFileToConn(c, fid, plan);
        JSONObject o = new JSONObject(true); o.put("ok", true); o.put("fid", fid); return o;
    }

    /** 向单连接分块推一个文件：begin 帧 → N 个 chunk 帧（base64，按 chunkSize 分）→ end。读源失败/发送失败抛出。 */
    private void sendFileToConn(Conn conn, String fid, JSONObject plan) throws Exception {
        // A fresh stream is opened per connection; it is closed on every exit path below.
        TransferStore.Source src = store.openRead(plan.getString("source"), plan.getString("path"));
        if (src == null || src.in == null) throw new Exception("无法读取文件");
        String name = plan.getString("name");
        if (name == null || name.isEmpty()) name = src.name;
        long size = src.size;
        // begin
        {
            JSONObject b = new JSONObject(true); JSONObject wb = new JSONObject(true);
            wb.put("t", "file.begin"); wb.put("fid", fid); wb.put("name", name); wb.put("size", size);
            b.put("wc", wb);
            // The stream is closed here by hand because the try/finally that normally closes it
            // has not been entered yet.
            if (!conn.sendText(b.toJSONString())) { try { src.in.close(); } catch (Exception ignored) {} throw new Exception("连接不可用"); }
        }
        // The minimum is 4096 bytes: setChunkSize(100) still gives 4096-byte chunks.
        final int CHUNK = Math.max(4096, chunkSize);
        byte[] buf = new byte[CHUNK]; int n; int sq = 0; long sent = 0;
        // 进度限频：至多约 100ms 一次，完成时再强制一次
        long lastEmit = 0; final long EMIT_INTERVAL_MS = 100;
        try {
            // Each read becomes one chunk, so a short read produces a smaller chunk; the loop ends
            // when read returns 0 or -1.
            while ((n = src.in.read(buf)) > 0) {
                // Cancellation takes effect at the next chunk boundary; the exception skips the
                // end frame and the socket.fileDone event.
                if (canceled.contains(fid)) throw new Exception("已取消");
                // Short reads are copied so only valid bytes are encoded; a full buffer is reused
                // as-is because it is encoded before the next read overwrites it.
                byte[] out = n == buf.length ? buf : java.util.Arrays.copyOf(buf, n);
                JSONObject c = new JSONObject(true); JSONObject wc = new JSONObject(true);
                // seq restarts at 0 for each connection; the receiving side here never checks it.
                wc.put("t", "file.chunk"); wc.put("fid", fid); wc.put("seq", sq++); wc.put("data", Base64.encodeToString(out, Base64.NO_WRAP));
                c.put("wc", wc);
                if (!conn.sendText(c.toJSONString())) throw new Exception("发送失败");
                sent += n;
                long now = System.currentTimeMillis();
                // lastEmit starts at 0, so the first chunk always reports progress. After that,
                // with chunks every 10 ms, only about one in ten reports.
                if (now - lastEmit >= EMIT_INTERVAL_MS) { lastEmit = now; emitFileProgress(fid, name, "send", sent, size, conn.id); }
            }
        } finally { try { src.in.close(); } catch (Exception ignored) {} }
        // end
        { JSONObject e = new JSONObject(true); JSONObject we = new JSONObject(true); we.put("t", "file.end"); we.put("fid", fid); e.put("wc", we); conn.sendText(e.toJSONString()); }
        // Sent even if the last chunk was throttled, so listeners always see the final count.
        emitFileProgress(fid, name, "send", sent, size, conn.id); // 完成：强制最终进度
        // size is the number of bytes actually read and sent, not the size the store announced.
        JSONObject done = new JSONObject(true); done.put("fid", fid); done.put("name", name); done.put("direction", "send"); done.put("size", sent); done.put("to", conn.id);
        emit("socket.fileDone", done);
    }

    /** 取消传输：停止出站/中止接收，并通知对端 {file.cancel}。 */
    public JSONObject cancelFile(String fid) {
        // Stops any local outbound send using this fid and aborts inbound files with this fid from
        // any peer.
        if (fid != null) { canceled.add(fid); abortReceivers(rx -> fid.equals(rx.fid)); }
        JSONObject wc = new JSONObject(true); wc.put("t", "file.cancel"); wc.put("fid", fid);
        JSONObject c = new JSONObject(true); c.put("wc", wc);
        String s = c.toJSONString();
        // The cancel frame goes to every server-side connection and to the client connection, not
        // only to the peer of that transfer.
        for (Conn cc : clients.values()) cc.sendText(s);
        { Conn cc = clientConn; if (cc != null) cc.sendText(s); }
        JSONObject o = new JSONObject(true); o.put("ok", true); return o;
    }

    // 入站：wc {t:...} 交给文件帧处理；其余文本原样以 socket.message 事件交给上层。
    private void handleIncoming(Conn conn, String text) {
        JSONObject wc = null;
        try {
            // Text that is not a JSON object fails to parse here; it is then passed through as an
            // ordinary message.
            JSONObject obj = JSONObject.parseObject(text);
            if (obj != null && obj.containsKey("wc")) wc = obj.getJSONObject("wc");
        } catch (Exception ignored) {}
        // Both a wc object and a t string are required; a wc without t is delivered as a normal
        // socket.message.
        if (wc != null && wc.getString("t") != null) { handleFileFrame(conn, wc); return; }
        JSONObject ev = new JSONObject(true); ev.put("id", conn == null ? null : conn.id); ev.put("data", text);
        emit("socket.message", ev);
    }

    private void handleFileFrame(Conn conn, JSONObject wc) {
        String t = wc.getString("t"); String fid = wc.getString("fid");
        String from = conn == null ? "client" : conn.id;
        // For the outbound connection, from is "client", since connect gives that Conn the id
        // "client".
        String key = from + ":" + fid; // fid 只在发送方唯一
        try {
            if ("file.begin".equals(t)) {
                if (store == null) return;
                // Directory parts are stripped, so "a/b\\c.txt" becomes "c.txt"; rejected names
                // throw into the catch below and are reported as socket.fileError.
                String name = fileBaseName(wc.getString("name")); long size = wc.getLongValue("size");
                // Directory and target are read when the file begins, so a later setReceiveConfig
                // does not move a file already in progress.
                TransferStore.Sink sink = store.openWrite(name, size, receiveDir, receiveTarget);
                // Registered only after the sink opens, so a failing openWrite leaves no receiver
                // behind.
                Rx rx = new Rx(); rx.fid = fid; rx.sink = sink; rx.name = name; rx.size = size; rx.conn = conn; receivers.put(key, rx);
                JSONObject ev = new JSONObject(true); ev.put("from", from); ev.put("fid", fid); ev.put("name", name); ev.put("size", size);
                emit("socket.fileBegin", ev); // 只读事件（接收方不回 ack）
            } else if ("file.chunk".equals(t)) {
                // Chunks with no matching begin, or arriving after a cancel or an error, are
                // dropped without notice.
                Rx rx = receivers.get(key); if (rx == null) return;
                byte[] b = Base64.decode(wc.getString("data"), Base64.DEFAULT);
                // Chunks are written in arrival order, which for one connection is the order of
                // its read loop.
                rx.sink.write(b, b.length); rx.received += b.length;
                // Inbound progress is reported for every chunk, with no rate limit.
                emitFileProgress(fid, rx.name, "recv", rx.received, rx.size, from);
            } else if ("file.end".equals(t)) {
                // Removed before finish, so if finish throws, the catch finds nothing to abort and
                // only reports the error.
                Rx rx = receivers.remove(key); if (rx == null) return;
                String path = rx.sink.finish();
                JSONObject ev = new JSONObject(true); ev.put("from", from); ev.put("fid", fid); ev.put("name", rx.name); ev.put("size", rx.received); ev.put("path", path);
                emit("socket.fileReceived", ev);
            } else if ("file.cancel".equals(t)) {
                // An incoming cancel also adds the fid to canceled, so a local outbound send with
                // the same fid stops at its next chunk.
                if (fid != null) canceled.add(fid);
                Rx rx = receivers.remove(key); if (rx != null) { try { rx.sink.abort(); } catch (Exception ignored) {} }
            }
        } catch (Exception e) {
            // Any failure drops the receiver, so later chunks for the same key are ignored.
            Rx rx = receivers.remove(key); if (rx != null) { try { rx.sink.abort(); } catch (Exception ignored) {} }
            JSONObject ev = new JSONObject(true); ev.put("fid", fid); ev.put("error", String.valueOf(e.getMessage()));
            emit("socket.fileError", ev);
        }
    }

    /** 中止并移除符合条件的未收完文件（取消、连接断开）。 */
    private void abortReceivers(java.util.function.Predicate<Rx> which) {
        // A receiver is aborted only if this call removed it, so a cancel racing a disconnect
        // aborts it at most once.
        for (Rx rx : receivers.values()) if (which.test(rx) && receivers.values().remove(rx)) { try { rx.sink.abort(); } catch (Exception ignored) {} }
    }

    /** 文件进度事件：direction=send|recv；total≤0 时 percent 为 -1；peer 可空。 */
    private void emitFileProgress(String fid, String name, String direction, long got, long total, String peer) {
        JSONObject ev = new JSONObject(true); ev.put("fid", fid); ev.put("name", name); ev.put("direction", direction); ev.put("sent", got); ev.put("total", total);
        // For example, got 150 of total 200 gives 75; more bytes than announced is capped at 100,
        // and an unknown size gives -1.
        ev.put("percent", total > 0 ? (int) Math.min(100, got * 100 / total) : -1);
        if (peer != null) ev.put("peer", peer);
        emit("socket.fileProgress", ev);
    }

    private static JSONObject fail(String msg) { JSONObject o = new JSONObject(true); o.put("ok", false); o.put("error", msg); return o; }

    /** 入站文件名只取最后一段（去掉目录部分）；空、"."、".." 视为不合法。 */
    private static String fileBaseName(String name) {
        if (name == null) return null;
        // Whichever separator comes last wins; "dir/" leaves an empty name and is rejected.
        int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String n = name.substring(i + 1);
        if (n.isEmpty() || ".".equals(n) || "..".equals(n) || n.indexOf('\0') >= 0) throw new IllegalArgumentException("文件名不合法");
        return n;
    }

    // ==================== 客户端（连接外部地址） ====================

    public synchronized JSONObject connect(String url, String tk) throws Exception {
        // Any existing client connection is closed first, even if the new URL then fails.
        disconnectClient();
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        // wss passes this check only so that the next line can reject it with its own message.
        if (scheme == null || !scheme.startsWith("ws")) throw new Exception("仅支持 ws:// 地址");
        if (scheme.startsWith("wss")) throw new Exception("暂不支持 wss（TLS）");
        String host = uri.getHost();
        if (host == null) throw new Exception("地址不合法");
        // With no port in the URL, 80 is used.
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        String path = (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) ? uri.getRawPath() : "/";
        if (uri.getRawQuery() != null) path = path + "?" + uri.getRawQuery();
        // 客户端 token：拼到握手路径 query（?token= / &token=），供服务端 checkToken 校验
        if (tk != null && !tk.trim().isEmpty() && path.indexOf("token=") < 0)
            path = path + (path.indexOf('?') >= 0 ? "&" : "?") + "token=" + URLEncoder.encode(tk.trim(), "UTF-8");

        // The 8000 ms limit covers only the TCP connect; reading the handshake reply has no
        // timeout.
        Socket s = new Socket(); s.setTcpNoDelay(true);
        try { s.connect(new InetSocketAddress(host, port), 8000); }
        catch (Exception e) { try { s.close(); } catch (Exception ignored) {} throw new Exception("连接失败（检查 IP/端口/是否同一局域网）: " + e.getMessage()); }
        InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream();

        // A fresh random 16-byte key, base64 encoded, is made for every connect.
        String key = randomKey();
        // Host 头含端口
        String req = "GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n" +
                "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\n" +
                "Sec-WebSocket-Version: 13\r\n\r\n";
        String resp;
        try { out.write(req.getBytes("UTF-8")); out.flush(); resp = readHttpHeaders(in); }
        catch (IOException e) { try { s.close(); } catch (Exception ignored) {} throw e; }
        // The handshake counts as accepted when " 101" appears anywhere in the reply headers.
        if (resp == null || !resp.contains(" 101")) {
            try { s.close(); } catch (Exception ignored) {}
            String first = firstLine(resp);
            throw new Exception(first == null ? "握手失败（服务端无响应）" : "握手失败：" + first);
        }

        // Frames sent from this side are masked, as WebSocket clients must do.
        final Conn c = new Conn(s, in, out, true); c.id = "client"; clientConn = c; clientUrl = url; clientRunning = true;
        JSONObject ev = new JSONObject(true); ev.put("id", "client"); ev.put("url", url); emit("socket.open", ev);
        // The read loop runs on its own daemon thread, so connect returns right after the
        // handshake.
        Thread t = new Thread(() -> c.readLoop(new Conn.Reader() {
            public void onText(String text) { handleIncoming(c, text); }
            public void onClose() { if (clientConn == c) clientRunning = false; abortReceivers(rx -> rx.conn == c); JSONObject e = new JSONObject(true); e.put("id", "client"); emit("socket.close", e); }
        }), "webcat-ws-client"); t.setDaemon(true); t.start();
        return status();
    }

    public synchronized void disconnectClient() {
        // The field is nulled before the close, so the onClose identity check leaves clientRunning
        // false.
        clientRunning = false; Conn c = clientConn; clientConn = null;
        if (c != null) c.close();
    }

    public JSONObject clientSend(String text) {
        JSONObject o = new JSONObject(true); Conn c = clientConn;
        if (c != null && c.sendText(text)) { o.put("ok", true); return o; }
        o.put("ok", false); o.put("error", "客户端未连接"); return o;
    }

    // ==================== 状态 / 停止 ====================

    public JSONObject status() {
        JSONObject o = new JSONObject(true); o.put("ok", true);
        // Both checks are used, because stopServer nulls the socket and clears the flag
        // separately.
        boolean listening = serverRunning && serverSocket != null;
        o.put("listening", listening); o.put("port", listening ? serverSocket.getLocalPort() : 0);
        o.put("addresses", localAddresses());
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, Conn> e : clients.entrySet()) {
            JSONObject c = new JSONObject(true); c.put("id", e.getKey()); c.put("remote", e.getValue().remote == null ? "" : e.getValue().remote); arr.add(c);
        }
        o.put("clients", arr);
        JSONObject cl = new JSONObject(true); cl.put("connected", clientRunning && clientConn != null); cl.put("url", clientUrl == null ? "" : clientUrl); o.put("client", cl);
        return o;
    }

    /**
     * Only IPv4 addresses of interfaces that are up and not loopback are listed; an error returns
     * whatever was gathered so far.
     */
    public JSONArray localAddresses() {
        JSONArray arr = new JSONArray();
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : Collections.list(ifs)) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) arr.add(a.getHostAddress());
            }
        } catch (Exception ignored) {}
        return arr;
    }

    /** 释放：关闭服务端 + 客户端。 */
    public void release() { stopServer(); disconnectClient(); }

    // ==================== HTTP 握手 ====================

    /** 校验握手 URL 的 ?token=，与 start 设置的 token 比对；token 未设则放行。 */
    private boolean checkToken(String req) throws Exception {
        // With no token set, every handshake is accepted.
        if (token == null) return true;
        // Asking headerValue for "GET" returns the request line, not a header.
        String line = headerValue(req, "GET"); // GET 握手行
        if (line == null) return false;
        int q = line.indexOf("token=");
        if (q < 0) return false;
        // For "GET /ws?a=1&token=abc%20d HTTP/1.1", the value is cut at the space, giving
        // "abc%20d"; with no "&" left, it decodes to "abc d".
        String v = line.substring(q + 6);
        int sp = v.indexOf(' '); if (sp >= 0) v = v.substring(0, sp);
        int amp = v.indexOf('&'); if (amp >= 0) v = v.substring(0, amp);
        return token.equals(java.net.URLDecoder.decode(v, "UTF-8"));
    }

    private static String readHttpHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // State counts the bytes of CR LF CR LF seen in a row; any other byte resets it, and state
        // 4 means the blank line ending the headers.
        int state = 0;
        int b;
        // Reading one byte at a time takes nothing past the headers, so the first frame starts
        // exactly where Conn begins reading.
        while ((b = in.read()) >= 0) {
            bos.write(b);
            if (state == 0 && b == '\r') state = 1;
            else if (state == 1 && b == '\n') state = 2;
            else if (state == 2 && b == '\r') state = 3;
            else if (state == 3 && b == '\n') state = 4;
            else state = 0;
            if (state == 4) return bos.toString("UTF-8");
            // Headers larger than 16 KiB end the handshake with an exception.
            if (bos.size() > 16 * 1024) throw new IOException("header too large");
        }
        // EOF before the blank line returns the partial text, or null if nothing at all arrived.
        return bos.size() == 0 ? null : bos.toString("UTF-8");
    }

    private static String headerValue(String req, String name) {
        if (req == null) return null;
        String[] lines = req.split("\r\n");
        for (String l : lines) {
            int c = l.indexOf(':');
            // Lines without a colon matter only for the request-line lookup.
            if (c < 0) { if (name.equalsIgnoreCase("GET") && l.startsWith("GET ")) return l; continue; }
            // Names are matched without regard to case, and the first match wins.
            if (l.substring(0, c).trim().equalsIgnoreCase(name)) return l.substring(c + 1).trim();
        }
        if (name.equalsIgnoreCase("GET")) {
            int sp = req.indexOf(' ');
            if (sp >= 0 && req.startsWith("GET ")) { int sp2 = req.indexOf(' ', sp + 1); if (sp2 > sp) return req.substring(0, sp2); }
        }
        return null;
    }

    private final SecureRandom random = new SecureRandom();
    private String randomKey() { byte[] b = new byte[16]; random.nextBytes(b); return Base64.encodeToString(b, Base64.NO_WRAP); }

    private static String acceptKey(String key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] d = md.digest((key.trim() + WS_GUID).getBytes("UTF-8"));
        return Base64.encodeToString(d, Base64.NO_WRAP);
    }

    private static String firstLine(String resp) {
        if (resp == null) return null;
        // For example, "HTTP/1.1 403 Forbidden" from a rejected handshake.
        int i = resp.indexOf("\r\n"); String s = i >= 0 ? resp.substring(0, i) : resp;
        s = s.trim(); return s.isEmpty() ? null : s;
    }

    // ==================== WebSocket 帧 ====================

    private static final class Frame { boolean fin; int opcode; byte[] payload; }

    /**
     * Returns null on EOF before the two header bytes; EOF later in the frame throws instead.
     */
    private static Frame readFrame(InputStream in) throws IOException {
        int b0 = in.read(); if (b0 < 0) return null;
        int b1 = in.read(); if (b1 < 0) return null;
        // The RSV bits are ignored.
        Frame f = new Frame(); f.fin = (b0 & 0x80) != 0; f.opcode = b0 & 0x0F;
        boolean masked = (b1 & 0x80) != 0; long len = b1 & 0x7F;
        // 126 means a 16-bit big-endian length follows, and 127 means a 64-bit one.
        if (len == 126) len = (readByte(in) << 8) | readByte(in);
        else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | readByte(in); }
        byte[] mask = null; if (masked) { mask = new byte[4]; readFully(in, mask); }
        // Lengths over 8 MiB are rejected; a 64-bit length with its top bit set comes out negative
        // and is rejected too.
        if (len < 0 || len > 8 * 1024 * 1024) throw new IOException("frame too large");
        byte[] p = new byte[(int) len]; readFully(in, p);
        // Each payload byte is XORed with mask byte i mod 4.
        if (masked && mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
        f.payload = p; return f;
    }

    /**
     * Unlike in.read, this throws at EOF, so a cut-off length field ends the frame read with an
     * exception.
     */
    private static int readByte(InputStream in) throws IOException { int b = in.read(); if (b < 0) throw new IOException("eof"); return b & 0xFF; }

    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0; while (off < buf.length) { int n = in.read(buf, off, buf.length - off); if (n < 0) throw new IOException("eof"); off += n; }
    }

    /**
     * Always sets FIN, so messages are never sent fragmented.
     */
    private static byte[] encodeFrame(int opcode, byte[] payload, boolean masked) {
        int len = payload.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream(len + 14);
        b.write(0x80 | (opcode & 0x0F));
        int m = masked ? 0x80 : 0;
        // For example, a 200-byte payload writes 126, then 0x00 0xC8.
        if (len < 126) b.write(m | len);
        else if (len < 65536) { b.write(m | 126); b.write((len >> 8) & 0xFF); b.write(len & 0xFF); }
        else { b.write(m | 127); for (int i = 7; i >= 0; i--) b.write((int) ((long) len >> (i * 8)) & 0xFF); }
        if (masked) {
            // A new mask is drawn for every frame.
            byte[] mk = new byte[4]; new SecureRandom().nextBytes(mk); b.write(mk, 0, 4);
            for (int i = 0; i < len; i++) b.write(payload[i] ^ mk[i & 3]);
        } else b.write(payload, 0, len);
        return b.toByteArray();
    }

    /** 单条连接（服务端接入或作为客户端）。 */
    private static final class Conn {
        volatile String id;
        volatile String remote;
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        /**
         * True only for the outbound client connection.
         */
        final boolean maskOutgoing;
        /**
         * Frame writes from different threads (broadcasts, file chunks, pong replies) hold this
         * lock so their bytes never interleave.
         */
        final Object writeLock = new Object();
        volatile boolean open = true;

        Conn(Socket s, InputStream in, OutputStream out, boolean maskOutgoing) {
            this.socket = s; this.in = in; this.out = out; this.maskOutgoing = maskOutgoing;
            this.remote = s.getRemoteSocketAddress() == null ? "" : s.getRemoteSocketAddress().toString();
        }

        /**
         * Returns false when the connection is closed or the write fails; a failed write does not
         * mark the connection closed.
         */
        boolean sendText(String text) {
            if (!open) return false;
            try {
                byte[] p = (text == null ? "" : text).getBytes("UTF-8");
                synchronized (writeLock) { out.write(encodeFrame(0x1, p, maskOutgoing)); out.flush(); }
                return true;
            } catch (Exception e) { return false; }
        }

        private void sendControl(int opcode, byte[] payload) {
            try { synchronized (writeLock) { out.write(encodeFrame(opcode, payload, maskOutgoing)); out.flush(); } }
            catch (Exception ignored) {}
        }

        interface Reader { void onText(String text); void onClose(); }

        /**
         * Runs on the caller's thread until the connection ends; onClose is called once at the
         * end, whatever the cause.
         */
        void readLoop(Reader reader) {
            try {
                ByteArrayOutputStream frag = null;
                while (open) {
                    Frame f = readFrame(in);
                    if (f == null) break;
                    // A close frame is answered with an empty close frame before the loop exits.
                    if (f.opcode == 0x8) { sendControl(0x8, new byte[0]); break; }
                    else if (f.opcode == 0x9) { sendControl(0xA, f.payload); }
                    else if (f.opcode == 0xA) { /* pong */ }
                    else if (f.opcode == 0x0) { if (frag != null) frag.write(f.payload); }
                    else {
                        // Any other opcode, binary included, is decoded as UTF-8 text.
                        if (f.fin) reader.onText(new String(f.payload, "UTF-8"));
                        else { frag = new ByteArrayOutputStream(); frag.write(f.payload); }
                    }
                    // The assembled message is delivered on the final continuation frame;
                    // continuation frames with no started message are dropped.
                    if (frag != null && f.fin && f.opcode == 0x0) {
                        reader.onText(new String(frag.toByteArray(), "UTF-8")); frag = null;
                    }
                }
            } catch (Exception ignored) {
            }
            // The socket is closed before onClose runs, so handlers see the connection as already
            // gone.
            open = false; try { socket.close(); } catch (Exception ignored) {} reader.onClose();
        }

        /**
         * Does not call onClose itself; the blocked readLoop fails on the closed socket and calls
         * it.
         */
        void close() { open = false; try { socket.close(); } catch (Exception ignored) {} }
    }
}
