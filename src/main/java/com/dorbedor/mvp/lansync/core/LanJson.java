/*
 * Builds the pairing request body as JSON text by plain string concatenation, passing every string
 * value through quote so it stays valid JSON. The domains object gets an areas entry, a nodocrop
 * entry, both or neither, depending on which schema numbers in the request are non-null; the
 * schema numbers are written unquoted.
 */
package com.dorbedor.mvp.lansync.core;

import java.util.Locale;

/**
 * Hand-written JSON for the pairing request body.
 */
final class LanJson {

    private LanJson() {
    }

    /**
     * Quotes a string as JSON. Quotes, backslashes and control characters are escaped;
     * everything else passes through verbatim.
     */
    static String quote(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int index = 0; index < value.length(); index += 1) {
            char character = value.charAt(index);
            if (character == '"' || character == '\\') {
                out.append('\\').append(character);
            } else if (character < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
            } else {
                out.append(character);
            }
        }
        return out.append('"').toString();
    }

    static String pairBody(String secret, LanClient.PairRequest request) {
        StringBuilder domains = new StringBuilder();
        if (request.areasSchema != null) {
            domains.append("\"areas\":{\"schema\":").append(request.areasSchema)
                .append(",\"proof\":").append(quote(request.areasProof)).append('}');
        }
        if (request.nodocropSchema != null) {
            // The comma is written only when an areas entry came first, so a nodocrop-only request
            // gives {"nodocrop":{...}} with no leading comma.
            domains.append(domains.length() > 0 ? "," : "")
                .append("\"nodocrop\":{\"schema\":").append(request.nodocropSchema)
                .append(",\"lib\":").append(quote(request.nodocropLib)).append('}');
        }
        return "{\"v\":1"
            + ",\"secret\":" + quote(secret)
            + ",\"nonceC\":" + quote(Base64Url.encode(request.nonceC))
            + ",\"device\":" + quote(request.device)
            + ",\"app\":" + quote(request.app)
            + ",\"domains\":{" + domains + "}}";
    }
}
