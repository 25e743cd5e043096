/*
 * Wraps a native syntax-tree handle and coordinates its lifetime across threads, using the Tree's
 * own monitor for every state change and wait. Short native calls borrow the handle through a
 * HandleLease counted in activeBorrows. takeHandle moves ownership into a HandleTransfer, which
 * either commits (the tree keeps no handle) or rolls back (the handle is restored). close waits
 * for a pending transfer to settle and for leases to drain, then frees the handle natively.
 * rootNode and walk each borrow the handle for one native call, wrap a non-NULL result, and
 * consult the native last-error state when the result is NULL.
 */
package io.renletor.treesitterlanguagepack;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed syntax tree.
 *
 * <p>Call {@link #rootNode()} to obtain the root {@link Node}. This object holds a native handle — use
 * {@code try-with-resources} or call {@link #close()} to release it.
 */
public class Tree implements AutoCloseable {
    /**
     * Declared to throw Throwable so that native calls raising checked errors can be passed in as
     * releasers.
     */
    @FunctionalInterface
    private interface NativeReleaser {
        void release(MemorySegment handle) throws Throwable;
    }

    /**
     * Collects failures from a series of release and close steps so that each step runs even when
     * an earlier one throws; throwIfAny then reports them together.
     */
    private static final class CleanupFailures {
        private final List<Throwable> failures = new ArrayList<>();

        private void release(final MemorySegment memorySegment, final NativeReleaser releaser) {
            // Both a Java null and MemorySegment.NULL mean there is nothing to release, so the
            // releaser is not called.
            if (memorySegment == null || memorySegment.equals(MemorySegment.NULL)) {
                return;
            }
            try {
                releaser.release(memorySegment);
            } catch (Throwable e) {
                failures.add(e);
            }
        }

        private void close(final AutoCloseable resource) {
            if (resource == null) {
                return;
            }
            try {
                resource.close();
            } catch (Throwable e) {
                failures.add(e);
            }
        }

        /**
         * With no failures this does nothing. Otherwise every failure is suppressed under one
         * RuntimeException, which is either attached to operationFailure (leaving that error
         * primary, with nothing thrown here) or thrown when there is no operation failure.
         */
        private void throwIfAny(final Throwable operationFailure) {
            if (failures.isEmpty()) {
                return;
            }
            final RuntimeException cleanupFailure = new RuntimeException("Native resource cleanup failed");
            failures.forEach(cleanupFailure::addSuppressed);
            if (operationFailure != null) {
                operationFailure.addSuppressed(cleanupFailure);
                return;
            }
            throw cleanupFailure;
        }
    }

    /**
     * A counted borrow of the tree's handle: while any lease is open, takeHandle and close block.
     * The released flag makes close idempotent, so closing twice cannot push activeBorrows below
     * the real number of open leases.
     */
    final class HandleLease implements AutoCloseable {
        private final MemorySegment borrowedHandle;
        private boolean released;

        private HandleLease(final MemorySegment handle) {
            borrowedHandle = handle;
        }

        MemorySegment handle() {
            return borrowedHandle;
        }

        @Override
        public void close() {
            // Locks the outer Tree because activeBorrows and the wait/notify pairing belong to its
            // monitor.
            synchronized (Tree.this) {
                if (released) {
                    return;
                }
                released = true;
                activeBorrows--;
                if (activeBorrows == 0) {
                    // The last lease to close wakes threads waiting in awaitBorrowedCalls.
                    Tree.this.notifyAll();
                }
            }
        }
    }

    /**
     * Holds a handle taken out of the tree. commit hands the handle to the caller for good, while
     * close without a prior commit gives it back to the tree. After either, transferredHandle is
     * NULL, so handle and commit throw and close does nothing; commit inside try-with-resources
     * therefore leaves the final close as a no-op.
     */
    final class HandleTransfer implements AutoCloseable {
        private MemorySegment transferredHandle;

        private HandleTransfer(final MemorySegment handle) {
            transferredHandle = handle;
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
            final MemorySegment committed = transferredHandle;
            transferredHandle = MemorySegment.NULL;
            // Clearing transferPending lets a waiting close resume; because the tree's handle is
            // already NULL, that close frees nothing.
            Tree.this.commitTransfer();
            return committed;
        }

        @Override
        public synchronized void close() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                return;
            }
            // Runs with this transfer's monitor held while taking the tree's monitor inside
            // rollbackTransfer.
            Tree.this.rollbackTransfer(transferredHandle);
            transferredHandle = MemorySegment.NULL;
        }
    }

    /**
     * handle is NULL after close or takeHandle. activeBorrows counts open leases.
     * handleUnavailable, set by takeHandle and close, makes every accessor throw. transferPending
     * stays true from takeHandle until commit or rollback.
     */
    private MemorySegment handle;
    private int activeBorrows;
    private boolean handleUnavailable;
    private boolean transferPending;

    Tree(final MemorySegment handle) {
        this.handle = handle;
    }

    /**
     * Returns the raw handle without a lease, so activeBorrows is not raised and close does not
     * wait for callers of this method.
     */
    synchronized MemorySegment handle() {
        checkHandleAvailable();
        return handle;
    }

    /**
     * The availability check and the count increment happen under one lock, so close and
     * takeHandle cannot slip in between them.
     */
    synchronized HandleLease borrowHandle() {
        checkHandleAvailable();
        activeBorrows++;
        return new HandleLease(handle);
    }

    synchronized HandleTransfer takeHandle() {
        checkHandleAvailable();
        final HandleTransfer transfer = new HandleTransfer(handle);
        // Set before waiting so that no new lease can start while the existing ones drain.
        handleUnavailable = true;
        // Until commit or rollback, transferPending makes close wait, also while leases drain.
        transferPending = true;
        // wait releases the monitor, which lets existing leases close while new borrows fail on
        // handleUnavailable.
        awaitBorrowedCalls();
        // The tree forgets the handle at once.
        handle = MemorySegment.NULL;
        return transfer;
    }

    /**
     * Requires the tree's handle to be NULL, as takeHandle leaves it. It restores the handle and
     * its availability, then wakes any close blocked in awaitTransfer, which goes on to free the
     * restored handle.
     */
    private synchronized void rollbackTransfer(final MemorySegment transferredHandle) {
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

    /**
     * Callers are synchronized, so this check runs under the tree's monitor.
     */
    private void checkHandleAvailable() {
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("Tree is closed");
        }
    }

    /**
     * An interrupt does not end the wait; it is recorded and re-asserted once activeBorrows
     * reaches zero, so the handle is not given up while a lease is still open.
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

    /**
     * Get the root node of this tree.
     *
     * <p>Returns {@code null} if the native call yields no node and no error is recorded.
     *
     * @return the root node, or {@code null}
     */
    public Node rootNode() throws TreeSitterLanguagePackRsException {
        // try-with-resources closes the lease right after the native call, before either catch
        // block runs.
        try (HandleLease handleLease = borrowHandle()) {
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_TREE_ROOT_NODE.invoke(handleLease.handle());

            // A NULL result throws if native code recorded an error; otherwise rootNode returns
            // null.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastFfiError();
                return null;
            }

            return new Node(resultPtr);
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("rootNode: failed", e);
        }
    }

    /**
     * Follows the same lease pattern as rootNode, returning a TreeCursor over the native result,
     * or null when the result is NULL and no error was recorded.
     */
    public TreeCursor walk() throws TreeSitterLanguagePackRsException {
        try (HandleLease handleLease = borrowHandle()) {
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_TREE_WALK.invoke(handleLease.handle());

            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastFfiError();
                return null;
            }

            return new TreeCursor(resultPtr);
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("walk: failed", e);
        }
    }

    /**
     * Close this tree and release native resources.
     *
     * <p>Waits for a pending handle transfer and for borrowed calls to finish first. A handle already
     * taken by a transfer is not freed again. Once closed, all accessor calls will throw
     * {@link IllegalStateException}.
     */
    @Override
    public synchronized void close() {
        // After a commit the handle is NULL and close only marks the tree closed; after a rollback
        // the handle is back and gets freed below.
        if (transferPending) {
            awaitTransfer();
        }
        // A repeated close, or a close after a committed transfer, ends here without a native
        // free.
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            handleUnavailable = true;
            return;
        }
        // Set before draining so that no new lease can start during awaitBorrowedCalls.
        handleUnavailable = true;
        awaitBorrowedCalls();
        final MemorySegment handleToFree = handle;
        // Cleared before the native free, so even if the free throws, a later close returns early
        // instead of freeing again.
        handle = MemorySegment.NULL;
        try {
            NativeLib.TS_PACK_TREE_FREE.invoke(handleToFree);
        } catch (Throwable e) {
            // Wrapped in an unchecked exception because close declares no checked exceptions.
            throw new RuntimeException("Failed to free Tree: " + e.getMessage(), e);
        }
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
            // A code of 0 means no error was recorded; the result is cast to long first and then
            // narrowed to int.
            int code = (int) (long) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            if (code != 0) {
                MemorySegment ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
                String msg;
                if (ctxPtr.equals(MemorySegment.NULL)) {
                    msg = "unknown";
                } else {
                    // A pointer returned from native code has zero size, so it is reinterpreted to
                    // an unbounded size before getString reads up to the first NUL byte.
                    msg = ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
                }
                throw NativeLib.lastErrorException(code, msg);
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }
}
