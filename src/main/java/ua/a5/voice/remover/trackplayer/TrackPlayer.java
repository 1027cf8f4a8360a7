package ua.a5.voice.remover.trackplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Process-wide single player that wraps one MediaPlayer. The state is only ever PLAY or PAUSE, and
 * stopping also reports PAUSE.
 */
public class TrackPlayer {
	private MediaPlayer mediaPlayer;
	private static Context context;
	private static TrackPlayer trackPlayer;
	private TrackPlayerListener listener;
	private Track track, lastLoadedTrack;
	private int state;
	public final static int PLAY = 101;
	public final static int PAUSE = 102;

	/**
	 * singleton pattern
	 * 
	 * @param c - calling context
	 * @return - instance of this class
	 */
	public static TrackPlayer getInstance(Context c){
		if(trackPlayer == null){
			trackPlayer = new TrackPlayer();
		}
		// The context is replaced on every call, so MediaPlayer.create in play() uses the context
		// of the most recent caller.
		TrackPlayer.context = c;
		return trackPlayer;
	}
	
	private TrackPlayer(){
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setVolume(1.0f, 1.0f);
		// Set listener for seek completion.
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				
			}
		});
	}
	
	public void addPlayerListener(TrackPlayerListener listener){
		this.listener = listener;
	}
	
	/**
	 * Plays the current track; does nothing if there is no current track
	 */
	public void play() {
		play(getCurrentTrack());
	}
	
	/**
	 * Play the track
	 * @param track
	 */
	public synchronized void play(Track track){
		if(track == null || mediaPlayer == null)
			return;
		
		if(mediaPlayer.isPlaying()){
			Log.d("##", "play() stop");
			mediaPlayer.stop();
		}
		// The old player is reset and released, as a new one is created below for every track.
		mediaPlayer.reset();
		mediaPlayer.release();
		Log.d("##", "play() reset release");
		// The uri takes priority. The file path is used only when the uri is null.
		if(track.getUri() != null){
			mediaPlayer = MediaPlayer.create(context, track.getUri());
		}
		else {
			mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(track.getPathToTrack())));
		}
		// MediaPlayer.create gives null for a source it can't open; an idle player keeps later
		// play() calls working.
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
			return;
		}
		// The track is stored before the events fire, so listeners receive the new track.
		this.track = track;
		mediaPlayer.start();
		mediaPlayer.setVolume(1.0f, 1.0f);
		
		setState(PLAY);
		fireEventPlayTrack();
		
		// Report the playback position while the track is playing. Only this track's player is
		// polled, and only under the lock that play, stop and release take, so a freed player is
		// never polled; the lock is let go between two polls.
		final MediaPlayer player = mediaPlayer;
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				synchronized(TrackPlayer.this){
					while(mediaPlayer == player && mediaPlayer.isPlaying()){
						fireEventPositionChanged();
						try {
							TrackPlayer.this.wait(1);
						} catch (InterruptedException e) {
							return null;
						}
					}
				}
				return null;
			}
		}.execute();
	}
	
	public void pause(){
		mediaPlayer.pause();
		setState(PAUSE);
		fireEventPauseTrack();
	}
	
	public synchronized void stop(){
		if(mediaPlayer.isPlaying())
			mediaPlayer.stop();
		setState(PAUSE);
		fireEventStopTrack();
	}
	
	public synchronized void release(){
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			// After release, play() returns early because mediaPlayer is null.
			mediaPlayer = null;
		}
	}
	
	public void seekTo(int msec){
		mediaPlayer.seekTo(msec);
	}
	
	public boolean isPlaying(){
		return mediaPlayer.isPlaying();
	}
	
	public int getDuration(){
		Log.d("##", "getDuration() - player is " + mediaPlayer.isPlaying());
		return mediaPlayer.getDuration();
	}

	public void fireEventPlayTrack(){
		if(listener != null)
			listener.onPlayTrack(track);
	}
	
	public void fireEventPauseTrack(){
		if(listener != null)
			listener.onPauseTrack(track);
	}
	
	public void fireEventStopTrack(){
		if(listener != null)
			listener.onStopTrack(track);
	}
	
	public void fireEventPositionChanged(){
		if(listener != null)
			listener.onCurrentPositionChanged(mediaPlayer.getCurrentPosition(), 0);
	}

	public void setState(int state) {
		this.state = state;
	}

	public Track getCurrentTrack() {
		return track;
	}

	/**
	 * This also makes it the current track, so play() with no argument plays it.
	 */
	public void setLastLoadedTrack(Track lastLoadedTrack) {
		this.lastLoadedTrack = lastLoadedTrack;
		this.track = lastLoadedTrack;
	}

	public Track getLastLoadedTrack() {
		return lastLoadedTrack;
	}

	public int getState() {
		return state;
	}
	
}
