/*
 * Keeps a small text file, install.journal, under the given root to record a model swap. The first
 * line holds the previous variant, followed by the new variant's id, model version, manifest
 * version, size and SHA-256. write replaces the file and syncs it before closing, and clear
 * deletes it. read returns null when the file is absent, an Entry with a descriptor when there are
 * at least six lines, and one without a descriptor otherwise. I/O and format errors all become a
 * ModelStore.StoreException with ERR_INSTALL_FAILED.
 */
package com.dorbedor.mvp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Journal durable del swap de modelo: la variante anterior y el descriptor
 * de la nueva, una linea por campo.
 */
final class ModelInstallJournal {
  private static final String NAME = "install.journal";

  private ModelInstallJournal() {}

  static final class Entry {
    final String oldVariant;
    final String newVariant;
    /**
     * Null when the journal holds fewer than six lines.
     */
    final ModelStore.InstallDescriptor next;

    Entry(String oldVariant, String newVariant, ModelStore.InstallDescriptor next) {
      this.oldVariant = oldVariant;
      this.newVariant = newVariant;
      this.next = next;
    }
  }

  /**
   * The whole file is read into memory. Split with -1 keeps trailing empty strings, so the six
   * newline-terminated fields written by write yield seven elements. The old-variant line is not
   * validated and may be empty.
   */
  static Entry read(File root) {
    File journal = new File(root, NAME);
    if (!journal.isFile()) return null;
    try (FileInputStream input = new FileInputStream(journal)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      int read;
      while ((read = input.read(buffer)) > 0) bytes.write(buffer, 0, read);
      String[] lines = new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\\n", -1);
      if (lines.length < 2) throw new IllegalArgumentException("journal incompleto");
      // The new variant must be 1 to 64 letters, digits, underscores or hyphens.
      if (!lines[1].matches("[A-Za-z0-9_-]{1,64}"))
        throw new IllegalArgumentException("variante nueva invalida");
      return new Entry(lines[0], lines[1], lines.length >= 6 ? descriptor(lines) : null);
    } catch (Exception error) {
      throw new ModelStore.StoreException(ModelStore.ERR_INSTALL_FAILED, "journal de instalacion ilegible");
    }
  }

  static void write(File root, String oldVariant, ModelStore.InstallDescriptor next) {
    File journal = new File(root, NAME);
    // append false replaces any earlier journal instead of adding to it.
    try (FileOutputStream output = new FileOutputStream(journal, false)) {
      String body = oldVariant + "\n" + next.variantId + "\n" + next.modelVersion + "\n" +
        next.manifestVersion + "\n" + next.sizeBytes + "\n" + next.sha256 + "\n";
      output.write(body.getBytes(StandardCharsets.UTF_8));
      output.getFD().sync(); // fuerza el journal a disco antes de cerrar
    } catch (Exception error) {
      throw new ModelStore.StoreException(ModelStore.ERR_INSTALL_FAILED, "no se pudo persistir el journal");
    }
  }

  static void clear(File root) {
    File journal = new File(root, NAME);
    // A missing journal is not an error; only a failed delete throws.
    if (journal.exists() && !journal.delete())
      throw new ModelStore.StoreException(ModelStore.ERR_INSTALL_FAILED, "no se pudo borrar el journal");
  }

  private static ModelStore.InstallDescriptor descriptor(String[] lines) {
    String variantId = lines[1];
    String modelVersion = lines[2];
    int manifestVersion = Integer.parseInt(lines[3]);
    long sizeBytes = Long.parseLong(lines[4]);
    String sha256 = lines[5];
    // The manifest version and size must be at least 1, and sha256 must be exactly 64 lowercase
    // hex characters, so an uppercase digest is rejected here.
    if (!variantId.matches("[A-Za-z0-9_-]{1,64}") || !modelVersion.matches("[A-Za-z0-9._+-]{1,64}") ||
      manifestVersion < 1 || sizeBytes < 1 || !sha256.matches("[0-9a-f]{64}"))
      throw new IllegalArgumentException("descriptor fuera de dominio");
    return new ModelStore.InstallDescriptor(variantId, modelVersion, manifestVersion, sizeBytes, sha256);
  }
}
