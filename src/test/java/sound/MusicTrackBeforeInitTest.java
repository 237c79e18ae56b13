/*
 * Checks that building a MusicTrack before SoundManager init() throws a RuntimeException with
 * exactly this message; it needs a JVM where init never ran.
 */
package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class MusicTrackBeforeInitTest {

	@Test
	public void aTrackMadeBeforeInitIsRefused() throws Exception {
		try {
			new MusicTrack(Collections.emptyList(), "early");
			fail();
		}
		catch (final RuntimeException e) {
			assertEquals("Must call SoundManager.getInstance().init() first", e.getMessage());
		}
	}

}
