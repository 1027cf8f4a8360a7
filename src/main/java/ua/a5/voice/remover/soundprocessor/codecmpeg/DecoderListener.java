/*
 * Callbacks through which a Decoder reports track duration and per-frame progress in whole
 * seconds.
 */
package ua.a5.voice.remover.soundprocessor.codecmpeg;

public interface DecoderListener {

	public void onFrameDecoded(int elapsedSeconds, int remainedSeconds);

	public void onTrackLoaded(int maxTime);

	public void onTrackProcessed(long processingTime, String pathToOutputTrack, boolean isCancelled);

	public void onProcessingCancelled();

}
