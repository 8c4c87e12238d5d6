package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.OverlappingFileLockException;
import java.util.List;

import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HostTest extends ShellTest {
	@Test
	public void godotRegistryBuildsPluginFromManifestWithGodotAppAsHost() throws Exception {
		Method activity = GodotPlugin.class.getDeclaredMethod("getActivity");
		activity.setAccessible(true);
		assertEquals("AndroidRuntimeBootstrap", plugin.getPluginName());
		assertSame(app, activity.invoke(plugin));
	}

	@Test
	public void launchGameStartsGodotGameOnThePack() {
		app.launchGame(new RuntimeStore.Launch("/slots/1.0.0.1/Game.pck", "/runtime/ready-x"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GodotGame.class.getName(), intent.getComponent().getClassName());
		assertArrayEquals(new String[] { "--main-pack", "/slots/1.0.0.1/Game.pck" },
			intent.getStringArrayExtra(GodotActivity.getEXTRA_COMMAND_LINE_PARAMS()));
		assertEquals("/runtime/ready-x", intent.getStringExtra(GodotGame.EXTRA_READY));
	}

	@Test
	public void resumeRunningGameBringsBackOnlyARunningGameProcess() {
		assertFalse(app.resumeRunningGame());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
		game.processName = app.getPackageName() + ":game";
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
		assertTrue(app.resumeRunningGame());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GodotGame.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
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
		try (RandomAccessFile lock = new RandomAccessFile(new File(runtime, "game.lock"), "rw")) {
			assertThrows(OverlappingFileLockException.class, () -> lock.getChannel().tryLock());
		}
		assertFalse(ready.exists());
		game.get().onGodotMainLoopStarted();
		assertTrue(ready.isFile());
	}
}
