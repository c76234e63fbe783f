package com.syveto.diamondcrystalwallpaper;

import android.content.Context;

public class ScreenUtils {
    // true on a large screen: smallest width 600dp and up
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // the screen's width in pixels
    public static int getScreenWidth(Context context) {
        // This is pixels, not dp: a 360dp-wide screen at xhdpi gives 720.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
