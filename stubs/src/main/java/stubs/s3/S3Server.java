/*
 * Stand-in for an S3-compatible object store (used by 008 S3FileStorage / S3BucketManager through
 * the AWS SDK v2). A small in-memory HTTP server on this machine, path-style addressing, answering
 * the six calls the code makes: ListBuckets, CreateBucket, DeleteBucket, PutObject (plain or
 * aws-chunked body), GetObject, DeleteObject, with S3's error codes. Requests must be signed with
 * the configured access key (the Credential is checked, the signature itself is not).
 * Point distro.prod.components.oss-support.aws.s3.endpoint at http://127.0.0.1:<port>.
 * Run alone: java -cp <classpath> stubs.s3.S3Server <port> <accessKey>
 */
package stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Keeps buckets and objects in memory only, so they are lost when the process stops, unlike S3;
 * the query string is never read, so calls that S3 tells apart by a query parameter land in the
 * same branch here.
 */
public class S3Server {

	private static final String XMLNS = "http://s3.amazonaws.com/doc/2006-03-01/";

	private final HttpServer server;
	private final String accessKey;
	/** bucket name -> (object key -> bytes) */
	private final Map<String, Map<String, byte[]>> buckets = new ConcurrentSkipListMap<>();
	private final Map<String, Instant> created = new ConcurrentHashMap<>();

	public S3Server(int port, String accessKey) throws IOException {
		this.accessKey = accessKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.contains("Credential=" + accessKey + "/")) {
				error(ex, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
				return;
			}
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
			int slash = path.indexOf('/');
			String bucket = slash < 0 ? path : path.substring(0, slash);
			String key = slash < 0 ? "" : path.substring(slash + 1);
			String method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (bucket.isEmpty()) {
				listBuckets(ex);
				return;
			}
			Map<String, byte[]> objects = buckets.get(bucket);
			if (key.isEmpty() && "PUT".equals(method)) {
				// Looser than S3's naming rules: names with two dots in a row or in IP-address
				// form pass here, but S3 rejects them.
				if (!bucket.matches("[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]")) {
					error(ex, 400, "InvalidBucketName", "The specified bucket is not valid.");
				} else if (buckets.putIfAbsent(bucket, new ConcurrentSkipListMap<>()) != null) {
					error(ex, 409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
				} else {
					created.put(bucket, Instant.now());
					ex.getResponseHeaders().add("Location", "/" + bucket);
					send(ex, 200, null);
				}
				return;
			}
			if (objects == null) {
				error(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
				return;
			}
			if (key.isEmpty() && "DELETE".equals(method)) {
				if (!objects.isEmpty()) {
					error(ex, 409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
				} else {
					buckets.remove(bucket);
					send(ex, 204, null);
				}
			} else if (key.isEmpty()) {
				// S3 answers a GET on a bucket by listing its objects; here it gets 405.
				error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
			} else if ("PUT".equals(method)) {
				byte[] data = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))
						? unchunk(body) : body;
				objects.put(key, data);
				ex.getResponseHeaders().add("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"");
				send(ex, 200, null);
			} else if ("GET".equals(method)) {
				byte[] data = objects.get(key);
				if (data == null) {
					error(ex, 404, "NoSuchKey", "The specified key does not exist.");
				} else {
					// S3 returns the Content-Type stored at upload; here every object comes back
					// as application/octet-stream, since only the bytes are kept.
					ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
					send(ex, 200, data);
				}
			} else if ("DELETE".equals(method)) {
				objects.remove(key);
				send(ex, 204, null);
			} else {
				error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
			}
		} catch (Exception e) {
			error(ex, 500, "InternalError", String.valueOf(e));
		}
	}

	private void listBuckets(HttpExchange ex) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListAllMyBucketsResult xmlns=\"")
				.append(XMLNS).append("\"><Owner><ID>").append(accessKey).append("</ID><DisplayName>").append(accessKey)
				.append("</DisplayName></Owner><Buckets>");
		for (String name : buckets.keySet()) {
			xml.append("<Bucket><Name>").append(name).append("</Name><CreationDate>")
					.append(created.getOrDefault(name, Instant.now())).append("</CreationDate></Bucket>");
		}
		xml.append("</Buckets></ListAllMyBucketsResult>");
		ex.getResponseHeaders().add("Content-Type", "application/xml");
		send(ex, 200, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with a 0-size chunk */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int eol = pos;
			while (body[eol] != '\r') {
				eol++;
			}
			String head = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(head.split(";")[0], 16);
			if (size == 0) {
				break;
			}
			// The chunk-signature part of each chunk header is dropped unchecked, while S3
			// verifies every chunk's signature.
			out.write(body, eol + 2, size);
			pos = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
				+ "</Message></Error>";
		ex.getResponseHeaders().add("Content-Type", "application/xml");
		send(ex, status, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(status, bytes == null || status == 204 ? -1 : bytes.length);
		if (bytes != null && status != 204) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		S3Server server = new S3Server(Integer.parseInt(args[0]), args[1]);
		System.out.println("S3 stand-in listening on 127.0.0.1:" + server.getPort());
	}
}
