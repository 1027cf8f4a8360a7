/*
 * Makes short test MP3s with known tones and measures those tones after decoding. mp3 builds
 * interleaved stereo PCM and passes it to the app's Encoder in the order prepare, process per
 * block, finish. mono drives jump3r's LameEncoder directly. measure decodes with JLayer and
 * correlates each sample against both test frequencies.
 */
package ua.a5.voice.remover;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import ua.a5.voice.remover.soundprocessor.codecmpeg.Encoder;

/**
 * Test media made here: 44.1 kHz stereo MP3s encoded through the app's own Encoder, and a tone
 * meter for decoded MP3s.
 */
public class TestMedia {

    /**
     * Used both to generate PCM and as measure's time base, so measure assumes the decoded audio
     * is also 44.1 kHz.
     */
    public static final int RATE = 44100;
    public static final double BOTH_HZ = 440;
    public static final double LEFT_HZ = 1000;

    /**
     * A tone of BOTH_HZ in both channels and one of LEFT_HZ in the left channel only.
     */
    public static File mp3(File file, double seconds) throws Exception {
        file.getParentFile().mkdirs();
        Encoder encoder = new Encoder();
        encoder.prepare(file.getPath());
        // Works in blocks of 576 stereo frames (2304 bytes at 2 channels by 2 bytes) and rounds up
        // to whole blocks: 1 second is 44100 frames, so 77 blocks or 44352 frames are encoded.
        for (int n = 0; n < seconds * RATE; n += 576) {
            byte[] pcm = new byte[2304];
            for (int i = 0; i < 576; i++) {
                double t = (n + i) / (double) RATE;
                int both = (int) (8000 * Math.sin(2 * Math.PI * BOTH_HZ * t));
                // Each tone has amplitude 8000, so the left channel peaks at 16000 within the
                // signed 16-bit range; the right channel carries only BOTH_HZ.
                int left = both + (int) (8000 * Math.sin(2 * Math.PI * LEFT_HZ * t));
                pcm[4 * i] = (byte) left;
                pcm[4 * i + 1] = (byte) (left >> 8);
                pcm[4 * i + 2] = (byte) both;
                pcm[4 * i + 3] = (byte) (both >> 8);
            }
            encoder.process(pcm);
        }
        encoder.finish();
        return file;
    }

    /**
     * A mono MP3 of the BOTH_HZ tone, made with jump3r's own encoder: the app's Encoder writes
     * stereo only.
     */
    public static File mono(File file, double seconds) throws Exception {
        LameEncoder encoder = new LameEncoder(new AudioFormat(RATE, 16, 1, true, false), 128,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        // Two bytes per sample, with the sample count truncated: 1.5 seconds gives 66150 samples,
        // 132300 bytes.
        byte[] pcm = new byte[(int) (seconds * RATE) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // The product is a double before the division, so i / RATE is not integer division.
            int sample = (int) (8000 * Math.sin(2 * Math.PI * BOTH_HZ * i / RATE));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        // Feeds at most getPCMBufferSize bytes per call, the last chunk shorter, and writes out
        // however many MP3 bytes each call returns; encodeFinish flushes what remains.
        for (int offset = 0; offset < pcm.length; offset += encoder.getPCMBufferSize()) {
            out.write(mp3, 0, encoder.encodeBuffer(pcm, offset, Math.min(encoder.getPCMBufferSize(), pcm.length - offset), mp3));
        }
        out.write(mp3, 0, encoder.encodeFinish(mp3));
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * {seconds, level of BOTH_HZ in the left, in the right, level of LEFT_HZ in the left, in the
     * right} of a decoded MP3.
     */
    public static double[] measure(File file) throws Exception {
        // Correlation sums indexed [channel][tone], tone 0 being BOTH_HZ and tone 1 LEFT_HZ.
        double[][] re = new double[2][2], im = new double[2][2];
        // Counts stereo frames over the whole file, so the reference phase runs on across MP3
        // frame boundaries.
        long n = 0;
        try (InputStream in = new FileInputStream(file)) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                short[] samples = output.getBuffer();
                for (int i = 0; i + 1 < output.getBufferLength(); i += 2, n++) {
                    for (int c = 0; c < 2; c++) {
                        for (int f = 0; f < 2; f++) {
                            double phase = 2 * Math.PI * (f == 0 ? BOTH_HZ : LEFT_HZ) * n / RATE;
                            re[c][f] += samples[i + c] * Math.cos(phase);
                            im[c][f] += samples[i + c] * Math.sin(phase);
                        }
                    }
                }
                bitstream.closeFrame();
            }
        }
        // A sine of amplitude A summed against a matching cosine and sine gives a magnitude near
        // A·n/2, so a tone made at 8000 reads near 8000. With nothing decoded, n is 0 and every
        // level is NaN.
        return new double[] {n / (double) RATE, 2 * Math.hypot(re[0][0], im[0][0]) / n,
                2 * Math.hypot(re[1][0], im[1][0]) / n, 2 * Math.hypot(re[0][1], im[0][1]) / n,
                2 * Math.hypot(re[1][1], im[1][1]) / n};
    }
}
