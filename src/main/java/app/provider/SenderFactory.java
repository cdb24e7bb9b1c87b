/*
 * Builds a SchedulingSender from five providers. get pulls an executor, backend registry, work
 * scheduler, event store and synchronization guard, in that order, and hands them to newSender.
 * Each call therefore yields a new sender built from fresh provider results, and create is a
 * static shortcut for the constructor.
 */
package app.provider;

import di.scoped.ProviderScope;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import javax.inject.Provider;

public final class SenderFactory implements ProviderScope {
    private final Provider executorProvider;
    private final Provider registryProvider;
    private final Provider uploaderProvider;
    private final Provider storeProvider;
    private final Provider guardProvider;

    /**
     * Positional arguments fill the fields in the order executor, registry, uploader, store,
     * guard; the providers are raw, so a swapped one only fails as a ClassCastException inside
     * get.
     */
    public SenderFactory(Provider provider, Provider provider2, Provider provider3, Provider provider4, Provider provider5) {
        this.executorProvider = provider;
        this.registryProvider = provider2;
        this.uploaderProvider = provider3;
        this.storeProvider = provider4;
        this.guardProvider = provider5;
    }

    public static SenderFactory create(Provider provider, Provider provider2, Provider provider3, Provider provider4, Provider provider5) {
        return new SenderFactory(provider, provider2, provider3, provider4, provider5);
    }

    public static SchedulingSender newSender(Executor executor, BackendRegistry backendRegistry, WorkScheduler uploader, EventStore eventStore, SynchronizationGuard workGuard) {
        return new SchedulingSender(executor, backendRegistry, uploader, eventStore, workGuard);
    }

    @Override
    public SchedulingSender get() {
        return newSender((Executor) this.executorProvider.get(), (BackendRegistry) this.registryProvider.get(), (WorkScheduler) this.uploaderProvider.get(), (EventStore) this.storeProvider.get(), (SynchronizationGuard) this.guardProvider.get());
    }
}
