package com.caldedex.djfullbass;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: opens the launcher screen under {@link AndroidHost} and prints what it shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        final AndroidHost host = new AndroidHost();
        final Audioplayer_Main_crop_PlayerActivity screen =
                Robolectric.buildActivity(Audioplayer_Main_crop_PlayerActivity.class).setup().get();
        host.run();
        final ViewGroup content = screen.findViewById(android.R.id.content);
        final RecyclerView tracks = (RecyclerView) content.getChildAt(0);
        System.out.println("== " + screen.getTitle() + " ==");
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
        }
    }
}
