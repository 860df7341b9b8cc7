/*
 * Each test puts files on the loopback TestServer, launches the list, and adds urls through
 * MyDialog. It then pumps the main looper and started services until an entry's status, its speed
 * text or the finished list reaches the expected state. Saved files are compared byte for byte
 * with what was served. In these tests status 4 is downloading, 2 waiting, 5 paused, 6 cancelled
 * and 8 failed. The server's delay slows transfers enough to act midway. Tests that need one
 * running task set "task_num" to "1" first.
 */
package com.soltelin.main;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltelin.myutils.SPUtils;
import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.DownloadService;
import com.soltelin.xdownloader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * File downloads run from the list as a user runs them: adding, pause and resume, the task limit,
 * a restart, cancel.
 */
public class DownloadTest extends AppTest {
    /**
     * Builds the row afresh with no convertView, so the label reflects the entry's current state
     * without a laid-out list.
     */
    String label(int position) {
        View row = firstList().getAdapter().getView(position, null, firstList());
        return ((TextView) row.findViewById(R.id.downloadLabel)).getText().toString();
    }

    @Test
    public void addedFileDownloadsWithSeveralThreadsToTheFinishedTab() throws Exception {
        // 300001 bytes is not a multiple of five, so the five ranges cannot all be the same size.
        byte[] body = TestServer.random(300001, 1);
        String url = server.put("/files/movie.mp4", "video/mp4", body);
        launch();
        MyDialog dialog = openDialog(url);
        assertEquals("movie.mp4", ((EditText) dialog.findViewById(R.id.et_file_name)).getText().toString());
        // The dialog fills in the file name from the url path and offers 5 threads by default.
        assertEquals("5", ((EditText) dialog.findViewById(R.id.et_thread_count)).getText().toString());
        ok(dialog);

        await("finished", () -> finished("movie.mp4"));
        assertArrayEquals(body, Files.readAllBytes(saved("movie.mp4").toPath()));
        assertEquals(0, PageFragment.downloadEntries.size());
    }

    @Test
    public void serverWithoutRangesTakesTheSingleThreadPath() throws Exception {
        // Without range support and with a 20 ms delay, the single-thread transfer is slow enough
        // to pause partway.
        server.ranges = false;
        server.delay = 20;
        byte[] body = TestServer.random(200000, 2);
        String url = server.put("/notes.txt", "text/plain", body);
        launch();
        add(url);
        await("downloading", () -> entry(url) != null && entry(url).status == 4 && entry(url).currentLength > 0);
        tap(0);
        await("paused", () -> entry(url).status == 5);
        // After the pause, 1.1 s of pumping gives any late progress update time to arrive; the row
        // must still read paused.
        pump(() -> false, 1100);
        assertTrue("row stays paused: " + label(0), label(0).endsWith(" | 已暂停"));

        server.delay = 0;
        tap(0);
        await("finished", () -> finished("notes.txt"));
        assertArrayEquals(body, Files.readAllBytes(saved("notes.txt").toPath()));
        // An 800 ms wait shows that the finished entry does not reappear in the first tab from a
        // late update.
        pump(() -> false, 800);
        assertEquals("finished entry stays out of the first tab", 0, PageFragment.downloadEntries.size());

        // Chunked responses carry no length, so this covers a download whose total size is
        // unknown.
        server.chunked = true;
        byte[] unsized = TestServer.random(60000, 16);
        add(server.put("/unsized.txt", "text/plain", unsized));
        await("a body without a length finished", () -> finished("unsized.txt"));
        assertArrayEquals(unsized, Files.readAllBytes(saved("unsized.txt").toPath()));
    }

    @Test
    public void badInputDuplicatesAndDeadLinksAreRefused() {
        String url = server.put("/a.png", "image/png", TestServer.random(1000, 3));
        launch();
        MyDialog dialog = openDialog("");
        ok(dialog);
        assertEquals("请将信息填写完整", ShadowToast.getTextOfLatestToast());
        dialog = openDialog(url);
        ((EditText) dialog.findViewById(R.id.et_thread_count)).setText("10");
        ok(dialog);
        assertEquals("请输入有效线程数", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_thread_count)).setText("0");
        ok(dialog);
        assertEquals("请输入有效线程数", ShadowToast.getTextOfLatestToast());

        // A missing file and a body without a content type are each refused with their own toast,
        // and neither is listed.
        add(server.url("/missing.mp4"));
        await("dead link", () -> "链接无效".equals(ShadowToast.getTextOfLatestToast()));
        add(server.put("/untyped", null, new byte[10]));
        await("no content type", () -> "获取文件类型失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, PageFragment.downloadEntries.size());

        add(url);
        await("added", () -> PageFragment.downloadEntries.size() == 1);
        // The duplicate is refused at once: the toast and the count are checked without pumping.
        add(url);
        assertEquals("该任务已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PageFragment.downloadEntries.size());
    }

    @Test
    public void aServerErrorFailsTheTaskAndFreesItsSlot() throws Exception {
        SPUtils.put(app, "task_num", "1");
        server.delay = 20;
        String url = server.put("/e.mp4", "video/mp4", TestServer.random(200000, 14));
        byte[] body = TestServer.random(50000, 15);
        String next = server.put("/n.mp4", "video/mp4", body);
        launch();
        // Lifting the failure is not enough on its own: with one slot, the next file finishing
        // proves that the failed task released it.
        server.failAfter = 4; // the two checks, the range probe and one of the five ranges
        add(url);
        await("failed", () -> entry(url) != null && entry(url).status == 8);
        assertEquals("下载异常", entry(url).speed);
        assertFalse(finished("e.mp4"));

        server.failAfter = Integer.MAX_VALUE;
        add(next);
        await("next one not kept waiting", () -> finished("n.mp4"));
        assertArrayEquals(body, Files.readAllBytes(saved("n.mp4").toPath()));
    }

    @Test
    public void tappingARowPausesAndResumesFromTheSavedOffsets() throws Exception {
        server.delay = 40;
        byte[] body = TestServer.random(400000, 4);
        String url = server.put("/big.bin", "application/octet-stream", body);
        launch();
        add(url);
        // Waits until bytes have arrived, so the pause has real offsets to save.
        await("downloading", () -> entry(url) != null && entry(url).status == 4 && entry(url).currentLength > 0);
        tap(0);
        await("paused", () -> entry(url).status == 5);
        DownloadEntry e = entry(url);
        assertEquals("已暂停", e.speed);
        assertTrue(label(0).endsWith("KB | 已暂停"));
        assertFalse(DownloadService.downloadingTasks.containsKey(url));
        int done = e.currentLength;
        assertTrue(done < body.length);
        // Rule the resume relies on: currentLength equals the sum of the five per-thread offsets.
        assertEquals(done, e.downloaded0 + e.downloaded1 + e.downloaded2 + e.downloaded3 + e.downloaded4);
        tap(0);
        // A second tap right after the pause is refused with a toast, so the entry stays paused.
        assertEquals("请勿频繁操作！", ShadowToast.getTextOfLatestToast());
        pump(() -> false, 1100);
        // An unchanged currentLength after 1.1 s shows that no thread is still writing.
        assertEquals("threads stopped", done, entry(url).currentLength);

        server.delay = 0;
        tap(0);
        await("finished", () -> finished("big.bin"));
        assertArrayEquals(body, Files.readAllBytes(saved("big.bin").toPath()));
    }

    @Test
    public void aRangeWithOneByteLeftIsStillFetched() throws Exception {
        byte[] body = "0123456789".getBytes();
        String url = server.put("/one.bin", "application/octet-stream", body);
        launch();
        // Sets up a paused entry holding 9 of 10 bytes: downloaded0 = 4 and downloaded1 = 5. The
        // file on disk has a zero at offset 4, the single byte that range 0 still lacks.
        DownloadEntry e = new DownloadEntry(url, "other", "one.bin", 2, saved("").getPath() + "/");
        e.downloaded0 = 4;
        e.downloaded1 = 5;
        e.currentLength = 9;
        e.status = 5;
        saved("").mkdirs();
        Files.write(saved("one.bin").toPath(), "0123\00056789".getBytes());
        PageFragment.downloadEntries.add(e);
        // Resumes through the manager directly, without a list tap.
        PageFragment.downloadManager.resume(e);
        await("finished", () -> finished("one.bin"));
        assertArrayEquals(body, Files.readAllBytes(saved("one.bin").toPath()));
    }

    @Test
    public void pauseAllAndStartAllFromThePopupMenu() throws Exception {
        // With one slot, a runs while b waits; pause all must pause the waiting task as well as
        // the running one.
        SPUtils.put(app, "task_num", "1");
        server.delay = 40;
        byte[] a = TestServer.random(300000, 5), b = TestServer.random(100000, 6);
        String urlA = server.put("/a.mp4", "video/mp4", a), urlB = server.put("/b.mp4", "video/mp4", b);
        launch();
        add(urlA);
        await("a downloading", () -> entry(urlA) != null && entry(urlA).status == 4);
        add(urlB);
        await("b waiting", () -> entry(urlB) != null && entry(urlB).status == 2);
        popup(R.id.pauseAll);
        await("all paused", () -> entry(urlA).status == 5 && entry(urlB).status == 5);
        pump(() -> false, 1100);
        server.delay = 0;
        // Start all resumes both. With one slot they run in turn, and both files must still be
        // complete.
        popup(R.id.startAll);
        await("all finished", () -> finished("a.mp4") && finished("b.mp4"));
        assertArrayEquals(a, Files.readAllBytes(saved("a.mp4").toPath()));
        assertArrayEquals(b, Files.readAllBytes(saved("b.mp4").toPath()));
    }

    @Test
    public void extraTasksWaitAndStartInOrderWhenASlotFrees() throws Exception {
        SPUtils.put(app, "task_num", "1");
        server.delay = 40;
        String urlA = server.put("/1.mp4", "video/mp4", TestServer.random(300000, 7));
        String urlB = server.put("/2.mp4", "video/mp4", TestServer.random(100000, 8));
        String urlC = server.put("/3.mp4", "video/mp4", TestServer.random(100000, 9));
        launch();
        add(urlA);
        await("a downloading", () -> entry(urlA) != null && entry(urlA).status == 4);
        add(urlB);
        await("b listed", () -> entry(urlB) != null);
        add(urlC);
        await("b and c waiting", () -> entry(urlC) != null && entry(urlB).status == 2 && entry(urlC).status == 2);
        assertEquals("等待中...", entry(urlC).speed);

        // Pausing a frees the only slot, which b takes and c does not. c starts only once b
        // finishes, and a stays paused throughout.
        tap(0);
        await("b starts when a pauses", () -> entry(urlA).status == 5 && entry(urlB).status == 4);
        assertEquals(2, entry(urlC).status);
        server.delay = 0;
        await("c starts when b finishes", () -> finished("2.mp4") && finished("3.mp4"));
        assertEquals(5, entry(urlA).status);
    }

    @Test
    public void tasksSurviveARestart() throws Exception {
        byte[] f = TestServer.random(50000, 10);
        String urlF = server.put("/f.mp4", "video/mp4", f);
        String urlP = server.put("/p.mp4", "video/mp4", TestServer.random(300000, 11));
        String urlD = server.put("/d.mp4", "video/mp4", TestServer.random(300000, 12));
        launch();
        add(urlF);
        await("f finished", () -> finished("f.mp4"));
        server.delay = 40;
        add(urlP);
        await("p downloading", () -> entry(urlP) != null && entry(urlP).status == 4 && entry(urlP).currentLength > 0);
        tap(0);
        await("p paused", () -> entry(urlP).status == 5);
        // With the server's hold latch set, d is still mid-transfer when the simulated process
        // ends.
        server.hold = new java.util.concurrent.CountDownLatch(1);
        add(urlD);
        await("d downloading", () -> entry(urlD) != null && entry(urlD).status == 4 && entry(urlD).currentLength > 0);
        pump(() -> false, 1100);

        // Mimics a process restart: the running tasks go to leftovers so @After cancels them. The
        // activity is destroyed, the statics are reset, and the list is launched again.
        leftovers.addAll(DownloadService.downloadingTasks.values());
        main.pause().stop().destroy();
        resetStatics();
        launch();
        // After the restart, d, which was downloading, comes back paused, and p keeps its first
        // place. f is only in the finished list.
        await("rows back", () -> PageFragment.downloadEntries.size() == 2 && entry(urlD).status == 5);
        assertEquals(urlP, PageFragment.downloadEntries.get(0).url);
        assertEquals("已暂停", entry(urlD).speed);
        assertEquals(2, firstList().getAdapter().getCount());
        assertNull(entry(urlF));
        assertEquals(1, PageFragment2.downloadEntries2.size());
        assertEquals("f.mp4", PageFragment2.downloadEntries2.get(0).name);
    }

    @Test
    public void cancelStopsTheTaskAndResetsItsProgress() {
        server.delay = 40;
        String url = server.put("/c.mp4", "video/mp4", TestServer.random(300000, 13));
        launch();
        add(url);
        await("downloading", () -> entry(url) != null && entry(url).status == 4 && entry(url).currentLength > 0);
        // Cancels through the manager rather than from the list.
        PageFragment.downloadManager.cancel(entry(url));
        await("cancelled", () -> entry(url).status == 6);
        // Cancel resets the progress, drops the task from downloadingTasks and deletes the partial
        // file.
        assertEquals(0, entry(url).currentLength);
        assertEquals(0, entry(url).percent);
        assertFalse(DownloadService.downloadingTasks.containsKey(url));
        assertFalse("file deleted", saved("c.mp4").exists());
        String label = label(0);
        pump(() -> false, 1100);
        // The label after 1.1 s must match the one taken right after the cancel, so no late update
        // overwrites the cancelled state.
        assertEquals("row keeps its cancelled state", label, label(0));
    }
}
