/*
 * Verifies a signed manifest of static resources and indexes its entries by request URL. verify
 * runs in a fixed order: envelope shape, envelope key id and signature, then the site and payload
 * key id through PoolPayloadParser, so unsigned bytes are never parsed as fields. Each resource
 * line becomes a Resource whose constructor checks the digest, size and fetch URL, and the
 * sequence and expiry are read last.
 */
package com.ralvifen.shell.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A verified list of static objects the WebView may be served from the cache. It travels in the
 * same signed envelope as a pool; its payload holds site, key-id, sequence, expires and
 * "resource=request-url sha256 size mime fetch-url" lines.
 */
public final class StaticManifest {
  public final long sequence;
  /** Keyed by the request URL exactly as the WebView reports it. */
  public final Map<String, Resource> resources;
  private final long expires;

  private StaticManifest(long sequence, long expires, Map<String, Resource> resources) {
    this.sequence = sequence;
    this.expires = expires;
    this.resources = Map.copyOf(resources);
  }

  public static StaticManifest verify(byte[] bytes, byte[] publicKey, String siteId, String keyId) {
    ArmoredEnvelope envelope = ArmoredEnvelope.parse(bytes);
    if (!keyId.equals(envelope.keyId)) {
      throw new IllegalArgumentException("unknown key");
    }
    if (!PoolVerifier.verifySha256Rsa(publicKey, envelope.payload, envelope.signature)) {
      throw new IllegalArgumentException("bad signature");
    }
    Map<String, List<String>> fields = PoolPayloadParser.fields(envelope.payload, siteId);
    // The payload's own key-id must match as well, so the unsigned label on the envelope and the
    // signed content agree.
    if (!keyId.equals(PoolPayloadParser.single(fields, "key-id"))) {
      throw new IllegalArgumentException("key mismatch");
    }
    Map<String, Resource> resources = new HashMap<>();
    for (String line : PoolPayloadParser.all(fields, "resource")) {
      // The line is split on single spaces: "url sha size mime fetch" gives five parts, while a
      // double space adds an empty part and is refused.
      String[] parts = line.split(" ");
      if (parts.length != 5) {
        throw new IllegalArgumentException("malformed resource");
      }
      // A second line for the same request URL is refused rather than overwriting the first.
      if (resources.put(parts[0], new Resource(parts[1], parts[2], parts[3], parts[4])) != null) {
        throw new IllegalArgumentException("repeated resource");
      }
    }
    return new StaticManifest(PoolPayloadParser.number(fields, "sequence"),
        PoolPayloadParser.number(fields, "expires"), resources);
  }

  public boolean validAt(long nowSeconds) {
    return nowSeconds < expires;
  }

  public static final class Resource {
    public final String sha256;
    public final int size;
    public final String mime;
    public final String url;

    Resource(String sha256, String size, String mime, String url) {
      // The digest becomes a file name in the cache directory, so nothing but 64 lower-case hex passes.
      if (!sha256.matches("[0-9a-f]{64}")) {
        throw new IllegalArgumentException("bad sha256");
      }
      this.sha256 = sha256;
      // A size that is not numeric or is out of int range throws NumberFormatException, an
      // IllegalArgumentException like the other checks.
      this.size = Integer.parseInt(size);
      if (this.size < 0) {
        throw new IllegalArgumentException("negative size");
      }
      if (EndpointPolicy.httpsUri(url) == null) {
        throw new IllegalArgumentException("resource url is not https");
      }
      this.mime = mime;
      this.url = url;
    }
  }
}
