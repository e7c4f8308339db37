package com.belrelia.updater.web;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Calls the web admin deployed in WildFly (wildfly.sh, started by the build) over HTTP, as its
 * screens and the Oracle-Forms agents do, and builds update packages.
 */
final class WebAdmin {

	static final String URL = System.getProperty("updater.url", "http://127.0.0.1:8080/updater-web/rest");
	static final ObjectMapper JSON = new ObjectMapper();
	/** The repository the WAR writes to: WildFly's data folder, ApplicationUpdater/repository. */
	static final File REPOSITORY = new File(System.getProperty("updater.deployments", "."),
			"../data/ApplicationUpdater/repository");

	private WebAdmin() {
	}

	/** Status, body and the validation-exception header of one answer. */
	static final class Reply {
		final int status;
		final byte[] body;
		final String validationHeader;

		Reply(int status, byte[] body, String validationHeader) {
			this.status = status;
			this.body = body;
			this.validationHeader = validationHeader;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		JsonNode json() throws IOException {
			return JSON.readTree(body);
		}
	}

	static Reply get(String path) throws IOException {
		return call("GET", path, null, null);
	}

	static Reply post(String path, Object body) throws IOException {
		return call("POST", path, "application/json", JSON.writeValueAsBytes(body));
	}

	/** GET with one query parameter, URL-encoded. */
	static Reply get(String path, String param, String value) throws IOException {
		return get(path + "?" + param + "=" + URLEncoder.encode(value, "UTF-8"));
	}

	/** Multipart upload in the form field "file", as the package screen sends it. */
	static Reply upload(String fileName, byte[] content) throws IOException {
		String boundary = "----updater" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return call("POST", "/srv/upload", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private static Reply call(String method, String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream i = in) {
				byte[] buf = new byte[8192];
				for (int n; (n = i.read(buf)) > 0;) {
					read.write(buf, 0, n);
				}
			}
		}
		return new Reply(status, read.toByteArray(), c.getHeaderField("validation-exception"));
	}

	/** Answer of a call expected to succeed, as JSON. */
	static JsonNode ok(Reply reply) throws IOException {
		assertEquals(reply.text(), 200, reply.status);
		return reply.json();
	}

	/** An update package: a zip holding update.xml (read by 001 UpdateDescriptorHandler). */
	static byte[] pkg(String vendor, String id, String version) throws IOException {
		String xml = "<application>\n  <vendor>" + vendor + "</vendor>\n  <id>" + id + "</id>\n  <version>" + version
				+ "</version>\n  <description>" + id + " " + version + "</description>\n"
				+ "  <versionFormat>3</versionFormat>\n  <rootPath>app</rootPath>\n"
				+ "  <package>\n    <type>full</type>\n    <allowRollback>false</allowRollback>\n  </package>\n"
				+ "</application>\n";
		return zip("update.xml", xml);
	}

	static byte[] zip(String entry, String content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("app/readme.txt"));
			zip.write(("package " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	/** Content of a package stored in the repository (path below it). */
	static byte[] stored(String path) throws IOException {
		return Files.readAllBytes(new File(REPOSITORY, path).toPath());
	}

	/** Uploads a package and returns its UploadedVersion as listed by GET /srv. */
	static JsonNode uploaded(String vendor, String id, String version) throws IOException {
		ok(upload(version + ".pkg", pkg(vendor, id, version)));
		return find(ok(get("/srv")), v -> v.path("applicationId").path("vendor").asText().equals(vendor)
				&& v.path("applicationId").path("id").asText().equals(id) && v.path("version").asText().equals(version));
	}

	/**
	 * Registers an active node under parent (POST /app) supporting the given products and returns
	 * it as GET /app/{id} gives it.
	 */
	static JsonNode node(String description, String address, int port, long parent, JsonNode... products)
			throws IOException {
		ObjectNode app = JSON.createObjectNode();
		app.put("description", description).put("address", address).put("port", port).put("activated", true)
				.put("version", "1.0.0");
		app.putObject("parent").put("uuid", parent);
		for (JsonNode product : products) {
			app.withArray("aplicacoesSuportadas").addObject().put("uuid", product.get("uuid").asLong());
		}
		ok(post("/app", app));
		long uuid = find(ok(get("/app")), a -> a.path("description").asText().equals(description)).get("uuid").asLong();
		return ok(get("/app/" + uuid));
	}

	interface Match {
		boolean test(JsonNode node);
	}

	static JsonNode find(JsonNode array, Match match) {
		for (JsonNode n : array) {
			if (match.test(n)) {
				return n;
			}
		}
		return null;
	}

	/** uuids of the nodes in array, in order. */
	static String uuids(JsonNode array) {
		StringBuilder s = new StringBuilder();
		for (JsonNode n : array) {
			s.append(s.length() == 0 ? "" : ",").append(n.get("uuid").asLong());
		}
		return s.toString();
	}
}
