package app.provider;

import android.content.Context;

import di.scoped.Preconditions;

import di.scoped.ProviderScope;

import upload.Clock;

import upload.Uploader;

import store.EventStore;

import config.ConfigSource;

import inject.Provider;

/**
 * Supplies an Uploader from four providers, read on each get(): context, event store, clock,
 * config source, in that order.
 */
public final class UploaderFactory implements ProviderScope {
    private final Provider contextProvider;
    private final Provider storeProvider;
    private final Provider clockProvider;
    private final Provider configProvider;

    public UploaderFactory(Provider provider, Provider provider2, Provider provider3, Provider provider4) {
        this.contextProvider = provider;
        this.storeProvider = provider2;
        this.clockProvider = provider3;
        this.configProvider = provider4;
    }

    public static UploaderFactory create(Provider provider, Provider provider2, Provider provider3, Provider provider4) {
        return new UploaderFactory(provider, provider2, provider3, provider4);
    }

    public static Uploader provideUploader(Context context, EventStore eventStore, Clock clock, ConfigSource configSource) {
        // checkNotNull guards against UploaderModule.create returning null.
        return (Uploader) Preconditions.checkNotNull(UploaderModule.create(context, eventStore, clock, configSource), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Uploader get() {
        return provideUploader((Context) this.contextProvider.get(), (EventStore) this.storeProvider.get(), (Clock) this.clockProvider.get(), (ConfigSource) this.configProvider.get());
    }
}
