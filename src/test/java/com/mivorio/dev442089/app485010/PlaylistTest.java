/*
 * Checks Playlist and AudioItem directly, without services. It covers advancing and going back
 * under the repeat and shuffle modes, out-of-range lookups, identity by playlist id, shuffling,
 * track-type checks during expansion and a Parcel round trip. playlist() builds each case using
 * every URI as its own title and description and marking all tracks REMOTE.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "REMOTE");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List");
        // With no URIs this builds an empty playlist, which the edge-case tests use.
        return expander.addTracks(uris, uris, uris, types).getPlaylist();
    }

    @Test
    public void advanceFollowsTheRepeatAndShuffleModes() {
        Playlist p = playlist("a", "1", "2", "3");
        p.setCurrentIndex(2);
        // Under the default repeat mode, advancing from the last index returns false and leaves
        // the index at 2.
        assertFalse(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track on an AUTOMATIC advance, but a MANUAL advance still
        // moves on, from 0 to 1.
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index to 0; shuffle may reorder the items, so only the
        // set of URIs is checked.
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < p.size(); i++) uris.add(p.getUri(i));
        assertEquals(Set.of("1", "2", "3"), uris);
    }

    @Test
    public void previousStopsAtTheFirstTrackOrWraps() {
        Playlist p = playlist("a", "1", "2");
        p.setCurrentIndex(0);
        // Going back from index 0 without repeat stays at 0 yet returns true; with ALL_TRACKS it
        // wraps to index 1, and an empty playlist returns false.
        assertTrue(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
        assertFalse(playlist("b").moveToPrevious());
    }

    @Test
    public void lookupsAtTheEdges() {
        Playlist p = playlist("a", "1", "2");
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        assertNull(p.getUri(2));
        assertNull(p.getCurrentItem());
        p.setCurrentIndex(2);
        // An out-of-range index leaves no current item, which reads back as -1.
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(p.isCurrentIndex(-1));
        assertEquals(-1, p.indexOfUri("3"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        // An item from another playlist with the same URI is found at index 1, so matching goes by
        // content rather than by reference.
        assertEquals(1, p.indexOf(playlist("b", "2").getItem(0)));
    }

    @Test
    public void sameListIsTheSameIdAndNullIsNone() {
        Playlist p = playlist("a", "1", "2");
        Playlist reloaded = playlist("a", "2");
        // The same id with different items counts as the same playlist, though equalsObject tells
        // them apart; containsItemsOf holds in one direction only.
        assertTrue(p.equalsPlaylist(reloaded));
        assertFalse(p.equalsObject(reloaded));
        assertFalse(p.equalsPlaylist(null));
        assertFalse(p.equalsPlaylist(playlist("b", "1", "2")));
        assertTrue(p.containsItemsOf(reloaded));
        assertFalse(reloaded.containsItemsOf(p));
        assertFalse(AudioItem.isSameItem(null, p.getItem(0)));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist p = playlist("a", "1", "2", "3", "4", "5");
        p.setCurrentIndex(3);
        p.shuffle();
        // After shuffling, the current item is still "4", the one that sat at index 3.
        assertEquals("4", p.getCurrentItem().uri);
    }

    @Test
    public void anUnknownTrackTypeFailsTheExpansion() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio67296_track_types, R.array.Audio67296_track_files));
        // "VIDEO" is not an accepted track type, so the expander yields null instead of a
        // playlist.
        assertNull(new Playlist.PlaylistExpander("a", "List").addTracks(new String[] {"x"}, new String[] {"x"},
                new String[] {"x"}, new String[] {"VIDEO"}).getPlaylist());
    }

    @Test
    public void audioItemTravelsInAParcel() {
        AudioItem item = new AudioItem("http://localhost:8642/stream", "Live", "d", AudioItem.Source.LIVE);
        item.artist = "A";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the CREATOR reads from the start; the copy must keep the artist
        // and the LIVE source.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameItem(item));
        assertEquals("A", copy.artist);
        assertTrue(copy.source.isLiveStream());
    }
}
