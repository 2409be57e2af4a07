/*
 * Checks Playlist's own logic as plain JUnit, with no Android runtime: the builder gets a null
 * context. The tests walk advance and previous through the order and repeat modes, both in list
 * order and in a fixed shuffle order, then check that shuffling gives a permutation and that
 * isSameAs compares keys.
 */
package com.taldenix.richbrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldenix.richbrian.Playlist.AdvanceReason;
import com.taldenix.richbrian.Playlist.RepeatMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlaylistTest {

    /**
     * Uses the same generated names as files, titles and descriptions, with no track types.
     */
    private static Playlist playlist(String key, int tracks) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.key = key;
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "tone_" + i + ".wav";
        }
        builder.setTracks(files, files, files, null);
        return builder.build();
    }

    @Test
    public void advanceAndPreviousFollowTheOrderAndRepeatMode() {
        Playlist list = playlist("k", 3);
        list.setCurrentIndex(2);
        // A manual advance from the last row returns true and wraps to row 0; previous from row 0
        // goes back to row 2.
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.currentIndex());
        list.previous();
        assertEquals(2, list.currentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        list.advance(AdvanceReason.TRACK_ENDED);
        // With ONE_TRACK, the end of a track keeps the same index.
        assertEquals(2, list.currentIndex());
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.advance(AdvanceReason.TRACK_ENDED);
        assertEquals(0, list.currentIndex());
        list.repeatMode = RepeatMode.OFF;
        list.setCurrentIndex(2);
        // With repeat off, the end of the last row returns false and the index stays put.
        assertFalse(list.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.currentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In the order 2, 0, 1, row 2 comes first, so the next rows are 0 and then 1, after which
        // the order is at its end.
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        list.advance(AdvanceReason.MANUAL);
        assertEquals(0, list.currentIndex());
        list.advance(AdvanceReason.TRACK_ENDED);
        assertEquals(1, list.currentIndex());
        assertFalse(list.advance(AdvanceReason.TRACK_ENDED));
        list.previous();
        assertEquals(0, list.currentIndex());
    }

    @Test
    public void shuffleIsAPermutationAndSamenessGoesByKey() {
        Playlist list = playlist("k", 20);
        // 20 rows make a real permutation likely to differ from list order; sorted, it must be
        // exactly 0 to 19.
        list.shuffle();
        List<Integer> sorted = new ArrayList<>(list.shuffleOrder);
        Collections.sort(sorted);
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) sorted.get(i));
        }

        Playlist other = playlist("k", 3);
        other.setCurrentIndex(1);
        // Same key with a different size and index still counts as the same playlist; a different
        // key does not.
        assertTrue(list.isSameAs(other));
        assertFalse(list.isSameAs(playlist("other", 20)));
    }
}
