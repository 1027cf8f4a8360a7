/*
 * Stand-in for the outside MP3 codec library's LAME encoder front: the LAME port jump3r's
 * de.sciss.jump3r.mp3.Lame does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

import com.dorronor.codecmpeg.encoder.mpg.MPGLib;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Lame {

	private final de.sciss.jump3r.mp3.Lame lame = new de.sciss.jump3r.mp3.Lame();

	public final de.sciss.jump3r.mp3.Encoder enc = lame.enc;

	public de.sciss.jump3r.mp3.Lame getLame() {
		return lame;
	}

	public void setModules(GainAnalysis gainAnalysis, BitStream bitStream, Presets presets,
			QuantizePVT quantizePVT, Quantize quantize, VBRTag vbrTag, Version version, ID3Tag id3Tag,
			MPGLib mpgLib) {
		lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
	}

	/**
	 * New settings holding LAME's defaults; null if LAME can't set them up.
	 */
	public LameGlobalFlags lame_init() {
		de.sciss.jump3r.mp3.LameGlobalFlags defaults = lame.lame_init();
		if (defaults == null) {
			return null;
		}
		LameGlobalFlags flags = new LameGlobalFlags();
		try {
			for (Field field : de.sciss.jump3r.mp3.LameGlobalFlags.class.getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.set(flags, field.get(defaults));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return flags;
	}

	public int lameInitParams(LameGlobalFlags flags) {
		return lame.lame_init_params(flags);
	}

	/**
	 * Encodes samples of the whole int range; returns the bytes written to buffer, or a negative
	 * error code (-1: buffer too small).
	 */
	public int lameEncodeBufferInt(LameGlobalFlags flags, int[] left, int[] right, int samples,
			byte[] buffer, int offset, int size) {
		return lame.lame_encode_buffer_int(flags, left, right, samples, buffer, offset, size);
	}

	public int lameEncodeFlush(LameGlobalFlags flags, byte[] buffer, int offset, int size) {
		return lame.lame_encode_flush(flags, buffer, offset, size);
	}

	public int lameClose(LameGlobalFlags flags) {
		return lame.lame_close(flags);
	}
}
