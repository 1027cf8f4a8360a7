/*
 * Stand-in for the outside MP3 codec library's exception; not the library's own code.
 */
package com.dorronor.codecmpeg.decoder.layers;

public class JavaLayerException extends Exception {

	public JavaLayerException(String message, Throwable cause) {
		super(message, cause);
	}
}
