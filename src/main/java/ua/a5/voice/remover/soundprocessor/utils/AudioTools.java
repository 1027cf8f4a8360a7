package ua.a5.voice.remover.soundprocessor.utils;

/**
 * Various methods related to audio processing.
 */
public class AudioTools {

	/**
	 * The returned array is at least 4096 bytes long, so it can be longer than requested.
	 */
	private static byte[] getByteArray(int length) {
		byte[] theByteArray = new byte[4096];
		if (theByteArray.length < length) {
			theByteArray = new byte[length];
		}
		return theByteArray;
	}

	/**
	 * Converts a short array into an byte array in little endian byte
	 * order.
	 * 
	 * @param shortArray The short array to convert
	 * @param offs Starting index for conversion
	 * @param len Number of shorts to convert
	 * @return A byte array of length at least len * 2
	 */
	public static byte[] toByteArray(short[] shortArray, int offs, int len) {
		// Callers must read only the first len * 2 bytes, because the array can be longer.
		byte[] retArray = getByteArray(len * 2);
		short s;
		int idx = 0;
		while (len-- > 0) {
			s = shortArray[offs++];
			// The low byte is written first. For example, 0x1234 is stored as 0x34 followed by
			// 0x12.
			retArray[idx++] = (byte) s;
			retArray[idx++] = (byte) (s >>> 8);
		}
		return retArray;
	}
	
	/**
	 * Converts sound data in byte format to integers using either big or
	 * little endian byte order. No signal processing is done but the
	 * frameSize is taken into account since the input data can
	 * represent an amplitude from several channels.
	 *
	 * @param byteData in byte[] format
	 * @param frameSize in bytes
	 * @param bigEndian true == big endian
	 * @return data interleaved int[] format
	 */
	public static int[] byteToData(byte[] byteData, int frameSize,
			boolean bigEndian) {
		// A frameSize of 0 throws, and leftover bytes that do not fill a whole frame are ignored.
		int nrOfFrames = byteData.length / frameSize;
		int[] data = new int[nrOfFrames];

		// Frames wider than 2 bytes are read as two 16-bit channels and averaged into one value.
		// For example, 1000 and 2000 give 1500. Bytes past the fourth in each frame are skipped.
		if (frameSize > 2) {
			if (bigEndian) {
				int byte1, byte2, byte3, byte4;
				for (int i = 0; i < nrOfFrames; i++) {
					byte1 = byteData[i * frameSize];
					byte2 = byteData[i * frameSize + 1];
					byte3 = byteData[i * frameSize + 2];
					byte4 = byteData[i * frameSize + 3];
					// The high byte keeps its sign and the low byte is masked. So 0xFF,0xFE gives
					// -2, not 65534.
					data[i] = (((byte1 << 8) | (byte2 & 0xFF))
							+ ((byte3 << 8) | (byte4 & 0xFF))) / 2;
				}
			} else {
				int byte1, byte2, byte3, byte4;
				for (int i = 0; i < nrOfFrames; i++) {
					byte1 = byteData[i * frameSize];
					byte2 = byteData[i * frameSize + 1];
					byte3 = byteData[i * frameSize + 2];
					byte4 = byteData[i * frameSize + 3];
					data[i] = (((byte2 << 8) | (byte1 & 0xFF))
							+ ((byte4 << 8) | (byte3 & 0xFF))) / 2;
				}
			}
		} else {
			if (bigEndian) {
				int byte1, byte2;
				for (int i = 0; i < nrOfFrames; i++) {
					byte1 = byteData[i * frameSize];
					byte2 = byteData[i * frameSize + 1];
					data[i] = ((byte1 << 8) | (byte2 & 0xFF));
				}
			} else {
				int byte1, byte2;
				for (int i = 0; i < nrOfFrames; i++) {
					byte1 = byteData[i * frameSize];
					byte2 = byteData[i * frameSize + 1];
					data[i] = ((byte2 << 8) | (byte1 & 0xFF));
				}
			}
		}
		return data;
	}
}
