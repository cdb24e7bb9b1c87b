package di.scoped;

import inject.Provider;

/**
 * Marker type that adds no methods to Provider.
 */
public interface ProviderScope extends Provider {
}
