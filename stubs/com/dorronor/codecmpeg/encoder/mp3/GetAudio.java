/*
 * Stand-in for the outside MP3 codec library's audio input and output: the LAME port jump3r's
 * de.sciss.jump3r.mp3.GetAudio opens and closes the files; PCM comes from the caller's bytes.
 */
package com.dorronor.codecmpeg.encoder.mp3;

import com.dorronor.codecmpeg.utils.AudioTools;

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
		int[] interleaved = AudioTools.byteToData(pcm, 2, false);
		int samples = Math.min(interleaved.length / 2, buffer[0].length);
		for (int i = 0; i < samples; i++) {
			buffer[0][i] = interleaved[2 * i] << 16;
			buffer[1][i] = interleaved[2 * i + 1] << 16;
		}
		return samples;
	}
}
