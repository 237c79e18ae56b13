package sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.OpenALException;

/**
 * Plays back audio data by streaming it through a small set of OpenAL buffers
 * that are refilled while the sound plays.
 */
public class StreamingSound {

	private static Logger logger = Logger.getLogger(StreamingSound.class);
	public static final int BUFFER_COUNT = 3;
	private static final int BUFFER_SIZE = 81920;
	private byte buffer[] = new byte[BUFFER_SIZE];
	private IntBuffer bufferIds;
	private ByteBuffer pcmBuffer = BufferUtils.createByteBuffer(BUFFER_SIZE);
	private IntBuffer unqueuedIds = BufferUtils.createIntBuffer(1);
	private int sourceId;
	private int buffersRemaining;
	private boolean looping;
	private boolean finished = true;
	private AudioDecoder decoder;
	private InputStream inputStream;
	private URL url;
	private float pitch;
	private float position;

	private float gain;

	private final List<StreamSource> sources;
	private int sourceIndex = 0;

	/**
	 * Returns whether the sound is looped.
	 *
	 * @return
	 */
	public boolean getLooping() {
		return looping;
	}

	/**
	 * Set whether this sound is looped.
	 *
	 * @param looping
	 */
	public void setLooping(final boolean looping) {
		this.looping = looping;
	}

	/**
	 * @throws IOException
	 */
	public StreamingSound(final int sourceId, final List<StreamSource> sources) throws IOException {
		this.sourceId = sourceId;
		this.sources = sources;
		inputStream = new BufferedInputStream(sources.get(sourceIndex).open());
		bufferIds = BufferUtils.createIntBuffer(BUFFER_COUNT);
		AL10.alGenBuffers(bufferIds);
	}

	/**
	 * Open the underlying wave stream.
	 *
	 * @throws IOException
	 */
	private void openStream() throws IOException {
		// The first call decodes the stream the constructor opened. Later calls advance to the
		// next source, wrapping from the last back to the first.
		if (decoder != null) {
			// advance to the next source
			decoder.close();
			sourceIndex++;
			if (sourceIndex >= sources.size()) {
				sourceIndex = 0;
			}
			if (inputStream != null) {
				inputStream.close();
			}
			inputStream = new BufferedInputStream(sources.get(sourceIndex).open());
		}

		// The decoder reads from this buffered stream, so the mark is set before any decoding of
		// the new source.
		inputStream.mark(20971520); // mark up to 20 mb

		// When url is set, decoding reads from it instead of the current source stream.
		if (url != null) {
			decoder = new WaveDecoder(url.openStream(), true);
		}
		else {
			decoder = new WaveDecoder(inputStream, true);
		}

		position = 0;
		finished = false;
	}

	/**
	 * Removes all buffers from internal buffer queue
	 */
	private void unqueueProcessed() {
		final IntBuffer unqueuedId = BufferUtils.createIntBuffer(1);

		int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);

		while (queued > 0) {
			AL10.alSourceUnqueueBuffers(sourceId, unqueuedId);
			queued--;
		}
	}

	/**
	 * Restart the sound.
	 *
	 * @throws IOException
	 */
	public void restart(final boolean looping) throws IOException {
		this.looping = looping;
		if (decoder != null) {
			// openStream advances from here to the first source, so the track starts over.
			sourceIndex = -1;
		}
		// openStream sets finished to false, which mute(false) needs before it will unqueue the
		// old buffers that play() then replaces.
		openStream();
		finished = false;
		AL10.alSourceStop(sourceId);
		mute(false);
		play();
	}

	public void setGainAndPitch(final float pitch, final float gain) {
		this.pitch = pitch;
		this.gain = gain;
	}

	/**
	 * Returns true if the sound is finished.
	 *
	 * @return
	 */
	public boolean isFinished() {
		// A looping sound never reports finished.
		if (!finished || looping) {
			return false;
		}
		return true;
	}

	/**
	 * Updates the buffers that are playing.
	 */
	public void update() {
		if (isFinished()) {
			return;
		}

		final float rate = decoder.getSampleRate();
		float bytesPerFrame;
		if (decoder.getChannels() > 1) {
			bytesPerFrame = 4;
		}
		else {
			bytesPerFrame = 2;
		}

		AL10.alSourcef(sourceId, AL10.AL_PITCH, pitch);
		AL10.alSourcef(sourceId, AL10.AL_GAIN, gain);

		int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);

		// Buffers are unqueued one at a time. unqueuedIds then holds that id, so the same
		// IntBuffer requeues it after the refill.
		while ((processed--) > 0) {
			unqueuedIds.clear();
			AL10.alSourceUnqueueBuffers(sourceId, unqueuedIds);
			final int unqueuedId = unqueuedIds.get(0);

			final int size = AL10.alGetBufferi(unqueuedId, AL10.AL_SIZE);

			// For 16-bit data, a sample frame is 4 bytes in stereo and 2 in mono. A full
			// 81920-byte stereo buffer at 44100 Hz adds 81920 / 4 / 44100 ≈ 0.46 s.
			final float playedSeconds = size / bytesPerFrame / rate;
			position += playedSeconds;

			if (fillBuffer(unqueuedId)) {
				AL10.alSourceQueueBuffers(sourceId, unqueuedIds);
			}
			else {
				// A buffer that could not be refilled is dropped from the queue. Once all
				// BUFFER_COUNT buffers are dropped, the sound is finished.
				buffersRemaining--;

				if (buffersRemaining == 0) {
					mute(false);
					finished = true;
				}
			}
		}

		// OpenAL stops a source whose queue runs dry, so this restarts it after the refills.
		final int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
		if (state != AL10.AL_PLAYING) {
			AL10.alSourcePlay(sourceId);
		}
	}

	/**
	 * Decode the next chunk and load the results into a buffer.
	 *
	 * @param bufferId
	 * @return
	 */
	private boolean fillBuffer(final int bufferId) {
		try {
			final int read = decoder.read(buffer);

			if (read == -1) {

				// At end of data, playback continues into the next source, or wraps around when
				// looping. The same buffer is filled from the new stream.
				if (looping || sourceIndex < sources.size() - 1) {
					openStream();
					return fillBuffer(bufferId);
				}
				else {
					return false;
				}
			}

			pcmBuffer.clear();
			// Only the first read bytes of the array are valid for this chunk.
			pcmBuffer.put(buffer, 0, read);
			pcmBuffer.flip();

			final int soundFormat;
			if (decoder.getChannels() > 1) {
				soundFormat = AL10.AL_FORMAT_STEREO16;
			}
			else {
				soundFormat = AL10.AL_FORMAT_MONO16;
			}
			try {
				AL10.alBufferData(bufferId, soundFormat, pcmBuffer, decoder.getSampleRate());
			}
			catch (final OpenALException e) {
				logger.error("Failed to loop buffer: " + bufferId + " " + soundFormat + " " + read + " "
						+ decoder.getSampleRate(), e);
				return false;
			}
		}
		catch (final IOException e) {
			logger.error(e);
			return false;
		}

		return true;
	}

	/**
	 * Seek to the point in the stream given
	 *
	 * @param position
	 * @return
	 */
	public boolean seekTo(final float position) {

		try {

			// The decoder only reads forward, so seeking backwards reopens the stream. openStream
			// advances to the next source, so the index first steps back to reopen this one.
			if (getPosition() > position) {
				sourceIndex--;
				openStream();
			}

			final float rate = decoder.getSampleRate();
			float bytesPerFrame;
			if (decoder.getChannels() > 1) {
				bytesPerFrame = 4;
			}
			else {
				bytesPerFrame = 2;
			}

			int read = 0;

			// Seeking decodes and discards whole chunks, so position can pass the target by up to
			// one chunk.
			while (this.position < position) {
				read = decoder.read(buffer);
				if (read == -1) {
					break;
				}
				this.position += (read / bytesPerFrame / rate);
			}

			if (read == -1) {

				if (looping) {
					openStream();
					return false;
				}

				mute(false);
				finished = true;
				return false;
			}

			// The old buffers are still queued, so they are unqueued before play() refills them.
			AL10.alSourceStop(sourceId);
			mute(false);
			play();
			return true;
		}
		catch (final IOException e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * Release resources associated with this stream
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		AL10.alDeleteBuffers(bufferIds);
		if (decoder != null) {
			decoder.close();
		}
		if (inputStream != null) {
			inputStream.close();
		}
	}

	public void mute(final boolean force) {
		if (!force && finished) {
			return;
		}

		// Pending OpenAL errors are cleared before and after muting, so this call neither reports
		// nor leaves behind an error.
		AL10.alGetError();

		AL10.alSourcef(sourceId, AL10.AL_GAIN, 0f);

		unqueueProcessed();

		AL10.alGetError();
	}

	private void play() {
		AL10.alSourcei(sourceId, AL10.AL_LOOPING, AL10.AL_FALSE);
		AL10.alSourcef(sourceId, AL10.AL_PITCH, pitch);
		AL10.alSourcef(sourceId, AL10.AL_GAIN, gain);

		// update() counts this down as buffers fail to refill.
		buffersRemaining = BUFFER_COUNT;

		for (int i = 0; i < BUFFER_COUNT; i++) {
			fillBuffer(bufferIds.get(i));
		}

		AL10.alSourceQueueBuffers(sourceId, bufferIds);
		AL10.alSourcePlay(sourceId);
	}

	/**
	 * Gets the playback position stream (aka seconds offset)
	 * 
	 * @return the position inside of the stream.
	 */
	public float getPosition() {
		// position covers fully played buffers, and AL_SEC_OFFSET adds the offset into those still
		// queued.
		return position + AL10.alGetSourcef(sourceId, AL11.AL_SEC_OFFSET);
	}

	public int getSourceId() {
		return sourceId;
	}

	/**
	 * Supplies a fresh input stream for one part of the streamed sound.
	 */
	public interface StreamSource {

		InputStream open() throws IOException;

	}

}
