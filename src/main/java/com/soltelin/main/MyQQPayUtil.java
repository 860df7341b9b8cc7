/*
 * Checks whether either of two chat app packages is installed, and opens a chat address through a
 * view intent. The check is meant to run first, because the view intent needs an installed app
 * that handles the address scheme.
 */
package com.soltelin.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class MyQQPayUtil {

    /**
     * Custom-scheme chat address meant to be passed to startQQClient.
     */
    public static final String URL = "mqqwpa://im/chat?chat_type=wpa&uin=123456789";

    //无论哪种包名的QQ都检测
    private static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
    private static final String TIM_PACKAGE_NAME = "com.tencent.tim";

    //判断机器上是否是有QQ应用
    public static boolean hasInstalledQQClient(final Context context) {
        // Looks up the first package, and the second only if the first is missing; true when
        // either is installed, with flags 0 asking for basic package info only.
        final PackageManager packageManager = context.getPackageManager();//获取包管理器
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(QQ_PACKAGE_NAME, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            try {
                packageInfo = packageManager.getPackageInfo(TIM_PACKAGE_NAME, 0);
            } catch (final PackageManager.NameNotFoundException e1) {
                packageInfo = null;
            }
        }
        return packageInfo != null;//若QQ 不存在则 返回false
    }


    /**
     * 启动QQ Activity
     */
    public static void startQQClient(Activity activity, String url) {
        // startActivity throws ActivityNotFoundException when no installed app handles the
        // address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

}
