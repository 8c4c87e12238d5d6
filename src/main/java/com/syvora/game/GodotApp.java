/*
 * The shell's launcher activity. Godot runs the small shell project here, whose script calls the
 * RuntimeBootstrapPlugin. The plug-in hands the prepared launch back to this activity, which starts
 * the downloaded game in GodotGame, or brings back a game that is already running.
 */
package com.syvora.game;

import android.app.ActivityManager;
import android.content.Intent;

import java.util.List;

import org.godotengine.godot.GodotActivity;

public class GodotApp extends GodotActivity {
	/**
	 * Starts GodotGame on the slot's Game.pck. The ready marker's path goes with it so the game can
	 * confirm its startup.
	 */
	void launchGame(RuntimeStore.Launch launch) {
		startActivity(new Intent(this, GodotGame.class)
			.putExtra(getEXTRA_COMMAND_LINE_PARAMS(), new String[] { "--main-pack", launch.pack })
			.putExtra(GodotGame.EXTRA_READY, launch.ready));
	}

	/**
	 * Brings GodotGame to the front when the game's process is running, and returns whether it
	 * was.
	 */
	boolean resumeRunningGame() {
		List<ActivityManager.RunningAppProcessInfo> processes =
			getSystemService(ActivityManager.class).getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if ((getPackageName() + ":game").equals(process.processName)) {
				startActivity(new Intent(this, GodotGame.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				return true;
			}
		}
		return false;
	}
}
