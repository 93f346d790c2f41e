/*
 * Validates the page's draft and builds the manifest bytes plus a map from SHA-256 to a readable
 * file source. The draft is parsed strictly and must be version 1 with only known keys and a real
 * createdAt. Entries are then walked by domain in the order areas, nodocrop, media. Each entry is
 * counted against one BundleLimits instance and resolved through the FileLocator. An absent file
 * lands in missing; a present one is hashed and listed with its hash and size. The manifest is
 * assembled by string concatenation with LanJson.quote, then size-checked, and the Plan carries it
 * with the sources for sending.
 */
package com.dorbedor.mvp.lansync.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Convierte el borrador de la página en el manifiesto que recibe el escritorio.
 *
 * <p>Borrador ({@code draft.json}): {@code {"v":1, "createdAt":"yyyy-MM-ddTHH:mm:ss",
 * "areas":[{"path"}], "nodocrop":[{"path"}], "media":[{"mediaId","path"}]}}, rutas relativas a la
 * raíz de datos; las listas son opcionales y cada dominio sólo vale si se declaró al emparejar.
 *
 * <p>Manifiesto: {@code {"v":1, "createdAt", "domains":{...}, "files":[{"kind","path",
 * "mediaId"?, "sha256","size"}], "missing":[{"kind","path","mediaId"?}]}}. Un fichero que no
 * existe va a {@code missing}; los que existen se hashean y cuentan contra {@link BundleLimits}.
 */
public final class BundlePlanner {

    /** Los dominios declarados al emparejar. */
    public static final class Declared {
        /**
         * A null schema means the domain was not declared at pairing; its list must then be absent
         * or empty.
         */
        final Integer areasSchema;
        final Integer nodocropSchema;
        final String nodocropLib;

        public Declared(Integer areasSchema, Integer nodocropSchema, String nodocropLib) {
            this.areasSchema = areasSchema;
            this.nodocropSchema = nodocropSchema;
            this.nodocropLib = nodocropLib;
        }
    }

    /** Dónde están los ficheros: la carpeta de la sesión y la raíz de datos. */
    public interface FileLocator {
        File sessionFile(String name) throws LanSyncException;

        File dataFile(String relativePath) throws LanSyncException;
    }

    public static final class Plan {
        /** Ficheros que van en el manifiesto. */
        public final int files;
        /** Entradas del borrador cuyo fichero no existe. */
        public final int missing;
        final byte[] manifest;
        /**
         * Keyed by content hash, so two entries with identical bytes share one key and the later
         * put wins. The files count still counts both entries.
         */
        final Map<String, LanClient.FileSource> sourcesByHash;

        Plan(int files, int missing, byte[] manifest, Map<String, LanClient.FileSource> sourcesByHash) {
            this.files = files;
            this.missing = missing;
            this.manifest = manifest;
            this.sourcesByHash = sourcesByHash;
        }
    }

    private BundlePlanner() {
    }

    public static Plan plan(byte[] draft, Declared declared, FileLocator locator,
                            FileHasher.Cancellation cancellation) throws LanSyncException {
        Map<String, Object> root;
        try {
            // A parse failure and a JSON value that is not an object both end as null and get the
            // same error.
            root = Fields.object(StrictJson.parse(new String(draft, StandardCharsets.UTF_8)));
        } catch (StrictJson.ParseException e) {
            root = null;
        }
        // Fields.integer accepts only a Long between 1 and 1, so any other value of v fails.
        if (root == null || Fields.integer(root.get("v"), 1L, 1L) == null) {
            throw bad("el borrador no es un objeto de la versión 1");
        }
        for (String key : root.keySet()) {
            // String.matches needs the whole key to match, so only these five exact names pass.
            if (!key.matches("v|createdAt|areas|nodocrop|media")) throw bad("campo desconocido: " + key);
        }
        String createdAt = Fields.string(root.get("createdAt"));
        // The pattern checks only the shape; whether the date exists is left to
        // BundleLimits.isRealDate.
        if (createdAt == null || !createdAt.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}")
                || !BundleLimits.isRealDate(createdAt)) {
            throw bad("createdAt no es una fecha real");
        }
        BundleLimits limits = new BundleLimits();
        StringBuilder files = new StringBuilder();
        StringBuilder missing = new StringBuilder();
        Map<String, LanClient.FileSource> sources = new LinkedHashMap<>();
        int[] counts = new int[2];
        // Each pair is the draft key and the allowed domain name. It is null when undeclared, and
        // media is always allowed.
        String[][] kinds = {
                {"areas", declared.areasSchema == null ? null : "areas"},
                {"nodocrop", declared.nodocropSchema == null ? null : "nodocrop"},
                {"media", "media"}};
        for (String[] kind : kinds) {
            Object raw = root.get(kind[0]);
            if (raw == null) continue;
            if (!(raw instanceof List)) throw bad(kind[0] + " no es una lista");
            // An undeclared domain is accepted only as an empty list.
            if (kind[1] == null && !((List<?>) raw).isEmpty()) {
                throw bad("el dominio " + kind[0] + " no se declaró al emparejar");
            }
            for (Object item : (List<?>) raw) {
                // Counted before the entry is validated, so every item counts toward the entry
                // limit.
                limits.entry();
                Map<String, Object> entry = Fields.object(item);
                String path = entry == null ? null : Fields.string(entry.get("path"));
                String mediaId = entry == null ? null : Fields.string(entry.get("mediaId"));
                boolean media = "media".equals(kind[0]);
                // Media entries need exactly path and mediaId, with mediaId 1 to 64 UTF-16 units
                // and no control characters. Other entries need exactly path. A non-object item
                // yields a null path and fails here.
                if (path == null || (media ? !Fields.isDisplayText(mediaId, 64)
                        || !Fields.hasExactKeys(entry, "path", "mediaId")
                        : !Fields.hasExactKeys(entry, "path"))) {
                    throw bad("entrada inválida en " + kind[0]);
                }
                limits.path(path);
                if (media) limits.mediaId(mediaId);
                // The shared prefix of both lists. It is closed with '}' for missing, or extended
                // with sha256 and size for files.
                String head = "{\"kind\":" + LanJson.quote(kind[0]) + ",\"path\":" + LanJson.quote(path)
                        + (media ? ",\"mediaId\":" + LanJson.quote(mediaId) : "");
                // The locator throws BAD_BUNDLE for a path that leaves the data root, so nothing
                // outside it is stat-ed or hashed.
                File file = locator.dataFile(path);
                // A directory also fails isFile and is listed as missing.
                if (!file.isFile()) {
                    missing.append(missing.length() > 0 ? "," : "").append(head).append('}');
                    counts[1]++;
                    continue;
                }
                long limit = media ? BundleLimits.MAX_MEDIA
                        : "areas".equals(kind[0]) ? BundleLimits.MAX_AREAS_DATA : BundleLimits.MAX_NODOCROP_DATA;
                // The length before hashing is what limits.file checks first.
                long before = file.length();
                limits.file(before, limit);
                FileHasher.Hashed hashed = FileHasher.hash(file, cancellation);
                // A file that grew while it was hashed is measured again at its new size.
                if (hashed.size > before) limits.measured(before, hashed.size, limit);
                // The source is built with the hashed size, the byte count actually digested, not
                // the earlier length.
                sources.put(hashed.sha256, source(file, hashed.size));
                files.append(files.length() > 0 ? "," : "").append(head)
                        .append(",\"sha256\":\"").append(hashed.sha256).append("\",\"size\":").append(hashed.size).append('}');
                counts[0]++;
            }
        }
        // Only declared domains appear. For example, areasSchema 2 with nodocrop undeclared gives
        // "areas":{"schema":2}.
        StringBuilder domains = new StringBuilder();
        if (declared.areasSchema != null) {
            domains.append("\"areas\":{\"schema\":").append(declared.areasSchema).append('}');
        }
        if (declared.nodocropSchema != null) {
            domains.append(domains.length() > 0 ? "," : "").append("\"nodocrop\":{\"schema\":")
                    .append(declared.nodocropSchema).append(",\"lib\":").append(LanJson.quote(declared.nodocropLib)).append('}');
        }
        byte[] manifest = ("{\"v\":1,\"createdAt\":" + LanJson.quote(createdAt) + ",\"domains\":{" + domains
                + "},\"files\":[" + files + "],\"missing\":[" + missing + "]}").getBytes(StandardCharsets.UTF_8);
        // Checked on the finished bytes, since the generated manifest differs in size from the
        // draft.
        BundleLimits.manifest(manifest);
        return new Plan(counts[0], counts[1], manifest, sources);
    }

    /**
     * Each open() makes a new stream on the file, while size() stays fixed at the hashed size.
     */
    private static LanClient.FileSource source(File file, long size) {
        return new LanClient.FileSource() {
            @Override
            public long size() {
                return size;
            }

            @Override
            public InputStream open() throws IOException {
                return new FileInputStream(file);
            }
        };
    }

    /**
     * Returns the exception so call sites read "throw bad(...)".
     */
    private static LanSyncException bad(String why) {
        return new LanSyncException(LanSyncException.BAD_BUNDLE, why);
    }
}
