package ua.a5.voice.remover.soundprocessor.codecmpeg;

public interface DecoderListener {

	/**
	 * Receives elapsed seconds, then remaining seconds, once per decoded frame.
	 */
	public void onFrameDecoded(int curPos, int curTime);

	public void onTrackLoaded(int maxTime);

	public void onTrackProcessed(long size, String fileName, boolean result);

	public void onProcessingCancelled();

}
