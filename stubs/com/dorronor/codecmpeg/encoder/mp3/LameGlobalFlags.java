/*
 * Stand-in for the outside MP3 codec library's encoder settings: the LAME port jump3r's
 * de.sciss.jump3r.mp3.LameGlobalFlags holds them.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class LameGlobalFlags extends de.sciss.jump3r.mp3.LameGlobalFlags {
}
