package com.soltelin.main;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.soltelin.xdownloader.DataChanger;
import com.soltelin.xdownloader.DownloadManager;
import com.soltelin.xdownloader.DownloadService;
import com.soltelin.xdownloader.HttpConnectionThread;
import com.soltelin.xdownloader.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: resets the static state a new process would not have, launches
 * ListActivity as the launcher does, and plays the system for started services and the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ActivityController<ListActivity> main;
    protected ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PageFragment.downloadEntries.clear();
        PageFragment.adapter = null;
        PageFragment2.downloadEntries2.clear();
        DownloadService.downloadingTasks.clear();
        HttpConnectionThread.mTsBeanHashMap.clear();
        setStatic(DownloadManager.class, "mInstance", null);
        setStatic(DataChanger.class, "mInstance", null);
        setStatic(PageFragment2.class, "adapter", null);
        ListActivity.listActivity = null;
        MyDialog.mContext = null;
        service = null;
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
        pump(() -> true, 0);
        return main.get();
    }

    /** Delivers started services and idles the main looper until done holds or the time is out. */
    protected void pump(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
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
