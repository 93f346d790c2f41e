package com.dorbedor.mvp;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Recolecta el par meta.json + sala.glb que Godot deja en el directorio que
 * le pasa el Activity como overviewOutPath: cacheDir/godot_overview_out.
 *
 * Completamente best-effort y aislado del transform: cualquier ausencia,
 * tamaño excedido o fallo de I/O se omite o devuelve null.
 */
final class GodotOverviewExport {

    static final String DIR_NAME = "godot_overview_out";
    private static final String META_NAME = "meta.json";
    private static final String GLB_NAME = "sala.glb";
    // Salvaguarda: un manifest sobredimensionado se trata como ausente.
    private static final long MAX_META_BYTES = 1024 * 1024;

    private GodotOverviewExport() {}

    /**
     * Deja el directorio limpio (sin residuos de una corrida previa) y lo
     * retorna para pasarlo por el intent; null si no se pudo preparar.
     */
    static File prepare(File cacheDir) {
        File dir = new File(cacheDir, DIR_NAME);
        deleteRecursively(dir);
        // mkdirs returns false if the directory survived deletion. No path is then passed, so
        // Godot never writes into a directory holding leftovers.
        return dir.mkdirs() ? dir : null;
    }

    /**
     * Payload `overview` para el cliente, o null si Godot no produjo el meta.
     * Se invoca en cada retorno.
     */
    static JSObject collect(File cacheDir) {
        File dir = new File(cacheDir, DIR_NAME);
        File meta = new File(dir, META_NAME);
        // Without the meta file the result is null, even if a GLB is present.
        if (!meta.isFile()) return null; // no se produjo el manifest
        JSObject result = new JSObject();
        String metaJson = readMeta(meta);
        // If the meta file is oversized or unreadable, metaJson is left out but an object is still
        // returned.
        if (metaJson != null) result.put("metaJson", metaJson);
        // El GLB solo se reporta si existe y se pudo hashear.
        File glb = new File(dir, GLB_NAME);
        String glbSha = glb.isFile() ? sha256Hex(glb) : null;
        if (glbSha != null) {
            // The path is relative to cacheDir, not absolute.
            result.put("glbPath", DIR_NAME + "/" + GLB_NAME);
            result.put("glbBytes", glb.length());
            result.put("glbSha256", glbSha);
        }
        return result;
    }

    private static String readMeta(File meta) {
        if (meta.length() > MAX_META_BYTES) {
            return null;
        }
        try (InputStream input = new FileInputStream(meta)) {
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                collected.write(buffer, 0, read);
            }
            return new String(collected.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception readError) {
            return null;
        }
    }

    /** Hash SHA-256 del archivo en hex minúscula; null si falla (best-effort). */
    private static String sha256Hex(File file) {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
            // dos dígitos por byte, conservando los ceros iniciales
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) {
                // The mask is needed because >> sign-extends. For b = (byte) 0xFF, (b >> 4) & 0xF
                // = 15 gives 'f', and b & 0xF gives 'f'.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception hashError) {
            return null;
        }
    }

    private static void deleteRecursively(File entry) {
        // listFiles returns null for a plain file or a missing path, so those are deleted
        // directly. Delete failures are ignored.
        File[] children = entry.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        entry.delete();
    }
}
