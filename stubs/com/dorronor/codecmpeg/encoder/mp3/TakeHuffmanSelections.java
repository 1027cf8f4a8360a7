/*
 * Stand-in for the outside MP3 codec library's Huffman table selection: the LAME port jump3r's
 * de.sciss.jump3r.mp3.Takehiro does the work.
 */
package com.dorronor.codecmpeg.encoder.mp3;

public class TakeHuffmanSelections extends de.sciss.jump3r.mp3.Takehiro {
}
