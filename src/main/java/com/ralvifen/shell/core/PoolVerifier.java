/*
 * Checks an RSA signature over pool or manifest payload bytes with the standard Java security API,
 * folding every failure into false.
 */
package com.ralvifen.shell.core;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class PoolVerifier {
  private PoolVerifier() {
  }

  /** SHA256withRSA over the payload; a bad key or malformed signature is a failed check, not an error. */
  public static boolean verifySha256Rsa(byte[] publicKeyDer, byte[] payload, byte[] signature) {
    try {
      // The key must be DER-encoded X.509 SubjectPublicKeyInfo; other bytes raise
      // InvalidKeySpecException, which is a GeneralSecurityException, so the check returns false.
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyDer));
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(key);
      verifier.update(payload);
      return verifier.verify(signature);
    } catch (GeneralSecurityException | IllegalArgumentException invalid) {
      return false;
    }
  }
}
