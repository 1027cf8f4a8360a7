/*
 * Builds the track dialogs opened from the list: a long-press action menu and the rename, remove
 * and properties dialogs it leads to. Each builder reads its activity from the adapter, which must
 * be a TrackList, and also takes the list of tracks and the chosen track. Picking rename or remove
 * in the menu first stops the player service if one is running, then shows the matching dialog.
 * Properties builds and shows its own dialog on the spot. Rename and remove change the file on
 * disk and notify the adapter so the list redraws.
 */
package ua.a5.voice.remover.soundprocessor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ua.a5.voice.remover.R;
import ua.a5.voice.remover.constants.Constants;
import ua.a5.voice.remover.service.PlayerService;
import ua.a5.voice.remover.trackplayer.Track;
import ua.a5.voice.remover.trackplayer.TrackList;
import ua.a5.voice.remover.view.adapters.OnLongClickAdapter;

/**
 * Holds only static builders; being abstract, it cannot be instantiated directly.
 */
public abstract class AlertDialogFactory {

    /**
     * Builds an unshown menu dialog whose rows come from the three action labels. The index of the
     * tapped row picks the action, so the order of the labels array and the case numbers must
     * match. Cancel only dismisses it.
     */
    public static AlertDialog getActionsAlertDialog(final ArrayAdapter<Track> tracksAdapter, final ArrayList<Track> tracks, final Track track) {
        // Throws ClassCastException unless the adapter is a TrackList; the activity supplies
        // strings, layout inflation and the dialog builder.
        final Activity activity = ((TrackList) tracksAdapter).getActivity();
        String[] actions = {activity.getString(R.string.rename), activity.getString(R.string.remove), activity.getString(R.string.properties)};
        ArrayAdapter<String> adapter = new OnLongClickAdapter(activity, R.layout.alert_onlong_click, actions);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.select_action, track.getTitle()));
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The list click closes the menu and passes the row index: 0 rename, 1 remove, 2
        // properties; any other index does nothing.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        // Playback stops before the rename dialog opens, whatever the user then
                        // does in it; with no service instance there is nothing to stop.
                        if (PlayerService.instance() != null)
                            PlayerService.instance().stop();
                        getRenameAlertDialog(tracksAdapter, tracks, track).show();
                        break;
                    case 1:
                        // As for rename, playback stops even if the removal is then declined.
                        if (PlayerService.instance() != null)
                            PlayerService.instance().stop();
                        getRemoveAlertDialog(tracksAdapter, tracks, track).show();
                        break;
                    case 2:
                        // The properties dialog is built fresh on each pick from the track's
                        // current file, so an earlier rename shows the new path.
                        AlertDialog.Builder builderProperties = new AlertDialog.Builder(activity);
                        builderProperties.setIcon(R.drawable.new_ic_properties);
                        builderProperties.setTitle(track.getTitle());
                        // Inflated with no parent; setView attaches it below. The size line shows
                        // megabytes rounded to two places and the raw byte count, both as doubles:
                        // 1,572,864 bytes gives 1.5 and 1572864.0.
                        final View diaView = activity.getLayoutInflater().inflate(R.layout.ad_track_properties, null);
                        ((TextView) diaView.findViewById(R.id.tvPathToTrack)).setText(" " + track.getPathToTrack());
                        ((TextView) diaView.findViewById(R.id.tvTrackSize)).setText(" " + activity.getString(R.string.size_value, Double.toString(track.size(Track.MEGABYTE)), Double.toString(track.size(Track.BYTE))));
                        // The last-modified time is read from the file when the dialog opens.
                        String date = Constants.Format.ddMMyyyy_and_HHmmss.format(track.getLastModifiedDate());
                        ((TextView) diaView.findViewById(R.id.tvEditedDate)).setText(" " + date);
                        String content;
                        // Read-only means readable but not writable, as Track defines it; yes or
                        // no comes from the string resources.
                        if (track.isReadonly()) {
                            content = " " + activity.getString(R.string.yes);
                        } else {
                            content = " " + activity.getString(R.string.no);
                        }
                        ((TextView) diaView.findViewById(R.id.tvReadonly)).setText(" " + content);
                        if (track.isHidden()) {
                            content = activity.getString(R.string.yes);
                        } else {
                            content = activity.getString(R.string.no);
                        }
                        ((TextView) diaView.findViewById(R.id.tvHidden)).setText(" " + content);
                        builderProperties.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Not cancelable: back or a tap outside does not close it, only OK does.
                        builderProperties.setCancelable(false);
                        builderProperties.setView(diaView);
                        builderProperties.create().show();
                        break;
                    default:
                        break;
                }
            }
        });
        // Returned unshown; the caller shows it.
        return builder.create();
    }

    /**
     * Builds an unshown dialog with a text field prefilled with the current title; confirming
     * renames the file inside the track's folder.
     */
    public static AlertDialog getRenameAlertDialog(final ArrayAdapter<Track> tracksAdapter, final ArrayList<Track> tracks, final Track track) {
        final Activity activity = ((TrackList) tracksAdapter).getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.renaming);
        builder.setMessage(activity.getString(R.string.old_name_input_new, track.getTitle()));
        final EditText etNewName = new EditText(activity);
        etNewName.setHint(activity.getString(R.string.hint_new_name));
        etNewName.setText(track.getTitle());
        builder.setView(etNewName);
        builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String newTrackName;
                String newTrackNameInput = etNewName.getText().toString();
                // The MP3 constant is appended unless the input already ends with it, so typing
                // the name with or without it gives the same file name. The match is
                // case-sensitive, and an empty field becomes a name made of the constant alone.
                if (!newTrackNameInput.endsWith(Constants.FileSystem.MP3)) {
                    newTrackName = newTrackNameInput + Constants.FileSystem.MP3;
                } else {
                    newTrackName = newTrackNameInput;
                }
                // The track only points at the new file if the file was renamed. The list is
                // refreshed either way.
                boolean renamed = track.rename(newTrackName);
                // The toast reports the rename result; the log lines after it show the track's
                // state afterwards.
                Toast.makeText(activity, renamed ? R.string.renamed_ok : R.string.renamed_fail, Toast.LENGTH_LONG).show();
                Log.d("##", "Track new name: " + track.getTitle());
                Log.d("##", "Track file path: " + track.getFile().getAbsolutePath());
                Log.d("##", "Track new path: " + track.getPathToTrack());
                tracksAdapter.notifyDataSetChanged();
            }
        });
        // Cancel leaves the file and the track unchanged.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Builds an unshown yes/no dialog. TrackList passes its own backing list here, so removing
     * from it removes the row.
     */
    public static AlertDialog getRemoveAlertDialog(final ArrayAdapter<Track> tracksAdapter, final ArrayList<Track> processedList, final Track track) {
        final Activity activity = ((TrackList) tracksAdapter).getActivity();
        AlertDialog.Builder builderRemove = new AlertDialog.Builder(activity);
        builderRemove.setTitle(R.string.removing);
        builderRemove.setMessage(R.string.are_you_sure);
        builderRemove.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List.remove(Object) matches by equals, which Track does not override, so only
                // this exact instance is removed, and only its first occurrence.
                processedList.remove(track);
                ((TrackList) tracksAdapter).clearOrderHistory();
                // The row and the shuffle history go before the delete, so the row is gone even
                // when the delete fails; the toast then reports the failure.
                tracksAdapter.notifyDataSetChanged();
                // File.delete reports failure by returning false, not by throwing.
                boolean deleted = track.getFile().delete();
                Log.d("##", "Track deleted: " + deleted);
                String toastMsg = deleted ? activity.getString(R.string.deleted_ok) : activity.getString(R.string.deleted_fail);
                Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
            }
        });
        builderRemove.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining leaves both the list and the file untouched.
                dialogInterface.cancel();
            }
        });
        return builderRemove.create();
    }
}
