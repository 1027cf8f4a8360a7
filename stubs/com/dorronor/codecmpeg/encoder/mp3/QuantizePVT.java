/*
 * Stand-in for the outside MP3 codec library's quantization tables: the LAME port jump3r's
 * de.sciss.jump3r.mp3.QuantizePVT does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class QuantizePVT extends de.sciss.jump3r.mp3.QuantizePVT {
}
