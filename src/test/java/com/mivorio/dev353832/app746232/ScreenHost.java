/*
 * Drives one activity and the app's services under Robolectric so a test can act on a screen the
 * way a user would. The constructor wires every bind request to a service instance, and service()
 * creates those instances lazily and caches one controller per class name. start, rotate and
 * finish move the single current activity controller through its lifecycle, and each ends with
 * run(). run() drains the start requests Robolectric recorded, skips those that are really binds,
 * delivers the rest to the cached service and then idles the main looper. await repeats run until
 * a condition holds, and close finishes the screen and destroys every service that was created.
 */
package com.mivorio.dev353832.app746232;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Does Android's part for a screen under Robolectric: a bindService reaches the real AudioService
 * or AudioCacheService, each service the screen starts gets the intent (one running instance per
 * service, as Android keeps a started service), and the main looper runs. Each track plays 10 s.
 */
public class ScreenHost implements AutoCloseable {
    /**
     * Every source the shadow player opens reports this duration, so a track ends after 10000 ms
     * of looper time; the tests add a margin (TRACK_MILLIS + 100) to get past the end.
     */
    public static final int TRACK_MILLIS = 10000;
    public final Application app = RuntimeEnvironment.getApplication();
    /** Every intent handed to a service, in order. */
    public final List<Intent> started = new ArrayList<>();
    /**
     * Keyed by the service's class name, with one controller per service created on first use, so
     * a bind and a later start reach the same instance and close destroys each one once.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The screen now running; null before start and after finish.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Pre-incremented before each delivery, so the first start id is 1.
     */
    private int startId;

    public ScreenHost() {
        // Set before any player is made, so every shadow MediaPlayer gets this info, with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MILLIS, 0));
        // The cache is bound by its class alone; any other bind intent (START, PLAY) is AudioService's.
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache service is created here through service(), so the binder handed out comes from
        // the same instance that run() later starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class.getName()).get().onBind(cache));
        // audio() creates and caches AudioService now; onBind is called once, with a null intent,
        // and its binder answers every later bind to that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio().onBind(null));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String name) {
        // computeIfAbsent builds and creates (onCreate) a service only on its first request; later
        // calls return the same controller.
        return services.computeIfAbsent(name, n -> {
            try {
                // The names come from service classes or from started intents' components; a name
                // not on the classpath becomes an IllegalArgumentException.
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    public AudioService audio() {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    /** Starts the screen as the launcher does (with a saved state: as Android restores it). */
    public <T extends Activity> T start(Class<T> screen, Bundle state) {
        ActivityController<T> created = Robolectric.buildActivity(screen, new Intent(app, screen));
        // setup runs create, start, postCreate, resume and visible; the Bundle form also passes
        // the saved state to create and restores the instance state from it.
        if (state == null) created.setup(); else created.setup(state);
        // Kept so that rotate and finish act on this screen.
        controller = created;
        // Delivers the starts made during setup and runs the posted work, so the returned screen
        // has already handled them.
        run();
        return created.get();
    }

    /** A configuration change, e.g. a rotation; returns the new instance. */
    public Activity rotate() {
        // recreate saves state, destroys the old instance and builds a new one from that state;
        // get() then returns the new instance. If no screen was started, controller is null and
        // this throws.
        controller.recreate();
        run();
        return controller.get();
    }

    /** Ends the screen as Android does when it leaves (pause, stop, destroy). */
    public void finish() {
        // A call before start or a second call does nothing, which lets close call it
        // unconditionally.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            // Delivers whatever the screen sent to the services while it went down.
            run();
        }
    }

    /** Hands the started services their intents and runs what is due on the main looper. */
    public void run() {
        // getNextStartedService removes each intent it returns, so the loop ends once every
        // request is handled, including requests that services make during startCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bind as a start too; the screens bind with START, or the cache by its class.
            String name = intent.getComponent().getClassName();
            // Skipped intents go neither into started nor to a service, so tests see only real
            // starts.
            if (AudioService.ACTION_START.equals(intent.getAction())
                    || intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                continue;
            }
            started.add(intent);
            // Flags are 0, and the id grows by one per delivery across all services.
            service(name).withIntent(intent).startCommand(0, ++startId);
        }
        // Runs only the tasks due now; delayed posts wait until the clock advances (as later() in
        // the tests does).
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until done holds, waiting for the services' worker threads (at most 10 s). */
    public void await(String what, BooleanSupplier done) {
        // 1000 rounds with a 10 ms sleep give the 10 s bound; the condition is checked after each
        // run, so a condition already true returns after one round without sleeping.
        for (int i = 0; i < 1000; i++) {
            run();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Robolectric's ShadowActivity keeps managed dialogs its own way: it prepares a dialog only
     * when it creates it and saves none with the instance state. Tests using this host add this
     * shadow (@Config(shadows = ScreenHost.ManagedDialogs.class)), which hands the calls back to
     * Android's Activity, so a dialog is prepared on every show and restored after a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands for; the reflector calls below are made on it.
         */
        @RealObject private Activity real;

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct reflector runs Activity's own method and not this shadow, so the call
            // does not come back here.
            return Reflector.reflector(Android.class, real).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void showDialog(int id) {
            Reflector.reflector(Android.class, real).showDialog(id);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id) {
            Reflector.reflector(Android.class, real).dismissDialog(id);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Android.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Android {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void showDialog(int id);
            @Direct void dismissDialog(int id);
            @Direct void removeDialog(int id);
        }
    }

    @Override
    public void close() {
        // The screen goes down first, then every service ever created is destroyed, including ones
        // only bound.
        finish();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }
}
