/*
 * Accepts an event for delivery without blocking. schedule queues work on the executor, which
 * looks up the backend by the context's name and lets that backend decorate the event. It then
 * stores the event and asks the work scheduler for an upload inside the guard's critical section.
 * The outcome goes to the callback: null on success, or an exception when the backend is unknown
 * or any step throws.
 */
package app.provider;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.scheduling.Scheduler;

import com.google.android.datatransport.TransportScheduleCallback;

import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.backends.BackendRegistry;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class SchedulingSender implements Scheduler {
    /**
     * Named after TransportRuntime, so warnings appear under that logger.
     */
    private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final WorkScheduler uploader;
    private final EventStore eventStore;
    private final SynchronizationGuard guard;

    public SchedulingSender(Executor executor, BackendRegistry backendRegistry, WorkScheduler uploader, EventStore eventStore, SynchronizationGuard workGuard) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.uploader = uploader;
        this.eventStore = eventStore;
        this.guard = workGuard;
    }

    /**
     * Stores the event first, then schedules an upload for the same context; the null return only
     * fills the value the critical section expects.
     */
    private Object persistAndSchedule(TransportContext transportContext, EventInternal eventData) {
        this.eventStore.persist(transportContext, eventData);
        this.uploader.schedule(transportContext, 1);
        return null;
    }

    private void scheduleEvent(TransportContext transportContext, TransportScheduleCallback transportCallback, EventInternal eventData) {
        try {
            TransportBackend backend = this.backendRegistry.get(transportContext.getBackendName());
            // Unknown backend: nothing is stored, a warning is logged and the callback gets an
            // IllegalArgumentException with the same message.
            if (backend == null) {
                String message = String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                logger.warning(message);
                transportCallback.onSchedule(new IllegalArgumentException(message));
                return;
            }
            EventInternal result = backend.decorate(eventData);
            // The decorated event, not the original, is what gets persisted.
            this.guard.runCriticalSection(() -> persistAndSchedule(transportContext, result));
            transportCallback.onSchedule(null);
        } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            transportCallback.onSchedule(e);
        }
    }

    @Override
    public void schedule(TransportContext transportContext, EventInternal eventData, TransportScheduleCallback transportCallback) {
        // Returns at once, possibly before the event is stored, so callers learn the result only
        // from the callback.
        this.executor.execute(() -> scheduleEvent(transportContext, transportCallback, eventData));
    }
}
