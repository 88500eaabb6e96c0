/*
 * Stand-in for the pool servers pool-one.example and pool-two.example (stubs/hosts points both at
 * 127.0.0.1). It signs the pool and static-manifest payloads it is given with the publisher's key
 * (stubs/pool_private_key, the pair of res/raw/pool_public_key) and serves them, and any static
 * objects, over HTTPS on 127.0.0.1:443 with the certificate keytool makes at build time.
 */
package com.ralvifen.shell.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PoolPublisher implements AutoCloseable {
  public static final String POOL_PATH = "/app-pools/v1/xx588/pool.qsp";
  public static final String MANIFEST_PATH = "/app-pools/v1/xx588/static.qsc";
  public static final String KEY_ID = "pool-xx588-2026-10";
  private static final char[] TLS_PASSWORD = "changeit".toCharArray();

  private final HttpsServer server;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final Map<String, Integer> requests = new ConcurrentHashMap<>();
  private volatile String failingHost;
  private volatile String poolContentType = "application/vnd.ralvifen.pool";

  public PoolPublisher() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream("target/stub-tls.p12")) {
      store.load(input, TLS_PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, TLS_PASSWORD);
    // The provider's own "TLS": under Robolectric that is Conscrypt, which the app's connections use too.
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::serve);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** Signs the pool payload ("name=value" lines) and serves it at POOL_PATH on both hosts. */
  public void publishPool(String payload) throws Exception {
    files.put(POOL_PATH, envelope(payload));
  }

  public void publishManifest(String payload) throws Exception {
    files.put(MANIFEST_PATH, envelope(payload));
  }

  public void publishObject(String path, byte[] body) {
    files.put(path, body);
  }

  /** Every request to this host (for example "pool-one.example") answers 503; null fails none. */
  public void failHost(String host) {
    failingHost = host;
  }

  public void setPoolContentType(String contentType) {
    poolContentType = contentType;
  }

  /** How many requests for this path arrived, on either host. */
  public int requests(String path) {
    return requests.getOrDefault(path, 0);
  }

  /** The armored envelope over the payload, signed SHA256withRSA with the publisher's key. */
  public static byte[] envelope(String payload) throws Exception {
    byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
        new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of("stubs/pool_private_key")))));
    signer.update(bytes);
    Base64.Encoder base64 = Base64.getEncoder();
    return ("-----BEGIN SIGNED ENVELOPE-----\n" + "key-id: " + KEY_ID + "\n"
        + "payload: " + base64.encodeToString(bytes) + "\n"
        + "signature: " + base64.encodeToString(signer.sign()) + "\n"
        + "-----END SIGNED ENVELOPE-----\n").getBytes(StandardCharsets.UTF_8);
  }

  private void serve(HttpExchange exchange) throws java.io.IOException {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    byte[] body = files.get(exchange.getRequestURI().getPath());
    requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
    int status = host.equals(failingHost) ? 503 : body == null ? 404 : 200;
    if (status != 200) {
      body = new byte[0];
    }
    boolean pool = POOL_PATH.equals(exchange.getRequestURI().getPath());
    exchange.getResponseHeaders().set("Content-Type", pool ? poolContentType : "application/octet-stream");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
