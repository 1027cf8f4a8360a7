/*
 * Stand-in for the outside MP3 codec library's VBR (Xing/LAME) tag writer: the LAME port jump3r's
 * de.sciss.jump3r.mp3.VBRTag does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class VBRTag extends de.sciss.jump3r.mp3.VBRTag {

	public void setModules(Lame lame, BitStream bitStream, Version version) {
		setModules(lame.getLame(), bitStream, version);
	}
}
