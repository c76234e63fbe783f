/*
 * Checks the span count that a ColumnGridLayoutManager built with 3 reaches after the first layout
 * of a RecyclerView twice the screen's width, on a phone screen and on a tablet screen, using
 * GridExample.attach().
 */
package com.syveto.diamondcrystalwallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Before layout the count is the suggested 3; a second manager given to the laid-out view must
     * reach the same count as the first.
     */
    private int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView recyclerView = GridExample.attach(activity, manager);
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        assertEquals(manager.getSpanCount(), ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void onAPhoneTheSuggestedCountStays() {
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void onATabletAWiderGridGetsMoreColumns() {
        // At xhdpi the tablet screen is 1600 px wide against 720 px for the phone, and the test
        // expects twice the columns.
        assertEquals(6, spanCountAfterLayout());
    }
}
