/*
 * Runs the whole user path once under Robolectric, printing the widget and notification after each
 * step. Unlike MediaPlayerServiceTest, it builds the service from the intent the play tap actually
 * sent and runs onStartCommand. It destroys the service only if a stop was requested.
 */
package com.drasario.radiofada2;

import static android.os.Looper.getMainLooper;
import static com.drasario.radiofada2.MediaPlayerServiceTest.await;
import static com.drasario.radiofada2.MediaPlayerServiceTest.notificationOffering;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: stands in for the launcher and for Android's start of the service. It places the
 * widget, taps play, creates the service that was asked for, uses the notification's pause and
 * play, taps stop and destroys the stopped service, printing what a person would see after each
 * step. Run with: mvn -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    private int widget;

    private void show(String step) {
        View view = host.getViewFor(widget);
        System.out.println(step + "\n  widget: \""
                + ((TextView) view.findViewById(R.id.txt_mensaje)).getText() + "\", button shown: "
                + (view.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE ? "Play" : "Stop"));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1000);
        if (shown != null) {
            System.out.print("  notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + shown.extras.getString(Notification.EXTRA_TEXT) + ", actions:");
            for (Notification.Action action : shown.actions) {
                System.out.print(" [" + action.title + "]");
            }
            System.out.println();
        }
    }

    private void tap(int button) {
        host.getViewFor(widget).findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        StreamServer server = new StreamServer("stubs/sample.mp3");
        PassThroughMp3Decoder.install();
        widget = host.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        show("Widget placed");

        tap(R.id.btn_play);
        show("Play tapped");

        ServiceController<MediaPlayerService> service = Robolectric.buildService(
                MediaPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification playing = notificationOffering(app, "Pause");
        long until = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > until);
        show("Streaming for a few seconds");

        playing.actions[0].actionIntent.send();
        Notification paused = notificationOffering(app, "Play");
        show("Notification's pause tapped");
        paused.actions[0].actionIntent.send();
        notificationOffering(app, "Pause");
        show("Notification's play tapped");

        tap(R.id.btn_stop);
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        show("Stop tapped, service destroyed");
        server.stop();
    }
}
