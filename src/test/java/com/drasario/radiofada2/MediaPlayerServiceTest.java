/*
 * Drives MediaPlayerService under Robolectric against a local MP3 stream server, checking its
 * foreground notification, the audio that reaches AudioTrack, and the home-screen widget it
 * updates. Each test gets a fresh widget and a created service from createService. The shared
 * await helper advances the main looper in 100 ms steps while real time passes for the player's
 * background threads, and notificationOffering uses it to wait until notification 1000 offers one
 * given action. Tests move the service through the notification's pending intents or widget taps,
 * then destroy it through the controller.
 */
package com.drasario.radiofada2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    /**
     * Shared by all tests of the class, started once before the first and stopped after the last;
     * its paths list records every requested URL path.
     */
    private static StreamServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Running total of audio bytes handed to any AudioTrack, fed by the listener registered in
     * createService; a value above zero means playback really wrote data.
     */
    private final AtomicInteger audioBytes = new AtomicInteger();
    private ShadowAppWidgetManager host;
    private int widget;
    private ServiceController<MediaPlayerService> controller;

    @BeforeClass
    public static void startStreamServer() throws Exception {
        server = new StreamServer("stubs/sample.mp3");
    }

    @AfterClass
    public static void stopStreamServer() {
        server.stop();
    }

    @Before
    public void createService() {
        PassThroughMp3Decoder.install();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> audioBytes.addAndGet(audio.length));
        host = shadowOf(AppWidgetManager.getInstance(app));
        widget = host.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        // Only onCreate runs here, with no onStartCommand, so the tests rely on creation alone to
        // start streaming and post the notification.
        controller = Robolectric.buildService(MediaPlayerService.class).create();
    }

    /** Runs the main looper, and lets the player's and the loader's threads run, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 300 rounds, which is at least 15 s of real sleep and 30 s of looper time.
        for (int step = 0; step < 300; step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            // The real pause lets the player and loader threads make progress, since idling the
            // looper only advances its own clock.
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static Notification notificationOffering(Context context, String action) throws InterruptedException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // One-element array because the lambda can capture only effectively final locals, yet must
        // hand the found notification back.
        Notification[] shown = new Notification[1];
        await(() -> {
            shown[0] = shadowOf(manager).getNotification(1000);
            // Requires exactly one action with the asked title, so after sending Pause, a call
            // asking for Play keeps waiting until the service has replaced the notification.
            return shown[0] != null && shown[0].actions.length == 1
                    && action.contentEquals(shown[0].actions[0].title);
        });
        return shown[0];
    }

    /** Taps a button of the widget as the launcher rebuilds it from its last update on rotation. */
    private void tapRebuiltWidget(int button) {
        // The rebuilt view holds only what the last update set, so the tap uses the click intent
        // that update attached.
        host.reconstructWidgetViewAsIfPhoneWasRotated(widget);
        host.getViewFor(widget).findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void createStreamsTheUrlInTheForegroundAndShowsLive() throws Exception {
        Notification notification = notificationOffering(app, "Pause");
        await(() -> audioBytes.get() > 0);
        // The stream server must have been asked for the path of the service's first URL.
        assertTrue(server.paths.contains(Uri.parse(controller.get().urls[0]).getPath()));
        assertEquals("CHANNEL", notification.getChannelId());
        assertEquals("www.radiostation.example", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        assertEquals(R.drawable.aguila, notification.getSmallIcon().getResId());
        assertEquals(1000, shadowOf(controller.get()).getLastForegroundNotificationId());
        NewAppWidgetTest.assertWidget(host.getViewFor(widget), "¡En Vivo!", View.INVISIBLE, View.VISIBLE);
        tapRebuiltWidget(R.id.btn_stop);
        // The stop button only requests a stop, so the service is destroyed by hand through the
        // controller next.
        assertNotNull(shadowOf(app).getNextStoppedService());
        controller.destroy();
    }

    @Test
    public void thePauseActionPausesAndPlayResumes() throws Exception {
        notificationOffering(app, "Pause").actions[0].actionIntent.send();
        notificationOffering(app, "Play").actions[0].actionIntent.send();
        notificationOffering(app, "Pause");
        controller.destroy();
    }

    @Test
    public void dismissingTheNotificationStopsTheServiceAndDestroyResetsTheWidget() throws Exception {
        // Swiping the notification away sends its delete intent, which must make the service call
        // stopSelf.
        notificationOffering(app, "Pause").deleteIntent.send();
        ShadowService service = shadowOf(controller.get());
        await(service::isStoppedBySelf);
        controller.destroy();
        NewAppWidgetTest.assertWidget(host.getViewFor(widget), "", View.VISIBLE, View.INVISIBLE);
        assertTrue(service.isForegroundStopped());
        tapRebuiltWidget(R.id.btn_play);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void detenerStopsTheService() {
        controller.get().Detener();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }
}
