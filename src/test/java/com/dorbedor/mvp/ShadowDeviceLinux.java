/*
 * Routes the libcore.io.Linux calls behind android.system.Os to this machine's real file system.
 * open records each descriptor with its Path and FileChannel in one shared map. read, write,
 * fsync, fstat and close look descriptors up there, and close removes them. For descriptors this
 * open did not create, fstat falls back to the parent shadow, close does nothing, and the other
 * calls fail with EBADF. Java IOExceptions become ErrnoException through errno, and stat needs a
 * file system offering the "unix" attribute view.
 */
package com.dorbedor.mvp;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The device's file system calls (android.system.Os), done for real on this machine's files:
 * stat with real device and inode numbers, open with O_CREAT/O_EXCL/O_NOFOLLOW, directories opened
 * to fsync them, read, write, fsync, link and remove. Robolectric's own libcore shadow fakes inodes
 * and cannot open a directory.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowDeviceLinux extends ShadowLinux {
    /**
     * The path is kept because a channel cannot be statted; fstat re-reads the attributes of the
     * path that was opened.
     */
    private record Open(Path path, FileChannel channel) {}

    /**
     * Keys compare by identity, since each open returns its own FileDescriptor object. The map is
     * synchronized so descriptors can be opened and closed from more than one thread.
     */
    private static final Map<FileDescriptor, Open> OPEN = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    @Implementation
    public StructStat stat(String path) throws ErrnoException {
        // No link option is given, so stat follows symbolic links while lstat does not.
        return statOf("stat", path);
    }

    @Override
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        return statOf("lstat", path, LinkOption.NOFOLLOW_LINKS);
    }

    @Override
    @Implementation
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        Open open = OPEN.get(descriptor);
        if (open == null) return super.fstat(descriptor);
        try {
            return statOfPath(open.path(), LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            throw errno("fstat", e);
        }
    }

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Path file = Paths.get(path);
        boolean noFollow = (flags & OsConstants.O_NOFOLLOW) != 0;
        try {
            // With O_NOFOLLOW, a symbolic link fails with ELOOP before anything is opened or
            // created.
            if (noFollow && Files.isSymbolicLink(file)) throw new ErrnoException("open", OsConstants.ELOOP);
            FileDescriptor descriptor;
            FileChannel channel;
            // A directory gets a read-only channel and a fresh FileDescriptor that exists only as
            // a key in OPEN; this is what lets fsync force a directory.
            if (Files.isDirectory(file)) {
                channel = FileChannel.open(file, StandardOpenOption.READ);
                descriptor = new FileDescriptor();
            } else {
                boolean create = (flags & OsConstants.O_CREAT) != 0;
                // O_CREAT with O_EXCL creates the file or fails with EEXIST, and without O_CREAT a
                // missing file fails with ENOENT. O_CREAT alone leaves creation to
                // RandomAccessFile in "rw" mode.
                if (create && (flags & OsConstants.O_EXCL) != 0) {
                    Files.createFile(file);
                } else if (!create && !Files.exists(file)) {
                    throw new NoSuchFileException(path);
                }
                // O_WRONLY and O_RDWR both open "rw", since any access mode other than O_RDONLY
                // counts as writing.
                boolean write = (flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY;
                RandomAccessFile access = new RandomAccessFile(path, write ? "rw" : "r");
                // O_TRUNC empties the file after it is opened.
                if ((flags & OsConstants.O_TRUNC) != 0) access.setLength(0);
                channel = access.getChannel();
                descriptor = access.getFD();
            }
            OPEN.put(descriptor, new Open(file, channel));
            return descriptor;
        } catch (IOException e) {
            throw errno("open", e);
        }
    }

    @Implementation
    protected int read(FileDescriptor descriptor, byte[] bytes, int offset, int count) throws ErrnoException {
        try {
            int read = channel("read", descriptor).read(ByteBuffer.wrap(bytes, offset, count));
            // The channel reports -1 at end of file, which is turned into 0, the POSIX end-of-file
            // result.
            return Math.max(read, 0);
        } catch (IOException e) {
            throw errno("read", e);
        }
    }

    @Implementation
    protected int write(FileDescriptor descriptor, byte[] bytes, int offset, int count) throws ErrnoException {
        try {
            return channel("write", descriptor).write(ByteBuffer.wrap(bytes, offset, count));
        } catch (IOException e) {
            throw errno("write", e);
        }
    }

    @Implementation
    protected void fsync(FileDescriptor descriptor) throws ErrnoException {
        try {
            // force(true) also flushes metadata, as fsync does.
            channel("fsync", descriptor).force(true);
        } catch (IOException e) {
            throw errno("fsync", e);
        }
    }

    @Implementation
    protected void close(FileDescriptor descriptor) throws ErrnoException {
        // The entry is removed before the channel is closed, so closing the same descriptor a
        // second time returns quietly.
        Open open = OPEN.remove(descriptor);
        if (open == null) return;
        try {
            open.channel().close();
        } catch (IOException e) {
            throw errno("close", e);
        }
    }

    @Implementation
    protected void link(String oldPath, String newPath) throws ErrnoException {
        try {
            // createLink takes the new link first and the existing file second, the reverse of
            // link's argument order.
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw errno("link", e);
        }
    }

    @Implementation
    protected void remove(String path) throws ErrnoException {
        try {
            // Files.delete removes a file or an empty directory; a non-empty directory maps to
            // EIO.
            Files.delete(Paths.get(path));
        } catch (IOException e) {
            throw errno("remove", e);
        }
    }

    private static FileChannel channel(String call, FileDescriptor descriptor) throws ErrnoException {
        Open open = OPEN.get(descriptor);
        if (open == null) throw new ErrnoException(call, OsConstants.EBADF);
        return open.channel();
    }

    private static StructStat statOf(String call, String path, LinkOption... options) throws ErrnoException {
        try {
            return statOfPath(Paths.get(path), options);
        } catch (IOException e) {
            throw errno(call, e);
        }
    }

    private static StructStat statOfPath(Path path, LinkOption... options) throws IOException {
        // Reading "unix:*" throws UnsupportedOperationException on file systems without the unix
        // view.
        Map<String, Object> a = Files.readAttributes(path, "unix:*", options);
        // The block size is fixed at 4096, and blocks counts 512-byte units from the apparent
        // size, rounded up: a 1000-byte file gives (1000 + 511) / 512 = 2.
        return new StructStat(((Number) a.get("dev")).longValue(), ((Number) a.get("ino")).longValue(),
                (Integer) a.get("mode"), ((Number) a.get("nlink")).longValue(), (Integer) a.get("uid"),
                (Integer) a.get("gid"), ((Number) a.get("rdev")).longValue(), (Long) a.get("size"),
                seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")),
                seconds(a.get("ctime")), 4096, ((Long) a.get("size") + 511) / 512);
    }

    private static long seconds(Object time) {
        // Times are truncated to whole seconds: 1999 ms gives 1.
        return ((FileTime) time).toMillis() / 1000;
    }

    private static ErrnoException errno(String call, IOException e) {
        // Only a missing file (ENOENT) and an existing file (EEXIST) get their own codes; every
        // other IOException is EIO.
        int code = e instanceof NoSuchFileException ? OsConstants.ENOENT
                : e instanceof FileAlreadyExistsException ? OsConstants.EEXIST : OsConstants.EIO;
        return new ErrnoException(call, code, e);
    }
}
