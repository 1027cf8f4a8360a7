/*
 * Callbacks for track play, pause and stop, playback position in milliseconds, and playback
 * completion.
 */
package ua.a5.voice.remover.trackplayer;

public interface TrackPlayerListener {

	public void onPlayTrack(Track track);
	
	public void onPauseTrack(Track track);
	
	public void onStopTrack(Track track);
	
	public void onCurrentPositionChanged(int currentMsec, int fullMsec);
	
	public void onPlaybackComplete();
}
