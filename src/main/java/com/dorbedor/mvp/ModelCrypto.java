/*
 * Provides the ModelVerifier platform hooks on Android: Base64 decoding in two alphabets and
 * SHA-256 as hex. It also hashes whole files by streaming them. Both hash paths share hex, which
 * gives lowercase text with two digits per byte.
 */
package com.dorbedor.mvp;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Hex, SHA-256 y Base64 nativos para el verificador.
 */
final class ModelCrypto {
  private ModelCrypto() {}

  static ModelVerifier.Platform androidPlatform() {
    return new ModelVerifier.Platform() {
      @Override
      public byte[] base64UrlDecode(String value) {
        // URL-safe alphabet, with no padding expected and no line breaks.
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      }

      @Override
      public byte[] base64Decode(String value) {
        // Standard Base64 alphabet.
        return Base64.decode(value, Base64.DEFAULT);
      }

      @Override
      public String sha256Hex(byte[] bytes) {
        try {
          return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception error) {
          // The checked lookup failure is rethrown unchecked because the interface method declares
          // no exceptions.
          throw new IllegalStateException("SHA-256 no disponible", error);
        }
      }
    };
  }

  static String sha256File(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(file)) {
      // The file is read in 64 KiB chunks, so it is never held in memory whole.
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    // %02x prints a negative byte as its unsigned value, so -1 becomes ff, and each byte always
    // yields two characters.
    for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value));
    return out.toString();
  }
}
