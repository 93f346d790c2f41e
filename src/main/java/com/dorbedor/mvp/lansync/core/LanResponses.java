/*
 * Turns decoded reply maps from the desktop into typed values, rejecting with a PROTOCOL
 * LanSyncException any field that is missing, has the wrong type or falls outside a fixed set.
 * Each reader checks only the fields its reply carries and ignores any others. The readers share
 * three checks: state against a closed list, reason against an uppercase-code pattern, and desktop
 * for the nested object. Checks run in order, so the first bad field decides the error message.
 */
package com.dorbedor.mvp.lansync.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parsing and validation of the desktop's answers, field by field, before they reach
 * the rest of the app.
 */
public final class LanResponses {

    private static final List<String> STATES = Arrays.asList(
        "waiting-pair", "paired", "accepted", "receiving", "received",
        "applying", "rejected", "cancelled", "failed"
    );
    /**
     * A subset of STATES; isFinal is true only for these three, and every other known state counts
     * as still in progress.
     */
    private static final List<String> FINAL_STATES = Arrays.asList("rejected", "cancelled", "failed");
    private static final List<String> AREAS = Arrays.asList("ok", "ACCOUNT_MISMATCH", "SCHEMA_MISMATCH", "UNAVAILABLE");
    private static final List<String> NODOCROP = Arrays.asList("ok", "SCHEMA_FUTURE", "UNAVAILABLE");

    private LanResponses() {
    }

    public static final class Desktop {
        public final String name;
        public final String areas;
        public final String nodocrop;
        public final List<String> warnings;

        Desktop(String name, String areas, String nodocrop, List<String> warnings) {
            this.name = name;
            this.areas = areas;
            this.nodocrop = nodocrop;
            // The view is read-only, but it still reflects the list passed in; desktop() builds
            // that list fresh for each reply and keeps no other reference to it.
            this.warnings = Collections.unmodifiableList(warnings);
        }
    }

    public static final class Pair {
        public final byte[] nonceS;
        public final String state;
        public final Desktop desktop;
        final String token;

        Pair(String token, byte[] nonceS, String state, Desktop desktop) {
            this.token = token;
            this.nonceS = nonceS;
            this.state = state;
            this.desktop = desktop;
        }
    }

    public static final class Session {
        public final String state;
        public final String reason;
        public final Desktop desktop;

        Session(String state, String reason, Desktop desktop) {
            this.state = state;
            this.reason = reason;
            this.desktop = desktop;
        }

        public boolean isFinal() {
            return FINAL_STATES.contains(state);
        }
    }

    public static final class Result {
        public final String state;
        public final String reason;

        Result(String state, String reason) {
            this.state = state;
            this.reason = reason;
        }

        public boolean isFinal() {
            return FINAL_STATES.contains(state);
        }
    }

    private static LanSyncException bad(String detail) {
        return new LanSyncException(LanSyncException.PROTOCOL, "respuesta del escritorio inválida: " + detail);
    }

    private static String state(Map<String, Object> body) throws LanSyncException {
        String value = Fields.string(body.get("state"));
        // A missing state and a string outside STATES are both rejected, so callers only ever see
        // one of the nine listed values.
        if (value == null || !STATES.contains(value)) {
            throw bad("estado desconocido");
        }
        return value;
    }

    private static String reason(Map<String, Object> body) throws LanSyncException {
        // A missing key and an explicit null both mean "no reason". Any other value must be 3 to
        // 40 characters of A–Z or underscore: "ACCOUNT_MISMATCH" passes, while "bad" or "A1"
        // fails.
        if (!body.containsKey("reason") || body.get("reason") == null) {
            return null;
        }
        String value = Fields.string(body.get("reason"));
        if (value == null || !value.matches("[A-Z_]{3,40}")) {
            throw bad("motivo inválido");
        }
        return value;
    }

    /** Reads only the state of the reply. */
    static String cancelledState(Map<String, Object> body) throws LanSyncException {
        return state(body);
    }

    static Desktop desktop(Object value) throws LanSyncException {
        Map<String, Object> body = Fields.object(value);
        if (body == null) {
            throw bad("falta desktop");
        }
        String name = Fields.string(body.get("name"));
        if (!Fields.isDisplayText(name, 40)) {
            throw bad("nombre del escritorio");
        }
        String areas = optionalCode(body, "areas", AREAS);
        String nodocrop = optionalCode(body, "nodocrop", NODOCROP);
        List<String> warnings = new ArrayList<>();
        // With no warnings key the list is empty. If the key is present, it must hold a list in
        // which every item is an uppercase code; one bad item rejects the whole reply rather than
        // being skipped.
        if (body.containsKey("warnings")) {
            Object raw = body.get("warnings");
            if (!(raw instanceof List)) {
                throw bad("warnings");
            }
            for (Object item : (List<?>) raw) {
                String warning = Fields.string(item);
                if (warning == null || !warning.matches("[A-Z_]{3,40}")) {
                    throw bad("aviso");
                }
                warnings.add(warning);
            }
        }
        return new Desktop(name, areas, nodocrop, warnings);
    }

    private static String optionalCode(Map<String, Object> body, String key, List<String> allowed)
        throws LanSyncException {
        // Only an absent key gives null here. A present key with a null or unlisted value is
        // rejected, unlike reason, which accepts an explicit null.
        if (!body.containsKey(key)) {
            return null;
        }
        String value = Fields.string(body.get(key));
        if (value == null || !allowed.contains(value)) {
            throw bad(key);
        }
        return value;
    }

    static Pair pair(Map<String, Object> body) throws LanSyncException {
        String token = Fields.string(body.get("token"));
        String nonceS = Fields.string(body.get("nonceS"));
        // decodeExact returning null rejects the reply, so token must decode to exactly 32 bytes
        // and nonceS to exactly 16. The token is kept as its text and the nonce as decoded bytes.
        if (Base64Url.decodeExact(token, 32) == null || Base64Url.decodeExact(nonceS, 16) == null) {
            throw bad("token o nonce");
        }
        String state = state(body);
        // state() accepts any known state, but a pairing reply is valid only in paired.
        if (!"paired".equals(state)) {
            throw bad("tras emparejar el estado debía ser paired");
        }
        return new Pair(token, Base64Url.decodeExact(nonceS, 16), state, desktop(body.get("desktop")));
    }

    static Session session(Map<String, Object> body) throws LanSyncException {
        // A desktop object is required here even when the state is final, so a session reply
        // without one fails after state and reason have passed.
        return new Session(state(body), reason(body), desktop(body.get("desktop")));
    }

    static Result result(Map<String, Object> body) throws LanSyncException {
        return new Result(state(body), reason(body));
    }

    static Map<String, Object> commit(Map<String, Object> body) throws LanSyncException {
        // Only a received state is accepted, and counts must be an object; its contents are
        // returned unchecked for the caller to read.
        if (!"received".equals(state(body))) {
            throw bad("tras commit el estado debía ser received");
        }
        Map<String, Object> counts = Fields.object(body.get("counts"));
        if (counts == null) {
            throw bad("counts");
        }
        return counts;
    }

    static List<String> needed(Map<String, Object> body) throws LanSyncException {
        Object raw = body.get("needed");
        // needed must be a list, and an empty list gives an empty result; each item must pass the
        // 64-character hex check.
        if (!(raw instanceof List)) {
            throw bad("needed");
        }
        List<String> hashes = new ArrayList<>();
        for (Object item : (List<?>) raw) {
            String hash = Fields.string(item);
            if (!Fields.isHex64(hash)) {
                throw bad("needed contiene un hash inválido");
            }
            hashes.add(hash);
        }
        return hashes;
    }

    /** Requires {@code stored} to be true and returns the {@code duplicate} flag. */
    static boolean stored(Map<String, Object> body) throws LanSyncException {
        // stored must be exactly Boolean true, so false, a missing key or the string "true" all
        // fail; duplicate must be present as a Boolean, either value.
        if (!Boolean.TRUE.equals(body.get("stored")) || !(body.get("duplicate") instanceof Boolean)) {
            throw bad("stored o duplicate");
        }
        return (Boolean) body.get("duplicate");
    }
}
