/*
 * Stand-in for the outside MP3 codec library's ID3 tag writer: the LAME port jump3r's
 * de.sciss.jump3r.mp3.ID3Tag does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class ID3Tag extends de.sciss.jump3r.mp3.ID3Tag {

	/**
	 * Writes the ID3v2 tag into buffer; returns its size, which may exceed size when it does not fit.
	 */
	public int lameGetTag(LameGlobalFlags flags, byte[] buffer, int size) {
		return lame_get_id3v2_tag(flags, buffer, size);
	}
}
