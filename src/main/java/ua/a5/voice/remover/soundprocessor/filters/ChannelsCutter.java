package ua.a5.voice.remover.soundprocessor.filters;

/**
 * Removes what is the same in both channels of interleaved stereo PCM (the centre-panned voice) by
 * channel subtraction: each output frame carries left minus right on both channels, clipped to the
 * sample width. Data written in is filtered at once and read back out in order.
 */
public class ChannelsCutter {

	private final boolean signed;
	private final int bytesPerSample;
	private final boolean bigEndian;
	private final byte[] buffer;
	private int written = 0;
	private int readPos = 0;

	public ChannelsCutter(boolean signed, int bitsPerSample, boolean bigEndian, int bufferSize) {
		this.signed = signed;
		this.bytesPerSample = bitsPerSample / 8;
		this.bigEndian = bigEndian;
		this.buffer = new byte[bufferSize];
	}

	/**
	 * Filters the data into the buffer; what does not fit is dropped, as is a trailing partial frame.
	 */
	public void write(byte[] data) {
		int frameSize = 2 * bytesPerSample;
		int max = (1 << (8 * bytesPerSample - 1)) - 1;
		int offset = signed ? 0 : max + 1;
		int end = Math.min(data.length, buffer.length - written);
		for (int i = 0; i + frameSize <= end; i += frameSize) {
			int left = getSample(data, i) - offset;
			int right = getSample(data, i + bytesPerSample) - offset;
			int side = Math.max(-max - 1, Math.min(max, left - right)) + offset;
			putSample(side, written + i);
			putSample(side, written + i + bytesPerSample);
		}
		written += end - end % frameSize;
	}

	/**
	 * Copies up to len filtered bytes into b at off; returns how many were copied, -1 when none are
	 * left.
	 */
	public int read(byte[] b, int off, int len) {
		int count = Math.min(len, written - readPos);
		if (count <= 0) {
			return -1;
		}
		System.arraycopy(buffer, readPos, b, off, count);
		readPos += count;
		return count;
	}

	private int getSample(byte[] data, int pos) {
		int value = 0;
		for (int i = 0; i < bytesPerSample; i++) {
			int b = data[pos + (bigEndian ? i : bytesPerSample - 1 - i)];
			value = (value << 8) | (b & 0xFF);
		}
		if (signed) {
			int shift = 32 - 8 * bytesPerSample;
			value = (value << shift) >> shift;
		}
		return value;
	}

	private void putSample(int value, int pos) {
		for (int i = 0; i < bytesPerSample; i++) {
			buffer[pos + (bigEndian ? bytesPerSample - 1 - i : i)] = (byte) (value >> (8 * i));
		}
	}
}
