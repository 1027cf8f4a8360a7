/*
 * Drives the app through Robolectric the way a user would: activities are built with
 * ActivityController, picks come back as activity results, and dialog buttons are found by their
 * text. AcPlayer's request to start PlayerService is only recorded, so startPlayer builds the
 * service from that intent itself, and tearDown destroys it after each test. Background work posts
 * to a paused main looper, so idle and waitFor run the queued tasks while tests poll for results.
 * Sample mp3 files are encoded once into static fields and copied under external storage's Music
 * folder for each test.
 */
package ua.a5.voice.remover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ua.a5.voice.remover.constants.Constants;
import ua.a5.voice.remover.service.PlayerService;
import ua.a5.voice.remover.soundprocessor.utils.AppManager;
import ua.a5.voice.remover.soundprocessor.utils.UserPreferences;
import ua.a5.voice.remover.trackplayer.Track;
import ua.a5.voice.remover.trackplayer.TrackList;
import ua.a5.voice.remover.view.activity.AcChooseFolder;
import ua.a5.voice.remover.view.activity.AcHelp;
import ua.a5.voice.remover.view.activity.AcPlayer;
import ua.a5.voice.remover.view.activity.AcSplash;

/**
 * The app's jobs, run through its activities, dialogs, tasks and service as Android joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Encoded only while the field is still null, so the two-second sample is made once and then
     * reused while the field holds it.
     */
    private static File sample;
    /**
     * Twenty seconds long, for runs that must still be going when a test pauses, cancels or exits.
     */
    private static File longSample;
    private File appFolder;
    /**
     * External storage's Music folder, which is where song places its copies.
     */
    private File music;
    private ActivityController<AcPlayer> controller;
    private AcPlayer player;

    @Before
    public void setUp() throws Exception {
        if (sample == null) {
            sample = TestMedia.mp3(Files.createTempDirectory("media").resolve("sample.mp3").toFile(), 2);
        }
        // The processed "+kk_" files are written to and looked for in this folder; AppManager gets
        // it directly, so tests that skip the splash screen still have it.
        appFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/voice_remover");
        appFolder.mkdirs();
        AppManager.getInstance().setAppFolder(appFolder);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
    }

    @After
    public void tearDown() {
        // PlayerService.instance() is static, so a service left over from one test would otherwise
        // be found by the next.
        if (PlayerService.instance() != null) {
            PlayerService.instance().onDestroy();
        }
    }

    private File song(String name) throws Exception {
        File file = new File(music, name);
        file.getParentFile().mkdirs();
        // Files.copy fails if the target already exists, so each name can be made only once per
        // test.
        Files.copy(sample.toPath(), file.toPath());
        // Registering a 2000 ms duration lets ShadowMediaPlayer prepare and play this file; copies
        // made without it, like d.mp3 in the playback test, fail to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        return file;
    }

    private File longSong() throws Exception {
        if (longSample == null) {
            // Built beside the short sample on first use. No media info is registered for it, and
            // only the processing and exit tests use it.
            longSample = TestMedia.mp3(new File(sample.getParentFile(), "long.mp3"), 20);
        }
        File file = new File(music, "long.mp3");
        file.getParentFile().mkdirs();
        Files.copy(longSample.toPath(), file.toPath());
        return file;
    }

    private void startPlayer() {
        // setup takes the activity through create, start and resume, so player holds the live
        // screen.
        controller = Robolectric.buildActivity(AcPlayer.class).setup();
        player = controller.get();
        Intent service = shadowOf(player).getNextStartedService();
        if (service != null) {
            assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
            // Robolectric only records startService, so the service is built from the same intent
            // and sent one start command here; this is what makes the service exist in the test.
            Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        }
    }

    private TrackList tracks() {
        // The playlist's adapter is the TrackList itself, so tests read and change tracks through
        // it.
        return (TrackList) ((ListView) player.findViewById(R.id.lvPlaylist)).getAdapter();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks().getTracks()) {
            titles.add(track.getTitle());
        }
        return titles;
    }

    /**
     * Runs the main looper's tasks queued so far, but none queued after them: a processing run
     * posts a task for every frame, and draining those could last until the run has ended.
     */
    private static void idle() {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // postSync queues the empty task and returns once it has run, which on the paused looper
        // means every task queued ahead of it has run too.
        looper.postSync(() -> { });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 3000 rounds of 10 ms give about 30 s before the test fails; each round first runs queued
        // main-thread work, so results posted from other threads arrive.
        for (int i = 0; i < 3000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Clicks the view showing text, below root. */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        // Lets handlers posted by the click run before the caller checks any state.
        idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares any CharSequence, so styled text still matches; the search is
        // depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens a playlist dialog with its button, then clicks the dialog's button showing text. */
    private void inDialog(int button, String text) {
        player.findViewById(button).performClick();
        // The dialog the button just opened is the latest one, and its decor view holds the
        // buttons to search.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private void pick(Uri uri) {
        inDialog(R.id.btnPlaylistAdd, "Select file");
        // Reading the started activity both checks that it is a chooser and removes it from
        // Robolectric's queue of started activities.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).getNextStartedActivityForResult().intent.getAction());
        // Delivers the result as if the user had picked uri in the chooser.
        shadowOf(player).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void pickSongs(String... names) throws Exception {
        for (String name : names) {
            pick(Uri.fromFile(song(name)));
        }
    }

    private View row(int position) {
        idle();
        ListView list = (ListView) player.findViewById(R.id.lvPlaylist);
        // A ListView makes no row views until it is measured and laid out; 480 by 800 pixels
        // leaves room for every row these tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child views are numbered from the first visible row, not from the start of the adapter.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Clicks one of an alert's standard buttons, then runs what the click posted.
     */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void splashPreparesTheAppFolderAndOpensThePlayer() throws Exception {
        // Clears the stored folder and tries to remove the directory, so the splash screen has to
        // set both up again.
        AppManager.getInstance().setAppFolder(null);
        appFolder.delete();
        AcSplash splash = Robolectric.buildActivity(AcSplash.class).setup().get();
        // ddd.txt is the file the splash screen leaves in the folder it prepares.
        assertTrue(new File(appFolder, "ddd.txt").exists());
        assertEquals(appFolder.getAbsolutePath(), ((File) AppManager.getInstance().getStoredObject("APP_FOLDER")).getAbsolutePath());
        // The splash finishes only after its hand-over has run, so the test polls for that.
        waitFor(() -> splash.isFinishing());
        assertEquals(AcPlayer.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // left with back before the hand-over, which then runs: no player opens
        AcSplash left = Robolectric.buildActivity(AcSplash.class).create().get();
        left.finish();
        // Waits up to 30 s for the hand-over task to reach the main looper, then runs it; the
        // already finished splash must not start the player.
        for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        idle();
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void playerStartsTheServiceAndKeepsThePlaylistOfExistingFiles() throws Exception {
        startPlayer();
        assertNotNull(PlayerService.instance());
        File kept = song("kept.mp3");
        File gone = song("gone.mp3");
        pick(Uri.fromFile(kept));
        pick(Uri.fromFile(gone));
        // Starting a row makes the service play, so the next screen opens while playback is
        // running.
        row(0).performClick();
        controller.pause().stop().destroy();
        // Deleted while no screen is open; the rebuilt screen must leave it out of the stored
        // playlist.
        gone.delete();
        startPlayer();
        assertEquals(List.of("kept.mp3"), titles());
        // the new screen follows the playing service: pause, then resume shows the pause button
        player.findViewById(R.id.btnPlayerPlayPause).performClick();
        player.findViewById(R.id.btnPlayerPlayPause).performClick();
        assertEquals(R.drawable.state_player_bt_pause, playPauseBackground());
    }

    @Test
    public void pickedFileJoinsThePlaylistAndAPathlessPickIsNothingSelected() throws Exception {
        startPlayer();
        pick(Uri.fromFile(song("picked.mp3")));
        Track track = tracks().getItem(0);
        assertEquals(new File(music, "picked.mp3").getAbsolutePath(), track.getPathToTrack());
        // The 2000 ms registered in song is shown as 2 seconds.
        assertEquals(2, track.getDuration());
        // A mailto URI gives no file path, so the playlist is unchanged and a toast is shown
        // instead.
        pick(Uri.parse("mailto:nobody"));
        assertEquals(1, tracks().getCount());
        assertEquals(string(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());

        MediaStoreProvider.data = song("stored.mp3").getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        pick(Uri.parse("content://media/external/audio/media/42"));
        assertEquals(2, tracks().getCount());
        track = tracks().getItem(titles().indexOf("stored.mp3"));
        assertEquals(MediaStoreProvider.data, track.getPathToTrack());
        assertEquals(2, track.getDuration());
        ShadowToast.reset();
        // No provider is registered for the downloads authority, so this pick yields no path
        // either.
        pick(Uri.parse("content://downloads/public_downloads/7"));
        assertEquals(2, tracks().getCount());
        assertEquals(string(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
    }

    /** The media store that a picked content:// URI points into: one row, its DATA column a file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets it before
         * registering the provider.
         */
        static String data;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query, whatever its arguments, gets the same one-row cursor.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {data});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void chooseFolderStartsAtTheRememberedFolderAndWalksIt() throws Exception {
        // Creates Music/sub, so the remembered Music folder has a subfolder to list.
        song("sub/deep.mp3");
        new UserPreferences(RuntimeEnvironment.getApplication()).setStringPreferences("last_folder", music.getPath());
        ActivityController<AcChooseFolder> chooser = Robolectric.buildActivity(AcChooseFolder.class).setup();
        TextView path = (TextView) chooser.get().findViewById(R.id.tvPath);
        ListView list = (ListView) chooser.get().findViewById(R.id.lvChooseFolder);
        assertEquals(music.getPath(), path.getText().toString());
        // Row 0 is the ".." entry, and clicking it moves up one level.
        assertEquals("..", ((File) list.getAdapter().getItem(0)).getName());
        list.performItemClick(null, 0, 0);
        assertEquals(music.getParent(), path.getText().toString());
        int position = 0;
        // Scans the parent's listing for the Music entry, since its row depends on what else is
        // there.
        while (!((File) list.getAdapter().getItem(position)).getName().equals("Music")) {
            position++;
        }
        list.performItemClick(null, position, 0);
        assertEquals(music.getPath(), path.getText().toString());
        // Add folder returns the current path as ac_result_path together with RESULT_OK.
        chooser.get().findViewById(R.id.btnAddFolder).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser.get()).getResultCode());
        assertEquals(music.getPath(), shadowOf(chooser.get()).getResultIntent().getStringExtra("ac_result_path"));

        // A remembered folder that does not exist makes the chooser start at the root of external
        // storage.
        new UserPreferences(RuntimeEnvironment.getApplication()).setStringPreferences("last_folder", "/no/such/folder");
        chooser = Robolectric.buildActivity(AcChooseFolder.class).setup();
        assertEquals(Environment.getExternalStorageDirectory().getPath(),
                ((TextView) chooser.get().findViewById(R.id.tvPath)).getText().toString());
        chooser.get().findViewById(R.id.btnCancel).performClick();
        assertTrue(chooser.get().isFinishing());
        // Cancel finishes the screen with no result intent.
        assertNull(shadowOf(chooser.get()).getResultIntent());
    }

    @Test
    public void addedFolderBringsItsAudioFilesAndIsRemembered() throws Exception {
        song("top.mp3");
        song("sub/deep.mp3");
        // A non-audio file, which the scan must leave out.
        new File(music, "notes.txt").createNewFile();
        startPlayer();
        inDialog(R.id.btnPlaylistAdd, "Add folder");
        Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(AcChooseFolder.class.getName(), chooser.getComponent().getClassName());
        shadowOf(player).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("ac_result_path", music.getPath()));
        // The scan completes after the result has been delivered, so the test polls until both
        // songs have arrived.
        waitFor(() -> tracks().getCount() == 2);
        // The top folder's file comes before the subfolder's.
        assertEquals(List.of("top.mp3", "deep.mp3"), titles());
        // Stored under the same last_folder key that the chooser starts from.
        assertEquals(music.getPath(), new UserPreferences(player).getStringPreference("last_folder"));
    }

    @Test
    public void removeDialogRemovesTheCurrentTrackOrAll() throws Exception {
        startPlayer();
        pickSongs("a.mp3", "b.mp3", "c.mp3");
        tracks().setCurrentPosition(1);
        inDialog(R.id.btnPlaylistRemove, "Remove current track");
        assertEquals(List.of("a.mp3", "c.mp3"), titles());
        // Removing the current track leaves no track current (-1).
        assertEquals(-1, tracks().getCurrentPos());
        // The remove dialog stays open, so its second button is clicked without opening it again.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove all tracks");
        assertEquals(0, tracks().getCount());
    }

    @Test
    public void loadProcessedAsksOnlyWhenThePlaylistHasTracks() throws Exception {
        // The files with the +kk_ prefix in the app folder are what Load processed loads.
        Files.copy(sample.toPath(), new File(appFolder, "+kk_one.mp3").toPath());
        Files.copy(sample.toPath(), new File(appFolder, "+kk_two.mp3").toPath());
        startPlayer();
        inDialog(R.id.btnPlaylistAdd, "Load processed");
        // With an empty playlist the files load at once, without a question.
        assertEquals(2, tracks().getCount());

        ShadowDialog.getLatestDialog().dismiss();
        inDialog(R.id.btnPlaylistAdd, "Load processed");
        // The three answers: neutral leaves the playlist as it is, positive adds the two files
        // again (4 rows), and negative replaces the playlist with them (2 rows) and makes row 0
        // current.
        press(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, tracks().getCount());
        inDialog(R.id.btnPlaylistAdd, "Load processed");
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, tracks().getCount());
        inDialog(R.id.btnPlaylistAdd, "Load processed");
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, tracks().getCount());
        assertEquals(0, tracks().getCurrentPos());
    }

    private CheckBox processButton() {
        return (CheckBox) player.findViewById(R.id.btnProcessTrack);
    }

    /**
     * The processed files in the app folder, found by the +kk_ prefix that every output name
     * starts with.
     */
    private File[] outputs() {
        return appFolder.listFiles((dir, name) -> name.startsWith("+kk_"));
    }

    @Test
    public void processingRemovesTheVoiceIntoTheAppFolder() throws Exception {
        startPlayer();
        processButton().performClick();
        // With no current track the button springs back unchecked and no dialog opens.
        assertFalse(processButton().isChecked());
        assertNull(ShadowDialog.getLatestDialog());

        File input = longSong();
        pick(Uri.fromFile(input));
        tracks().setCurrentPosition(0);
        processButton().performClick();
        assertTrue(processButton().isChecked());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The neutral button hides the progress dialog while the run goes on; clicking the process
        // button again shows it.
        press(progress, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(progress.isShowing());
        processButton().performClick();
        assertTrue(progress.isShowing());
        waitFor(() -> !processButton().isChecked());
        // The progress maximum matches the song's length in seconds: 20, give or take 1.
        assertEquals(20, ((ProgressDialog) progress).getMax(), 1);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Track processed in"));
        File[] outputs = outputs();
        assertEquals(1, outputs.length);
        // The name is +kk_, then the input's name without its extension, then six and four digits,
        // for example +kk_long_123456_1234.mp3.
        assertTrue(outputs[0].getName(), outputs[0].getName().matches("\\+kk_long_\\d{6}_\\d{4}\\.mp3"));
        double[] in = TestMedia.measure(input);
        double[] out = TestMedia.measure(outputs[0]);
        // The output gets the same checks as in the SoundDemo test: equal length, values 1 and 2
        // under 50, and value 3 within 20 per cent.
        assertEquals(in[0], out[0], 0.1);
        assertTrue(out[1] < 50 && out[2] < 50);
        assertEquals(in[3], out[3], in[3] * 0.2);
        // Confirming the completion alert adds the output as the playlist's second row.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(outputs[0].getAbsolutePath(), tracks().getItem(1).getPathToTrack());
    }

    @Test
    public void cancelledProcessingLeavesNoOutput() throws Exception {
        File input = longSong();
        startPlayer();
        pick(Uri.fromFile(input));
        tracks().setCurrentPosition(0);
        processButton().performClick();
        // The output file appears while the run is still going, so its presence shows that the run
        // has started.
        waitFor(() -> outputs().length == 1);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(processButton().isChecked());
        waitFor(() -> string(R.string.processing_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        // The cancelled run's partial file is removed.
        assertEquals(0, outputs().length);
    }

    private PlayerService service() {
        return PlayerService.instance();
    }

    /**
     * The drawable resource that the play/pause button's background was made from, which shows
     * whether the button offers play or pause.
     */
    private int playPauseBackground() {
        return shadowOf(player.findViewById(R.id.btnPlayerPlayPause).getBackground()).getCreatedFromResId();
    }

    @Test
    public void playbackRunsThroughThePlayerService() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the check below can see that the old ones were
        // released.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        startPlayer();
        pickSongs("a.mp3", "b.mp3", "c.mp3");
        // Copied without registering media info, so ShadowMediaPlayer cannot play it.
        File unplayable = new File(music, "d.mp3");
        Files.copy(sample.toPath(), unplayable.toPath());
        pick(Uri.fromFile(unplayable));
        row(0).performClick();
        assertEquals(PlayerService.State.PLAY, service().state);
        assertTrue(service().isPlaying());
        assertEquals(R.drawable.state_player_bt_pause, playPauseBackground());
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID);
        // Playback posts an ongoing notification with the play icon, and pausing swaps the icon.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_status_play, notification.icon);

        player.findViewById(R.id.btnPlayerPlayPause).performClick();
        assertEquals(PlayerService.State.PAUSED, service().state);
        assertEquals(R.drawable.state_player_bt_play, playPauseBackground());
        assertEquals(R.drawable.ic_status_pause, shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID).icon);
        Thread.sleep(1500);
        player.findViewById(R.id.btnPlayerPlayPause).performClick();
        assertTrue(service().isPlaying());

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.sbProgress);
        // Calls the listener directly, as if the user had dragged to 1000 ms, so the elapsed time
        // reads 00:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        assertEquals("00:01", ((TextView) player.findViewById(R.id.tvTimeElapsed)).getText().toString());

        // Paused long enough for a poll to see it, then resumed: the track's end still moves the
        // playlist on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitFor(() -> tracks().getCurrentPos() == 1 && service().isPlaying());

        click(player.getWindow().getDecorView(), "Next");
        assertEquals(2, tracks().getCurrentPos());
        click(player.getWindow().getDecorView(), "Prev");
        assertEquals(1, tracks().getCurrentPos());
        // After Next and Prev, the end moves one row on, even when every poll has woken before
        // the main thread runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Also gives the polling side 2.5 s of real time.
        Thread.sleep(2500);
        waitFor(() -> tracks().getCurrentPos() != 1);
        // The playlist moves exactly one row on from 1, not two, even after Next and Prev.
        assertEquals(2, tracks().getCurrentPos());
        assertTrue(service().isPlaying());
        // every player but the newest has been released
        for (MediaPlayer old : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        }

        // The next row's file can't be played; a good row still plays after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Row 3 is d.mp3, the copy that cannot be played.
        waitFor(() -> tracks().getCurrentPos() == 3);
        assertEquals(string(R.string.wrong_track), ShadowToast.getTextOfLatestToast());
        assertFalse(service().isPlaying());
        row(0).performClick();
        assertTrue(service().isPlaying());
    }

    @Test
    public void optionsAreRememberedAndSortingKeepsTheCurrentTrack() throws Exception {
        startPlayer();
        File b = song("b.mp3");
        File a = song("A.mp3");
        File c = song("c.mp3");
        // Overwrites c with a one-second song, so it is the one track whose duration differs from
        // the others.
        TestMedia.mp3(c, 1);
        for (File file : new File[] {b, a, c}) {
            pick(Uri.fromFile(file));
        }
        // Times are in ms since the epoch: b is oldest, then c, then A, which gives the date order
        // checked below.
        b.setLastModified(1000000000000L);
        a.setLastModified(1200000000000L);
        c.setLastModified(1100000000000L);
        // Makes b current, so the checks below can see it stay current through every sort.
        tracks().setCurrentPosition(0);

        inDialog(R.id.btnPlaylistOptions, "Repeat");
        View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(tracks().isRepeatEnabled());
        click(options, "Shuffle");
        assertTrue(tracks().isShuffleEnabled());
        click(options, "Sort by name");
        // Sort by name first gives c, b, A, and ticking Descending reverses that.
        assertEquals(List.of("c.mp3", "b.mp3", "A.mp3"), titles());
        click(options, "Descending");
        assertEquals(List.of("A.mp3", "b.mp3", "c.mp3"), titles());
        click(options, "Sort by duration");
        assertEquals("c.mp3", titles().get(0));
        click(options, "Sort by date");
        assertEquals(List.of("b.mp3", "c.mp3", "A.mp3"), titles());
        // After every reordering, b is still the current track.
        assertEquals("b.mp3", tracks().getCurrentTrack().getTitle());

        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // The screen is destroyed and rebuilt, so the options must come back from stored
        // preferences.
        controller.pause().stop().destroy();
        startPlayer();
        assertTrue(tracks().isRepeatEnabled());
        assertTrue(tracks().isShuffleEnabled());
        inDialog(R.id.btnPlaylistOptions, "Help");
        options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(((CheckBox) options.findViewById(R.id.cbRepeat)).isChecked());
        assertTrue(((CheckBox) options.findViewById(R.id.cbShuffle)).isChecked());
        // The saved sort choice is restored as the radio group's checked button.
        assertEquals(R.id.rbSortByDate, ((android.widget.RadioGroup) options.findViewById(R.id.rgSortBy)).getCheckedRadioButtonId());
    }

    @Test
    public void expandTogglesThePlayerSection() {
        startPlayer();
        View section = player.findViewById(R.id.laPlayerSection);
        // Each click toggles the player section between gone and visible.
        player.findViewById(R.id.btnPlaylistExpand).performClick();
        assertEquals(View.GONE, section.getVisibility());
        player.findViewById(R.id.btnPlaylistExpand).performClick();
        assertEquals(View.VISIBLE, section.getVisibility());
    }

    @Test
    public void longPressRenamesRemovesAndShowsProperties() throws Exception {
        startPlayer();
        File file = song("old.mp3");
        pick(Uri.fromFile(file));
        row(0).performClick();
        assertTrue(service().isPlaying());

        row(0).performLongClick();
        AlertDialog menu = latestAlert();
        // There are three actions: Rename comes first, index 1 deletes and index 2 shows
        // properties, as used below.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        assertEquals("Rename", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        // Renaming the playing track stops playback first.
        assertFalse(service().isPlaying());
        AlertDialog rename = latestAlert();
        ((EditText) find(rename.getWindow().getDecorView(), "old.mp3")).setText("new");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(music, "new.mp3");
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        assertEquals("new.mp3", tracks().getItem(0).getTitle());

        row(0).performLongClick();
        shadowOf(latestAlert()).clickOnItem(2);
        View properties = latestAlert().getWindow().getDecorView();
        assertEquals(" " + renamed.getAbsolutePath(), ((TextView) properties.findViewById(R.id.tvPathToTrack)).getText().toString());
        // The size text includes the byte count formatted as a double, for example (1234.0 bytes).
        assertTrue(((TextView) properties.findViewById(R.id.tvTrackSize)).getText().toString().contains("(" + (double) renamed.length() + " bytes)"));
        assertEquals(" " + Constants.Format.ddMMyyyy_and_HHmmss.format(new java.util.Date(renamed.lastModified())),
                ((TextView) properties.findViewById(R.id.tvEditedDate)).getText().toString());
        assertEquals("  No", ((TextView) properties.findViewById(R.id.tvReadonly)).getText().toString());
        assertEquals(" No", ((TextView) properties.findViewById(R.id.tvHidden)).getText().toString());

        row(0).performClick();
        row(0).performLongClick();
        shadowOf(latestAlert()).clickOnItem(1);
        assertFalse(service().isPlaying());
        // Confirming deletes the file and its row and shows the deleted_ok toast.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        assertEquals(0, tracks().getCount());
        assertEquals(string(R.string.deleted_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensAndCloses() {
        startPlayer();
        inDialog(R.id.btnPlaylistOptions, "Help");
        Intent help = shadowOf(player).getNextStartedActivity();
        assertEquals(AcHelp.class.getName(), help.getComponent().getClassName());
        // The help screen is built from the recorded intent, and its cancel button finishes it.
        AcHelp screen = Robolectric.buildActivity(AcHelp.class, help).setup().get();
        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void moreAppsOpensTheStore() {
        startPlayer();
        inDialog(R.id.btnPlaylistOptions, "More apps");
        Intent store = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market: URI is what sends the user to the store app.
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void exitAsksThenFinishesAndStopsTheService() throws Exception {
        startPlayer();
        pick(Uri.fromFile(longSong()));
        tracks().setCurrentPosition(0);
        // Starts processing the long song, so that Exit asks its processing question.
        processButton().performClick();
        player.findViewById(R.id.btnPlaylistOptions).performClick();
        View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(options, "Exit");
        assertEquals(string(R.string.are_you_sure_while_processing), shadowOf(latestAlert()).getMessage().toString());
        // Answering no closes the question and the screen stays; the test waits until processing
        // has stopped before trying Exit again.
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> !processButton().isChecked());
        click(options, "Exit");
        assertEquals(string(R.string.are_you_sure), shadowOf(latestAlert()).getMessage().toString());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
        // Leaving through Exit also stops PlayerService.
        assertEquals(PlayerService.class.getName(), shadowOf(player).getNextStoppedService().getComponent().getClassName());
    }
}
