/*
 * Runs one complete conversion of "Cinghiale Bianco.mp3" into a file of the same name with _VR
 * before the extension, then prints the wall-clock time. startConvert blocks until decoding ends,
 * so stopConvert only flushes and finalizes the output.
 */
package ua.a5.voice.remover.soundprocessor;

import java.io.File;

import ua.a5.voice.remover.soundprocessor.codecmpeg.Decoder;

public class SoundDemo {

	public static final String _VR = "_VR";

	public static final String MP3 = ".mp3";

	public void start() {
		String originalName = "Cinghiale Bianco";
		File inputFile = new File(originalName + MP3);
		
		long time = System.currentTimeMillis();

		Decoder decoder = new Decoder();
		decoder.loadFiles(inputFile, originalName + _VR + MP3);
		System.out.println("load files");

		// A start offset of 0 seconds means no frames are skipped before encoding begins.
		decoder.startConvert(0);
		System.out.println("start convert");

		decoder.stopConvert();
		System.out.println("stop convert");
		
		double traceTime = (System.currentTimeMillis() - time) / 1000.0;
		System.out.println("Processing time: " + traceTime + " sec");
		
	}

}
