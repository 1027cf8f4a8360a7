/*
 * Stand-in for the outside MP3 codec library's bit stream writer: the LAME port jump3r's
 * de.sciss.jump3r.mp3.BitStream does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class BitStream extends de.sciss.jump3r.mp3.BitStream {
}
