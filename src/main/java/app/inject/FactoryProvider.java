/*
 * Marker subtype of Provider2 that declares no members of its own.
 */
package app.inject;

import app.provider.Provider2;

public interface FactoryProvider extends Provider2{
}
