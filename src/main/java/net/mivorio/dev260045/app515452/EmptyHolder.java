/*
 * Declares a final class with no members, holding no state.
 */
package net.mivorio.dev260045.app515452;

public final class EmptyHolder {
}
