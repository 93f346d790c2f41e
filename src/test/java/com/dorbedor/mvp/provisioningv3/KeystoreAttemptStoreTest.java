/*
 * Round-trips one attempt record through KeystoreAttemptStore on a Robolectric application. An
 * empty store loads null, and a fresh store instance reads back every field. A copy of the file
 * with one flipped bit fails to load, and clear empties the store again.
 */
package com.dorbedor.mvp.provisioningv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dorbedor.mvp.DeviceKeystore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/** The pending attempt survives in the keystore-sealed store. */
@RunWith(RobolectricTestRunner.class)
public class KeystoreAttemptStoreTest {

    @Test
    public void keepsEveryFieldAndRefusesATamperedFile() throws Exception {
        DeviceKeystore.install();
        Context context = RuntimeEnvironment.getApplication();
        KeystoreAttemptStore store = new KeystoreAttemptStore(context);
        assertNull(store.load());
        V3AttemptRecord saved = new V3AttemptRecord("att-1", "secret", "0123456789ab", "production",
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "ana", "CREATED", "2026-12-16T10:00:00Z", 42L);
        store.save(saved);
        // A new instance, so the fields must come from the file and not from the object that saved
        // them.
        V3AttemptRecord loaded = new KeystoreAttemptStore(context).load();
        // Concatenating all nine fields compares them in one assertion; a mismatch shows both
        // joined strings.
        assertEquals(saved.attemptId + saved.claimSecret + saved.id + saved.env + saved.setup + saved.accountId
                        + saved.claimStatus + saved.claimExpiresAt + saved.createdAtMs,
                loaded.attemptId + loaded.claimSecret + loaded.id + loaded.env + loaded.setup + loaded.accountId
                        + loaded.claimStatus + loaded.claimExpiresAt + loaded.createdAtMs);

        // Flips the lowest bit of byte 20 of the stored file in place, leaving its length
        // unchanged.
        try (RandomAccessFile file = new RandomAccessFile(new File(context.getNoBackupFilesDir(), "v3_attempt.bin"), "rw")) {
            file.seek(20);
            int b = file.read();
            file.seek(20);
            file.write(b ^ 1);
        }
        try {
            store.load();
            fail("a tampered attempt must not load");
        } catch (Exception expected) {
            // AES-GCM refuses it.
        }
        // After clear, the store is back to its empty state.
        store.clear();
        assertNull(store.load());
    }
}
