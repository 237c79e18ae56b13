package sound;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.OpenALException;

public class MusicTrack {

	public void reset() {
		fadeState = FadeState.FADING_IN;
		playbackState = PlaybackState.START_PLAYBACK;
		elapsed = 0;
		pausedElapsed = 0;
	}

	public float getPitch() {
		return pitch;
	}

	public void setPitch(final float pitch) {
		this.pitch = pitch;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(final float volume) {
		this.volume = volume;
	}

	public String getMusicId() {
		return musicId;
	}

	public enum FadeState {
		FADING_OUT, FADING_IN, NORMAL_PLAYBACK, FADING_OUT_PAUSE, FADING_OUT_STOP
	}

	public enum PlaybackState {
		START_PLAYBACK, PAUSED, STOPPED, PLAYBACK
	}

	private FadeState fadeState;

	private PlaybackState playbackState;

	private StreamingSound stream;

	private float volume = 1.0f;

	private int fadeOutDuration;
	private int fadeInDuration;
	private float pitch = 1.0f;

	private long fadeStartTime;
	private int sourceId = -1;

	private boolean looping;
	private long elapsed;
	private float fadeLevel;
	private float fadeStartLevel = 1f;
	private long pausedElapsed;
	private static Logger logger = Logger.getLogger(MusicTrack.class);

	private final String musicId;

	/**
	 * Create a new music instance 
	 *
	 * @throws IOException
	 */
	public MusicTrack(final List<StreamingSound.StreamSource> sources, final String musicId)
			throws IOException {
		this.musicId = musicId;
		if (!SoundManager.getInstance().isInitialized()) {
			throw new RuntimeException("Must call SoundManager.getInstance().init() first");
		}

		final IntBuffer buf = BufferUtils.createIntBuffer(1);
		final int errorValue;
		try {
			AL10.alGenSources(buf);
			errorValue = AL10.alGetError();
			if (errorValue == AL10.AL_NO_ERROR) {
				sourceId = buf.get(0);
				AL10.alSourcei(sourceId, AL10.AL_REFERENCE_DISTANCE, SoundManager.getInstance().getReferenceDistance());
				AL10.alSourcei(sourceId, AL10.AL_MAX_DISTANCE, SoundManager.getInstance().getMaxDistance());
			}
		}
		catch (final OpenALException oe) {
			logger.error(oe, oe);
			throw new RuntimeException("Error initializing music source", oe);
		}

		if (errorValue != AL10.AL_NO_ERROR) {
			throw new RuntimeException("Error initializing music source - AL error " + errorValue);
		}
		logger.info("Creating streaming player for music with id [" + musicId + "]");
		stream = new StreamingSound(sourceId, sources);
		playbackState = PlaybackState.STOPPED;
	}

	public void rewind() {
		stream.seekTo(0);
	}

	/**
	 * Releases any internal resources (and sources) associated with playing the
	 * music clip.
	 */
	public void dispose() {
		if (stream != null) {
			logger.info("Cleaning up music with id [" + getMusicId() + "]");
			// Stopped, the source can unqueue all its buffers, so close() can delete them.
			AL10.alSourceStop(stream.getSourceId());
			stream.mute(true);
			try {
				stream.close();
			}
			catch (final IOException e) {
				logger.error(e.getMessage(), e);
			}
			AL10.alDeleteSources(stream.getSourceId());
			AL10.alGetError();
		}
		stream = null;
	}

	/**
	 * Set whether this streaming clip will loop back to the begining once
	 * finished.
	 *
	 * @param loop
	 */
	public void setLooping(final boolean loop) {
		stream.setLooping(loop);
	}

	public boolean isLooping() {
		if (stream != null && stream.getLooping()) {
			return true;
		}
		return false;
	}

	public void pause() {
		playbackState = PlaybackState.PAUSED;
		if (fadeState != FadeState.NORMAL_PLAYBACK) {
			// The fade progress is kept so play() can resume the fade from the same point.
			pausedElapsed = elapsed;
		}
	}

	public void stop() {
		playbackState = PlaybackState.STOPPED;
		if (fadeState != FadeState.NORMAL_PLAYBACK) {
			// The fade progress is kept so play() can resume the fade from the same point.
			pausedElapsed = elapsed;
		}
	}

	public boolean isPaused() {
		if (playbackState == PlaybackState.PAUSED) {
			return true;
		}
		return false;
	}

	public void seek(final float position) {
		stream.seekTo(position);
	}

	/**
	 * Gets the position inside the clip.
	 *
	 * @return
	 */
	public float getPosition() {
		return stream.getPosition();
	}

	public int getLength() {
		throw new RuntimeException("streams have an unspecified length");
	}

	/**
	 * Starts this clip fading in over the specified duration.
	 *
	 * @param duration
	 *            The duration of the fade in seconds.
	 */
	public void fadeIn(final int duration) {
		if (fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE
				|| fadeState == FadeState.FADING_OUT_STOP) {
			// A fade-in that interrupts a fade-out starts from the current level, so the volume
			// does not jump.
			fadeStartLevel = fadeLevel;
		}
		fadeInDuration = duration;
		fadeState = FadeState.FADING_IN;
		if (playbackState == PlaybackState.PLAYBACK) {
			// The start time is in milliseconds. If not yet playing, play() sets the start time
			// instead.
			fadeStartTime = System.nanoTime() / 1000000;
		}
	}

	/**
	 * Stops this clip fading out over the specified duration.
	 *
	 * @param duration
	 *            The duration of the fade in seconds
	 */
	public void fadeOutAndStop(final int duration) {
		beginFade(duration);
		fadeState = FadeState.FADING_OUT_STOP;
	}

	/**
	 * Pauses this clip fading out over the specified duration.
	 *
	 * @param duration
	 *            The duration of the fade in seconds
	 */
	public void fadeOutAndPause(final int duration) {
		beginFade(duration);
		fadeState = FadeState.FADING_OUT_PAUSE;
	}

	public void fadeOut(final int duration) {
		beginFade(duration);
		fadeState = FadeState.FADING_OUT;
	}

	/**
	 * Records the fade-out duration and, while playing, the fade start time.
	 *
	 * @param duration
	 *            The duration of the fade in seconds
	 */
	private void beginFade(final int duration) {
		if (fadeState == FadeState.FADING_IN) {
			// A fade-out that interrupts a fade-in starts from the current level.
			fadeStartLevel = fadeLevel;
		}
		fadeOutDuration = duration;
		if (playbackState == PlaybackState.PLAYBACK) {
			fadeStartTime = System.nanoTime() / 1000000;
		}
	}

	/**
	 * Start or continue the music playing.
	 *
	 * @param looping
	 *            True should the music restart at the end
	 */
	public void play(final boolean looping) {

		this.looping = looping;

		if ((playbackState == PlaybackState.STOPPED || playbackState == PlaybackState.PAUSED
				|| playbackState == PlaybackState.START_PLAYBACK || playbackState == PlaybackState.PLAYBACK)
				&& // this act differently when resumed if in the middle of
				// fading
				(fadeState == FadeState.FADING_IN || fadeState == FadeState.FADING_OUT
						|| fadeState == FadeState.FADING_OUT_PAUSE || fadeState == FadeState.FADING_OUT_STOP)) {
			// The fade start is shifted back by the progress saved at pause. For example, pausing
			// 1500 ms into a fade gives now - 1500, so the fade continues where it stopped.
			fadeStartTime = System.nanoTime() / 1000000 - pausedElapsed;
			pausedElapsed = 0;
		}

		// A stopped track restarts the stream on the next update, while a paused one resumes in
		// place.
		if (playbackState == PlaybackState.STOPPED) {
			playbackState = PlaybackState.START_PLAYBACK;
		}
		else if (playbackState == PlaybackState.PAUSED) {
			playbackState = PlaybackState.PLAYBACK;
		}

	}

	/**
	 * Advances fades and feeds the stream. The given factor scales the gain
	 * passed on to the stream together with the volume and fade level.
	 *
	 * @param gainFactor
	 */
	public void update(final float gainFactor) {

		if (playbackState == PlaybackState.START_PLAYBACK) {
			// The gain is set before restart because play() applies it to the source when the
			// first buffers are queued.
			stream.setGainAndPitch(pitch, gainFactor * volume * fadeLevel);
			try {
				stream.restart(looping);
			}
			catch (final IOException ioe) {
				logger.error(ioe, ioe);
			}
			playbackState = PlaybackState.PLAYBACK;
		}

		if (playbackState == PlaybackState.PLAYBACK) {
			if (fadeState == FadeState.FADING_IN) {
				elapsed = System.nanoTime() / 1000000 - fadeStartTime;
				// Durations are in seconds and elapsed is in milliseconds. A 2 s fade ends after
				// 2000 ms, and at 500 ms alpha is 0.25.
				if (elapsed > fadeInDuration * 1000.0f) {
					fadeLevel = 1;
					fadeStartLevel = 1;
					fadeState = FadeState.NORMAL_PLAYBACK;
				}
				else {
					final float alpha = elapsed / (1000.0f * fadeInDuration);
					if (fadeStartLevel < 1.0f) {
						// The fade resumes from the interrupted level. Starting at 0.4 with alpha
						// 0.5 gives 0.4 + 0.5 * 0.6 = 0.7.
						fadeLevel = fadeStartLevel + alpha * (1.0f - fadeStartLevel);
					}
					else {
						// A start level of 1 means no fade was interrupted, so the ramp runs from
						// 0.
						fadeLevel = alpha;
					}
				}
			}
			if (fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE
					|| fadeState == FadeState.FADING_OUT_STOP) {
				elapsed = System.nanoTime() / 1000000 - fadeStartTime;
				if (elapsed > fadeOutDuration * 1000.0f) {
					fadeLevel = 0;
					// The start level goes back to 1 so the next fade-in ramps from 0.
					fadeStartLevel = 1;
					if (fadeState == FadeState.FADING_OUT_PAUSE) {
						playbackState = PlaybackState.PAUSED;
					}
					if (fadeState == FadeState.FADING_OUT_STOP) {
						playbackState = PlaybackState.STOPPED;
					}
					// fadeLevel stays at 0 after the fade-out, so the track is silent until
					// another fadeIn.
					fadeState = FadeState.NORMAL_PLAYBACK;
				}
				else {
					final float alpha = elapsed / (1000.0f * fadeOutDuration);
					// Starting from level 1, alpha 0.25 gives 0.75.
					fadeLevel = fadeStartLevel * (1.0f - alpha);
				}
			}

			if (stream != null) {
				// The effective gain is gainFactor * volume * fadeLevel. For example, 1 * 0.8 *
				// 0.5 = 0.4.
				stream.setGainAndPitch(pitch, gainFactor * volume * fadeLevel);
				stream.update();
			}
		}
	}

	public boolean isFading() {
		if (fadeState != FadeState.NORMAL_PLAYBACK) {
			return true;
		}
		return false;
	}

	public boolean isIdle() {
		if (playbackState == PlaybackState.STOPPED || playbackState == PlaybackState.PAUSED) {
			return true;
		}
		// A playing track is also idle once a non-looping stream has run out of data.
		return stream.isFinished();
	}

	public int getSourceId() {
		return sourceId;
	}

	public StreamingSound getStream() {
		return stream;
	}

}
