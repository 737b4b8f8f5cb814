package net.mivorio.dev260045.app515452;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part for services under Robolectric: answers bindService with a real service
 * instance's binder and hands started-service intents to their service, as Android would.
 */
final class ServiceRunner {
    /**
     * One controller per service class, built on first use, so that bind, get and deliver all
     * reach the same instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Creates the service, and has the bindService calls for it, with no action or one of the
     * actions given, connect to it.
     */
    <T extends Service> T bind(Class<T> type, String... actions) {
        // Binding creates the service, so its onCreate runs before onBind.
        T service = type.cast(controller(type).get());
        ComponentName name = new ComponentName(app, type);
        // onBind is called once with the plain intent, and the same binder then answers every
        // listed action.
        IBinder binder = service.onBind(new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, binder);
        for (String action : actions) {
            // Each action gets its own entry, beside the entry for the plain intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), name, binder);
        }
        return service;
    }

    /** Binds the services that the station screens bind to, with the actions they bind with. */
    ServiceRunner bindStationServices() {
        bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, "net.mivorio.dev260045.app515452.AudioCache.action.START");
        return this;
    }

    <T extends Service> T get(Class<T> type) {
        return type.cast(controller(type).get());
    }

    /** Hands each intent started so far to its service, then runs the main looper. */
    void deliver() {
        Intent intent;
        // Idling after each start can start more services, so the loop runs until none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Only explicit intents can be delivered, because the service class is read from
                // the intent's component.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId counts up across all services, from 1.
                controller(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This idles once more, so the looper also runs when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers intents and runs the main looper until the condition holds, for up to ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        deliver();
        // The condition is checked only after a delivery; the 10 ms sleep gives background threads
        // time between checks.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            deliver();
        }
    }

    /** Destroys the services, so that none is left listening to the app-wide broadcasts. */
    void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Clearing means the next get or bind builds a fresh service.
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }
}
