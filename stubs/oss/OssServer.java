// Replacement for the Aliyun OSS server, which is outside: an HTTP server on loopback that keeps
// the objects of one bucket. A PUT signed with the bucket's access key id stores its body and is
// answered as OSS answers it (200 with the content's ETag); any other request is refused with an
// OSS error (403 InvalidAccessKeyId, 404 NoSuchBucket, 405 MethodNotAllowed).
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OssServer {
    private final HttpServer server;
    private final String bucket;
    private final String accessKeyId;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public OssServer(String bucket, String accessKeyId) throws IOException {
        this.bucket = bucket;
        this.accessKeyId = accessKeyId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint to hand to the OSS client. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored content of an object, or null. */
    public byte[] object(String key) {
        return objects.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // a bucket is named in the host (bucket.endpoint/key) or in the path (endpoint/bucket/key)
        String key = host.startsWith(bucket + ".") ? path.substring(1)
                : path.startsWith("/" + bucket + "/") ? path.substring(bucket.length() + 2) : null;
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("Server", "AliyunOSS");
        // Only PUT is served; OSS itself also serves GET, HEAD and DELETE on objects, which here
        // all get 405.
        if (!exchange.getRequestMethod().equals("PUT")) {
            refuse(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        } else if (key == null || key.isEmpty()) {
            refuse(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
        } else if (!authorization.startsWith("OSS " + accessKeyId + ":")) {
            refuse(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        } else {
            objects.put(key, body);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        }
    }

    private static void refuse(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + exchange.getResponseHeaders().getFirst("x-oss-request-id")
                + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, error.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(error);
        }
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
