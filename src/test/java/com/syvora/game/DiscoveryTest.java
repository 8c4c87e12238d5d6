/*
 * Checks discovery end to end. A release published on the OriginServer is found by start(true),
 * and every file lands byte for byte in its version slot. The game pack is fetched only through
 * its gzip variant. The state file then names the version active with a pending trial, and
 * GodotGame is launched on the slot's Game.pck.
 */
package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvora.game.origin.ReleasePublisher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.godotengine.godot.Dictionary;
import org.json.JSONObject;
import org.junit.Test;

public class DiscoveryTest extends ShellTest {
	@Test
	public void startFindsPublishedRuntimeThroughPointerAndLaunchesTrial() throws Exception {
		// ReleasePublisher.runtime gives the version's generated files, and Maps.pck adds a
		// further pack of 500 bytes (five bytes times 100), so installing is checked for packs
		// beyond Game.pck.
		Map<String, byte[]> files = ReleasePublisher.runtime("1.0.0.1");
		files.put("Maps.pck", "maps\n".repeat(100).getBytes());
		publisher.publish("1.0.0.1", 7, files);

		plugin.start(true);
		List<Dictionary> seen = await();

		// poll shows the latest phase only, and each file reports download, verify and install in
		// turn, so only the first and last phases are fixed.
		List<Object> phases = seen.stream().map(d -> d.get("phase")).collect(Collectors.toList());
		assertEquals("check", phases.get(0));
		assertEquals("launch", phases.get(phases.size() - 1));
		assertTrue(phases.toString(), phases.contains("download"));
		File slot = new File(runtime, "slots/1.0.0.1");
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			assertArrayEquals(file.getKey(), file.getValue(),
				Files.readAllBytes(new File(slot, file.getKey()).toPath()));
		}
		// Together these show the pack came over its gzip URL, with no request for the plain file.
		assertTrue(origin.requests.contains("localhost/releases/1.0.0.1/development/files/Game.pck.gz"));
		assertFalse(origin.requests.contains("localhost/releases/1.0.0.1/development/files/Game.pck"));
		JSONObject state = state();
		assertEquals("1.0.0.1", state.getString("active"));
		// A first install is unconfirmed, so state.json holds a pending id: 36 hex digits and
		// hyphens, the shape of a UUID string.
		assertTrue(state.getString("pending").matches("[0-9a-f-]{36}"));
		assertEquals(new File(slot, "Game.pck").getCanonicalPath(), pack(launched()));
	}
}
