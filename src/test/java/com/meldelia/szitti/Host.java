/*
 * Sets up one test's Android environment and then pumps it until the app goes quiet. The
 * constructor clears static state left by earlier tests and creates the audio and cache services
 * once. It also registers their binders, so the app's bind calls reach these very instances. Tests
 * then call launch, run or deliver: run alternates idling the main looper with delivering the next
 * intent the app started, so work queued during a delivery is also handled. deliver sends each
 * intent either to a shared bound service or to an IntentService made per class on demand, which
 * is dropped once it stops itself.
 */
package com.meldelia.szitti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android host's part under Robolectric: a device with mounted storage, which binds the
 * app's two bound services, hands each intent the app starts to its service, and gives the media
 * player, which decodes nothing, a duration for any source.
 */
final class Host {

    /**
     * Duration reported for every source by the media info provider set in the constructor: 180000
     * ms is three minutes.
     */
    static final int TRACK_MILLIS = 180000;

    final Application app;
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * IntentService instances by class, kept between deliveries so a service keeps its state until
     * it stops itself.
     */
    private final Map<Class<?>, Service> intentServices = new HashMap<>();
    /**
     * Shared by all deliveries, so each onStartCommand gets a distinct start id, counting from 1.
     */
    private int startId;

    private Host() {
        app = RuntimeEnvironment.getApplication();
        // Each run starts afresh: no receivers, cache maps or playlist left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audio426893_PlaylistManager.setLoadedPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source, whatever its path or URL, gets the same duration and a preparation
        // delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Background work of AsyncTasks runs at once; their results still come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only created, never started through the controller; the binders below come from calling
        // onBind directly on these instances.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The app binds the audio service with several intents, the cache service with one.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        // The cache service is matched on the intent as well as the component, so only a bind made
        // with this exact intent gets its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
            cacheService.onBind(new Intent()));
    }

    static Host start() {
        return new Host();
    }

    /** Launches the screen as Android does, then runs until the app is quiet. */
    ActivityController<Audio426893> launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so its bind and load
        // requests are already queued when run() begins.
        ActivityController<Audio426893> controller =
            Robolectric.buildActivity(Audio426893.class, intent).setup();
        run();
        return controller;
    }

    /** Idles the main looper and delivers every started service intent, until nothing is left. */
    void run() {
        // The 200-round cap turns an app that keeps restarting services into a failed test instead
        // of a hang; each round idles first so that intents posted through the looper are seen.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent it returns, so each intent is delivered
            // once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("the app kept starting services");
    }

    /** Hands one intent to its service: the live one, on the main thread as Android does. */
    void deliver(Intent intent) {
        Class<?> cls;
        try {
            // Only explicit intents are routed, since the class comes from the component name.
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Robolectric lists each bind as a start too; the app binds with these intents only, and
        // Android calls no onStartCommand for a bind.
        if ((cls == AudioService.class && "com.meldelia.szitti.audio.action.START".equals(intent.getAction()))
            || (cls == AudioCacheService.class && intent.getAction() == null)) {
            return;
        }
        // Bound services are the single instances made in the constructor; any other class goes to
        // intentService, where asSubclass throws if it is not an IntentService.
        Service service = cls == AudioService.class ? audioService
            : cls == AudioCacheService.class ? cacheService : intentService(cls);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // The intent is handled on the service's worker thread; wait for it.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            // A service that stopped itself with nothing left to do is destroyed; the next
            // intent gets a new one.
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                intentServices.remove(cls);
            }
        }
        // Idled again so that broadcasts the service posted to the main thread arrive before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reuses the live instance for cls, otherwise builds and creates a new one, as Android does
     * for a service that is not running.
     */
    private Service intentService(Class<?> cls) {
        Service service = intentServices.get(cls);
        if (service == null) {
            service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class)).create().get();
            intentServices.put(cls, service);
        }
        return service;
    }
}
