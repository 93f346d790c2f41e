package com.dorbedor.mvp;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Resuelve solicitudes {@code /nodox-modules/<slug>/<relpath>} al fichero correspondiente del
 * módulo cargado desde el almacén local. Toda lectura queda confinada a la carpeta
 * {@code active} del módulo (guarda contra path traversal); lo que no resuelve devuelve
 * {@code null}.
 */
final class NodoxModulePathResolver {

    static final String PREFIX = "/nodox-modules/";

    private static final Pattern SLUG = Pattern.compile("[a-z0-9-]{1,128}");
    private static final Pattern SAFE_RELATIVE = Pattern.compile("[a-zA-Z0-9._/-]{1,256}");

    private final ModuleStore store;

    NodoxModulePathResolver(ModuleStore store) {
        this.store = store;
    }

    /**
     * @param urlPath path de la URL, con barra inicial
     * @return fichero resuelto o {@code null}
     */
    File resolve(String urlPath) {
        if (urlPath == null || !urlPath.startsWith(PREFIX)) {
            return null;
        }
        String rest = urlPath.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        // slash == 0 means an empty slug ("/nodox-modules//a.js"), and -1 means there is no slash
        // at all. A trailing slash leaves an empty relpath. All three are rejected.
        if (slash <= 0 || slash == rest.length() - 1) {
            return null; // Falta el slug o el relpath
        }
        String slug = rest.substring(0, slash);
        String relative = rest.substring(slash + 1);
        // This is the same pattern as ModuleStore's slug check, so activeDir below never throws
        // for a slug that passes here.
        if (!SLUG.matcher(slug).matches()) {
            return null;
        }
        if (!SAFE_RELATIVE.matcher(relative).matches()
                || relative.startsWith("/")
                || relative.contains("..")) {
            return null;
        }
        File root = store.activeDir(slug);
        File target = new File(root, relative);
        try {
            String rootCanonical = root.getCanonicalPath();
            String targetCanonical = target.getCanonicalPath();
            // Canonical paths follow symlinks, and the separator suffix keeps a sibling such as
            // "active2" from matching. The target may still be a directory; for example, "."
            // resolves to root itself.
            if (!targetCanonical.equals(rootCanonical)
                    && !targetCanonical.startsWith(rootCanonical + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return target;
    }
}
