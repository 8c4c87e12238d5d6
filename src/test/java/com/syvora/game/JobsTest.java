/*
 * Drives whole starts of the shell against the OriginServer and checks what is decided across
 * runs. It covers given manifests and mirrors, error snapshots, trial confirmation by ready
 * markers, rollback from a bad version, fallback to a confirmed slot, shell updates, a running
 * game, cancellation and pruning. The helpers publish a version, start and await a launch, then
 * play GodotGame's part by writing its marker files before a fresh joinPlugin. Each step therefore
 * reads the state.json that the previous one left.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvora.game.origin.ReleasePublisher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Dictionary;
import org.json.JSONObject;
import org.junit.Test;

public class JobsTest extends ShellTest {
	private static final String FILES = "/releases/%s/development/files/";
	/**
	 * Each publish takes the next build number, starting at 1, so publishing a version again
	 * within one test gives a higher build.
	 */
	private long build = 1;

	private String publish(String version) throws Exception {
		return publisher.publish(version, build++, ReleasePublisher.runtime(version));
	}

	/** Publishes version, starts with discovery and returns the GodotGame intent. */
	private Intent start(String version) throws Exception {
		publish(version);
		plugin.start(true);
		await();
		return launched();
	}

	/** Does what GodotGame does for the launch, then starts the shell anew. */
	private void play(Intent game, boolean mainLoopStarted) throws Exception {
		File ready = new File(game.getStringExtra(GodotGame.EXTRA_READY));
		// As in GodotGame.onCreate, started-<id> is always written, while ready-<id> is written
		// only when mainLoopStarted is true; the next prepare tells a confirmed startup from a
		// failed one by this difference.
		new File(ready.getParent(), ready.getName().replace("ready-", "started-")).createNewFile();
		if (mainLoopStarted) {
			ready.createNewFile();
		}
		// joinPlugin destroys the old plug-in and builds a new host, so the next start reads these
		// markers as a fresh shell would.
		joinPlugin();
	}

	private String slotPack(String version) throws Exception {
		return new File(runtime, "slots/" + version + "/Game.pck").getCanonicalPath();
	}

	@Test
	public void givenManifestTextInstallsAndEmptyTextFailsDiscovery() throws Exception {
		String manifest = publish("1.0.0.1");
		// An empty manifest text fails with DISCOVERY_FAILED; the last check shows that the
		// environment file is never fetched, whether the text is empty or valid.
		plugin.start_with_manifest(true, "");
		error(await(), "DISCOVERY_FAILED");

		plugin.start_with_manifest(true, manifest);
		await();
		assertEquals(slotPack("1.0.0.1"), pack(launched()));
		assertFalse(origin.requests.contains("localhost/environments/development.json"));
	}

	@Test
	public void mirrorServesWhatOriginRefusesAndIsRemembered() throws Exception {
		String manifest = publish("1.0.0.1");
		String sources = publisher.sources(manifest, "mirror.localhost");
		String gzip = String.format(FILES, "1.0.0.1") + "Game.pck.gz";
		// The origin answers 503 for the gzip pack, so only the mirror named in sources can
		// deliver it.
		origin.answer("localhost", gzip, 503);

		plugin.start_with_sources(true, manifest, sources);
		List<Dictionary> seen = await();

		assertEquals(slotPack("1.0.0.1"), pack(launched()));
		assertTrue(seen.toString(), origin.requests.contains("mirror.localhost" + gzip));
		// The mirror that worked is stored in the downloads preferences under the environment
		// name.
		assertEquals("https://mirror.localhost", app.getSharedPreferences("downloads",
			Context.MODE_PRIVATE).getString("development", ""));
	}

	@Test
	public void failureLeavesOneErrorSnapshotWithDiagnostics() throws Exception {
		plugin.start(true);
		// Nothing is published, so the first request, for the environment file, gets 404 and the
		// failure carries stage=environment.
		Dictionary failure = error(await(), "HTTP_404");

		assertEquals("server_error", failure.get("error"));
		// Here installer_url is an empty string; the shell update test shows it filled.
		assertEquals("", failure.get("installer_url"));
		String diagnostics = (String) failure.get("diagnostics");
		assertTrue(diagnostics, diagnostics.contains("\ncode=HTTP_404\n"));
		assertTrue(diagnostics, diagnostics.contains("\nstage=environment\n"));
		assertTrue(diagnostics, diagnostics.contains("\nhttp_status=404"));
		// Once the error snapshot has been read, poll returns an empty dictionary, so the script
		// sees the error once.
		assertTrue(plugin.poll().isEmpty());
	}

	@Test
	public void readyMarkerConfirmsTrialAndNextStartIsStable() throws Exception {
		Intent trial = start("1.0.0.1");
		String pending = state().getString("pending");
		// A first start runs as a trial whose ready marker is named after the pending id.
		assertTrue(trial.getStringExtra(GodotGame.EXTRA_READY).endsWith("ready-" + pending));
		play(trial, true);

		Intent stable = start("1.0.0.1");
		JSONObject state = state();
		assertEquals("1.0.0.1", state.getString("good"));
		assertFalse(state.has("pending"));
		assertTrue(stable.getStringExtra(GodotGame.EXTRA_READY).endsWith("ready-stable"));
	}

	@Test
	public void unconfirmedTrialIsBadAndConfirmedVersionRunsAgain() throws Exception {
		play(start("1.0.0.1"), true);
		play(start("1.0.0.2"), false);
		int requests = origin.requests.size();

		Intent game = start("1.0.0.2");

		assertEquals(slotPack("1.0.0.1"), pack(game));
		JSONObject state = state();
		assertEquals("1.0.0.2", state.getString("bad"));
		assertEquals("1.0.0.1", state.getString("active"));
		// The bad version's files are not asked for again.
		assertTrue(origin.requests.subList(requests, origin.requests.size()).stream()
			.noneMatch(request -> request.contains("/releases/")));
	}

	@Test
	public void failedUpdateFallsBackToConfirmedSlotOnlyWhenItVerifies() throws Exception {
		play(start("1.0.0.1"), true);
		origin.answer("localhost", String.format(FILES, "1.0.0.2") + "Game.pck.gz", 404);
		origin.answer("localhost", String.format(FILES, "1.0.0.2") + "Game.pck", 404);
		File confirmed = new File(runtime, "slots/1.0.0.1/Game.pck");
		byte[] bytes = Files.readAllBytes(confirmed.toPath());
		// The installed pack is made writable so that it can be overwritten; its bytes are kept so
		// they can be restored later.
		confirmed.setWritable(true);
		Files.write(confirmed.toPath(), "damaged".getBytes());
		publish("1.0.0.2");

		plugin.start(true);
		// With the update failed and the confirmed pack not matching, the error is
		// FALLBACK_DAMAGED, and its diagnostics keep the update's HTTP_404 as prior_code.
		Dictionary failure = error(await(), "FALLBACK_DAMAGED");
		assertTrue((String) failure.get("diagnostics"),
			((String) failure.get("diagnostics")).contains("\nprior_code=HTTP_404"));

		Files.write(confirmed.toPath(), bytes);
		plugin.start(true);
		await();
		assertEquals(slotPack("1.0.0.1"), pack(launched()));
		assertEquals("1.0.0.1", state().getString("active"));
	}

	@Test
	public void manifestForAnotherShellAsksForTheNewApk() throws Exception {
		// The release is published for another shell id, not the publisher's own shellId.
		publisher.publish("1.0.0.1", 1, "another-shell", ReleasePublisher.runtime("1.0.0.1"));

		plugin.start(true);
		Dictionary failure = error(await(), "SHELL_UPDATE_REQUIRED");

		assertEquals("shell_update_required", failure.get("error"));
		assertEquals("https://localhost/releases/1.0.0.1/development/shell.apk",
			failure.get("installer_url"));
		// No slot is made: the shell points to the new APK instead of downloading the runtime.
		assertFalse(new File(runtime, "slots/1.0.0.1").exists());
	}

	/** Holds a file lock on its argument until its input ends. */
	public static final class LockHolder {
		/**
		 * Runs in a separate JVM so that game.lock is held by another process, as GodotGame's lock
		 * is; a lock taken in the test's own JVM would throw OverlappingFileLockException instead.
		 */
		public static void main(String[] arguments) throws Exception {
			try (RandomAccessFile file = new RandomAccessFile(arguments[0], "rw")) {
				file.getChannel().lock();
				System.out.println("locked");
				System.in.read();
			}
		}
	}

	@Test
	public void runningGameIsResumedOrReported() throws Exception {
		runtime.mkdirs();
		Process game = new ProcessBuilder(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), LockHolder.class.getName(),
			new File(runtime, "game.lock").getPath()).start();
		try {
			// Reading the locked line waits until the other process holds the lock, so start
			// cannot run before it.
			assertEquals("locked", new BufferedReader(
				new InputStreamReader(game.getInputStream())).readLine());
			plugin.start(true);
			// With game.lock held and no :game process listed, start reports GAME_ALREADY_RUNNING.
			error(await(), "GAME_ALREADY_RUNNING");

			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			process.processName = app.getPackageName() + ":game";
			// Once a process named <package>:game is listed, the start brings GodotGame to the
			// front with REORDER_TO_FRONT and publishes no error.
			shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
			plugin.start(true);
			List<Dictionary> seen = await();
			Intent resumed = launched();
			assertTrue((resumed.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
			assertFalse(seen.toString(), seen.stream().anyMatch(s -> s.containsKey("error")));
		} finally {
			game.destroy();
		}
	}

	@Test
	public void destroyedActivityStopsDownloadAndPublishesNothing() throws Exception {
		publish("1.0.0.1");
		origin.answer("localhost", String.format(FILES, "1.0.0.1") + "Game.pck.gz", 503);
		plugin.start(true);
		// Waits up to 20 seconds for the retrying phase that the 503 on the gzip pack causes.
		for (long end = System.currentTimeMillis() + 20000;
				!"retrying".equals(plugin.poll().get("phase")); Thread.sleep(1)) {
			assertTrue(System.currentTimeMillis() < end);
		}

		plugin.onMainDestroy();
		// The sleep and the looper idle let any work still queued by the download run; the checks
		// below show that none of it publishes, launches or writes the pack.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(plugin.poll().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new File(runtime, "slots/1.0.0.1/Game.pck").exists());
	}

	@Test
	public void bundledFontsComeFromTheApkNotTheOrigin() throws Exception {
		Map<String, byte[]> files = ReleasePublisher.runtime("1.0.0.1");
		// Fonts.pck is the same file as the one in the APK's assets; the slot gets it without any
		// request for it reaching the origin.
		files.put("Fonts.pck", Files.readAllBytes(Path.of("src/main/assets/Fonts.pck")));
		publisher.publish("1.0.0.1", 1, files);

		plugin.start(true);
		await();

		assertEquals(slotPack("1.0.0.1"), pack(launched()));
		assertTrue(new File(runtime, "slots/1.0.0.1/Fonts.pck").isFile());
		assertTrue(origin.requests.toString(),
			origin.requests.stream().noneMatch(request -> request.contains("Fonts.pck")));
	}

	@Test
	public void confirmedUpdatesPruneWhatNoVersionNames() throws Exception {
		// As on a device, the files directory is reached through a symbolic link.
		File files = app.getFilesDir();
		// The files directory is swapped for a symbolic link, so its canonical path differs from
		// its plain one.
		Files.delete(files.toPath());
		Files.createSymbolicLink(files.toPath(), folder.newFolder("user-data").toPath());
		play(start("1.0.0.1"), true);
		// The object names of the first install, which the later checks expect to be gone.
		String[] first = new File(runtime, "objects").list();
		play(start("1.0.0.2"), true);
		play(start("1.0.0.3"), true);
		start("1.0.0.3");

		JSONObject state = state();
		assertEquals("1.0.0.2", state.getString("previous"));
		assertEquals("1.0.0.3", state.getString("good"));
		assertFalse(new File(runtime, "slots/1.0.0.1").exists());
		assertTrue(new File(runtime, "slots/1.0.0.2/Game.pck").isFile());
		for (String object : first) {
			assertFalse(object, new File(runtime, "objects/" + object).exists());
		}
		assertEquals(6, new File(runtime, "objects").list().length);
	}
}
