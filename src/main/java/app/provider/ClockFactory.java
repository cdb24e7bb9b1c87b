package app.provider;

import di.scoped.Preconditions;

import di.scoped.ProviderScope;

import upload.Clock;

import config.ConfigSource;

import inject.Provider;

/**
 * Supplies a Clock built by ClockModule from the ConfigSource that contextProvider yields.
 */
public final class ClockFactory implements ProviderScope {
    private final Provider contextProvider;

    public ClockFactory(Provider provider) {
        this.contextProvider = provider;
    }

    public static Clock provideClock(ConfigSource configSource) {
        // checkNotNull guards against ClockModule.create returning null.
        return (Clock) Preconditions.checkNotNull(ClockModule.create(configSource), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ClockFactory create(Provider provider) {
        return new ClockFactory(provider);
    }

    @Override
    public Clock get() {
        return provideClock((ConfigSource) this.contextProvider.get());
    }
}
