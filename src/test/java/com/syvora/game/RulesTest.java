/*
 * Checks the rules that RuntimeFailure and RuntimeStore apply. These are how statuses and
 * exceptions become failure codes and whether they are retried, and how a manifest's signature,
 * identity, files, packs and URLs are verified. They also cover how often a request is tried.
 * Manifests come from the publisher and are edited and then signed again, so that each one breaks
 * a single rule.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.system.ErrnoException;
import android.system.OsConstants;

import com.syvora.game.origin.ReleasePublisher;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends ShellTest {
	@Test
	public void failuresAreClassifiedByStatusTypeErrnoAndInterrupt() {
		// 503 and 429 are retryable; 404 is final and keeps its status in httpStatus and HTTP_404
		// as its code.
		assertTrue(RuntimeFailure.http(503).retryable);
		assertTrue(RuntimeFailure.http(429).retryable);
		assertFalse(RuntimeFailure.http(404).retryable);
		assertEquals(404, RuntimeFailure.http(404).httpStatus);
		assertEquals("HTTP_404", RuntimeFailure.http(404).code);

		// TLS failures are final, while a plain IOException is retryable as NETWORK_IO; timeouts
		// and unknown hosts get their own codes.
		RuntimeFailure tls = RuntimeFailure.network(new SSLException("handshake"));
		assertEquals("NETWORK_TLS", tls.code);
		assertFalse(tls.retryable);
		assertEquals("NETWORK_TIMEOUT", RuntimeFailure.network(new SocketTimeoutException()).code);
		assertEquals("NETWORK_DNS", RuntimeFailure.network(new UnknownHostException()).code);
		RuntimeFailure io = RuntimeFailure.network(new IOException());
		assertEquals("NETWORK_IO", io.code);
		assertTrue(io.retryable);
		// A RuntimeFailure passed to network comes back as the same object, not wrapped.
		assertSame(tls, RuntimeFailure.network(tls));

		// classify reads an ErrnoException cause: ENOSPC gives STORAGE_FULL and EROFS gives
		// STORAGE_PERMISSION, while an IOException without one gives STORAGE_IO.
		IOException full = new IOException(new ErrnoException("write", OsConstants.ENOSPC));
		assertEquals("STORAGE_FULL", RuntimeFailure.classify(full).code);
		IOException readOnly = new IOException(new ErrnoException("open", OsConstants.EROFS));
		assertEquals("STORAGE_PERMISSION", RuntimeFailure.classify(readOnly).code);
		assertEquals("STORAGE_IO", RuntimeFailure.classify(new IOException()).code);
		assertEquals("MANIFEST_INVALID", RuntimeFailure.classify(new JSONException("x")).code);
		assertEquals("INTERNAL_ERROR", RuntimeFailure.classify(new IllegalStateException()).code);
		assertEquals("CANCELLED", RuntimeFailure.classify(new InterruptedException()).code);

		// While the thread is interrupted, both network and classify give CANCELLED whatever the
		// exception; Thread.interrupted in finally clears the flag so it cannot leak into later
		// tests.
		Thread.currentThread().interrupt();
		try {
			assertEquals("CANCELLED", RuntimeFailure.network(new IOException()).code);
			assertEquals("CANCELLED", RuntimeFailure.classify(new IllegalStateException()).code);
		} finally {
			Thread.interrupted();
		}
	}

	/** The code that prepare fails with for a given manifest text. */
	private String failure(Object manifest) throws Exception {
		// The manifest is passed as text, so the failure comes from checking it and not from
		// discovery.
		RuntimeStore store = new RuntimeStore(app);
		return assertThrows(RuntimeFailure.class,
			() -> store.prepare((stage, value, total) -> {}, manifest.toString(), null)).code;
	}

	private interface Edit {
		void apply(JSONObject android, JSONArray files) throws Exception;
	}

	/** A published manifest for shell, its signed platform block edited and signed again. */
	private JSONObject manifest(String shell, Edit edit) throws Exception {
		// Publishing gives a validly signed manifest; after the edit the payload is signed again,
		// so the signature still holds and only the rule the edit breaks can fail.
		JSONObject manifest = new JSONObject(publisher.publish("1.0.0.1", 1, shell,
			ReleasePublisher.runtime("1.0.0.1")));
		JSONObject payload = new JSONObject(manifest.getString("runtime_payload"));
		JSONObject android = payload.getJSONObject("platforms").getJSONObject("android");
		edit.apply(android, android.getJSONArray("files"));
		return manifest.put("runtime_payload", payload.toString())
			.put("runtime_signature", publisher.sign(payload.toString()));
	}

	private JSONObject manifest(Edit edit) throws Exception {
		return manifest(publisher.shellId, edit);
	}

	@Test
	public void verifyRejectsForgeriesAndMalformedInventories() throws Exception {
		JSONObject signed = manifest((android, files) -> {});
		// Changing the build inside the payload without signing again breaks the signature.
		String forged = signed.getString("runtime_payload").replace("\"build\":1", "\"build\":2");
		assertEquals("SIGNATURE_MISMATCH",
			failure(new JSONObject(signed.toString()).put("runtime_payload", forged)));
		// A short string in place of the signature fails with its own encoding code, not as a
		// mismatch.
		assertEquals("SIGNATURE_ENCODING_INVALID",
			failure(new JSONObject(signed.toString()).put("runtime_signature", "ABCD")));
		// release_id and build outside the payload must agree with the signed payload.
		assertEquals("RUNTIME_IDENTITY_MISMATCH",
			failure(new JSONObject(signed.toString()).put("release_id", "other")));
		assertEquals("RUNTIME_BUILD_MISMATCH",
			failure(new JSONObject(signed.toString()).put("build", 2)));

		// Removing the third file gives RUNTIME_FILES_MISSING, while renaming it to notes.txt
		// gives RUNTIME_FILES_INVALID.
		assertEquals("RUNTIME_FILES_MISSING", failure(manifest((android, files) -> files.remove(2))));
		assertEquals("RUNTIME_FILES_INVALID", failure(manifest((android, files) ->
			files.getJSONObject(2).put("path", "notes.txt"))));
		// A pack copied from the first file but named game.pck in lower case, or a gzip URL moved
		// elsewhere, also gives RUNTIME_FILES_INVALID.
		assertEquals("RUNTIME_FILES_INVALID", failure(manifest((android, files) ->
			android.put("packs", new JSONArray().put(new JSONObject(files.getJSONObject(0).toString())
				.put("path", "game.pck"))))));
		assertEquals("RUNTIME_FILES_INVALID", failure(manifest((android, files) ->
			files.getJSONObject(0).getJSONObject("gzip").put("url", "https://localhost/other.gz"))));
		// Each name is refused as a pack path: con.pck, one that climbs out with ../, and one
		// ending in .so.
		for (String name : new String[] { "con.pck", "../Maps.pck", "Maps.pck.so" }) {
			assertEquals(name, "RUNTIME_PACKS_INVALID", failure(manifest((android, files) ->
				android.put("packs", new JSONArray().put(new JSONObject(files.getJSONObject(0).toString())
					.put("path", name))))));
		}
	}

	/** The file without its gzip variant. */
	private static JSONObject plain(JSONObject file) {
		// With gzip gone, only the entry's plain url remains, so the rule under test applies to
		// it.
		file.remove("gzip");
		return file;
	}

	@Test
	public void fileAndInstallerUrlsMustBePlainHttpsOnTheOrigin() throws Exception {
		// Each URL breaks one rule: a port, another host, plain http, a .. segment or a query; a
		// URL with no scheme is invalid rather than untrusted.
		for (String url : new String[] { "https://localhost:8443/a", "https://example.com/a",
				"http://localhost/a", "https://localhost/releases/../a", "https://localhost/a?b" }) {
			assertEquals(url, "UPDATE_URL_UNTRUSTED", failure(manifest((android, files) ->
				plain(files.getJSONObject(1)).put("url", url))));
		}
		assertEquals("UPDATE_URL_INVALID", failure(manifest((android, files) ->
			plain(files.getJSONObject(1)).put("url", "localhost/a"))));

		JSONObject update = manifest("another-shell", (android, files) -> {});
		JSONObject apk = update.getJSONArray("packages").getJSONObject(0);
		apk.put("url", "https://localhost/releases/1.0.0.0/development/shell.apk");
		assertEquals("INSTALLER_URL_INVALID", failure(update));
		apk.put("url", "https://localhost/releases/1.0.0.1/development/shell.zip");
		assertEquals("INSTALLER_URL_INVALID", failure(update));
		apk.put("id", "ios_ipa");
		assertEquals("INSTALLER_MISSING", failure(update));
	}

	@Test
	public void retryableFailuresAreTriedThreeTimesOthersOnce() throws Exception {
		List<String> stages = new ArrayList<>();
		// Each progress call is recorded as stage, value, slash and total, for example
		// retrying2/3.
		RuntimeStore.Progress progress = (stage, value, total) -> stages.add(stage + value + "/" + total);

		// A 404 on the environment file is final, so exactly one request is made.
		RuntimeFailure missing = assertThrows(RuntimeFailure.class,
			() -> new RuntimeStore(app).prepare(progress, null, null));
		assertEquals("HTTP_404", missing.code);
		assertEquals(1, origin.requests.size());

		origin.answer("localhost", "/environments/development.json", 503);
		stages.clear();
		RuntimeFailure unavailable = assertThrows(RuntimeFailure.class,
			() -> new RuntimeStore(app).prepare(progress, null, null));
		assertEquals("HTTP_503", unavailable.code);
		// A 503 is tried three times, taking the request count from 1 to 4; progress reports
		// retrying 2/3 and 3/3 and never a fourth.
		assertEquals(4, origin.requests.size());
		assertTrue(stages.toString(), stages.containsAll(List.of("retrying2/3", "retrying3/3")));
		assertFalse(stages.toString(), stages.contains("retrying4/3"));
	}
}
