package sound;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Decodes a RIFF/WAVE stream. The stream must support mark and reset.
 */
public class WaveDecoder implements AudioDecoder {

	private final AudioInputStream stream;

	/**
	 * @param convertTo16Bit
	 *            true converts the audio to 16-bit signed little-endian PCM, for example from an
	 *            8-bit file
	 * @throws IOException
	 *             if the stream is not a WAV stream
	 */
	public WaveDecoder(final InputStream inputStream, final boolean convertTo16Bit) throws IOException {
		AudioInputStream decoded;
		try {
			decoded = AudioSystem.getAudioInputStream(inputStream);
		}
		catch (final UnsupportedAudioFileException e) {
			throw new IOException("Not a WAV stream", e);
		}
		if (convertTo16Bit) {
			final AudioFormat format = decoded.getFormat();
			decoded = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16,
					format.getChannels(), true, false), decoded);
		}
		stream = decoded;
	}

	@Override
	public int getSampleRate() {
		return (int) stream.getFormat().getSampleRate();
	}

	@Override
	public int getChannels() {
		return stream.getFormat().getChannels();
	}

	@Override
	public int read(final byte[] data) throws IOException {
		final int read = stream.readNBytes(data, 0, data.length);
		return read == 0 ? -1 : read;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}

}
