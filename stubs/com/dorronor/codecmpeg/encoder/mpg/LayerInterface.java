/*
 * Stand-in for the outside MP3 codec library's MPEG layer interface: the LAME port jump3r's
 * de.sciss.jump3r.mpg.Interface does the work.
 */
package com.dorronor.codecmpeg.encoder.mpg;

public class LayerInterface extends de.sciss.jump3r.mpg.Interface {
}
