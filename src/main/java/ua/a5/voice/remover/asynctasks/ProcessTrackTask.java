/*
 * Runs one track through the shared SoundProcessor on a background thread. It reports "ok" on the
 * main thread once processing returns, including after a cancel.
 */
package ua.a5.voice.remover.asynctasks;

import android.os.AsyncTask;

import ua.a5.voice.remover.model.SoundProcessor;
import ua.a5.voice.remover.soundprocessor.codecmpeg.DecoderListener;
import ua.a5.voice.remover.trackplayer.Track;

public class ProcessTrackTask extends AsyncTask<Void, Void, Void> {

    private Track track;
    private Callback callback;
    private DecoderListener decoderListener;

	public ProcessTrackTask(Track track, Callback callback, DecoderListener decoderListener) {
        this.track = track;
		this.callback = callback;
        this.decoderListener = decoderListener;
	}

	@Override
	protected Void doInBackground(Void... params) {
        SoundProcessor processor = SoundProcessor.getInstance();
        // The listener is set on the singleton before each run, so the newest task's listener
        // replaces any earlier one.
        processor.setDecoderListener(decoderListener);
        processor.process(track);
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
        callback.onSuccess("ok");
	}

	public interface Callback {
		public void onSuccess(String message);

		public void onError(String message);
	}

}
