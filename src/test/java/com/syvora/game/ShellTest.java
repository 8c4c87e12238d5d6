package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syvora.game.origin.OriginServer;
import com.syvora.game.origin.ReleasePublisher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Joins the plug-in as the program does: Godot's own registry builds it from the manifest with the
 * GodotApp as its host, and the runtime comes from the stand-in origin.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	protected GodotApp app;
	protected RuntimeBootstrapPlugin plugin;
	protected OriginServer origin;
	protected ReleasePublisher publisher;
	protected File runtime;

	@Before
	public void open() throws Exception {
		origin = new OriginServer(folder.getRoot().toPath());
		publisher = new ReleasePublisher(folder.getRoot().toPath());
		joinPlugin();
	}

	/** A new start of the shell: a new host activity and plug-in, over the same files. */
	protected void joinPlugin() throws Exception {
		if (plugin != null) {
			plugin.onMainDestroy();
		}
		resetGodot();
		app = Robolectric.buildActivity(GodotApp.class).get();
		try {
			Godot.getInstance(app).initEngine(app, List.of(), Set.of());
		} catch (LinkageError nativeEngine) {
			// The engine's native library is not here; the plug-ins are registered before it loads.
		}
		plugin = (RuntimeBootstrapPlugin) GodotPluginRegistry.getPluginRegistry()
			.getPlugin("AndroidRuntimeBootstrap");
		runtime = new File(app.getFilesDir(), "runtime");
	}

	@After
	public void close() throws Exception {
		if (plugin != null) {
			plugin.onMainDestroy();
		}
		if (origin != null) {
			origin.close();
		}
		resetGodot();
	}

	/** Godot's two statics outlive Robolectric's reset between tests. */
	private static void resetGodot() throws Exception {
		for (Class<?> type : new Class<?>[] { Godot.class, GodotPluginRegistry.class }) {
			for (String name : new String[] { "INSTANCE", "instance" }) {
				try {
					java.lang.reflect.Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					field.set(null, null);
				} catch (NoSuchFieldException other) {
					// Each class has one of the two names.
				}
			}
		}
	}

	/**
	 * Polls as the shell's script does, running what the plug-in posts to the UI thread, until an
	 * error is published or the host starts an activity. Returns every snapshot seen.
	 */
	protected List<Dictionary> await() throws Exception {
		List<Dictionary> seen = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Dictionary snapshot = plugin.poll();
			if (!snapshot.isEmpty()) {
				seen.add(snapshot);
			}
			if ("error".equals(snapshot.get("phase"))
					|| shadowOf(app).peekNextStartedActivity() != null) {
				return seen;
			}
			Thread.sleep(1);
		}
		throw new AssertionError("No launch or error: " + seen);
	}

	/** The last snapshot, which must be an error, with its code. */
	protected static Dictionary error(List<Dictionary> seen, String code) {
		Dictionary last = seen.get(seen.size() - 1);
		assertEquals(last.toString(), code, last.get("error_code"));
		return last;
	}

	/** The GodotGame intent that the host started. */
	protected Intent launched() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GodotGame.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The pack that a GodotGame intent runs. */
	protected static String pack(Intent game) {
		String[] line = game.getStringArrayExtra(GodotActivity.getEXTRA_COMMAND_LINE_PARAMS());
		assertEquals("--main-pack", line[0]);
		return line[1];
	}

	protected JSONObject state() throws Exception {
		return new JSONObject(Files.readString(new File(runtime, "state.json").toPath()));
	}
}
