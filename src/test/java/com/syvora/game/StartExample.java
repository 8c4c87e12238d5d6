package com.syvora.game;

import com.syvora.game.origin.ReleasePublisher;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.GodotActivity;
import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Godot engine's part, which is native and cannot run here. It publishes a
 * runtime on the stand-in origin (the files of the folder named by -Druntime.folder, or three small
 * generated ones), calls start(true) as the shell's script does, prints every snapshot that poll
 * returns, then the command line of the game that the host launched.
 * Run: mvn -B test -Dtest=StartExample [-Druntime.folder=DIR]
 */
public class StartExample extends ShellTest {
	@Test
	public void start() throws Exception {
		Map<String, byte[]> files = ReleasePublisher.runtime("1.0.0.1");
		String folder = System.getProperty("runtime.folder");
		if (folder != null) {
			files = new LinkedHashMap<>();
			for (File file : new File(folder).listFiles(File::isFile)) {
				files.put(file.getName(), Files.readAllBytes(file.toPath()));
			}
		}
		publisher.publish("1.0.0.1", 1, files);
		System.out.println("Published " + files.keySet() + " on " + ReleasePublisher.ORIGIN);

		plugin.start(true);
		for (Dictionary snapshot : await()) {
			System.out.println("poll() -> " + snapshot);
		}
		if (shadowOf(app).peekNextStartedActivity() != null) {
			System.out.println("GodotGame started with " + Arrays.toString(launched()
				.getStringArrayExtra(GodotActivity.getEXTRA_COMMAND_LINE_PARAMS())));
		}
	}
}
