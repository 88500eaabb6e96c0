/*
 * Tests for the signed-envelope pipeline against the bundled public key, using envelopes that
 * PoolPublisher signs with the matching private key. ArmoredEnvelope splits the armor into key id,
 * payload and signature. PoolVerifier checks the SHA256withRSA signature, and PoolPayloadParser
 * reads the name=value lines for the expected site. StaticManifest.verify combines those steps for
 * resource manifests and checks each resource line. The tests cover sequence and expiry
 * boundaries, tampering, a wrong key id or site, and malformed input.
 */
package com.ralvifen.shell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvifen.shell.stubs.PoolPublisher;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

public class SignedEnvelopeTest {
  private static final String KEY_ID = PoolPublisher.KEY_ID;
  /**
   * Every payload starts with this header: sequence 3 and expires 2000000000. The tests append
   * targets, origins or resource lines to it.
   */
  private static final String HEADER = "site=xx588\nkey-id=" + KEY_ID + "\nsequence=3\nexpires=2000000000\n";
  /**
   * A 64-hex-digit digest used both as a resource's sha256 field and as the last segment of its
   * object URL.
   */
  private static final String SHA = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

  private static byte[] key() throws Exception {
    // The path is relative to the working directory, so the tests must run from the project root.
    return Files.readAllBytes(Path.of("src/main/res/raw/pool_public_key"));
  }

  private static PoolPayload pool(String payload) {
    // The expected site is xx588, and a payload naming any other site throws.
    return PoolPayloadParser.parse(payload.getBytes(StandardCharsets.UTF_8), "xx588");
  }

  private static StaticManifest manifest(byte[] envelope, String keyId) throws Exception {
    return StaticManifest.verify(envelope, key(), "xx588", keyId);
  }

  @Test
  public void signedPoolVerifiesAndParsesAndATamperedOneDoesNot() throws Exception {
    ArmoredEnvelope envelope = ArmoredEnvelope.parse(PoolPublisher.envelope(HEADER
        + "target=https://a.example:2501/\ntarget=https://b.example:2502/\norigin=https://a.example:2501\n"));
    assertEquals(KEY_ID, envelope.keyId);
    // The signature covers the decoded payload bytes, not the armored text.
    assertTrue(PoolVerifier.verifySha256Rsa(key(), envelope.payload, envelope.signature));
    PoolPayload pool = PoolPayloadParser.parse(envelope.payload, "xx588");
    assertEquals(List.of("https://a.example:2501/", "https://b.example:2502/"), pool.targets);
    assertEquals(List.of("https://a.example:2501"), pool.allowedOrigins);
    // At 1999999999 the pool is before its expiry and its sequence 3 meets a floor of 3. A floor
    // of 4 refuses it because 3 < 4.
    assertTrue(pool.isUsableAt(1999999999L, 3));
    assertFalse(pool.isUsableAt(1999999999L, 4));
    // The expiry is exclusive: at exactly the expires value the pool is no longer valid.
    assertFalse(pool.isStillValidAt(2000000000L));

    // Flipping the low bit of the first payload byte is enough to break the signature.
    envelope.payload[0] ^= 1;
    assertFalse(PoolVerifier.verifySha256Rsa(key(), envelope.payload, envelope.signature));
    // Key bytes that cannot be parsed make verification return false rather than throw.
    assertFalse(PoolVerifier.verifySha256Rsa(new byte[] {1, 2, 3}, envelope.payload, envelope.signature));
  }

  @Test
  public void malformedEnvelopesAndPoolsAreRefused() {
    // The armor has no END line.
    assertThrows(IllegalArgumentException.class, () -> ArmoredEnvelope.parse(
        "-----BEGIN SIGNED ENVELOPE-----\nkey-id: k\npayload: AA==\nsignature: AA==\n".getBytes(StandardCharsets.UTF_8)));
    // The payload is not valid base64.
    assertThrows(IllegalArgumentException.class, () -> ArmoredEnvelope.parse(("-----BEGIN SIGNED ENVELOPE-----\n"
        + "key-id: k\npayload: not base64!\nsignature: AA==\n-----END SIGNED ENVELOPE-----\n").getBytes(StandardCharsets.UTF_8)));
    // In order: a wrong site, a missing expires, a non-numeric sequence, a repeated site line, an
    // http target, and a line without '='.
    assertThrows(IllegalArgumentException.class, () -> pool(HEADER.replace("xx588", "yy999")));
    assertThrows(IllegalArgumentException.class, () -> pool(HEADER.replace("expires=2000000000\n", "")));
    assertThrows(IllegalArgumentException.class, () -> pool(HEADER.replace("sequence=3", "sequence=three")));
    assertThrows(IllegalArgumentException.class, () -> pool(HEADER + "site=xx588\n"));
    assertThrows(IllegalArgumentException.class, () -> pool(HEADER + "target=http://a.example:2501/\n"));
    assertThrows(IllegalArgumentException.class, () -> pool(HEADER + "no equals sign\n"));
  }

  @Test
  public void staticManifestIsVerifiedLikeAPoolAndChecksItsResources() throws Exception {
    // A resource line holds, separated by spaces: the page URL, its sha256, its size in bytes, its
    // content type, and the URL of the object to fetch.
    String resource = "resource=https://a.example:2501/app.js " + SHA + " 4 text/javascript https://pool-one.example/o/" + SHA + "\n";
    StaticManifest manifest = manifest(PoolPublisher.envelope(HEADER + resource), KEY_ID);
    StaticManifest.Resource item = manifest.resources.get("https://a.example:2501/app.js");
    assertEquals(SHA, item.sha256);
    assertEquals(4, item.size);
    assertEquals("https://pool-one.example/o/" + SHA, item.url);
    assertEquals(3L, manifest.sequence);
    assertTrue(manifest.validAt(1999999999L));
    // The manifest's expiry is exclusive in the same way as the pool's.
    assertFalse(manifest.validAt(2000000000L));

    byte[] signed = PoolPublisher.envelope(HEADER + resource);
    // Only the armor's key-id line is changed and the payload is still validly signed, so the
    // refusal comes from the key id alone.
    byte[] foreign = new String(signed, StandardCharsets.UTF_8).replace("key-id: " + KEY_ID, "key-id: other")
        .getBytes(StandardCharsets.UTF_8);
    assertThrows(IllegalArgumentException.class, () -> manifest(foreign, KEY_ID));
    // Same valid envelope, but the caller expects a different key id.
    assertThrows(IllegalArgumentException.class, () -> manifest(signed, "other"));
    Base64.Encoder base64 = Base64.getEncoder();
    // This swaps in a different payload (sequence 9) and keeps the old signature, so the signature
    // check fails.
    byte[] tampered = new String(signed, StandardCharsets.UTF_8)
        .replace(base64.encodeToString((HEADER + resource).getBytes(StandardCharsets.UTF_8)),
            base64.encodeToString((HEADER.replace("sequence=3", "sequence=9") + resource).getBytes(StandardCharsets.UTF_8)))
        .getBytes(StandardCharsets.UTF_8);
    assertThrows(IllegalArgumentException.class, () -> manifest(tampered, KEY_ID));
    // This is validly signed, but the payload's key-id disagrees with the armor and the expected
    // id.
    assertThrows(IllegalArgumentException.class, () -> manifest(
        PoolPublisher.envelope(HEADER.replace("key-id=" + KEY_ID, "key-id=other") + resource), KEY_ID));
    assertThrows(IllegalArgumentException.class, () -> manifest(
        PoolPublisher.envelope(HEADER.replace("xx588", "yy999") + resource), KEY_ID));
    // A digest replaced with path-like text is refused.
    assertThrows(IllegalArgumentException.class, () -> manifest(
        PoolPublisher.envelope(HEADER + resource.replace(SHA + " 4", "../../shared_prefs 4")), KEY_ID));
    // A negative size is refused.
    assertThrows(IllegalArgumentException.class, () -> manifest(
        PoolPublisher.envelope(HEADER + resource.replace(" 4 ", " -1 ")), KEY_ID));
  }
}
