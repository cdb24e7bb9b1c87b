/*
 * Marker interface extending javax.inject Provider, declaring no methods.
 */
package di.scoped;

import javax.inject.Provider;

public interface ProviderScope extends Provider {
}
