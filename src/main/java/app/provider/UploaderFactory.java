/*
 * Builds the upload WorkScheduler. provideUploader constructs a JobInfoScheduler from the context,
 * event store and scheduler config and checks that the result is not null. get fills its arguments
 * from the four providers, and create is a static shortcut for the constructor.
 */
package app.provider;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import di.scoped.ProviderScope;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

/**
 * Supplies a WorkScheduler from four providers, read on each get(): context, event store,
 * scheduler config, clock, in that order.
 */
public final class UploaderFactory implements ProviderScope {
    private final Provider contextProvider;
    private final Provider storeProvider;
    private final Provider configProvider;
    private final Provider clockProvider;

    /**
     * Arguments map to fields in the order context, store, config, clock; the providers are raw,
     * so a mismatch only shows as a ClassCastException when get casts.
     */
    public UploaderFactory(Provider provider, Provider provider2, Provider provider3, Provider provider4) {
        this.contextProvider = provider;
        this.storeProvider = provider2;
        this.configProvider = provider3;
        this.clockProvider = provider4;
    }

    public static UploaderFactory create(Provider provider, Provider provider2, Provider provider3, Provider provider4) {
        return new UploaderFactory(provider, provider2, provider3, provider4);
    }

    public static WorkScheduler provideUploader(Context context, EventStore eventStore, SchedulerConfig config, Clock clock) {
        // JobInfoScheduler serves every API from 21 (minSdk) on; it needs no Clock.
        return (WorkScheduler) Preconditions.checkNotNull(new JobInfoScheduler(context, eventStore, config), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        // Every call builds a new JobInfoScheduler rather than reusing one.
        return provideUploader((Context) this.contextProvider.get(), (EventStore) this.storeProvider.get(), (SchedulerConfig) this.configProvider.get(), (Clock) this.clockProvider.get());
    }
}
