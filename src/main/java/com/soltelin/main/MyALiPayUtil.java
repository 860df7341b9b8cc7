/*
 * Two static helpers for the payment app whose package is ALIPAY_PACKAGE_NAME. One checks whether
 * it is installed, and the other opens its scan page on a code through a view intent.
 */
package com.soltelin.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Helpers for detecting an Alipay client and opening its scanner on a payment code.
 */
public class MyALiPayUtil {

    private static final String ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone";

    //判断机器上是否是有支付宝应用
    public static boolean hasInstalledAlipayClient(Context context) {
        try {
            // The lookup throws NameNotFoundException when the package is absent, which becomes
            // false.
            context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 启动支付宝扫码页面，打开给定的收款码
     */
    public static void startAlipayClient(Activity activity, String urlCode) {
        // Uri.encode keeps any '?', '&' or '=' inside urlCode within the qrcode parameter.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("alipayqr://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(urlCode)));
        activity.startActivity(intent);
    }
}
