/*
 * Splits the text form of a signed envelope into its key id and the decoded payload and signature
 * bytes. parse drops blank lines, trims the rest and demands the fixed five-line order, and field
 * strips each line's label. Any fault in the shape ends in IllegalArgumentException.
 */
package com.ralvifen.shell.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The signed text envelope shared by pools and static manifests:
 *
 * <pre>
 * -----BEGIN SIGNED ENVELOPE-----
 * key-id: ...
 * payload: base64
 * signature: base64
 * -----END SIGNED ENVELOPE-----
 * </pre>
 *
 * Parsing checks only the shape; the caller checks the key id and the signature.
 */
public final class ArmoredEnvelope {
  private static final String BEGIN = "-----BEGIN SIGNED ENVELOPE-----";
  private static final String END = "-----END SIGNED ENVELOPE-----";

  public final String keyId;
  public final byte[] payload;
  public final byte[] signature;

  private ArmoredEnvelope(String keyId, byte[] payload, byte[] signature) {
    this.keyId = keyId;
    this.payload = payload;
    this.signature = signature;
  }

  public static ArmoredEnvelope parse(byte[] bytes) {
    List<String> lines = new ArrayList<>();
    for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
      if (!line.trim().isEmpty()) {
        lines.add(line.trim());
      }
    }
    // Exactly five non-blank lines are required, so an extra field or a second envelope in the
    // same bytes is refused rather than ignored.
    if (lines.size() != 5 || !BEGIN.equals(lines.get(0)) || !END.equals(lines.get(4))) {
      throw new IllegalArgumentException("malformed envelope");
    }
    // The strict decoder throws IllegalArgumentException on anything that is not base64.
    Base64.Decoder decoder = Base64.getDecoder();
    return new ArmoredEnvelope(field(lines.get(1), "key-id"), decoder.decode(field(lines.get(2), "payload")),
        decoder.decode(field(lines.get(3), "signature")));
  }

  private static String field(String line, String name) {
    if (!line.startsWith(name + ":")) {
      throw new IllegalArgumentException("missing " + name);
    }
    // For "key-id: k1" with name "key-id", this skips the label and the colon and then trims,
    // giving "k1"; an empty value gives the empty string.
    return line.substring(name.length() + 1).trim();
  }
}
