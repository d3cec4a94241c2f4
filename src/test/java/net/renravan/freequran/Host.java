package net.renravan.freequran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app's services under Robolectric, and nothing of the app's: it
 * creates each service, registers the binders of the bound ones, hands every started-service
 * intent to its service's onStartCommand, destroys a service that stopped itself, and idles the
 * main looper while background threads finish. Every played source decodes as a three-second
 * track, standing in for the device's decoder.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Robolectric lists bound intents among the started ones; this records them so that the host
     * does not start what was only bound.
     */
    @Implements(Instrumentation.class)
    public static class BindRecorder extends ShadowInstrumentation {
        static final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            bound.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    Host() {
        BindRecorder.bound.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
            cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        // Robolectric tells binds apart by the whole intent, and the screen binds AudioService
        // with action intents: every other bind reaches AudioService.
        Intent audioIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(),
            service(AudioService.class).onBind(audioIntent));
    }

    /**
     * The running service of that class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Destroys a service as Android does when it is stopped.
     */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Delivers what is pending: started-service intents, looper messages and the results of
     * background threads, until nothing is left or the condition holds (at most ten seconds).
     */
    boolean pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            services.entrySet().removeIf(entry -> {
                boolean stopped = shadowOf(entry.getValue().get()).isStoppedBySelf();
                if (stopped) {
                    entry.getValue().destroy();
                }
                return stopped;
            });
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (!BindRecorder.bound.remove(intent)) {
                    start(intent);
                }
                continue;
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Delivers what is pending, waiting a little for background threads.
     */
    void pump() {
        long until = System.currentTimeMillis() + 300;
        pumpUntil(() -> System.currentTimeMillis() > until);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(type);
        service.onStartCommand(intent, 0, ++startId);
    }
}
