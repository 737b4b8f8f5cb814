/*
 * Holder idiom: the sole instance is created when InstanceHolder is first initialized.
 */
package net.mivorio.dev260045.app515452;

public final class Singleton {

    private Singleton() {
    }

    static final class InstanceHolder {
        public static final Singleton INSTANCE;

        static {
            INSTANCE = new Singleton();
        }
    }
}
