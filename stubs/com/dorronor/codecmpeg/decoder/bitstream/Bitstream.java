/*
 * Stand-in for the outside MP3 codec library's frame reader: hands the work on to JLayer's
 * javazoom.jl.decoder.Bitstream.
 */
package com.dorronor.codecmpeg.decoder.bitstream;

import com.dorronor.codecmpeg.decoder.output.Header;

import java.io.InputStream;

public class Bitstream {

	private final javazoom.jl.decoder.Bitstream bitstream;

	public Bitstream(InputStream in) {
		bitstream = new javazoom.jl.decoder.Bitstream(in);
	}

	public javazoom.jl.decoder.Bitstream getBitstream() {
		return bitstream;
	}

	/**
	 * The next frame's header, or null at the end of the stream.
	 */
	public Header readFrame() throws BitstreamException {
		try {
			javazoom.jl.decoder.Header header = bitstream.readFrame();
			return header == null ? null : new Header(header);
		} catch (javazoom.jl.decoder.BitstreamException e) {
			throw new BitstreamException(e);
		}
	}

	public void closeFrame() {
		bitstream.closeFrame();
	}

	public void close() throws BitstreamException {
		try {
			bitstream.close();
		} catch (javazoom.jl.decoder.BitstreamException e) {
			throw new BitstreamException(e);
		}
	}
}
