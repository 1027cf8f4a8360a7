/*
 * Converts between 16-bit PCM samples and bytes. toByteArray packs shorts into little-endian
 * bytes. byteToData unpacks frames into one int each, averaging two channels when a frame holds
 * more than two bytes. Neither method keeps state.
 */
package com.dorronor.codecmpeg.utils;

/**
 * Class <b>AudioTools<b>
 * 
 * 
 */
public class AudioTools {

	/**
	 * Returns a fresh array of at least 4096 bytes, and a larger one only when length needs it.
	 * For length 100 the result still has 4096 bytes.
	 */
	private static byte[] getByteArray(int length) {

		final int INIT_BUFFER_SIZE = 4096;
		byte[] byteBuf = new byte[INIT_BUFFER_SIZE];
		if (byteBuf.length < length)
			byteBuf = new byte[length];

		return byteBuf;
	}

	/**
	 * <p>
	 * convert an array of signed 16bit shorts ( -32768 to +32767 ) to a little
	 * endian byte array
	 * </p>
	 * 
	 * @param data
	 * @param offs
	 * @param len
	 * @return
	 */
	public static byte[] toByteArray(short[] data, int offs, int len) {
		// Only the first 2*len bytes carry data, so callers must go by len and not by the array
		// length. The low byte comes first: 0x1234 becomes 0x34, 0x12.
		byte[] buffer = getByteArray(2 * len);

		for (int idx = 0; len > 0; len--) {
			short s = data[offs++];
			buffer[idx++] = (byte) s;
			buffer[idx++] = (byte) (s >>> 8);
		}
		return buffer;
	}

	/**
	 * Конвертация массивов данных в массив числовых значений.
	 * 
	 * @param iFrameSize
	 *            - количество байт на фрейм.
	 */
	public static int[] byteToData(byte[] byteData, int iFrameSize,
			boolean bBigEndian) {
		// Bytes after the last whole frame are dropped. A frame size above 2 reads just the first
		// four bytes of each frame, as two samples.
		int frameNums = byteData.length / iFrameSize;
		int[] pcmData = new int[frameNums];

		if (iFrameSize > 2) {
			if (bBigEndian) {
				for (int iCnt = 0; iCnt < frameNums; iCnt++) {
					int iData = iCnt * iFrameSize;
					int b1 = byteData[iData];
					int b2 = byteData[iData + 1];
					int b3 = byteData[iData + 2];
					int b4 = byteData[iData + 3];
					// & binds tighter than |, so the low byte is masked to 0..255 while the signed
					// high byte carries the sign. Left 1000 and right -200 give 800/2 = 400.
					pcmData[iCnt] = (((b1) << 8 | b2 & 0xff) + ((b3) << 8 | b4 & 0xff)) / 2;
				}
			} else {
				for (int iCnt = 0; iCnt < frameNums; iCnt++) {
					int iData = iCnt * iFrameSize;
					int b1 = byteData[iData];
					int b2 = byteData[iData + 1];
					int b3 = byteData[iData + 2];
					int b4 = byteData[iData + 3];
					pcmData[iCnt] = (((b2) << 8 | b1 & 0xff) + ((b4) << 8 | b3 & 0xff)) / 2;
				}
			}
		} else {
			if (bBigEndian) {
				for (int iCnt = 0; iCnt < frameNums; iCnt++) {
					int iData = iCnt * iFrameSize;
					int b1 = byteData[iData];
					int b2 = byteData[iData + 1];
					pcmData[iCnt] = ((b1) << 8 | b2 & 0xff);
				}
			} else {
				for (int iCnt = 0; iCnt < frameNums; iCnt++) {
					int iData = iCnt * iFrameSize;
					int b1 = byteData[iData];
					int b2 = byteData[iData + 1];
					pcmData[iCnt] = ((b2) << 8 | b1 & 0xff);
				}
			}
		}
		return pcmData;
	}
}
