/*
 * Turns verified payload bytes into a PoolPayload. fields groups every name=value line by name and
 * checks the site first. single, number and all then read one value, a non-negative long or the
 * whole list, and StaticManifest reuses the same helpers. Every fault surfaces as
 * IllegalArgumentException.
 */
package com.ralvifen.shell.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a verified pool payload: "name=value" lines with site, key-id, sequence and expires once
 * each, and any number of target and origin lines, kept in their order.
 */
public final class PoolPayloadParser {
  private PoolPayloadParser() {
  }

  public static PoolPayload parse(byte[] payload, String siteId) {
    Map<String, List<String>> fields = fields(payload, siteId);
    List<String> targets = all(fields, "target");
    // Only the targets must be https. Origins are kept as given, and a non-https origin never
    // matches in EndpointPolicy. An empty target list passes.
    for (String target : targets) {
      if (EndpointPolicy.httpsUri(target) == null) {
        throw new IllegalArgumentException("target is not https");
      }
    }
    return new PoolPayload(single(fields, "key-id"), number(fields, "sequence"), number(fields, "expires"),
        targets, all(fields, "origin"));
  }

  /**
   * The lines by name, once the site matches. Callers read key-id, sequence and expires through
   * single and number, which refuse them when missing or malformed.
   */
  static Map<String, List<String>> fields(byte[] payload, String siteId) {
    Map<String, List<String>> fields = new HashMap<>();
    for (String line : new String(payload, StandardCharsets.UTF_8).split("\r?\n")) {
      if (line.isBlank()) {
        continue;
      }
      // Only the first '=' splits, so a value may contain more '='. A line with no '=', or one
      // that starts with '=', is refused.
      int equals = line.indexOf('=');
      if (equals <= 0) {
        throw new IllegalArgumentException("malformed line");
      }
      // Names and values are trimmed, so " target = x " files x under target; repeated names
      // append in file order.
      fields.computeIfAbsent(line.substring(0, equals).trim(), name -> new ArrayList<>())
          .add(line.substring(equals + 1).trim());
    }
    if (!siteId.equals(single(fields, "site"))) {
      throw new IllegalArgumentException("wrong site");
    }
    return fields;
  }

  static String single(Map<String, List<String>> fields, String name) {
    List<String> values = fields.get(name);
    if (values == null || values.size() != 1 || values.get(0).isEmpty()) {
      throw new IllegalArgumentException("missing or repeated " + name);
    }
    return values.get(0);
  }

  /** NumberFormatException is an IllegalArgumentException, so a bad number is refused like the rest. */
  static long number(Map<String, List<String>> fields, String name) {
    // A value beyond the long range fails to parse, and "-1" parses but is refused below.
    long value = Long.parseLong(single(fields, name));
    if (value < 0) {
      throw new IllegalArgumentException("negative " + name);
    }
    return value;
  }

  static List<String> all(Map<String, List<String>> fields, String name) {
    // Returns the list held in the map when the name is present, else an empty immutable list.
    return fields.getOrDefault(name, List.of());
  }
}
