/*
 * Wraps one native language-registry pointer and exposes lookups (a language by name, the list of
 * names, a count, parser and language checks) plus a JSON-based process call, each made through
 * NativeLib calls. All pointer state is guarded by the registry's own monitor. Each public call
 * opens a HandleLease that counts one active borrow, and close() or takeHandle() first refuse new
 * borrows, then wait for the count to reach zero before they free or hand over the pointer. A
 * HandleTransfer either commits, so the registry gives up the pointer, or rolls it back into the
 * registry, and close() waits while a transfer is pending. Strings go to native code through a
 * per-call shared Arena, and native failures are read back through checkLastFfiError.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import io.github.treesitter.jtreesitter.Language;

/**
 * Thread-safe registry of tree-sitter language parsers.
 *
 * <p>Provides access to the supported programming languages.
 * This is the main entry point for obtaining language handles.
 */
public class LanguageRegistry implements AutoCloseable {

    /**
     * Frees a native pointer; declared to throw Throwable so native calls that throw Throwable can
     * be passed as lambdas.
     */
    @FunctionalInterface
    private interface NativeReleaser {
        void release(MemorySegment pointer) throws Throwable;
    }

    /**
     * Collects failures from several cleanup steps so that every step still runs, then reports
     * them together through throwIfAny.
     */
    private static final class CleanupFailures {
        private final List<Throwable> failures = new ArrayList<>();

        private void release(MemorySegment handle, NativeReleaser releaser) {
            // Null and NULL handles are skipped, so a pointer that was never allocated (still
            // NULL) never reaches the releaser.
            if (handle == null || handle.equals(MemorySegment.NULL)) {
                return;
            }
            try {
                releaser.release(handle);
            } catch (Throwable failure) {
                failures.add(failure);
            }
        }

        /**
         * A null resource is ignored, and a failure while closing is recorded rather than
         * propagated.
         */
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
         * If an operation already failed, the aggregate is attached to that failure as suppressed
         * and nothing is thrown here, so the caller's rethrow of the primary failure wins; the
         * aggregate is thrown only when there is no primary failure.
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
     * One counted borrow of the registry handle; while any lease is open, close() and takeHandle()
     * block in awaitBorrowedCalls.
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
            // Locks the registry rather than the lease because activeBorrows and its wait/notify
            // belong to the registry's monitor; the released flag makes a second close a no-op, so
            // each lease decrements exactly once.
            synchronized (LanguageRegistry.this) {
                if (released) {
                    return;
                }
                released = true;
                activeBorrows--;
                // Only the last returning borrow wakes the waiters; awaitTransfer waiters also
                // wake but recheck their own condition.
                if (activeBorrows == 0) {
                    LanguageRegistry.this.notifyAll();
                }
            }
        }
    }

    /**
     * Holds the pointer taken out by takeHandle until it is committed to the caller or rolled back
     * on close; its own monitor guards transferredHandle, and NULL marks a finished transfer.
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

        /**
         * The field is cleared before the registry is signalled, so a later close() on this
         * transfer finds NULL and does not roll back; the registry keeps NULL and will not free
         * the returned pointer.
         */
        synchronized MemorySegment commit() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("Handle transfer is no longer active");
            }
            MemorySegment committedHandle = transferredHandle;
            transferredHandle = MemorySegment.NULL;
            LanguageRegistry.this.commitTransfer();
            return committedHandle;
        }

        /**
         * A no-op after commit; otherwise it restores the pointer and reopens the registry, taking
         * this transfer's lock and then the registry's.
         */
        @Override
        public synchronized void close() {
            if (transferredHandle == null || transferredHandle.equals(MemorySegment.NULL)) {
                return;
            }
            LanguageRegistry.this.rollbackTransfer(transferredHandle);
            transferredHandle = MemorySegment.NULL;
        }
    }

    /**
     * The native registry pointer; it is NULL once freed or transferred out.
     */
    private MemorySegment handle;
    /**
     * Number of open HandleLeases; it changes only under this monitor.
     */
    private int activeBorrows;
    /**
     * Set by close() and takeHandle() before they wait, so no new borrow starts while existing
     * ones drain.
     */
    private boolean handleUnavailable;
    /**
     * True from takeHandle until commit or rollback; close() waits on it.
     */
    private boolean transferPending;

    LanguageRegistry(final MemorySegment handle) {
        this.handle = handle;
    }

    /**
     * Returns the pointer without registering a borrow, so it does not hold off close().
     */
    synchronized MemorySegment handle() {
        checkHandleAvailable();
        return handle;
    }

    /**
     * The check and the increment happen under one lock, so close cannot free the handle between
     * them.
     */
    synchronized HandleLease borrowHandle() {
        checkHandleAvailable();
        activeBorrows++;
        return new HandleLease(handle);
    }

    synchronized HandleTransfer takeHandle() {
        checkHandleAvailable();
        HandleTransfer transfer = new HandleTransfer(handle);
        handleUnavailable = true;
        // The registry keeps no handle while the transfer is open; close(), even one that comes
        // while borrows drain, waits on transferPending instead of freeing.
        transferPending = true;
        // wait() inside releases the monitor so open leases can close and decrement, while new
        // borrows are refused because handleUnavailable is already set.
        awaitBorrowedCalls();
        handle = MemorySegment.NULL;
        return transfer;
    }

    /**
     * Refuses to overwrite a live handle; on success it reopens the registry and wakes any close()
     * blocked in awaitTransfer.
     */
    private synchronized void rollbackTransfer(MemorySegment transferredHandle) {
        if (!handle.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("Cannot restore an active handle");
        }
        transferPending = false;
        handle = transferredHandle;
        handleUnavailable = false;
        notifyAll();
    }

    /**
     * Leaves handle NULL and handleUnavailable true, so the registry stays closed; a waiting
     * close() then sees NULL and returns without freeing.
     */
    private synchronized void commitTransfer() {
        transferPending = false;
        notifyAll();
    }

    /**
     * The caller must hold the monitor; a pending transfer is reported the same as closed.
     */
    private void checkHandleAvailable() {
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("LanguageRegistry is closed");
        }
    }

    /**
     * The caller must hold the monitor. Interrupts are swallowed during the wait and the flag is
     * restored afterwards, so the wait cannot end while borrows are still active.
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

    /** Get a Language by name. Returns null if the language is not found. */
    public Language getLanguage(final String name) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(name, "name must not be null");
        // The shared arena frees the C string once the call returns; the inner lease closes first.
        try (var arena = Arena.ofShared()) {
                var cName = arena.allocateFrom(name);
                try (final HandleLease handleLease = borrowHandle()) {
                    MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_LANGUAGE_REGISTRY_GET_LANGUAGE.invoke(
                    handleLease.handle(), cName);

                    // A NULL result can mean "not found" or a native error: checkLastFfiError
                    // throws when the native error code is nonzero, and otherwise null is
                    // returned.
                    if (resultPtr.equals(MemorySegment.NULL)) {
                        checkLastFfiError();
                        return null;
                    }

                    return new Language(resultPtr);
                }
        } catch (final TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (final Throwable e) {
            throw new TreeSitterLanguagePackRsException("getLanguage: failed", e);
        }
    }

    /** Get the names of all languages the registry knows. */
    public List<String> availableLanguages() throws TreeSitterLanguagePackRsException {
        // The list is read as the static availableLanguages reads it, which frees the native string.
        try {
                // The lease stays open while readJsonList reads and frees the returned string.
                try (final HandleLease handleLease = borrowHandle()) {
            return TreeSitterLanguagePackRs.readJsonList(
                (MemorySegment) NativeLib.TS_PACK_LANGUAGE_REGISTRY_AVAILABLE_LANGUAGES.invoke(handleLease.handle()),
                new TypeReference<List<String>>() {});
            }

        } catch (final TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (final Throwable e) {
            throw new TreeSitterLanguagePackRsException("availableLanguages: failed", e);
        }
    }

    /** Check if a parser is available for the given language name. */
    public boolean hasParser(final String name) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(name, "name must not be null");
        try (var arena = Arena.ofShared()) {
                var cName = arena.allocateFrom(name);
                try (final HandleLease handleLease = borrowHandle()) {
                    // The call result is unboxed as a long and narrowed to int; any nonzero value
                    // counts as true.
                    int result = (int) (long) NativeLib.TS_PACK_LANGUAGE_REGISTRY_HAS_PARSER.invoke(
                    handleLease.handle(), cName);

                    return result != 0;
                }
        } catch (final TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (final Throwable e) {
            throw new TreeSitterLanguagePackRsException("hasParser: failed", e);
        }
    }

    /** Check if a language is available for the given name. */
    public boolean hasLanguage(final String name) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(name, "name must not be null");
        try (var arena = Arena.ofShared()) {
                var cName = arena.allocateFrom(name);
                try (final HandleLease handleLease = borrowHandle()) {
                    int result = (int) (long) NativeLib.TS_PACK_LANGUAGE_REGISTRY_HAS_LANGUAGE.invoke(
                    handleLease.handle(), cName);

                    return result != 0;
                }
        } catch (final TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (final Throwable e) {
            throw new TreeSitterLanguagePackRsException("hasLanguage: failed", e);
        }
    }

    /** Return the number of available languages. */
    public long languageCount() throws TreeSitterLanguagePackRsException {
        try {
                try (final HandleLease handleLease = borrowHandle()) {
                    // The native count is returned unchanged as a long.
                    return (long) NativeLib.TS_PACK_LANGUAGE_REGISTRY_LANGUAGE_COUNT.invoke(
                    handleLease.handle());
                }

        } catch (final TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (final Throwable e) {
            throw new TreeSitterLanguagePackRsException("languageCount: failed", e);
        }
    }

    /** Process source code according to the given config. */
    public ProcessResult process(
        final String source,
        final ProcessConfig config
    ) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(source, "source must not be null");
        Objects.requireNonNull(config, "config must not be null");
        // Steps run in order: the config is marshalled to native form through JSON, the registry
        // processes the source, the result is converted back through JSON, and then the native
        // objects are freed in reverse order.
        try (var arena = Arena.ofShared()) {
                MemorySegment cConfig = MemorySegment.NULL;
                Throwable operationFailure = null;
                try {
                var cSource = arena.allocateFrom(source);
                // The config is written with STREAM_MAPPER (snake_case keys, nulls omitted) and
                // parsed natively; a NULL cConfig means that parsing failed.
                String cConfigJson = STREAM_MAPPER.writeValueAsString(config);
                MemorySegment cConfigJsonSeg = arena.allocateFrom(cConfigJson);
                cConfig = (MemorySegment) NativeLib.TS_PACK_PROCESS_CONFIG_FROM_JSON.invoke(cConfigJsonSeg);
                if (cConfig.equals(MemorySegment.NULL)) {
                    checkLastFfiError();
                    // Reached only when the native error code is zero, so a failure is still
                    // reported.
                    throw new TreeSitterLanguagePackRsException("process: failed to marshal config", null);
                }

                try (final HandleLease handleLease = borrowHandle()) {
                    MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_LANGUAGE_REGISTRY_PROCESS.invoke(
                    handleLease.handle(), cSource, cConfig);

                    // A NULL result returns null after the error check; the config is still freed
                    // in the outer finally.
                    if (resultPtr.equals(MemorySegment.NULL)) {
                        checkLastFfiError();
                        return null;
                    }

                    MemorySegment jsonPtr = MemorySegment.NULL;
                    Throwable conversionFailure = null;
                    try {
                        jsonPtr = (MemorySegment) NativeLib.TS_PACK_PROCESS_RESULT_TO_JSON.invoke(resultPtr);

                        if (jsonPtr.equals(MemorySegment.NULL)) {
                            checkLastFfiError();
                            throw new TreeSitterLanguagePackRsException("process: failed to serialize response", null);
                        }
                        // Reinterpreting to an unbounded size lets getString read up to the
                        // terminating NUL; the native string itself is freed in the finally.
                        String json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0);
                        return STREAM_MAPPER.readValue(json, ProcessResult.class);
                    } catch (final Throwable failure) {
                        conversionFailure = failure;
                        throw failure;
                    } finally {
                        // Both frees are attempted even if the first fails. Their failures are
                        // attached to a conversion failure when there is one, and otherwise
                        // thrown, which then replaces the parsed return value.
                        List<Throwable> cleanupFailures = new ArrayList<>();
                        try {
                            if (!jsonPtr.equals(MemorySegment.NULL)) {
                                NativeLib.TS_PACK_FREE_STRING.invoke(jsonPtr);
                            }
                        } catch (final Throwable failure) {
                            cleanupFailures.add(failure);
                        }
                        try {
                            NativeLib.TS_PACK_PROCESS_RESULT_FREE.invoke(resultPtr);
                        } catch (final Throwable failure) {
                            cleanupFailures.add(failure);
                        }
                        if (!cleanupFailures.isEmpty()) {
                            RuntimeException aggregate = new RuntimeException("Native result cleanup failed");
                            cleanupFailures.forEach(aggregate::addSuppressed);
                            if (conversionFailure == null) {
                                throw aggregate;
                            }
                            conversionFailure.addSuppressed(aggregate);
                        }
                    }
                }
                } catch (final Throwable failure) {
                    // Recorded so that throwIfAny attaches a config-free failure to this error
                    // instead of throwing over it.
                    operationFailure = failure;
                    throw failure;
                } finally {
                    var cleanupFailures = new CleanupFailures();
                    cleanupFailures.release(cConfig,
                        handle -> NativeLib.TS_PACK_PROCESS_CONFIG_FREE.invoke(handle));
                    cleanupFailures.throwIfAny(operationFailure);
                }
        } catch (final TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (final Throwable e) {
            throw new TreeSitterLanguagePackRsException("process: failed", e);
        }
    }

    /** Create a new registry. */
    public static LanguageRegistry create() throws TreeSitterLanguagePackRsException {
        try {
                    // A NULL handle becomes the checked exception; any other failure is wrapped in
                    // an unchecked RuntimeException, unlike in the instance methods.
                    final MemorySegment handle = (MemorySegment) NativeLib.TS_PACK_LANGUAGE_REGISTRY_NEW.invoke();
                    if (handle == null || handle.equals(MemorySegment.NULL)) {
                throw new TreeSitterLanguagePackRsException("create returned null", null);
                    }
                    return new LanguageRegistry(handle);
        } catch (final Throwable e) {
            if (e instanceof TreeSitterLanguagePackRsException checked) throw checked;
            throw new RuntimeException("create failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        // A pending transfer is waited out first; after a rollback the handle is live again and is
        // freed below, and after a commit it is NULL and nothing is freed.
        if (transferPending) {
            awaitTransfer();
        }
        // Covers an already closed registry, a committed transfer, and a NULL handle from
        // construction.
        if (handleUnavailable || handle == null || handle.equals(MemorySegment.NULL)) {
            handleUnavailable = true;
            return;
        }
        handleUnavailable = true;
        awaitBorrowedCalls();
        var handleToFree = handle;
        // The field is cleared before the free, so if the free throws, a second close returns
        // early and the free is attempted at most once.
        handle = MemorySegment.NULL;
        try {
            NativeLib.TS_PACK_LANGUAGE_REGISTRY_FREE.invoke(handleToFree);
        } catch (final Throwable e) {
            throw new RuntimeException("Failed to free LanguageRegistry: " + e.getMessage(), e);
        }
    }

    /**
     * The caller must hold the monitor; interrupts are handled as in awaitBorrowedCalls.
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
     * Code 0 means no pending native error. Otherwise the context string, or "unknown" when it is
     * NULL, goes into the exception built by NativeLib.lastErrorException, and a failure while
     * reading is wrapped.
     */
    private static void checkLastFfiError() throws TreeSitterLanguagePackRsException {
        try {
            int code = (int) (long) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            if (code == 0) return;
            MemorySegment ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
            String msg = ctxPtr.equals(MemorySegment.NULL)
                ? "unknown"
                : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
            throw NativeLib.lastErrorException(code, msg);
        } catch (final TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (final Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }

    /**
     * Shared by process for writing configs and reading results.
     */
    private static final ObjectMapper STREAM_MAPPER = createStreamMapper();

    private static ObjectMapper createStreamMapper() {
        // Jdk8Module handles Optional, findAndRegisterModules adds any other modules on the
        // classpath, names use snake_case, null fields are omitted, and enum values match
        // regardless of case.
        ObjectMapper mapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .findAndRegisterModules()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
        return JsonMapperFactory.withNativePathSerialization(mapper);
    }
}
