/*
 * Wraps a native parser pointer that is reached through NativeLib downcalls, and guards it with
 * the Parser monitor so that concurrent calls, a handle transfer and close never free or hand off
 * memory another call is still using. Each public operation borrows the handle through a lease
 * that counts active calls. takeHandle and close first mark the handle unavailable, then wait
 * until that count drops to zero before clearing or freeing it. A transfer either commits, which
 * leaves the parser closed, or rolls back, which restores the handle. After each native call the
 * native last-error code is read and turned into a TreeSitterLanguagePackRsException.
 */
package io.renletor.treesitterlanguagepack;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A parser with a bound language — one parse flow yields one `Tree`.
 */
public class Parser implements AutoCloseable {
    /**
     * Replaced with MemorySegment.NULL once the handle is freed or handed off, and restored if a
     * transfer rolls back.
     */
    private MemorySegment handle;
    /**
     * Count of leases not yet closed. It changes only under the Parser monitor, and takeHandle and
     * close wait for it to reach zero.
     */
    private int activeBorrows;
    /**
     * Set by takeHandle and close to refuse new borrows at once, while the handle is still
     * non-null and existing leases drain.
     */
    private boolean handleUnavailable;
    /**
     * True from takeHandle until commit or rollback, so that close does not mistake the
     * temporarily NULL handle for an already closed parser.
     */
    private boolean transferPending;

    @FunctionalInterface
    private interface NativeReleaser {
        void release(MemorySegment nativeHandle) throws Throwable;
    }

    /**
     * Attempts every release even when an earlier one fails, then reports all failures together
     * through throwIfAny.
     */
    private static final class CleanupFailures {
        private final List<Throwable> failures = new ArrayList<>();

        private void release(MemorySegment handle, NativeReleaser releaser) {
            // A null or NULL segment is skipped, so releasing an already cleared handle does
            // nothing.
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

        private void throwIfAny(Throwable primaryFailure) {
            if (failures.isEmpty()) {
                return;
            }
            RuntimeException aggregate = new RuntimeException("Native resource cleanup failed");
            for (Throwable failure : failures) {
                aggregate.addSuppressed(failure);
            }
            // With a primary failure, the aggregate is attached as suppressed so the original
            // exception stays the one that propagates; otherwise the aggregate is thrown.
            if (primaryFailure != null) {
                primaryFailure.addSuppressed(aggregate);
            } else {
                throw aggregate;
            }
        }
    }

    /**
     * Marks one in-flight use of the handle; it must be closed, or takeHandle and close will wait
     * forever.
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
            synchronized (Parser.this) {
                // Without this guard, a second close would decrement activeBorrows again and let a
                // waiting close free the handle while another lease is still in use.
                if (released) {
                    return;
                }
                released = true;
                activeBorrows--;
                // Wakes threads blocked in awaitBorrowedCalls.
                if (activeBorrows == 0) {
                    Parser.this.notifyAll();
                }
            }
        }
    }

    /**
     * Holds the handle taken out of the parser: commit gives ownership to the caller, while close
     * without commit puts the handle back.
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
            MemorySegment committedHandle = transferredHandle;
            // Clearing the handle before commitTransfer makes a later close of this transfer
            // return early instead of restoring a handle that has been given away.
            transferredHandle = MemorySegment.NULL;
            Parser.this.commitTransfer();
            return committedHandle;
        }

        @Override
        public synchronized void close() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                return;
            }
            Parser.this.rollbackTransfer(transferredHandle);
            transferredHandle = MemorySegment.NULL;
        }
    }

    Parser(MemorySegment handle) {
        this.handle = handle;
    }

    /**
     * Unlike borrowHandle, this counts no borrow, so close and takeHandle do not wait for the
     * caller's use of the returned pointer.
     */
    synchronized MemorySegment handle() {
        checkHandleAvailable();
        return handle;
    }

    synchronized HandleLease borrowHandle() {
        checkHandleAvailable();
        activeBorrows++;
        return new HandleLease(handle);
    }

    synchronized HandleTransfer takeHandle() {
        checkHandleAvailable();
        HandleTransfer transfer = new HandleTransfer(handle);
        // Marking the handle unavailable before waiting stops new borrows, so the active count can
        // only fall and the wait ends.
        handleUnavailable = true;
        // Set before the wait, so a close that comes while leases drain waits for the transfer.
        transferPending = true;
        // wait() releases the monitor while it blocks, so leases can close in the meantime.
        awaitBorrowedCalls();
        handle = MemorySegment.NULL;
        return transfer;
    }

    private synchronized void rollbackTransfer(MemorySegment transferredHandle) {
        // Restoring is only valid while the handle is cleared; overwriting a live handle would
        // drop one of the two pointers.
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
            throw new IllegalStateException("Parser is closed");
        }
    }

    /**
     * Loops because wait can wake spuriously. An interrupt is recorded and re-asserted afterwards
     * rather than ending the wait early, since leaving early would let the handle go while a call
     * still uses it.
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
     * Errors reported by the native side are rethrown unchanged. Any other Throwable, including
     * the IllegalStateException from a closed parser, is wrapped with the method name.
     */
    public void setMaxSourceBytes(Long maxBytes) throws TreeSitterLanguagePackRsException {
        try {
            try (var handleLease = borrowHandle()) {
                NativeLib.TS_PACK_PARSER_SET_MAX_SOURCE_BYTES.invoke(handleLease.handle(), maxBytes);
                checkLastFfiError();
            }
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("setMaxSourceBytes: failed", e);
        }
    }

    public void setParseTimeoutMs(Long timeoutMs) throws TreeSitterLanguagePackRsException {
        try {
            try (var handleLease = borrowHandle()) {
                NativeLib.TS_PACK_PARSER_SET_PARSE_TIMEOUT_MS.invoke(handleLease.handle(), timeoutMs);
                checkLastFfiError();
            }
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("setParseTimeoutMs: failed", e);
        }
    }

    public void setLanguage(String name) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(name, "name must not be null");
        // The arena closes only after the lease does, so the NUL-terminated UTF-8 copy of name
        // stays valid for the whole native call.
        try (var arena = Arena.ofShared()) {
            var cName = arena.allocateFrom(name);
            try (var handleLease = borrowHandle()) {
                NativeLib.TS_PACK_PARSER_SET_LANGUAGE.invoke(handleLease.handle(), cName);
                checkLastFfiError();
            }
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("setLanguage: failed", e);
        }
    }

    /**
     * Returns empty when the native call yields NULL and no error code is set; otherwise the new
     * Tree takes the returned pointer.
     */
    public Optional<Tree> parse(String source) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(source, "source must not be null");
        try (var arena = Arena.ofShared()) {
            var cSource = arena.allocateFrom(source);
            try (var handleLease = borrowHandle()) {
                var resultPtr = (MemorySegment) NativeLib.TS_PACK_PARSER_PARSE.invoke(handleLease.handle(), cSource);
                if (resultPtr.equals(MemorySegment.NULL)) {
                    // A NULL result with a nonzero error code throws here instead of returning
                    // empty.
                    checkLastFfiError();
                    return Optional.empty();
                }
                return Optional.of(new Tree(resultPtr));
            }
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("parse: failed", e);
        }
    }

    public Optional<Tree> parseBytes(byte[] source) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(source, "source must not be null");
        try (var arena = Arena.ofShared()) {
            // The bytes are copied as they are, with no terminator; the length says where they end.
            var cSource = arena.allocateFrom(ValueLayout.JAVA_BYTE, source);
            try (var handleLease = borrowHandle()) {
                var resultPtr = (MemorySegment) NativeLib.TS_PACK_PARSER_PARSE_BYTES.invoke(
                    handleLease.handle(), cSource, (long) source.length);
                if (resultPtr.equals(MemorySegment.NULL)) {
                    checkLastFfiError();
                    return Optional.empty();
                }
                return Optional.of(new Tree(resultPtr));
            }
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("parseBytes: failed", e);
        }
    }

    public void reset() throws TreeSitterLanguagePackRsException {
        try {
            try (var handleLease = borrowHandle()) {
                // Follows the same borrow, call and error-check sequence as the setters.
                NativeLib.TS_PACK_PARSER_RESET.invoke(handleLease.handle());
                checkLastFfiError();
            }
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("reset: failed", e);
        }
    }

    /**
     * A NULL pointer from the native constructor raises the checked exception; any other failure
     * becomes a RuntimeException.
     */
    public static Parser create() throws TreeSitterLanguagePackRsException {
        try {
            var handle = (MemorySegment) NativeLib.TS_PACK_PARSER_NEW.invoke();
            if (handle == null || handle.equals(MemorySegment.NULL)) {
                throw new TreeSitterLanguagePackRsException("create returned null", null);
            }
            return new Parser(handle);
        } catch (Throwable e) {
        // The Throwable clause also catches the checked exception thrown inside the try, so that
        // exception is rethrown here unchanged.
        if (e instanceof TreeSitterLanguagePackRsException ex) throw ex;
            throw new RuntimeException("create failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        // During a transfer the handle is NULL, which would look like an already closed parser.
        // Waiting lets a rollback restore the handle so that it is freed below.
        if (transferPending) {
            awaitTransfer();
        }
        // A repeated close, or a close after a committed transfer, only keeps the parser marked
        // unavailable.
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            handleUnavailable = true;
            return;
        }
        handleUnavailable = true;
        awaitBorrowedCalls();
        var handleToFree = handle;
        // The handle is cleared before the free call, so even if the free throws, a later close
        // will not free the same pointer again.
        handle = MemorySegment.NULL;
        try {
            NativeLib.TS_PACK_PARSER_FREE.invoke(handleToFree);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to free Parser: " + e.getMessage(), e);
        }
    }

    private void awaitTransfer() {
        boolean interrupted = false;
        // Ended by the notifyAll in commitTransfer or rollbackTransfer; an interrupt is handled
        // the same way as in awaitBorrowedCalls.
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
            // The native code comes back as a long and is narrowed to int; zero means no error was
            // recorded.
            int code = (int) (long) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            if (code != 0) {
                var ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
                // The returned pointer has zero length, so reinterpret widens it to allow reading
                // the NUL-terminated message; a NULL pointer gives "unknown".
                String msg = ctxPtr.equals(MemorySegment.NULL) ? "unknown" : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
                throw NativeLib.lastErrorException(code, msg);
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }

}
