/*
 * Lets Robolectric tests drive the app's services. One instance of each service class is created
 * on first use and kept in a map by class name. The constructor wires bindService to those
 * instances: the player's START and PLAY intents, and the cache's intent that has no action. run()
 * then drains the queue of started services, idling the main looper before each dispatch.
 * StartScreens creates one host and calls run() after each screen is set up, so all screens share
 * the same service instances.
 */
package com.mivorio.dev706301.app778554;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, which runs no service by itself: creates the app's services,
 * binds the player and the cache to the screens, hands each started intent to its service, and
 * gives every media source a three-second track.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    ServiceHost() {
        // A new process: no receivers left from an earlier test's screens.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // The 0 is the preparation delay, so preparing a source completes as soon as the looper
        // runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The screens bind the player with its START or PLAY action, the cache with none.
        for (String action : new String[]{"START", "PLAY"})
            bind(new Intent("com.mivorio.dev706301.app778554.audio.action." + action, null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    private void bind(Intent intent) {
        // The service is created here, before any screen asks for it, so a later bind from a
        // screen resolves to the same instance that run() hands intents to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(intent.getComponent().getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String name) {
        // computeIfAbsent keeps one instance per class name; a class that cannot be found fails
        // the test with an AssertionError.
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Delivers the started intents to their services until none is left, as the system would. */
    void run() throws Exception {
        // onHandleIntent is protected, so it is reached by reflection; calling it directly runs an
        // IntentService's work on the test thread instead of on its worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; ; ) {
            // Idling first runs what screens and services posted, which may start further
            // services; the loop ends only when nothing is queued after an idle.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;
            Service service = service(intent.getComponent().getClassName());
            // An IntentService does its work through onHandleIntent, except for actions ending in
            // CANCEL, which go to onStartCommand; String.valueOf turns a null action into "null",
            // so endsWith cannot throw.
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith("CANCEL"))
                handle.invoke(service, intent);
            else if (intent.getAction() != null)
                service.onStartCommand(intent, 0, 1);
            // Robolectric lists binds as starts too: the cache's bind carries no action.
        }
    }

    /** Lets background tasks finish and runs what they post, within a few seconds. */
    static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 10 ms sleep followed by a main-looper idle, about three seconds.
        // On timeout it returns without failing, so a caller that needs the condition checks it
        // again afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
