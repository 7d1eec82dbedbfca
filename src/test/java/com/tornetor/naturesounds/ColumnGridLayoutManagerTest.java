/*
 * Checks how ColumnGridLayoutManager picks its column count. Each test lays out a 1200 px wide
 * RecyclerView under a screen qualifier, then compares the span count read before the first layout
 * pass with the count after it.
 */
package com.tornetor.naturesounds;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Lays out a RecyclerView 1200 px wide with the manager, and returns the manager.
     */
    private static ColumnGridLayoutManager layOut(int[] spanCountBeforeLayout) {
        // setup() runs the activity through its lifecycle, so the RecyclerView set as content is
        // attached and can be laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1200, ViewGroup.LayoutParams.MATCH_PARENT));
        // Read before the looper idles, so it still holds the 3 given to the constructor; the
        // array lets the caller see this value as well as the manager.
        spanCountBeforeLayout[0] = manager.getSpanCount();
        // Running the main looper's pending messages performs the first layout, which is where the
        // large-screen case changes the count.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp-large-mdpi")
    public void largeScreenPicksCountWhoseItemWidthIsNearestAThirdOfScreenAfterFirstLayout() {
        int[] before = new int[1];
        ColumnGridLayoutManager manager = layOut(before);
        // Items of 600 / 3 = 200 px: 1200 px hold 6 of them.
        assertEquals(3, before[0]);
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp-normal-mdpi")
    public void normalScreenKeepsCount() {
        // Same 600 dp width on a normal screen, so the count after layout stays at 3.
        assertEquals(3, layOut(new int[1]).getSpanCount());
    }
}
