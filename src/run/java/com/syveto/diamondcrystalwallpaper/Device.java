/*
 * Simulates the Android side of the app under Robolectric for the tests and for scripted runs.
 * Callers start services through the application or bind with bind(). settle() then loops: it
 * hands each queued start intent to deliver(), which creates the service through service() and
 * calls onStartCommand with an increasing start id. Each pass also runs one main looper task and
 * then checks notifications, started activities and stopSelf calls. The maps running, lastStartIds
 * and shown carry state from one pass to the next. Device itself only appends to broadcasts and
 * events, so readers keep their own index into them.
 */
package com.syveto.diamondcrystalwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The device's part under Robolectric: it starts the app's services as Android does on
 * startService (one instance per service, created on first use and anew after it stops itself),
 * waits for the services' worker threads and the main looper, and records the app's local
 * broadcasts, its notifications and the autoplay intents sent.
 */
public class Device {
    /**
     * Package name with a trailing dot: it prefixes every action listened for, Launcher puts it
     * before a step's service name, and describe() strips it from actions.
     */
    static final String PACKAGE = "com.syveto.diamondcrystalwallpaper.";
    private static final String AUTOPLAY = PACKAGE + "launcher.AUTOPLAY";
    /**
     * Action suffixes the recorder listens for; a local broadcast whose action is not PACKAGE plus
     * one of these is never added to broadcasts or events.
     */
    private static final String[] BROADCASTS = {
            "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR",
            "Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.PLAYLIST_LOADED",
            "Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            "Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            "Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.PLAYLIST_SAVED",
            "Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.ERROR"};

    public final Application app = RuntimeEnvironment.getApplication();
    // the local broadcasts, in the order sent
    public final List<Intent> broadcasts = new ArrayList<>();
    // everything seen, as lines: broadcasts, notifications posted and cancelled, autoplay intents sent
    public final List<String> events = new ArrayList<>();
    /**
     * One controller per service class while it runs; stopServicesStoppedBySelf() removes the
     * entry, so the next service() call for that class builds a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last passed to each service's onStartCommand, compared with the id given to
     * stopSelf(int).
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Notification id mapped to the text trackNotifications() built for it on its last pass, used
     * to tell a new or changed notification from one already reported.
     */
    private final Map<Integer, String> shown = new HashMap<>();
    /**
     * One counter for all services: the first delivery gets 1, and ids never repeat within a
     * Device.
     */
    private int startId;
    /**
     * Request code of the next autoplay PendingIntent; Android merges PendingIntents whose intents
     * differ only in extras, so each name gets its own code.
     */
    private int autoplayCount;

    public Device() {
        // shared storage is mounted, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(PACKAGE + action);
        }
        // An IntentFilter matches only if every category of the intent is in the filter, so this
        // lets through broadcasts that carry CATEGORY_DEFAULT as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager.sendBroadcast posts delivery to the main looper, so this receiver
        // runs while settle() works through the looper's tasks, not at the moment the broadcast is
        // sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                events.add("broadcast " + describe(intent));
            }
        }, filter);
    }

    // a PendingIntent that starts an activity (the player), reported as an event when it is sent
    public PendingIntent autoplayIntent(String name) {
        // Started from a non-activity context, the intent needs FLAG_ACTIVITY_NEW_TASK; the name
        // extra is what settle() prints when the activity start is seen.
        Intent intent = new Intent(AUTOPLAY).putExtra("name", name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(app, autoplayCount++, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    // the running instance of a service, created if it isn't running
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass);
            // as ServiceController.create(), without running the main looper's tasks untracked
            ReflectionHelpers.callInstanceMethod(controller, "attach");
            // onCreate runs here once per instance; onStartCommand comes later through deliver().
            controller.get().onCreate();
            running.put(serviceClass, controller);
        }
        // The map key is the class the controller was built from, so the unchecked cast matches.
        return (T) controller.get();
    }

    // binds to a service as a client does, and returns what its ServiceBinder gives back
    public Object bind(Class<? extends Service> serviceClass) {
        Service service = service(serviceClass);
        // The cast expects onBind to return the app's ServiceBinder; the tests cast the returned
        // object to AudioCacheControl or AudioCacheService.
        return ((ServiceBinder<?>) service.onBind(new Intent(app, serviceClass))).getService();
    }

    // delivers the intents that were started, until the services and the main looper are idle
    public void settle() {
        // Two minutes of wall-clock time in all, checked only on busy passes, so work that never
        // ends fails the run with an AssertionError instead of hanging it.
        long deadline = System.currentTimeMillis() + 120000;
        // Counts idle passes in a row; two are needed, with a short sleep between, so work that a
        // worker thread posts just after the first idle pass is still caught.
        int quiet = 0;
        while (quiet < 2) {
            // A pass is busy from the start if an IntentService looper or the AsyncTask pool still
            // has work.
            boolean busy = !workersIdle();
            Intent started;
            // Robolectric only queues startService calls; each queued intent is delivered here in
            // the order it was started.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                busy = true;
            }
            // Only one main looper task runs per pass, so the start intents, notifications and
            // stops it causes are handled before the next task runs.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                busy = true;
            }
            trackNotifications();
            Intent activity;
            // Sending an autoplay PendingIntent starts an activity; each such start becomes one
            // event carrying its name extra.
            while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
                events.add("autoplay intent sent: " + activity.getStringExtra("name"));
            }
            // A stop resets the idle count, so settle() looks again after any service has been
            // destroyed.
            busy |= stopServicesStoppedBySelf();
            if (busy) {
                quiet = 0;
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("the services did not finish in time");
                }
                // Busy passes only yield and then check again at once; idle passes sleep 5 ms to
                // give worker threads time.
                Thread.yield();
            }
            else {
                quiet++;
                sleep();
            }
        }
    }

    private void deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            // The class comes from the intent's component; asSubclass throws ClassCastException if
            // that class is not a Service.
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no such service: " + intent.getComponent(), e);
        }
        Service service = service(serviceClass);
        // The id is stored before onStartCommand runs, so a stopSelf(id) made during this call is
        // matched against it.
        lastStartIds.put(serviceClass, ++startId);
        service.onStartCommand(intent, 0, startId);
        // Checked after each delivery, so a notification that is shown and then replaced by the
        // next start is still reported.
        trackNotifications();
    }

    private boolean workersIdle() {
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get() instanceof IntentService) {
                // IntentService keeps its worker looper in the private field mServiceLooper; that
                // looper counts as busy while it has tasks waiting.
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                if (!shadowOf(looper).isIdle()) {
                    return false;
                }
            }
        }
        // AsyncTask work counts as done only when no task is running and none waits in the pool's
        // queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    // stopSelf() stops a service, stopSelf(startId) only with the last start id, as on Android
    private boolean stopServicesStoppedBySelf() {
        boolean stopped = false;
        // Iterates over a copy of the keys because stopped services are removed from running
        // inside the loop.
        for (Class<?> serviceClass : new ArrayList<>(running.keySet())) {
            ServiceController<? extends Service> controller = running.get(serviceClass);
            ShadowService shadow = shadowOf(controller.get());
            if (shadow.isStoppedBySelf()) {
                int stopId = shadow.getStopSelfId();
                // Clearing the shadow's flags means each stopSelf call is looked at once; a
                // stopSelf(id) that does not match leaves the service running and is not seen
                // again.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", -1);
                // An id of zero or below is taken as stopSelf() with no id, which always stops.
                // Example: with start ids 3 and 4 delivered, stopSelf(3) keeps the service running
                // and stopSelf(4) stops it.
                if (stopId <= 0 || stopId == lastStartIds.get(serviceClass)) {
                    // Removed before onDestroy, so a start intent queued afterwards builds a new
                    // instance, as Android does after a service stops.
                    running.remove(serviceClass);
                    controller.get().onDestroy();
                    stopped = true;
                }
            }
        }
        return stopped;
    }

    // a notification counts as posted when what it shows changes: the builder may hand back the same object
    private void trackNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            // The text holds id, title, text and progress; two posts with the same values, such as
            // 40/100 twice, give one event, while 10/100 then 40/100 give two.
            String shows = "id=" + posted.getId()
                    + " title=" + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " progress=" + extras.getInt(Notification.EXTRA_PROGRESS)
                    + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            now.put(posted.getId(), shows);
            // An id not seen before has no entry, so its first post is always reported.
            if (!shows.equals(shown.get(posted.getId()))) {
                events.add("notification posted: " + shows);
            }
        }
        // Ids that were shown on the last pass and are gone now have been cancelled.
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                events.add("notification cancelled: id=" + id);
            }
        }
        // shown is replaced, not merged, so a cancelled id that is posted again is reported as
        // posted.
        shown.clear();
        shown.putAll(now);
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }

    // the action and extras, without the package prefix
    static String describe(Intent intent) {
        // Removes every occurrence of PACKAGE from the action, so PACKAGE +
        // "AudioCache.broadcast.LOADED" reads AudioCache.broadcast.LOADED.
        StringBuilder text = new StringBuilder(intent.getAction().replace(PACKAGE, ""));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Keys are sorted so the same extras always print in the same order.
            for (String key : new TreeSet<>(extras.keySet())) {
                // The greedy pattern drops everything up to the last dot: the key PACKAGE +
                // "extra.STATUS" with value DOWNLOADING prints as STATUS=DOWNLOADING.
                text.append(' ').append(key.replaceAll(".*\\.", "")).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}
