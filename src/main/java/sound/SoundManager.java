package sound;

import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;

/**
 * Opens OpenAL once for the whole program and holds the settings shared by its sources.
 */
public class SoundManager {

	private static final SoundManager instance = new SoundManager();
	private static final int REFERENCE_DISTANCE = 1;
	private static final int MAX_DISTANCE = 1000;

	private boolean initialized;

	public static SoundManager getInstance() {
		return instance;
	}

	/**
	 * Opens the default OpenAL device and context.
	 *
	 * @throws LWJGLException
	 *             if OpenAL can not be opened
	 */
	public void init() throws LWJGLException {
		AL.create();
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public int getReferenceDistance() {
		return REFERENCE_DISTANCE;
	}

	public int getMaxDistance() {
		return MAX_DISTANCE;
	}

}
