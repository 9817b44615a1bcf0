package com.caldedex.djfullbass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: one instance a service, started intents
 * handed to onStartCommand in the order the app sent them, IntentService workers and the main looper
 * run until nothing is left, AudioCacheService bound to whoever binds it, async tasks run at once.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AndroidHost() {
        // A new application each test: the support library's broadcast manager must follow it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    /** The instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Delivers every intent started so far, and what those lead to, until the app is idle. */
    void run() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            final List<Service> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (isBinding(intent)) {
                    continue;
                }
                try {
                    final Service service = service(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class));
                    service.onStartCommand(intent, 0, ++startId);
                    started.add(service);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (started.isEmpty()) {
                return;
            }
            for (Service service : started) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        }
        throw new AssertionError("the app does not come to rest");
    }

    /**
     * Robolectric records the intent of bindService among the started ones; binding AudioCacheService
     * (which takes no start without an action) starts nothing.
     */
    private static boolean isBinding(Intent intent) {
        return intent.getAction() == null
                && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
    }
}
