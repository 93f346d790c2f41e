/*
 * Runs the local provisioning exchange with a device over a SoftAP transport. connectAndScan
 * performs a Security2 handshake, checks the device's v3-info reply against the setup label, then
 * pages through v3-scan results. The handshake becomes the stored session only after the scan
 * succeeds, so apply and status (both through requestCurrent) report SECURITY2_SESSION_REQUIRED
 * until then. Every exchange goes through request, which parses the reply as JSON. The volatile
 * cancelled flag is shared by all paths: once set, successful replies are dropped and fail reports
 * nothing.
 */
package com.dorbedor.mvp.provisioningv3;

import android.content.Context;
import android.net.Network;
import android.util.Base64;

import com.espressif.provisioning.Session;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.security.Security2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Security2Client {
    interface Callback {
        void onSuccess(V3Info info, List<V3Network> networks);
        void onFailure(String reason);
    }

    interface JsonCallback {
        void onSuccess(JSONObject payload);
        void onFailure(String reason);
    }

    static final class V3Info {
        final String id;
        final String env;

        V3Info(String id, String env) {
            this.id = id;
            this.env = env;
        }
    }

    static final class V3Network {
        final String ssidB64;
        final String label;

        V3Network(String ssidB64, String label) {
            this.ssidB64 = ssidB64;
            this.label = label;
        }
    }

    private final V3SoftApTransport transport;
    /**
     * Written only when a scan completes without cancellation; read once per call by
     * requestCurrent.
     */
    private Session session;
    private volatile boolean cancelled;

    Security2Client(Context context, SetupInput input, Network network) {
        // The transport receives the bound network plus a check that compares it with the network
        // WifiBindV3OwnedNetwork.require returns for the label's SSID.
        transport = new V3SoftApTransport(
                network,
                () -> network.equals(WifiBindV3OwnedNetwork.require(context, input.ssid))
        );
    }

    /**
     * A fresh Session is built per call, and failures from init are reported as SECURITY2_FAILED
     * through fail, so nothing is reported after cancel.
     */
    void connectAndScan(SetupInput input, Callback callback) {
        Session handshake = new Session(
                transport,
                new Security2(input.username, input.setup, 1)
        );
        handshake.init(null, new Session.SessionListener() {
            @Override
            public void OnSessionEstablished() {
                requestInfo(handshake, input, callback);
            }

            @Override
            public void OnSessionEstablishFailed(Exception e) {
                fail(callback, "SECURITY2_FAILED");
            }
        });
    }

    /**
     * Sets the flag before closing the transport, so replies that still arrive during or after the
     * close are ignored by request.
     */
    void cancel() {
        cancelled = true;
        transport.close();
    }

    private void requestInfo(Session handshake, SetupInput input, Callback callback) {
        request(handshake, "v3-info", "{}", new Response() {
            @Override
            public void ok(JSONObject m) {
                // optString returns an empty string for missing keys, so an absent field never
                // matches. All five fields must agree before scanning starts at page 0 with an
                // empty list.
                if (input.id.equals(m.optString("id"))
                        && input.env.equals(m.optString("env"))
                        && "consumer-v3".equals(m.optString("profile"))
                        && "v3".equals(m.optString("protocol"))
                        && "Security2/1".equals(m.optString("security"))) {
                    requestScan(handshake, input, callback, new ArrayList<>(), 0);
                } else {
                    fail(callback, "V3_INFO_MISMATCH");
                }
            }

            @Override
            public void bad() {
                fail(callback, "V3_INFO_INVALID");
            }
        });
    }

    private void requestScan(
            Session handshake,
            SetupInput input,
            Callback callback,
            List<V3Network> networks,
            int page
    ) {
        // The same list is passed into the page 1 request, so results from both pages accumulate
        // in one list.
        request(handshake, "v3-scan", "{\"page\":" + page + "}", new Response() {
            @Override
            public void ok(JSONObject m) {
                JSONArray arr = m.optJSONArray("networks");
                // The device must echo the requested page number; a missing page reads as -1 and
                // fails.
                if (m.optInt("page", -1) != page || arr == null) {
                    fail(callback, "V3_SCAN_INVALID");
                    return;
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject n = arr.optJSONObject(i);
                    // One entry with any other security type rejects the whole scan rather than
                    // being skipped.
                    if (n == null || !"wpa2-wpa3-personal".equals(n.optString("security"))) {
                        fail(callback, "V3_SCAN_INVALID");
                        return;
                    }
                    String ssid = n.optString("ssid_b64");
                    // Base64.decode throws on malformed text. The exception is caught in request
                    // and routed to bad(), which also reports V3_SCAN_INVALID.
                    byte[] raw = Base64.decode(ssid, Base64.DEFAULT);
                    // A decoded SSID must be 1 to 32 bytes; a missing ssid_b64 decodes to zero
                    // bytes and fails here.
                    if (raw.length == 0 || raw.length > 32) {
                        fail(callback, "V3_SCAN_INVALID");
                        return;
                    }
                    // Keeps the device's Base64 text unchanged for later use in apply and decodes
                    // it as UTF-8 only for display.
                    networks.add(new V3Network(ssid, new String(raw, StandardCharsets.UTF_8)));
                }
                // A full first page means the device may have a second page.
                if (page == 0 && arr.length() == 10) {
                    // At most two scan requests are made: page 1 never triggers another page,
                    // whatever its length.
                    requestScan(handshake, input, callback, networks, 1);
                } else if (!cancelled) {
                    session = handshake;
                    callback.onSuccess(new V3Info(input.id, input.env), networks);
                }
            }

            @Override
            public void bad() {
                fail(callback, "V3_SCAN_INVALID");
            }
        });
    }

    /**
     * Applies the same checks as validateApply, then sends the body over the stored session.
     * Failures are passed straight to the callback, whether or not cancel has run.
     */
    void apply(V3AttemptRecord attempt, String ssidB64, String password, JsonCallback callback) {
        String validation = validateApply(attempt, ssidB64, password);
        if (validation != null) {
            callback.onFailure(validation);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("attempt_id", attempt.attemptId);
            body.put("claim_secret", attempt.claimSecret);
            body.put("ssid_b64", ssidB64);
            body.put("password", password);
        } catch (Exception e) {
            callback.onFailure("V3_APPLY_INVALID");
            return;
        }
        // The limit is on the UTF-8 size of the serialized body, including field names and
        // escaping.
        if (body.toString().getBytes(StandardCharsets.UTF_8).length > 1024) {
            callback.onFailure("V3_APPLY_TOO_LARGE");
            return;
        }
        requestCurrent("v3-apply", body.toString(), callback);
    }

    /**
     * Static, so it can check input without a connected instance. It returns an error code, or
     * null when the request is acceptable.
     */
    static String validateApply(V3AttemptRecord attempt, String ssidB64, String password) {
        if (attempt == null || ssidB64 == null || ssidB64.isEmpty()) return "V3_APPLY_INVALID";
        int length = password == null ? -1 : password.getBytes(StandardCharsets.UTF_8).length;
        boolean hexKey = password != null && password.matches("[0-9A-Fa-f]{64}");
        // && binds tighter than ||. A password of 8 to 63 bytes passes; 64 hex characters also
        // pass; 64 other characters fail.
        if (password == null || length < 8 || length > 63 && !hexKey) {
            return "WIFI_PASSWORD_INVALID";
        }
        JSONObject body = new JSONObject();
        try {
            body.put("attempt_id", attempt.attemptId);
            body.put("claim_secret", attempt.claimSecret);
            body.put("ssid_b64", ssidB64);
            body.put("password", password);
        } catch (Exception e) {
            return "V3_APPLY_INVALID";
        }
        return body.toString().getBytes(StandardCharsets.UTF_8).length > 1024
                ? "V3_APPLY_TOO_LARGE"
                : null;
    }

    void status(JsonCallback callback) {
        requestCurrent("v3-status", "{}", callback);
    }

    private void requestCurrent(String type, String message, JsonCallback callback) {
        // Reads the field once, so the null check and the request use the same session.
        Session active = session;
        if (active == null || cancelled) {
            callback.onFailure("SECURITY2_SESSION_REQUIRED");
            return;
        }
        request(active, type, message, new Response() {
            @Override
            public void ok(JSONObject payload) {
                callback.onSuccess(payload);
            }

            @Override
            public void bad() {
                callback.onFailure("V3_LOCAL_REQUEST_FAILED");
            }
        });
    }

    private void request(Session active, String type, String message, Response response) {
        // An exception thrown inside response.ok, and not only a JSON parse error, is caught and
        // turned into bad(). Transport failures reach bad() whether or not cancel has run.
        active.sendDataToDevice(type, message.getBytes(StandardCharsets.UTF_8), new ResponseListener() {
            @Override
            public void onSuccess(byte[] returnData) {
                try {
                    if (!cancelled) {
                        response.ok(new JSONObject(new String(
                                returnData,
                                StandardCharsets.UTF_8
                        )));
                    }
                } catch (Exception e) {
                    response.bad();
                }
            }

            @Override
            public void onFailure(Exception e) {
                response.bad();
            }
        });
    }

    private interface Response {
        void ok(JSONObject payload);
        void bad();
    }

    /**
     * Used only for the connect and scan path, where reports must stop after cancel.
     */
    private void fail(Callback callback, String reason) {
        if (!cancelled) {
            callback.onFailure(reason);
        }
    }
}
