/*
 * Prints, for a phone-sized and a tablet-sized screen, the span count of a ColumnGridLayoutManager
 * built with a suggested count of 3 at three moments. These are right after it is attached, after
 * the first layout, and when a second manager is given to the already laid-out RecyclerView.
 * ColumnGridLayoutManagerTest uses attach() too and asserts the same numbers.
 */
package com.syveto.diamondcrystalwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example: the span count that ColumnGridLayoutManager picks on a phone and on a tablet, for a
 * RecyclerView that is twice as wide as the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GridExample {
    static final int SUGGESTED_SPAN_COUNT = 3;

    /**
     * At xhdpi, 2 pixels per dp, this screen is 720 px wide.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phone() {
        show("phone");
    }

    /**
     * At xhdpi this screen is 1600 px wide.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void tablet() {
        show("tablet");
    }

    // a RecyclerView twice the screen's width in an activity's window
    static RecyclerView attach(Activity activity, ColumnGridLayoutManager manager) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        FrameLayout content = new FrameLayout(activity);
        // The width is set in pixels to twice what ScreenUtils.getScreenWidth returns for the
        // activity, and the height fills the window.
        content.addView(recyclerView, new FrameLayout.LayoutParams(2 * ScreenUtils.getScreenWidth(activity),
                ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(content);
        return recyclerView;
    }

    private static void show(String screen) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, SUGGESTED_SPAN_COUNT);
        RecyclerView recyclerView = attach(activity, manager);
        System.out.println(screen + ": screen " + ScreenUtils.getScreenWidth(activity) + " px wide, suggested span count "
                + SUGGESTED_SPAN_COUNT + ", " + manager.getSpanCount() + " when attached with no width yet");
        // Running the main looper performs the first layout; until then the RecyclerView's width
        // is 0.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(screen + ": RecyclerView " + recyclerView.getWidth() + " px wide, span count "
                + manager.getSpanCount() + " after the first layout");
        // A fresh manager shows the count it takes on a RecyclerView that already has a width.
        ColumnGridLayoutManager another = new ColumnGridLayoutManager(activity, SUGGESTED_SPAN_COUNT);
        recyclerView.setLayoutManager(another);
        System.out.println(screen + ": span count " + another.getSpanCount() + " when given to the laid-out RecyclerView");
    }
}
