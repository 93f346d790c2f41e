/*
 * Exposes Wi-Fi binding to the web layer as a Capacitor plugin: it requests location and
 * nearby-Wi-Fi permissions one at a time, asks the session for an exact-SSID connection or to
 * verify and bind the current Wi-Fi, and opens system settings. The attempt id in bindingOwner
 * decides which call receives a bound result or may release, and WifiBindV3OwnedNetwork mirrors
 * the bound network and SSID. Failures resolve the call with state ERROR and an error code instead
 * of rejecting it.
 */
package com.dorbedor.mvp.provisioningv3;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The aliases, not the raw permission strings, are what the request flow and getPermissionState
 * use.
 */
@CapacitorPlugin(
        name = "WifiBindV3",
        permissions = {
                @Permission(alias = "nearbyWifi", strings = { Manifest.permission.NEARBY_WIFI_DEVICES }),
                @Permission(alias = "wifiLocation", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
        })
public class WifiBindV3Plugin extends Plugin {
    // Attempt id allowed to receive and release the binding; replaced by each connect or verify
    // call.
    private final WifiBindV3AttemptOwner bindingOwner = new WifiBindV3AttemptOwner();
    private WifiBindV3Session session;
    // Alias of the request in flight, handed to the callback so one flow never asks the same alias
    // twice.
    private String requestedPermissionAlias;

    @Override
    public void load() {
        session = new WifiBindV3Session(new AndroidWifiBindV3Connectivity(getContext()));
    }

    @Override
    protected void handleOnDestroy() {
        // Ownership and the shared record are cleared even when no session was created.
        if (session != null) {
            session.destroy();
        }
        bindingOwner.clear();
        WifiBindV3OwnedNetwork.clear();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void requestWifiAccess(PluginCall call) {
        // A null alias means nothing has been asked yet in this flow.
        continueWifiAccessRequest(call, null);
    }

    /**
     * Capacitor invokes this callback by name after a permission request;
     * continue with the next permission that is still missing.
     */
    @PermissionCallback
    private void wifiAccessPermissionCallback(PluginCall call) {
        // Example: after asking wifiLocation, a still-missing fine location resolves with its
        // error instead of asking again.
        String alias = requestedPermissionAlias;
        requestedPermissionAlias = null;
        continueWifiAccessRequest(call, alias);
    }

    @PluginMethod
    public void connectToWifi(PluginCall call) {
        String ssid = validSsid(call);
        if (ssid == null) return;
        // Below Android 10 the exact request is not attempted; the caller is sent to Wi-Fi
        // settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            resolveFailure(call, "WIFI_SETTINGS_REQUIRED", true);
            return;
        }
        String blocked = accessError();
        if (blocked != null) {
            // Only a disabled location service is flagged as fixable in settings here.
            resolveFailure(call, blocked, WifiBindV3Access.LOCATION_SERVICES_DISABLED.equals(blocked));
            return;
        }
        // The old record is dropped and the new attempt becomes owner before the request starts;
        // with a null attemptId, only a null id is later permitted.
        WifiBindV3OwnedNetwork.clear();
        bindingOwner.begin(call.getString("attemptId"));
        session.requestExact(ssid, listener(call));
    }

    /** Open only the platform-owned general Wi-Fi settings destination. */
    @PluginMethod
    public void openWifiSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Needed because the activity is started from the plugin's context rather than from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (RuntimeException e) {
            resolveFailure(call, "WIFI_SETTINGS_UNAVAILABLE", false);
        }
    }

    /** Open only the platform-owned location-source settings destination. */
    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (RuntimeException e) {
            resolveFailure(call, "LOCATION_SETTINGS_UNAVAILABLE", false);
        }
    }

    @PluginMethod
    public void verifyAndBindCurrentWifi(PluginCall call) {
        String ssid = validSsid(call);
        if (ssid == null) return;
        String blocked = accessError();
        if (blocked != null) {
            // Unlike connectToWifi, every access block here is flagged as settings-required.
            resolveFailure(call, blocked, true);
            return;
        }
        WifiBindV3OwnedNetwork.clear();
        bindingOwner.begin(call.getString("attemptId"));
        session.verifyAndBindCurrent(ssid, listener(call));
    }

    @PluginMethod
    public void release(PluginCall call) {
        String attemptId = call.getString("attemptId");
        // A non-owner gets released false with state WIFI_BOUND and nothing is cleared.
        if (!bindingOwner.permits(attemptId)) {
            JSObject rejected = new JSObject();
            rejected.put("state", "WIFI_BOUND");
            rejected.put("released", false);
            call.resolve(rejected);
            return;
        }
        // Ownership and the shared record are cleared whatever the session reports.
        boolean released = session.release();
        bindingOwner.clearIfOwner(attemptId);
        WifiBindV3OwnedNetwork.clear();
        JSObject result = new JSObject();
        result.put("state", "IDLE");
        result.put("released", released);
        call.resolve(result);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        WifiBindV3Session.Status status = session.status();
        JSObject result = new JSObject();
        result.put("state", status.bound ? "WIFI_BOUND" : "IDLE");
        result.put("networkBound", status.bound);
        if (status.ssid != null) result.put("ssid", status.ssid);
        // Neither bound nor pending means any leftover ownership and record are stale, so status
        // reads also reset them.
        if (!status.bound && !status.pending) {
            WifiBindV3OwnedNetwork.clear();
            bindingOwner.clear();
        }
        call.resolve(result);
    }

    private String validSsid(PluginCall call) {
        String ssid = call.getString("ssid");
        // Resolves the call itself and returns null, which each caller takes as already answered.
        if (!WifiBindV3Ssid.isContractSsid(ssid)) {
            resolveFailure(call, "SSID_CONTRACT_INVALID", false);
            return null;
        }
        return ssid;
    }

    private WifiBindV3Session.Listener listener(PluginCall call) {
        return new WifiBindV3Session.Listener() {
            @Override
            public void onBound(String ssid) {
                // Without a session-owned network nothing is published and the bind is reported
                // failed.
                WifiBindV3Network network = session.ownedNetwork();
                if (network == null) {
                    resolveFailure(call, "WIFI_BIND_FAILED", false);
                    return;
                }
                WifiBindV3OwnedNetwork.publish(network, ssid);
                // A newer connect or verify replaces the owner, so an older call finishing later
                // gets WIFI_REQUEST_CANCELLED even though the record was published.
                if (!bindingOwner.permits(call.getString("attemptId"))) {
                    resolveFailure(call, "WIFI_REQUEST_CANCELLED", false);
                    return;
                }
                JSObject result = new JSObject();
                result.put("state", "WIFI_BOUND");
                result.put("ssid", ssid);
                result.put("networkBound", true);
                call.resolve(result);
            }

            @Override
            public void onFailure(String error, boolean settingsRequired) {
                // Drops ownership only if this call still holds it, leaving a newer attempt
                // untouched.
                bindingOwner.clearIfOwner(call.getString("attemptId"));
                resolveFailure(call, error, settingsRequired);
            }
        };
    }

    private void continueWifiAccessRequest(PluginCall call, String requestedAlias) {
        String blocked = accessError();
        // Fine location is asked before nearby Wi-Fi; whatever still blocks after its own request,
        // or null, becomes the result.
        if (WifiBindV3Access.FINE_LOCATION_REQUIRED.equals(blocked)
                && !"wifiLocation".equals(requestedAlias)) {
            requestAccessPermission("wifiLocation", call);
            return;
        }
        if (WifiBindV3Access.NEARBY_WIFI_REQUIRED.equals(blocked)
                && !"nearbyWifi".equals(requestedAlias)) {
            requestAccessPermission("nearbyWifi", call);
            return;
        }
        resolvePermission(call, blocked);
    }

    private void requestAccessPermission(String alias, PluginCall call) {
        requestedPermissionAlias = alias;
        // Capacitor calls the method named here once the user answers.
        requestPermissionForAlias(alias, call, "wifiAccessPermissionCallback");
    }

    // Returns one blocking error code from SDK level, fine-location grant, nearby-Wi-Fi grant and
    // location-service state, or null when nothing blocks.
    private String accessError() {
        return WifiBindV3Access.blockedReason(Build.VERSION.SDK_INT,
                WifiBindV3LocationPermission.isPreciseGranted(
                        getContext().checkSelfPermission(
                                WifiBindV3LocationPermission.FINE)),
                getPermissionState("nearbyWifi") == PermissionState.GRANTED,
                WifiBindV3LocationService.isEnabled(getContext()));
    }

    private void resolvePermission(PluginCall call, String blocked) {
        JSObject result = new JSObject();
        result.put("granted", blocked == null);
        if (blocked != null) {
            result.put("error", blocked);
            if (WifiBindV3Access.LOCATION_SERVICES_DISABLED.equals(blocked)) {
                result.put("settingsRequired", true);
            }
        }
        call.resolve(result);
    }

    private static void resolveFailure(PluginCall call, String error, boolean settingsRequired) {
        JSObject result = new JSObject();
        result.put("state", "ERROR");
        result.put("error", error);
        // settingsRequired is present only when true.
        if (settingsRequired) result.put("settingsRequired", true);
        call.resolve(result);
    }
}
