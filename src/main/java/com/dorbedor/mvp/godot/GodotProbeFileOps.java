/*
 * Performs the device-suite probe's file work in one directory through POSIX calls, and records
 * each file it touches as an Identity of device, inode and size. writeExclusive makes a new file
 * and takes its identity from the open descriptor. linkCreateOnlyAndIdentify gives that file a
 * second name by hard link, and deleteOwnedAndSync removes a name. Both re-run lstat first and
 * stop if the name no longer matches the identity. Callers keep the returned Identity values
 * between these calls. Every failure becomes a ProbeException whose message carries only the file
 * name.
 */
package com.dorbedor.mvp.godot;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * File operations of the device-suite probe, on the files directory only and by file identity
 * (device, inode, size): no symlink is followed, no existing name is replaced, and each change is
 * synced to the directory.
 */
final class GodotProbeFileOps {
    /**
     * Static helpers only; never instantiated.
     */
    private GodotProbeFileOps() {}

    /**
     * A snapshot of one file, compared field by field later. The size is part of it, so a file
     * that keeps its inode but was truncated or extended no longer counts as the same file.
     */
    static final class Identity {
        final long device;
        final long inode;
        final long size;
        final File file;

        Identity(long device, long inode, long size, File file) {
            this.device = device;
            this.inode = inode;
            this.size = size;
            this.file = file;
        }

        /**
         * All three values must match. For example, the same device and inode with 10 bytes
         * instead of 12 fails.
         */
        private boolean sameFile(StructStat stat) {
            return stat.st_dev == device && stat.st_ino == inode && stat.st_size == size;
        }
    }

    static final class ProbeException extends Exception {
        ProbeException(String message) {
            super(message);
        }
    }

    /** The identity of a regular file directly inside root; links and other kinds are refused. */
    static Identity regularCanonicalFile(File root, File child) throws ProbeException {
        // getCanonicalFile resolves "..", "." and symlinks. Root must already be canonical,
        // because equals compares the paths as written.
        try {
            File canonical = child.getCanonicalFile();
            // A symlink fails the name check. For example, root/x pointing at root/y canonicalizes
            // to the name y, which differs from x. A path that lands in another directory fails
            // the parent check.
            if (!root.equals(canonical.getParentFile()) || !canonical.getName().equals(child.getName())) {
                throw new ProbeException("outside the files directory: " + child.getName());
            }
        } catch (IOException e) {
            throw new ProbeException("unresolvable: " + child.getName());
        }
        // The name is checked once more with lstat, so it is accepted only if it is itself a
        // regular file.
        return identify(child);
    }

    /** Creates root/name, failing if the name exists, and writes and syncs the payload. */
    static Identity writeExclusive(File root, String name, byte[] payload) throws ProbeException {
        File file = new File(root, name);
        FileDescriptor descriptor = null;
        try {
            // O_EXCL makes creation fail if the name exists, and O_NOFOLLOW refuses a symlink at
            // the last component. Mode 0600 limits access to the app's user.
            descriptor = Os.open(file.getPath(),
                    OsConstants.O_WRONLY | OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_NOFOLLOW, 0600);
            int written = 0;
            // Os.write may write fewer bytes than asked, so the offset advances until the whole
            // payload is out. An empty payload skips the loop and leaves an empty file.
            while (written < payload.length) {
                written += Os.write(descriptor, payload, written, payload.length - written);
            }
            // The data is flushed before fstat, so the identity, size included, describes what is
            // on disk. It is taken from the descriptor rather than the name.
            Os.fsync(descriptor);
            StructStat stat = Os.fstat(descriptor);
            return new Identity(stat.st_dev, stat.st_ino, stat.st_size, file);
        } catch (ErrnoException | InterruptedIOException e) {
            throw new ProbeException("write failed: " + name);
        } finally {
            // Runs on every path, including a failure after open; descriptor stays null if open
            // itself failed.
            close(descriptor);
        }
    }

    /** Links the owned file as target (never replacing a name) and returns the target's identity. */
    static Identity linkCreateOnlyAndIdentify(Identity source, File root, File target) throws ProbeException {
        // Only the parent path as written is compared here; target is not canonicalized.
        if (!root.equals(target.getParentFile())) throw new ProbeException("outside the files directory");
        try {
            // The source is checked again right before linking. Os.link never overwrites: it fails
            // if target already exists, and that failure is reported as "link failed".
            if (!source.sameFile(Os.lstat(source.file.getPath()))) throw new ProbeException("source changed");
            Os.link(source.file.getPath(), target.getPath());
        } catch (ErrnoException e) {
            throw new ProbeException("link failed: " + target.getName());
        }
        // Matching device, inode and size confirms the new name is a hard link to the owned file.
        // Nothing is synced here; syncDirectory is a separate call.
        Identity linked = identify(target);
        if (linked.device != source.device || linked.inode != source.inode || linked.size != source.size) {
            throw new ProbeException("target is another file");
        }
        return linked;
    }

    static void syncDirectory(File root) throws ProbeException {
        FileDescriptor descriptor = null;
        try {
            // The directory is opened read-only and fsynced so that names created or removed in it
            // are made durable.
            descriptor = Os.open(root.getPath(), OsConstants.O_RDONLY, 0);
            Os.fsync(descriptor);
        } catch (ErrnoException e) {
            throw new ProbeException("directory sync failed");
        } finally {
            close(descriptor);
        }
    }

    /** Deletes the file only while it is still the one identified, then syncs the directory. */
    static void deleteOwnedAndSync(Identity owned, File root) throws ProbeException {
        try {
            // lstat inspects the name itself, so a symlink put in the file's place is never
            // followed. It fails the S_ISREG test instead.
            StructStat stat = Os.lstat(owned.file.getPath());
            if (!OsConstants.S_ISREG(stat.st_mode) || !owned.sameFile(stat)) {
                throw new ProbeException("not the owned file: " + owned.file.getName());
            }
            Os.remove(owned.file.getPath());
        } catch (ErrnoException e) {
            throw new ProbeException("delete failed: " + owned.file.getName());
        }
        // If the sync fails after the remove succeeded, this still throws although the name is
        // already gone.
        syncDirectory(root);
    }

    /**
     * Uses lstat, so a symlink reads as "not a regular file" rather than as its target.
     */
    private static Identity identify(File file) throws ProbeException {
        try {
            StructStat stat = Os.lstat(file.getPath());
            if (!OsConstants.S_ISREG(stat.st_mode)) throw new ProbeException("not a regular file: " + file.getName());
            return new Identity(stat.st_dev, stat.st_ino, stat.st_size, file);
        } catch (ErrnoException e) {
            throw new ProbeException("stat failed: " + file.getName());
        }
    }

    /**
     * Close errors are swallowed so that they never replace the exception already in flight.
     */
    private static void close(FileDescriptor descriptor) {
        if (descriptor == null) return;
        try {
            Os.close(descriptor);
        } catch (ErrnoException ignored) {
            // Nothing more to release.
        }
    }
}
