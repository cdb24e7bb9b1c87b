/*
 * Works in provider style: get fetches a Clock from the wrapped provider on every call and passes
 * it to the static provideConfig, and create is a static shortcut for the constructor.
 */
package app.provider;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import di.scoped.ProviderScope;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

/**
 * Supplies the default SchedulerConfig for the Clock that clockProvider yields.
 */
public final class ClockFactory implements ProviderScope {
    /**
     * Raw Provider; get casts its result to Clock, so any other type fails with
     * ClassCastException.
     */
    private final Provider clockProvider;

    public ClockFactory(Provider provider) {
        this.clockProvider = provider;
    }

    public static SchedulerConfig provideConfig(Clock clock) {
        // checkNotNull guards against SchedulerConfig.getDefault returning null.
        return (SchedulerConfig) Preconditions.checkNotNull(SchedulerConfig.getDefault(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ClockFactory create(Provider provider) {
        return new ClockFactory(provider);
    }

    @Override
    public SchedulerConfig get() {
        return provideConfig((Clock) this.clockProvider.get());
    }
}
