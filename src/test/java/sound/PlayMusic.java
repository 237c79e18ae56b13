/*
 * Command-line example that streams the WAV files named in its arguments as one MusicTrack with a
 * one-second fade-in. It updates every 20 ms and prints the position every 50th frame, about once
 * a second, until the track goes idle, then releases the track and OpenAL.
 */
package sound;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.lwjgl.openal.AL;

/**
 * Example: plays the given WAV files one after the other, as a game plays its music.
 */
public class PlayMusic {

	public static void main(final String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: PlayMusic <file.wav>...");
			return;
		}
		BasicConfigurator.configure();
		SoundManager.getInstance().init();

		final List<StreamingSound.StreamSource> sources = new ArrayList<>();
		for (final String file : args) {
			sources.add(() -> new FileInputStream(file));
		}
		final MusicTrack track = new MusicTrack(sources, "example");
		track.fadeIn(1);
		track.play(false);

		int frame = 0;
		do {
			track.update(1f);
			if (frame++ % 50 == 0) {
				System.out.printf("position %.1f s%n", track.getPosition());
			}
			Thread.sleep(20);
		}
		while (!track.isIdle());
		track.dispose();
		AL.destroy();
	}

}
