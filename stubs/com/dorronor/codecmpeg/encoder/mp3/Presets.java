/*
 * Stand-in for the outside MP3 codec library's presets: the LAME port jump3r's
 * de.sciss.jump3r.mp3.Presets does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class Presets extends de.sciss.jump3r.mp3.Presets {

	public void setModules(Lame lame) {
		setModules(lame.getLame());
	}
}
