/*
 * Checks the member's statistics list: one lifetime row and one row per round, newest round first.
 * Rows open the figures screen with a JSON description of what to show. A row swiped away offers
 * undo for a while, and only when that time runs out is the round hidden on the server, by
 * clearing its is_visible flag. The helpers reuse the round test's static helpers for signing in,
 * menu taps and server lookups.
 */
package com.tordeno.android.golfer;

import static com.tordeno.android.golfer.AreaCRoundTest.openMain;
import static com.tordeno.android.golfer.AreaCRoundTest.round;
import static com.tordeno.android.golfer.AreaCRoundTest.shown;
import static com.tordeno.android.golfer.AreaCRoundTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.tordeno.android.AppTestSupport;

import clubserver.ClubServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The statistics list, hiding a round with undo, and one set of figures (J19). */
@RunWith(RobolectricTestRunner.class)
public class AreaCStatisticsTest {

    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    static GolferStatisticsActivity openStatistics() {
        // The phone is placed near the home course before the Statistics menu entry is tapped.
        GolferMainActivity main = openMain(32.95, -96.80);
        GolferStatisticsActivity stats = Robolectric.buildActivity(GolferStatisticsActivity.class, tapMenu(main, "Statistics")).setup().get();
        AppTestSupport.settle();
        return stats;
    }

    static String title(DynamicListView list, int position) {
        // Joins a row's two map values, for example "Demo Club / Round from 5 days ago".
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get("text") + " / " + ((Map<?, ?>) list.getAdapter().getItem(position)).get("detail_text");
    }

    /** Lets the undo time run out and the row's dismiss animation finish. */
    static void timeOut() {
        // Twenty steps of 500 ms, ten seconds of looper time in all. Stepping in slices, not one
        // long idle, lets timers and animation frames posted along the way run in order.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTestSupport.settle();
    }

    static int visible(int roundId) throws Exception {
        synchronized (ClubServer.state()) {
            return round(roundId).getInt("is_visible");
        }
    }

    @Test
    public void listHideWithUndoAndFigures() throws Exception {
        GolferStatisticsActivity stats = openStatistics();
        DynamicListView list = (DynamicListView) stats.findViewById(R.id.golfer_statistics_listview);
        // Six rows: the lifetime row at 0, then the other rows down to the two round rows at 4 and
        // 5, newest first.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Lifetime / Stats from all rounds played through this app", title(list, 0));
        assertEquals("Demo Club / Round from 5 days ago", title(list, 4));
        assertEquals("Demo Club / Round from 20 days ago", title(list, 5));

        shadowOf(list).performItemClick(4);
        Intent detail = shadowOf(stats).getNextStartedActivity();
        // A round row opens the figures screen with its round id, here 502.
        assertEquals("{\"stat_type\":\"round\",\"stat_detail\":502}", detail.getStringExtra("stat_details"));
        GolferStatisticsDisplayActivity display = Robolectric.buildActivity(GolferStatisticsDisplayActivity.class, detail).setup().get();
        AppTestSupport.settle();
        assertEquals("Round from 5 days ago", shown(display, R.id.golfer_statistics_display_subtitle));
        assertEquals("77", shown(display, R.id.golfer_statistics_display_score));
        assertEquals("1:30 ahead", shown(display, R.id.golfer_statistics_display_pace));

        shadowOf(list).performItemClick(0);
        // The lifetime row sends the count type instead, with 1000 as its detail.
        assertEquals("{\"stat_type\":\"count\",\"stat_detail\":1000}", shadowOf(stats).getNextStartedActivity().getStringExtra("stat_details"));

        // Swipe the newest round away, then undo: nothing is hidden.
        list.dismiss(4);
        // One second lets the swipe animation finish and the undo row appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // List children are indexed from the first visible row, so the adapter position is shifted
        // by getFirstVisiblePosition.
        View undo = list.getChildAt(4 - list.getFirstVisiblePosition()).findViewById(R.id.undo_row_undobutton);
        assertEquals(View.VISIBLE, ((View) undo.getParent()).getVisibility());
        undo.performClick();
        timeOut();
        // After undo the row stays, and round 502 is still visible on the server.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(1, visible(502));

        // Swipe it again and let the undo time pass: the round is hidden on the server.
        list.dismiss(4);
        timeOut();
        // The hidden round's row is removed, and the 20-days-ago round moves up to position 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Demo Club / Round from 20 days ago", title(list, 4));
        assertEquals(0, visible(502));
        // Only the swiped round is hidden. Round 501 keeps its flag.
        assertEquals(1, visible(501));
    }

    /** Two rounds swiped away together: exactly those two are hidden. */
    @Test
    public void twoRoundsSwipedTogetherHideThoseTwo() throws Exception {
        synchronized (ClubServer.state()) {
            // A copy of round 501 gets id 503 and an earlier creation time, so it lists after 501
            // at position 6.
            org.json.JSONObject older = new org.json.JSONObject(round(501).toString()).put("id", 503);
            older.put("created_at", older.getLong("created_at") - 86400 * 10);
            ClubServer.state().getJSONArray("rounds").put(older);
        }
        GolferStatisticsActivity stats = openStatistics();
        DynamicListView list = (DynamicListView) stats.findViewById(R.id.golfer_statistics_listview);
        assertEquals(7, list.getAdapter().getCount());
        list.dismiss(4);
        // Both swipes come before the undo time runs out, so the two hides are pending together.
        list.dismiss(6);
        timeOut();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(0, visible(502));
        assertEquals(1, visible(501));
        assertEquals(0, visible(503));
    }
}
