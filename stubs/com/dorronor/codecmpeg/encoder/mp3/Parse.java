/*
 * Stand-in for the outside MP3 codec library's option parser: the LAME port jump3r's
 * de.sciss.jump3r.mp3.Parse does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

import java.util.ArrayList;

public class Parse extends de.sciss.jump3r.mp3.Parse {

	/**
	 * Applies a command line with no options, so LAME's defaults stand.
	 */
	public int parse_args(LameGlobalFlags flags) {
		return parse_args(flags, new ArrayList<String>(), new StringBuilder(), new StringBuilder(), new String[0], null);
	}
}
