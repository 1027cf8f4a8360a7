/*
 * Decodes an MP3 file frame by frame, filters each frame's PCM through ChannelsCutter and
 * re-encodes it to an MP3 through Encoder. Calls must go loadFiles, then startConvert, then
 * stopConvert. loadFiles opens the input, measures its duration and writes the output's tag.
 * startConvert blocks while it decodes. Progress goes to the single listener. The volatile flags
 * returnResult and externalCancel let another thread end the decode loop between frames.
 */
package ua.a5.voice.remover.soundprocessor.codecmpeg;

import com.dorronor.codecmpeg.decoder.MpegDecoder;
import com.dorronor.codecmpeg.decoder.bitstream.Bitstream;
import com.dorronor.codecmpeg.decoder.layers.JavaLayerException;
import com.dorronor.codecmpeg.decoder.output.Header;
import com.dorronor.codecmpeg.decoder.output.SampleBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import ua.a5.voice.remover.soundprocessor.filters.ChannelsCutter;
import ua.a5.voice.remover.soundprocessor.utils.AudioTools;

public class Decoder {

	private File inputFile;
	private InputStream inputStream;
	private Bitstream bitstream;
	private MpegDecoder decoder;
	private Encoder encoder;
	private DecoderListener listener;
	private String outputFile;

	private int frameCount = 0;

	/**
	 * Estimated from the bytes still unread in the input stream, so it shrinks as decoding
	 * advances.
	 */
	private int remainedSeconds = 0;
	private int elapsedSeconds = 0;

	/**
	 * Cleared by stopConvert; decodeFrame returns it, so a stop from another thread ends the loop
	 * after the current frame.
	 */
	private volatile boolean returnResult = true;

	/**
	 * Set by setExternalCancel or by a failure in loadFiles or startConvert; the decode loop
	 * checks it before each frame.
	 */
	private volatile boolean externalCancel = false;

	public Decoder() {
		encoder = new Encoder();
	}

	/**
	 * Reopens the input, closing the stream opened by loadFiles. A failed run is marked as
	 * cancelled, so the caller removes its output.
	 */
	public void startConvert(int seconds) {
		elapsedSeconds = 0;
		frameCount = 0;
		try {
			bitstream.close();
			inputStream = new FileInputStream(inputFile);
			bitstream = new Bitstream(inputStream);
			decoder = new MpegDecoder();

			// The first frame is read only for its duration; it is neither decoded nor encoded.
			Header header = bitstream.readFrame();

			float ms = header.ms_per_frame();
			// Frames per second, truncated: at 44.1 kHz a frame lasts about 26.12 ms, so cnt =
			// (int) 38.28 = 38.
			int cnt = (int) (1000 / ms);

			// Skipped frames are decoded, which keeps decoder state consistent, but never reach
			// the encoder. Example: seconds = 10 with cnt = 38 skips 380 frames.
			for (int i = 0; i < (seconds * cnt); i++) {
				header = bitstream.readFrame();
				decoder.decodeFrame(header, bitstream);
				bitstream.closeFrame();
				frameCount++;
			}

			returnResult = true;
			// Ends when decodeFrame returns false, either at end of stream or after stopConvert,
			// or when a cancel is requested.
			while (returnResult) {
				if (externalCancel) {
					break;
				}
				returnResult = decodeFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
			externalCancel = true;
		}
	}

	protected boolean decodeFrame() throws Exception {
		try {

			Header header = bitstream.readFrame();
			if (header != null) {
				try {
					frameCount++;

					// A failure here is only printed, so a bad progress estimate never stops the
					// frame from being decoded.
					remainedSeconds = (int) (header.total_ms(inputStream.available()) / 1000f);
					elapsedSeconds = (int) (frameCount * header.ms_per_frame() / 1000f);
					System.out.println(remainedSeconds + " / " + elapsedSeconds);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A null header means the stream has no more frames.
			if (header == null)
				return false;

			SampleBuffer output = decoder.decodeFrame(header, bitstream);

			synchronized (this) {
				if (output.getBufferLength() != 0) {
					byte[] dataPCM = AudioTools.toByteArray(output.getBuffer(), 0, output.getBufferLength());
					// The filtered bytes are read back into dataPCM itself, so the encoder
					// receives the filtered data.
					ChannelsCutter filter = new ChannelsCutter(true, 16, false, dataPCM.length);
					filter.write(dataPCM);
					filter.read(dataPCM, 0, dataPCM.length);
					
					System.out.println("write data: " + dataPCM.length);
					
					// the frame's bytes are passed to the encoder in pieces of up to 2304 bytes; a
					// mono or low-rate frame holds fewer than the 4608 of a stereo one
					int length = output.getBufferLength() * 2;
					for (int offset = 0; offset < length; offset += 2304) {
						encoder.process(Arrays.copyOfRange(dataPCM, offset, Math.min(offset + 2304, length)));
					}
				}
			}

			// Must follow decodeFrame so the next readFrame starts at the next frame boundary.
			bitstream.closeFrame();

			if (listener != null) {
				listener.onFrameDecoded(elapsedSeconds, remainedSeconds);
			}
		} catch (RuntimeException ex) {
			// The exception is wrapped as a JavaLayerException; startConvert catches it and marks
			// the run cancelled.
			throw new JavaLayerException("Exception decoding audio frame", ex);
		}

		return returnResult;
	}

	public int getPosition() {
		return elapsedSeconds;
	}

	public void loadFiles(File inputFile, String outputFile) {
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		try {
			inputStream = new FileInputStream(inputFile);
			bitstream = new Bitstream(inputStream);

			// The first header gives the duration reported to the listener. On failure the
			// listener still gets the previous remainedSeconds, and the run is marked as
			// cancelled.
			Header header = bitstream.readFrame();

			remainedSeconds = (int) (header.total_ms(inputStream.available()) / 1000f);
			
			encoder.prepare(outputFile);
			
		} catch (Exception e) {
			e.printStackTrace();
			externalCancel = true;
		}
		if (listener != null) {
			listener.onTrackLoaded(remainedSeconds);
		}
	}

	public void stopConvert() {
		try {
			// Clearing returnResult before closing the stream makes a concurrent decodeFrame
			// report the end of the run.
			returnResult = false;
			bitstream.closeFrame();
			bitstream.close();
			// Flushes the last MP3 data and writes the LAME tag frame, so it must come after the
			// last encoder.process call.
			encoder.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void terminateConvert() {
		try {
			stopConvert();
			// Additionally closes the raw input stream, which stopConvert leaves open.
			inputStream.close();
			encoder.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void addListener(DecoderListener listener) {
		this.listener = listener;
	}

	public void setExternalCancel(boolean externalCancel) {
		this.externalCancel = externalCancel;
	}

	public boolean isExternalCancel() {
		return externalCancel;
	}

}
