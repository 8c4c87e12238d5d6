/*
 * Checks how the shell's two activities meet Godot. The plug-in registry builds the bootstrap
 * plug-in with the GodotApp as its activity. GodotGame, given a ready path, takes game.lock and
 * writes started-<id> before the engine starts, and writes the ready marker only once its main
 * loop starts.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.OverlappingFileLockException;

import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HostTest extends ShellTest {
	@Test
	public void godotRegistryBuildsPluginFromManifestWithGodotAppAsHost() throws Exception {
		// getActivity is not public on GodotPlugin, so reflection reads which activity hosts the
		// plug-in.
		Method activity = GodotPlugin.class.getDeclaredMethod("getActivity");
		activity.setAccessible(true);
		assertEquals("AndroidRuntimeBootstrap", plugin.getPluginName());
		assertSame(app, activity.invoke(plugin));
	}

	@Test
	public void godotGameHoldsLockMarksStartAndConfirmsWhenMainLoopStarts() throws Exception {
		runtime.mkdirs();
		File ready = new File(runtime, "ready-1234");
		ActivityController<GodotGame> game = Robolectric.buildActivity(GodotGame.class,
			new Intent(app, GodotGame.class).putExtra(GodotGame.EXTRA_READY, ready.getPath()));
		// The engine's layout comes from an app build, so onCreate stops in Godot after the lock.
		assertThrows(LinkageError.class, game::create);
		assertTrue(new File(runtime, "started-1234").isFile());
		// A second lock from the same JVM throws OverlappingFileLockException, which shows
		// GodotGame still holds its lock on game.lock after onCreate failed.
		try (RandomAccessFile lock = new RandomAccessFile(new File(runtime, "game.lock"), "rw")) {
			assertThrows(OverlappingFileLockException.class, () -> lock.getChannel().tryLock());
		}
		// Until the main loop starts, only started-1234 exists and the ready marker is absent.
		assertFalse(ready.exists());
		game.get().onGodotMainLoopStarted();
		assertTrue(ready.isFile());
	}
}
