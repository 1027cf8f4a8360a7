/*
 * Adapts a list of tracks to a ListView and keeps the player's place in it: the current position,
 * the shuffle and repeat flags, and a history of positions moved to. Next and previous step
 * through the list; in shuffle mode next picks at random and previous walks back through the
 * history. Each move calls the listener, which by default is the list itself, so rows redraw and
 * the current one scrolls to mid-list. A tap makes a row current and hands it to the player
 * activity's play/pause handler, and a long press opens the actions dialog. Adding, loading and
 * removing tracks also fire updates, and removing clears the history.
 */
package ua.a5.voice.remover.trackplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import ua.a5.voice.remover.R;
import ua.a5.voice.remover.constants.Constants;
import ua.a5.voice.remover.service.PlayerService;
import ua.a5.voice.remover.soundprocessor.utils.AlertDialogFactory;
import ua.a5.voice.remover.soundprocessor.utils.UserPreferences;
import ua.a5.voice.remover.view.activity.AcPlayer;

public class TrackList extends ArrayAdapter<Track> implements TrackListListener, Serializable {

    public static final int WHITE = Color.WHITE;
    /**
     * Highlight colour for the current row; all other rows are WHITE.
     */
    public static final int BLUE = Color.parseColor("#609cff");
    /**
     * -1 means no current track; otherwise an index into tracks.
     */
    private int currentPos = -1;
    private boolean isShuffleEnabled = false;
    private boolean isRepeatEnabled = false;
    /**
     * Backing list for the adapter methods here: the constructor copies the given list, and
     * getCount, getItem and getPosition read this copy rather than the superclass storage. The
     * actions dialog gets this same list and removes from it.
     */
    private ArrayList<Track> tracks;

    /**
     * Positions moved to by getNextTrack, newest last; getPrevTrack walks back through it in
     * shuffle mode.
     */
    private Vector<Integer> orderHistory = new Vector<>();
    private TrackListListener listListener;
    private ListView listView;

    private Activity activity;

    public TrackList(Activity activity, int resource, List<Track> objects) {
        super(activity, resource, objects);
        this.tracks = new ArrayList<>(objects);
        this.activity = activity;
        // The list is its own listener by default, so every update redraws through contentUpdated,
        // which needs setListView to have been called first.
        setTrackListListener(this);

        // Shuffle and repeat start from the stored preferences; setShuffle and setRepeat change
        // only the fields.
        UserPreferences userPreferences = new UserPreferences(activity);
        isShuffleEnabled = userPreferences.getBooleanPreference(Constants.Prefs.IS_SHUFFLE);
        isRepeatEnabled = userPreferences.getBooleanPreference(Constants.Prefs.IS_REPEAT);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getPosition(Track item) {
        // Uses equals, which Track leaves as identity, so only the same instance is found; returns
        // -1 when it is absent.
        return tracks.indexOf(item);
    }

    @Override
    public Track getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows shift.
        return position;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    public void setCurrentPosition(int currentPos) {
        this.currentPos = currentPos;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    /**
     * Also rejects a null entry at the position.
     */
    public boolean isCurrentPosValid() {
        return currentPos >= 0 && currentPos < tracks.size() && tracks.get(currentPos) != null;
    }

    public Track getCurrentTrack() {
        Track track = null;
        if (isCurrentPosValid()) {
            track = tracks.get(currentPos);
        }
        return track;
    }

    public Track getPrevTrack() {
        Track track = null;
        if (!tracks.isEmpty()) {
            if (isShuffleEnabled) {
                // In shuffle mode this goes back through the history, whose newest entry is the
                // current track's own: it is dropped, and the entry before it becomes the current
                // one. With no history it returns to the first track.
                if (!orderHistory.isEmpty() && orderHistory.lastElement() == currentPos) {
                    orderHistory.removeElementAt(orderHistory.size() - 1);
                }
                if (!orderHistory.isEmpty()) {
                    // With history [2, 5, 1] and current 1, the 1 is dropped and current becomes
                    // 5; going back again drops 5 and lands on 2.
                    currentPos = orderHistory.elementAt(orderHistory.size() - 1);
                } else {
                    currentPos = 0;
                }
            } else {
                // Steps back one and stops at the first track; repeat has no effect going
                // backwards, and from -1 it lands on 0.
                currentPos--;
                if (currentPos < 0) {
                    currentPos = 0;
                }
            }
            fireContentUpdated();
            track = tracks.get(currentPos);
        }
        return track;
    }

    public Track getNextTrack() {
        Track track = null;
        if (!tracks.isEmpty()) {
            if (isShuffleEnabled) {
                // A random pick may equal the current position, so the same track can play again.
                currentPos = getRandomIndex();
            } else {
                currentPos++;
                // Past the end, repeat wraps to 0; otherwise it stays on the last track, so with 3
                // tracks at position 2 and no repeat it stays at 2. From -1 it moves to 0.
                if (currentPos > tracks.size() - 1) {
                    if (isRepeatEnabled) {
                        currentPos = 0;
                    } else {
                        currentPos = tracks.size() - 1;
                    }
                }
            }
            track = tracks.get(currentPos);
            // Every move forward is recorded in the history, whatever the mode. The history
            // shrinks when going back in shuffle mode, and is cleared when tracks are removed.
            orderHistory.add(currentPos);
            fireContentUpdated();
        }
        return track;
    }

    /**
     * Returns any index from 0 to size - 1, drawn from a new Random seeded with the current time;
     * 0 for an empty list.
     */
    private int getRandomIndex() {
        int index = 0;
        if (!tracks.isEmpty()) {
            Random random = new Random(System.currentTimeMillis());
            index = random.nextInt(tracks.size());
            Log.d("##", "index=" + index + "; tracks.size(): " + tracks.size());
        }
        return index;
    }

    /**
     * False when there is no valid current position.
     */
    public boolean isCurrentTrackLast() {
        boolean res = false;
        if (isCurrentPosValid()) {
            res = currentPos == tracks.size() - 1;
        }
        return res;
    }

    @Override
    public void contentUpdated() {
        notifyDataSetChanged();
        // Scrolls so the current row's top sits half the list's height down, roughly centring it.
        listView.setSelectionFromTop(getCurrentPos(), listView.getHeight() / 2);
    }

    private void fireContentUpdated() {
        if (listListener != null) {
            listListener.contentUpdated();
        }
    }

    public void addTrack(Track item) {
        tracks.add(item);
        fireContentUpdated();
    }

    public void addTracks(Collection<Track> items) {
        tracks.addAll(items);
        fireContentUpdated();
    }

    /**
     * With clear, the list and history are emptied first but the current position is kept; without
     * it, files are appended. Each file becomes a Track, which reads its audio header.
     */
    public void loadTracks(List<File> loadedTracks, boolean clear) {
        if(clear) {
            tracks.clear();
            orderHistory.clear();
        }
        for(File track: loadedTracks) {
            tracks.add(new Track(track));
        }
        fireContentUpdated();
    }

    public void removeCurrentTrack() {
        if (isCurrentPosValid()) {
            // Positions after the removed track shift down, so the history no longer matches and
            // is cleared; no track is current afterwards.
            tracks.remove(currentPos);
            currentPos = -1;
            orderHistory.clear();
            fireContentUpdated();
        }
    }

    public void removeAllTracks() {
        tracks.clear();
        currentPos = -1;
        orderHistory.clear();
        fireContentUpdated();
    }

    /**
     * Forgets the shuffle history, whose positions no longer hold once a track has left the list.
     */
    public void clearOrderHistory() {
        orderHistory.clear();
    }

    public void setShuffle(boolean b) {
        isShuffleEnabled = b;
    }

    public void setRepeat(boolean b) {
        isRepeatEnabled = b;
    }

    public boolean isShuffleEnabled() {
        return isShuffleEnabled;
    }

    public boolean isRepeatEnabled() {
        return isRepeatEnabled;
    }

    public void setTrackListListener(TrackListListener listListener) {
        this.listListener = listListener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Rows are inflated once and reused; the holder stored in the tag avoids looking up the
        // text views again.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.list_item, null);

            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.tv_title);
            holder.duration = (TextView) view.findViewById(R.id.tvDuration);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        view.setBackgroundResource(R.drawable.list_selector);
        // highlight the current track
        int textColor = WHITE;
        // Each row is recoloured on every bind, as a reused view may still carry another row's
        // highlight.
        if (currentPos != position) {
            textColor = WHITE;
        } else {
            textColor = BLUE;
        }
        holder.title.setTextColor(textColor);
        holder.duration.setTextColor(textColor);
        final Track track = tracks.get(position);

        if (tracks.size() > 0) {
            holder.title.setText(track.getTitle());
            // Duration is in seconds; multiplying by 1000 gives the milliseconds the Date needs,
            // so 185 seconds becomes 185000.
            holder.duration.setText((Constants.Format.mm_ss.format(new Date(track.getDuration() * 1000))));
            holder.duration.setTextColor(textColor);
        }
        final ViewHolder finalHolder = holder;
        view.findViewById(R.id.la_list_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets every visible row to white first. Each child must be a LinearLayout whose
                // children 0 and 3 are the title and duration views.
                for(int i=0; i<listView.getChildCount();i++) {
                    LinearLayout linearLayout = (LinearLayout) listView.getChildAt(i);

                    TextView tvTitle = (TextView)linearLayout.getChildAt(0);
                    tvTitle.setTextColor(WHITE);
                    TextView tvDuration = (TextView)linearLayout.getChildAt(3);
                    tvDuration.setTextColor(WHITE);
                }
                finalHolder.title.setTextColor(BLUE);
                finalHolder.duration.setTextColor(BLUE);
                // Only currentPos changes here; no update is fired.
                TrackList.this.currentPos = position;
                // With a running service, its state is set to STOPPED and the activity's
                // play/pause handler is called with a null view; the activity must be an AcPlayer.
                if(PlayerService.instance() != null) {
                    PlayerService.instance().state = PlayerService.State.STOPPED;
                    ((AcPlayer)TrackList.this.activity).handleButtonPlayerPlayPause(null);
                }
            }
        });

        view.findViewById(R.id.la_list_item).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dialog gets this adapter and its backing list, so a rename or removal there
                // changes the rows directly. Returning true consumes the press, so no click
                // follows.
                AlertDialog adActionDialog = AlertDialogFactory.getActionsAlertDialog(TrackList.this, tracks, track);
                adActionDialog.show();
                return true;
            }
        });
        return view;
    }

    class ViewHolder {
        TextView title;
        TextView duration;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public ArrayList<Track> getTracks() {
        return tracks;
    }

    /**
     * Replaces the backing list without firing an update or touching the position and history.
     */
    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }
}
