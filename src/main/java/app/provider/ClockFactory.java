package app.provider;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import di.scoped.ProviderScope;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

/**
 * Supplies the default SchedulerConfig for the Clock that contextProvider yields.
 */
public final class ClockFactory implements ProviderScope {
    private final Provider contextProvider;

    public ClockFactory(Provider provider) {
        this.contextProvider = provider;
    }

    public static SchedulerConfig provideClock(Clock configSource) {
        // checkNotNull guards against SchedulerConfig.getDefault returning null.
        return (SchedulerConfig) Preconditions.checkNotNull(SchedulerConfig.getDefault(configSource), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ClockFactory create(Provider provider) {
        return new ClockFactory(provider);
    }

    @Override
    public SchedulerConfig get() {
        return provideClock((Clock) this.contextProvider.get());
    }
}
