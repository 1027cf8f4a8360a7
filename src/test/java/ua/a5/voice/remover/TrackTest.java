/*
 * Tests TrackList navigation (next, previous, repeat and the shuffle history), Track's file
 * queries and serialization, the file order LoadFolderFilesTask reports, and TrackPlayer's play,
 * pause and stop cycle on Robolectric's ShadowMediaPlayer. Each test gets a fresh temporary folder
 * from the rule. The list helper builds a TrackList attached to a real activity and ListView.
 */
package ua.a5.voice.remover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ua.a5.voice.remover.asynctasks.LoadFolderFilesTask;
import ua.a5.voice.remover.constants.Constants;
import ua.a5.voice.remover.trackplayer.Track;
import ua.a5.voice.remover.trackplayer.TrackList;
import ua.a5.voice.remover.trackplayer.TrackPlayer;
import ua.a5.voice.remover.trackplayer.TrackPlayerListener;

/**
 * The rules the playlist rests on: order of play, track files, folder loading, and TrackPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Tracks are named 0.mp3 upward and never created, so the navigation tests depend only on
     * positions. The adapter gets a real activity as context and a ListView before any call.
     */
    private TrackList list(int size) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            tracks.add(new Track(new File(temp.getRoot(), i + ".mp3")));
        }
        TrackList list = new TrackList(activity, R.layout.list_item, tracks);
        list.setListView(new ListView(activity));
        return list;
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatWraps() {
        TrackList list = list(3);
        // A fresh list has no current track, so the first next returns item 0.
        assertEquals(list.getItem(0), list.getNextTrack());
        list.getNextTrack();
        assertEquals(list.getItem(2), list.getNextTrack());
        assertTrue(list.isCurrentTrackLast());
        // Without repeat, next on the last track keeps returning it; prev on item 0 likewise stays
        // on item 0.
        assertEquals(list.getItem(2), list.getNextTrack());
        assertEquals(list.getItem(1), list.getPrevTrack());
        list.getPrevTrack();
        assertEquals(list.getItem(0), list.getPrevTrack());
        // Back on the last track, so turning repeat on shows next wrapping to item 0.
        list.setCurrentPosition(2);
        list.setRepeat(true);
        assertEquals(list.getItem(0), list.getNextTrack());
        // An empty list returns null both ways rather than throwing.
        assertNull(list(0).getNextTrack());
        assertNull(list(0).getPrevTrack());
    }

    @Test
    public void shuffleGoesBackThroughTheOrderPlayed() throws Exception {
        TrackList list = list(5);
        list.setShuffle(true);
        List<Integer> played = new ArrayList<>();
        // until the current track differs from the one played before it
        do {
            Thread.sleep(2);
            // At least three draws are also required, so the walk back below covers a history of
            // two or more steps.
            Track track = list.getNextTrack();
            played.add(list.getPosition(track));
            assertEquals(list.getCurrentPos(), (int) played.get(played.size() - 1));
        } while (played.size() < 3 || played.get(played.size() - 1).equals(played.get(played.size() - 2)));
        // Prev must retrace the played positions newest first, skipping the current one. For
        // played 3, 1, 4 it gives item 1, then item 3. Once that history is used up, prev returns
        // item 0.
        for (int i = played.size() - 2; i >= 0; i--) {
            assertEquals(list.getItem(played.get(i)), list.getPrevTrack());
        }
        assertEquals(list.getItem(0), list.getPrevTrack());

        // after the list is emptied and refilled shorter, back goes to the first track
        do {
            // Moves off position 0 so that, after the refill below, the current position lies past
            // the end of the one-track list.
            Thread.sleep(2);
            list.getNextTrack();
        } while (list.getCurrentPos() == 0);
        list.removeAllTracks();
        Track only = new Track(new File(temp.getRoot(), "only.mp3"));
        list.addTrack(only);
        // Even with that stale position and history, prev must land on the one remaining track.
        assertEquals(only, list.getPrevTrack());
    }

    @Test
    public void trackSizeOutputNameAndFolder() throws Exception {
        File file = temp.newFile("song.mp3");
        Files.write(file.toPath(), new byte[1536]);
        Track track = new Track(file);
        // 1536 bytes is 1.5 KB at 1024 bytes per KB. The megabyte value, about 0.0015, and the
        // unknown unit 0 are both expected as exactly 0.0.
        assertEquals(1536.0, track.size(Track.BYTE), 0);
        assertEquals(1.5, track.size(Track.KILOBYTE), 0);
        assertEquals(0.0, track.size(Track.MEGABYTE), 0);
        assertEquals(0.0, track.size(0), 0);
        assertEquals(temp.getRoot().getAbsolutePath() + "/", track.getTrackFolder());
        String date = Constants.Format.ddMMyy_HHmm.format(new Date());
        // An mp3 output name gets the kk_ prefix and a stamp of the current time; the wav name
        // below gets only the prefix.
        assertEquals("kk_song_" + date + ".mp3", track.getOutputName());
        assertEquals("kk_song.wav", new Track("/music/song.wav").getOutputName());
        assertEquals(0.0, new Track("/no/such.mp3").size(Track.BYTE), 0);
        // a picked track, with its uri, can be serialized
        track.setUri(Uri.fromFile(file));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(track);
        // A round trip through Java serialization, after which only the path is compared.
        Track copy = (Track) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(track.getPathToTrack(), copy.getPathToTrack());
    }

    @Test
    public void folderLoadingTakesAudioFilesOwnFilesFirstThenSubfolders() throws Exception {
        File root = temp.newFolder("music");
        // E.MP3 is expected to be dropped along with f.txt, so the extension match is
        // case-sensitive; g.mp3 and h.mp3 sit one and two folders down.
        for (String name : new String[] {"a.mp3", "b.wav", "c.ogg", "d.wma", "E.MP3", "f.txt", "sub/g.mp3", "sub/deeper/h.mp3"}) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        List<File> loaded = load(root);
        Set<String> own = new HashSet<>();
        // The folder's own files come first but in no fixed order, so they are compared as a set;
        // the subfolder files follow, g.mp3 before h.mp3.
        for (File file : loaded.subList(0, 4)) {
            own.add(file.getName());
        }
        assertEquals(Set.of("a.mp3", "b.wav", "c.ogg", "d.wma"), own);
        assertEquals(List.of("g.mp3", "h.mp3"), List.of(loaded.get(4).getName(), loaded.get(5).getName()));
        assertEquals(6, loaded.size());
        // A missing folder must still reach onSuccess with an empty list; onError would leave
        // load's sentinel absent.
        assertTrue(load(new File(root, "missing")).isEmpty());
    }

    /**
     * Blocks on get() until the task's background work ends, then drains the main looper in case
     * the callback is posted there. onSuccess appends a null sentinel, so removing a null proves
     * it ran; if only onError ran, the list is empty and remove throws IndexOutOfBoundsException.
     */
    private List<File> load(File folder) throws Exception {
        List<File> result = new ArrayList<>();
        new LoadFolderFilesTask(folder, new LoadFolderFilesTask.Callback() {
            @Override
            public void onSuccess(List<File> files) {
                result.addAll(files);
                result.add(null);
            }

            @Override
            public void onError(String message) {
            }
        }).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, result.remove(result.size() - 1));
        return result;
    }

    @Test
    public void trackPlayerPlaysPausesAndStopsATrack() throws Exception {
        File file = TestMedia.mp3(temp.newFile("tone.mp3"), 1);
        // ShadowMediaPlayer plays only sources registered here. This one lasts 1000 ms and
        // prepares with no delay, hence the duration of 1000 below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Position events arrive while the test thread sleeps, so the list is synchronized.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the check below can inspect all but the newest.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        TrackPlayer player = TrackPlayer.getInstance(RuntimeEnvironment.getApplication());
        player.addPlayerListener(new TrackPlayerListener() {
            public void onPlayTrack(Track track) { events.add("play " + track.getTitle()); }
            public void onPauseTrack(Track track) { events.add("pause " + track.getTitle()); }
            public void onStopTrack(Track track) { events.add("stop " + track.getTitle()); }
            public void onCurrentPositionChanged(int currentMsec, int fullMsec) { events.add("position"); }
            public void onPlaybackComplete() { events.add("complete"); }
        });
        Track track = new Track(file);
        player.play(track);
        assertTrue(player.isPlaying());
        assertEquals(TrackPlayer.PLAY, player.getState());
        assertEquals(1000, player.getDuration());
        // Waits up to 5 seconds, 500 steps of 10 ms, for at least one position update.
        for (int i = 0; i < 500 && !events.contains("position"); i++) {
            Thread.sleep(10);
        }
        assertTrue(events.contains("position"));
        player.pause();
        assertEquals(TrackPlayer.PAUSE, player.getState());
        // play() without a track resumes the current one; after stop the state is expected to read
        // PAUSE.
        player.play();
        player.stop();
        assertEquals(TrackPlayer.PAUSE, player.getState());
        // The number of position events depends on timing, so they are removed before the exact
        // sequence is compared.
        events.removeIf("position"::equals);
        assertEquals(List.of("play tone.mp3", "pause tone.mp3", "play tone.mp3", "stop tone.mp3"), events);

        // the same uri played again: every player but the newest is released
        track.setUri(Uri.fromFile(file));
        player.play(track);
        player.play(track);
        // END is ShadowMediaPlayer's state after release().
        for (MediaPlayer old : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        }
        // a file that can't be opened plays nothing, and a good track still plays after it
        player.play(new Track(temp.newFile("broken.mp3")));
        player.play(track);
        assertTrue(player.isPlaying());
    }
}
