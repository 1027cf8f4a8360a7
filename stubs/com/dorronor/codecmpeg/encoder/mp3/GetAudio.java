/*
 * Stand-in for the outside MP3 codec library's audio input and output: the LAME port jump3r's
 * de.sciss.jump3r.mp3.GetAudio opens and closes the files; PCM comes from the caller's bytes.
 */
package com.dorronor.codecmpeg.encoder.mp3;

import java.io.DataOutput;

public class GetAudio extends de.sciss.jump3r.mp3.GetAudio {

	public interface SOUND_FORMAT {
		sound_file_format sf_unknown = sound_file_format.sf_unknown;
	}

	/**
	 * Opening the output needs nothing set up beforehand.
	 */
	public void initProfile() {
	}

	/**
	 * Replaces any file at the path; null if it can't be opened.
	 */
	public DataOutput initOutputFile(String path) {
		return init_outfile(path);
	}

	public void closeInfile() {
		close_infile();
	}

	/**
	 * Splits interleaved 16-bit little-endian stereo bytes into the two channel arrays, scaled to
	 * the whole int range; returns the samples per channel (at most the arrays' length).
	 */
	public int getPCMData(LameGlobalFlags flags, int[][] buffer, byte[] pcm) {
		int samples = Math.min(pcm.length / 4, buffer[0].length);
		for (int i = 0; i < samples; i++) {
			for (int channel = 0; channel < 2; channel++) {
				int pos = 4 * i + 2 * channel;
				buffer[channel][i] = ((pcm[pos + 1] << 8) | (pcm[pos] & 0xFF)) << 16;
			}
		}
		return samples;
	}
}
