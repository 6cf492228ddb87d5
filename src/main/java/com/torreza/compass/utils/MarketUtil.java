/*
 * Sends the user to this app's store listing through a market: view intent built from the running
 * package name.
 */
package com.torreza.compass.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketUtil {
    /**
     * 打开应用市场中本应用的页面进行评价
     */
    public static void gotoRate(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }
}
