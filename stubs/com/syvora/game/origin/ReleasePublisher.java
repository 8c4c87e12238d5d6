/*
 * Stand-in for the release pipeline that feeds the origin: it writes a runtime release into the
 * OriginServer's folders the way RuntimeStore reads it. Every digest and size is computed from the
 * bytes written, and the payload and sources descriptor are signed SHA256withRSA with the
 * stand-in's private key, stubs/origin-signing-key.pem, whose public half is in the shell's
 * runtime-shell.json.
 */
package com.syvora.game.origin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReleasePublisher {
	public static final String ORIGIN = "https://localhost";
	private final Path root;
	public final String environment;
	public final String shellId;
	private final PrivateKey key;

	/** root is the OriginServer's folder; the shell's settings come from the APK's assets. */
	public ReleasePublisher(Path root) throws Exception {
		this.root = root;
		JSONObject shell = new JSONObject(Files.readString(Path.of("src/main/assets/runtime-shell.json")));
		environment = shell.getString("environment");
		shellId = shell.getString("shell_id");
		String pem = Files.readString(Path.of("stubs/origin-signing-key.pem"))
			.replaceAll("-----[A-Z ]+-----|\\s", "");
		key = KeyFactory.getInstance("RSA")
			.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
	}

	/** Three small runtime files, the ones that RuntimeStore requires, made for version. */
	public static Map<String, byte[]> runtime(String version) {
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (String name : new String[] {
				"Game.pck", "libdragonandmech_bridge.so", "libruffle_godot_extension.so" }) {
			files.put(name, (name + " " + version + "\n").repeat(64).getBytes(StandardCharsets.UTF_8));
		}
		return files;
	}

	public String publish(String version, long build, Map<String, byte[]> runtime) throws Exception {
		return publish(version, build, shellId, runtime);
	}

	/**
	 * Writes the files (Game.pck and libraries under files, any other Name.pck under packs) with a
	 * .gz variant where it is smaller, the signed manifest and the environment pointer, and returns
	 * the manifest's text.
	 */
	public String publish(String version, long build, String shell, Map<String, byte[]> runtime)
			throws Exception {
		String base = ORIGIN + "/releases/" + version + "/" + environment + "/";
		JSONArray files = new JSONArray();
		JSONArray packs = new JSONArray();
		for (Map.Entry<String, byte[]> item : runtime.entrySet()) {
			String url = base + "files/" + item.getKey();
			JSONObject file = object(url, item.getValue()).put("path", item.getKey());
			byte[] compressed = gzip(item.getValue());
			if (compressed.length < item.getValue().length) {
				file.put("gzip", object(url + ".gz", compressed));
			}
			boolean required = item.getKey().equals("Game.pck") || item.getKey().endsWith(".so");
			(required ? files : packs).put(file);
		}
		JSONObject android = new JSONObject().put("shell_id", shell).put("files", files);
		if (packs.length() > 0) {
			android.put("packs", packs);
		}
		String releaseId = UUID.randomUUID().toString();
		String payload = new JSONObject().put("schema_version", 1).put("environment", environment)
			.put("version", version).put("release_id", releaseId).put("build", build)
			.put("platforms", new JSONObject().put("android", android)).toString();
		String manifest = new JSONObject().put("runtime_delivery_version", 1)
			.put("runtime_payload", payload).put("runtime_signature", sign(payload))
			.put("version", version).put("environment", environment).put("release_id", releaseId)
			.put("build", build)
			.put("packages", new JSONArray().put(
				new JSONObject().put("id", "android_apk").put("url", base + "shell.apk")))
			.toString();
		byte[] manifestBytes = manifest.getBytes(StandardCharsets.UTF_8);
		String key = "release-candidates/clients/game-" + environment + ".json";
		write("localhost/" + key, manifestBytes);
		write("localhost/environments/" + environment + ".json", new JSONObject()
			.put("environment", environment).put("schema_version", 1).put("client_build", build)
			.put("client_manifest", new JSONObject().put("key", key).put("sha256", sha256(manifestBytes)))
			.toString().getBytes(StandardCharsets.UTF_8));
		return manifest;
	}

	/**
	 * Copies the origin's releases to each mirror host and returns a signed sources descriptor
	 * that names manifest and lists the origin, then the mirrors.
	 */
	public String sources(String manifest, String... mirrors) throws Exception {
		JSONArray endpoints = new JSONArray().put(ORIGIN);
		Path releases = root.resolve("localhost/releases");
		for (String mirror : mirrors) {
			endpoints.put("https://" + mirror);
			try (Stream<Path> tree = Files.walk(releases)) {
				for (Path from : (Iterable<Path>) tree.filter(Files::isRegularFile)::iterator) {
					Path to = root.resolve(mirror).resolve(root.resolve("localhost").relativize(from));
					Files.createDirectories(to.getParent());
					Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		String payload = new JSONObject().put("schema_version", 1).put("kind", "client-descriptor")
			.put("environment", environment)
			.put("client_manifest", new JSONObject()
				.put("sha256", sha256(manifest.getBytes(StandardCharsets.UTF_8))))
			.put("download_endpoints", endpoints).toString();
		return new JSONObject().put("descriptor_payload", payload)
			.put("descriptor_signature", sign(payload)).toString();
	}

	public String sign(String text) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(text.getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(signature.sign());
	}

	public static String sha256(byte[] bytes) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}

	/** Writes bytes at url's path on the origin and describes them by url, sha256 and size. */
	private JSONObject object(String url, byte[] bytes) throws Exception {
		write("localhost" + url.substring(ORIGIN.length()), bytes);
		return new JSONObject().put("url", url).put("sha256", sha256(bytes)).put("size", bytes.length);
	}

	private void write(String path, byte[] bytes) throws Exception {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, bytes);
	}

	private static byte[] gzip(byte[] bytes) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (GZIPOutputStream stream = new GZIPOutputStream(output)) {
			stream.write(bytes);
		}
		return output.toByteArray();
	}
}
