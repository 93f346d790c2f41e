package com.dorbedor.mvp.lansync.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON estricto del protocolo: objetos en orden y sin claves repetidas, listas, cadenas, enteros
 * (como Long), booleanos y null (la clave queda presente). Sin decimales, sin exponentes, sin nada
 * tras el valor.
 */
public final class StrictJson {

    /** El texto no es JSON estricto. */
    public static final class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }

    private static final int MAX_DEPTH = 32;

    private final String text;
    private int at;

    private StrictJson(String text) {
        this.text = text;
    }

    public static Object parse(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("sin texto");
        }
        StrictJson parser = new StrictJson(text);
        Object value = parser.value(0);
        parser.skipSpace();
        if (parser.at != text.length()) {
            throw new ParseException("texto tras el valor");
        }
        return value;
    }

    private Object value(int depth) throws ParseException {
        if (depth > MAX_DEPTH) {
            throw new ParseException("anidamiento excesivo");
        }
        skipSpace();
        if (at >= text.length()) {
            throw new ParseException("falta un valor");
        }
        char c = text.charAt(at);
        if (c == '{') return object(depth);
        if (c == '[') return list(depth);
        if (c == '"') return string();
        if (c == '-' || (c >= '0' && c <= '9')) return integer();
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        throw new ParseException("valor inesperado en " + at);
    }

    private Map<String, Object> object(int depth) throws ParseException {
        Map<String, Object> out = new LinkedHashMap<>();
        at++;
        skipSpace();
        if (peek('}')) { at++; return out; }
        while (true) {
            skipSpace();
            if (!peek('"')) throw new ParseException("clave esperada en " + at);
            String key = string();
            if (out.containsKey(key)) throw new ParseException("clave repetida: " + key);
            skipSpace();
            expect(':');
            out.put(key, value(depth + 1));
            skipSpace();
            if (peek(',')) { at++; continue; }
            expect('}');
            return out;
        }
    }

    private List<Object> list(int depth) throws ParseException {
        List<Object> out = new ArrayList<>();
        at++;
        skipSpace();
        if (peek(']')) { at++; return out; }
        while (true) {
            out.add(value(depth + 1));
            skipSpace();
            if (peek(',')) { at++; continue; }
            expect(']');
            return out;
        }
    }

    private String string() throws ParseException {
        at++;
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw new ParseException("control sin escapar");
            if (c != '\\') { out.append(c); continue; }
            if (at >= text.length()) break;
            char e = text.charAt(at++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (at + 4 > text.length()) throw new ParseException("escape incompleto");
                    try {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException bad) {
                        throw new ParseException("escape inválido");
                    }
                    at += 4;
                    break;
                default: throw new ParseException("escape inválido");
            }
        }
        throw new ParseException("cadena sin cerrar");
    }

    private Long integer() throws ParseException {
        int start = at;
        if (peek('-')) at++;
        if (!digitAt(at)) throw new ParseException("número inválido");
        // Sin ceros a la izquierda: "0" vale, "01" no.
        if (text.charAt(at) == '0' && digitAt(at + 1)) {
            throw new ParseException("cero a la izquierda");
        }
        while (digitAt(at)) at++;
        if (at < text.length() && (text.charAt(at) == '.' || text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
            throw new ParseException("sólo enteros");
        }
        try {
            return Long.parseLong(text.substring(start, at));
        } catch (NumberFormatException tooBig) {
            throw new ParseException("entero fuera de rango");
        }
    }

    /** JSON numbers take ASCII digits only ({@code Character.isDigit} also takes other scripts'). */
    private boolean digitAt(int index) {
        return index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9';
    }

    private void skipSpace() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    private boolean peek(char c) {
        return at < text.length() && text.charAt(at) == c;
    }

    private void expect(char c) throws ParseException {
        if (!peek(c)) throw new ParseException("'" + c + "' esperado en " + at);
        at++;
    }
}
