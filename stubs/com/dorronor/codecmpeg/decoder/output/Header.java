/*
 * Stand-in for the outside MP3 codec library's frame header: hands the work on to JLayer's
 * javazoom.jl.decoder.Header.
 */
package com.dorronor.codecmpeg.decoder.output;

public class Header {

	private final javazoom.jl.decoder.Header header;

	public Header(javazoom.jl.decoder.Header header) {
		this.header = header;
	}

	public javazoom.jl.decoder.Header getHeader() {
		return header;
	}

	public float ms_per_frame() {
		return header.ms_per_frame();
	}

	/**
	 * Milliseconds that a stream of the given size in bytes lasts, at this frame's rate.
	 */
	public float total_ms(int streamSize) {
		return header.total_ms(streamSize);
	}
}
