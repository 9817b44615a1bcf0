package com.caldedex.djfullbass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView view;
    private ColumnGridLayoutManager manager;

    /** Attaches a grid of three columns to a screen; returns the count before and after layout. */
    private int[] attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RecyclerView(activity);
        manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        final int beforeLayout = manager.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {beforeLayout, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-ldpi")
    public void onAScaledDownDisplayColumnsKeepTheirUnscaledWidth() {
        // 120 dpi against the stable 160 of Robolectric's device: 360 px show 270 px of stable
        // width, so columns of 90 px take four of them. The count waits for the first layout.
        final int[] counts = attach();
        assertEquals(3, counts[0]);
        assertEquals(4, counts[1]);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-ldpi")
    public void aLaterAttachStartsFromTheBaseCountAgain() {
        attach();
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void anUnscaledDisplayKeepsTheCount() {
        assertEquals(3, attach()[1]);
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-hdpi")
    public void aDisplayScaledUpStopsAtTheBaseCount() {
        // Wider columns than the base can't be had by adding columns: the first step grows the
        // difference and ends the search.
        assertEquals(3, attach()[1]);
    }
}
