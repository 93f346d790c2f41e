/*
 * Robolectric tests of the LanSync plugin against a DesktopServer started for each test with a
 * fixed secret. scanAndPair lets the QR activity see the given text, posts scanAndPair with the
 * phone's declared domains, and runs the started activity so the pairing answer can arrive.
 * pairAndAccept checks that answer, the SAS the desktop also shows, and the desktop's acceptance,
 * and returns the session id. The tests then send a draft and its files, present a forged
 * fingerprint, or compare the desktop's per-domain answers and cancel.
 */
package com.dorbedor.mvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbedor.mvp.lansync.core.Hex;
import com.dorbedor.stubs.DesktopServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LanSyncPluginTest {
    /**
     * Handed to DesktopServer at start: 16 ASCII bytes.
     */
    private static final byte[] SECRET = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Domain declaration used by most pairings: nodocrop schema 1 with its library name and no
     * areas entries, so the desktop answers only for nodocrop.
     */
    private static final JSONObject NODOCROP = new JSONObject(Map.of("nodocropSchema", 1, "nodocropLib", "nodocrop-2"));
    private DesktopServer desktop;
    private AppHost host;

    @Before
    public void start() throws Exception {
        desktop = DesktopServer.start(SECRET);
        QrCaptureActivitiesTest.camera(true);
        host = AppHost.start();
    }

    /** The phone scans the QR the desktop shows and pairs, declaring its domains; returns the answer. */
    private JSONObject scanAndPair(String qr, JSONObject domains) throws Exception {
        QrCaptureActivitiesTest.cameraSees(qr);
        String id = host.post("LanSync", "scanAndPair", domains);
        // Drives the activity the post started, with no callback of its own. The pairing answer
        // only arrives after it has run.
        host.runStartedActivity(null);
        // Twenty seconds leave room for the network pairing with the desktop.
        return host.await(id, 20_000);
    }

    /**
     * Returns the session id that send needs, and only once the desktop has accepted.
     */
    private String pairAndAccept() throws Exception {
        JSONObject paired = scanAndPair(desktop.qrText(), NODOCROP);
        assertTrue(paired.toString(), paired.getBoolean("success"));
        JSONObject data = paired.getJSONObject("data");
        assertEquals(DesktopServer.NAME, data.getJSONObject("desktop").getString("name"));
        assertEquals("ok", data.getJSONObject("desktop").getString("nodocrop"));
        // NODOCROP declares no areas domain, so the desktop's answer carries no areas key.
        assertFalse("no answer for a domain not declared", data.getJSONObject("desktop").has("areas"));
        assertEquals("the SAS both screens show", desktop.sas(), data.getString("sas"));
        // Posted before desktop.accept() so that the waiting call is already pending when the
        // acceptance arrives.
        String accepted = host.post("LanSync", "awaitAccepted", null);
        desktop.accept();
        assertEquals("accepted", host.await(accepted, 20_000).getJSONObject("data").getString("state"));
        return data.getString("session");
    }

    private File dataFile(String path, String content) throws Exception {
        // Data files sit under the activity's files folder, at the relative paths the draft names.
        File file = new File(host.activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Test
    public void pairsSendsTheDraftAndReadsTheOutcome() throws Exception {
        String session = pairAndAccept();
        File plan = dataFile("nodocrop/plan.bin", "plano de la sala");
        dataFile("media/foto.jpg", "foto");
        // The draft lives in the cache at lan-sync/<session>/draft.json, so send finds it by
        // session id.
        File draft = new File(host.activity.getCacheDir(), "lan-sync/" + session + "/draft.json");
        draft.getParentFile().mkdirs();
        // Lists one nodocrop file and two media files. media/ida.jpg is never created, so send
        // reports 2 files and 1 missing.
        Files.writeString(draft.toPath(), "{\"v\":1,\"createdAt\":\"2026-12-16T10:00:00\","
                + "\"nodocrop\":[{\"path\":\"nodocrop/plan.bin\"}],"
                + "\"media\":[{\"mediaId\":\"m1\",\"path\":\"media/foto.jpg\"},{\"mediaId\":\"m2\",\"path\":\"media/ida.jpg\"}]}");

        // Listens before send so that no progress event is missed.
        String progress = host.listen("LanSync", "progress");
        JSONObject sent = host.call("LanSync", "send", new JSONObject().put("session", session));
        assertTrue(sent.toString(), sent.getBoolean("success"));
        assertEquals(2, sent.getJSONObject("data").getInt("files"));
        assertEquals(1, sent.getJSONObject("data").getInt("missing"));
        List<JSONObject> events = host.events(progress);
        // The last progress event counts both existing files as sent.
        assertEquals(2, events.get(events.size() - 1).getJSONObject("data").getInt("sent"));
        String hash = Hex.encode(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(plan.toPath())));
        // The desktop keys received files by the hex SHA-256 of their bytes, so the plan's content
        // is found under that hash.
        assertArrayEquals(Files.readAllBytes(plan.toPath()), desktop.files.get(hash));

        assertEquals("received", host.call("LanSync", "awaitOutcome", null).getJSONObject("data").getString("state"));
        // Once the outcome is received, the session's cache folder and its draft are removed.
        assertFalse("the session folder is removed", draft.getParentFile().exists());
    }

    @Test
    public void aWrongFingerprintIsRefused() throws Exception {
        // Replaces the 64-hex fingerprint in the QR JSON with a different well-formed one ("ab"
        // repeated 32 times), so the desktop's certificate no longer matches.
        String forged = desktop.qrText().replaceAll("\"fp\":\"[0-9a-f]{64}\"", "\"fp\":\"" + "ab".repeat(32) + "\"");
        assertEquals("TLS_FINGERPRINT", LlamaPluginTest.code(scanAndPair(forged, NODOCROP)));
    }

    @Test
    public void reportsTheDomainsTheDesktopTakesAndCancels() throws Exception {
        // Declares areas for the desktop's own user, plus a newer nodocrop schema and library than
        // NODOCROP.
        JSONObject paired = scanAndPair(desktop.qrText(), new JSONObject(Map.of("areasSchema", 1,
                "areasUserId", DesktopServer.USER, "nodocropSchema", 2, "nodocropLib", "nodocrop-3")));
        assertTrue(paired.toString(), paired.getBoolean("success"));
        JSONObject answers = paired.getJSONObject("data").getJSONObject("desktop");
        assertEquals("the areas proof is the desktop's user's", "ok", answers.getString("areas"));
        // nodocrop schema 2 gets SCHEMA_FUTURE from the desktop, yet the pairing itself still
        // succeeds.
        assertEquals("SCHEMA_FUTURE", answers.getString("nodocrop"));
        assertTrue(host.call("LanSync", "cancel", null).getBoolean("success"));
        // Polls up to 200 times, pumping 10 ms each, which gives the desktop about two seconds to
        // see the cancel.
        for (int i = 0; i < 200 && !"cancelled".equals(desktop.state()); i++) host.pumpFor(10);
        assertEquals("cancelled", desktop.state());
        // After cancel there is no session left to wait on, so awaitAccepted fails with
        // UNEXPECTED.
        assertEquals("UNEXPECTED", LlamaPluginTest.code(host.call("LanSync", "awaitAccepted", null)));
    }
}
