/*
 * Checks how Playlist.advance and previous move the current index over three file tracks whose
 * titles and descriptions are null; JUnit builds a new instance for each test, so every test
 * starts from a new list.
 */
package com.elnovan.melbourne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which a playlist moves from one track to another. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Playlist playlist = new Playlist.PlaylistBuilder("id", null).addTracks(
            new String[] {"a", "b", "c"}, new String[3], new String[3], new String[] {"file", "file", "file"}).build();

    @Test
    public void advanceHonoursRepeatAndShuffle() {
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 2 on COMPLETED, but a MANUAL advance still moves on, from 2
        // round to 0.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, completing the last track sets the index to -1.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        // Starting from -1 with shuffle on, each of 30 advances must land on a valid index that
        // differs from the one before.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 30; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void previousWrapsOnlyWithRepeat() {
        playlist.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0; with ALL_TRACKS it wraps round to the
        // last index, 2.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }
}
