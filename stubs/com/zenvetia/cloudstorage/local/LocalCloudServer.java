// Stand-in for the Dropbox API v2 and Google Drive v3 servers, which cannot be reached here: a
// small HTTP server on this machine answering only the calls DropboxV2 and GoogleDrive make
// (account, quota, list, create folder, upload, download, delete). Files are kept for real in a
// folder: <folder>/dropbox holds the Dropbox tree as it is, <folder>/drive one file per Drive item
// named by its id, with its name, type and parent in <id>.properties. Requests must carry
// LocalCloud.TOKEN. The app is pointed at it with -Dzenvetia.cloud.url=http://127.0.0.1:<port>/.
// Start: java -cp <app classes and libraries> com.zenvetia.cloudstorage.local.LocalCloudServer <port> <folder>
package com.zenvetia.cloudstorage.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves Dropbox API v2 routes under /2/ and Google Drive v3 paths otherwise from one loopback
 * HTTP server, keeping Dropbox files as a plain tree and Drive items as content files beside
 * .properties metadata. Unlike the real services, it accepts only the single bearer token
 * LocalCloud.TOKEN, reports a fixed quota of 2,000,000,000 bytes for both, and keeps chunked
 * Dropbox uploads as files in a sessions folder until they finish.
 */
public class LocalCloudServer {

	/** The space both services report, in bytes. */
	private static final long QUOTA = 2000000000L;

	private final HttpServer mServer;
	private final File mDropboxRoot;
	private final File mDriveRoot;
	private final File mSessions;

	private LocalCloudServer(int port, File folder) throws IOException {
		mDropboxRoot = new File(folder, "dropbox");
		mDriveRoot = new File(folder, "drive");
		mSessions = new File(folder, "sessions");
		mDropboxRoot.mkdirs();
		mDriveRoot.mkdirs();
		mSessions.mkdirs();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		// One thread per request: a client may leave a download unread (DropboxV2 reads only the
		// metadata of its first full download), which must not hold up the next request.
		mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}));
		mServer.start();
	}

	public static LocalCloudServer start(int port, File folder) throws IOException {
		return new LocalCloudServer(port, folder);
	}

	public static void main(String[] args) throws IOException {
		LocalCloudServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Local cloud server on http://127.0.0.1:" + server.getPort() + "/");
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!("Bearer " + LocalCloud.TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
			} else if (path.startsWith("/2/")) {
				dropbox(ex, path.substring(3));
			} else {
				drive(ex, path);
			}
		} catch (Exception e) {
			send(ex, 500, "{\"error_summary\":\"" + e + "\"}");
		} finally {
			ex.close();
		}
	}

	// ---------- Dropbox API v2 ----------

	private void dropbox(HttpExchange ex, String route) throws IOException {
		boolean content = route.startsWith("files/download") || route.startsWith("files/upload");
		JsonObject arg = JsonParser.parseString(content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg") : "{}").getAsJsonObject();
		byte[] body = read(ex);
		if (!content && body.length > 0 && !"null".equals(new String(body, StandardCharsets.UTF_8).trim())) {
			arg = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		String path = arg.has("path") ? arg.get("path").getAsString() : "";
		File file = new File(mDropboxRoot, path);

		switch (route) {
			case "users/get_current_account":
				send(ex, 200, "{\"account_id\":\"dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\",\"name\":{\"given_name\":\"Local\","
						+ "\"surname\":\"User\",\"familiar_name\":\"Local\",\"display_name\":\"Local User\",\"abbreviated_name\":\"LU\"},"
						+ "\"email\":\"" + LocalCloud.ACCOUNT + "\",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\","
						+ "\"referral_link\":\"http://127.0.0.1/\",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},"
						+ "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}");
				break;
			case "users/get_space_usage":
				send(ex, 200, "{\"used\":" + size(mDropboxRoot) + ",\"allocation\":{\".tag\":\"individual\",\"allocated\":" + QUOTA + "}}");
				break;
			case "files/list_folder":
				if (!file.isDirectory()) {
					send(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
					break;
				}
				JsonArray entries = new JsonArray();
				File[] children = file.listFiles();
				for (File child : children == null ? new File[0] : children) {
					entries.add(dropboxMetadata(child));
				}
				JsonObject list = new JsonObject();
				list.add("entries", entries);
				// Every listing comes back in one reply with has_more false and a fixed cursor,
				// whereas the Dropbox API can split a large folder across pages; a
				// files/list_folder/continue call falls to the default branch and gets 404.
				list.addProperty("cursor", "local");
				list.addProperty("has_more", false);
				send(ex, 200, list.toString());
				break;
			case "files/create_folder":
				if (file.exists()) {
					send(ex, 409, "{\"error_summary\":\"path/conflict/folder/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}}");
				} else {
					file.mkdirs();
					JsonObject folder = dropboxMetadata(file);
					folder.remove(".tag");
					send(ex, 200, folder.toString());
				}
				break;
			case "files/delete":
				if (!file.exists()) {
					send(ex, 409, "{\"error_summary\":\"path_lookup/not_found/\",\"error\":{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}}");
				} else {
					JsonObject deleted = dropboxMetadata(file);
					delete(file);
					send(ex, 200, deleted.toString());
				}
				break;
			case "files/download":
				if (!file.isFile()) {
					send(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
					break;
				}
				sendFile(ex, file, dropboxMetadata(file).toString());
				break;
			case "files/upload":
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), body);
				send(ex, 200, dropboxFile(file).toString());
				break;
			case "files/upload_session/start":
				String sessionId = UUID.randomUUID().toString().replace("-", "");
				Files.write(new File(mSessions, sessionId).toPath(), body);
				send(ex, 200, "{\"session_id\":\"" + sessionId + "\"}");
				break;
			case "files/upload_session/append_v2":
				append(arg.getAsJsonObject("cursor"), body);
				send(ex, 200, "null");
				break;
			case "files/upload_session/finish":
				File session = append(arg.getAsJsonObject("cursor"), body);
				File target = new File(mDropboxRoot, arg.getAsJsonObject("commit").get("path").getAsString());
				target.getParentFile().mkdirs();
				Files.move(session.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				send(ex, 200, dropboxFile(target).toString());
				break;
			default:
				send(ex, 404, "{\"error_summary\":\"unknown route\"}");
		}
	}

	private File append(JsonObject cursor, byte[] body) throws IOException {
		File session = new File(mSessions, cursor.get("session_id").getAsString());
		try (RandomAccessFile out = new RandomAccessFile(session, "rw")) {
			// The session file is cut to the cursor's offset before the chunk is written, so a
			// repeated or out-of-order append simply overwrites from that offset; the Dropbox API
			// instead rejects a wrong offset with an incorrect_offset error.
			out.setLength(cursor.get("offset").getAsLong());
			out.seek(out.length());
			out.write(body);
		}
		return session;
	}

	private String displayPath(File file) {
		String path = file.getAbsolutePath().substring(mDropboxRoot.getAbsolutePath().length()).replace(File.separatorChar, '/');
		return path.length() == 0 ? "/" : path;
	}

	private JsonObject dropboxMetadata(File file) {
		if (file.isFile()) {
			return dropboxFile(file);
		}
		JsonObject folder = new JsonObject();
		folder.addProperty(".tag", "folder");
		folder.addProperty("name", file.getName());
		// The id is the hex of the path's hashCode, so it changes whenever the item's path
		// changes, unlike Dropbox ids, which stay with an item when it is moved or renamed.
		folder.addProperty("id", "id:" + Integer.toHexString(displayPath(file).hashCode()));
		folder.addProperty("path_lower", displayPath(file).toLowerCase(Locale.US));
		folder.addProperty("path_display", displayPath(file));
		return folder;
	}

	private JsonObject dropboxFile(File file) {
		JsonObject metadata = new JsonObject();
		metadata.addProperty(".tag", "file");
		metadata.addProperty("name", file.getName());
		metadata.addProperty("id", "id:" + Integer.toHexString(displayPath(file).hashCode()));
		metadata.addProperty("client_modified", time(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
		metadata.addProperty("server_modified", time(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
		metadata.addProperty("rev", String.format(Locale.US, "%016x", file.lastModified()));
		metadata.addProperty("size", file.length());
		metadata.addProperty("path_lower", displayPath(file).toLowerCase(Locale.US));
		metadata.addProperty("path_display", displayPath(file));
		return metadata;
	}

	// ---------- Google Drive v3 ----------

	private void drive(HttpExchange ex, String path) throws IOException {
		String method = ex.getRequestMethod();
		String query = ex.getRequestURI().getRawQuery() == null ? "" : URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
		byte[] body = read(ex);

		if (path.equals("/drive/v3/about")) {
			send(ex, 200, "{\"user\":{\"displayName\":\"Local User\",\"emailAddress\":\"" + LocalCloud.ACCOUNT + "\"},"
					+ "\"storageQuota\":{\"limit\":\"" + QUOTA + "\",\"usage\":\"" + size(mDriveRoot) + "\"}}");
		} else if (path.equals("/drive/v3/files") && method.equals("GET")) {
			Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(query);
			JsonArray files = new JsonArray();
			File[] items = mDriveRoot.listFiles();
			for (File item : items == null ? new File[0] : items) {
				if (item.getName().endsWith(".properties")) {
					Properties meta = properties(item.getName().replace(".properties", ""));
					// Only the "'<id>' in parents" term of the q query is honoured and any other
					// conditions in it are ignored, whereas Drive applies the whole query; items
					// whose upload has not finished are left out.
					if (parent.find(0) && parent.group(1).equals(meta.getProperty("parent")) && !"true".equals(meta.getProperty("uploading"))) {
						files.add(driveFile(meta));
					}
				}
			}
			send(ex, 200, "{\"files\":" + files + "}");
		} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
			send(ex, 200, driveFile(create(body, null)).toString());
		} else if (path.equals("/upload/drive/v3/files") && query.contains("upload_id=")) {
			String id = query.substring(query.indexOf("upload_id=") + 10);
			Properties meta = properties(id);
			// Content-Range "bytes first-last/total" (or "bytes */0" for an empty file)
			Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
			boolean chunk = range.find();
			long first = chunk ? Long.parseLong(range.group(1)) : 0;
			try (RandomAccessFile out = new RandomAccessFile(new File(mDriveRoot, id), "rw")) {
				out.setLength(first);
				out.seek(first);
				out.write(body);
			}
			if (chunk && Long.parseLong(range.group(2)) + 1 < Long.parseLong(range.group(3))) {
				ex.getResponseHeaders().set("Range", "bytes=0-" + range.group(2));
				send(ex, 308, "");
			} else {
				meta.remove("uploading");
				store(id, meta);
				send(ex, 200, driveFile(meta).toString());
			}
		} else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
			Properties meta = create(body, "true");
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
			ex.getResponseHeaders().set("Location", base + "upload/drive/v3/files?uploadType=resumable&upload_id=" + meta.getProperty("id"));
			send(ex, 200, "");
		} else if (path.startsWith("/drive/v3/files/")) {
			String id = path.substring("/drive/v3/files/".length());
			if (!new File(mDriveRoot, id + ".properties").isFile()) {
				send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + ".\"}}");
			} else if (method.equals("DELETE")) {
				// Deletion is immediate and covers only this item, so children of a deleted folder
				// stay behind pointing at a missing parent, whereas Drive also deletes a folder's
				// descendants.
				new File(mDriveRoot, id).delete();
				new File(mDriveRoot, id + ".properties").delete();
				send(ex, 204, "");
			} else if (query.contains("alt=media")) {
				sendFile(ex, new File(mDriveRoot, id), null);
			} else {
				send(ex, 200, driveFile(properties(id)).toString());
			}
		} else {
			send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not found.\"}}");
		}
	}

	/** Stores a new item from its JSON metadata; uploading marks a file whose bytes are still coming. */
	private Properties create(byte[] body, String uploading) throws IOException {
		JsonObject json = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		Properties meta = new Properties();
		String id = UUID.randomUUID().toString().replace("-", "");
		String now = time(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		meta.setProperty("id", id);
		meta.setProperty("name", json.has("name") ? json.get("name").getAsString() : "Untitled");
		meta.setProperty("mimeType", json.has("mimeType") && !json.get("mimeType").isJsonNull() ? json.get("mimeType").getAsString() : "application/octet-stream");
		meta.setProperty("parent", json.has("parents") ? json.getAsJsonArray("parents").get(0).getAsString() : "root");
		meta.setProperty("createdTime", now);
		meta.setProperty("modifiedTime", now);
		if (uploading != null) {
			meta.setProperty("uploading", uploading);
		}
		store(id, meta);
		return meta;
	}

	private Properties properties(String id) throws IOException {
		Properties meta = new Properties();
		try (InputStream in = new FileInputStream(new File(mDriveRoot, id + ".properties"))) {
			meta.load(in);
		}
		return meta;
	}

	private void store(String id, Properties meta) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(mDriveRoot, id + ".properties"))) {
			meta.store(out, null);
		}
	}

	private JsonObject driveFile(Properties meta) {
		JsonObject file = new JsonObject();
		file.addProperty("kind", "drive#file");
		for (String key : new String[]{"id", "name", "mimeType", "createdTime", "modifiedTime"}) {
			file.addProperty(key, meta.getProperty(key));
		}
		JsonArray parents = new JsonArray();
		parents.add(meta.getProperty("parent"));
		file.add("parents", parents);
		// Nothing is ever moved to trash here, so trashed is always false.
		file.addProperty("trashed", false);
		File content = new File(mDriveRoot, meta.getProperty("id"));
		if (content.isFile()) {
			file.addProperty("size", String.valueOf(content.length()));
		}
		return file;
	}

	// ---------- common ----------

	/** Sends the whole file, or the part a "Range: bytes=first-last" header asks for (206). */
	private void sendFile(HttpExchange ex, File file, String dropboxResult) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		int status = 200;
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (range.find()) {
			int first = (int) Math.min(Long.parseLong(range.group(1)), data.length);
			int last = range.group(2).isEmpty() ? data.length - 1 : (int) Math.min(Long.parseLong(range.group(2)), data.length - 1);
			byte[] part = new byte[Math.max(0, last - first + 1)];
			System.arraycopy(data, first, part, 0, part.length);
			data = part;
			status = 206;
		}
		if (dropboxResult != null) {
			ex.getResponseHeaders().set("Dropbox-API-Result", dropboxResult);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}

	/** The request body; the Google client sends it gzip-compressed. */
	private static byte[] read(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static String time(long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static long size(File file) {
		long size = file.isFile() ? file.length() : 0;
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			size += size(child);
		}
		return size;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			delete(child);
		}
		file.delete();
	}
}
