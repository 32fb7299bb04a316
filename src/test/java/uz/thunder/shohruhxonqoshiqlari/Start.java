/*
 * Runs the app inside Robolectric and stands in for the parts Android would handle: it launches
 * the activity, delivers started-service intents to a single service instance, and looks up the
 * posted notification. The start test presses each control listed in the "press" system property
 * and prints the screen and notification text after one simulated second. MusicPlayerTest reuses
 * the same static helpers. The helpers share the static fields below, which open resets, so open
 * must run before press or any of the readers.
 */
package uz.thunder.shohruhxonqoshiqlari;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start in its host, Robolectric: opens MainActivity as the launcher would, then presses
 * each control named in -Dpress (view ids of the screen or of notification 9) and prints what the
 * screen and the notification show one second later. Its helpers do the host's part for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Static so the tests and helpers see the same application, screen and service. startId grows
     * with every delivered command and is never reset.
     */
    static Application app;
    static ActivityController<MainActivity> screen;
    static ServiceController<MusicPlayerService> service;
    static int startId;

    @Test
    public void start() {
        open();
        // A comma-separated list of view id names, each trimmed; without the property, only
        // btnPlay is pressed.
        for (String name : System.getProperty("press", "btnPlay").split(",")) {
            press(name.trim());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println(name.trim() + " -> screen: " + screenLine() + " | notification 9: " + notificationLine());
        }
        close();
    }

    /** Opens the screen on fresh statics; the decoder stand-in gives each track its musictime. */
    static void open() {
        app = RuntimeEnvironment.getApplication();
        // These service statics are cleared so that each run starts with no player, track 0 and no
        // notification manager.
        MusicPlayerService.mediaPlayer = null;
        MusicPlayerService.index = 0;
        MusicPlayerService.nc = null;
        MusicPlayerService.nm = null;
        service = null;
        // The duration is looked up whenever a data source is queried, using the current index, so
        // it follows whichever track the service is loading: "03:13" gives 193000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
                new ShadowMediaPlayer.MediaInfo(millis(MusicPlayerService.musictime[MusicPlayerService.index]), 0));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void close() {
        // Moving the screen through pause, stop and destroy runs its onStop, which unregisters it
        // from EventBus.
        screen.pause().stop().destroy();
    }

    static int millis(String time) {
        String[] parts = time.split(":");
        // "mm:ss" to milliseconds, e.g. "04:43" gives (4*60+43)*1000 = 283000; the input must have
        // two numeric parts.
        return (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 1000;
    }

    /** Clicks the screen's control, or else the notification's, and runs what it starts. */
    static void press(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = screen.get().findViewById(id);
        (view != null ? view : notificationView().findViewById(id)).performClick();
        // The first idle runs the click handler, which queues a startService. handOn then delivers
        // that intent, and the second idle runs whatever the service posted to the main thread,
        // such as EventBus events.
        shadowOf(getMainLooper()).idle();
        handOn();
        shadowOf(getMainLooper()).idle();
    }

    /** Hands every started-service intent to the one service, as Android would. */
    static void handOn() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is built and created only with the first intent; later intents reuse
            // that instance, as Android keeps one running service per class.
            if (service == null) service = Robolectric.buildService(MusicPlayerService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    static Notification notification() {
        // Requires nm to have been set by the service; returns null when no notification with id 9
        // is posted.
        return shadowOf(MusicPlayerService.nm).getNotification(9);
    }

    static View notificationView() {
        // Each call inflates bigContentView into a new view tree, so what it reads is the latest
        // notification's content.
        return notification().bigContentView.apply(app, new FrameLayout(app));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String iconName(Drawable drawable) {
        // Maps a drawable back to its resource entry name, such as "ic_play", through the resource
        // id it was created from.
        return app.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    static String screenIcon() {
        // Index 0 is the left compound drawable, the slot that showPlayIcon sets.
        return iconName(((Button) screen.get().findViewById(R.id.btnPlay)).getCompoundDrawables()[0]);
    }

    static String notificationIcon(View view) {
        return iconName(((ImageView) view.findViewById(R.id.ivNotificationPlay)).getDrawable());
    }

    static String screenLine() {
        View view = screen.get().getWindow().getDecorView();
        return text(view, R.id.tvMusic) + " / " + text(view, R.id.tvMusician) + " "
                + text(view, R.id.tvTime) + "/" + text(view, R.id.tvWholeTime) + " " + screenIcon();
    }

    static String notificationLine() {
        // Prints "none" when the service has not set its notification manager yet, or when
        // notification 9 is not posted.
        if (MusicPlayerService.nm == null || notification() == null) return "none";
        View view = notificationView();
        return text(view, R.id.tvNotificationMusic) + " / " + text(view, R.id.tvNotificationMusician) + " "
                + notificationIcon(view);
    }
}
