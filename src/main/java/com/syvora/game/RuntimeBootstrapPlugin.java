/*
 * Prepares a game runtime on one background thread and reports progress to Godot through a
 * snapshot that the script polls. A start call builds a RuntimeStore and runs its prepare step,
 * with report as the progress callback. It then hands the resulting launch to the host activity on
 * the UI thread. RuntimeFailure maps failures to a reason and code, which are written into the
 * snapshot with a text diagnostics block. onMainDestroy sets closed so that pending work stops
 * publishing.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public final class RuntimeBootstrapPlugin extends GodotPlugin {
	private interface HostAction {
		void run(GodotApp app);
	}

	/**
	 * A single worker runs preparations one after another, off the UI thread. shutdownNow in
	 * onMainDestroy interrupts it.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Set by start_with_sources and cleared only by fail, so after a successful launch any later
	 * start call returns early.
	 */
	private final AtomicBoolean running = new AtomicBoolean();
	/**
	 * Volatile because the worker writes it and diagnostics reads it. Null means the store is not
	 * built yet, which diagnostics reports as stage=initialize.
	 */
	private volatile RuntimeStore store;
	private volatile boolean closed;
	/**
	 * Guarded by this object's monitor. report replaces it whole, and poll swaps it for an empty
	 * one.
	 */
	private Dictionary snapshot = new Dictionary();

	public RuntimeBootstrapPlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "AndroidRuntimeBootstrap";
	}

	@UsedByGodot
	public void start(boolean mobile) {
		start_with_manifest(mobile, null);
	}

	@UsedByGodot
	public void start_with_manifest(boolean mobile, String manifest) {
		start_with_sources(mobile, manifest, null);
	}

	@UsedByGodot
	public void start_with_sources(boolean mobile, String manifest, String sources) {
		// The compare-and-set lets only one caller through while a start is in flight. A duplicate
		// call returns without reporting anything.
		if (closed || !running.compareAndSet(false, true)) {
			return;
		}
		store = null;
		report("check", 0, 0);
		worker.execute(() -> {
			try {
				RuntimeStore current = new RuntimeStore(getContext());
				store = current;
				RuntimeStore.Launch launch = current.prepare(
					this::report,
					manifest,
					sources
				);
				// prepare can take a long time, so nothing is published if the activity was
				// destroyed in the meantime.
				if (closed) {
					return;
				}
				report("launch", 0, 0);
				onHost((GodotApp app) -> app.launchGame(launch));
			} catch (Exception exception) {
				if (closed) {
					return;
				}
				Log.e("RuntimeBootstrap", "Unable to prepare runtime", exception);
				// The host first tries to resume the running game. Only when resumeRunningGame
				// returns false does this become a startup error.
				if (exception instanceof RuntimeStore.GameAlreadyRunning) {
					onHost((GodotApp app) -> {
						if (!app.resumeRunningGame()) {
							fail("startup_error", "GAME_ALREADY_RUNNING", "", exception);
						}
					});
				} else if (exception instanceof RuntimeStore.ShellUpdateRequired shellUpdate) {
					fail(
						"shell_update_required",
						"SHELL_UPDATE_REQUIRED",
						shellUpdate.installerUrl,
						exception
					);
				} else {
					RuntimeFailure failure = RuntimeFailure.classify(exception);
					fail(failure.reason, failure.code, "", exception);
				}
			}
		});
	}

	private void onHost(HostAction action) {
		Activity activity = getActivity();
		if (activity == null || closed) {
			return;
		}
		activity.runOnUiThread(() -> {
			// closed and the activity state are checked again here because the activity can finish
			// between posting the runnable and running it.
			if (closed || activity.isFinishing() || activity.isDestroyed()) {
				return;
			}
			try {
				// A failed cast or any runtime exception from the action is caught below and
				// reported as GAME_LAUNCH_FAILED.
				action.run((GodotApp) activity);
			} catch (RuntimeException exception) {
				Log.e("RuntimeBootstrap", "Unable to open game", exception);
				fail("startup_error", "GAME_LAUNCH_FAILED", "", exception);
			}
		});
	}

	/**
	 * Builds a new dictionary instead of editing the old one, so a snapshot already returned by
	 * poll is never changed afterward.
	 */
	private synchronized void report(String phase, long done, long total) {
		Dictionary next = new Dictionary();
		next.put("phase", phase);
		next.put("done", done);
		next.put("total", total);
		snapshot = next;
	}

	private synchronized void fail(
		String reason,
		String code,
		String installerUrl,
		Throwable exception
	) {
		if (closed) {
			return;
		}
		// report installs a fresh snapshot first. The error keys are then added under the same
		// lock, so poll never sees a half-filled error.
		report("error", 0, 0);
		snapshot.put("error", reason);
		snapshot.put("error_code", code);
		snapshot.put("diagnostics", diagnostics(code, exception));
		snapshot.put("installer_url", installerUrl);
		// Clearing running lets a later start call try again.
		running.set(false);
	}

	/**
	 * Builds a short startup report from small, explicitly selected fields.
	 */
	private String diagnostics(String code, Throwable exception) {
		StringBuilder output = new StringBuilder("Dragon & Mech Android startup\n");
		SimpleDateFormat clock = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'",
			Locale.ROOT
		);
		clock.setTimeZone(TimeZone.getTimeZone("UTC"));
		output.append("time_utc=").append(clock.format(new Date()))
			.append("\ncode=").append(code)
			.append("\nandroid_api=").append(Build.VERSION.SDK_INT);
		try {
			PackageInfo info = getContext()
				.getPackageManager()
				.getPackageInfo(getContext().getPackageName(), 0);
			output.append("\napp_version=").append(info.versionName)
				.append("\napp_build=").append(
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
						? info.getLongVersionCode()
						: info.versionCode
				);
		} catch (Exception ignored) {
			output.append("\napp_version=unavailable");
		}

		RuntimeStore current = store;
		if (current != null) {
			output.append('\n').append(current.diagnostics());
		} else {
			output.append("\nstage=initialize");
		}

		RuntimeFailure failure = RuntimeFailure.classify(exception);
		if (failure.httpStatus != 0) {
			output.append("\nhttp_status=").append(failure.httpStatus);
		}
		// At most eight entries of the cause chain.
		int remaining = 8;
		for (
			Throwable error = exception;
			error != null && remaining-- > 0;
			error = error.getCause()
		) {
			output.append("\ncause=")
				.append(error.getClass().getSimpleName());
		}
		// Each suppressed exception is classified on its own and listed as a prior_code line.
		for (Throwable error : exception.getSuppressed()) {
			output.append("\nprior_code=")
				.append(RuntimeFailure.classify(error).code);
		}
		return output.toString();
	}

	@UsedByGodot
	public synchronized Dictionary poll() {
		Dictionary current = snapshot;
		snapshot = new Dictionary();
		return current;
	}

	@UsedByGodot
	public void set_locale(String language) {}

	@Override
	public void onMainDestroy() {
		// Set before shutdown so the interrupted worker and any queued UI runnables see it and
		// skip reporting.
		closed = true;
		worker.shutdownNow();
	}
}
