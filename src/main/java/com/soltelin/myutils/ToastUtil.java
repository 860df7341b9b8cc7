package com.soltelin.myutils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a short toast on the activity's UI thread, so it can be called from worker threads too.
 */
public class ToastUtil {

    public static void showToast(final Activity activity, final String msg) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
