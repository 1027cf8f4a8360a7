/*
 * Stand-in for the outside MP3 codec library's bit reservoir: the LAME port jump3r's
 * de.sciss.jump3r.mp3.Reservoir does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class Reservoir extends de.sciss.jump3r.mp3.Reservoir {
}
