package com.dorbedor.mvp;

/** Formatea la llave pública del catálogo como base64 DER para el Activity. */
final class GodotCatalogArgs {

    private GodotCatalogArgs() {}

    static String keyBase64(String catalogKey) {
        if (catalogKey == null) return "";
        // Removes the PEM BEGIN/END lines and all whitespace. A null key yields an empty string.
        return catalogKey.replaceAll(
            "-----(BEGIN|END) PUBLIC KEY-----|\\s",
            ""
        );
    }
}
