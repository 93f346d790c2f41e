/*
 * Bridges a JavaScript app to a device-setup flow through Capacitor plugin methods. A label is
 * captured by QR scan or manual entry and stored per session. connectAndScan uses that input to
 * open a device session over a bound Wi-Fi network, and submitWifi saves an attempt record before
 * applying the chosen network. Later cloud methods (createClaim, getClaimStatus,
 * checkUnitOwnership, cancelClaim) refuse to run while the process still holds a Wi-Fi binding.
 * The active* fields describe a single local device session guarded by the generation counter, and
 * recoverPending and resumePendingStatus rebuild state from the stored attempt.
 */
package com.dorbedor.mvp.provisioningv3;

import android.app.Activity;
import android.content.Intent;
import android.net.Network;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "ProvisioningV3")
public class ProvisioningV3Plugin extends Plugin {
    /**
     * Maps a session id to the SetupInput produced by a label capture. accept and
     * resumePendingStatus write it; connectAndScan and checkUnitOwnership read it back through
     * take.
     */
    private final V3SetupStore setups = new V3SetupStore();
    /**
     * Issues a capture id per session so that a late QR or manual-entry result for a retired
     * capture ends in IDENTIFICATION_RETIRED instead of storing input.
     */
    private final V3CaptureGate captures = new V3CaptureGate();
    /**
     * Set only in load, so every plugin method that touches attempts assumes load has already run.
     */
    private V3AttemptStore attempts;
    private V3CloudClaimRunner cloudRunner;
    private V3ClaimStatusRunner claimStatusRunner;
    private V3OwnershipRunner ownershipRunner;
    private V3ClaimCancelRunner claimCancelRunner;
    /**
     * activeClient, activeInput, activeNetworks, activeSessionId and activeApply together describe
     * one local device session, and cancelActive resets all of them at once.
     */
    private Security2Client activeClient;
    private SetupInput activeInput;
    private List<Security2Client.V3Network> activeNetworks;
    private String activeSessionId;
    private V3ApplyCoordinator activeApply;
    /**
     * Incremented by cancelActive and again for each new device request. Callbacks capture their
     * own value and drop results once it differs. Example: connectAndScan starts with 4,
     * cancelActive makes it 5 and the request takes 6; a later cancel makes it 7, so the old
     * onSuccess sees 6 != 7 and returns without resolving.
     */
    private long generation;

    @Override
    public void load() {
        // The store is built first because the cloud, claim-status and claim-cancel runners all
        // receive it; the ownership runner does not.
        attempts = new KeystoreAttemptStore(getContext());
        cloudRunner = new V3CloudClaimRunner(getContext(), attempts);
        claimStatusRunner = new V3ClaimStatusRunner(getContext(), attempts);
        ownershipRunner = new V3OwnershipRunner();
        claimCancelRunner = new V3ClaimCancelRunner(attempts);
    }

    @Override
    protected void handleOnDestroy() {
        // Each runner is null-checked, so destruction is harmless even if load never assigned
        // them.
        if (cloudRunner != null) cloudRunner.destroy();
        if (claimStatusRunner != null) claimStatusRunner.destroy();
        if (ownershipRunner != null) ownershipRunner.destroy();
        if (claimCancelRunner != null) claimCancelRunner.destroy();
        // cancelActive bumps generation, so device callbacks that arrive after destruction are
        // ignored.
        cancelActive();
        captures.clear();
        setups.clearAll();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void requestQr(PluginCall call) {
        String sessionId = call.getString("sessionId");
        if (!validSession(call, sessionId)) return;
        // The capture id travels as an Intent extra and comes back in the result, which lets
        // onQrResult tie the result to this exact capture.
        long captureId = beginCapture(sessionId);
        Intent intent = new Intent(getContext(), V3QrCaptureActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("captureId", captureId);
        startActivityForResult(call, intent, "onQrResult");
    }

    @ActivityCallback
    private void onQrResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nobody to answer, so the result is dropped.
        if (call == null) return;
        // -1 stands for a missing id when the activity returned no data.
        long captureId = result.getData() == null ? -1L
            : result.getData().getLongExtra("captureId", -1L);
        // Both a cancelled activity and a missing data Intent retire the capture before rejecting,
        // so a later accept for the same id fails.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            retireCapture(call.getString("sessionId"), captureId);
            call.reject("QR_CANCELLED");
            return;
        }
        // An unparsable payload is rejected as LABEL_INVALID inside acceptLabel.
        acceptLabel(call, call.getString("sessionId"), captureId,
            result.getData().getStringExtra("payload"));
    }

    @PluginMethod
    public void requestCodeEntry(PluginCall call) {
        String sessionId = call.getString("sessionId");
        if (!validSession(call, sessionId)) return;
        long captureId = beginCapture(sessionId);
        // The entry dialog must be created on the UI thread. The call is settled later by accept,
        // or the capture is retired in onCancelled.
        getActivity().runOnUiThread(() -> showManualEntry(call, sessionId, captureId));
    }

    @PluginMethod
    public void connectAndScan(PluginCall call) {
        String sessionId = call.getString("sessionId");
        // A null sessionId skips the store lookup and falls into the IDENTIFICATION_REQUIRED
        // rejection.
        SetupInput input = sessionId == null ? null : setups.take(sessionId);
        if (input == null) {
            call.reject("IDENTIFICATION_REQUIRED");
            return;
        }
        // Returns the network bound to the label's SSID, or null when no such binding exists, in
        // which case the scan cannot proceed.
        Network network = WifiBindV3OwnedNetwork.require(getContext(), input.ssid);
        if (network == null) {
            call.reject("WIFI_BOUND_REQUIRED");
            return;
        }
        // Any cloud work and any previous device session are stopped before the new client is
        // created.
        cancelCloud();
        cancelActive();
        long request = ++generation;
        activeSessionId = sessionId;
        activeClient = new Security2Client(getContext(), input, network);
        activeInput = input;
        activeClient.connectAndScan(input, new Security2Client.Callback() {
            @Override
            public void onSuccess(Security2Client.V3Info info,
                                  List<Security2Client.V3Network> networks) {
                // Results from a superseded request are discarded without settling the call.
                if (request != generation) return;
                // Only the encoded SSID and the label reach JavaScript, and every entry is marked
                // as needing a password.
                JSArray safeNetworks = new JSArray();
                for (Security2Client.V3Network network : networks) {
                    JSObject item = new JSObject();
                    item.put("id", network.ssidB64);
                    item.put("label", network.label);
                    item.put("passwordRequired", true);
                    safeNetworks.put(item);
                }
                JSObject result = new JSObject();
                result.put("sessionId", sessionId);
                result.put("id", info.id);
                result.put("env", info.env);
                result.put("networks", safeNetworks);
                call.resolve(result);
                // Stored after resolving so that submitWifi's networkKnown can check a chosen id
                // against this scan.
                activeNetworks = networks;
            }

            @Override
            public void onFailure(String error) {
                if (request == generation) call.reject(error);
            }
        });
    }

    @PluginMethod
    public void submitWifi(PluginCall call) {
        String sessionId = call.getString("sessionId");
        String networkId = call.getString("networkId");
        String password = call.getString("password");
        String accountId = call.getString("accountId");
        // Requires the same session as the last successful scan and a network id taken from that
        // scan's list.
        if (activeClient == null || activeInput == null ||
            !sessionIdEquals(sessionId) || !networkKnown(networkId)) {
            call.reject("LOCAL_SESSION_REQUIRED");
            return;
        }
        if (accountId == null || accountId.isEmpty()) {
            call.reject("CLAIM_ACCOUNT_REQUIRED");
            return;
        }
        V3AttemptRecord attempt;
        try {
            // Only one attempt may exist at a time, so a stored record blocks a new one until it
            // is closed.
            if (attempts.load() != null) {
                call.reject("V3_ATTEMPT_PENDING");
                return;
            }
            // The record is built and validated first and saved only if validation passes, so a
            // rejected password or network never leaves a stored attempt.
            attempt = V3AttemptRecord.create(activeInput, accountId);
            String error = Security2Client.validateApply(attempt, networkId, password);
            if (error != null) {
                call.reject(error);
                return;
            }
            attempts.save(attempt);
        } catch (Exception ignored) {
            call.reject("V3_ATTEMPT_PERSIST_FAILED");
            return;
        }
        // A previous apply is cancelled before a new coordinator starts on the same client.
        cancelApply();
        activeApply = new V3ApplyCoordinator();
        activeApply.start(activeClient, attempt, networkId, password,
            (configuration, router, wifi, error) -> {
            if (error != null) {
                call.reject(error);
                return;
            }
            JSObject result = new JSObject();
            result.put("configurationSaved", configuration);
            result.put("routerConnected", router);
            result.put("wifiState", wifi);
            result.put("attemptId", attempt.attemptId);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void recoverPending(PluginCall call) {
        V3AttemptRecord record;
        try {
            record = attempts.load();
        } catch (Exception ignored) {
            call.reject("V3_ATTEMPT_STORE_UNAVAILABLE");
            return;
        }
        // An empty store is a normal outcome and resolves with pending false.
        if (record == null) {
            JSObject result = new JSObject();
            result.put("pending", false);
            call.resolve(result);
            return;
        }
        JSObject result = new JSObject();
        result.put("pending", true);
        result.put("attemptId", record.attemptId);
        result.put("id", record.id);
        result.put("env", record.env);
        result.put("accountId", record.accountId);
        result.put("claimStatus", record.claimStatus);
        // claimExpiresAt is added only when present, and createdAtMs only when positive.
        if (record.claimExpiresAt != null) result.put("claimExpiresAt", record.claimExpiresAt);
        if (record.createdAtMs > 0) result.put("createdAtMs", record.createdAtMs);
        call.resolve(result);
    }

    @PluginMethod
    public void resumePendingStatus(PluginCall call) {
        String sessionId = call.getString("sessionId");
        V3AttemptRecord attempt;
        try {
            attempt = attempts.load();
            if (attempt == null) {
                call.reject("V3_ATTEMPT_REQUIRED");
                return;
            }
            // Rebuilds the label input from the stored attempt, fixed to the "production"
            // environment.
            SetupInput input = SetupInput.fromAttempt(attempt, "production");
            Network network = WifiBindV3OwnedNetwork.require(getContext(), input.ssid);
            if (network == null) {
                call.reject("WIFI_BOUND_REQUIRED");
                return;
            }
            // Registering the input under the caller's session lets later session-based calls find
            // it.
            setups.put(sessionId, input);
            cancelActive();
            activeInput = input;
            activeSessionId = sessionId;
            Security2Client client = new Security2Client(getContext(), input, network);
            activeClient = client;
            // request is taken after cancelActive, so it is the newest generation and earlier
            // callbacks cannot match it.
            long request = ++generation;
            // Makes sure the call is settled once across three outcomes: scan failure, status
            // success and status failure.
            AtomicBoolean resolved = new AtomicBoolean();
            client.connectAndScan(input, new Security2Client.Callback() {
                @Override
                public void onSuccess(Security2Client.V3Info info,
                                      List<Security2Client.V3Network> networks) {
                    // Uses get rather than compareAndSet because the status request that follows
                    // is the step that claims the flag.
                    if (request != generation || client != activeClient ||
                        resolved.get()) return;
                    // Records the scanned networks, as connectAndScan does, so networkKnown can
                    // check ids against them.
                    activeNetworks = networks;
                    client.status(new Security2Client.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject status) {
                            if (request != generation || client != activeClient ||
                                !resolved.compareAndSet(false, true)) return;
                            // A non-null result means the device status does not match this
                            // attempt, and its code becomes the rejection.
                            String error = V3StatusValidator.error(status, attempt.attemptId);
                            if (error != null) {
                                call.reject(error);
                                return;
                            }
                            JSObject result = new JSObject();
                            result.put("attemptId", attempt.attemptId);
                            result.put("state", status.optString("state"));
                            result.put("wifi", status.optString("wifi"));
                            call.resolve(result);
                        }

                        @Override
                        public void onFailure(String error) {
                            if (request == generation &&
                                client == activeClient &&
                                resolved.compareAndSet(false, true)) call.reject(error);
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    if (request == generation && client == activeClient &&
                        resolved.compareAndSet(false, true)) call.reject(error);
                }
            });
        } catch (Exception ignored) {
            call.reject("V3_ATTEMPT_STORE_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void createClaim(PluginCall call) {
        // Cloud requests are refused while the process still holds any Wi-Fi binding; the caller
        // must release it first.
        if (WifiBindV3OwnedNetwork.processHasAnyBinding(getContext())) {
            call.reject("WIFI_RELEASE_REQUIRED");
            return;
        }
        String token = call.getString("token");
        String accountId = call.getString("accountId");
        V3AttemptRecord record;
        try {
            record = attempts.load();
            if (record == null) {
                call.reject("V3_ATTEMPT_REQUIRED");
                return;
            }
            // A null accountId from the call never equals the stored one, so it is rejected as a
            // mismatch.
            if (!record.accountId.equals(accountId)) {
                call.reject("CLAIM_ACCOUNT_MISMATCH");
                return;
            }
            if (!"production".equals(record.env)) {
                call.reject("CLAIM_ENV_MISMATCH");
                return;
            }
            // Terminal claim states are checked in turn: EXPIRED, then CANCELLED, then OWNED, each
            // with its own code.
            if ("EXPIRED".equals(record.claimStatus)) {
                call.reject("CLAIM_EXPIRED");
                return;
            }
            if ("CANCELLED".equals(record.claimStatus)) {
                call.reject("CLAIM_WITHDRAWN");
                return;
            }
            if ("OWNED".equals(record.claimStatus)) {
                call.reject("CLAIM_ALREADY_OWNED");
                return;
            }
            // A created claim that has an expiry is answered from the stored record with no
            // network call. CREATED without an expiry falls through to a new request.
            if ("CREATED".equals(record.claimStatus) && record.claimExpiresAt != null) {
                JSObject result = new JSObject();
                result.put("status", "created");
                result.put("attemptId", record.attemptId);
                result.put("expiresAt", record.claimExpiresAt);
                call.resolve(result);
                return;
            }
            // Create, status and ownership runners are cancelled so that only this claim request
            // is in flight.
            cancelCloud();
            cloudRunner.start(token, record, new V3CloudClaimRunner.Callback() {
                @Override
                public void onSuccess(JSONObject cloudResult) {
                    JSObject result = new JSObject();
                    result.put("status", cloudResult.optString("status"));
                    result.put("attemptId", cloudResult.optString("attempt_id"));
                    result.put("expiresAt", cloudResult.optString("expires_at"));
                    call.resolve(result);
                }

                @Override
                public void onFailure(String error) {
                    call.reject(error);
                }
            });
        } catch (IllegalStateException e) {
            call.reject(e.getMessage());
        } catch (Exception ignored) {
            call.reject("CLAIM_REQUEST_FAILED");
        }
    }

    @PluginMethod
    public void checkUnitOwnership(PluginCall call) {
        String sessionId = call.getString("sessionId");
        String token = call.getString("token");
        if (token == null || token.isEmpty()) {
            call.reject("CLAIM_AUTH_REQUIRED");
            return;
        }
        // The token is checked before the session lookup, and the Wi-Fi binding is checked after
        // it.
        SetupInput input = sessionId == null ? null : setups.take(sessionId);
        if (input == null) {
            call.reject("IDENTIFICATION_REQUIRED");
            return;
        }
        if (WifiBindV3OwnedNetwork.processHasAnyBinding(getContext())) {
            call.reject("WIFI_RELEASE_REQUIRED");
            return;
        }
        ownershipRunner.start(token, input, new V3OwnershipRunner.Callback() {
            @Override
            public void onSuccess(String status) {
                JSObject result = new JSObject();
                result.put("status", status);
                call.resolve(result);
            }

            @Override
            public void onFailure(String error) {
                call.reject(error);
            }
        });
    }

    @PluginMethod
    public void getClaimStatus(PluginCall call) {
        String token = call.getString("token");
        String accountId = call.getString("accountId");
        if (token == null || token.isEmpty()) {
            call.reject("CLAIM_AUTH_REQUIRED");
            return;
        }
        if (accountId == null || accountId.isEmpty()) {
            call.reject("CLAIM_ACCOUNT_REQUIRED");
            return;
        }
        if (WifiBindV3OwnedNetwork.processHasAnyBinding(getContext())) {
            call.reject("WIFI_RELEASE_REQUIRED");
            return;
        }
        // Guards against load not having run.
        if (claimStatusRunner == null) {
            call.reject("CLAIM_STATUS_UNAVAILABLE");
            return;
        }
        claimStatusRunner.start(token, accountId, new V3ClaimStatusRunner.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // toClaimStatusResult can throw IllegalStateException with a code when the
                    // local record is unavailable or missing.
                    call.resolve(toClaimStatusResult(response));
                } catch (IllegalStateException e) {
                    call.reject(e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                call.reject(error);
            }
        });
    }

    @PluginMethod
    public void cancelClaim(PluginCall call) {
        String token = call.getString("token");
        String accountId = call.getString("accountId");
        if (token == null || token.isEmpty()) {
            call.reject("CLAIM_AUTH_REQUIRED");
            return;
        }
        if (WifiBindV3OwnedNetwork.processHasAnyBinding(getContext())) {
            call.reject("WIFI_RELEASE_REQUIRED");
            return;
        }
        // attemptId and accountId are passed on without checks; the runner decides what they must
        // match.
        String attemptId = call.getString("attemptId");
        claimCancelRunner.start(token, accountId, attemptId, new V3ClaimCancelRunner.Callback() {
            @Override
            public void onSuccess(String status) {
                JSObject result = new JSObject();
                result.put("status", status);
                call.resolve(result);
            }

            @Override
            public void onFailure(String error) {
                call.reject(error);
            }
        });
    }

    @PluginMethod
    public void closeAttempt(PluginCall call) {
        String accountId = call.getString("accountId");
        String attemptId = call.getString("attemptId");
        try {
            // Rule violations arrive as IllegalStateException with a code; any other failure is
            // treated as a store problem.
            V3AttemptCloser.close(attempts, accountId, attemptId);
            JSObject result = new JSObject();
            result.put("closed", true);
            call.resolve(result);
        } catch (IllegalStateException e) {
            call.reject(e.getMessage());
        } catch (Exception ignored) {
            call.reject("V3_ATTEMPT_STORE_UNAVAILABLE");
        }
    }

    /**
     * Stops the create, status and ownership runners; the claim-cancel runner is left running.
     */
    private void cancelCloud() {
        if (cloudRunner != null) cloudRunner.cancel();
        if (claimStatusRunner != null) claimStatusRunner.cancel();
        if (ownershipRunner != null) ownershipRunner.cancel();
    }

    /**
     * Combines the server response with the stored record through V3ClaimStatus.parse. Nullable
     * fields are written as JSONObject.NULL so their keys are always present.
     */
    private JSObject toClaimStatusResult(JSONObject response) {
        V3AttemptRecord record;
        try {
            record = attempts.load();
        } catch (Exception ignored) {
            throw new IllegalStateException("V3_ATTEMPT_STORE_UNAVAILABLE");
        }
        if (record == null) throw new IllegalStateException("V3_ATTEMPT_REQUIRED");
        V3ClaimStatus status = V3ClaimStatus.parse(response, record);
        JSObject result = new JSObject();
        // schema is fixed at 1 in this result shape.
        result.put("schema", 1);
        result.put("attemptId", status.attemptId);
        result.put("status", status.status);
        result.put("expiresAt", status.expiresAt);
        result.put("consumedAt", status.consumedAt == null ? JSONObject.NULL : status.consumedAt);
        // When there is no device, device is an explicit JSON null rather than an empty object.
        if (status.device == null) result.put("device", JSONObject.NULL);
        else {
            JSObject device = new JSObject();
            device.put("deviceId", status.device.deviceId);
            device.put("unitId", status.device.unitId);
            device.put("name", status.device.name);
            device.put("deviceType", status.device.deviceType);
            device.put("driverType", status.device.driverType);
            result.put("device", device);
        }
        JSObject online = new JSObject();
        online.put("status", status.online.status);
        online.put("source", status.online.source == null ? JSONObject.NULL : status.online.source);
        online.put("reportedAt", status.online.reportedAt == null ? JSONObject.NULL : status.online.reportedAt);
        result.put("online", online);
        return result;
    }

    /**
     * Clears cloud work, the device session, the capture and the stored setup for the session, and
     * always resolves.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        cancelCloud();
        cancelActive();
        retireCapture(call.getString("sessionId"));
        setups.clear(call.getString("sessionId"));
        call.resolve();
    }

    private void showManualEntry(PluginCall call, String sessionId, long captureId) {
        V3ManualLabelEntry.show(getActivity(), call, "production",
            new V3ManualLabelEntry.Listener() {
                @Override
                public void onAccepted(SetupInput input) {
                    // accept still checks the capture id, so an entry for a capture that was
                    // retired meanwhile is rejected.
                    accept(call, sessionId, captureId, input);
                }

                @Override
                public void onCancelled() {
                    // Cancelling retires only this capture id, so a newer capture for the same
                    // session is not affected.
                    retireCapture(sessionId, captureId);
                }
            });
    }

    private void acceptLabel(PluginCall call, String sessionId, long captureId,
                             String raw) {
        try {
            // The QR payload is parsed for the "production" environment; any parse exception
            // becomes LABEL_INVALID.
            accept(call, sessionId, captureId, SetupInput.fromQr(raw, "production"));
        } catch (Exception ignored) {
            call.reject("LABEL_INVALID");
        }
    }

    private void accept(PluginCall call, String sessionId, long captureId, SetupInput input) {
        // takeCapture fails when the capture was retired or superseded, and in that case no input
        // is stored.
        if (!takeCapture(sessionId, captureId)) {
            call.reject("IDENTIFICATION_RETIRED");
            return;
        }
        setups.put(sessionId, input);
        JSObject result = new JSObject();
        result.put("sessionId", sessionId);
        result.put("id", input.id);
        result.put("env", input.env);
        result.put("ssid", input.ssid);
        call.resolve(result);
    }

    private boolean validSession(PluginCall call, String sessionId) {
        // Both null and empty session ids are rejected before any capture begins.
        if (sessionId == null || sessionId.isEmpty()) {
            call.reject("SESSION_INVALID");
            return false;
        }
        return true;
    }

    private long beginCapture(String sessionId) {
        return captures.begin(sessionId);
    }

    private boolean takeCapture(String sessionId, long captureId) {
        return captures.take(sessionId, captureId);
    }

    private void retireCapture(String sessionId) {
        captures.retire(sessionId);
    }

    private void retireCapture(String sessionId, long captureId) {
        captures.retire(sessionId, captureId);
    }

    private boolean sessionIdEquals(String sessionId) {
        // Also requires activeInput, so a session cleared by cancelActive never matches.
        return sessionId != null && sessionId.equals(activeSessionId) &&
            activeInput != null;
    }

    private boolean networkKnown(String networkId) {
        // Compares against ssidB64, the same value sent to JavaScript as each network's id.
        if (networkId == null || activeNetworks == null) return false;
        for (Security2Client.V3Network network : activeNetworks) {
            if (networkId.equals(network.ssidB64)) return true;
        }
        return false;
    }

    private void cancelApply() {
        // The field is cleared even when no apply was running, so it never points at a cancelled
        // coordinator.
        if (activeApply != null) activeApply.cancel();
        activeApply = null;
    }

    private void cancelActive() {
        // generation is bumped first, so any callback from the old client or apply is ignored even
        // if its cancel does not stop it at once.
        generation++;
        cancelApply();
        if (activeClient != null) activeClient.cancel();
        activeClient = null;
        activeInput = null;
        activeNetworks = null;
        activeSessionId = null;
    }
}
