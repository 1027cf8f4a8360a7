/*
 * Stand-in for the outside MP3 codec library's stream error; not the library's own code.
 */
package com.dorronor.codecmpeg.decoder.bitstream;

import com.dorronor.codecmpeg.decoder.layers.JavaLayerException;

public class BitstreamException extends JavaLayerException {

	public BitstreamException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
