package net.mivorio.dev260045.app515452;

/** Work that can be asked to stop; the worker checks isCanceled() as it goes. */
public interface Cancellable {
    void cancel();

    boolean isCanceled();
}
