/*
 * Checks the main list's selection mode and the back key, working on tasks seeded into the
 * database and the save folder before launch. savedTasks must run before launch so the list loads
 * those tasks. longPress enters selection mode through the list's own long-click listener.
 * inSelectionMode decides from the static header and bottom-bar views which mode is shown. The
 * tests then select, delete or reload tasks and check the database, the files on disk and the
 * static downloadEntries list.
 */
package com.soltelin.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.R;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Selection mode, and the back key on the main screen. */
public class SelectionTest extends AppTest {

    /** Two paused tasks saved by an earlier run, with their partial files. */
    String[] savedTasks() throws Exception {
        String[] urls = new String[2];
        // The folder must exist before Files.write, which would otherwise throw.
        saved("").mkdirs();
        for (int i = 0; i < 2; i++) {
            urls[i] = server.put("/t" + i + ".mp4", "video/mp4", TestServer.random(30000, 20 + i));
            // Each task gets a 30000-byte body from seed 20 or 21 and a 10-byte partial file. The
            // delete test expects t1's file to be removed and t0's kept, and reload replaces t0's
            // with the full body.
            DownloadEntry e = new DownloadEntry(urls[i], "mp4", "t" + i + ".mp4", 3, saved("").getPath() + "/");
            e.status = 5;
            e.save();
            Files.write(saved(e.name).toPath(), new byte[10]);
        }
        return urls;
    }

    void longPress(int position) {
        ListView list = firstList();
        // Calls the listener directly with a row view built from the adapter, so no touch timing
        // is involved.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    String selected() {
        return ((TextView) main.get().findViewById(R.id.txvSelectedNum)).getText().toString();
    }

    static void pressBack(android.app.Activity activity) {
        // Both halves are sent because an activity acts on the back key's key-up after a tracked
        // key-down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Draws frames for a second, as the screen would, so the drawer's slide runs. */
    static void frames(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // 20 steps of 50 ms advance the main looper by one second in total. Each step draws the
        // decor into an offscreen bitmap of its size.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    boolean inSelectionMode() {
        // Selection mode requires all six conditions: back arrow, title and select button shown,
        // drawer button hidden, bottom bar shown and add button hidden.
        return visible(ListActivity.iv_back) && visible(ListActivity.tv_title1) && visible(ListActivity.bt_select)
                && !visible(ListActivity.left_top) && visible(PageFragment.mBottomBar) && !visible(PageFragment.btn_fab);
    }

    @Test
    public void selectAllNoneAndDeleteTheCheckedTasks() throws Exception {
        String[] urls = savedTasks();
        launch();
        assertEquals(2, firstList().getAdapter().getCount());
        longPress(0);
        assertTrue(inSelectionMode());
        assertEquals("已选中1项", selected());
        Button reload = (Button) main.get().findViewById(R.id.btnReload);
        Button delete = (Button) main.get().findViewById(R.id.btnDelete);

        // The select button toggles. The first press checks both tasks and relabels the button;
        // the second clears every check.
        ListActivity.bt_select.performClick();
        assertEquals("已选中2项", selected());
        assertEquals("全不选", ListActivity.bt_select.getText().toString());
        ListActivity.bt_select.performClick();
        assertEquals("已选中0项", selected());
        // With nothing checked, delete turns grey and neither button responds to clicks.
        assertEquals(Color.GRAY, delete.getCurrentTextColor());
        assertFalse(reload.isClickable() || delete.isClickable());

        tap(1);
        assertEquals("已选中1项", selected());
        assertEquals(Color.RED, delete.getCurrentTextColor());
        assertTrue(delete.isClickable());
        delete.performClick();
        // the files are gone and the toast is posted, but the user has left before it shows
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        main.pause().stop().destroy();
        await("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(inSelectionMode());
        // Only the checked second task is gone, from the list, the database and the disk.
        assertEquals(1, PageFragment.downloadEntries.size());
        assertEquals(urls[0], PageFragment.downloadEntries.get(0).url);
        assertTrue(DataSupport.where("url = ?", urls[1]).find(DownloadEntry.class).isEmpty());
        assertFalse(saved("t1.mp4").exists());
        assertTrue(saved("t0.mp4").exists());
    }

    @Test
    public void reloadDownloadsAgainAndRunningTasksAreRefused() throws Exception {
        String[] urls = savedTasks();
        launch();
        longPress(0);
        main.get().findViewById(R.id.btnReload).performClick();
        await("reloaded", () -> finished("t0.mp4"));
        // Reload fetches the task again from the start, so the 10-byte stub becomes the full
        // seed-20 body.
        assertArrayEquals(TestServer.random(30000, 20), Files.readAllBytes(saved("t0.mp4").toPath()));

        // A 40 ms sleep after each of about 147 chunks keeps this 300000-byte task running, in
        // status 4, while the buttons are tried.
        server.delay = 40;
        String url = server.put("/run.mp4", "video/mp4", TestServer.random(300000, 22));
        add(url);
        await("downloading", () -> entry(url) != null && entry(url).status == 4);
        longPress(1);
        main.get().findViewById(R.id.btnDelete).performClick();
        assertEquals("请先暂停再操作!", ShadowToast.getTextOfLatestToast());
        main.get().findViewById(R.id.btnReload).performClick();
        assertEquals("请先暂停再操作!", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the list and the stored tasks unchanged.
        assertEquals(2, PageFragment.downloadEntries.size());
        assertNotNull(entry(urls[1]));

        // The back arrow and, below, the back key each leave selection mode, and after the back
        // key no task is left checked.
        ListActivity.iv_back.performClick();
        assertFalse(inSelectionMode());
        longPress(0);
        ListActivity.bt_select.performClick();
        pressBack(main.get());
        assertFalse(inSelectionMode());
        for (DownloadEntry e : PageFragment.downloadEntries) assertFalse(e.isChecked);
    }

    @Test
    public void backClosesTheDrawerThenLeavesSelectionThenExitsOnASecondPress() throws Exception {
        savedTasks();
        ListActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.left_top).performClick();
        // The drawer's slide only completes once frames are drawn, so the checks on its state come
        // after frames.
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press closes the open drawer and does not finish the activity.
        pressBack(activity);
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        longPress(0);
        pressBack(activity);
        assertFalse(inSelectionMode());
        assertFalse(activity.isFinishing());

        // A single press outside selection mode only toasts; only a second press finishes the
        // activity.
        pressBack(activity);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }
}
