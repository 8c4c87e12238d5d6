/*
 * Runs the downloaded game pack in its own process. Before the engine starts it locks game.lock
 * in the runtime folder for the life of the process, which is the lock RuntimeStore.prepare waits
 * for, and writes started-<id>. When Godot's main loop starts it writes ready-<id>, which the next
 * prepare reads as a confirmed startup.
 */
package com.syvora.game;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.godotengine.godot.GodotActivity;

public class GodotGame extends GodotActivity {
	static final String EXTRA_READY = "ready";
	/**
	 * Never released: the lock ends with the process.
	 */
	private static FileLock gameLock;
	private File ready;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String path = getIntent().getStringExtra(EXTRA_READY);
		if (path != null) {
			ready = new File(path);
			File root = ready.getParentFile();
			try {
				if (gameLock == null) {
					gameLock = new RandomAccessFile(new File(root, "game.lock"), "rw")
						.getChannel().tryLock();
				}
				new File(root, ready.getName().replaceFirst("^ready-", "started-")).createNewFile();
			} catch (IOException exception) {
				Log.e("GodotGame", "Unable to mark the game as started", exception);
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onGodotMainLoopStarted() {
		super.onGodotMainLoopStarted();
		try {
			if (ready != null) {
				ready.createNewFile();
			}
		} catch (IOException exception) {
			Log.e("GodotGame", "Unable to confirm the game's startup", exception);
		}
	}
}
