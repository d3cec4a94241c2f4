/*
 * Launches Audio136328, waits for the list to have rows, and prints the screen title, each row's
 * title and info, the track title and whether play or pause shows. It asserts nothing and ignores
 * pumpUntil's result, so it prints whatever the screen holds at that point.
 */
package net.renravan.freequran;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the screen in the Robolectric host and prints what it shows.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Host host = new Host();
        Audio136328 screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        ListView list = screen.getListView();
        host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("== " + screen.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.item_title)).getText()
                + " | " + ((TextView) row.findViewById(R.id.item_info)).getText());
        }
        System.out.println("track title: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        // Any visibility other than VISIBLE on the play button, such as GONE, prints "pause".
        System.out.println("shows: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }
}
