package sound;

import java.io.IOException;

/**
 * Decodes a stream of audio into PCM bytes; StreamingSound plays them as 16-bit signed
 * little-endian.
 */
public interface AudioDecoder {

	int getSampleRate();

	int getChannels();

	/**
	 * Decodes the next chunk into the given array.
	 *
	 * @return the number of bytes put into the array, or -1 at the end of the data
	 * @throws IOException
	 */
	int read(byte[] data) throws IOException;

	void close() throws IOException;

}
