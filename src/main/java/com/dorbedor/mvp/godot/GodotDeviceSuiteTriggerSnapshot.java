/*
 * Reads the trigger file once and sorts it into one of four outcomes: absent, empty regular file,
 * a control carrying a valid nonce, or reject. It opens the file without following links, checks
 * its type and size with fstat, reads at most one byte past the carrier length, and checks with a
 * second fstat that the file did not change while being read. A control snapshot records the
 * device, inode and size so GodotDeviceSuiteProbe.Publication can tell whether it is the carrier
 * it published.
 */
package com.dorbedor.mvp.godot;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InterruptedIOException;

final class GodotDeviceSuiteTriggerSnapshot {
    private static final String ABSENT = "absent";
    private static final String REGULAR_EMPTY = "regular_empty";
    private static final String CONTROL_PREFIX = "control:";
    private static final String REJECT = "reject";

    private GodotDeviceSuiteTriggerSnapshot() {}

    static Snapshot read(File trustedRoot) {
        if (trustedRoot == null) {
            return Snapshot.reject();
        }

        FileDescriptor descriptor = null;
        Snapshot snapshot = Snapshot.reject();
        try {
            // O_NOFOLLOW makes the open fail on a symbolic link, and O_NONBLOCK keeps the open
            // from waiting on a special file; both end in reject.
            descriptor = Os.open(
                    new File(trustedRoot, GodotDeviceSuiteProbe.TRIGGER_NAME).getPath(),
                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_NONBLOCK,
                    0);
            snapshot = classify(descriptor, Os.fstat(descriptor));
        } catch (ErrnoException error) {
            // ENOENT counts as absent only when the open itself failed; the same error from fstat
            // after opening gives reject.
            snapshot = descriptor == null && error.errno == OsConstants.ENOENT
                    ? Snapshot.absent()
                    : Snapshot.reject();
        } catch (InterruptedIOException | SecurityException ignored) {
            snapshot = Snapshot.reject();
        } finally {
            if (descriptor != null) {
                try {
                    Os.close(descriptor);
                } catch (ErrnoException ignored) {
                    // A failed close overrides any earlier outcome with reject.
                    snapshot = Snapshot.reject();
                }
            }
        }
        return snapshot;
    }

    private static Snapshot classify(FileDescriptor descriptor, StructStat before)
            throws ErrnoException, InterruptedIOException {
        // Only regular files from 0 to 41 bytes go on to be read.
        if (!OsConstants.S_ISREG(before.st_mode)
                || before.st_size < 0
                || before.st_size > GodotDeviceSuiteProbe.CARRIER_LENGTH) {
            return Snapshot.reject();
        }

        byte[] bytes = readBounded(descriptor);
        if (bytes == null) {
            return Snapshot.reject();
        }
        // A second fstat must show the same device, inode and size, and the byte count must equal
        // the first size, or the file changed during the read.
        StructStat after = Os.fstat(descriptor);
        if (!sameRegularFile(before, after) || bytes.length != before.st_size) {
            return Snapshot.reject();
        }
        if (bytes.length == 0) {
            return Snapshot.regularEmpty();
        }
        String nonce = GodotDeviceSuiteProbe.nonceFromCarrier(bytes, bytes.length);
        if (nonce == null) {
            return Snapshot.reject();
        }
        // Identity comes from the first stat, which the second stat has just confirmed.
        return Snapshot.control(nonce, before);
    }

    private static byte[] readBounded(FileDescriptor descriptor)
            throws ErrnoException, InterruptedIOException {
        // One spare byte: a 41-byte carrier reads 41 and stops at end of file, while filling all
        // 42 bytes means the file is longer than any carrier and gives null.
        byte[] buffer = new byte[GodotDeviceSuiteProbe.CARRIER_LENGTH + 1];
        int total = 0;
        while (total < buffer.length) {
            int read = Os.read(descriptor, buffer, total, buffer.length - total);
            if (read == 0) {
                break;
            }
            if (read < 0) {
                return null;
            }
            total += read;
        }
        if (total == buffer.length) {
            return null;
        }
        byte[] output = new byte[total];
        System.arraycopy(buffer, 0, output, 0, total);
        return output;
    }

    private static boolean sameRegularFile(StructStat left, StructStat right) {
        return OsConstants.S_ISREG(right.st_mode)
                && left.st_dev == right.st_dev
                && left.st_ino == right.st_ino
                && left.st_size == right.st_size;
    }

    /**
     * value is the outcome string, with "control:" plus the nonce for controls; only control
     * snapshots carry an identity.
     */
    static final class Snapshot {
        private final String value;
        private final String nonce;
        private final long device;
        private final long inode;
        private final long size;
        private final boolean hasIdentity;

        private Snapshot(String value, String nonce) {
            this(value, nonce, 0, 0, 0, false);
        }

        private Snapshot(
                String value,
                String nonce,
                long device,
                long inode,
                long size,
                boolean hasIdentity) {
            this.value = value;
            this.nonce = nonce;
            this.device = device;
            this.inode = inode;
            this.size = size;
            this.hasIdentity = hasIdentity;
        }

        static Snapshot absent() {
            return new Snapshot(ABSENT, null);
        }

        static Snapshot regularEmpty() {
            return new Snapshot(REGULAR_EMPTY, null);
        }

        static Snapshot control(String nonce, StructStat stat) {
            return new Snapshot(
                    CONTROL_PREFIX + nonce,
                    nonce,
                    stat.st_dev,
                    stat.st_ino,
                    stat.st_size,
                    true);
        }

        static Snapshot reject() {
            return new Snapshot(REJECT, null);
        }

        String value() {
            return value;
        }

        String nonce() {
            return nonce;
        }

        /**
         * Only control() sets a nonce, so a non-null nonce marks a control.
         */
        boolean isControl() {
            return nonce != null;
        }

        boolean matchesCarrier(GodotProbeFileOps.Identity carrier) {
            return isControl()
                    && hasIdentity
                    && carrier != null
                    && device == carrier.device
                    && inode == carrier.inode
                    && size == carrier.size;
        }
    }
}
