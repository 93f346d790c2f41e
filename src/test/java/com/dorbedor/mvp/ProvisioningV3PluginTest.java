/*
 * Drives the ProvisioningV3 plugin through whole provisioning runs against a device server and a
 * cloud server, both started fresh for each test, on a phone that has Wi-Fi access granted and
 * location on. A run identifies the device by a scanned QR label or a typed code, joins its access
 * point through WifiBindV3 under attempt "a1", lists the device's networks, then submits the home
 * Wi-Fi with account "ana". The resulting attempt is then recovered, resumed, claimed, checked,
 * cancelled or closed. The steps must come in this order: connectAndScan needs an identified
 * session and a bound access point, and createClaim needs that binding released first.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbedor.stubs.CloudServer;
import com.dorbedor.stubs.DeviceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningV3PluginTest {
    /**
     * The SSID built from this ID, "NODO-V3-" + ID, must equal WifiBindV3PluginTest.SSID, because
     * connect always joins that fixed SSID.
     */
    static final String ID = "0123456789ab";
    /**
     * The label carries this setup code and the device server is started with it;
     * rejectsAWrongSetupCodeAndAMalformedLabel starts a device with a different code to make the
     * security check fail.
     */
    static final String SETUP = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * A version 3 label as JSON; scanLabel shows it to the camera as a QR code, while a label
     * holding only {"v":2} is answered LABEL_INVALID.
     */
    static final String LABEL = "{\"v\":3,\"id\":\"" + ID + "\",\"env\":\"production\",\"ssid\":\"NODO-V3-" + ID
            + "\",\"username\":\"" + ID + "\",\"setup\":\"" + SETUP + "\"}";
    static final String HOME_B64 = "Q0FTQQ=="; // "CASA"

    private DeviceServer device;
    private CloudServer cloud;
    private AppHost host;

    @Before
    public void start() throws Exception {
        // The device knows two networks, so connectAndScan lists exactly two, and only
        // "secreto123" is the CASA password that submitHomeWifi can succeed with.
        device = DeviceServer.start(ID, SETUP, Map.of("CASA", "secreto123", "VECINO", "otra-clave"));
        // The cloud maps bearer tokens to account ids: token-ana authenticates ana and token-bob
        // authenticates bob, and any other token, such as "token-expired", is unknown to it.
        cloud = CloudServer.start(Map.of("token-ana", "ana", "token-bob", "bob"));
        // Linking the device to the cloud lets it report coming online, which in createsTheClaim
        // turns the claim to OWNED; cancelsTheClaim sets this to null before provisioning.
        device.cloud = cloud;
        host = WifiBindV3PluginTest.phone(true, true);
    }

    /** Identifies the device by its QR label, seen by the camera. */
    private JSONObject scanLabel(String sessionId, String label) throws Exception {
        // The camera is granted first so capture does not end as denied, and the scene is set
        // before requestQr starts the capture activity; the answer is then awaited for up to 10
        // seconds.
        QrCaptureActivitiesTest.camera(true);
        QrCaptureActivitiesTest.cameraSees(label);
        String id = host.post("ProvisioningV3", "requestQr", new JSONObject().put("sessionId", sessionId));
        host.runStartedActivity(null);
        return host.await(id, 10_000);
    }

    /** Label scanned, the phone on the device's access point, the device's networks scanned. */
    private JSONObject connectAndScan(String sessionId) throws Exception {
        // Asserting the label scan here means any failure code returned comes from connectAndScan
        // itself, after the phone has joined the access point under attempt "a1".
        assertTrue(scanLabel(sessionId, LABEL).getBoolean("success"));
        WifiBindV3PluginTest.connect(host, "a1");
        return host.call("ProvisioningV3", "connectAndScan", new JSONObject().put("sessionId", sessionId));
    }

    /**
     * The network id is the base64 id that the scan gives CASA, and the attempt is tied to account
     * "ana", so a claim by any other account is refused.
     */
    private JSONObject submitHomeWifi(String sessionId, String password) throws Exception {
        return host.call("ProvisioningV3", "submitWifi", new JSONObject().put("sessionId", sessionId)
                .put("networkId", HOME_B64).put("password", password).put("accountId", "ana"));
    }

    private void releaseDeviceWifi() throws Exception {
        // The attempt id must match the "a1" used by connect, since release under another id
        // reports released false and leaves the binding in place.
        host.call("WifiBindV3", "release", new JSONObject().put("attemptId", "a1"));
    }

    @Test
    public void identifiesConnectsScansSendsWifiAndResumesThePendingAttempt() throws Exception {
        JSONObject identified = scanLabel("s1", LABEL).getJSONObject("data");
        assertEquals(ID, identified.getString("id"));
        assertEquals("NODO-V3-" + ID, identified.getString("ssid"));
        // Identification alone is not enough: before the phone has joined the access point,
        // connectAndScan answers WIFI_BOUND_REQUIRED.
        assertEquals("WIFI_BOUND_REQUIRED", LlamaPluginTest.code(
                host.call("ProvisioningV3", "connectAndScan", new JSONObject().put("sessionId", "s1"))));

        WifiBindV3PluginTest.connect(host, "a1");
        JSONObject scanned = host.call("ProvisioningV3", "connectAndScan", new JSONObject().put("sessionId", "s1"));
        assertTrue(scanned.toString(), scanned.getBoolean("success"));
        JSONArray networks = scanned.getJSONObject("data").getJSONArray("networks");
        assertEquals(2, networks.length());
        // The order of the two networks is not fixed, so the home entry is picked by its label.
        JSONObject home = networks.getJSONObject(0).getString("label").equals("CASA")
                ? networks.getJSONObject(0) : networks.getJSONObject(1);
        assertEquals(HOME_B64, home.getString("id"));

        // A wrong seven-character password is answered WIFI_PASSWORD_INVALID and leaves the
        // session usable, so the correct password then succeeds and saves the configuration.
        assertEquals("WIFI_PASSWORD_INVALID", LlamaPluginTest.code(submitHomeWifi("s1", "1234567")));
        JSONObject sent = submitHomeWifi("s1", "secreto123");
        assertTrue(sent.toString(), sent.getBoolean("success"));
        assertTrue(sent.getJSONObject("data").getBoolean("configurationSaved"));
        String attemptId = sent.getJSONObject("data").getString("attemptId");

        // recoverPending takes no session and reports the attempt just submitted, with its claim
        // still PENDING.
        JSONObject pending = host.call("ProvisioningV3", "recoverPending", null).getJSONObject("data");
        assertTrue(pending.getBoolean("pending"));
        assertEquals(attemptId, pending.getString("attemptId"));
        assertEquals("PENDING", pending.getString("claimStatus"));

        // A new session, s2, resumes the same attempt without identifying anything: the device
        // reports GOT_IP on the home Wi-Fi and is configured but not yet claimed.
        JSONObject resumed = host.call("ProvisioningV3", "resumePendingStatus", new JSONObject().put("sessionId", "s2"));
        assertTrue(resumed.toString(), resumed.getBoolean("success"));
        assertEquals(attemptId, resumed.getJSONObject("data").getString("attemptId"));
        assertEquals("GOT_IP", resumed.getJSONObject("data").getString("wifi"));
        assertEquals("WIFI_CONFIGURED_UNCLAIMED", resumed.getJSONObject("data").getString("state"));

        assertTrue(host.call("ProvisioningV3", "cancel", new JSONObject().put("sessionId", "s2")).getBoolean("success"));
        // Once s2 is cancelled, it holds no local session, so submitting Wi-Fi on it answers
        // LOCAL_SESSION_REQUIRED.
        assertEquals("LOCAL_SESSION_REQUIRED", LlamaPluginTest.code(submitHomeWifi("s2", "secreto123")));
    }

    @Test
    public void rejectsAWrongSetupCodeAndAMalformedLabel() throws Exception {
        // With a device started under a setup code other than the label's, the label still scans
        // but connectAndScan fails with SECURITY2_FAILED.
        DeviceServer.start(ID, "ZZZZZZZZZZZZZZZZZZZZZZZZZZ", Map.of("CASA", "secreto123"));
        assertEquals("SECURITY2_FAILED", LlamaPluginTest.code(connectAndScan("s1")));
        assertEquals("LABEL_INVALID", LlamaPluginTest.code(scanLabel("s2", "{\"v\":2}")));
    }

    @Test
    public void identifiesByTypedCodeOrCancels() throws Exception {
        String id = host.post("ProvisioningV3", "requestCodeEntry", new JSONObject().put("sessionId", "s1"));
        // The fields are the environment, the SSID and the setup code typed in lowercase in
        // dash-separated groups; they give the same id and ssid as the scanned label.
        host.answerDialog(List.of("production", "NODO-V3-" + ID, "abcd-efgh-ijkl-mnop-qrst-uvwxyz"), true);
        JSONObject typed = host.await(id, 5_000).getJSONObject("data");
        assertEquals(ID, typed.getString("id"));
        assertEquals("NODO-V3-" + ID, typed.getString("ssid"));

        String cancelled = host.post("ProvisioningV3", "requestCodeEntry", new JSONObject().put("sessionId", "s2"));
        // Both declining the dialog with no values and dismissing it with back end the request as
        // an error whose message is CODE_ENTRY_CANCELLED.
        host.answerDialog(List.of(), false);
        assertEquals("CODE_ENTRY_CANCELLED", host.await(cancelled, 5_000).getJSONObject("error").getString("message"));

        String dismissed = host.post("ProvisioningV3", "requestCodeEntry", new JSONObject().put("sessionId", "s3"));
        host.shownDialog().onBackPressed();
        assertEquals("CODE_ENTRY_CANCELLED", host.await(dismissed, 5_000).getJSONObject("error").getString("message"));
    }

    @Test
    public void createsTheClaimReadsItsStatusAndOwnership() throws Exception {
        JSONObject scanned = connectAndScan("s1");
        assertTrue(scanned.toString(), scanned.getBoolean("success"));
        // Before any attempt is submitted, the unit is FREE for ana.
        assertEquals("FREE", ownership("s1", "token-ana"));
        String attemptId = submitHomeWifi("s1", "secreto123").getJSONObject("data").getString("attemptId");
        // createClaim refuses while the process is still bound to the device's access point, so
        // the Wi-Fi is released before claiming.
        assertEquals("WIFI_RELEASE_REQUIRED", LlamaPluginTest.code(claim("token-ana", "ana")));
        releaseDeviceWifi();

        // token-bob authenticates bob, but the attempt belongs to ana, so the claim is
        // CLAIM_ACCOUNT_MISMATCH.
        assertEquals("CLAIM_ACCOUNT_MISMATCH", LlamaPluginTest.code(claim("token-bob", "bob")));
        JSONObject created = claim("token-ana", "ana");
        assertTrue(created.toString(), created.getBoolean("success"));
        assertEquals("created", created.getJSONObject("data").getString("status"));
        assertEquals(attemptId, created.getJSONObject("data").getString("attemptId"));
        // closeAttempt refuses while the claim is still live.
        assertEquals("a live claim keeps its attempt", "CLAIM_NOT_TERMINAL", LlamaPluginTest.code(host.call("ProvisioningV3", "closeAttempt",
                new JSONObject().put("accountId", "ana").put("attemptId", attemptId))));
        // With every token removed, the cloud cannot authenticate anything, yet the repeated
        // createClaim returns the same expiresAt. The second answer therefore comes from the
        // stored claim record; the tokens are restored right after.
        cloud.tokens.clear();
        assertEquals("a second call answers from the record", created.getJSONObject("data").getString("expiresAt"),
                claim("token-ana", "ana").getJSONObject("data").getString("expiresAt"));
        cloud.tokens.put("token-ana", "ana");

        // getClaimStatus without a token answers CLAIM_AUTH_REQUIRED.
        assertEquals("CLAIM_AUTH_REQUIRED", LlamaPluginTest.code(
                host.call("ProvisioningV3", "getClaimStatus", new JSONObject().put("accountId", "ana"))));
        JSONObject status = host.call("ProvisioningV3", "getClaimStatus",
                new JSONObject().put("token", "token-ana").put("accountId", "ana"));
        assertTrue(status.toString(), status.getBoolean("success"));
        // The device came online with the attempt's claim secret: the claim is consumed.
        assertEquals("OWNED", status.getJSONObject("data").getString("status"));
        assertEquals(ID, status.getJSONObject("data").getJSONObject("device").getString("unitId"));
        assertEquals("OWNED_BY_YOU", ownership("s1", "token-ana"));
        // A token the cloud does not know is answered CLAIM_AUTH_EXPIRED.
        assertEquals("CLAIM_AUTH_EXPIRED", LlamaPluginTest.code(host.call("ProvisioningV3", "checkUnitOwnership",
                new JSONObject().put("sessionId", "s1").put("token", "token-expired"))));

        // Once the claim is OWNED, closeAttempt succeeds, and recoverPending then reports nothing
        // pending.
        assertTrue(host.call("ProvisioningV3", "closeAttempt",
                new JSONObject().put("accountId", "ana").put("attemptId", attemptId)).getBoolean("success"));
        assertFalse(host.call("ProvisioningV3", "recoverPending", null).getJSONObject("data").getBoolean("pending"));
    }

    @Test
    public void cancelsTheClaim() throws Exception {
        // With the device cut off from the cloud, the claim stays live, so cancelClaim can turn it
        // to CANCELLED.
        device.cloud = null;
        JSONObject scanned = connectAndScan("s1");
        assertTrue(scanned.toString(), scanned.getBoolean("success"));
        String attemptId = submitHomeWifi("s1", "secreto123").getJSONObject("data").getString("attemptId");
        releaseDeviceWifi();
        assertTrue(claim("token-ana", "ana").getBoolean("success"));
        JSONObject cancelled = host.call("ProvisioningV3", "cancelClaim", new JSONObject()
                .put("token", "token-ana").put("accountId", "ana").put("attemptId", attemptId));
        assertTrue(cancelled.toString(), cancelled.getBoolean("success"));
        assertEquals("CANCELLED", cancelled.getJSONObject("data").getString("status"));
        assertEquals("CANCELLED", host.call("ProvisioningV3", "recoverPending", null)
                .getJSONObject("data").getString("claimStatus"));
        // After cancellation, createClaim for the same attempt answers CLAIM_WITHDRAWN.
        assertEquals("CLAIM_WITHDRAWN", LlamaPluginTest.code(claim("token-ana", "ana")));
    }

    private JSONObject claim(String token, String accountId) throws Exception {
        return host.call("ProvisioningV3", "createClaim", new JSONObject().put("token", token).put("accountId", accountId));
    }

    /**
     * Runs checkUnitOwnership with the process unbound and then restores the binding, so the
     * caller's Wi-Fi state is unchanged. In createsTheClaim, the first call finds the process
     * bound after connectAndScan, releases it, checks, then reconnects "a1" so submitHomeWifi
     * still works. The second call finds it already released and only checks.
     */
    private String ownership(String sessionId, String token) throws Exception {
        boolean bound = connectivityBound();
        if (bound) releaseDeviceWifi();
        JSONObject answer = host.call("ProvisioningV3", "checkUnitOwnership",
                new JSONObject().put("sessionId", sessionId).put("token", token));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        if (bound) WifiBindV3PluginTest.connect(host, "a1");
        return answer.getJSONObject("data").getString("status");
    }

    private boolean connectivityBound() {
        // A non-null bound network means WifiBindV3 still holds the device's access point for this
        // process.
        return WifiBindV3PluginTest.connectivity(host).getBoundNetworkForProcess() != null;
    }
}
