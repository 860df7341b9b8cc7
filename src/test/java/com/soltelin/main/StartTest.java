/*
 * Checks the main screen after launch: its two tabs, drawer, top buttons and add button. Also
 * checks the storage permission request that a plain build makes. The first test also prints the
 * title, the tabs, the row count and each task's name and speed.
 */
package com.soltelin.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the main screen. Run alone, it prints what the screen shows. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsTwoTabsAndTheTaskList() {
        ListActivity activity = launch();
        assertEquals("下载中 / 已完成", tabTitles(activity));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(visible(activity.findViewById(R.id.left_top)));
        assertTrue(visible(activity.findViewById(R.id.right_top)));
        assertTrue(visible(PageFragment.btn_fab));

        System.out.println("Main screen: " + ((TextView) activity.findViewById(R.id.tv_title)).getText());
        System.out.println("Tabs: " + tabTitles(activity));
        System.out.println("Rows of 下载中: " + firstList().getAdapter().getCount());
        for (DownloadEntry e : PageFragment.downloadEntries) {
            System.out.println("  " + e.name + " | " + e.speed);
        }
    }

    @Test
    public void storagePermissionIsAskedAndDenialFinishes() {
        // Built directly instead of through launch(), so the permission request is observed rather
        // than answered.
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Feeding back a denial under request code 1 makes the activity toast and finish.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拒绝权限将无法使用程序", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
