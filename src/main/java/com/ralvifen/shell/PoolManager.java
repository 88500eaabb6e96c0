/*
 * Chooses and stores a signed pool description for the app. Every envelope passes the same check
 * before use: key id, a SHA-256 RSA signature made with the bundled public key, then payload
 * parsing for this site. This applies whether the envelope comes from preferences, the bundled raw
 * resource or the network. Preferences hold the last accepted envelope and its sequence. That
 * sequence is an anti-rollback floor shared by loading and promotion, both serialized on one
 * static lock. Callers fetch a remote candidate, may health-check it, then promote it; only
 * candidates from the remote path can be promoted.
 */
package com.ralvifen.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralvifen.shell.core.ArmoredEnvelope;
import com.ralvifen.shell.core.PoolPayload;
import com.ralvifen.shell.core.PoolPayloadParser;
import com.ralvifen.shell.core.PoolVerifier;
import com.ralvifen.shell.core.SequencePolicy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class PoolManager {
  /**
   * Expected signing key id; the static resource cache checks its manifests against this same
   * value.
   */
  static final String KEY_ID = BuildConfig.POOL_KEY_ID;
  /**
   * Upper bound in bytes for bundled and downloaded envelopes; a read that exceeds it throws.
   */
  private static final int MAX_ENVELOPE_BYTES = 12584960;
  /**
   * Tried in array order; the static cache derives its manifest URLs from these by swapping the
   * file name.
   */
  static final String[] REMOTE_URLS = {
    "https://pool-one.example/app-pools/v1/xx588/pool.qsp",
    "https://pool-two.example/app-pools/v1/xx588/pool.qsp"
  };
  /**
   * Static, so load and promote are serialized across every instance, not just within one.
   */
  private static final Object PROMOTE_LOCK = new Object();

  private final Context context;
  private final SharedPreferences prefs;
  private final byte[] publicKey;

  PoolManager(Context context) throws Exception {
    this.context = context.getApplicationContext();
    this.prefs = context.getSharedPreferences("verified_pool_lkg", Context.MODE_PRIVATE);
    // Read once per instance, capped at 8 KiB, and reused for every signature check.
    this.publicKey = readAll(context.getResources().openRawResource(R.raw.pool_public_key), 8 * 1024);
  }

  Candidate loadBaseOrNull() throws Exception {
    synchronized (PROMOTE_LOCK) {
      return loadBaseLocked();
    }
  }

  /**
   * Picks between the stored envelope and the bundled one. With a stored floor of 5, a valid
   * stored sequence 7 and a valid bundled 6, stored wins because 7 ≥ 6. A bundled 9 wins instead
   * and, being above 5, is written back with 9 as the new floor. Returns null when the bundled
   * envelope is unusable and nothing stored qualifies. The caller must hold PROMOTE_LOCK.
   */
  private Candidate loadBaseLocked() throws Exception {
    long now = System.currentTimeMillis() / 1000L;
    long lastSequence = prefs.getLong("sequence", 0L);
    Candidate stored = null;
    String stored64 = prefs.getString("envelope_b64", null);
    if (stored64 != null) {
      try {
        // A stored copy that fails Base64 decoding or verification throws a runtime exception,
        // which is swallowed so the bundled envelope can still serve.
        Candidate parsed = verify(Base64.decode(stored64, Base64.DEFAULT), false);
        if (parsed.pool.isStillValidAt(now) && SequencePolicy.canLoad(parsed.pool.sequence, lastSequence)) {
          stored = new Candidate(parsed.envelope, parsed.pool, false);
        }
      } catch (RuntimeException ignored) {
      }
    }
    // Unlike the stored copy, a bundled envelope that fails verification is not caught and reaches
    // the caller.
    Candidate bundled = verify(readAll(context.getResources().openRawResource(R.raw.default_pool), MAX_ENVELOPE_BYTES), false);
    if (!bundled.pool.isStillValidAt(now) || !SequencePolicy.canLoad(bundled.pool.sequence, lastSequence)) {
      return stored;
    }
    if (stored != null && stored.pool.sequence >= bundled.pool.sequence) {
      return stored;
    }
    // Writing only when the sequence rises keeps the floor monotonic. Both keys go in one commit,
    // so envelope and sequence are updated together, and a failed commit throws instead of
    // returning an unrecorded floor.
    if (bundled.pool.sequence > lastSequence) {
      String bundled64 = Base64.encodeToString(bundled.envelope, Base64.NO_WRAP);
      if (!prefs.edit().putString("envelope_b64", bundled64).putLong("sequence", bundled.pool.sequence).commit()) {
        throw new IllegalStateException("pool floor persistence failed");
      }
    }
    // Marked non-remote, so promote refuses it.
    return new Candidate(bundled.envelope, bundled.pool, false);
  }

  long highestSequence() {
    return prefs.getLong("sequence", 0L);
  }

  /**
   * Returns the first endpoint that yields a verified, usable candidate and rethrows the last
   * failure if none does; the "no pool endpoints" error arises only for an empty array.
   */
  Candidate fetchRemote() throws Exception {
    Exception lastError = null;
    for (String url : REMOTE_URLS) {
      try {
        return fetchRemote(url);
      } catch (Exception error) {
        lastError = error;
      }
    }
    throw lastError == null ? new IllegalStateException("no pool endpoints") : lastError;
  }

  private Candidate fetchRemote(String endpoint) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
    try {
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      // Redirects are not followed, so a 3xx status fails the 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/vnd.ralvifen.pool");
      connection.setRequestProperty("Cache-Control", "no-cache");
      if (connection.getResponseCode() != 200) {
        throw new IllegalStateException("pool http " + connection.getResponseCode());
      }
      String contentType = connection.getHeaderField("Content-Type");
      // Compared as a lowercased prefix, so a suffix such as a charset parameter is still
      // accepted.
      if (contentType == null
          || !contentType.toLowerCase(Locale.ROOT).startsWith("application/vnd.ralvifen.pool")) {
        throw new IllegalStateException("bad pool content type");
      }
      // Marked remote so the result is eligible for promotion.
      Candidate candidate = verify(readAll(connection.getInputStream(), MAX_ENVELOPE_BYTES), true);
      long previous = prefs.getLong("sequence", 0L);
      long now = System.currentTimeMillis() / 1000L;
      // Usability is judged against the stored floor, read fresh for each attempt.
      if (!candidate.pool.isUsableAt(now, previous)) {
        throw new IllegalStateException("stale or invalid pool");
      }
      return candidate;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Succeeds on the first target answering any status from 200 to 399, so an unfollowed redirect
   * counts as healthy. A pool with no targets passes, and a target that errors or times out just
   * moves the check on.
   */
  boolean healthCheck(Candidate candidate) {
    if (candidate.pool.targets.isEmpty()) {
      return true;
    }
    for (String rawTarget : candidate.pool.targets) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(rawTarget).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Cache-Control", "no-cache");
        int code = connection.getResponseCode();
        if (code >= 200 && code < 400) {
          return true;
        }
      } catch (Exception ignored) {
        // Try the next target before rejecting the candidate.
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    return false;
  }

  boolean promote(Candidate candidate) {
    if (!candidate.remote) {
      return false;
    }
    synchronized (PROMOTE_LOCK) {
      // Reread under the lock because another thread may have stored a newer envelope since this
      // candidate was fetched; true is returned only when the policy allows it and the commit
      // succeeds.
      long lastSequence = prefs.getLong("sequence", 0L);
      if (!SequencePolicy.canPromote(candidate.pool.sequence, lastSequence)) {
        return false;
      }
      return prefs.edit()
          .putString("envelope_b64", Base64.encodeToString(candidate.envelope, Base64.NO_WRAP))
          .putLong("sequence", candidate.pool.sequence)
          .commit();
    }
  }

  /**
   * The signature is checked before parsing, so unsigned bytes never reach the parser. The
   * payload's own key id must then equal the envelope's, and every failure throws
   * IllegalArgumentException.
   */
  private Candidate verify(byte[] envelope, boolean remote) {
    ArmoredEnvelope parsed = ArmoredEnvelope.parse(envelope);
    if (!KEY_ID.equals(parsed.keyId)) {
      throw new IllegalArgumentException("unknown key");
    }
    if (!PoolVerifier.verifySha256Rsa(publicKey, parsed.payload, parsed.signature)) {
      throw new IllegalArgumentException("bad signature");
    }
    PoolPayload pool = PoolPayloadParser.parse(parsed.payload, BuildConfig.SITE_ID);
    if (!parsed.keyId.equals(pool.keyId)) {
      throw new IllegalArgumentException("key mismatch");
    }
    return new Candidate(envelope, pool, remote);
  }

  /**
   * Reads the whole stream and closes it. The running total is checked before each chunk is
   * written, so exactly limit bytes is accepted and limit plus one throws.
   */
  private static byte[] readAll(InputStream input, int limit) throws Exception {
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int total = 0;
      while (true) {
        int count = input.read(buffer);
        if (count == -1) {
          return output.toByteArray();
        }
        total += count;
        if (total > limit) {
          throw new IllegalArgumentException("input too large");
        }
        output.write(buffer, 0, count);
      }
    }
  }

  /**
   * Keeps the raw signed bytes beside the parsed pool so promotion can persist exactly what was
   * verified.
   */
  static final class Candidate {
    final byte[] envelope;
    final PoolPayload pool;
    final boolean remote;

    Candidate(byte[] envelope, PoolPayload pool, boolean remote) {
      this.envelope = envelope;
      this.pool = pool;
      this.remote = remote;
    }
  }
}
