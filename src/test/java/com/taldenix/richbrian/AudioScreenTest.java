/*
 * Checks the audio screen's toolbar, list and row menus under Robolectric, both with a network and
 * with none. Before each test the static current playlist is cleared and a new ServiceRunner is
 * made, so the activity built afterwards finds its services. Online, runUntil drives the load
 * until the list is filled; offline, the rows are there right after setup. Row menus are opened by
 * long clicks and judged by the group ids of the items the resulting dialog lists. Service starts
 * are read from the shadow application's queue.
 */
package com.taldenix.richbrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldenix.richbrian.start.ServiceRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceRunner services;

    @Before
    public void reset() {
        // The current playlist is static; without this, one test's list would still be there in
        // the next.
        Audio270843_PlaylistManager.setCurrentPlaylist(null);
        services = new ServiceRunner(app);
    }

    /** Online: no saved file, so the manager's LOAD fails and its EXPAND brings the list. */
    @Test
    public void opensWithTitleTintMenuAndExpandedList() {
        Audio270843 activity = Robolectric.buildActivity(Audio270843.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio270843_activity_title), toolbar.getTitle());
        int text = ContextCompat.getColor(app, R.color.toolbar_text_primary);
        // The play button must carry an SRC_IN filter in the toolbar's primary text colour.
        assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        Menu menu = toolbar.getMenu();
        assertTrue(((MenuItemImpl) menu.findItem(R.id.share)).requiresActionButton());

        MenuItem refresh = menu.findItem(R.id.refresh);
        // Before any step the refresh item has no action view. The two waits see it gain one and
        // then lose it again before the rows are checked.
        assertNull(refresh.getActionView());
        assertTrue(services.runUntil(() -> refresh.getActionView() != null, 10000));
        // The EXPAND intent may already be handed on, but the playlist it fills is published.
        assertNotNull(Audio270843_PlaylistManager.getCurrentPlaylist());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(services.runUntil(() -> refresh.getActionView() == null, 10000));
        assertRows(list);
    }

    /** Offline: the list is built in place; taps and context menus act on their row. */
    @Test
    public void offlineListPlaysTappedRowAndOffersTheEntriesThatApply() {
        // A null active network makes the screen see no connection, and then it has no refresh
        // item.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Audio270843 activity = Robolectric.buildActivity(Audio270843.class).setup().get();
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertRows(list);

        row(list, 1).performClick();
        assertEquals(1, started("com.taldenix.richbrian.audio.action.PLAY").getIntExtra("com.taldenix.richbrian.extra.TRACK_INDEX", -1));

        // Group ids are compared as collections, so the order in which the dialog lists them does
        // not matter.
        List<Integer> remote = groups(menu(list, 2));
        assertTrue(remote.containsAll(Arrays.asList(11, 12, 13, 14, 15, 19)));
        assertTrue(Arrays.asList(16, 17, 18).stream().noneMatch(remote::contains));
        List<Integer> live = groups(menu(list, 3));
        assertTrue(live.contains(14));
        assertTrue(Arrays.asList(11, 12, 13, 15, 19).stream().noneMatch(live::contains));
        // Row 1 first offers 18. Once the adapter's playlist state is set to Playing directly, its
        // menu also offers 16 and 17.
        assertTrue(groups(menu(list, 1)).contains(18));
        ((PlaylistAdapter) list.getAdapter()).playlist.playbackState = AudioService.PlaybackState.Playing;
        assertTrue(groups(menu(list, 1)).containsAll(Arrays.asList(16, 17, 18)));

        AlertDialog liveMenu = menu(list, 3);
        // Clicking at the position of group 14 picks that entry wherever the dialog places it.
        // started() has already dropped the earlier PLAY intent, so the index read comes from this
        // click.
        shadowOf(liveMenu).clickOnItem(groups(liveMenu).indexOf(14));
        assertEquals(3, started("com.taldenix.richbrian.audio.action.PLAY").getIntExtra("com.taldenix.richbrian.extra.TRACK_INDEX", -1));
    }

    /** On a short screen the menu's "Go to current track" scrolls to the playing row. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void gotoCurrentTrackScrollsToThePlayingRow() {
        // The screen is only 300 dp high, so with the list at the top, row 3 has no view holder
        // until something scrolls to it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Audio270843 activity = Robolectric.buildActivity(Audio270843.class).setup().get();
        MenuItem gotoTrack = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(activity.onOptionsItemSelected(gotoTrack));
        // With nothing played yet, the menu item shows this toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        list.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3 is scrolled into view and tapped so it is the track the menu later scrolls back
        // to.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.findViewHolderForAdapterPosition(3));
        ShadowToast.reset();
        activity.onOptionsItemSelected(gotoTrack);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.findViewHolderForAdapterPosition(3));
        // No toast means the menu found a current track this time.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static void assertRows(RecyclerView list) {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote tone", ((TextView) row(list, 2).findViewById(R.id.playlist_row_title)).getText().toString());
        assertEquals("A live audio stream", ((TextView) row(list, 3).findViewById(R.id.playlist_row_description)).getText().toString());
    }

    private static View row(RecyclerView list, int index) {
        // The list is measured and laid out by hand so the row has a view holder;
        // findViewHolderForAdapterPosition gives null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 720);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static AlertDialog menu(RecyclerView list, int index) {
        // The long click must be handled, and the context menu is taken to be the latest dialog
        // shown.
        assertTrue(row(list, index).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Integer> groups(AlertDialog menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            groups.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    private Intent started(String action) {
        // getNextStartedService removes each intent it returns, so intents skipped on the way are
        // gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }
}
