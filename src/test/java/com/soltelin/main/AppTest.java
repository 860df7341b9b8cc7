package com.soltelin.main;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.soltelin.xdownloader.DataChanger;
import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.DownloadEntry2;
import com.soltelin.xdownloader.DownloadManager;
import com.soltelin.xdownloader.DownloadService;
import com.soltelin.xdownloader.DownloadTask;
import com.soltelin.xdownloader.HttpConnectionThread;
import com.soltelin.xdownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: resets the static state a new process would not have, launches
 * ListActivity as the launcher does, plays the system for started services and the main looper,
 * and serves files from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ActivityController<ListActivity> main;
    protected ServiceController<DownloadService> service;
    /**
     * Counts each delivered start, so every onStartCommand gets a new id as from the system.
     */
    private int startId;
    TestServer server;
    /** Tasks of an earlier "process" that a restart left behind. */
    final List<DownloadTask> leftovers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
        // Cleared before every test, so each one starts from the state of a fresh launch.
        resetStatics();
    }

    void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PageFragment.downloadEntries.clear();
        PageFragment.adapter = null;
        PageFragment2.downloadEntries2.clear();
        DownloadService.downloadingTasks.clear();
        HttpConnectionThread.mTsBeanHashMap.clear();
        // The singletons are nulled by reflection so the next getInstance builds new ones.
        setStatic(DownloadManager.class, "mInstance", null);
        setStatic(DataChanger.class, "mInstance", null);
        setStatic(PageFragment2.class, "adapter", null);
        ListActivity.listActivity = null;
        MyDialog.mContext = null;
        // Makes pump build a new DownloadService for the first start in this test.
        service = null;
    }

    /**
     * Stops this test's tasks and waits until none of their threads is left to post into the next
     * test, and the main looper has run what they posted.
     */
    @After
    public void stopDownloads() {
        // Tasks still running and those left by a restart are both cancelled.
        leftovers.addAll(DownloadService.downloadingTasks.values());
        for (DownloadTask task : leftovers) task.cancel();
        server.stop();
        // The quiet window starts now, so settling takes at least 100 ms after the server stops.
        quietSince = System.currentTimeMillis();
        // Fails the test if the threads do not settle within the 20 s of await.
        await("threads of this test ended", this::settled);
    }

    private long quietSince;

    /**
     * True once, for 100 ms, no other thread has run the app's or the server's code and neither
     * the main looper nor the started services had anything left to deliver.
     */
    private boolean settled() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                || shadowOf(app).peekNextStartedService() != null;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            // Any frame in com.soltelin. marks the thread busy; this covers the app and
            // TestServer. Idle pool threads waiting in JDK code do not count.
            for (StackTraceElement frame : thread.getValue()) busy |= frame.getClassName().startsWith("com.soltelin.");
        }
        // Any busy sample restarts the 100 ms window.
        if (busy) quietSince = System.currentTimeMillis();
        return System.currentTimeMillis() - quietSince > 100;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected ListActivity launch() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(ListActivity.class).setup();
        // With done always true and no wait, this is exactly one pass: services started during
        // setup are delivered and the looper is idled once.
        pump(() -> true, 0);
        return main.get();
    }

    /** Delivers started services and idles the main looper until done holds or the time is out. */
    protected void pump(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only the first start creates the service; later starts reach the same instance,
                // as when the system finds it running.
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Also runs what worker threads posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after the pass, so even a 0 ms pump makes one full pass.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // Gives worker threads 20 ms to progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // pause and cancel interrupt their calling thread, which is this one
            }
        }
    }

    protected void await(String what, BooleanSupplier done) {
        pump(done, 20000);
        assertTrue(what, done.getAsBoolean());
    }

    protected ListView firstList() {
        return (ListView) main.get().findViewById(R.id.list);
    }

    void tap(int position) {
        ListView list = firstList();
        // A fresh row is built from the adapter, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    void popup(int item) {
        main.get().findViewById(R.id.right_top).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the item listener directly, as a tap on the menu item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Opens MyDialog from the fab, types the url, and returns the dialog. */
    MyDialog openDialog(String url) {
        PageFragment.btn_fab.performClick();
        // The fab starts MyDialog for a result; that request's intent builds the dialog activity.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        MyDialog dialog = Robolectric.buildActivity(MyDialog.class, request.intent).setup().get();
        ((EditText) dialog.findViewById(R.id.et_url)).setText(url);
        return dialog;
    }

    /** Presses OK and hands the result back to the list, as the system does. */
    void ok(MyDialog dialog) {
        dialog.findViewById(R.id.bt_ok).performClick();
        ShadowActivity shadow = shadowOf(dialog);
        // Only result code 88 is handed to the list. Refusals that only toast leave nothing to
        // deliver.
        if (shadow.getResultCode() == 88) {
            shadowOf(main.get()).receiveResult(new Intent(main.get(), MyDialog.class),
                    shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    void add(String url) {
        ok(openDialog(url));
    }

    static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory() + "/X下载器/" + name);
    }

    DownloadEntry entry(String url) {
        // First entry with that url, or null when there is none.
        for (DownloadEntry e : PageFragment.downloadEntries) if (e.url.equals(url)) return e;
        return null;
    }

    boolean finished(String name) {
        for (DownloadEntry2 e : PageFragment2.downloadEntries2) if (e.name.equals(name)) return true;
        return false;
    }

    protected static String tabTitles(ListActivity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.skin_sliding_tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : " / ").append(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    protected static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
