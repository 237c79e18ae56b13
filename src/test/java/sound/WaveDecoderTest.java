/*
 * Tests WaveDecoder on WAV files built in memory with javax.sound. pcm() makes a byte ramp and
 * wav() wraps it in a WAVE header; MusicTrackTest uses the same two helpers. readAll() drains a
 * decoder in 81920-byte chunks until it returns -1. The tests check that 16-bit stereo passes
 * through unchanged, that 8-bit mono comes out as 16-bit, and that non-WAV input raises
 * IOException.
 */
package sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class WaveDecoderTest {

	/** PCM samples of the given size, little-endian, a simple ramp. */
	static byte[] pcm(final int bits, final int channels, final int frames) {
		// The size is frames * channels * bits / 8: 50000 frames of 16-bit stereo make 200000
		// bytes.
		final byte[] data = new byte[frames * channels * bits / 8];
		for (int i = 0; i < data.length; i++) {
			// (byte) (i * 7) wraps modulo 256 into a repeating ramp, so a shifted or dropped byte
			// changes the data.
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	/** A WAV file holding the given PCM data; 8-bit WAV data is unsigned. */
	static byte[] wav(final float rate, final int bits, final int channels, final byte[] pcm) throws IOException {
		final AudioFormat format = new AudioFormat(rate, bits, channels, bits > 8, false);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The frame length is the byte count over the frame size, 4 for 16-bit stereo, so the
		// whole array is written.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / format.getFrameSize()),
				AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	private static byte[] readAll(final AudioDecoder decoder) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] chunk = new byte[81920];
		int read;
		while ((read = decoder.read(chunk)) != -1) {
			out.write(chunk, 0, read);
		}
		return out.toByteArray();
	}

	private static InputStream stream(final byte[] data) {
		return new BufferedInputStream(new ByteArrayInputStream(data));
	}

	@Test
	public void decodesSixteenBitStereoAndEightBitMonoAsSixteenBit() throws IOException {
		final byte[] stereo = pcm(16, 2, 50000);
		final WaveDecoder decoder = new WaveDecoder(stream(wav(44100, 16, 2, stereo)), true);
		assertEquals(44100, decoder.getSampleRate());
		assertEquals(2, decoder.getChannels());
		assertArrayEquals(stereo, readAll(decoder));

		final byte[] mono = pcm(8, 1, 30000);
		final WaveDecoder eightBit = new WaveDecoder(stream(wav(22050, 8, 1, mono)), true);
		assertEquals(22050, eightBit.getSampleRate());
		assertEquals(1, eightBit.getChannels());
		final byte[] decoded = readAll(eightBit);
		// Widening to 16 bits doubles the size: 30000 samples give 60000 bytes.
		assertEquals(mono.length * 2, decoded.length);
		for (int i = 0; i < mono.length; i++) {
			// unsigned 8-bit to signed 16-bit little-endian: the high byte is the sample less 128
			assertEquals((mono[i] ^ 0x80) & 0xff, decoded[2 * i + 1] & 0xff);
		}
	}

	@Test(expected = IOException.class)
	public void refusesAStreamThatIsNotWav() throws IOException {
		// Plain text has no RIFF header, so AudioSystem rejects it and the constructor turns that
		// into an IOException.
		new WaveDecoder(stream("This is not a wave file, only some text.".getBytes()), true);
	}

}
