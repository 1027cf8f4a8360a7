/*
 * Plays one track at a time in a started Android service, reached through the static instance()
 * and reporting to a single TrackPlayerListener. onStartCommand creates the first MediaPlayer, and
 * play releases it and builds a new one for each track. pause, unpause, stop and seekTo act on the
 * current player. A polling thread reports the position each second and reports completion when
 * the player stops on its own or through stop(). An ongoing notification mirrors the play or pause
 * state and is removed in onDestroy.
 */
package ua.a5.voice.remover.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import ua.a5.voice.remover.R;
import ua.a5.voice.remover.trackplayer.Track;
import ua.a5.voice.remover.trackplayer.TrackPlayerListener;
import ua.a5.voice.remover.view.activity.AcPlayer;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener {

	private static PlayerService _instance;

	public enum State {
		PLAY, PAUSED, STOPPED
	}

	public static final String KARAOKE_KIT = "Karaoke Kit";
	private NotificationManager notificationManager;
	public static final int NOTIFICATION_ID = 1000;

	private TrackPlayerListener listener;

	private MediaPlayer mediaPlayer;
	private Track track;
	public State state;
	private Notification notification = null;
	// The one thread that polls the playing track; play, pause and unpause replace it.
	private volatile Thread poller;

	/**
	 * Null before onCreate and again after onDestroy, so callers must check it.
	 */
	public static PlayerService instance() {
		return _instance;
	}

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("##", "onBind(..)");
		return null;
	}

	/**
	 * Replaces rather than adds, so only the latest listener receives events.
	 */
	public void addPlayerListener(TrackPlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
		Log.d("##", "PlayerService: onCreate()");
	}

	private void showNotification(int icon, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
		String ns = Context.NOTIFICATION_SERVICE;

		notificationManager = (NotificationManager)getSystemService(ns);
		long time = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, time);

		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, AcPlayer.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// Ongoing, so the user cannot clear it. Reusing NOTIFICATION_ID makes each call replace
		// the previous notification.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(
				NOTIFICATION_ID,
				notification
		);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		Log.d("##", "PlayerService: onStartCommand()");

		state = State.STOPPED;

		// START_STICKY asks the system to restart the service after it is killed. That runs this
		// method again and creates a fresh player in the STOPPED state.
		return START_STICKY;
	}

	/**
	 * Synchronized so the player is not released while the polling thread is reading it.
	 */
	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			state = State.STOPPED;
			mediaPlayer = null;
		}
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
		_instance = null;
	}

	public synchronized void play(Track track) {

		Context context = getApplicationContext();

		if (track != null) {
			// Ends the earlier track's polling first, so it can't report this stop as completion.
			poller = null;
			// A track that could not be opened left no player.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				mediaPlayer.release();
			}

			if (track.getUri() != null) {
				// MediaPlayer.create returns an already prepared player, or null when the source
				// cannot be opened. A content URI is used when present, before the file.
				mediaPlayer = MediaPlayer.create(context, track.getUri());
			} else {
				mediaPlayer = MediaPlayer.create(context, Uri.fromFile(track.getFile()));
			}

			if (mediaPlayer != null) {
				this.track = track;
				mediaPlayer.start();
				state = State.PLAY;
				startPolling();
				fireEventPlayTrack();
			} else {
				Toast.makeText(context, R.string.wrong_track, Toast.LENGTH_SHORT).show();
			}
		}

		if (track != null) {
			showNotification(R.drawable.ic_status_play, "Playing...", KARAOKE_KIT, track.getTitle());
		}
	}

	/**
	 * Polls once a second while the player runs. The loop ends on pause, stop or natural end, or
	 * when a later play, pause or unpause has replaced this thread. Pause and a replaced thread
	 * report nothing, so stop() and the natural end report playback complete. It polls under the
	 * lock that play, release and onDestroy take to free a player, and lets it go while waiting.
	 */
	private void startPolling() {
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (PlayerService.this) {
					// mediaPlayer is rechecked on each pass because release or onDestroy may have
					// freed and cleared it while this thread waited.
					while (poller == Thread.currentThread() && mediaPlayer != null && mediaPlayer.isPlaying()) {
						fireEventPositionChanged();
						try {
							PlayerService.this.wait(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Read outside the lock. Example: playing B while A is polled sets poller to B's
				// thread, so A's thread exits here and reports no completion.
				if (poller == Thread.currentThread() && state != State.PAUSED) {
					Log.d("##", "Playback complete");
					fireEventPlaybackComplete();
				}
			}
		});
		poller.start();
	}

	public void unpause() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			state = State.PLAY;
			// Starts a new poller. The one ended by pause has already stopped, or exits once it
			// sees it was replaced.
			startPolling();
			fireEventPlayTrack(); // fire event

			if (track != null) {
				showNotification(R.drawable.ic_status_play, "Playing...", KARAOKE_KIT, track.getTitle());
			}
		}
	}

	public void pause() {
		if (mediaPlayer != null) {
			// Cleared before the player pauses. A poller that woke between the two steps would
			// otherwise see a stopped player with state still PLAY and report completion.
			poller = null;
			mediaPlayer.pause();
			state = State.PAUSED;
			fireEventPauseTrack(); // fire event

			if (track != null) {
				showNotification(R.drawable.ic_status_pause, "Paused...", KARAOKE_KIT, track.getTitle());
			}
		}
	}

	/**
	 * Leaves poller in place, so within about a second the polling thread sees the stopped player
	 * and also reports playback complete.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			state = State.STOPPED;
			fireEventStopTrack(); // fire event
		}
	}

	/**
	 * Synchronized like play and onDestroy. Afterwards only play creates a new player, and the
	 * other controls do nothing.
	 */
	public synchronized void release() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void seekTo(int seek) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(seek);
		}
	}

	public boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * Duration in milliseconds, or 0 when there is no player.
	 */
	public int getDuration() {
		if (mediaPlayer != null) {
			Log.d("##", "getDuration() - player is " + mediaPlayer.isPlaying());
			return mediaPlayer.getDuration();
		}
		return 0;
	}

	public void fireEventPlayTrack() {
		if (listener != null) {
			listener.onPlayTrack(track);
		}
	}

	public void fireEventPauseTrack() {
		if (listener != null) {
			listener.onPauseTrack(track);
		}
	}

	public void fireEventStopTrack() {
		if (listener != null) {
			listener.onStopTrack(track);
		}
	}

	/**
	 * Called from the poller under the lock, after the loop has confirmed mediaPlayer is non-null.
	 * Both values are in milliseconds.
	 */
	public void fireEventPositionChanged() {
		if (listener != null) {
			listener.onCurrentPositionChanged(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
		}
	}

	public boolean hasListener() {
		return listener != null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion is reported by the polling thread (startPolling) instead.
		Log.d("##", "onCompletion(..)");
	}

	public void fireEventPlaybackComplete() {
		if (listener != null) {
			listener.onPlaybackComplete();
		}
	}
}
