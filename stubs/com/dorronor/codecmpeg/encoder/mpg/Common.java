/*
 * Stand-in for the outside MP3 codec library's MPEG header helpers: the LAME port jump3r's
 * de.sciss.jump3r.mpg.Common does the work.
 */
package com.dorronor.codecmpeg.encoder.mpg;

public class Common extends de.sciss.jump3r.mpg.Common {
}
