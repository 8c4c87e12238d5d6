/*
 * Downloads, verifies and installs the signed Android game runtime into version-named slot
 * directories under the app's files directory, then chooses which slot to launch. prepare holds
 * the game.lock file lock for its whole run. It resolves the last trial launch through recover,
 * then gets a manifest either from the environment pointer on the origin or from a caller-supplied
 * manifest text. It checks the RSA signature and file inventory with verify and installs every file
 * through a content-addressed object cache with install. On an ordinary failure it falls back to
 * the last confirmed version. The progress callback, the source list and the diagnostic fields are
 * plain mutable instance fields shared by all helpers, with no synchronization.
 */
package com.syvora.game;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RuntimeStore {
	private static final String TAG = "RuntimeStore";
	/**
	 * Attempt limit for a request that has only one source; fetch and single-source downloads stop
	 * retrying once this is reached.
	 */
	private static final int MAX_ATTEMPTS = 3;
	/**
	 * Caps manifest downloads, the supplied text's character length and every receipt read back
	 * from a slot.
	 */
	private static final int MAX_MANIFEST_BYTES = 8 * 1024 * 1024;
	private static final int MAX_RESOURCE_PACKS = 1024;
	private static final Pattern VERSION = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
	/**
	 * Thirty-six characters of lowercase hex and hyphens, the shape of
	 * UUID.randomUUID().toString() used for pending launch ids.
	 */
	private static final Pattern LAUNCH_ID = Pattern.compile("[0-9a-f-]{36}");
	/**
	 * A letter followed by at most 63 letters, digits, underscores or hyphens, then ".pck"; no
	 * dots or separators can appear in the stem.
	 */
	private static final Pattern RESOURCE_PACK = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{0,63}\\.pck");

	/**
	 * Callback receiving stage names "check", "verify", "download", "retrying" and "install" with
	 * a value and total; for "retrying" the pair is the next attempt and the attempt or source
	 * limit.
	 */
	interface Progress {
		void report(String stage, long value, long total);
	}
	/**
	 * Result of prepare: canonical path of Game.pck in the chosen slot, and the ready marker path
	 * whose presence recover later treats as a confirmed startup.
	 */
	final static class Launch {
		final String pack;
		final String ready;
		Launch(String pack, String ready) {
			this.pack = pack;
			this.ready = ready;
		}
	}
	/**
	 * Thrown by prepare when game.lock could not be locked within about two seconds.
	 */
	static final class GameAlreadyRunning extends IOException {
		GameAlreadyRunning() {
			super("请先关闭正在运行的游戏 / Close the running game first");
		}
	}
	/**
	 * Carries an installer URL that already passed installerUrl's path and host checks; prepare
	 * rethrows it instead of falling back.
	 */
	final static class ShellUpdateRequired extends IOException {
		final String installerUrl;
		ShellUpdateRequired(String installerUrl) {
			super("Install the new Android app package");
			this.installerUrl = installerUrl;
		}
	}
	private final Context context;
	private final File root;
	private final String environment;
	private final String origin;
	private final JSONObject config;
	private final AtomicFile stateFile;
	/**
	 * Ordered base URLs used by download; prepare resets it to just the origin, configureSources
	 * appends mirrors, and download moves a successful host to the front.
	 */
	private final ArrayList<String> sources = new ArrayList<>();
	private Progress progress;
	/**
	 * stage, resource, targetFile and requestAttempt are written as work proceeds only so
	 * diagnostics can describe where a failure happened.
	 */
	private String stage = "initialize";
	private String resource = "";
	private String targetVersion = "";
	private String targetFile = "";
	private int requestAttempt;

	/**
	 * Reads runtime-shell.json from the APK assets, capped at 64 KiB. Missing keys throw from
	 * org.json, and a non-HTTPS origin or a schema_version other than 1 is rejected before
	 * anything is downloaded.
	 */
	RuntimeStore(Context context) throws Exception {
		this.context = context.getApplicationContext();
		root = new File(context.getFilesDir(), "runtime");
		mkdir(root);
		try (InputStream input = context.getAssets().open("runtime-shell.json")) {
			config = new JSONObject(new String(read(input, 65536), "UTF-8"));
		}
		environment = config.getString("environment");
		origin = config.getString("asset_base_url");
		// The origin must be HTTPS because checkedUrl accepts a file URL only when its host equals
		// the origin's host.
		if (!origin.startsWith("https://") || config.getInt("schema_version") != 1) {
			throw RuntimeFailure.verification("SHELL_CONFIG_INVALID");
		}
		// The state object uses the keys active, good, previous, bad and pending, all read with
		// optString so absent keys behave as empty.
		stateFile = new AtomicFile(new File(root, "state.json"));
	}
	/**
	 * Multi-line key=value snapshot of the current progress for logs and error reports; free_bytes
	 * is the usable space on the runtime directory's volume.
	 */
	String diagnostics() {
		return "environment=" + environment
				+ "\nshell=" + config.optString("shell_id")
				+ "\ntarget=" + targetVersion
				+ "\nstage=" + stage
				+ "\nfile=" + targetFile
				+ "\nresource=" + resource
				+ "\nattempt=" + requestAttempt + "/" + MAX_ATTEMPTS
				+ "\nfree_bytes=" + root.getUsableSpace();
	}
	/**
	 * With null manifest text the manifest is found through the environment pointer on the origin;
	 * otherwise the caller's text is the manifest itself, and a non-null assignment may add
	 * mirror sources. Only an interruption, a ShellUpdateRequired, or a failure with no confirmed
	 * version to fall back to escapes without a launch.
	 */
	Launch prepare(Progress update, String manifestText, String assignment) throws Exception {
		progress = update;
		sources.clear();
		sources.add(origin);
		stage = "recover";
		update.report("check", 0, 0);
		// Runtime files are only touched once a running game has released the lock.
		File lockFile = new File(root, "game.lock");
		// The lock stays held until the try-with-resources block ends, so state changes,
		// installation and pruning never overlap a running game that holds game.lock.
		try (RandomAccessFile lockHandle = new RandomAccessFile(lockFile, "rw");
				FileLock lock = awaitGameExit(lockHandle)) {
		if (lock == null) {
			throw new GameAlreadyRunning();
		}
		// Recovery runs before any download, so a version that failed its trial is already
		// recorded as "bad" when the new target is compared below.
		JSONObject state = loadState();
		recover(state);
		JSONObject manifest;
		JSONObject payload;
		try {
			if (manifestText == null) {
				stage = "environment";
				// The pointer file is capped at 64 KiB and retried through fetch; its environment
				// field must echo the shell's own.
				byte[] environmentBytes = fetch(origin + "/environments/" + environment + ".json", 65536);
				JSONObject pointer = new JSONObject(new String(environmentBytes, "UTF-8"));
				if (!environment.equals(pointer.getString("environment"))
						|| pointer.getInt("schema_version") != 1) {
					throw RuntimeFailure.verification("ENVIRONMENT_MISMATCH");
				}
				JSONObject reference = pointer.getJSONObject("client_manifest");
				String key = reference.getString("key");
				if (!key.matches("release-candidates/clients/[A-Za-z0-9._-]+-"
						+ environment + "\\.json")) {
					throw RuntimeFailure.verification("MANIFEST_REFERENCE_INVALID");
				}
				stage = "manifest";
				byte[] bytes = fetch(origin + "/" + key, MAX_MANIFEST_BYTES);
				// The digest covers the exact downloaded bytes before they are parsed, tying the
				// manifest to the pointer's sha256.
				if (!sha(bytes).equals(reference.getString("sha256"))) {
					throw RuntimeFailure.verification("MANIFEST_HASH_MISMATCH");
				}
				manifest = new JSONObject(new String(bytes, "UTF-8"));
				payload = verify(manifest);
				// The signed build number must equal the client_build the pointer advertises, so
				// an older validly signed manifest under the same key is refused.
				if (payload.getLong("build") != pointer.getLong("client_build")) {
					throw RuntimeFailure.verification("DEPLOYMENT_MISMATCH");
				}
			} else {
				stage = "discovery";
				// An empty manifest text is reported as a non-retryable discovery failure rather
				// than a JSON parse error.
				if (manifestText.isEmpty()) {
					throw new RuntimeFailure("DISCOVERY_FAILED", "discovery_error", false, 0, null);
				}
				// This compares characters with a byte limit; it bounds the text before JSON
				// parsing.
				if (manifestText.length() > MAX_MANIFEST_BYTES) {
					throw RuntimeFailure.verification("MANIFEST_INVALID");
				}
				manifest = new JSONObject(manifestText);
				payload = verify(manifest);
				// Mirrors are configured only after the manifest itself has passed verify,
				// because configureSources checks that the assignment names this exact text by its
				// digest.
				if (assignment != null) {
					configureSources(assignment, manifestText);
				}
			}
			String active = payload.getString("version");
			targetVersion = active;
			// A version whose startup was never confirmed is not installed again.
			if (active.equals(state.optString("bad"))) {
				throw new RuntimeFailure("STARTUP_REPLACEMENT", "startup_replacement", false, 0, null);
			}
			JSONObject platform = payload.getJSONObject("platforms").getJSONObject("android");
			// A manifest built for a different shell cannot run here, so the user is sent to the
			// new APK instead of installing files.
			if (!platform.getString("shell_id").equals(config.getString("shell_id"))) {
				throw new ShellUpdateRequired(installerUrl(manifest));
			}
			install(manifest, payload, update);
			// active changes only after install has returned with every file and the receipt in
			// place.
			state.put("active", active);
		} catch (Exception failure) {
			// Cancellation and shell updates skip the fallback, so an interrupted run never
			// silently starts the older runtime.
			if (failure instanceof ShellUpdateRequired || failure instanceof InterruptedException
					|| Thread.currentThread().isInterrupted()) {
				throw failure;
			}
			String fallback = state.optString("good");
			if (fallback.isEmpty()) {
				throw failure;
			}
			Log.w(TAG, "Update failed; trying the confirmed runtime. " + diagnostics(), failure);
			stage = "fallback";
			// readSlot re-verifies the confirmed slot's signature, shell id and every file digest.
			// If that fails, its error is thrown with the update failure attached as suppressed.
			try { readSlot(fallback); }
			catch (Exception fallbackFailure) {
				fallbackFailure.addSuppressed(failure);
				throw fallbackFailure;
			}
			state.put("active", fallback);
			update.report("verify", 0, 0);
		}
		String version = state.getString("active");
		stage = "activate";
		checkCancelled();
		// An unconfirmed runtime starts as a trial with a pending id; its ready
		// marker confirms the startup when the next launch recovers the state.
		String launchId = version.equals(state.optString("good")) ? "stable" : UUID.randomUUID().toString();
		File ready = new File(root, "ready-" + launchId);
		if (!launchId.equals("stable")) {
			state.put("pending", launchId);
		}
		// The state, including pending, is saved before the game can start, so the next launch's
		// recover finds the trial.
		saveState(state);
		// Removal is intentionally after state replacement. A crash leaves extra
		// objects rather than a state file that points to deleted rollback copies.
		prune(state);
		Log.i(TAG, "Selected runtime " + version + (launchId.equals("stable") ? " (confirmed)" : " (trial)"));
		File slot = slot(version);
		return new Launch(new File(slot, "Game.pck").getCanonicalPath(),
		ready.getCanonicalPath());
		}
	}
	private String installerUrl(JSONObject manifest) throws Exception {
		JSONArray packages = manifest.getJSONArray("packages");
		for (int index = 0; index < packages.length(); index++) {
			JSONObject item = packages.getJSONObject(index);
			if ("android_apk".equals(item.optString("id"))) {
				String value = item.getString("url");
				URL apk = checkedUrl(value);
				// The installer must be an APK under this release's version and environment path.
				if (apk.getPath().startsWith("/releases/" + manifest.getString("version") + "/"
						+ environment + "/") && apk.getPath().endsWith(".apk")) {
					return value;
				}
				throw RuntimeFailure.verification("INSTALLER_URL_INVALID");
			}
		}
		throw RuntimeFailure.verification("INSTALLER_MISSING");
	}
	/**
	 * Tries the lock 20 times 100 ms apart, about two seconds in all. tryLock returns null while
	 * another process holds it, and this method returns null when every try fails.
	 */
	private static FileLock awaitGameExit(RandomAccessFile file) throws Exception {
		for (int i = 0; i < 20; i++) {
			FileLock lock = file.getChannel().tryLock();
			if (lock != null) {
				return lock;
			}
			Thread.sleep(100);
		}
		return null;
	}
	/**
	 * Keeps every version named by active, good or previous, plus every object digest their
	 * receipts list, and deletes the remaining slots and objects. Any exception, such as a missing
	 * receipt, stops pruning; if it happens while collecting, nothing is deleted.
	 */
	private void prune(JSONObject state) {
		try {
			HashSet<String> keepVersions = new HashSet<>(), keepObjects = new HashSet<>();
			for (String name : new String[] { "active", "good", "previous" }) {
				String version = state.optString(name);
				if (!version.isEmpty() && keepVersions.add(version)) {
					JSONObject runtime = verify(new JSONObject(new String(readFile(
							new File(slot(version), "manifest.json"), MAX_MANIFEST_BYTES), "UTF-8")));
					JSONArray files = runtimeFiles(runtime.getJSONObject("platforms").getJSONObject("android"));
					for (int i = 0; i < files.length(); i++) {
						keepObjects.add(files.getJSONObject(i).getString("sha256"));
					}
				}
			}
			File slots = new File(root, "slots");
			File[] slotList = slots.listFiles();
			if (slotList != null) for (File slot : slotList) {
				// Only entries with version-shaped names are candidates, so unrelated entries
				// under slots are never removed.
				if (VERSION.matcher(slot.getName()).matches() && !keepVersions.contains(slot.getName())) deleteDownloaded(slot);
			}
			File objects = new File(root, "objects");
			File[] objectList = objects.listFiles();
			// Any object not named by a kept digest goes, including leftover .part files and
			// bundled-fonts.part.
			if (objectList != null) for (File object : objectList) if (!keepObjects.contains(object.getName())) deleteDownloaded(object);
		} catch (Exception ignored) {
			// Pruning is best effort; a failure only leaves extra files behind.
		}
	}
	/**
	 * Deletes depth first because File.delete removes only empty directories; its result is
	 * ignored, so undeletable items just remain.
	 */
	private void deleteDownloaded(File item) throws IOException {
		// Symbolic links and anything outside the runtime directory are left alone.
		if (!item.getCanonicalPath().equals(new File(item.getParentFile().getCanonicalFile(), item.getName()).getPath())
				|| !item.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return;
		File[] children = item.listFiles();
		if (children != null) for (File child : children) deleteDownloaded(child);
		item.delete();
	}
	private void recover(JSONObject state) throws Exception {
		String pending = state.optString("pending");
		if (pending.isEmpty()) {
			return;
		}
		// The id becomes part of a file name, so anything not UUID-shaped is rejected before it is
		// used.
		if (!LAUNCH_ID.matcher(pending).matches()) {
			throw RuntimeFailure.verification("STATE_INVALID");
		}
		File ready = new File(root, "ready-" + pending);
		File started = new File(root, "started-" + pending);
		if (ready.isFile()) {
			if (!state.optString("good").equals(state.optString("active"))) {
				state.put("previous", state.optString("good"));
			}
			state.put("good", state.optString("active"));
			Log.i(TAG, "Startup confirmed for " + state.optString("active"));
			ready.delete();
		} else if (started.isFile()) {
			Log.w(TAG, "Startup was not confirmed for " + state.optString("active"));
			state.put("bad", state.optString("active"));
			state.put("active", state.optString("good"));
		}
		started.delete();
		state.remove("pending");
		saveState(state);
	}
	/**
	 * Strips the PEM armour and whitespace from the configured key, decodes it as an X.509 public
	 * key, and checks a SHA256withRSA signature over the UTF-8 bytes of the payload string exactly
	 * as received. This is why payloads stay as text rather than re-serialized JSON.
	 */
	private void verifySignature(String payload, String signatureHex) throws Exception {
		String publicKey = config.getString("public_key").replace("-----BEGIN PUBLIC KEY-----", "")
				.replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
		signature.update(payload.getBytes("UTF-8"));
		if (!signature.verify(unhex(signatureHex))) {
			throw RuntimeFailure.verification("SIGNATURE_MISMATCH");
		}
	}
	private void configureSources(String text, String manifest) throws Exception {
		// Extra download sources are accepted only from a signed descriptor that
		// names this exact manifest, and only as plain HTTPS hosts.
		if (text.length() > 65536 || (!"testing".equals(environment)
				&& !"development".equals(environment) && !"production".equals(environment))) {
			throw RuntimeFailure.verification("SOURCE_ENVIRONMENT");
		}
		JSONObject source = new JSONObject(text);
		String payloadText = source.getString("descriptor_payload");
		verifySignature(payloadText, source.getString("descriptor_signature"));
		JSONObject payload = new JSONObject(payloadText);
		JSONArray endpoints = payload.getJSONArray("download_endpoints");
		// The descriptor must be schema 1 of kind client-descriptor for this environment, carry
		// the manifest text's SHA-256, and list 2 to 5 endpoints with the origin first.
		if (payload.getInt("schema_version") != 1
				|| !"client-descriptor".equals(payload.getString("kind"))
				|| !environment.equals(payload.getString("environment"))
				|| !sha(manifest.getBytes("UTF-8")).equals(
						payload.getJSONObject("client_manifest").getString("sha256"))
				|| endpoints.length() < 2 || endpoints.length() > 5
				|| !origin.equals(endpoints.getString(0))) {
			throw RuntimeFailure.verification("SOURCE_IDENTITY");
		}
		for (int i = 1; i < endpoints.length(); i++) {
			String value = endpoints.getString(i);
			// Each mirror must be a bare lowercase HTTPS host name with no port, path or trailing
			// slash, and must not repeat an earlier source.
			if (value.length() > 265 || !value.matches(
					"https://([a-z0-9][a-z0-9-]{0,62}\\.)+[a-z]{2,63}") || sources.contains(value)) {
				throw RuntimeFailure.verification("SOURCE_INVALID");
			}
			sources.add(value);
		}
		// The last source that completed a download is tried right after the origin.
		String remembered = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
				.getString(environment, "");
		// Moves the remembered host to index 1 only when it sits further back. For example,
		// [origin, A, B] with B remembered becomes [origin, B, A]; an unknown or empty value
		// leaves the order unchanged.
		int index = sources.indexOf(remembered);
		if (index > 1) {
			sources.remove(remembered); sources.add(1, remembered);
		}
	}
	/**
	 * Checks the signature over runtime_payload, then checks that the unsigned top-level version,
	 * environment, release_id and build repeat the signed values, and that the file inventory is
	 * well formed. The parsed signed payload is returned so callers read only signed data.
	 */
	private JSONObject verify(JSONObject manifest) throws Exception {
		if (manifest.getInt("runtime_delivery_version") != 1) {
			throw RuntimeFailure.verification("MANIFEST_SCHEMA_UNSUPPORTED");
		}
		String payloadText = manifest.getString("runtime_payload");
		verifySignature(payloadText, manifest.getString("runtime_signature"));
		JSONObject payload = new JSONObject(payloadText);
		if (payload.getInt("schema_version") != 1
				|| !environment.equals(payload.getString("environment"))) {
			throw RuntimeFailure.verification("RUNTIME_ENVIRONMENT_MISMATCH");
		}
		// Called only for its check that the version has a valid slot name.
		slot(payload.getString("version"));
		for (String key : new String[] { "version", "environment", "release_id" }) {
			if (!payload.getString(key).equals(manifest.getString(key))) {
				throw RuntimeFailure.verification("RUNTIME_IDENTITY_MISMATCH");
			}
		}
		if (payload.getLong("build") != manifest.getLong("build")) {
			throw RuntimeFailure.verification("RUNTIME_BUILD_MISMATCH");
		}
		// The signed platform block is the complete runtime inventory: the required
		// files plus safely named resource packs, and nothing else.
		JSONArray files = runtimeFiles(payload.getJSONObject("platforms").getJSONObject("android"));
		HashSet<String> required = new HashSet<>(Arrays.asList(
				"Game.pck", "libdragonandmech_bridge.so", "libruffle_godot_extension.so"));
		HashSet<String> seen = new HashSet<>();
		// Bound the inventory to the required files plus the resource-pack limit.
		if (files.length() > required.size() + MAX_RESOURCE_PACKS)
			throw RuntimeFailure.verification("RUNTIME_FILES_INVALID");
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			String path = file.getString("path");
			// Each path is a required file or a safe pack name, unique ignoring case.
			if ((!required.remove(path) && !safePackName(path))
					|| !seen.add(path.toLowerCase(Locale.ROOT))
					|| !file.getString("sha256").matches("[0-9a-f]{64}")
					|| file.getLong("size") <= 0 || file.getLong("size") > Integer.MAX_VALUE) {
				throw RuntimeFailure.verification("RUNTIME_FILES_INVALID");
			}
			// Called only for its host and path checks.
			checkedUrl(file.getString("url"));
			if (file.has("gzip")) {
				JSONObject compressed = file.getJSONObject("gzip");
				Object value = compressed.get("size");
				// A gzip entry must have exactly three keys: an integer size strictly smaller than
				// the raw size, a lowercase SHA-256, and a URL equal to the raw URL plus ".gz".
				if (compressed.length()!=3 || !(value instanceof Integer) && !(value instanceof Long)
						|| compressed.getLong("size") <= 0
						|| compressed.getLong("size") >= file.getLong("size")
						|| !compressed.getString("sha256").matches("[0-9a-f]{64}")
						|| !compressed.getString("url").equals(file.getString("url") + ".gz")) {
					throw RuntimeFailure.verification("RUNTIME_FILES_INVALID");
				}
			}
		}
		if (!required.isEmpty()) {
			throw RuntimeFailure.verification("RUNTIME_FILES_MISSING");
		}
		return payload;
	}
	/**
	 * Builds one list from platform.files followed by platform.packs, capping packs at 1024 and
	 * requiring safe names for them. Entries from files are not name-checked here; verify checks
	 * them.
	 */
	private static JSONArray runtimeFiles(JSONObject platform) throws Exception {
		// Merges the platform files and the optional resource packs into one list
		// so both go through the same verification and installation.
		JSONArray runtime = new JSONArray();
		for (JSONArray group : new JSONArray[] {
				platform.getJSONArray("files"),
				platform.has("packs") ? platform.getJSONArray("packs") : new JSONArray() }) {
			// The packs array is picked out by object identity with the one stored in platform.
			// When packs are absent, the empty placeholder falls through to the plain loop and
			// adds nothing.
			if (group == platform.optJSONArray("packs")) {
				if (group.length() > MAX_RESOURCE_PACKS) {
					throw RuntimeFailure.verification("RUNTIME_PACKS_INVALID");
				}
				for (int index = 0; index < group.length(); index++) {
					JSONObject item = group.getJSONObject(index);
					if (!safePackName(item.getString("path"))) {
						throw RuntimeFailure.verification("RUNTIME_PACKS_INVALID");
					}
					runtime.put(item);
				}
				continue;
			}
			for (int index = 0; index < group.length(); index++) runtime.put(group.getJSONObject(index));
		}
		return runtime;
	}
	/**
	 * For example, "Maps.pck" passes, while "con.pck" and "COM1.pck" fail because the stem is
	 * compared in lowercase.
	 */
	private static boolean safePackName(String value) {
		if (!RESOURCE_PACK.matcher(value).matches()) return false;
		String stem = value.substring(0, value.length() - 4).toLowerCase(Locale.ROOT);
		// Reserved Windows device names are rejected.
		return !stem.matches("con|prn|aux|nul|com[1-9]|lpt[1-9]");
	}
	/**
	 * Acts on the Fonts.pck entry only. It returns early when the cached object already matches.
	 * Otherwise it copies the asset, capped at the signed size, to a temporary file and commits it
	 * only if size and digest match. A mismatch aborts installation.
	 */
	private void cacheBundledFonts(File objects, JSONArray files) throws Exception {
		// Fonts.pck ships inside the APK; it is copied into the object cache
		// only when it matches the size and digest from the signed manifest.
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			if (!"Fonts.pck".equals(file.getString("path"))) continue;
			targetFile = "Fonts.pck";
			File cache = new File(objects, file.getString("sha256"));
			if (matches(cache, file)) return;
			File temporary = new File(objects, "bundled-fonts.part");
			try (InputStream input = context.getAssets().open("Fonts.pck");
					FileOutputStream output = new FileOutputStream(temporary)) {
				copy(input, output, file.getLong("size"));
				output.getFD().sync();
			}
			if (!matches(temporary, file)) {
				temporary.delete();
				throw RuntimeFailure.verification("BUNDLED_FONT_MISMATCH");
			}
			replace(temporary, cache);
			if (!cache.setReadOnly()) throw new IOException("Unable to protect bundled font cache");
			Log.i(TAG, "Reused Fonts.pck from the installed APK");
		}
	}
	/**
	 * Installs in two passes. The first classifies each file as already correct in the slot,
	 * already in the object cache, or needing download, and sums the bytes still to transfer. The
	 * second downloads missing objects and copies each one into the slot. The receipt is written
	 * last because readSlot, prune and this immutability check all depend on it.
	 */
	private void install(JSONObject manifest, JSONObject runtime, Progress update) throws Exception {
		// Every file is verified before it is installed into the slot, and the
		// receipt is written only after all files are in place.
		stage = "install";
		File slot = slot(runtime.getString("version"));
		File receipt = new File(slot, "manifest.json");
		// A receipt with different signed payload text means the same version number was
		// republished with other contents. Reinstalling with an identical payload is allowed and
		// repairs missing or damaged files.
		if (receipt.isFile() && !new JSONObject(new String(readFile(receipt, MAX_MANIFEST_BYTES), "UTF-8"))
				.getString("runtime_payload").equals(manifest.getString("runtime_payload"))) {
			// An installed version must never change its contents.
			throw RuntimeFailure.verification("IMMUTABLE_VERSION_CHANGED");
		}
		mkdir(slot);
		File objects = new File(root, "objects");
		mkdir(objects);
		JSONArray files = runtimeFiles(runtime.getJSONObject("platforms").getJSONObject("android"));
		cacheBundledFonts(objects, files);
		boolean[] ready = new boolean[files.length()];
		boolean[] cached = new boolean[files.length()];
		long total = 0;
		for (int i = 0; i < files.length(); i++) {
			stage = "verify_cache";
			update.report("verify", i, files.length());
			JSONObject file = files.getJSONObject(i);
			targetFile = file.getString("path");
			ready[i] = matches(new File(slot, file.getString("path")), file);
			cached[i] = ready[i] || matches(new File(objects, file.getString("sha256")), file);
			if (!cached[i]) {
				// The gzip size is counted when one is listed; for example, a 10 MB file with a 4
				// MB gzip adds 4 MB.
				total += transferSize(file);
			}
		}
		long completed = 0;
		for (int i = 0; i < files.length(); i++) {
			checkCancelled();
			JSONObject file = files.getJSONObject(i);
			targetFile = file.getString("path");
			File destination = new File(slot, file.getString("path"));
			if (ready[i]) {
				Log.i(TAG, "Verified cached " + file.getString("path") + " sha256=" + file.getString("sha256"));
				continue;
			}
			File object = new File(objects, file.getString("sha256"));
			if (!cached[i]) {
				Log.i(TAG, "Downloading " + file.getString("path"));
				update.report("download", completed, total);
				File partial = new File(objects, file.getString("sha256") + ".part");
				stage = "download";
				long bytes = transferSize(file);
				// If gzip cannot be used, the total grows by the difference so progress stays
				// consistent. For example, with 10 MB raw and 4 MB gzip, total rises by 6 MB and
				// this file counts as 10 MB.
				if (!tryGzip(file, partial, update, completed, total)) {
					total += file.getLong("size") - bytes;
					bytes = file.getLong("size");
					download(file, partial, update, completed, total);
				}
				completed += bytes;
				update.report("verify", i, files.length());
				stage = "verify_download";
				// The partial file was already size- and digest-checked by download or tryGzip
				// before it takes the object's digest name.
				replace(partial, object);
				if (!object.setReadOnly()) {
					throw new IOException("Unable to protect downloaded code");
				}
			}
			update.report("install", i, files.length());
			stage = "install";
			// Copies through a .part file that is synced, made read-only and then renamed, so the
			// final path never holds a half-written file.
			File temporary = new File(slot, file.getString("path") + ".part");
			try (InputStream input = new FileInputStream(object);
					FileOutputStream output = new FileOutputStream(temporary)) {
				copy(input, output, file.getLong("size"));
				output.getFD().sync();
			}
			if (!temporary.setReadOnly()) {
				throw new IOException("Unable to protect runtime code");
			}
			replace(temporary, destination);
			Log.i(TAG, "Installed verified " + file.getString("path") + " sha256=" + file.getString("sha256"));
		}
		stage = "install_receipt";
		// The full manifest, signature included, is kept so readSlot and prune can verify it again
		// later.
		atomicWrite(new AtomicFile(receipt), manifest.toString().getBytes("UTF-8"));
	}
	/**
	 * Used for the fallback. The receipt must still verify and match this shell, and every slot
	 * file must match its signed size and digest; a missing receipt fails with the read error.
	 */
	private JSONObject readSlot(String version) throws Exception {
		JSONObject manifest = verify(new JSONObject(new String(
				readFile(new File(slot(version), "manifest.json"), MAX_MANIFEST_BYTES), "UTF-8")));
		JSONObject platform = manifest.getJSONObject("platforms").getJSONObject("android");
		if (!platform.getString("shell_id").equals(config.getString("shell_id"))) {
			throw RuntimeFailure.verification("FALLBACK_SHELL_MISMATCH");
		}
		JSONArray files = runtimeFiles(platform);
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			if (!matches(new File(slot(version), file.getString("path")), file)) {
				throw RuntimeFailure.verification("FALLBACK_DAMAGED");
			}
		}
		return manifest;
	}
	/**
	 * Validating the version here also keeps every slot path under root/slots.
	 */
	private File slot(String version) throws IOException {
		if (!VERSION.matcher(version).matches()) {
			throw RuntimeFailure.verification("RUNTIME_VERSION_INVALID");
		}
		return new File(root, "slots/" + version);
	}
	private URL checkedUrl(String value) throws Exception {
		URL url, expected;
		try {
			url = new URL(value);
			expected = new URL(origin);
		} catch (MalformedURLException error) {
			throw RuntimeFailure.verification("UPDATE_URL_INVALID");
		}
		if (!url.getProtocol().equals("https") || !url.getHost().equals(expected.getHost())
				|| url.getPort() != -1 || url.getUserInfo() != null || url.getRef() != null
				|| url.getQuery() != null || url.getPath().contains("..")
				|| url.getPath().contains("%")) {
			throw RuntimeFailure.verification("UPDATE_URL_UNTRUSTED");
		}
		return url;
	}
	/**
	 * Convenience overload that applies checkedUrl before connecting.
	 */
	private HttpURLConnection connect(String rawUrl) throws Exception {
		return connect(checkedUrl(rawUrl));
	}
	/**
	 * Records the host and path for diagnostics. Redirects are not followed, so any status other
	 * than 200, a redirect included, ends the request with a failure. I/O errors close the
	 * connection and become network failures.
	 */
	private HttpURLConnection connect(URL url) throws Exception {
		resource = url.getHost() + url.getPath();
		checkCancelled();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Cache-Control", "no-cache");
			// Request raw bytes so the body matches the signed size and digest.
			connection.setRequestProperty("Accept-Encoding", "identity");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw RuntimeFailure.http(code);
			}
			return connection;
		} catch (IOException error) {
			if (connection != null) {
				connection.disconnect();
			}
			throw RuntimeFailure.network(error);
		}
	}
	/**
	 * Always requests the given URL, never a mirror. The loop ends only by returning bytes or when
	 * retry throws, after at most MAX_ATTEMPTS attempts or sooner for non-retryable failures.
	 */
	private byte[] fetch(String rawUrl, int limit) throws Exception {
		for (int attempt = 1;; attempt++) {
			requestAttempt = attempt;
			progress.report("check", 0, 0);
			try {
				return fetchOnce(rawUrl, limit);
			} catch (RuntimeFailure error) {
				retry(error, attempt);
			}
		}
	}
	/**
	 * Reads the whole body into memory, rejecting it as soon as it would exceed the limit. The
	 * size is compared with Content-Length when the server sends one (-1 otherwise), and a short
	 * body is marked retryable.
	 */
	private byte[] fetchOnce(String rawUrl, int limit) throws Exception {
		HttpURLConnection connection = connect(rawUrl);
		try (InputStream input = networkInput(connection)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			int read;
			while ((read = networkRead(input, buffer)) != -1) {
				if (bytes.size() + read > limit) {
					throw RuntimeFailure.verification("MANIFEST_TOO_LARGE");
				}
				bytes.write(buffer, 0, read);
			}
			long expected = connection.getContentLengthLong();
			if (expected >= 0 && bytes.size() != expected) {
				throw new RuntimeFailure("MANIFEST_INCOMPLETE",
						"network_error", true, 0, null);
			}
			return bytes.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
	/**
	 * Bytes that will cross the network: the gzip size when a variant is listed, otherwise the raw
	 * size.
	 */
	private static long transferSize(JSONObject file) throws JSONException {
		JSONObject compressed = file.has("gzip") ? file.getJSONObject("gzip") : file;
		return compressed.getLong("size");
	}
	/**
	 * Downloads the .gz object next to the output and inflates it, capped at the raw size. It
	 * returns true only if the result matches the raw size and digest. The compressed file is
	 * always deleted. Failure types other than those caught propagate to install.
	 */
	private boolean tryGzip(JSONObject file, File output, Progress report,
			long completed, long packageTotal) throws Exception {
		// Returns false when no gzip variant is listed or it cannot be used,
		// so the caller downloads the original file instead.
		JSONObject compressed = file.optJSONObject("gzip");
		if (compressed == null) return false;
		File wire = new File(output.getPath() + ".gz");
		try {
			download(compressed, wire, report, completed, packageTotal);
			checkCancelled();
			try (InputStream raw = new FileInputStream(wire);
					InputStream input = new GZIPInputStream(raw, 65536);
					FileOutputStream stream = new FileOutputStream(output)) {
				copy(input, stream, file.getLong("size"));
				stream.getFD().sync();
			}
			if (matches(output, file)) {
				return true;
			}
		} catch (RuntimeFailure | ZipException | EOFException error) {
			// Checks for interruption first so a cancellation is not mistaken for a gzip problem
			// and does not lead to a second download.
			checkCancelled();
			Log.w(TAG, "Gzip unavailable, retrying original file", error);
		} finally {
			wire.delete();
		}
		output.delete();
		return false;
	}
	/**
	 * Reuses the published path on each source host. With one source, the same URL is retried
	 * through retry. With several, attempt n uses sources[n-1], each host once, and the last
	 * failure is thrown. A host that delivers a matching file moves to the front and is remembered
	 * per environment, so the next file tries it first.
	 */
	private void download(JSONObject file, File output, Progress report,
			long completed, long packageTotal) throws Exception {
		URL published = checkedUrl(file.getString("url"));
		for (int attempt = 1;; attempt++) {
			checkCancelled();
			requestAttempt = attempt;
			report.report("download", completed, packageTotal);
			String host = sources.get(sources.size() == 1 ? 0 : attempt - 1);
			try {
				downloadOnce(new URL(host + published.getPath()), file, output,
						report, completed, packageTotal);
				if (matches(output, file)) {
					if (sources.size() > 1) {
						sources.remove(host); sources.add(0, host);
						context.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit()
								.putString(environment, host).apply();
					}
					return;
				}
				throw RuntimeFailure.verification("DOWNLOAD_HASH_MISMATCH");
			} catch (RuntimeFailure error) {
				checkCancelled();
				output.delete();
				if (sources.size() == 1) retry(error, attempt);
				else if (attempt < sources.size()) report.report("retrying", attempt + 1L, sources.size());
				else throw error;
			}
		}
	}
	/**
	 * Streams the body straight to the output file, stopping if it exceeds the signed size.
	 * Progress is reported at most every 250 ms, and because updated starts at 0 the first chunk
	 * always reports. A body shorter than the signed size is a retryable failure.
	 */
	private void downloadOnce(URL url, JSONObject file, File output,
			Progress report, long completed, long packageTotal) throws Exception {
		HttpURLConnection connection = connect(url);
		try (InputStream input = networkInput(connection);
				FileOutputStream stream = new FileOutputStream(output)) {
			byte[] buffer = new byte[65536];
			long total = 0, limit = file.getLong("size");
			long updated = 0;
			int read;
			while ((read = networkRead(input, buffer)) != -1) {
				total += read;
				if (total > limit) {
					throw RuntimeFailure.verification("DOWNLOAD_SIZE_EXCEEDED");
				}
				stream.write(buffer, 0, read);
				long now = System.currentTimeMillis();
				if (now - updated > 250) {
					report.report("download", completed + total, packageTotal);
					updated = now;
				}
			}
			if (total != limit) {
				throw new RuntimeFailure("DOWNLOAD_INCOMPLETE",
						"network_error", true, 0, null);
			}
			stream.getFD().sync();
			report.report("download", completed + total, packageTotal);
		} finally {
			connection.disconnect();
		}
	}
	/**
	 * Throws for non-retryable failures or once attempt reaches MAX_ATTEMPTS. Otherwise it waits
	 * attempt seconds, 1 s after the first and 2 s after the second, and checks for cancellation
	 * on both sides of the wait.
	 */
	private void retry(RuntimeFailure error, int attempt) throws Exception {
		checkCancelled();
		if (!error.retryable || attempt >= MAX_ATTEMPTS) {
			throw error;
		}
		Log.w(TAG, "Retrying " + resource + " after " + error.code + " (attempt " + attempt + ")");
		progress.report("retrying", attempt + 1L, MAX_ATTEMPTS);
		Thread.sleep(attempt * 1000L);
		checkCancelled();
	}
	/**
	 * Reads the interrupt flag without clearing it, so prepare's catch still sees the interruption
	 * afterwards.
	 */
	private static void checkCancelled() throws RuntimeFailure {
		if (Thread.currentThread().isInterrupted()) {
			throw RuntimeFailure.cancelled();
		}
	}
	/**
	 * Wraps the body stream so failures while closing are reported as network failures too.
	 */
	private static InputStream networkInput(HttpURLConnection connection) throws IOException {
		checkCancelled();
		try {
			return new FilterInputStream(connection.getInputStream()) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} catch (IOException error) {
						throw RuntimeFailure.network(error);
					}
				}
			};
		} catch (IOException error) {
			throw RuntimeFailure.network(error);
		}
	}
	private static int networkRead(InputStream input, byte[] buffer) throws IOException {
		checkCancelled();
		try {
			return input.read(buffer);
		} catch (IOException error) {
			throw RuntimeFailure.network(error);
		}
	}
	/**
	 * A missing state file yields an empty object, so a first run has no active, good or pending
	 * version; existing state is capped at 64 KiB.
	 */
	private JSONObject loadState() throws Exception {
		try (InputStream input = stateFile.openRead()) {
			return new JSONObject(new String(read(input, 65536), "UTF-8"));
		} catch (FileNotFoundException missing) {
			return new JSONObject();
		}
	}
	private void saveState(JSONObject state) throws Exception {
		atomicWrite(stateFile, state.toString().getBytes("UTF-8"));
	}
	/**
	 * AtomicFile commits on finishWrite and discards the new data on failWrite, so readers see
	 * either the old content or the new content.
	 */
	private static void atomicWrite(AtomicFile target, byte[] content) throws IOException {
		FileOutputStream output = target.startWrite();
		try {
			output.write(content);
			target.finishWrite(output);
		} catch (IOException error) {
			target.failWrite(output);
			throw error;
		}
	}
	private static void mkdir(File file) throws IOException {
		if (!file.isDirectory() && !file.mkdirs()) {
			throw new IOException("Cannot create runtime directory");
		}
	}
	/**
	 * A false rename result is turned into an exception so a file is never treated as committed
	 * when it was not.
	 */
	private static void replace(File from, File to) throws IOException {
		if (!from.renameTo(to)) {
			throw new IOException("Cannot commit runtime file");
		}
	}
	private static byte[] readFile(File file, int limit) throws IOException {
		try (InputStream input = new FileInputStream(file)) {
			return read(input, limit);
		}
	}
	/**
	 * Reads at most limit bytes; a longer stream fails with LOCAL_FILE_TOO_LARGE.
	 */
	private static byte[] read(InputStream input, int limit) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output, limit);
		return output.toByteArray();
	}
	/**
	 * The running total is checked before writing, so exactly limit bytes are allowed and the
	 * first overflowing chunk is never written. Cancellation is checked after every read.
	 */
	private static void copy(InputStream input, OutputStream output, long limit) throws IOException {
		byte[] buffer = new byte[65536];
		long total = 0;
		int read;
		while ((read = input.read(buffer)) != -1) {
			total += read;
			checkCancelled();
			if (total > limit) {
				throw RuntimeFailure.verification("LOCAL_FILE_TOO_LARGE");
			}
			output.write(buffer, 0, read);
		}
	}
	/**
	 * A missing file or a size mismatch returns false before any hashing; otherwise the lowercase
	 * hex SHA-256 must equal the descriptor's sha256.
	 */
	private static boolean matches(File file, JSONObject descriptor) throws Exception {
		if (!file.isFile() || file.length() != descriptor.getLong("size")) {
			return false;
		}
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			int read;
			while ((read = input.read(buffer)) != -1) {
				checkCancelled();
				digest.update(buffer, 0, read);
			}
		}
		return hex(digest.digest()).equals(descriptor.getString("sha256"));
	}
	private static String sha(byte[] value) throws Exception {
		return hex(MessageDigest.getInstance("SHA-256").digest(value));
	}
	/**
	 * Lowercase two-digit hex per byte, matching the [0-9a-f]{64} form required for manifest
	 * digests.
	 */
	private static String hex(byte[] value) {
		StringBuilder output = new StringBuilder();
		for (byte item : value) {
			output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
		}
		return output.toString();
	}
	private static byte[] unhex(String value) throws IOException {
		// Only 256 to 512 bytes of lowercase hex are accepted, checked before allocation.
		if (!value.matches("[0-9a-f]{512,1024}") || value.length() % 2 != 0) {
			throw RuntimeFailure.verification("SIGNATURE_ENCODING_INVALID");
		}
		byte[] result = new byte[value.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}
}
