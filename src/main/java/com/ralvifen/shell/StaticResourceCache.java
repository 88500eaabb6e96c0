/*
 * Serves static WebView subresources only from bytes whose size and SHA-256 match a signed
 * manifest. The manifest maps request URLs to a fetch URL, size, digest and MIME type. It is
 * loaded at construction from the last downloaded copy or a bundled asset, and refresh installs
 * newer ones under an anti-rollback sequence kept in preferences. intercept tries the digest-named
 * disk file, then the bundled object, then the network, and stores network results on disk under a
 * 64 MiB limit. Returning null hands the request back to normal WebView loading.
 */
package com.ralvifen.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import com.ralvifen.shell.core.StaticManifest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class StaticResourceCache {
  /**
   * Static, so activation and refresh are serialized across instances sharing the same files and
   * preferences.
   */
  private static final Object MANIFEST_LOCK = new Object();
  private final Context context;
  private final File directory;
  private final SharedPreferences preferences;
  private final byte[] key;
  /**
   * Volatile so intercept threads see a newly installed manifest; each request reads it once.
   */
  private volatile StaticManifest manifest;

  StaticResourceCache(Context context) throws Exception {
    this.context = context.getApplicationContext();
    directory = new File(context.getFilesDir(), "static-v1");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("cache directory unavailable");
    }
    preferences = context.getSharedPreferences("static_manifest_lkg", Context.MODE_PRIVATE);
    // Same public key resource the pool verifier uses, capped at 8 KiB.
    key = read(context.getResources().openRawResource(R.raw.pool_public_key), 8 * 1024);
    synchronized (MANIFEST_LOCK) {
      // Load both sources through the same strict verifier; an asset is a bootstrap
      // floor, not a trusted path outside the signature and anti-rollback checks.
      try { activate(read(new java.io.FileInputStream(new File(directory, "current.qsc")), 64 * 1024)); }
      catch (Exception ignored) { }
      // The asset is tried only when the downloaded copy is missing or rejected; if both fail,
      // manifest stays null and intercept serves nothing.
      if (manifest == null) {
        try { activate(read(context.getAssets().open("static/manifest.qsc"), 64 * 1024)); } catch (Exception ignored) { }
      }
    }
  }

  /**
   * Rejects expired manifests and any sequence below the stored floor or the active manifest. An
   * equal sequence passes, so reloading the same manifest on restart works. The floor is raised
   * before the manifest is published.
   */
  private void activate(byte[] envelope) {
    StaticManifest parsed = StaticManifest.verify(
        envelope, key, BuildConfig.SITE_ID, PoolManager.KEY_ID);
    if (!parsed.validAt(System.currentTimeMillis() / 1000L)) {
      throw new IllegalArgumentException("expired cache manifest");
    }
    if (parsed.sequence < preferences.getLong("sequence", 0L)
        || (manifest != null && parsed.sequence < manifest.sequence)) {
      throw new IllegalArgumentException("cache rollback");
    }
    preferences.edit().putLong("sequence", parsed.sequence).commit();
    manifest = parsed;
  }

  /**
   * Tries each pool endpoint with its file name swapped for the static manifest and stops after
   * the first install. A non-200 status, failed verification or write error moves on to the next
   * endpoint.
   */
  void refresh() {
    for (String endpoint : PoolManager.REMOTE_URLS) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(endpoint.replace("pool.qsp", "static.qsc")).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (connection.getResponseCode() != 200) {
          continue;
        }
        byte[] envelope = read(connection.getInputStream(), 64 * 1024);
        // Verification runs outside the lock. Freshness and rollback are tested under it because
        // another thread may have activated a newer manifest meanwhile.
        StaticManifest parsed = StaticManifest.verify(
            envelope, key, BuildConfig.SITE_ID, PoolManager.KEY_ID);
        synchronized (MANIFEST_LOCK) {
          if (!parsed.validAt(System.currentTimeMillis() / 1000L)
              || parsed.sequence < preferences.getLong("sequence", 0L)
              || (manifest != null && parsed.sequence < manifest.sequence)) {
            // Skips to the next endpoint; the finally block still disconnects.
            continue;
          }
          // Synced to a pending file and atomically renamed, so current.qsc is never left half
          // written. The floor and in-memory manifest change only after the rename.
          File pending = new File(directory, "pending.qsc");
          try {
            try (java.io.FileOutputStream output = new java.io.FileOutputStream(pending)) {
              output.write(envelope);
              output.getFD().sync();
            }
            java.nio.file.Files.move(
                pending.toPath(),
                new File(directory, "current.qsc").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            preferences.edit().putLong("sequence", parsed.sequence).commit();
            manifest = parsed;
          } finally {
            // After a successful move the pending file is gone, so this only clears leftovers from
            // a failed write.
            pending.delete();
          }
        }
        return;
      } catch (Exception ignored) {
        // Static bytes are an availability aid; the bundled manifest remains usable.
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
  }

  /**
   * Only non-main-frame GETs whose exact URL string is in a currently valid manifest are served.
   */
  WebResourceResponse intercept(
      String url, String method, boolean mainFrame,
      Map<String, String> requestHeaders) {
    // One snapshot keeps lookup, pruning and the response consistent even if refresh swaps the
    // manifest mid-request.
    StaticManifest current = manifest;
    if (mainFrame || !"GET".equals(method) || current == null
        || !current.validAt(System.currentTimeMillis() / 1000L)) {
      return null;
    }
    StaticManifest.Resource item = current.resources.get(url);
    if (item == null) {
      return null;
    }
    // Requests carrying credentials or byte ranges are never served from the cache.
    for (String name : requestHeaders.keySet()) {
      if (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Range")) {
        return null;
      }
    }
    try {
      // Objects are named by digest, so one file serves every URL with the same content.
      File cached = new File(directory, item.sha256);
      byte[] body = null;
      if (cached.isFile()) {
        try {
          // Using the expected size as the read limit makes an oversized file throw, so it is
          // deleted as corrupt too.
          body = validated(read(new java.io.FileInputStream(cached), item.size), item);
        } catch (Exception ignored) {
          // Treat a corrupted cached object as a miss.
          cached.delete();
        }
      }
      if (body == null) {
        try {
          body = validated(read(context.getAssets().open("static/objects/" + item.sha256), item.size), item);
        } catch (Exception ignored) {
          // Fall back to the network below.
        }
      }
      if (body == null) {
        // The fetch URL comes from the manifest entry and may differ from the requested URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Requests unencoded bytes so the digest is computed over exactly the body the manifest
        // describes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
          // A response that sets a cookie is neither cached nor served.
          if (connection.getResponseCode() != 200 || connection.getHeaderField("Set-Cookie") != null) {
            return null;
          }
          body = validated(read(connection.getInputStream(), item.size), item);
        } finally {
          connection.disconnect();
        }
        // Serializes pruning and writing within this instance so concurrent misses do not
        // interleave space accounting and file writes.
        synchronized (this) {
          prune(current, item.size);
          // A unique temp file moved atomically means no reader sees a partial object under its
          // digest name.
          File pending = File.createTempFile("resource-", ".part", directory);
          try {
            try (java.io.FileOutputStream output = new java.io.FileOutputStream(pending)) {
              output.write(body);
              output.getFD().sync();
            }
            java.nio.file.Files.move(
                pending.toPath(), cached.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
          } finally {
            pending.delete();
          }
        }
      }
      HashMap<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      headers.put("X-Content-Type-Options", "nosniff");
      headers.put("Access-Control-Allow-Origin", "*");
      // Image and font types get no charset; everything else is labelled UTF-8.
      String charset = item.mime.startsWith("image/") || item.mime.startsWith("font/") ? null : "UTF-8";
      return new WebResourceResponse(item.mime, charset, 200, "OK", headers, new ByteArrayInputStream(body));
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Deletes digest-named files the manifest no longer references, then evicts the oldest-modified
   * ones until stored bytes plus the incoming object fit in 64 MiB. With 60 MiB stored and an 8
   * MiB object, the total is 68 MiB, so files go until at most 56 MiB remain. Other names, such as
   * current.qsc and temp files, are skipped.
   */
  private void prune(StaticManifest current, long incomingSize) {
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    java.util.Set<String> referenced = new java.util.HashSet<>();
    for (StaticManifest.Resource item : current.resources.values()) {
      referenced.add(item.sha256);
    }
    long used = 0;
    for (File file : files) {
      if (!file.getName().matches("[a-f0-9]{64}")) {
        continue;
      }
      if (!referenced.contains(file.getName())) {
        file.delete();
      } else {
        used += file.length();
      }
    }
    long maximum = 64L * 1024L * 1024L;
    if (used + incomingSize <= maximum) {
      return;
    }
    // Files already deleted above stay in the array; deleting them again fails, so used is not
    // reduced twice.
    java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
    for (File file : files) {
      if (!file.getName().matches("[a-f0-9]{64}")) {
        continue;
      }
      long size = file.length();
      if (file.delete()) {
        used -= size;
      }
      if (used + incomingSize <= maximum) {
        return;
      }
    }
  }

  /**
   * Checks length before hashing, then compares a lowercase hex SHA-256 string, so manifest
   * digests must be lowercase hex to match.
   */
  private static byte[] validated(byte[] body, StaticManifest.Resource item) throws Exception {
    if (body.length != item.size) {
      throw new IOException("resource length mismatch");
    }
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
    StringBuilder actual = new StringBuilder();
    for (byte value : digest) {
      actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    if (!actual.toString().equals(item.sha256)) {
      throw new IOException("resource digest mismatch");
    }
    return body;
  }

  /**
   * Same bounded read as the pool loader, with an 8 KiB buffer and IOException; the input is
   * always closed.
   */
  private static byte[] read(InputStream input, int limit) throws Exception {
    try (input; java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int total = 0;
      while (true) {
        int count = input.read(buffer);
        if (count == -1) {
          return output.toByteArray();
        }
        total += count;
        if (total > limit) {
          throw new IOException("input limit");
        }
        output.write(buffer, 0, count);
      }
    }
  }
}
