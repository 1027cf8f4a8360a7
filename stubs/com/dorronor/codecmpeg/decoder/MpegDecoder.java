/*
 * Stand-in for the outside MP3 codec library's frame decoder: hands the work on to JLayer's
 * javazoom.jl.decoder.Decoder.
 */
package com.dorronor.codecmpeg.decoder;

import com.dorronor.codecmpeg.decoder.bitstream.Bitstream;
import com.dorronor.codecmpeg.decoder.layers.JavaLayerException;
import com.dorronor.codecmpeg.decoder.output.Header;
import com.dorronor.codecmpeg.decoder.output.SampleBuffer;

import javazoom.jl.decoder.DecoderException;

public class MpegDecoder {

	private final javazoom.jl.decoder.Decoder decoder = new javazoom.jl.decoder.Decoder();

	/**
	 * Decodes the frame whose header was just read into 16-bit PCM.
	 */
	public SampleBuffer decodeFrame(Header header, Bitstream stream) throws JavaLayerException {
		try {
			return new SampleBuffer((javazoom.jl.decoder.SampleBuffer) decoder.decodeFrame(header.getHeader(), stream.getBitstream()));
		} catch (DecoderException e) {
			throw new JavaLayerException(e.getMessage(), e);
		}
	}
}
