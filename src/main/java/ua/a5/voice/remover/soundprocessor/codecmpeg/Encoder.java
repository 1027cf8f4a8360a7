/*
 * Drives the LAME-style MP3 encoder in three steps that must run in order: prepare once, process
 * for each PCM chunk, then finish once. prepare creates the encoder modules and links them to each
 * other. It takes the default flags from parse_args, opens the output file and writes an ID3v2
 * tag. process converts a chunk of PCM bytes into two channel arrays and appends the encoded MP3
 * bytes. finish flushes the encoder, closes the file and reopens it at tagSize to write the LAME
 * tag frame over the first audio frame.
 */
package ua.a5.voice.remover.soundprocessor.codecmpeg;

import com.dorronor.codecmpeg.encoder.mp3.BitStream;
import com.dorronor.codecmpeg.encoder.mp3.GainAnalysis;
import com.dorronor.codecmpeg.encoder.mp3.GetAudio;
import com.dorronor.codecmpeg.encoder.mp3.ID3Tag;
import com.dorronor.codecmpeg.encoder.mp3.Lame;
import com.dorronor.codecmpeg.encoder.mp3.LameGlobalFlags;
import com.dorronor.codecmpeg.encoder.mp3.Parse;
import com.dorronor.codecmpeg.encoder.mp3.Presets;
import com.dorronor.codecmpeg.encoder.mp3.Quantize;
import com.dorronor.codecmpeg.encoder.mp3.QuantizePVT;
import com.dorronor.codecmpeg.encoder.mp3.Reservoir;
import com.dorronor.codecmpeg.encoder.mp3.TakeHuffmanSelections;
import com.dorronor.codecmpeg.encoder.mp3.VBRTag;
import com.dorronor.codecmpeg.encoder.mp3.Version;
import com.dorronor.codecmpeg.encoder.mpg.Common;
import com.dorronor.codecmpeg.encoder.mpg.LayerInterface;
import com.dorronor.codecmpeg.encoder.mpg.MPGLib;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Encoder {

	private Lame lame;
	private GetAudio audioData;
	private DataOutput dataOutput;
	private Parse parse;
	private BitStream bitStream;
	private Presets presets;
	private QuantizePVT quantizeModel;
	private Quantize qu;
	private VBRTag vbr;
	private Version ver;
	private Reservoir rv;
	private TakeHuffmanSelections takeHuffman;
	private MPGLib mpg;
	private GainAnalysis gainAnalysis;
	private ID3Tag id3;
	private Common common;
	private LayerInterface layerInterface;
	private LameGlobalFlags lameFlags;

	/**
	 * Output buffer reused by prepare, process and finish; finish sets it to null, so this Encoder
	 * cannot be used after finish.
	 */
	private byte mp3buffer[] = new byte[147456];

	private String outputFile;

	/**
	 * Byte count from the most recent library call: the tag length, an encoded chunk length, or a
	 * negative error code.
	 */
	private int imp3;

	/**
	 * Size of the ID3v2 tag that prepare wrote; the first MPEG frame starts there.
	 */
	private int tagSize;

	/**
	 * Returns parse_args's result on success. It returns -1 if the output file cannot be opened,
	 * lameInitParams's negative code if initialization fails, and 1 if the tag cannot be written.
	 */
	public int prepare(String outputFile) throws IOException {

		this.outputFile = outputFile;

		// Create all objects
		lame = new Lame();
		audioData = new GetAudio();
		gainAnalysis = new GainAnalysis();
		bitStream = new BitStream();
		presets = new Presets();
		quantizeModel = new QuantizePVT();
		qu = new Quantize();
		vbr = new VBRTag();
		ver = new Version();
		id3 = new ID3Tag();
		rv = new Reservoir();
		takeHuffman = new TakeHuffmanSelections();
		parse = new Parse();
		mpg = new MPGLib();
		layerInterface = new LayerInterface();
		common = new Common();

		// Associate each other one
		lame.setModules(this.gainAnalysis, this.bitStream, this.presets,
				this.quantizeModel, this.qu, this.vbr, this.ver, this.id3,
				this.mpg);
		// Each module receives the instances it calls, so the same objects are shared across the
		// encoder; all of this must happen before lame_init and lameInitParams.
		bitStream.setModules(this.gainAnalysis, this.mpg, this.ver, this.vbr);
		id3.setModules(this.bitStream, this.ver);
		presets.setModules(this.lame);
		qu.setModules(this.bitStream, this.rv, this.quantizeModel,
				this.takeHuffman);
		quantizeModel.setModules(this.takeHuffman, this.rv, this.lame.enc.psy);
		rv.setModules(this.bitStream);
		takeHuffman.setModules(this.quantizeModel);
		vbr.setModules(this.lame, this.bitStream, this.ver);
		audioData.setModules(this.parse, this.mpg);
		parse.setModules(this.ver, this.id3, this.presets);
		mpg.setModules(this.layerInterface, this.common);
		layerInterface.setModules(this.vbr, this.common);

		// With the input format unknown, parse_args does not assume a source file type.
		parse.input_format = GetAudio.SOUND_FORMAT.sf_unknown;

		lameFlags = lame.lame_init();
		// Parses no user arguments here, so the encoder runs with the library's default settings.
		int ret = parse.parse_args(lameFlags);
		if ((dataOutput = initFiles(outputFile)) == null) {
			lame.lameClose(lameFlags);
			return -1;
		}

		/* turn off automatic writing of ID3 tag data into mp3 stream */
		lameFlags.write_id3tag_automatic = false;
		// Must come after the ID3 auto-write flag is cleared, since parameters are fixed by this
		// call.
		int initResult = lame.lameInitParams(lameFlags);
		if (initResult < 0) {
			System.err.println("fatal error during initialization");
			lame.lameClose(lameFlags);
			((Closeable) dataOutput).close();
			return initResult;
		}
		if (parse.silent > 0) {
			parse.brhist = false;
		}

		// Reports the size the tag needs; a value larger than the buffer means it did not fit.
		imp3 = id3.lameGetTag(lameFlags, mp3buffer, mp3buffer.length);
		if (imp3 > mp3buffer.length) {
			System.err
					.printf(
							"Error writing tag: buffer too small: buffer size=%d  ID3v2 size=%d\n",
							mp3buffer.length, imp3);
			((Closeable) dataOutput).close();
			return 1;
		}
		try {
			dataOutput.write(mp3buffer, 0, imp3);
			// Remembered so that finish can seek past the tag to the first MPEG frame.
			tagSize = imp3;
		} catch (IOException e) {
			System.err.printf("Error writing tag \n");
			((Closeable) dataOutput).close();
			return 1;

		}
		return ret;
	}

	public int process(byte[] pcmbuffer) {
		// One row per channel, each holding up to 1152 samples.
		int[][] buffer = new int[2][1152];

		int read = audioData.getPCMData(lameFlags, buffer,pcmbuffer);
		
		// A negative count means no usable samples. This is returned as 0, like success, so the
		// caller goes on with the next chunk.
		if (read < 0) {
			buffer = null;
			return 0;
		}

		// read is the sample count per channel. The return value is the number of MP3 bytes
		// produced, which can be 0 while the encoder buffers input.
		imp3 = lame.lameEncodeBufferInt(lameFlags, buffer[0], buffer[1], read,
				mp3buffer, 0, mp3buffer.length);

		// Error codes are printed and returned as 1; no bytes are written for this chunk.
		if (imp3 < 0) {
			if (imp3 == -1)
				System.err.printf("mp3 buffer is not big enough... \n");
			else
				System.err.printf("mp3 internal error:  error code=%d\n", imp3);
			return 1;
		}

		try {
			dataOutput.write(mp3buffer, 0, imp3);
		} catch (IOException e) {
			System.err.printf("Error writing mp3 output \n");
			return 1;
		}

		buffer = null;
		return 0;
	}

	/**
	 * Returns 1 if the flushed bytes cannot be written; otherwise 0, even when the LAME tag update
	 * fails, which is only printed.
	 */
	public int finish() throws IOException {
		/*
		 * may return one more mp3 frame
		 */
		imp3 = lame.lameEncodeFlush(lameFlags, mp3buffer, 0, mp3buffer.length);


		try {
			// imp3 may be 0 when the flush produced no frame, in which case nothing is written.
			dataOutput.write(mp3buffer, 0, imp3);
		} catch (IOException e) {
			System.err.printf("Error writing mp3 output \n");
			((Closeable) dataOutput).close();
			audioData.closeInfile();
			lame.lameClose(lameFlags);
			return 1;
		}

		try {
			((Closeable) dataOutput).close();

			// re-open out file to write Xing headers
			RandomAccessFile rf = new RandomAccessFile(this.outputFile, "rw");

			// The LAME tag frame overwrites the first audio frame, which follows the ID3v2 tag.
			rf.seek(tagSize);
			writeXingFrame(lameFlags, rf);
			rf.close();

		} catch (IOException e) {
			System.err.printf("fatal error: can't update LAME-tag frame!\n");
		}

		audioData.closeInfile();
		lame.lameClose(lameFlags);

		// Dropping the buffer ends this Encoder's use; prepare would be needed again before any
		// further encoding.
		mp3buffer = null;

		System.err.printf("Writing is done!\n");
		return 0;
	}

	/**
	 * Returns null if the output cannot be opened, and prepare then closes the encoder and returns
	 * -1.
	 */
	private DataOutput initFiles(String outPath) {

		audioData.initProfile();
		DataOutput outf = audioData.initOutputFile(outPath);

		if (outf == null) {
			System.err.printf("Can't init outfile '%s'\n", outPath);
			return null;

		}

		return outf;
	}

	/** *****************************************************************/
	/** write VBR Xing header ***/
	/** *****************************************************************/
	private int writeXingFrame(LameGlobalFlags gf, RandomAccessFile outf) {
		int imp3;
		byte[] mp3buffer = new byte[147456];
		// Uses its own buffer, independent of the shared mp3buffer field.
		imp3 = vbr.getLameTagFrame(gf, mp3buffer);
		if (imp3 > mp3buffer.length) {
			System.err
					.printf(
							"Error writing. buffer too small: buffer size=%d  frame size=%d\n",
							mp3buffer.length, imp3);
			return -1;
		}
		// Zero or negative means the library has no tag frame to write, which is not treated as an
		// error.
		if (imp3 <= 0) {
			/* imp3 = 0 or -1, dont need to write data */
			return 0;
		}
		try {
			outf.write(mp3buffer, 0, imp3);
		} catch (IOException e) {
			System.err.println("Error writing tag");
			return -1;
		}

		return imp3;
	}
}
