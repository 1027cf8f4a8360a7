/*
 * Decodes an MP3 file frame by frame with MpegDecoder and writes the decoded sample bytes to a
 * fixed output file, which the constructor opens. loadFile must run first: it opens the track and
 * a Bitstream and estimates the total length in seconds. play then closes that bitstream, reopens
 * the file, skips the frames covering the requested seconds, and calls decodeFrame until it
 * returns false. stop clears the volatile returnResult flag, which ends that loop, and closes the
 * bitstream.
 */
package com.dorronor.codecmpeg.test;

import com.dorronor.codecmpeg.decoder.MpegDecoder;
import com.dorronor.codecmpeg.decoder.bitstream.Bitstream;
import com.dorronor.codecmpeg.decoder.bitstream.BitstreamException;
import com.dorronor.codecmpeg.decoder.layers.JavaLayerException;
import com.dorronor.codecmpeg.decoder.output.Header;
import com.dorronor.codecmpeg.decoder.output.SampleBuffer;
import com.dorronor.codecmpeg.utils.AudioTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Decoder {

	private Bitstream bitstream;
	private InputStream stream;

	private MpegDecoder decoder;
	private File fileTrack;
	private int frameCount = 0;
	private int totalTime = 0;
	private int currentTime = 0;
	volatile boolean returnResult = true;
	
	File outputFile = new File("D:/output.wav");
	FileOutputStream streamOut;
	
	public Decoder() {

		try {
			outputFile.createNewFile();
			streamOut = new FileOutputStream(outputFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void play(int seconds) {

		currentTime = 0;
		frameCount = 0;

		try {

			// Closes the stream that loadFile or an earlier play opened.
			bitstream.close();
			stream = new FileInputStream(fileTrack);

			bitstream = new Bitstream(stream);
			decoder = new MpegDecoder();

			Header header = bitstream.readFrame();
			float ms = header.ms_per_frame();
			// Frames per second, truncated: at 26.12 ms per frame, 1000 / 26.12 is about 38.28, so
			// 38, and play(10) skips 380 frames.
			int cnt = (int) (1000 / ms);
			// skip the frames covering the requested start offset
			for (int i = 0; i < cnt * seconds; i++) {
				header = bitstream.readFrame();
				// Skipped frames are decoded but their samples are never written, and frameCount
				// counts them, so currentTime includes the offset.
				decoder.decodeFrame(header, bitstream);
				bitstream.closeFrame();
				frameCount++;

			}

			returnResult = true;

			// Ends at end of stream or once stop() has cleared returnResult.
			while (returnResult) {

				returnResult = decodeFrame();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected boolean decodeFrame() throws Exception {
		boolean result = false;
		try {

			Header header = bitstream.readFrame();
			if (header != null) {
				try {

					frameCount++;

					// The length estimate comes from the bytes still available on the stream, cut
					// to whole seconds.
					totalTime = (int) (header.total_ms(stream.available()) / 1000.0f);

					// For example, 380 frames at 26.12 ms is 9925.6 ms, which truncates to 9
					// seconds.
					currentTime = (int) (frameCount * header.ms_per_frame() / 1000f);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// No further frame, so false ends play's loop.
			if (header == null)
				return result;

			SampleBuffer output = decoder.decodeFrame(header, bitstream);

			synchronized (this) {
				byte[] d = AudioTools.toByteArray(output.getBuffer(), 0, output.getBufferLength());

				// d can be longer than the frame's samples, as for a mono frame.
				System.out.println(d.length);
				// Writes two bytes for each sample in the buffer's filled length.
				streamOut.write(d, 0, output.getBufferLength() * 2);

			}

			bitstream.closeFrame();
		} catch (RuntimeException ex) {
			throw new JavaLayerException("Exception decoding audio frame", ex);
		}

		// A frame decoded after stop() still returns false.
		if (returnResult)
			result = true;

		return result;
	}

	public boolean canPlay(File file) {
		boolean result = false;
		String fileExt;
		int pos;

		// Names without a dot are rejected, and the match ignores case, so "Song.MP3" passes.
		pos = file.getName().lastIndexOf('.');

		if (pos != -1) {

			fileExt = file.getName().substring(pos + 1);

			for (String extension : getSupportedFileExtensions()) {

				if (fileExt.equalsIgnoreCase(extension))

					return true;

			}

		}

		return result;
	}

	public int getPosition() {
		return currentTime;
	}

	public String[] getSupportedFileExtensions() {
		return new String[] { "mp3" };
	}

	public void loadFile(File file) {

		fileTrack = file;

		try {

			stream = new FileInputStream(fileTrack);

			bitstream = new Bitstream(stream);

			Header header = bitstream.readFrame();
			totalTime = (int) (header.total_ms(stream.available()) / 1000.0f);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void stop() {

		try {
			
			// Cleared first, so the play loop exits at its next check.
			returnResult = false;
			
			bitstream.closeFrame();
			bitstream.close();
				
				
		} catch (BitstreamException e) {
			e.printStackTrace();
		}

	}

}
