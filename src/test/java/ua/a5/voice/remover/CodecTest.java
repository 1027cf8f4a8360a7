/*
 * Runs the MP3 pipeline end to end on generated songs and checks the channel filter directly on
 * hand-built PCM. TestMedia makes the input songs and measures files as arrays of numbers, whose
 * first value serves as the length in seconds. Each test removes its files in a finally block, so
 * later runs start from an empty working folder.
 */
package ua.a5.voice.remover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.dorronor.codecmpeg.test.Decoder;

import ua.a5.voice.remover.soundprocessor.SoundDemo;
import ua.a5.voice.remover.soundprocessor.filters.ChannelsCutter;

/**
 * The decode → filter → encode pipeline outside Android. SoundDemo and the codec test Decoder work
 * on fixed names in the working folder, so these tests make and remove them there.
 */
public class CodecTest {

    @Test
    public void soundDemoRemovesTheCentreOfCinghialeBianco() throws Exception {
        // The input song is made three seconds long, and SoundDemo writes its result beside it
        // under the same name with _VR added.
        File input = new File("Cinghiale Bianco.mp3").getAbsoluteFile();
        File output = new File("Cinghiale Bianco_VR.mp3").getAbsoluteFile();
        try {
            TestMedia.mp3(input, 3);
            new SoundDemo().start();
            double[] in = TestMedia.measure(input);
            double[] out = TestMedia.measure(output);
            // The output's length must match the input's to within 0.1 s.
            assertEquals(in[0], out[0], 0.1);
            assertTrue("centre gone: " + out[1] + ", " + out[2], out[1] < 50 && out[2] < 50);
            // Both output values 3 and 4 are held within 20 per cent of the input's value 3, so a
            // run that wiped out everything, not just the centre, would fail here.
            assertEquals(in[3], out[3], in[3] * 0.2);
            assertEquals(in[3], out[4], in[3] * 0.2);
            // the LAME tag frame is the output's first frame
            byte[] start = Arrays.copyOf(Files.readAllBytes(output.toPath()), 200);
            assertTrue(new String(start, StandardCharsets.ISO_8859_1).contains("Info"));
            // a mono song's frames hold half the bytes of stereo ones; the run goes on past the first
            TestMedia.mono(input, 3);
            new SoundDemo().start();
            assertTrue(TestMedia.measure(output)[0] > 1);
        } finally {
            input.delete();
            output.delete();
        }
    }

    @Test
    public void testDecoderWritesTheRawPcmOfAnMp3() throws Exception {
        // The Decoder's output.wav is looked for in this folder, which is created before decoding
        // and removed afterwards.
        File folder = new File("D:").getAbsoluteFile();
        File mp3 = new File("target/decoder-test.mp3");
        try {
            folder.mkdir();
            // 16-bit samples, stereo and then mono
            Decoder decoder = null;
            for (File song : new File[] {TestMedia.mp3(mp3, 1), TestMedia.mono(new File("target/decoder-mono.mp3"), 1)}) {
                decoder = new Decoder();
                decoder.loadFile(song);
                decoder.play(0);
                double seconds = TestMedia.measure(song)[0];
                // The expected size is round(seconds × RATE) sample frames of 4 bytes each (two
                // 16-bit channels), and the mono song is held to the same size.
                assertEquals(Math.round(seconds * TestMedia.RATE) * 4, new File(folder, "output.wav").length());
            }
            // canPlay is checked on the last decoder made: the extension check ignores case and
            // the folder part, and a bare "mp3" with no dot is refused.
            assertTrue(decoder.canPlay(new File("a.mp3")));
            assertTrue(decoder.canPlay(new File("/x.y/A.Mp3")));
            assertFalse(decoder.canPlay(new File("a.wav")));
            assertFalse(decoder.canPlay(new File("mp3")));
        } finally {
            new File(folder, "output.wav").delete();
            folder.delete();
        }
    }

    @Test
    public void channelsCutterCancelsTheCentreKeepsTheSidesAndClips() {
        // little-endian signed 16-bit frames: centre only, left only, right only, full-scale opposite
        short[] in = {1000, 1000, 1200, 0, 0, 300, 32767, -32768};
        // Worked: 1000−1000 = 0 cancels; 1200−0 = 1200; 0−300 = −300; 32767−(−32768) = 65535,
        // which clips to 32767; each difference lands on both channels.
        short[] expected = {0, 0, 1200, 1200, -300, -300, 32767, 32767};
        byte[] data = new byte[in.length * 2];
        for (int i = 0; i < in.length; i++) {
            // Low byte first, since the filter below is built little-endian.
            data[2 * i] = (byte) in[i];
            data[2 * i + 1] = (byte) (in[i] >> 8);
        }
        // The buffer is exactly one write long, so nothing is dropped and a single read returns
        // all 16 bytes.
        ChannelsCutter filter = new ChannelsCutter(true, 16, false, data.length);
        filter.write(data);
        byte[] out = new byte[data.length];
        assertEquals(data.length, filter.read(out, 0, out.length));
        short[] result = new short[in.length];
        for (int i = 0; i < in.length; i++) {
            // The low byte is masked so that its sign does not spill into the high byte.
            result[i] = (short) ((out[2 * i + 1] << 8) | (out[2 * i] & 0xFF));
        }
        assertArrayEquals(expected, result);
        // Once everything has been read, read reports -1.
        assertEquals(-1, filter.read(out, 0, out.length));
    }
}
