/*
 * Runs the player screen: a playlist backed by TrackList, transport buttons that drive the
 * PlayerService singleton, and a voice-removal step that processes the current track behind a
 * progress dialog. Playback events arrive through the TrackPlayerListener methods and update the
 * seek bar and the play/pause button. Decoding events from the DecoderListener methods are packed
 * into Message objects for the handler, which moves the progress bar and, when processing ends,
 * offers to add the output track to the list. The processingTrack flag is shared by the process
 * button, the progress dialog buttons, the handler and the exit dialog. Playlist file paths are
 * written to a private file in onDestroy and read back in onCreate, and list or sort changes go
 * through updateSortOrder so the current track stays selected after reordering.
 */
package ua.a5.voice.remover.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ua.a5.voice.remover.R;
import ua.a5.voice.remover.asynctasks.LoadFolderFilesTask;
import ua.a5.voice.remover.asynctasks.ProcessTrackTask;
import ua.a5.voice.remover.constants.Constants;
import ua.a5.voice.remover.model.SoundProcessor;
import ua.a5.voice.remover.service.PlayerService;
import ua.a5.voice.remover.soundprocessor.codecmpeg.DecoderListener;
import ua.a5.voice.remover.soundprocessor.utils.AppManager;
import ua.a5.voice.remover.soundprocessor.utils.UserPreferences;
import ua.a5.voice.remover.trackplayer.Track;
import ua.a5.voice.remover.trackplayer.TrackList;
import ua.a5.voice.remover.trackplayer.TrackPlayerListener;
import ua.a5.voice.remover.view.AdsActivity;

/**
 * Serves as click listener for the playlist buttons and as playback listener for PlayerService,
 * and is handed to ProcessTrackTask as its third argument. The public handleX methods take a View,
 * the signature Android requires for methods named in a layout's onClick attribute.
 */
public class AcPlayer extends AdsActivity implements View.OnClickListener, 
                                                     TrackPlayerListener, 
                                                     DecoderListener {

    /**
     * Ids passed to showDialog and onCreateDialog: DIALOG_ID is the processing progress dialog,
     * DIALOG_NOT_PROCESSED only shows a toast, and DIALOG_CHOOSER is the folder-loading spinner.
     */
    private final int DIALOG_ID = 1000;
    private final int DIALOG_NOT_PROCESSED = 1001;
    private final int DIALOG_CHOOSER = 1002;
    
    /**
     * Values of Message.what that onFrameDecoded and onTrackProcessed send and the handler
     * switches on.
     */
    private final int MSG_TYPE_FRAME_DECODED = 2001;
    private final int MSG_TYPE_TRACK_PROCESSED = 2002;
    
    /**
     * Bundle keys under which onTrackProcessed stores the output path and the cancel flag for the
     * handler to read back.
     */
    private final String MSG_BUNDLE_KEY_OUTPUT_TRACK_PATH = "path_to_output_track";
    private final String MSG_BUNDLE_KEY_IS_CANCELLED = "track_processing_cancellation";
    
    /**
     * Created in onCreateDialog for DIALOG_ID and reused across hide and show; its max is the
     * track length in seconds from onTrackLoaded, and its progress is the elapsed seconds.
     */
    private ProgressDialog progressDialog;
    
    /**
     * The playlist dialog last built by createPlayListDialog; handleAddFile, handleAddFolder and
     * handleExit dismiss whatever this field holds, which is the most recently opened one.
     */
    private Dialog dialog;
    
    /**
     * Same object as this, kept so anonymous classes and dialog builders can use the activity as a
     * Context.
     */
    private Activity activity;
    
    private TrackList trackList;
    
    /**
     * Spinner shown while LoadFolderFilesTask reads a chosen folder; either of that task's
     * callbacks dismisses it.
     */
    private ProgressDialog progressChooser;
    /**
     * Null until the options dialog is first opened; updateSortOrder does nothing while it is
     * null.
     */
    private RadioGroup rgSort;
    private ListView listView;
    private SeekBar seekBar;
    /**
     * Built during field initialisation with the activity as its context, before onCreate runs.
     */
    private UserPreferences userPreferences = new UserPreferences(this);
    /**
     * True from the moment a ProcessTrackTask is started until the handler receives the processed
     * message or the user presses Cancel. It decides whether the process button starts a task or
     * re-shows the progress dialog, and it picks the exit message.
     */
    private boolean processingTrack = false; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_player);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        activity = this;

        findViewById(R.id.btnPlaylistExpand).setOnClickListener(this);
        findViewById(R.id.btnPlaylistAdd).setOnClickListener(this);
        findViewById(R.id.btnPlaylistRemove).setOnClickListener(this);
        findViewById(R.id.btnPlaylistOptions).setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.sbProgress);
        listView = (ListView) findViewById(R.id.lvPlaylist);
        // The adapter starts with an empty list; restoreTrackList fills it at the end of onCreate,
        // once the list view is wired.
        trackList = new TrackList(this, R.layout.list_item, new ArrayList<Track>());
        trackList.setListView(listView);
        listView.setAdapter(trackList);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by updateSeekBar also fires this
                // callback with fromUser false and must not seek back into the player. Seeking
                // happens only while playing, so dragging during a paused track moves the bar but
                // not the playback position.
                if (fromUser) {
                    PlayerService service = PlayerService.instance();
                    if (service != null) {
                        if (service.isPlaying()) {
                            service.seekTo(progress);
                            // The labels are refreshed at once instead of waiting for the next
                            // position callback.
                            updateSeekBar(progress, service.getDuration());
                        }
                    }
                }
            }
        });

        // When no service exists yet, it is only started here and the activity is not registered
        // as its listener; handleButtonPlayerPlayPause adds the listener on the first press.
        if (PlayerService.instance() == null) {
            startService(new Intent(this, PlayerService.class));
        } else {
            // A recreated screen takes the running service's events over from the destroyed one.
            PlayerService.instance().addPlayerListener(this);
        }
        
        // Runs after the adapter is attached, so restored tracks appear straight away.
        restoreTrackList();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The playlist is written each time the activity is destroyed, and the next onCreate reads
        // it back.
        saveState();
    }
    
    @SuppressWarnings("unchecked")
    private void restoreTrackList() {
        try {
            FileInputStream fis = openFileInput("VoiceRemoverSaver");
            ObjectInputStream ois = new ObjectInputStream(fis);
            ArrayList<String> savedPaths = (ArrayList<String>)ois.readObject();
            if (savedPaths != null && savedPaths.size() != 0) {
                for (String restorePath : savedPaths) {
                    File f = new File(restorePath);
                    if (f.exists()){
                        Track t = new Track(f);
                        trackList.addTrack(t);
                    }
                }
            }
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes any earlier copy, creates the file again and writes the absolute paths of tracks
     * whose files still exist, in current list order, as one serialized ArrayList<String>. If
     * createNewFile returns false nothing is written; any exception is only logged.
     */
    private void saveState() {
        File saveFile = getFileStreamPath("VoiceRemoverSaver");
        if (saveFile.exists()) {
            saveFile.delete();
        }
        try {
            boolean flag = true;
            if (!saveFile.exists()) {
               flag = saveFile.createNewFile();
            }
            if (flag) {
                FileOutputStream fos = openFileOutput("VoiceRemoverSaver", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                ArrayList<String> paths = new ArrayList<String>();
                for (Track t : trackList.getTracks()) {
                    if (t.getFile().exists()){
                        paths.add(t.getFile().getAbsolutePath());
                    }
                }
                oos.writeObject(paths);
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the saved sort order on every return to the screen; rgSort is null until the
        // options dialog has been opened, so earlier resumes sort nothing.
        updateSortOrder(rgSort);
        Log.d("##", "onResume() : updateSortOrder");
    }
    

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnPlaylistExpand:
            // Toggles the player section: a visible section is hidden with the hide animation, and
            // any other state is made visible with the show animation.
            int visibility = findViewById(R.id.laPlayerSection).getVisibility();
            Animation menuAnimation;
            if (visibility == View.VISIBLE) {
                menuAnimation = AnimationUtils.loadAnimation(this, R.anim.hide);
            } else {
                menuAnimation = AnimationUtils.loadAnimation(this, R.anim.show);
            }
            findViewById(R.id.laPlayerSection).setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            findViewById(R.id.laPlayerSection).setAnimation(menuAnimation);
            break;
        case R.id.btnPlaylistAdd:
            // Each playlist button opens the same kind of dialog with a different layout; only the
            // options layout gets extra wiring.
            createPlayListDialog(R.layout.alert_palylist_add);
            break;
        case R.id.btnPlaylistRemove:
            createPlayListDialog(R.layout.alert_playlist_remove);
            break;
        case R.id.btnPlaylistOptions:
            createPlayListDialog(R.layout.alert_playlist_options);
            break;
        }
    }

    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    private void createPlayListDialog(int layout) {
        // Builds a new untitled, non-cancelable Dialog each time and stores it in the dialog
        // field, so only the layout's Cancel button or one of the handlers closes it.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View dialogLayout = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
        
        // The decor view's current size sets the dialog's dimensions below.
        View decorView = activity.getWindow().getDecorView();
        
        dialogLayout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        
        if (layout == R.layout.alert_playlist_options) {
            LinearLayout optionsScrollArea = (LinearLayout) dialogLayout.findViewById(R.id.optionsScrollArea);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            // The scroll area takes two thirds of the window height, using integer division: a
            // 1200-pixel decor gives 1200 - 400 = 800, and a 1000-pixel one gives 1000 - 333 =
            // 667.
            llParams.height = decorView.getHeight() - decorView.getHeight() / 3;
            optionsScrollArea.setLayoutParams(llParams);
            Log.d("params", "" + llParams.height);
            
            CheckBox cbRepeat = (CheckBox) dialogLayout.findViewById(R.id.cbRepeat);
            // Check states are loaded before the listeners are attached, so restoring the saved
            // values does not write them back or touch the track list; the radio group and toggle
            // below follow the same order.
            cbRepeat.setChecked(userPreferences.getBooleanPreference(Constants.Prefs.IS_REPEAT));
            
            CheckBox cbShuffle = (CheckBox) dialogLayout.findViewById(R.id.cbShuffle);
            cbShuffle.setChecked(userPreferences.getBooleanPreference(Constants.Prefs.IS_SHUFFLE));
            
            cbRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    userPreferences.setBooleanPreferences(Constants.Prefs.IS_REPEAT, isChecked);
                    // Each toggle both persists the choice and applies it to the live TrackList.
                    trackList.setRepeat(isChecked);
                }
            });
            
            cbShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    userPreferences.setBooleanPreferences(Constants.Prefs.IS_SHUFFLE, isChecked);
                    trackList.setShuffle(isChecked);
                }
            });
            
            // The field is replaced with this dialog's group, so later calls to updateSortOrder
            // read the newest selection.
            rgSort = (RadioGroup) dialogLayout.findViewById(R.id.rgSortBy);
            rgSort.check(userPreferences.getIntPreference(Constants.Prefs.SORT_BY_FIELD_ID));
            rgSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateSortOrder(group);
                }
            });
            ToggleButton tbSortOrder = (ToggleButton) dialogLayout.findViewById(R.id.tbSortOrder);
            // A checked toggle means ascending, matching the SORT_ORDER_ASC preference.
            tbSortOrder.setChecked(isOrderAsc());
            tbSortOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    userPreferences.setBooleanPreferences(Constants.Prefs.SORT_ORDER_ASC, isChecked);
                    // The preference is stored first because the comparators in updateSortOrder
                    // read it on each comparison.
                    updateSortOrder(rgSort);
                }
            });
        }
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Dialog width leaves a 50-pixel margin: a 720-pixel decor gives 670.
        params.width = decorView.getWidth() - 50;
        dialog.setContentView(dialogLayout, params);
        dialog.show();
    }

    /**
     * Re-creates userPreferences if it is null, then returns the saved ascending flag. It is
     * called inside each comparator, so every comparison reads the preference.
     */
    private boolean isOrderAsc() {
        if (userPreferences == null) {
            userPreferences = new UserPreferences(this);
        }
        return userPreferences.getBooleanPreference(Constants.Prefs.SORT_ORDER_ASC);
    }

    /**
     * Stores the checked radio id as the sort field, then sorts the list from trackList.getTracks
     * in place by case-insensitive title, duration or last-modified date, in the saved direction.
     * It then finds the previously current track's new index and makes it current again, so the
     * selection follows the track rather than its old slot. A null group does nothing. An id
     * matching no case leaves the order unchanged but still resets the position and refreshes the
     * adapter.
     */
    private void updateSortOrder(RadioGroup radioGroup) {
        if (radioGroup != null) {
            int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
            userPreferences.setIntPreferences(Constants.Prefs.SORT_BY_FIELD_ID, checkedRadioButtonId);
            Track currentTrack = trackList.getCurrentTrack();
            switch (checkedRadioButtonId) {
            case R.id.rbSortByName:
                Collections.sort(trackList.getTracks(), new Comparator<Track>() {

                    @Override
                    public int compare(Track t1, Track t2) {
                        if (isOrderAsc()) {
                            return t1.getTitle().toLowerCase().compareTo(t2.getTitle().toLowerCase());
                        } else {
                            return t2.getTitle().toLowerCase().compareTo(t1.getTitle().toLowerCase());
                        }
                    }
                });
                break;
            case R.id.rbSortByDuration:
                Collections.sort(trackList.getTracks(), new Comparator<Track>() {

                    @Override
                    public int compare(Track t1, Track t2) {
                        if (isOrderAsc()) {
                            // Difference of durations: 180 and 240 give -60 in ascending order,
                            // placing the shorter first, and 60 in descending order.
                            return t1.getDuration() - t2.getDuration();
                        } else {
                            return t2.getDuration() - t1.getDuration();
                        }
                    }
                });
                break;
            case R.id.rbSortByDate:
                Collections.sort(trackList.getTracks(), new Comparator<Track>() {

                    @Override
                    public int compare(Track t1, Track t2) {
                        if (isOrderAsc()) {
                            return t1.getLastModifiedDate().compareTo(t2.getLastModifiedDate());
                        } else {
                            return t2.getLastModifiedDate().compareTo(t1.getLastModifiedDate());
                        }
                    }
                });
                break;
            }
            // If the current track was at index 0 and sorting moved it to index 3, newPos is 3 and
            // the list keeps pointing at it.
            int newPos = trackList.getPosition(currentTrack);
            trackList.setCurrentPosition(newPos);
            trackList.notifyDataSetChanged();
        }
    }

    /**
     * Asks any app handling ACTION_GET_CONTENT for an openable audio item; the result arrives in
     * onActivityResult under AC_RESULT_SELECT_FILE.
     */
    public void handleAddFile(View view) {
        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooserIntent.setType(Constants.Intent.TYPE_AUDIO_STAR);
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(chooserIntent,
                               getResources().getString(R.string.select_file)),
                               Constants.Intent.AC_RESULT_SELECT_FILE);
        // Closes the add dialog held in the dialog field once the picker is launched.
        dialog.dismiss();
    }

    /**
     * Opens the folder chooser; the chosen path comes back in onActivityResult under
     * AC_RESULT_SELECTED_DIR.
     */
    public void handleAddFolder(View view) {
        Intent intent = new Intent(this, AcChooseFolder.class);
        startActivityForResult(intent, Constants.Intent.AC_RESULT_SELECTED_DIR);
        dialog.dismiss();
    }
    
    public void handleRemoveCurrentTrack(View view) {
        trackList.removeCurrentTrack();
    }
    
    public void handleRemoveAllTracks(View view) {
        trackList.removeAllTracks();
    }
    
    /**
     * Turns every file in the app folder stored in AppManager into a Track, without filtering by
     * type. With an empty playlist the tracks are added directly. Otherwise a dialog offers Yes to
     * append, No to replace the list and select the first track, or Cancel to keep the list as it
     * is. A missing or empty folder does nothing.
     */
    public void handleLoadProcessed(View view) {
        final ArrayList<Track> trackItems = new ArrayList<Track>();
        File appFolder = (File) AppManager.getInstance().getStoredObject(AppManager.APP_FOLDER);
        if ((appFolder != null) && appFolder.exists()) {
            File[] files = appFolder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    Track track = new Track(file);
                    trackItems.add(track);
                }
                if (!trackList.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.alert_dialog));
                     
                    builder.setTitle(R.string.loading);
                    builder.setMessage(R.string.add_to_current_list);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    trackList.addTracks(trackItems);
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    trackList.removeAllTracks();
                                    trackList.addTracks(trackItems);
                                    if (!trackList.isEmpty()) {
                                        trackList.setCurrentPosition(0);
                                    }
                                    dialog.dismiss();
                                }
                            });
                    builder.setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    trackList.addTracks(trackItems);
                }
            }
        }
    }

    /**
     * When idle, shows the progress dialog and starts ProcessTrackTask on the current track, with
     * this activity as third argument; progress then arrives through onTrackLoaded, onFrameDecoded
     * and onTrackProcessed. With no current track nothing starts, processingTrack stays false and
     * the button ends up unchecked. While a task runs, the button instead re-shows the hidden
     * progress dialog.
     */
    public void handleProcessTrack(View view) {
        if (!processingTrack) {
            final Track track = trackList.getCurrentTrack();
            if (track != null) {
                // On first use showDialog goes through onCreateDialog, which builds progressDialog
                // with the current track's title. The handler removes the dialog afterwards, so
                // the next run builds it again with the next title.
                showDialog(DIALOG_ID);
                new ProcessTrackTask(track, new ProcessTrackTask.Callback() {

                    @Override
                    public void onSuccess(String message) {
                        // These callbacks only log; the screen reacts to the DecoderListener
                        // methods instead.
                        Log.e("##", "KK success: " + message);
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("##", "KK error: " + message);

                    }
                }, this).execute();
                processingTrack = true;
            }
        } else {
            // "Do in background" hides the dialog and then dismisses it, leaving it invisible: the
            // first show() adds it back still hidden, the second makes it visible.
            progressDialog.show();
            progressDialog.show();
        }
        ((CheckBox)findViewById(R.id.btnProcessTrack)).setChecked(processingTrack);
    }
    
    public void handleHelp(View view) {
        startActivity(new Intent(this, AcHelp.class));
    }
    
    public void handleMore(View view) {
    	showMoreApps();
    }
    
    /**
     * Asks for confirmation, with a different message while a track is being processed. Yes closes
     * the alert and the playlist dialog, finishes the activity and stops PlayerService, so
     * playback ends with the screen; No only closes the alert.
     */
    public void handleExit(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.exit);
        builder.setIcon(R.drawable.new_ic_exit_);
        String dialogMessage;
        if (processingTrack) {
            dialogMessage = getResources().getString(R.string.are_you_sure_while_processing);
        } else {
            dialogMessage = getResources().getString(R.string.are_you_sure);
        }
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                dialog.dismiss();
                finish();
                stopService(new Intent(AcPlayer.this, PlayerService.class));
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
    
    public void handleButtonPlayerPrev(View v) {
        // Asks TrackList for the previous track and hands it to the service to play.
        PlayerService.instance().play(trackList.getPrevTrack());
    }

    public void handleButtonPlayerPlayPause(View v) {
        // The listener is added here when onCreate had to start the service and so could not
        // register with it.
        if (!PlayerService.instance().hasListener())
            PlayerService.instance().addPlayerListener(this);

        PlayerService service = PlayerService.instance();
        // PLAY pauses, PAUSED resumes, and STOPPED starts the current track if there is one; any
        // other state is ignored.
        switch (service.state) {
            case PLAY :
                service.pause();
                break;
            case PAUSED :
                service.unpause();
                break;
            case STOPPED :
                Track track = trackList.getCurrentTrack();
                if (track != null)
                    service.play(track);
                break;
            default :
                break;
        }
    }

    public void handleButtonPlayerNext(View v) {
        // Does nothing while no service instance exists; otherwise plays the track that TrackList
        // returns as next.
        if (PlayerService.instance() != null)
            PlayerService.instance().play(trackList.getNextTrack());
    }

    /**
     * The request codes are the ones used by handleAddFile and handleAddFolder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case Constants.Intent.AC_RESULT_SELECT_FILE: {
            // A Track built from the returned Uri whose path is null is rejected with a toast.
            // Otherwise it is added and the list re-sorted, so the new track lands in the saved
            // order.
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                Track track = new Track(this, uri);
                if (track.getPathToTrack() == null) {
                    Toast.makeText(this, getResources().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
                } else {
                    trackList.addTrack(track);
                    updateSortOrder(rgSort);
                }
            }
            break;
        }
        case Constants.Intent.AC_RESULT_SELECTED_DIR: {
            if (resultCode == RESULT_OK) {
                // The chosen folder comes back as a string extra.
                final String path = data.getStringExtra(Constants.Intent.AC_RESULT_PATH);
                Log.d("##", "last path: " + path);
                // Called directly rather than through showDialog, so the DIALOG_CHOOSER case shows
                // the spinner itself; both callbacks dismiss it and remove the dialog id.
                onCreateDialog(DIALOG_CHOOSER);
                new LoadFolderFilesTask(new File(path), new LoadFolderFilesTask.Callback() {

                    @Override
                    public void onSuccess(List<File> loadedFiles) {
                        // Loads the folder's files into the list with false as second argument,
                        // then saves the folder as the last one used.
                        trackList.loadTracks(loadedFiles, false);
                        
                        Log.d("##", "Folder files loaded ok");

                        UserPreferences preferences = new UserPreferences(AcPlayer.this);
                        preferences.setStringPreferences(Constants.Prefs.LAST_FOLDER, path);

                        // Re-sorted before the spinner is dismissed, so the loaded tracks appear
                        // in the saved order.
                        updateSortOrder(rgSort);
                        progressChooser.dismiss();
                        removeDialog(DIALOG_CHOOSER);
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("##", message);
                        progressChooser.dismiss();
                        removeDialog(DIALOG_CHOOSER);
                    }
                }).execute();
            }
            break;
        }
        }
    }

    @Override
    public void onPlayTrack(Track track) {
        // The seek bar range equals the track duration from the service, so bar progress, seekTo
        // and the position callbacks share one unit.
        seekBar.setMax(PlayerService.instance().getDuration());
        adjustPlayPauseButtonSize(R.drawable.state_player_bt_pause, R.drawable.state_player_bt_pause_large);
    }

    @Override
    public void onPauseTrack(Track track) {
        adjustPlayPauseButtonSize(R.drawable.state_player_bt_play, R.drawable.state_player_bt_play_large);
    }

    @Override
    public void onStopTrack(Track track) {
        Log.d("##", "onStopTrack");
        // Resets the bar and both time labels to zero.
        updateSeekBar(0, 0);
        adjustPlayPauseButtonSize(R.drawable.state_player_bt_play, R.drawable.state_player_bt_play_large);
    }

    /**
     * Uses the large drawable on tablets and the small one otherwise; callers pass either the play
     * pair or the pause pair.
     */
    private void adjustPlayPauseButtonSize(int stateSmallResId, int stateLargeResId) {
        boolean isTablet = AppManager.isTablet(this);
        if (isTablet) {
            findViewById(R.id.btnPlayerPlayPause).setBackgroundResource(stateLargeResId);
        } else {
            findViewById(R.id.btnPlayerPlayPause).setBackgroundResource(stateSmallResId);
        }
    }

    @Override
    public void onCurrentPositionChanged(final int currentPosition, final int duration) {
        // Position callbacks are posted to the UI thread because views may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSeekBar(currentPosition, duration);
            }
        });
    }

    @Override
    public void onPlaybackComplete() {
        // The condition reduces to repeat enabled or current track not last. With repeat off,
        // finishing the last track stops there; in every other case the bar is reset and the next
        // track starts.
        if (trackList.isRepeatEnabled() || (!trackList.isRepeatEnabled() && !trackList.isCurrentTrackLast())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSeekBar(0, 0);
                    Log.d("##", "onPlaybackComplete(): updateSeekBar(0, 0)");
                    handleButtonPlayerNext(null);
                }
            });
        }
    }

    /**
     * Sets the bar and formats elapsed and remaining time by treating the values as milliseconds
     * in a Date. Position 65000 with duration 200000 formats Date(65000) as elapsed time and
     * Date(135000), prefixed with a minus sign, as remaining time.
     */
    private void updateSeekBar(int currentPosition, int duration) {
        seekBar.setProgress(currentPosition);
        String elapsedTime = Constants.Format.mm_ss.format(new Date(currentPosition));
        String leftTime = Constants.Format.mm_ss.format(new Date(duration - currentPosition));

        TextView textElapsedTime = ((TextView) findViewById(R.id.tvTimeElapsed));
        TextView textLeftTime = ((TextView) findViewById(R.id.tvTimeLeft));

        textElapsedTime.setText(elapsedTime);
        textLeftTime.setText("-" + leftTime);
    }
    
    /**
     * Created during construction of the activity, on the main thread, so the decoder events
     * posted from onFrameDecoded and onTrackProcessed are handled where the dialog and views can
     * be changed.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TYPE_FRAME_DECODED:
                // arg1 carries elapsed seconds, measured against the max set in onTrackLoaded.
                progressDialog.setProgress(msg.arg1);
                break;
            case MSG_TYPE_TRACK_PROCESSED:
                processingTrack = false;
                ((CheckBox)findViewById(R.id.btnProcessTrack)).setChecked(processingTrack);
                
                // Dismissed and removed so the next showDialog(DIALOG_ID) rebuilds the dialog for
                // the track that is current then.
                dismissDialog(DIALOG_ID);
                removeDialog(DIALOG_ID);
                progressDialog.setProgress(0);
                
                Date date = new Date();
                // msg.obj is the processing time as a Long, treated as milliseconds for
                // formatting.
                date.setTime(((Long) msg.obj).longValue());
                
                String message = getString(R.string.track_processed_in, Constants.Format.mmss.format(date));
                
                // A cancelled run replaces the time message with the cancel message and offers
                // nothing. A finished run asks whether to add the output file as a new Track,
                // passing -1 for no icon.
                if (msg.getData().getBoolean(MSG_BUNDLE_KEY_IS_CANCELLED)) {
                    message = getString(R.string.processing_cancelled); 
                } else {
                    String pathToOutput = msg.getData().getString(MSG_BUNDLE_KEY_OUTPUT_TRACK_PATH);
                    Track track = new Track(pathToOutput);
                    AlertDialog dialog = getAskDialog(R.string.track_processed, 
                                                      R.string.do_you_want_add_track,
                                                      -1, track);
                    dialog.show();
                }
                Toast.makeText(AcPlayer.this, message, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    @Override
    public void onFrameDecoded(int elapsedSeconds, int remainedSeconds) {
        // Only the elapsed seconds travel in the message; the remaining seconds are just logged.
        Message msg = handler.obtainMessage(MSG_TYPE_FRAME_DECODED, elapsedSeconds, 0);
        handler.sendMessage(msg);
        Log.d("##", "onFrameDecoded: elapsed=" + elapsedSeconds + "; remained=" + remainedSeconds);
    }

    @Override
    public void onTrackProcessed(long processingTime, String pathToOutputTrack, boolean isCancelled) {
        // The processing time goes in obj, and the path and cancel flag go in the data bundle that
        // the handler reads back.
        Message msg = handler.obtainMessage(MSG_TYPE_TRACK_PROCESSED, Long.valueOf(processingTime));
        Bundle bundle = new Bundle();
        bundle.putString(MSG_BUNDLE_KEY_OUTPUT_TRACK_PATH, pathToOutputTrack);
        bundle.putBoolean(MSG_BUNDLE_KEY_IS_CANCELLED, isCancelled);
        msg.setData(bundle);
        handler.sendMessage(msg);
        Log.d("##", "onTrackProcessed: time=" + processingTime + "; path=" + pathToOutputTrack);
    }
    
    @Override
    public void onTrackLoaded(int trackSizeSec) {
        // Sets the progress range in seconds, the same unit as the elapsed seconds from
        // onFrameDecoded.
        progressDialog.setMax(trackSizeSec);
        Log.d("##", "onTrackLoaded: size=" + trackSizeSec + " sec");
    }

    @Override
    public void onProcessingCancelled() {
        // Only logs; the progress dialog's Cancel button and the handler reset the flag and the
        // button.
        Log.d("##", "onProcessingCancelled");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final String end = "...";
        switch (id) {
        case DIALOG_NOT_PROCESSED:
            Toast.makeText(this, getResources().getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
            break;
        case DIALOG_ID:
            final Track track = trackList.getCurrentTrack();
            if (track != null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                String processing = getString(R.string.processing);
                progressDialog.setMessage(processing + " \"" + track.getTitle() + "\"");
                progressDialog.setCancelable(false);
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel stops the SoundProcessor singleton and clears the flag at once,
						// without waiting for the handler.
						SoundProcessor.getInstance().cancel();
	                    processingTrack = false;
	                    ((CheckBox)findViewById(R.id.btnProcessTrack)).setChecked(processingTrack);
	                    dialog.dismiss();
					}
				});
                progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, activity.getString(R.string.do_in_background), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do in background only hides the dialog; the task keeps running, and the
						// process button re-shows it.
						progressDialog.hide();
					}
				});
                dialog = progressDialog;
            } else {
                showDialog(DIALOG_NOT_PROCESSED);
            }
            break;
        case DIALOG_CHOOSER:
            progressChooser = new ProgressDialog(this);
            // The message is the loading string followed by three dots.
            progressChooser.setMessage(getString(R.string.loading) + end);
            progressChooser.show();
            dialog = progressChooser;
            break;
        }
        return dialog;
    }
    
    /**
     * Builds a non-cancelable yes/no alert: Yes adds the given track and re-sorts the list, and No
     * only closes it. An iconId of -1 means no icon.
     */
    private AlertDialog getAskDialog(int titleId, int messageId, int iconId, final Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.alert_dialog));
        builder.setTitle(titleId);
        if (iconId != -1) {
            builder.setIcon(iconId);
        }
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				trackList.addTrack(track);
				updateSortOrder(rgSort);
				dialog.dismiss();
			}
		});
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        builder.setCancelable(false);
        return builder.create();
    }
    
    @Override
    public void onBackPressed() {
        // Back key is ignored; the app is closed through the exit dialog
    }
    
}
