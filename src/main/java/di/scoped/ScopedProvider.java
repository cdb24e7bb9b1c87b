/*
 * Wraps a javax.inject Provider so that its get result is computed once and the same object is
 * returned on every later call. of does not wrap an existing ScopedProvider a second time. get
 * uses double-checked locking on a volatile field, with a sentinel marking the unset state.
 */
package di.scoped;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ScopedProvider implements Provider {
    /**
     * Sentinel for the unset state; because it differs from null, a delegate that returns null is
     * still cached.
     */
    private static final Object UNINITIALIZED;
    private volatile Provider delegate;
    private volatile Object instance;

    static {
        UNINITIALIZED = new Object();
    }

    private ScopedProvider(final Provider delegate) {
        this.instance = ScopedProvider.UNINITIALIZED;
        this.delegate = delegate;
    }

    public static Provider of(final Provider provider) {
        Preconditions.checkNotNull(provider);
        if (provider instanceof ScopedProvider) {
            return provider;
        }
        return new ScopedProvider(provider);
    }

    /**
     * If a recursive get has already stored a value, the new result must be that same object, or
     * this throws; if nothing is stored yet, the new value is returned.
     */
    public static Object checkResult(final Object o, final Object o2) {
        if (o != ScopedProvider.UNINITIALIZED && o != o2) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + o + " & " + o2 + ". This is likely due to a circular dependency.");
        }
        return o2;
    }

    // Double-checked lazy initialisation; the delegate is released once the value is cached.
    @Override
    public Object get() {
        Object object;
        Object instance;
        if ((object = (instance = this.instance)) == ScopedProvider.UNINITIALIZED) {
            synchronized (this) {
                object = (instance = this.instance);
                if (object == ScopedProvider.UNINITIALIZED) {
                    instance = this.delegate.get();
                    this.instance = checkResult(this.instance, instance);
                    // Releasing the delegate lets it be collected; later calls never reach it
                    // because instance is now set.
                    this.delegate = null;
                }
            }
        }
        return instance;
    }
}
