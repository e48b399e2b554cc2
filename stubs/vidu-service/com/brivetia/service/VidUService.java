/*
 * A small working replacement of the VidU REST service, on loopback, for every call that
 * sdk.VidUClient and sdk.Uploader make. Accounts, tokens, stories and uploads are kept in memory
 * while it runs; the package gallery is read from the package folders of its data folder, each
 * with the app's own _package.json. Every account gets the story-length quota it is started with.
 *
 *   java -cp <org.json jar> stubs/vidu-service/com/brivetia/service/VidUService.java PORT DATA_FOLDER QUOTA
 */
package com.brivetia.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VidUService {

	private final File dataFolder;
	private final int quota;
	private final HttpServer server;
	private final Map<String, JSONObject> accounts = new HashMap<>(); // by email
	private final Map<String, String> tokens = new HashMap<>(); // auth token -> email
	private final Map<String, JSONObject> stories = new LinkedHashMap<>(); // by story token
	private final Map<String, ByteArrayOutputStream> media = new HashMap<>(); // by story token

	public static void main(String[] args) throws IOException {
		VidUService service = new VidUService(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]));
		System.out.println("VidU service replacement at " + service.getUrl());
	}

	public VidUService(int port, File dataFolder, int quota) throws IOException {
		this.dataFolder = dataFolder;
		this.quota = quota;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/files/")) {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(packageFile(path.substring(7)).toPath()));
			} else if (path.startsWith("/download/")) {
				send(ex, 200, "application/zip", zip(packageFile(path.substring(10).replace(".zip", ""))));
			} else if (path.startsWith("/media/")) {
				story(tokens.get(ex.getRequestHeaders().getFirst("X-VidU-AuthToken")), path.substring(7)); // the owner's only
				ByteArrayOutputStream m = media.get(path.substring(7));
				if (m == null)
					throw new Failure(404, "No such media");
				send(ex, 200, "video/mp4", m.toByteArray());
			} else if (path.equals("/rest/Gallery")) {
				sendJson(ex, gallery(base(ex)));
			} else if (path.startsWith("/rest/Gallery/Package/")) {
				sendJson(ex, onePackage(base(ex), path.substring(22)));
			} else {
				Map<String, String> form = form(ex.getRequestURI().getRawQuery());
				if (ex.getRequestMethod().equals("POST") && !path.equals("/rest/Upload"))
					form.putAll(form(new String(body, StandardCharsets.UTF_8)));
				sendJson(ex, account(ex, path, form, body));
			}
		} catch (Failure f) {
			ex.sendResponseHeaders(f.status, -1);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** The calls of one signed-in user, or login and register. */
	private JSONObject account(HttpExchange ex, String path, Map<String, String> form, byte[] body) throws Exception {
		if (path.equals("/rest/Login")) {
			JSONObject acc = accounts.get(form.get("email"));
			if (acc == null || !acc.getString("password").equals(form.get("password")))
				throw new Failure(401, "Wrong email or password");
			return new JSONObject().put("authToken", newToken(acc.getString("email")));
		}
		if (path.equals("/rest/Login/Register")) {
			if (accounts.containsKey(form.get("email")))
				throw new Failure(409, "Email already registered");
			JSONObject acc = new JSONObject().put("email", form.get("email")).put("username", form.get("email"))
					.put("password", form.get("password")).put("firstName", form.get("firstName")).put("lastName", form.get("lastName"));
			accounts.put(form.get("email"), acc);
			return new JSONObject().put("authToken", newToken(form.get("email")));
		}
		String token = ex.getRequestHeaders().getFirst("X-VidU-AuthToken");
		String email = tokens.get(token);
		if (email == null)
			throw new Failure(403, "Unknown token");
		JSONObject acc = accounts.get(email);
		switch (path) {
		case "/rest/Account":
			return details(acc);
		case "/rest/Account/Update":
			acc.put("firstName", form.get("firstName")).put("lastName", form.get("lastName"));
			return details(acc);
		case "/rest/Account/ChangePassword":
			if (!acc.getString("password").equals(form.get("currentPassword")))
				throw new Failure(403, "Wrong password");
			acc.put("password", form.get("newPassword"));
			tokens.remove(token);
			return new JSONObject().put("authToken", newToken(email));
		case "/rest/Account/Quota":
			return new JSONObject().put("maxStoryLength", quota);
		case "/rest/Stories/Create": {
			String storyToken = UUID.randomUUID().toString();
			String b = base(ex);
			stories.put(storyToken, new JSONObject().put("owner", email).put("storyToken", storyToken).put("name", form.get("name"))
					.put("description", form.get("description")).put("storyUrl", b + "/stories/" + storyToken)
					.put("thumbnailUrl", b + "/thumbnails/" + storyToken).put("mediaUrl", b + "/media/" + storyToken).put("status", 0)
					.put("created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date())));
			return new JSONObject().put("storyToken", storyToken);
		}
		case "/rest/Stories/Update":
			return story(email, form.get("storyToken")).put("name", form.get("name")).put("description", form.get("description"));
		case "/rest/Stories/Commit":
			return story(email, form.get("storyToken")).put("status", 1);
		case "/rest/Stories/Details":
			return story(email, form.get("storyToken"));
		case "/rest/Stories": {
			int page = Integer.parseInt(form.get("page")), size = Integer.parseInt(form.get("size"));
			JSONArray list = new JSONArray();
			int i = 0;
			for (JSONObject s : stories.values()) {
				if (s.getString("owner").equals(email) && i++ >= page * size && list.length() < size)
					list.put(s);
			}
			return new JSONObject().put("stories", list);
		}
		case "/rest/Upload": {
			String storyToken = ex.getRequestHeaders().getFirst("X-VidU-StoryToken");
			story(email, storyToken);
			ByteArrayOutputStream held = media.computeIfAbsent(storyToken, k -> new ByteArrayOutputStream());
			if (Long.parseLong(ex.getRequestHeaders().getFirst("X-VidU-Offset")) != held.size())
				throw new Failure(409, "Offset does not match");
			held.write(body);
			return new JSONObject().put("received", held.size());
		}
		default:
			throw new Failure(404, "No such call");
		}
	}

	private String newToken(String email) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, email);
		return token;
	}

	private static JSONObject details(JSONObject acc) throws Exception {
		return new JSONObject().put("email", acc.getString("email")).put("username", acc.getString("username"))
				.put("firstName", acc.getString("firstName")).put("lastName", acc.getString("lastName"));
	}

	private JSONObject story(String email, String storyToken) throws Exception {
		JSONObject s = stories.get(storyToken);
		if (s == null || !s.getString("owner").equals(email))
			throw new Failure(404, "No such story");
		return s;
	}

	private JSONObject gallery(String base) throws Exception {
		JSONArray packages = new JSONArray();
		File[] folders = dataFolder.listFiles(f -> new File(f, "_package.json").exists());
		java.util.Arrays.sort(folders);
		for (File folder : folders) {
			JSONObject pkg = packageJson(folder.getName());
			packages.put(new JSONObject().put("name", pkg.getString("name")).put("packageName", folder.getName())
					.put("sku", pkg.isNull("sku") ? JSONObject.NULL : pkg.getString("sku")).put("updated", pkg.getString("updated"))
					.put("icon", base + "/files/" + folder.getName() + "/thumbnail.png")
					.put("downloadUrl", base + "/download/" + folder.getName() + ".zip"));
		}
		return new JSONObject().put("packages", packages);
	}

	private JSONObject onePackage(String base, String name) throws Exception {
		JSONObject pkg = packageJson(name);
		JSONArray items = new JSONArray();
		JSONArray anis = pkg.getJSONArray("animations");
		for (int i = 0; i < anis.length(); i++) {
			items.put(new JSONObject().put("name", anis.getJSONObject(i).getString("aniName"))
					.put("icon", base + "/files/" + name + "/" + anis.getJSONObject(i).getString("aniIcoFileName")));
		}
		return new JSONObject().put("updated", pkg.getString("updated")).put("items", items);
	}

	private JSONObject packageJson(String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(packageFile(name), "_package.json").toPath()), StandardCharsets.UTF_8));
	}

	/** A file or folder inside the data folder, never outside it. */
	private File packageFile(String relative) throws IOException {
		File f = new File(dataFolder, URLDecoder.decode(relative, "UTF-8"));
		if (!f.getCanonicalPath().startsWith(dataFolder.getCanonicalPath() + File.separator) || !f.exists())
			throw new Failure(404, "No such file");
		return f;
	}

	/** The package folder's files, flat, as the app's Unzip takes them. */
	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : folder.listFiles(File::isFile)) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> form = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** A call answered with a status other than 200 and its reason. */
	private static class Failure extends IOException {
		final int status;

		Failure(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}
}
