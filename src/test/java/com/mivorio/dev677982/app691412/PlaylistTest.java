/*
 * Tests Playlist's navigation rules on their own: how advance and previous move the current index
 * under each repeat and shuffle mode, and whether they report a move. They also check how indexes
 * outside the playlist and an empty playlist are handled.
 */
package com.mivorio.dev677982.app691412;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds tracks t0.wav, t1.wav and so on, using the file names as titles and descriptions too
	 * and giving no track types, then sets both modes on the builder.
	 */
	private static Playlist playlist(int tracks, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".wav";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Folder/list", "List").addTracks(files, files, files, new String[0]);
		builder.repeatMode = repeat;
		builder.shuffleMode = shuffle;
		return builder.build();
	}

	@Test
	public void sequentialStopsAtTheEndsUnlessRepeatingAll() {
		Playlist list = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		// At index 0 with no repeat there is nothing before, so previous reports false.
		assertFalse(list.previous());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(list.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, list.getCurrentIndex());
		// At the last track, the end of a track neither moves nor reports a move, and the index
		// stays at 2.
		assertFalse(list.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: from 2 forward to 0, and from 0 back to 2.
		assertTrue(list.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void repeatOneTrackStaysAtTheEndOfATrackButNotOnNext() {
		Playlist list = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		list.setCurrentIndex(1);
		// Under ONE_TRACK, END_OF_TRACK keeps track 1 while MANUAL still moves on to 2.
		assertTrue(list.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		Playlist list = playlist(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		// Starting from index 4 and shuffling, every advance must land on an index not yet played;
		// after all six the loop ends because advance returns false.
		list.setCurrentIndex(4);
		list.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(list.getCurrentIndex());
		while (list.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
			assertTrue(played.add(list.getCurrentIndex()));
		}
		assertEquals(6, played.size());
		int last = list.getCurrentIndex();
		// Previous followed by a manual advance must come back to the last shuffled track, so the
		// shuffle order is kept.
		assertTrue(list.previous());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(last, list.getCurrentIndex());
	}

	@Test
	public void indexesOutsideThePlaylistAreRejected() {
		Playlist list = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		assertFalse(list.isValidIndex(-1));
		assertFalse(list.isValidIndex(2));
		assertNull(list.getItem(2));
		// An index past the end is not taken, and the current index stays 0.
		list.setCurrentIndex(5);
		assertEquals(0, list.getCurrentIndex());
		assertEquals(1, list.indexOfUrl("t1.wav"));
		assertEquals(-1, list.indexOf(AudioItem.empty()));
		// An empty playlist cannot advance even with ALL_TRACKS.
		assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL).advance(Playlist.AdvanceReason.MANUAL));
	}
}
