/*
 * Stand-in for the outside MP3 codec library's version information: the LAME port jump3r's
 * de.sciss.jump3r.mp3.Version does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class Version extends de.sciss.jump3r.mp3.Version {
}
