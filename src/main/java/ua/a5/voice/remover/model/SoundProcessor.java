package ua.a5.voice.remover.model;

import android.util.Log;

import java.io.File;

import ua.a5.voice.remover.soundprocessor.codecmpeg.Decoder;
import ua.a5.voice.remover.soundprocessor.codecmpeg.DecoderListener;
import ua.a5.voice.remover.soundprocessor.utils.AppManager;
import ua.a5.voice.remover.soundprocessor.utils.StringUtils;
import ua.a5.voice.remover.trackplayer.Track;

/**
 * A single shared object. Each call to process builds a new Decoder, and cancel acts on the latest
 * one.
 */
public class SoundProcessor {

    /* SINGLETON */
    private static SoundProcessor instance;
    private SoundProcessor() {
    }

    public static SoundProcessor getInstance() {
        if (instance == null) {
            instance = new SoundProcessor();
        }
        return instance;
    }
    /* SINGLETON END*/

    private Decoder decoder;
    private DecoderListener decoderListener;
    private String outputPath;

    public void setDecoderListener(DecoderListener decoderListener) {
        this.decoderListener = decoderListener;
    }

    public void process(Track track) {
        File inputFile = new File(track.getPathToTrack());
        long start = System.currentTimeMillis();

		decoder = new Decoder();

        if (decoderListener != null) {
            decoder.addListener(decoderListener);
        }
        // The stored APP_FOLDER object must be a File. When its path is empty, the track's own
        // folder is used.
        String appFolder = ((File)AppManager.getInstance().getStoredObject(AppManager.APP_FOLDER)).getAbsolutePath();
        if (StringUtils.isNullOrEmpty(appFolder)) {
            appFolder = track.getTrackFolder();
        }
        // The output name gets a "+" prefix. Example: folder /sdcard/kk and name song.mp3 give
        // /sdcard/kk/+song.mp3.
        outputPath = appFolder + File.separator + "+" + track.getOutputName();
        Log.d("##", "pathToOutputFile=" + outputPath);

		decoder.loadFiles(inputFile, outputPath);
        Log.d("##", "decoder.loadFiles");

		Log.d("##", "decoder.startConvert(0)");
		decoder.startConvert(0);

		decoder.stopConvert();
		Log.d("##", "decoder.stopConvert(0)");
        // Removed only now: until stopConvert has closed the encoder, it can write the file again.
        if (decoder.isExternalCancel()) {
            File file = new File(outputPath);
            if (file.exists()) {
                boolean result = file.delete();
                Log.d("##", "Not completely processed file was removed: " + result);
            }
        }
        // Measured from before the decoder is created until after stopConvert.
        long millis = System.currentTimeMillis() - start;

		System.out.println("Processing time: " + millis*1./1000 + " sec");
        Log.d("##", "Processing time: " + millis*1./1000 + " sec");
        if (decoderListener != null) {
            // The cancel flag lets the listener tell a finished track from a cancelled one.
            decoderListener.onTrackProcessed(millis, outputPath, decoder.isExternalCancel());
            Log.d("##", "fire : onTrackProcessed()");
        }
    }

    /**
     * Does nothing before the first call to process. Otherwise it stops the run, and process then
     * deletes the partly written output file.
     */
    public void cancel() {
        if (decoder != null) {
            decoder.setExternalCancel(true);

            if (decoderListener != null) {
                decoderListener.onProcessingCancelled();
            }

        }
    }
}
