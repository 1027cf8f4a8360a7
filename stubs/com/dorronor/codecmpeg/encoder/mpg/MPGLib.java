/*
 * Stand-in for the outside MP3 codec library's MPEG decoding library: the LAME port jump3r's
 * de.sciss.jump3r.mpg.MPGLib does the work.
 */
package com.dorronor.codecmpeg.encoder.mpg;

public class MPGLib extends de.sciss.jump3r.mpg.MPGLib {
}
