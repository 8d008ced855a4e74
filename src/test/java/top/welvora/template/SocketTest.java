/*
 * Exercises each page's socket hub through the bridge. One page runs a server on a port picked by
 * the system, a second page connects as a client, and the tests check authentication, text
 * messages, chunked file transfer in both directions, concurrent transfers, cancellation and
 * refused frames. Named pipes hold a transfer open so the test can act while it is running.
 */
package top.welvora.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

public class SocketTest extends TestBase {
    Page server;
    Page client;
    String url;

    @Before
    public void setUp() {
        server = new Page("server");
        client = new Page("client");
        // Port 0 lets the system choose a free port; the real one comes back in the answer and
        // builds the client URL. The token contains a space and an ampersand, and the client must
        // send the same string to get in.
        JSONObject status = server.call("socket.start", json("port", 0, "token", "t k&1"));
        url = "ws://127.0.0.1:" + status.getIntValue("port");
        assertEquals(status.getIntValue("port"), server.await("socket.listening").getIntValue("port"));
    }

    /** Connects the client page; answers the client's id on the server. */
    String connect() {
        assertTrue(client.call("socket.connect", json("url", url, "token", "t k&1")).getBooleanValue("ok"));
        client.await("socket.open");
        // Waits on both sides, then returns the id the server gave this client, which sendTo and
        // the event checks use.
        return server.await("socket.open").getString("id");
    }

    static void write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    @Test
    public void serverTakesClientsWithTheTokenAndTalksToThem() {
        Page stranger = new Page("stranger");
        // A wrong token and a missing token are both refused with an error mentioning 403.
        assertTrue(stranger.call("socket.connect", json("url", url, "token", "wrong")).getString("error").contains("403"));
        assertTrue(stranger.call("socket.connect", json("url", url)).getString("error").contains("403"));

        String id = connect();
        assertEquals(id, server.call("socket.status", null).getJSONArray("clients").getJSONObject(0).getString("id"));
        client.call("socket.clientSend", json("text", "hi"));
        assertEquals(id, server.await("socket.message", d -> "hi".equals(d.getString("data"))).getString("id"));
        // The answer counts the clients reached; exactly one is connected here.
        assertEquals(1, server.call("socket.broadcast", json("text", "to all")).getIntValue("sent"));
        client.await("socket.message", d -> "to all".equals(d.getString("data")));
        assertTrue(server.call("socket.sendTo", json("id", id, "text", "to one")).getBooleanValue("ok"));
        client.await("socket.message", d -> "to one".equals(d.getString("data")));
        // sendTo to an id with no connected client answers ok:false.
        assertFalse(server.call("socket.sendTo", json("id", "c999", "text", "x")).getBooleanValue("ok"));

        server.call("socket.stopServer", null);
        client.await("socket.close");
        assertFalse(server.call("socket.status", null).getBooleanValue("listening"));
    }

    @Test
    public void clientConnectsSendsAndDisconnects() {
        String id = connect();
        assertTrue(client.call("socket.status", null).getJSONObject("client").getBooleanValue("connected"));
        server.call("socket.sendTo", json("id", id, "text", "hello"));
        // Messages arriving on the client side carry the id "client", not the server's id.
        assertEquals("client", client.await("socket.message").getString("id"));
        client.call("socket.disconnectClient", null);
        server.await("socket.close", d -> id.equals(d.getString("id")));
        assertFalse(client.call("socket.clientSend", json("text", "late")).getBooleanValue("ok"));

        // An unsupported scheme and a ws URL that cannot be reached must both answer ok:false with
        // an error.
        for (String bad : new String[] {"wss://127.0.0.1:1", "http://127.0.0.1:1", "ws://127.0.0.1:1"}) {
            JSONObject r = client.call("socket.connect", json("url", bad));
            assertFalse(bad, r.getBooleanValue("ok"));
            assertTrue(bad, r.containsKey("error"));
        }
    }

    @Test
    public void filesGoBothWaysInChunksFromPrivateFilesAndAssets() throws Exception {
        connect();
        byte[] data = new byte[100000];
        // Seeding the generator makes the 100000 bytes the same on every run, and the size needs
        // more than one chunk.
        new Random(1).nextBytes(data);
        write(new File(server.root, "out/a.bin"), data);
        JSONObject r = server.call("socket.sendFile", json("path", "out/a.bin"));
        assertTrue(r.toString(), r.getBooleanValue("ok"));
        String path = client.await("socket.fileReceived").getString("path");
        // With no receive config, the file lands under received/ in the receiver's private
        // directory, keeping its name.
        assertEquals(new File(client.root, "received/a.bin").getAbsolutePath(), path);
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        assertEquals(100000, client.await("socket.fileBegin").getLongValue("size"));
        // Progress must reach 100 percent before the sender reports done with the full size.
        client.await("socket.fileProgress", d -> d.getIntValue("percent") == 100);
        server.await("socket.fileDone", d -> d.getLongValue("size") == 100000);

        server.call("socket.setReceiveConfig", json("dir", "inbox"));
        // The asset path is relative to the "www" root, so it reads www/index.html; after
        // setReceiveConfig it lands in inbox/ on the server.
        assertTrue(client.call("socket.sendFileClient", json("source", "asset", "path", "index.html", "chunkSize", 4096)).getBooleanValue("ok"));
        path = server.await("socket.fileReceived").getString("path");
        assertEquals(new File(server.root, "inbox/index.html").getAbsolutePath(), path);
        try (InputStream asset = app.getAssets().open("www/index.html")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
        }
        client.await("socket.fileDone");
    }

    /** A named pipe as the source keeps a transfer open until the test ends it. */
    static File pipe(Page page) throws Exception {
        File pipe = new File(page.root, "pipe");
        pipe.getParentFile().mkdirs();
        // mkfifo must exist on the host and exit with 0. Reads from the pipe block until a writer
        // sends data or closes it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        return pipe;
    }

    @Test
    public void filesFromTwoClientsAtOnceBothLandWhole() throws Exception {
        connect();
        Page other = new Page("other");
        assertTrue(other.call("socket.connect", json("url", url, "token", "t k&1")).getBooleanValue("ok"));
        write(new File(other.root, "b.txt"), new byte[] {9});
        File pipe = pipe(client);
        // Runs on its own thread because sendFileClient blocks while reading the pipe.
        Thread sender = new Thread(() -> client.call("socket.sendFileClient", json("path", "pipe")));
        sender.start();
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(1);
            out.flush();
            // Only one byte has been written, so the pipe transfer is still open when the second
            // client's file is sent.
            server.await("socket.fileBegin", d -> "pipe".equals(d.getString("name")));
            assertTrue(other.call("socket.sendFileClient", json("path", "b.txt")).getBooleanValue("ok"));
            server.await("socket.fileReceived", d -> "b.txt".equals(d.getString("name")));
            // Closing the writer after these two bytes ends the pipe, so the first transfer
            // completes as 1, 2, 3.
            out.write(new byte[] {2, 3});
        }
        sender.join(10000);
        String path = server.await("socket.fileReceived", d -> "pipe".equals(d.getString("name"))).getString("path");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(server.root, "received/b.txt").toPath()));
    }

    @Test
    public void cancelDropsThePartialFileAndBadFramesAreRefused() throws Exception {
        connect();
        File pipe = pipe(server);
        Thread sender = new Thread(() -> server.call("socket.sendFile", json("path", "pipe")));
        sender.start();
        File partial = new File(client.root, "received/pipe");
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(new byte[5000]);
            out.flush();
            // The client has received part of the file, so the partial file already exists when
            // the cancel is sent.
            String fid = client.await("socket.fileProgress").getString("fid");
            assertTrue(partial.exists());
            server.call("socket.cancelFile", json("fid", fid));
            // A second write and then closing the pipe let the sender's blocked read return, so it
            // can notice the cancel and finish.
            out.write(new byte[5000]);
        }
        sender.join(10000);
        assertEquals("已取消", server.await("socket.fileError").getString("error"));
        // Polls for up to 500 × 10 ms = 5 s, because the receiver deletes the partial file
        // asynchronously.
        for (int i = 0; i < 500 && partial.exists(); i++) Thread.sleep(10);
        assertFalse(partial.exists());

        // A raw text frame shaped like a file.begin with the name ".." is refused; the server
        // reports fileError for fid "x".
        client.call("socket.clientSend", json("text", "{\"wc\":{\"t\":\"file.begin\",\"fid\":\"x\",\"name\":\"..\",\"size\":1}}"));
        server.await("socket.fileError", d -> "x".equals(d.getString("fid")));

        Page alone = new Page("alone");
        // A page with no server and no connection cannot send a file either way.
        assertFalse(alone.call("socket.sendFileClient", json("path", "a.bin")).getBooleanValue("ok"));
        assertFalse(alone.call("socket.sendFile", json("path", "a.bin")).getBooleanValue("ok"));
    }
}
