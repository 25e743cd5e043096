package io.renletor.treesitterlanguagepack;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.util.Optional;

/**
 * A cursor that walks a syntax tree from the node it was created at.
 *
 * <p>The cursor keeps its tree alive until it is closed. This object holds a native handle — use
 * {@code try-with-resources} or call {@link #close()} to release it.
 */
public class TreeCursor implements AutoCloseable {
    /**
     * Counts one in-flight native call; close waits until every lease is closed.
     */
    final class HandleLease implements AutoCloseable {
        private final MemorySegment borrowedHandle;
        /**
         * Guarded by the cursor's monitor, like the count it adjusts.
         */
        private boolean released;

        private HandleLease(final MemorySegment handle) {
            borrowedHandle = handle;
        }

        MemorySegment handle() {
            return borrowedHandle;
        }

        @Override
        public void close() {
            // Locks the outer cursor, so the count and close share one monitor.
            synchronized (TreeCursor.this) {
                // Closing twice must not decrement activeBorrows again.
                if (released) {
                    return;
                }
                released = true;
                activeBorrows--;
                if (activeBorrows == 0) {
                    // Wakes close, which waits in awaitBorrowedCalls for the count to reach zero.
                    TreeCursor.this.notifyAll();
                }
            }
        }
    }

    private MemorySegment handle;
    /**
     * Each borrowHandle adds one and each lease close removes one. A lease left unclosed makes
     * close wait forever.
     */
    private int activeBorrows;
    private boolean handleUnavailable;

    TreeCursor(final MemorySegment handle) {
        this.handle = handle;
    }

    synchronized HandleLease borrowHandle() {
        // handleUnavailable is checked too, so new borrows fail as soon as close starts, even
        // while the handle is still set.
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("TreeCursor is closed");
        }
        activeBorrows++;
        return new HandleLease(handle);
    }

    /**
     * Must be called while holding the monitor. An interrupt does not stop the wait; it is
     * restored after the wait ends.
     */
    private void awaitBorrowedCalls() {
        boolean interrupted = false;
        while (activeBorrows != 0) {
            try {
                // wait releases the monitor, which lets leases enter close and decrement the
                // count.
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
     * Get the node the cursor is on. The node is a handle of its own, closed separately.
     */
    public Node node() throws TreeSitterLanguagePackRsException {
        try (HandleLease handleLease = borrowHandle()) {
            // The lease is held for the whole native call, so close cannot free the handle
            // underneath it.
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_TREE_CURSOR_NODE.invoke(handleLease.handle());
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastFfiError();
                // Returns null when the native side gives no node and records no error code.
                return null;
            }
            return new Node(resultPtr);
        } catch (TreeSitterLanguagePackRsException ex) {
            // Native errors pass through unchanged rather than being wrapped as "node: failed".
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("node: failed", e);
        }
    }

    /** Move to the first child; false, with the cursor unmoved, where the node has none. */
    public boolean gotoFirstChild() throws TreeSitterLanguagePackRsException {
        return move(NativeLib.TS_PACK_TREE_CURSOR_GOTO_FIRST_CHILD, "gotoFirstChild");
    }

    /** Move to the next sibling; false, with the cursor unmoved, where there is none. */
    public boolean gotoNextSibling() throws TreeSitterLanguagePackRsException {
        return move(NativeLib.TS_PACK_TREE_CURSOR_GOTO_NEXT_SIBLING, "gotoNextSibling");
    }

    /** Move to the parent; false, with the cursor unmoved, at the node the cursor started from. */
    public boolean gotoParent() throws TreeSitterLanguagePackRsException {
        return move(NativeLib.TS_PACK_TREE_CURSOR_GOTO_PARENT, "gotoParent");
    }

    private boolean move(MethodHandle nativeMove, String name)
        throws TreeSitterLanguagePackRsException {
        try (HandleLease handleLease = borrowHandle()) {
            // The native side returns a long, and any nonzero value means the cursor moved.
            return ((long) nativeMove.invoke(handleLease.handle())) != 0;
        } catch (Throwable e) {
            // This also wraps the IllegalStateException from a closed cursor.
            throw new TreeSitterLanguagePackRsException(name + ": failed", e);
        }
    }

    /**
     * The field name under which the current node sits in its parent, or empty where it has none.
     */
    public Optional<String> fieldName() throws TreeSitterLanguagePackRsException {
        try (HandleLease handleLease = borrowHandle()) {
            MemorySegment resultPtr =
                (MemorySegment) NativeLib.TS_PACK_TREE_CURSOR_FIELD_NAME.invoke(handleLease.handle());
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastFfiError();
                return Optional.empty();
            }
            try {
                // The size is widened so getString can read up to the terminating NUL. The result
                // is a Java copy.
                return Optional.of(resultPtr.reinterpret(Long.MAX_VALUE).getString(0));
            } finally {
                // Freed in finally, so the native string is released even if decoding throws.
                NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            }
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("fieldName: failed", e);
        }
    }

    /**
     * Close this cursor and release its native handle, after borrowed calls finish. Repeated calls
     * do nothing; once closed, every other call fails with an {@link IllegalStateException} cause.
     */
    @Override
    public synchronized void close() {
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            handleUnavailable = true;
            return;
        }
        // Set before waiting, so borrowHandle refuses new callers while earlier ones finish.
        handleUnavailable = true;
        awaitBorrowedCalls();
        final MemorySegment handleToFree = handle;
        // Cleared before the free call, so the handle is never freed twice.
        handle = MemorySegment.NULL;
        try {
            NativeLib.TS_PACK_TREE_CURSOR_FREE.invoke(handleToFree);
        } catch (Throwable e) {
            // The handle is already cleared and handleUnavailable is set, so calling close again
            // returns without freeing.
            throw new RuntimeException("Failed to free TreeCursor: " + e.getMessage(), e);
        }
    }

    private static void checkLastFfiError() throws TreeSitterLanguagePackRsException {
        try {
            // The native call returns a 64-bit value, which is narrowed to an int code. 0 means no
            // error.
            int code = (int) (long) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            if (code != 0) {
                MemorySegment ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
                // "unknown" stands in when the native side gives a code but no context text.
                String msg = ctxPtr.equals(MemorySegment.NULL)
                    ? "unknown"
                    : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
                // The thrown exception is built from both the code and the message.
                throw NativeLib.lastErrorException(code, msg);
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }
}
