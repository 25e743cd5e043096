/*
 * Wraps a native syntax-tree node handle and exposes its accessors as calls into native functions
 * through the foreign function API. Every public accessor borrows the handle through a counted
 * lease, and close() and takeHandle() block new borrows and then wait for that count to reach zero
 * before they free the handle or hand it over. String results are copied into Java and the native
 * buffer is freed. Struct results are turned into JSON natively, parsed with one shared Jackson
 * mapper, and then both native allocations are freed. A NULL native result triggers a check of the
 * native last-error state, which throws if an error code is set and otherwise lets the method
 * return null or empty.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * AST node opaque handle with typed accessors.
 */
public class Node implements AutoCloseable {
    /**
     * Gathers failures from several release steps so that one failing step does not stop the rest
     * from running; throwIfAny reports them all at the end.
     */
    private static final class CleanupFailures {
        private final List<Throwable> failures = new ArrayList<>();

        /**
         * Skips a null or NULL handle, so releasing a handle that was already cleared does
         * nothing; any Throwable from the releaser is recorded rather than thrown.
         */
        private void release(
                MemorySegment handle,
                NativeReleaser releaser) {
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
         * With a primary failure, the aggregate is attached to it as suppressed and the method
         * returns normally, leaving the caller to rethrow the primary; without one, the aggregate
         * itself is thrown. An empty list does nothing.
         */
        private void throwIfAny(Throwable primaryFailure) {
            if (failures.isEmpty()) {
                return;
            }
            final RuntimeException aggregate = new RuntimeException("Native resource cleanup failed");
            failures.forEach(aggregate::addSuppressed);
            if (primaryFailure != null) {
                primaryFailure.addSuppressed(aggregate);
            } else {
                throw aggregate;
            }
        }
    }

    /**
     * Declared as throwing Throwable so that a MethodHandle.invoke call, which has the same
     * signature, can serve as the releaser.
     */
    @FunctionalInterface
    private interface NativeReleaser {
        void release(MemorySegment handle) throws Throwable;
    }

    /**
     * One counted borrow of the node's handle; creating it raises activeBorrows and closing it
     * lowers the count again.
     */
    final class HandleLease implements AutoCloseable {
        private final MemorySegment borrowedHandle;
        private boolean released;

        private HandleLease(final MemorySegment borrowedHandle) {
            this.borrowedHandle = borrowedHandle;
        }

        MemorySegment handle() {
            return borrowedHandle;
        }

        @Override
        public void close() {
            // Locks the node rather than the lease because activeBorrows is guarded by the node's
            // monitor, the same lock held by borrowHandle and by the waiters.
            synchronized (Node.this) {
                // The released flag makes close idempotent, so a second close cannot decrement the
                // count for another lease still in use and let close() or takeHandle() proceed too
                // early.
                if (released) {
                    return;
                }
                released = true;
                activeBorrows--;
                if (activeBorrows == 0) {
                    // Wakes a thread blocked in awaitBorrowedCalls from close() or takeHandle().
                    Node.this.notifyAll();
                }
            }
        }
    }

    /**
     * Holds a handle taken out of the node. commit() hands ownership to the caller, while close()
     * without a commit puts the handle back into the node.
     */
    final class HandleTransfer implements AutoCloseable {
        private MemorySegment transferredHandle;

        private HandleTransfer(final MemorySegment transferredHandle) {
            this.transferredHandle = transferredHandle;
        }

        synchronized MemorySegment handle() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("Handle transfer is no longer active");
            }
            return transferredHandle;
        }

        /**
         * Clears the field before notifying the node, so a later close() on this transfer is a
         * no-op instead of a rollback. The node's handle stays NULL after this, so Node.close()
         * has nothing to free and the committed handle belongs to the caller.
         */
        synchronized MemorySegment commit() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("Handle transfer is no longer active");
            }
            final MemorySegment committedHandle = transferredHandle;
            transferredHandle = MemorySegment.NULL;
            Node.this.commitTransfer();
            return committedHandle;
        }

        @Override
        public synchronized void close() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                return;
            }
            Node.this.rollbackTransfer(transferredHandle);
            transferredHandle = MemorySegment.NULL;
        }
    }

    /**
     * NULL after close() and while a transfer is pending or committed.
     */
    private MemorySegment handle;
    /**
     * Number of open leases, read and written only under the node's monitor.
     */
    private int activeBorrows;
    /**
     * Set by close() and takeHandle() to refuse new borrows while existing ones drain; only
     * rollbackTransfer clears it.
     */
    private boolean handleUnavailable;
    /**
     * True from takeHandle() until commit or rollback; close() waits on it.
     */
    private boolean transferPending;


    Node(MemorySegment handle) {
        this.handle = handle;
    }

    /**
     * Returns the raw handle without a lease, so close() does not wait for the caller's use of it.
     */
    synchronized MemorySegment handle() {
        checkHandleAvailable();
        return handle;
    }

    /**
     * The check and the increment happen under the same lock, so close() cannot start between them
     * and free a handle that has just been lent.
     */
    synchronized HandleLease borrowHandle() {
        checkHandleAvailable();
        activeBorrows++;
        return new HandleLease(handle);
    }

    /**
     * Stops new borrows and marks a transfer pending before waiting, so the borrow count can only
     * fall to zero. The handle is then cleared. The caller must either commit the transfer or
     * close it to roll back; until one of these happens, close() on this node blocks.
     */
    synchronized HandleTransfer takeHandle() {
        checkHandleAvailable();
        // The transfer captures the handle before the field is cleared below.
        final HandleTransfer transfer = new HandleTransfer(handle);
        handleUnavailable = true;
        // Set before the wait, so a close that comes while leases drain waits for the transfer.
        transferPending = true;
        // wait() inside releases the node's monitor, so lease close() calls can acquire it and
        // count down.
        awaitBorrowedCalls();
        // Clearing the field makes further accessors fail and lets rollbackTransfer confirm that
        // no handle is present before it restores one.
        handle = MemorySegment.NULL;
        return transfer;
    }

    /**
     * Refuses to overwrite a handle that is present. Otherwise it restores the handle, re-enables
     * borrows and wakes a close() waiting in awaitTransfer, which will then free the restored
     * handle.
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

    /**
     * Leaves the handle NULL and handleUnavailable set, so the node stays closed once it has given
     * the handle away.
     */
    private synchronized void commitTransfer() {
        transferPending = false;
        notifyAll();
    }

    /**
     * Every caller holds the node's monitor, so the flags and the handle are read consistently.
     */
    private void checkHandleAvailable() {
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("Node is closed");
        }
    }

    /**
     * An interrupt does not end the wait early; it is remembered and the interrupt flag is
     * restored once the count reaches zero, so the caller never frees or moves the handle while a
     * lease is still open.
     */
    private void awaitBorrowedCalls() {
        boolean interrupted = false;
        while (activeBorrows != 0) {
            try {
                wait();
            } catch (final InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * The native string is owned by the native side, so it is copied into a Java String and then
     * freed. A NULL result with no error code set gives null.
     */
    public String kind() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_KIND.invoke(handleLease.handle());
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return null;
}
Throwable conversionFailure = null;
try {
    // The returned pointer has size zero, so it is widened to Long.MAX_VALUE before getString
    // reads up to the NUL terminator.
    return resultPtr.reinterpret(Long.MAX_VALUE).getString(0);
} catch (Throwable e) {
    conversionFailure = e;
    throw e;
} finally {
    try {
        NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
    } catch (final Throwable cleanupFailure) {
        if (conversionFailure == null) {
            throw cleanupFailure;
        }
        conversionFailure.addSuppressed(cleanupFailure);
    }
}
            }
        } catch (TreeSitterLanguagePackRsException e) {
            // The library's own exception passes through unchanged; anything else, including
            // Errors and cleanup RuntimeExceptions, is wrapped with the method name.
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("kind: failed", e);
        }
    }

    public short kindId() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
// The boxed result is unboxed as a long and narrowed to 16 bits, so a value above 32767 wraps
// around: 40000 becomes -25536.
return (short) (long) NativeLib.TS_PACK_NODE_KIND_ID.invoke(handleLease.handle());
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("kindId: failed", e);
        }
    }

    public long startByte() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
return (long) NativeLib.TS_PACK_NODE_START_BYTE.invoke(handleLease.handle());
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("startByte: failed", e);
        }
    }

    public long endByte() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
return (long) NativeLib.TS_PACK_NODE_END_BYTE.invoke(handleLease.handle());
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("endByte: failed", e);
        }
    }

    public ByteRange byteRange() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_BYTE_RANGE.invoke(handleLease.handle());
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return null;
}
// Two native allocations are involved, the struct and its JSON text. jsonPtr starts as NULL so
// that the finally block frees the text only if it was created, while the struct is always freed.
var jsonPtr = MemorySegment.NULL;
Throwable conversionFailure = null;
try {
    jsonPtr = (MemorySegment) NativeLib.TS_PACK_BYTE_RANGE_TO_JSON.invoke(resultPtr);
    if (jsonPtr.equals(MemorySegment.NULL)) {
        checkLastFfiError();
        // If an error code is set, checkLastFfiError throws that error first; this exception
        // covers a NULL result with no code set.
        throw new TreeSitterLanguagePackRsException("byteRange: failed to serialize response", null);
    }
    var json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0);
    // The mapper uses snake_case naming, so the native JSON keys map onto the camelCase properties
    // of the Java type.
    return STREAM_MAPPER.readValue(json, ByteRange.class);
} catch (Throwable e) {
    conversionFailure = e;
    throw e;
} finally {
    // Both frees are attempted even if the first one fails. Their failures are joined into one
    // RuntimeException, which is suppressed onto the conversion failure if there was one and
    // thrown otherwise; the outer catch then wraps it.
    var cleanupFailures = new ArrayList<Throwable>();
    try {
        if (!jsonPtr.equals(MemorySegment.NULL)) {
            NativeLib.TS_PACK_FREE_STRING.invoke(jsonPtr);
        }
    } catch (final Throwable e) {
        cleanupFailures.add(e);
    }
    try {
        NativeLib.TS_PACK_BYTE_RANGE_FREE.invoke(resultPtr);
    } catch (final Throwable e) {
        cleanupFailures.add(e);
    }
    if (!cleanupFailures.isEmpty()) {
        final RuntimeException cleanupFailure = new RuntimeException("Native result cleanup failed");
        cleanupFailures.forEach(cleanupFailure::addSuppressed);
        if (conversionFailure != null) {
            conversionFailure.addSuppressed(cleanupFailure);
        }
        else {
            throw cleanupFailure;
        }
    }
}
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("byteRange: failed", e);
        }
    }

    /**
     * Follows the same convert-to-JSON, parse and free-both pattern as byteRange, using the point
     * functions for the start position.
     */
    public Point startPosition() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_START_POSITION.invoke(handleLease.handle());
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return null;
}
var jsonPtr = MemorySegment.NULL;
Throwable conversionFailure = null;
try {
    jsonPtr = (MemorySegment) NativeLib.TS_PACK_POINT_TO_JSON.invoke(resultPtr);
    if (jsonPtr.equals(MemorySegment.NULL)) {
        checkLastFfiError();
        throw new TreeSitterLanguagePackRsException("startPosition: failed to serialize response", null);
    }
    var json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0);
    return STREAM_MAPPER.readValue(json, Point.class);
} catch (Throwable e) {
    conversionFailure = e;
    throw e;
} finally {
    var cleanupFailures = new ArrayList<Throwable>();
    try {
        if (!jsonPtr.equals(MemorySegment.NULL)) {
            NativeLib.TS_PACK_FREE_STRING.invoke(jsonPtr);
        }
    } catch (final Throwable e) {
        cleanupFailures.add(e);
    }
    try {
        NativeLib.TS_PACK_POINT_FREE.invoke(resultPtr);
    } catch (final Throwable e) {
        cleanupFailures.add(e);
    }
    if (!cleanupFailures.isEmpty()) {
        final RuntimeException cleanupFailure = new RuntimeException("Native result cleanup failed");
        cleanupFailures.forEach(cleanupFailure::addSuppressed);
        if (conversionFailure != null) {
            conversionFailure.addSuppressed(cleanupFailure);
        }
        else {
            throw cleanupFailure;
        }
    }
}
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("startPosition: failed", e);
        }
    }

    /**
     * The same as startPosition, but for the node's end point.
     */
    public Point endPosition() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_END_POSITION.invoke(handleLease.handle());
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return null;
}
var jsonPtr = MemorySegment.NULL;
Throwable conversionFailure = null;
try {
    jsonPtr = (MemorySegment) NativeLib.TS_PACK_POINT_TO_JSON.invoke(resultPtr);
    if (jsonPtr.equals(MemorySegment.NULL)) {
        checkLastFfiError();
        throw new TreeSitterLanguagePackRsException("endPosition: failed to serialize response", null);
    }
    var json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0);
    return STREAM_MAPPER.readValue(json, Point.class);
} catch (Throwable e) {
    conversionFailure = e;
    throw e;
} finally {
    var cleanupFailures = new ArrayList<Throwable>();
    try {
        if (!jsonPtr.equals(MemorySegment.NULL)) {
            NativeLib.TS_PACK_FREE_STRING.invoke(jsonPtr);
        }
    } catch (final Throwable e) {
        cleanupFailures.add(e);
    }
    try {
        NativeLib.TS_PACK_POINT_FREE.invoke(resultPtr);
    } catch (final Throwable e) {
        cleanupFailures.add(e);
    }
    if (!cleanupFailures.isEmpty()) {
        final RuntimeException cleanupFailure = new RuntimeException("Native result cleanup failed");
        cleanupFailures.forEach(cleanupFailure::addSuppressed);
        if (conversionFailure != null) {
            conversionFailure.addSuppressed(cleanupFailure);
        }
        else {
            throw cleanupFailure;
        }
    }
}
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("endPosition: failed", e);
        }
    }

    public boolean isNamed() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
// The native flag is read as an integer in which any nonzero value means true; after narrowing,
// only the low 32 bits decide the result.
return ((int) (long) NativeLib.TS_PACK_NODE_IS_NAMED.invoke(handleLease.handle())) != 0;
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("isNamed: failed", e);
        }
    }

    public boolean isError() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
return ((int) (long) NativeLib.TS_PACK_NODE_IS_ERROR.invoke(handleLease.handle())) != 0;
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("isError: failed", e);
        }
    }

    public boolean isMissing() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
return ((int) (long) NativeLib.TS_PACK_NODE_IS_MISSING.invoke(handleLease.handle())) != 0;
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("isMissing: failed", e);
        }
    }

    public boolean isExtra() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
return ((int) (long) NativeLib.TS_PACK_NODE_IS_EXTRA.invoke(handleLease.handle())) != 0;
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("isExtra: failed", e);
        }
    }

    public boolean hasError() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
return ((int) (long) NativeLib.TS_PACK_NODE_HAS_ERROR.invoke(handleLease.handle())) != 0;
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("hasError: failed", e);
        }
    }

    /**
     * The parent is returned as a new Node that wraps its own native handle and must be closed
     * separately. A NULL result with no error code set gives an empty Optional.
     */
    public Optional<Node> parent() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_PARENT.invoke(handleLease.handle());
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return Optional.empty();
}
return Optional.of(new Node(resultPtr));
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("parent: failed", e);
        }
    }

    public Optional<Node> child(int index) throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
// The index is passed to the native function unchanged; negative or too-large values are not
// checked on the Java side.
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_CHILD.invoke(handleLease.handle(), index);
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return Optional.empty();
}
return Optional.of(new Node(resultPtr));
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("child: failed", e);
        }
    }

    public long childCount() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
return (long) NativeLib.TS_PACK_NODE_CHILD_COUNT.invoke(handleLease.handle());
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("childCount: failed", e);
        }
    }

    public Optional<Node> namedChild(int index) throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_NAMED_CHILD.invoke(handleLease.handle(), index);
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return Optional.empty();
}
return Optional.of(new Node(resultPtr));
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("namedChild: failed", e);
        }
    }

    public long namedChildCount() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
return (long) NativeLib.TS_PACK_NODE_NAMED_CHILD_COUNT.invoke(handleLease.handle());
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("namedChildCount: failed", e);
        }
    }

    /**
     * The name is copied into arena memory as a NUL-terminated UTF-8 string. The lease is opened
     * inside the arena block, so it closes first and the C string stays valid for the whole native
     * call.
     */
    public Optional<Node> childByFieldName(String name) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(name, "name must not be null");
        try {
            try (var arena = Arena.ofShared()) {
                MemorySegment cName = arena.allocateFrom(name);
                try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_CHILD_BY_FIELD_NAME.invoke(handleLease.handle(), cName);
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return Optional.empty();
}
return Optional.of(new Node(resultPtr));
                }
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("childByFieldName: failed", e);
        }
    }

    /**
     * Uses the same copy-then-free handling as kind() for the native S-expression string.
     */
    public String toSexp() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_TO_SEXP.invoke(handleLease.handle());
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return null;
}
Throwable conversionFailure = null;
try {
    return resultPtr.reinterpret(Long.MAX_VALUE).getString(0);
} catch (Throwable e) {
    conversionFailure = e;
    throw e;
} finally {
    try {
        NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
    } catch (final Throwable cleanupFailure) {
        if (conversionFailure == null) {
            throw cleanupFailure;
        }
        conversionFailure.addSuppressed(cleanupFailure);
    }
}
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("toSexp: failed", e);
        }
    }

    /**
     * The returned TreeCursor takes the new native pointer and must be closed on its own. A NULL
     * result with no error code set gives null, not an exception.
     */
    public TreeCursor walk() throws TreeSitterLanguagePackRsException {
        try {
            try (final HandleLease handleLease = borrowHandle()) {
var resultPtr = (MemorySegment) NativeLib.TS_PACK_NODE_WALK.invoke(handleLease.handle());
if (resultPtr.equals(MemorySegment.NULL)) {
    checkLastFfiError();
    return null;
}
return new TreeCursor(resultPtr);
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("walk: failed", e);
        }
    }

    @Override
    public synchronized void close() {
        // Waiting for a pending transfer first means that a rollback's restored handle is freed
        // below, while after a commit the handle is NULL and nothing is freed.
        if (transferPending) {
            awaitTransfer();
        }
        // A repeated close, or a close after a commit, only sets the flag and returns.
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            handleUnavailable = true;
            return;
        }
        // Blocks new borrows before waiting, so the lease count can only fall while close() waits.
        handleUnavailable = true;
        awaitBorrowedCalls();
        final MemorySegment handleToFree = handle;
        // The field is cleared before the free, so even if the native free throws, a later close()
        // returns early and does not free the handle again.
        handle = MemorySegment.NULL;
        try {
            NativeLib.TS_PACK_NODE_FREE.invoke(handleToFree);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to free Node: " + e.getMessage(), e);
        }
    }

    /**
     * Woken by notifyAll in commitTransfer or rollbackTransfer; an interrupt is handled the same
     * way as in awaitBorrowedCalls.
     */
    private void awaitTransfer() {
        boolean interrupted = false;
        while (transferPending) {
            try {
                wait();
            } catch (final InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Read the FFI error state and throw a matching exception.
     *
     * <p>Safe to call when no error is set (no-op).
     */
    private static void checkLastFfiError() throws TreeSitterLanguagePackRsException {
        try {
            // An error code of 0 means no error is set, and the method then returns without doing
            // anything.
            int code = (int) (long) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            if (code != 0) {
                var ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
                // When the native error context is NULL, the message becomes "unknown"; the
                // exception type is chosen by NativeLib.lastErrorException from the code.
                String msg = ctxPtr.equals(MemorySegment.NULL)
                        ? "unknown"
                        : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
                throw NativeLib.lastErrorException(code, msg);
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }


    /**
     * One mapper is shared by all nodes and is only read after it has been configured.
     */
    private static final ObjectMapper STREAM_MAPPER = createStreamMapper();

    private static ObjectMapper createStreamMapper() {
        // Jdk8Module adds Optional support, findAndRegisterModules adds any other modules found on
        // the classpath, enum names match regardless of case, and NON_NULL affects only
        // serialization.
        var mapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .findAndRegisterModules()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
        return JsonMapperFactory.withNativePathSerialization(mapper);
    }

}
