/*
 * Stand-in for the outside MP3 codec library's replay gain analysis: the LAME port jump3r's
 * de.sciss.jump3r.mp3.GainAnalysis does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class GainAnalysis extends de.sciss.jump3r.mp3.GainAnalysis {
}
