package pt.bratevex.dif;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import pt.bratevex.dif.startup.DIFSettings;
import pt.bratevex.dif.startup.DIFStandInHost;

/**
 * One stand-in host per test JVM, started in-process on a free port over a fresh in-memory H2
 * database and temporary outbox/config folders, plus a small HTTP client that keeps its cookies.
 *
 * <pre>
 * HostTestSupport.Client c = HostTestSupport.client();   // own cookie jar (own session)
 * c.login("funcionario", "funcionario");
 * HostTestSupport.Response r = c.get("/SomeStage?param=1&amp;_ajax=getX");
 * assertEquals(200, r.status);
 * r.json().getJSONObject("results");
 * </pre>
 * Setting System properties (siges.jdbc.url, dif.outbox.dir, dif.config.dir) before the first
 * call keeps them; dif.http.port is 0 unless already set.
 */
public final class HostTestSupport {

	private static DIFStandInHost host;

	private HostTestSupport() {}

	/** The shared host, started on first use. */
	public static synchronized DIFStandInHost host() {
		if (host == null) {
			try {
				setIfAbsent("siges.jdbc.url", memoryUrl("hosttest_" + UUID.randomUUID().toString().replace("-", "")));
				setIfAbsent("dif.http.port", "0");
				setIfAbsent("dif.outbox.dir", Files.createTempDirectory("dif-outbox").toString());
				setIfAbsent("dif.config.dir", Files.createTempDirectory("dif-config").toString());
				host = DIFStandInHost.start();
				Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
			}
			catch (Exception e) {
				throw new IllegalStateException("The stand-in host did not start: " + e, e);
			}
		}
		return host;
	}

	/** "http://127.0.0.1:&lt;port&gt;" of the shared host. */
	public static String baseUrl() {
		return "http://" + DIFSettings.get("dif.http.host", "127.0.0.1") + ":" + host().getPort();
	}

	/** A new client with its own cookies (so its own session). */
	public static Client client() {
		host();
		return new Client();
	}

	/**
	 * An in-memory H2 URL with that name and the options of the configured siges.jdbc.url (Oracle
	 * mode, DB_CLOSE_DELAY=-1, ...; options that need a file are dropped).
	 */
	public static String memoryUrl(String name) {
		StringBuilder url = new StringBuilder("jdbc:h2:mem:").append(name);
		String configured = DIFSettings.get("siges.jdbc.url");
		boolean mode = false;
		boolean delay = false;
		if (configured != null && configured.indexOf(';') > 0) {
			for (String option : configured.substring(configured.indexOf(';') + 1).split(";")) {
				String key = option.split("=")[0].trim().toUpperCase();
				if (option.trim().isEmpty() || key.equals("AUTO_SERVER") || key.equals("FILE_LOCK") || key.equals("IFEXISTS")
						|| key.equals("AUTO_SERVER_PORT"))
					continue;
				mode |= key.equals("MODE");
				delay |= key.equals("DB_CLOSE_DELAY");
				url.append(';').append(option.trim());
			}
		}
		if (!mode)
			url.append(";MODE=Oracle");
		if (!delay)
			url.append(";DB_CLOSE_DELAY=-1");
		return url.toString();
	}

	private static void setIfAbsent(String key, String value) {
		if (System.getProperty(key) == null)
			System.setProperty(key, value);
	}

	/** An HTTP answer. */
	public static final class Response {

		public final int status;

		public final String body;

		public final String contentType;

		public final byte[] bytes;

		Response(int status, byte[] bytes, String contentType) {
			this.status = status;
			this.bytes = bytes;
			this.body = new String(bytes, StandardCharsets.UTF_8);
			this.contentType = contentType;
		}

		/** The body as a JSON object. */
		public JSONObject json() {
			return (JSONObject) JSONSerializer.toJSON(body);
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	/** HTTP client with a cookie jar, against the shared host. */
	public static final class Client {

		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		public Response login(String user, String password) {
			return get("/login?user=" + enc(user) + "&password=" + enc(password));
		}

		public Response logout() {
			return get("/logout");
		}

		/** GET of a path with its query, e.g. "/Stage?a=1&amp;_ajax=x". */
		public Response get(String path) {
			return send(HttpRequest.newBuilder(uri(path)).GET());
		}

		/** REST update: PUT with a JSON body (the stage sees RESTAction.PUT and the body as "_body"). */
		public Response put(String path, String json) {
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)));
		}

		/** REST insert: POST with a JSON body (RESTAction.POST). */
		public Response post(String path, String json) {
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)));
		}

		/** Form post (no REST action): e.g. postForm("/Stage?_submit=form", "a=1&amp;b=2"). */
		public Response postForm(String path, String formData) {
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(formData, StandardCharsets.UTF_8)));
		}

		/**
		 * Multipart form post with one file (no REST action): e.g. postMultipart("/Stage?_submit=form", "docEntry", "a.pdf",
		 * bytes, "a=1", "b=2").
		 */
		public Response postMultipart(String path, String fileField, String fileName, byte[] file, String... fields) {
			String boundary = "----difhosttest" + UUID.randomUUID().toString().replace("-", "");
			java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
			StringBuilder head = new StringBuilder();
			for (String field : fields) {
				int eq = field.indexOf('=');
				head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field, 0, eq).append("\"\r\n\r\n")
					.append(field.substring(eq + 1)).append("\r\n");
			}
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
				.append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			body.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
			body.writeBytes(file);
			body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
		}

		/** REST delete (RESTAction.DELETE). */
		public Response delete(String path) {
			return send(HttpRequest.newBuilder(uri(path)).DELETE());
		}

		private Response send(HttpRequest.Builder builder) {
			try {
				HttpResponse<byte[]> r = http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
				return new Response(r.statusCode(), r.body(), r.headers().firstValue("Content-Type").orElse(null));
			}
			catch (IOException e) {
				throw new IllegalStateException("HTTP call failed: " + e, e);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}

		private static URI uri(String path) {
			return URI.create(baseUrl() + (path.startsWith("/") ? path : "/" + path));
		}

		private static String enc(String s) {
			return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
		}
	}
}
