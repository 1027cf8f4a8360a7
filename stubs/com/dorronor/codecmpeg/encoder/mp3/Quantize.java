/*
 * Stand-in for the outside MP3 codec library's quantizer: the LAME port jump3r's
 * de.sciss.jump3r.mp3.Quantize does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class Quantize extends de.sciss.jump3r.mp3.Quantize {
}
