/*
 * Owns one native download-manager handle and guards its lifetime across threads while exposing
 * three native operations. Each operation borrows the handle through a HandleLease, so close() can
 * wait for calls in flight before freeing it. takeHandle() hands the handle out through a
 * HandleTransfer that either commits ownership away or rolls it back. The handle, the borrow count
 * and both flags are guarded by this object's monitor, and each wait releases that monitor so
 * leases and transfers can finish.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DownloadManager implements AutoCloseable {
    /**
     * Lets a release step that may throw any Throwable, as MethodHandle.invoke does, be passed as
     * a lambda.
     */
    @FunctionalInterface
    private interface NativeReleaser {
        void release(MemorySegment handle) throws Throwable;
    }

    /**
     * Collects failures from several release and close steps so each step runs even if an earlier
     * one throws; null or NULL handles and null resources are skipped.
     */
    private static final class CleanupFailures {
        private final List<Throwable> failures = new ArrayList<>();

        private void release(MemorySegment handle, NativeReleaser releaser) {
            if (handle == null || handle.equals(MemorySegment.NULL)) {
                return;
            }
            try {
                releaser.release(handle);
            } catch (Throwable failure) {
                failures.add(failure);
            }
        }

        private void close(AutoCloseable resource) {
            if (resource == null) {
                return;
            }
            try {
                resource.close();
            } catch (Throwable failure) {
                failures.add(failure);
            }
        }

        /**
         * With no primary failure, the collected failures are thrown as suppressed exceptions of
         * one RuntimeException. With a primary failure, that aggregate is attached to it as
         * suppressed and nothing is thrown here.
         */
        private void throwIfAny(Throwable primaryFailure) {
            if (failures.isEmpty()) {
                return;
            }
            RuntimeException aggregate = new RuntimeException("Native resource cleanup failed");
            failures.forEach(aggregate::addSuppressed);
            if (primaryFailure != null) {
                primaryFailure.addSuppressed(aggregate);
            } else {
                throw aggregate;
            }
        }
    }

    /**
     * Counts as one active borrow from borrowHandle() until it is closed. close() decrements the
     * count at most once thanks to the released flag, and wakes waiters when the count reaches
     * zero.
     */
    final class HandleLease implements AutoCloseable {
        private final MemorySegment borrowedHandle;

        private boolean released;

        private HandleLease(MemorySegment borrowedHandle) {
            this.borrowedHandle = borrowedHandle;
        }

        MemorySegment handle() {
            return borrowedHandle;
        }

        @Override
        public void close() {
            synchronized (DownloadManager.this) {
                if (released) {
                    return;
                }
                released = true;
                activeBorrows--;
                if (activeBorrows == 0) {
                    DownloadManager.this.notifyAll();
                }
            }
        }
    }

    /**
     * Holds the handle handed out by takeHandle(). commit() leaves it with the caller for good,
     * while closing without a commit gives it back to the manager. Its methods lock the transfer
     * first and then the manager.
     */
    final class HandleTransfer implements AutoCloseable {
        private MemorySegment transferredHandle;

        private HandleTransfer(MemorySegment transferredHandle) {
            this.transferredHandle = transferredHandle;
        }

        synchronized MemorySegment handle() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("Handle transfer is no longer active");
            }
            return transferredHandle;
        }

        synchronized MemorySegment commit() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("Handle transfer is no longer active");
            }
            var committedHandle = transferredHandle;
            // Clearing first makes a later close() of this transfer a no-op, so a committed handle
            // is never restored.
            transferredHandle = MemorySegment.NULL;
            DownloadManager.this.commitTransfer();
            return committedHandle;
        }

        @Override
        public synchronized void close() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                return;
            }
            DownloadManager.this.rollbackTransfer(transferredHandle);
            transferredHandle = MemorySegment.NULL;
        }
    }

    private MemorySegment handle;

    private int activeBorrows;

    /**
     * Set by takeHandle() and close() so new borrows fail at once while existing leases drain.
     */
    private boolean handleUnavailable;

    private boolean transferPending;

    DownloadManager(MemorySegment handle) {
        this.handle = handle;
    }

    synchronized MemorySegment handle() {
        checkHandleAvailable();
        return handle;
    }

    synchronized HandleLease borrowHandle() {
        checkHandleAvailable();
        activeBorrows++;
        return new HandleLease(handle);
    }

    /**
     * Blocks until every outstanding lease is closed. The wait releases the monitor so a lease's
     * close() can get in, and the availability flag stops new leases meanwhile.
     */
    synchronized HandleTransfer takeHandle() {
        checkHandleAvailable();
        var transfer = new HandleTransfer(handle);
        handleUnavailable = true;
        // Set before the wait, so a close() that comes while leases drain waits for the transfer.
        transferPending = true;
        awaitBorrowedCalls();
        handle = MemorySegment.NULL;
        return transfer;
    }

    private synchronized void rollbackTransfer(MemorySegment transferredHandle) {
        if (!handle.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("Cannot restore an active handle");
        }
        transferPending = false;
        handle = transferredHandle;
        handleUnavailable = false;
        notifyAll();
    }

    private synchronized void commitTransfer() {
        transferPending = false;
        notifyAll();
    }

    private void checkHandleAvailable() {
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("DownloadManager is closed");
        }
    }

    /**
     * Caller must hold the monitor. An interrupt does not cut the wait short; it is remembered and
     * re-asserted on the thread once the count reaches zero.
     */
    private void awaitBorrowedCalls() {
        boolean interrupted = false;
        while (activeBorrows != 0) {
            try {
                wait();
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public List<String> installedLanguages() throws TreeSitterLanguagePackRsException {
        // If the manager is closed, borrowHandle() throws IllegalStateException, which the
        // catch-all below wraps into TreeSitterLanguagePackRsException.
        try (var handleLease = borrowHandle()) {
            return TreeSitterLanguagePackRs.readJsonList(
                (MemorySegment) NativeLib.TS_PACK_DOWNLOAD_MANAGER_INSTALLED_LANGUAGES.invoke(handleLease.handle()),
                new TypeReference<List<String>>() {});
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("installedLanguages: failed", e);
        }
    }

    public long downloadAllBestEffort() throws TreeSitterLanguagePackRsException {
        try (var handleLease = borrowHandle()) {
            return (long) NativeLib.TS_PACK_DOWNLOAD_MANAGER_DOWNLOAD_ALL_BEST_EFFORT.invoke(handleLease.handle());
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("downloadAllBestEffort: failed", e);
        }
    }

    public void cleanCache() throws TreeSitterLanguagePackRsException {
        try (var handleLease = borrowHandle()) {
            NativeLib.TS_PACK_DOWNLOAD_MANAGER_CLEAN_CACHE.invoke(handleLease.handle());
            // The native call's result is not used, so a failure is detected by reading the native
            // last-error state afterwards.
            checkLastFfiError();
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("cleanCache: failed", e);
        }
    }

    public static DownloadManager create(String version) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(version, "version must not be null");
        // The shared arena is closed when this try ends, so the C string made from version is
        // valid only during the constructor call. Failures other than a null handle are wrapped in
        // an unchecked RuntimeException, unlike in the instance methods.
        try (var arena = Arena.ofShared()) {
            var cVersion = arena.allocateFrom(version);
            MemorySegment handle = (MemorySegment) NativeLib.TS_PACK_DOWNLOAD_MANAGER_NEW.invoke(cVersion);
            if (handle == null || handle.equals(MemorySegment.NULL)) {
                throw new TreeSitterLanguagePackRsException("create returned null", null);
            }
            return new DownloadManager(handle);
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new RuntimeException("create failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        // A pending transfer is waited out first. If it commits, the handle is NULL and nothing is
        // freed here; if it rolls back, the restored handle is freed below.
        if (transferPending) {
            awaitTransfer();
        }
        if (!handleUnavailable && handle != null && !handle.equals(MemorySegment.NULL)) {
            handleUnavailable = true;
            awaitBorrowedCalls();
            // The field is cleared before the native free, so even if the free throws, a later
            // close() will not free the same handle again.
            MemorySegment handleToFree = handle;
            handle = MemorySegment.NULL;
            try {
                NativeLib.TS_PACK_DOWNLOAD_MANAGER_FREE.invoke(handleToFree);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to free DownloadManager: " + e.getMessage(), e);
            }
            return;
        }
        // Reached when the handle was already freed or committed away; it only keeps the manager
        // marked closed.
        handleUnavailable = true;
    }

    private void awaitTransfer() {
        boolean interrupted = false;
        while (transferPending) {
            try {
                wait();
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static void checkLastFfiError() throws TreeSitterLanguagePackRsException {
        try {
            // A code of zero means no error; the long result is narrowed to int.
            int code = (int) (long) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            if (code == 0) {
                return;
            }
            MemorySegment ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
            // A NULL context gives "unknown"; otherwise the pointer is widened to unbounded size
            // so getString can read up to the terminating NUL.
            String msg = ctxPtr.equals(MemorySegment.NULL)
                    ? "unknown"
                    : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
            throw NativeLib.lastErrorException(code, msg);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }
}
