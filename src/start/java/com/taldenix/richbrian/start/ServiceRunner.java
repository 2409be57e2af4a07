package com.taldenix.richbrian.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.taldenix.richbrian.AudioCacheService;
import com.taldenix.richbrian.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the part of Android's work that Robolectric only records: it creates each service of the
 * app that is started or bound, hands it its intents, and gives the screens the binders of the
 * two bound services. An IntentService that has stopped itself after its last intent is
 * destroyed, so that the next start gets a new one, as on a device.
 */
public final class ServiceRunner {
    public final AudioService audioService;
    public final AudioCacheService cacheService;
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartId = new HashMap<>();
    private int startId;

    public ServiceRunner(Application app) {
        this.app = app;
        audioService = (AudioService) controller(AudioService.class.getName()).get();
        cacheService = (AudioCacheService) controller(AudioCacheService.class.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        Intent cacheBind = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheBind, new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheBind));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(className, controller);
        }
        return controller;
    }

    /** Hands every start recorded so far to its service, and runs the main looper's work. */
    public void step() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String className = intent.getComponent().getClassName();
            lastStartId.put(className, ++startId);
            controller(className).withIntent(intent).startCommand(0, startId);
        }
        running.entrySet().removeIf(entry -> {
            Service service = entry.getValue().get();
            Integer last = lastStartId.get(entry.getKey());
            if (service instanceof IntentService && last != null && shadowOf(service).getStopSelfId() == last) {
                entry.getValue().destroy();
                return true;
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds, for at most the given time; false if it never did. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                step();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
