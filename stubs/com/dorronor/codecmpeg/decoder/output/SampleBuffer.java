/*
 * Stand-in for the outside MP3 codec library's decoded frame: hands the work on to JLayer's
 * javazoom.jl.decoder.SampleBuffer.
 */
package com.dorronor.codecmpeg.decoder.output;

public class SampleBuffer {

	private final javazoom.jl.decoder.SampleBuffer buffer;

	public SampleBuffer(javazoom.jl.decoder.SampleBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * The frame's samples, channels interleaved.
	 */
	public short[] getBuffer() {
		return buffer.getBuffer();
	}

	public int getBufferLength() {
		return buffer.getBufferLength();
	}
}
