/*
 * Runs a file handshake in the app's files directory that is active only when both a debug flag
 * and a CI flag are set. inspectRequest looks for exactly one empty request file whose name
 * carries a 32-character lowercase hex nonce. publishCarrier then writes "probe-v1:" plus that
 * nonce to a temporary file, links it under the trigger name, and deletes the temporary and
 * request files. The resulting Publication keeps the carrier's file identity so the caller can
 * compare it with a snapshot read later and delete the carrier when done. Any failure ends in a
 * REJECTED state instead of an exception.
 */
package com.dorbedor.mvp.godot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GodotDeviceSuiteProbe {
    /**
     * Package-visible so the snapshot reader opens the same file name that publishCarrier links.
     */
    static final String TRIGGER_NAME = "device_suite_trigger";

    private static final String REQUEST_PREFIX = "device_suite_probe_";
    /**
     * This starts with REQUEST_PREFIX, so a leftover temporary file fails the request pattern and
     * makes inspectRequest reject the whole directory.
     */
    private static final String TEMP_PREFIX = "device_suite_probe_tmp_";
    private static final String USER_ARG_PREFIX = REQUEST_PREFIX + "nonce=";
    private static final String CARRIER_PREFIX = "probe-v1:";
    private static final int NONCE_LENGTH = 32;
    /**
     * "probe-v1:" is 9 characters, so a carrier is always 9 + 32 = 41 bytes long.
     */
    static final int CARRIER_LENGTH = CARRIER_PREFIX.length() + NONCE_LENGTH;
    private static final Pattern REQUEST_FILE_PATTERN =
            Pattern.compile("^" + REQUEST_PREFIX + "([0-9a-f]{32})$");
    private static final Pattern NONCE_PATTERN = Pattern.compile("^[0-9a-f]{32}$");

    private GodotDeviceSuiteProbe() {}

    public static boolean isEnabled(boolean debugBuild, boolean ciTrusted) {
        return debugBuild && ciTrusted;
    }

    public static RequestInspection inspectRequest(boolean enabled, File filesDir) {
        File root = canonicalDirectory(enabled, filesDir);
        if (root == null) {
            return RequestInspection.rejected();
        }

        File[] children;
        try {
            // listFiles gives null when the directory cannot be listed, and that is treated as a
            // rejection too.
            children = root.listFiles();
        } catch (SecurityException ignored) {
            return RequestInspection.rejected();
        }
        if (children == null) {
            return RequestInspection.rejected();
        }

        Request request = null;
        try {
            for (File child : children) {
                String name = child.getName();
                if (!name.startsWith(REQUEST_PREFIX)) {
                    continue;
                }
                Matcher matcher = REQUEST_FILE_PATTERN.matcher(name);
                // Any prefixed name that is not exactly 32 lowercase hex digits fails everything;
                // for example, "device_suite_probe_ABC" is rejected rather than skipped.
                if (!matcher.matches()) {
                    return RequestInspection.rejected();
                }
                GodotProbeFileOps.Identity identity =
                        GodotProbeFileOps.regularCanonicalFile(root, child);
                // The request file must be empty, and a second valid request file makes the
                // directory ambiguous, so either case rejects.
                if (identity.size != 0 || request != null) {
                    return RequestInspection.rejected();
                }
                request = new Request(identity, matcher.group(1));
            }
        } catch (GodotProbeFileOps.ProbeException | SecurityException ignored) {
            return RequestInspection.rejected();
        }

        if (request == null) {
            return RequestInspection.none();
        }
        return RequestInspection.valid(request);
    }

    /**
     * Steps run in a fixed order: inspect, write the temporary file, link it as the trigger, sync
     * the directory, then delete the temporary file and then the request file. Only the last step
     * returning cleanly gives PREPARED.
     */
    public static Publication publishCarrier(boolean enabled, File filesDir) {
        File root = canonicalDirectory(enabled, filesDir);
        if (root == null) {
            return Publication.rejected(null, null, null);
        }

        // root is already canonical, and inspectRequest resolves it again before listing.
        RequestInspection requestInspection = inspectRequest(enabled, root);
        if (requestInspection.state() == RequestState.NONE) {
            return Publication.none();
        }
        if (!requestInspection.isValid()) {
            return Publication.rejected(null, null, root);
        }

        Request request = requestInspection.request();
        GodotProbeFileOps.Identity temp;
        try {
            byte[] payload = carrierPayload(request.nonce);
            temp = GodotProbeFileOps.writeExclusive(
                    root, TEMP_PREFIX + request.nonce, payload);
        } catch (GodotProbeFileOps.ProbeException | SecurityException ignored) {
            return Publication.rejected(request.nonce, null, root);
        }

        GodotProbeFileOps.Identity carrier = null;
        try {
            // carrier stays null if linking fails, so the rejected Publication holds a carrier
            // only when one was actually created.
            carrier = GodotProbeFileOps.linkCreateOnlyAndIdentify(
                    temp, root, new File(root, TRIGGER_NAME));
            GodotProbeFileOps.syncDirectory(root);
        } catch (GodotProbeFileOps.ProbeException | SecurityException ignored) {
            // Removing the temporary file is best effort, and its own failure is ignored.
            cleanupTemporary(temp, root);
            return Publication.rejected(request.nonce, carrier, root);
        }

        try {
            // From here on the trigger exists, so failures still return its identity and the
            // caller can remove it with cleanupCarrier.
            GodotProbeFileOps.deleteOwnedAndSync(temp, root);
        } catch (GodotProbeFileOps.ProbeException | SecurityException ignored) {
            return Publication.rejected(request.nonce, carrier, root);
        }
        try {
            GodotProbeFileOps.deleteOwnedAndSync(request.identity, root);
        } catch (GodotProbeFileOps.ProbeException | SecurityException ignored) {
            return Publication.rejected(request.nonce, carrier, root);
        }
        return Publication.prepared(request.nonce, carrier, root);
    }

    public static String commandLineNonceArg(String nonce) {
        // An invalid nonce gives no argument text at all, so a malformed value never reaches the
        // command line.
        return isValidNonce(nonce) ? USER_ARG_PREFIX + nonce : "";
    }

    static String nonceFromCarrier(byte[] bytes, int length) {
        // Only an exact length of 41 is accepted; the array must hold at least that many bytes.
        if (bytes == null || length != CARRIER_LENGTH) {
            return null;
        }
        // The prefix is compared byte by byte before any decoding.
        for (int index = 0; index < CARRIER_PREFIX.length(); ++index) {
            if (bytes[index] != (byte) CARRIER_PREFIX.charAt(index)) {
                return null;
            }
        }
        // Bytes 9 to 40 are decoded as ASCII and must again be 32 lowercase hex digits.
        String nonce = new String(bytes, CARRIER_PREFIX.length(), NONCE_LENGTH, StandardCharsets.US_ASCII);
        return isValidNonce(nonce) ? nonce : null;
    }

    public static boolean isValidNonce(String nonce) {
        return nonce != null && NONCE_PATTERN.matcher(nonce).matches();
    }

    private static byte[] carrierPayload(String nonce) {
        return (CARRIER_PREFIX + nonce).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns null when the feature is off, the path is null, resolution fails, or the result is
     * not a directory; callers treat null as rejected.
     */
    private static File canonicalDirectory(boolean enabled, File filesDir) {
        if (!enabled || filesDir == null) {
            return null;
        }
        try {
            File canonical = filesDir.getCanonicalFile();
            return canonical.isDirectory() ? canonical : null;
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * Failures are swallowed because the caller is already returning a rejection.
     */
    private static void cleanupTemporary(GodotProbeFileOps.Identity temp, File root) {
        try {
            GodotProbeFileOps.deleteOwnedAndSync(temp, root);
        } catch (GodotProbeFileOps.ProbeException | SecurityException ignored) {
        }
    }

    private static final class Request {
        final GodotProbeFileOps.Identity identity;
        final String nonce;

        Request(GodotProbeFileOps.Identity identity, String nonce) {
            this.identity = identity;
            this.nonce = nonce;
        }
    }

    /**
     * Wire values are the strings reported outward; PREPARED also marks a valid inspection.
     */
    public enum RequestState {
        NONE("none"),
        PREPARED("prepared"),
        REJECTED("rejected");

        private final String wireValue;

        RequestState(String wireValue) {
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }
    }

    public static final class RequestInspection {
        private final RequestState state;
        private final Request request;

        private RequestInspection(RequestState state, Request request) {
            this.state = state;
            this.request = request;
        }

        static RequestInspection none() {
            return new RequestInspection(RequestState.NONE, null);
        }

        static RequestInspection valid(Request request) {
            return new RequestInspection(RequestState.PREPARED, request);
        }

        static RequestInspection rejected() {
            return new RequestInspection(RequestState.REJECTED, null);
        }

        public RequestState state() {
            return state;
        }

        private boolean isValid() {
            return state == RequestState.PREPARED && request != null;
        }

        private Request request() {
            return request;
        }
    }

    public enum CleanupResult {
        REMOVED("removed"),
        RESIDUE("residue"),
        NOT_OWNED("not_owned");

        private final String wireValue;

        CleanupResult(String wireValue) {
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }
    }

    public static final class Publication {
        private final RequestState state;
        private final String nonce;
        /**
         * Not final because a successful cleanupCarrier clears it, so a second cleanup reports
         * NOT_OWNED.
         */
        private GodotProbeFileOps.Identity carrier;
        private final File root;

        private Publication(
                RequestState state, String nonce, GodotProbeFileOps.Identity carrier, File root) {
            this.state = state;
            this.nonce = nonce;
            this.carrier = carrier;
            this.root = root;
        }

        static Publication none() {
            return new Publication(RequestState.NONE, null, null, null);
        }

        static Publication prepared(
                String nonce, GodotProbeFileOps.Identity carrier, File root) {
            return new Publication(RequestState.PREPARED, nonce, carrier, root);
        }

        static Publication rejected(
                String nonce, GodotProbeFileOps.Identity possibleCarrier, File root) {
            return new Publication(RequestState.REJECTED, nonce, possibleCarrier, root);
        }

        public RequestState state() {
            return state;
        }

        public boolean hasCarrier() {
            return carrier != null && root != null;
        }

        /**
         * True only for a prepared publication whose nonce equals the snapshot's and whose carrier
         * has the same device, inode and size as the file the snapshot read.
         */
        public boolean matchesPreparedSnapshot(GodotDeviceSuiteTriggerSnapshot.Snapshot snapshot) {
            return state == RequestState.PREPARED
                    && nonce != null
                    && snapshot != null
                    && nonce.equals(snapshot.nonce())
                    && snapshot.matchesCarrier(carrier);
        }

        public String nonce() {
            return nonce;
        }

        /**
         * A failed delete keeps the carrier, returns RESIDUE and leaves the carrier for a retry.
         */
        public CleanupResult cleanupCarrier() {
            if (carrier == null || root == null) {
                return CleanupResult.NOT_OWNED;
            }
            try {
                GodotProbeFileOps.deleteOwnedAndSync(carrier, root);
                carrier = null;
                return CleanupResult.REMOVED;
            } catch (GodotProbeFileOps.ProbeException | SecurityException ignored) {
                return CleanupResult.RESIDUE;
            }
        }
    }
}
