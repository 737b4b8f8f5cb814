package net.mivorio.dev260045.app515452;

/**
 * A cancel flag set on one thread and read on another. Not android.os.CancellationSignal, which
 * is final and cannot be a Cancellable.
 */
public class CancellationSignal implements Cancellable {
    private volatile boolean canceled;

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
