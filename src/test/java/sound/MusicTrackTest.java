/*
 * Exercises MusicTrack against the live OpenAL device, which is opened once for the class. The
 * track() helper builds a track from in-memory WAV parts whose sources log each open into opened.
 * run() calls update every 10 ms as a game loop would, so the timing checks measure real playback.
 * The tests cover part order and looping, fades, pause and stop, volume and pitch, disposal,
 * rewind and seek, and read gain, pitch and state straight from the OpenAL source.
 */
package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.openal.AL10;

/**
 * Plays tracks through the real OpenAL: run with ALSOFT_DRIVERS=null where there is no sound card.
 */
public class MusicTrackTest {

	/**
	 * At this rate one 81920-byte buffer of 16-bit stereo holds 20480 frames, so CHUNK is 20480 /
	 * 96000 ≈ 0.213 s.
	 */
	private static final int RATE = 96000;
	/** Seconds of 16-bit stereo audio in one 81920-byte buffer. */
	private static final float CHUNK = 81920 / 4f / RATE;

	/**
	 * Part indices in the order their streams were requested; a reopened part appears again, as in
	 * [0, 1, 0] after a loop.
	 */
	private final List<Integer> opened = new ArrayList<>();
	private MusicTrack track;

	@BeforeClass
	public static void openAL() throws Exception {
		SoundManager.getInstance().init();
	}

	@After
	public void dispose() {
		if (track != null && track.getStream() != null) {
			track.dispose();
		}
	}

	/** A track whose parts hold the given number of buffers each; it records which part is opened. */
	private MusicTrack track(final int... buffersPerPart) throws IOException {
		final List<StreamingSound.StreamSource> sources = new ArrayList<>();
		for (int i = 0; i < buffersPerPart.length; i++) {
			final int part = i;
			// Each part holds exactly buffersPerPart[i] buffers: 4 buffers is 81920 frames, or
			// 327680 bytes, about 0.85 s.
			final byte[] wav = WaveDecoderTest.wav(RATE, 16, 2,
					WaveDecoderTest.pcm(16, 2, buffersPerPart[i] * 20480));
			// Each open records the part first and then wraps the same bytes in a new stream, so a
			// reopened part decodes from its start.
			sources.add(() -> {
				opened.add(part);
				return new BufferedInputStream(new ByteArrayInputStream(wav));
			});
		}
		track = new MusicTrack(sources, "test");
		return track;
	}

	/** Updates the track every 10 ms for the given time, as a game does every frame. */
	private static void run(final MusicTrack track, final long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		// The do-while calls update at least once, even when millis is 10 or less.
		do {
			track.update(1f);
			Thread.sleep(10);
		}
		while (System.currentTimeMillis() < end);
	}

	private float source(final int param) {
		return AL10.alGetSourcef(track.getSourceId(), param);
	}

	private int state() {
		return AL10.alGetSourcei(track.getSourceId(), AL10.AL_SOURCE_STATE);
	}

	@Test
	public void playsThePartsInOrderAndTurnsIdleOncePlayedOut() throws Exception {
		track(4, 4);
		track.fadeIn(0);
		track.play(false);
		final long start = System.currentTimeMillis();
		run(track, 300);
		assertTrue(track.getPosition() > 0.2f);
		while (!track.isIdle() && System.currentTimeMillis() - start < 5000) {
			run(track, 10);
		}
		assertTrue(track.isIdle());
		// Without looping each part opens once. Below, 7 * CHUNK ≈ 1.49 s sits one buffer under
		// the ≈1.71 s of all eight buffers, which leaves slack for timing.
		assertEquals(Arrays.asList(0, 1), opened);
		// idle only after all eight buffers were heard, not once they were decoded
		assertTrue(System.currentTimeMillis() - start > 7 * CHUNK * 1000);
		assertTrue(state() != AL10.AL_PLAYING);
	}

	@Test
	public void loopingWrapsFromTheLastPartToTheFirst() throws Exception {
		track(2, 2);
		track.fadeIn(0);
		track.play(true);
		final long start = System.currentTimeMillis();
		while (opened.size() < 3 && System.currentTimeMillis() - start < 5000) {
			run(track, 10);
			// The track must stay busy while it wraps from part 1 back to part 0.
			assertFalse(track.isIdle());
		}
		assertEquals(Arrays.asList(0, 1, 0), opened);
		assertEquals(AL10.AL_PLAYING, state());
	}

	@Test
	public void fadesRampTheGainAndEndPausedOrStopped() throws Exception {
		track(2);
		track.fadeIn(1);
		track.play(true);
		run(track, 500);
		final float level = source(AL10.AL_GAIN);
		// Halfway through a one-second fade-in the gain is near 0.5; the wide range absorbs timing
		// jitter.
		assertTrue(level > 0.3f && level < 0.8f);

		// a fade-out that interrupts the fade-in starts from the current level
		track.fadeOutAndPause(1);
		run(track, 20);
		assertEquals(level, source(AL10.AL_GAIN), 0.1f);
		// 1100 ms outlasts the one-second fade, so the fade has finished.
		run(track, 1100);
		assertTrue(track.isPaused());
		assertEquals(0f, source(AL10.AL_GAIN), 0f);

		track.fadeIn(1);
		track.play(true);
		run(track, 1100);
		assertEquals(1f, source(AL10.AL_GAIN), 0f);
		track.fadeOutAndStop(1);
		run(track, 1100);
		assertTrue(track.isIdle());
		assertFalse(track.isPaused());
	}

	@Test
	public void pauseThenPlayResumesAndStopThenPlayRestarts() throws Exception {
		track(10);
		track.fadeIn(0);
		track.play(false);
		run(track, 600);
		track.pause();
		// A paused track counts as idle; the position taken 200 ms later must then grow on resume
		// rather than restart.
		assertTrue(track.isIdle());
		run(track, 200);
		final float paused = track.getPosition();
		track.play(false);
		run(track, 100);
		assertTrue(track.getPosition() > paused);

		track.stop();
		track.play(false);
		run(track, 10);
		assertTrue(track.getPosition() < 0.1f);
		assertEquals(AL10.AL_PLAYING, state());
	}

	@Test
	public void volumePitchAndGainFactorReachTheSource() throws Exception {
		track(4);
		track.setVolume(0.5f);
		track.setPitch(1.5f);
		track.fadeIn(0);
		track.play(false);
		track.update(0.8f);
		Thread.sleep(10);
		track.update(0.8f);
		// The gain is the volume times the factor given to update: 0.5 * 0.8 = 0.4.
		assertEquals(0.4f, source(AL10.AL_GAIN), 0.0001f);
		assertEquals(1.5f, source(AL10.AL_PITCH), 0.0001f);
	}

	@Test
	public void disposeDeletesTheSource() throws Exception {
		track(4);
		final int source = track.getSourceId();
		assertTrue(AL10.alIsSource(source));
		track.dispose();
		assertFalse(AL10.alIsSource(source));
	}

	@Test
	public void rewindAndSeekBackPlayOnFromTheNewPosition() throws Exception {
		track(10, 1);
		track.fadeIn(0);
		track.play(false);
		run(track, 800);
		track.rewind();
		assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());
		// Rewind leaves a full queue of BUFFER_COUNT buffers and a position near zero, with no
		// OpenAL error.
		assertTrue(track.getPosition() < 0.1f);
		assertEquals(StreamingSound.BUFFER_COUNT, AL10.alGetSourcei(track.getSourceId(), AL10.AL_BUFFERS_QUEUED));
		run(track, 300);
		assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());
		assertEquals(AL10.AL_PLAYING, state());
		assertTrue(track.getPosition() > 0.2f && track.getPosition() < 0.5f);

		run(track, 700);
		track.seek(0.5f);
		assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());
		// The position lands at or just after 0.5 s, within one buffer, so below about 0.713 s.
		assertTrue(track.getPosition() >= 0.5f && track.getPosition() < 0.5f + CHUNK);
		// both reopen the part that is playing
		assertEquals(Arrays.asList(0, 0, 0), opened);
	}

}
