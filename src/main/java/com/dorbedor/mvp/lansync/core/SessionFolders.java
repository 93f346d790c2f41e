package com.dorbedor.mvp.lansync.core;

import java.io.File;
import java.security.SecureRandom;

/** Las carpetas de sesión bajo la caché: una por oferta, nombrada con su id. */
public final class SessionFolders {
    private final File root;

    public SessionFolders(File root) {
        this.root = root;
    }

    /** 16 bytes aleatorios en 32 hex minúsculas. */
    public static String newId(SecureRandom random) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Hex.encode(bytes);
    }

    /** La carpeta de la sesión; un id que no es de {@link #newId} no nombra ninguna. */
    public File folderFor(String id) {
        if (id == null || !id.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("id de sesión inválido");
        }
        return new File(root, id);
    }

    public void remove(String id) {
        delete(folderFor(id));
    }

    public void removeAll() {
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) delete(child);
    }

    private static void delete(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
