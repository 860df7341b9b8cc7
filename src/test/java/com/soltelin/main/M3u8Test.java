/*
 * Serves playlists and their segments from TestServer and downloads them through MyDialog. Each
 * merge is checked against the plain segments joined in playlist order. The save folder must hold
 * only the merged file, and the observer must have seen the expected status stages. Further tests
 * cover AES-128 segments, dead, unreadable and keyless playlists, and the single-slot limit while
 * a merge runs. The last one calls TsBean directly to check how it resolves relative, root and
 * absolute segment and key paths.
 */
package com.soltelin.main;

import android.widget.EditText;

import com.soltelin.myutils.SPUtils;
import com.soltelin.xdownloader.DataWatcher;
import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.R;
import com.soltelin.xdownloader.m3u8.TsBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** m3u8 playlists downloaded by segment threads, decrypted and merged in play order. */
public class M3u8Test extends AppTest {
    static final String M3U8 = "application/vnd.apple.mpegurl";
    /**
     * Every update the observer receives, recorded as "currentLength/totalLength | speed".
     */
    final List<String> stages = new ArrayList<>();

    String playlist(String path, String text) {
        return server.put(path, M3U8, text.getBytes());
    }

    static byte[] segment(int i) {
        StringBuilder b = new StringBuilder();
        // Segment i repeats "segment i;" 500 + 37 * i times, so each segment differs in content
        // and length: segment 0 has 500 repeats and segment 6 has 722.
        for (int n = 0; n < 500 + 37 * i; n++) b.append("segment ").append(i).append(';');
        return b.toString().getBytes();
    }

    /** HLS AES-128: the IV is the sequence number as a 16-byte big-endian integer. */
    static byte[] encrypt(byte[] key, int index, byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        // Setting only the last byte gives that big-endian layout for indexes 0 to 127, which
        // covers every index these tests use.
        iv[15] = (byte) index;
        // PKCS5 padding makes each encrypted segment a multiple of 16 bytes, so the merge only
        // matches segment(i) if the padding is removed.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(plain);
    }

    /** Adds the playlist through MyDialog with the given thread count and waits for the merge. */
    void download(String url, String name, String threads) throws Exception {
        launch();
        // The observer is added before the dialog, so every stage of this download is recorded.
        PageFragment.downloadManager.addObserver(new DataWatcher() {
            @Override
            public void notifyUpdate(DownloadEntry e) {
                stages.add(e.currentLength + "/" + e.totalLength + " | " + e.speed);
            }
        });
        MyDialog dialog = openDialog(url);
        assertEquals(name, ((EditText) dialog.findViewById(R.id.et_file_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_thread_count)).setText(threads);
        ok(dialog);
        await("merged", () -> finished(name));
        // The segment files and their folder must be gone after the merge.
        assertArrayEquals("only the merged file is left", new String[]{name}, saved("").list());
    }

    boolean sawStage(String stage) {
        // Matches a stage that ends the speed text or is followed by counts, as in "文件合并中(7/7)".
        for (String s : stages) if (s.endsWith(stage) || s.contains("| " + stage + "(")) return true;
        return false;
    }

    @Test
    public void masterPlaylistSegmentsAreMergedInPlayOrder() throws Exception {
        playlist("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nmedia/index.m3u8\n");
        StringBuilder media = new StringBuilder("#EXTM3U\n");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 7; i++) {
            String path = "/hls/media/s" + i + ".ts";
            server.put(path, "video/mp2t", segment(i));
            expected.write(segment(i));
            // Segment uris rotate with i % 3 between a relative name, a root path and a full url:
            // i = 0 gives "s0.ts" and i = 1 gives "/hls/media/s1.ts".
            media.append("#EXTINF:1,\n").append(i % 3 == 0 ? "s" + i + ".ts" : i % 3 == 1 ? path : server.url(path)).append('\n');
        }
        playlist("/hls/media/index.m3u8", media.toString());

        download(server.url("/hls/master.m3u8"), "master.ts", "3");
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(saved("master.ts").toPath()));
        assertTrue(stages.toString(), sawStage("添加ts...") && sawStage("下载中...") && sawStage("文件合并中"));
        // For m3u8 the totals count segments, so the merge stage reads 7/7 rather than a byte
        // count.
        assertTrue(stages.contains("7/7 | 文件合并中(7/7)"));
    }

    @Test
    public void encryptedSegmentsAreDecryptedBeforeTheMerge() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        server.put("/enc/v/key.bin", "application/octet-stream", key);
        playlist("/enc/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n/enc/v/index.m3u8\n");
        // The key URI is relative and must resolve against the media playlist's directory,
        // "/enc/v/".
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            // Each segment is encrypted with its own index as the IV; the playlist has no media
            // sequence tag, so index and sequence number match.
            server.put("/enc/v/" + i + ".ts", "video/mp2t", encrypt(key, i, segment(i)));
            expected.write(segment(i));
            media.append("#EXTINF:1,\n").append(i).append(".ts\n");
        }
        playlist("/enc/v/index.m3u8", media.toString());

        download(server.url("/enc/master.m3u8"), "master.ts", "5");
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(saved("master.ts").toPath()));
    }

    @Test
    public void emptyOrUnreadablePlaylistsAreReported() throws Exception {
        // A playlist with no segments fails the entry with "链接失效" and must not leave a segment
        // folder behind.
        String dead = playlist("/dead.m3u8", "#EXTM3U\n#EXT-X-ENDLIST\n");
        String noExtension = playlist("/live/stream", "#EXTM3U\n");
        launch();
        add(dead);
        await("dead link", () -> entry(dead) != null && "链接失效".equals(entry(dead).speed));
        assertEquals(8, entry(dead).status);
        assertEquals("链接失效", ShadowToast.getTextOfLatestToast());
        assertEquals("no segment folder", 0, saved("").list().length);

        // A url with no m3u8 extension whose body holds no segments is refused with a toast naming
        // the url.
        add(noExtension);
        await("not parsed", () -> ("无法解析:" + noExtension).equals(ShadowToast.getTextOfLatestToast()));

        // The segment exists but its key url does not, so the task fails instead of producing a
        // file.
        server.put("/nokey/0.ts", "video/mp2t", encrypt("0123456789abcdef".getBytes(), 0, segment(0)));
        String noKey = playlist("/nokey/index.m3u8", "#EXT-X-KEY:METHOD=AES-128,URI=\"gone.key\"\n0.ts\n");
        add(noKey);
        await("key missing", () -> entry(noKey) != null && entry(noKey).status == 8);
        assertEquals("下载异常", entry(noKey).speed);
        assertFalse(finished("index.ts"));
    }

    @Test
    public void theMergeLetsOnlyOneWaitingTaskStart() {
        // With one slot and a 500 ms delay per response, the playlist is still downloading when b
        // and c are added. After its merge only b starts, so c must still be waiting.
        SPUtils.put(app, "task_num", "1");
        StringBuilder media = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            server.put("/w/" + i + ".ts", "video/mp2t", segment(i));
            media.append(i).append(".ts\n");
        }
        String list = playlist("/w/index.m3u8", media.toString());
        String b = server.put("/b.mp4", "video/mp4", TestServer.random(100000, 40));
        String c = server.put("/c.mp4", "video/mp4", TestServer.random(100000, 41));
        server.delay = 500;
        launch();
        add(list);
        await("downloading", () -> entry(list) != null && entry(list).status == 4);
        add(b);
        add(c);
        await("b and c waiting", () -> entry(c) != null && entry(b).status == 2 && entry(c).status == 2);
        await("merged", () -> finished("index.ts"));
        assertEquals(2, entry(c).status);
    }

    @Test
    public void tsBeanFollowsMasterPlaylistsAndResolvesSegmentAndKeyPaths() {
        playlist("/p/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nsub/media.m3u8\n");
        playlist("/p/root.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n/p/sub/media.m3u8\n");
        playlist("/p/sub/media.m3u8", "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:1,\na.ts\n"
                + "#EXTINF:1,\n/x/b.ts\n#EXTINF:1,\n" + server.url("/y/c.ts") + "\n");
        for (String master : new String[]{"/p/master.m3u8", "/p/root.m3u8"}) {
            TsBean bean = new TsBean();
            // Both masters point to the same media playlist, one by a relative path and one by a
            // root path.
            bean.recursionM3u8(server.url(master));
            // A relative segment resolves against the media playlist's directory and a root path
            // against the server root; a full url is kept as it is.
            assertEquals(Arrays.asList(server.url("/p/sub/a.ts"), server.url("/x/b.ts"), server.url("/y/c.ts")),
                    bean.getTsList());
            assertTrue(bean.isEncrypted);
            assertEquals(server.url("/p/sub/k.key"), bean.keyUrl);
        }
        // A root-path key resolves against the server root, and a full key url stays unchanged.
        String[][] keys = {{"/keys/k.key", server.url("/keys/k.key")},
                {server.url("/other/k.key"), server.url("/other/k.key")}};
        for (String[] key : keys) {
            TsBean bean = new TsBean();
            bean.recursionM3u8(playlist("/q/key.m3u8", "#EXT-X-KEY:METHOD=AES-128,URI=\"" + key[0] + "\"\na.ts\n"));
            assertEquals(key[1], bean.keyUrl);
        }
        String cut = playlist("/cut.m3u8", "#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n#EXTINF:1,\nc.ts\n#EXTINF:1,\nd.ts\n");
        // The server cuts this response short, so the playlist arrives incomplete.
        server.dropped.add("/cut.m3u8");
        TsBean bean = new TsBean();
        bean.recursionM3u8(cut);
        // A truncated read yields no segments at all rather than the first few.
        assertTrue("a playlist cut short gives no segments", bean.getTsList().isEmpty());
    }
}
