/*
 * Pins down four LAN sync rules through expected results and failure codes: which QR payloads
 * parse, which network a peer address routes over, which draft bundles become a plan, and how
 * progress reports are thinned. Each failing case goes through code(), which turns the expected
 * LanSyncException into its code string, so every rule is a single assertEquals. The plan test
 * writes real files into temporary directories, and the progress test drives a fake clock.
 */
package com.dorbedor.mvp.lansync.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the LAN sync jobs rest on: the QR, the route, the plan and the progress. */
public class LanSyncRulesTest {
    /**
     * A fixed 64-character fingerprint shared by every payload, so the cases differ only in port,
     * address or extra text.
     */
    private static final String FP = "ab".repeat(32);

    /**
     * The port is inserted unquoted, so a port string such as 47000.0 lands in the JSON as a
     * number literal. The extra text is spliced in before the closing brace to add keys.
     */
    private static String qr(String port, String ip, String extra) {
        return "{\"v\":1,\"ip\":\"" + ip + "\",\"port\":" + port + ",\"fp\":\"" + FP
                + "\",\"secret\":\"MDOyRdD4Rri5LEIpX8ZkJn\",\"name\":\"Escritorio\"" + extra + "}";
    }

    /**
     * Returns the code of the LanSyncException the step throws. Any other exception becomes an
     * AssertionError, so a wrong exception type fails the test instead of yielding a code.
     */
    private static String code(ThrowingRunnable step) {
        try {
            step.run();
        } catch (LanSyncException e) {
            return e.code();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reached only when the step throws nothing. fail throws, so the return below only
        // satisfies the compiler.
        fail("no failure");
        return null;
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable would not allow.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void theQrIsStrictJsonWithAPrivateAddress() throws Exception {
        assertEquals(47000, QrPayload.parse(qr("47000", "192.168.1.20", "")).port());
        // A public address is refused, though the JSON is otherwise identical to the accepted one.
        assertEquals("QR_INVALID", code(() -> QrPayload.parse(qr("47000", "8.8.8.8", ""))));
        // 47000.0 has the port's numeric value but is not an integer literal, and it must fail.
        assertEquals("QR_INVALID", code(() -> QrPayload.parse(qr("47000.0", "192.168.1.20", ""))));
        // The escape puts a non-ASCII decimal digit inside the port.
        assertEquals("QR_INVALID", code(() -> QrPayload.parse(qr("4\u0667000", "192.168.1.20", ""))));
        // A second name key: a duplicate key fails rather than letting one value win.
        assertEquals("QR_INVALID", code(() -> QrPayload.parse(qr("47000", "192.168.1.20", ",\"name\":\"Otro\""))));
        // An unknown key fails.
        assertEquals("QR_INVALID", code(() -> QrPayload.parse(qr("47000", "192.168.1.20", ",\"x\":1"))));
        // Text after the closing brace fails, so the whole input must be a single JSON value.
        assertEquals("QR_INVALID", code(() -> QrPayload.parse(qr("47000", "192.168.1.20", "") + " x")));
    }

    @Test
    public void theRouteIsTheLocalNetworkHoldingTheAddress() throws Exception {
        // All three subnets are /24 networks that hold 192.168.1.20. Only the flag pair differs,
        // and only wifi with true/false is expected to be chosen.
        List<RoutePolicy.NetworkInfo> networks = Arrays.asList(
                new RoutePolicy.NetworkInfo("vpn", true, true, List.of(new RoutePolicy.Subnet("192.168.1.5", 24))),
                new RoutePolicy.NetworkInfo("mobile", false, false, List.of(new RoutePolicy.Subnet("192.168.1.6", 24))),
                new RoutePolicy.NetworkInfo("wifi", true, false, List.of(new RoutePolicy.Subnet("192.168.1.37", 24))));
        assertEquals("wifi", RoutePolicy.choose(networks, "192.168.1.20"));
        assertEquals("NO_LOCAL_NETWORK", code(() -> RoutePolicy.choose(networks, "192.168.2.20")));
    }

    @Test
    public void thePlanHoldsOnlyDeclaredDomainsRealDatesAndContainedPaths() throws Exception {
        File data = Files.createTempDirectory("data").toFile();
        File session = Files.createTempDirectory("session").toFile();
        // plan.bin exists only under data, the second locator argument.
        Files.writeString(new File(data, "plan.bin").toPath(), "plano");
        BundlePlanner.FileLocator locator = new ContainedFileLocator(session, data);
        BundlePlanner.Declared nodocrop = new BundlePlanner.Declared(null, 1, "nodocrop-2");
        // Never reports cancellation; the cancelled case swaps in a check that answers true.
        FileHasher.Cancellation going = () -> false;
        BundlePlanner.Plan plan = BundlePlanner.plan(draft("2024-02-29T10:00:00", "nodocrop", "plan.bin"),
                nodocrop, locator, going);
        // One declared file gives one file and one hash source, and the manifest carries the third
        // Declared argument as lib.
        assertEquals(1, plan.files);
        assertEquals(1, plan.sourcesByHash.size());
        assertTrue(new String(plan.manifest, StandardCharsets.UTF_8).contains("\"lib\":\"nodocrop-2\""));

        // The same draft under a domain key other than nodocrop is refused.
        assertEquals("BAD_BUNDLE", code(() -> BundlePlanner.plan(draft("2024-02-29T10:00:00", "areas", "plan.bin"),
                nodocrop, locator, going)));
        // 2023 is not a leap year, so 2023-02-29 is no real date, while 2024-02-29 is.
        assertEquals("BAD_BUNDLE", code(() -> BundlePlanner.plan(draft("2023-02-29T10:00:00", "nodocrop", "plan.bin"),
                nodocrop, locator, going)));
        // ../plan.bin points out of the data directory.
        assertEquals("BAD_BUNDLE", code(() -> BundlePlanner.plan(draft("2024-02-29T10:00:00", "nodocrop", "../plan.bin"),
                nodocrop, locator, going)));
        assertEquals("CANCELLED_LOCALLY", code(() -> BundlePlanner.plan(draft("2024-02-29T10:00:00", "nodocrop", "plan.bin"),
                nodocrop, locator, () -> true)));

        // One byte over the media limit. The draft carries only a media entry, so the size check
        // is what fails.
        Files.write(new File(data, "big.jpg").toPath(), new byte[(int) BundleLimits.MAX_MEDIA + 1]);
        assertEquals("TOO_LARGE", code(() -> BundlePlanner.plan(("{\"v\":1,\"createdAt\":\"2024-01-01T00:00:00\","
                + "\"media\":[{\"mediaId\":\"m1\",\"path\":\"big.jpg\"}]}").getBytes(StandardCharsets.UTF_8),
                nodocrop, locator, going)));
    }

    /**
     * Wraps one path entry under the given domain key, with the given creation date, into a
     * version-1 draft.
     */
    private static byte[] draft(String createdAt, String domain, String path) {
        return ("{\"v\":1,\"createdAt\":\"" + createdAt + "\",\"" + domain + "\":[{\"path\":\"" + path + "\"}]}")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void progressPassesTheFirstAndLastUpdatesAndThrottlesTheRest() {
        // A one-element array, so the test body can move the clock that the lambda reads.
        long[] now = {0};
        List<Integer> seen = new ArrayList<>();
        // Every report that passes is recorded by its sent count; the interval is 100 on the fake
        // clock.
        ThrottledProgress progress = new ThrottledProgress((sent, total) -> seen.add(sent), () -> now[0], 100);
        progress.onProgress(0, 3);
        // Still at time 0, right after the first report, so this one is dropped.
        progress.onProgress(1, 3);
        now[0] = 150;
        // 150 is at least 100 past the last passed report, so 2 passes.
        progress.onProgress(2, 3);
        // Still at 150, 0 past the last pass, yet 3 of 3 is the final report and passes.
        progress.onProgress(3, 3);
        assertEquals(Arrays.asList(0, 2, 3), seen);
    }
}
