/*
 * Checks the widget provider by placing two NewAppWidget widgets on a Robolectric widget host,
 * clicking their buttons and reading back the message text and the play and stop visibility. The
 * click helper idles the main looper after each click, so the broadcast that the button fires
 * reaches the provider before anything is asserted. assertWidget is static so that
 * MediaPlayerServiceTest can check the same three views. The last test gives ActivityManager a
 * hand-built list of running services to check isServiceRunningInForeground directly.
 */
package com.drasario.radiofada2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewAppWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager host;
    /**
     * Ids of the two widgets; click addresses them by index 0 or 1.
     */
    private int[] ids;

    @Before
    public void placeTwoWidgets() {
        host = shadowOf(AppWidgetManager.getInstance(app));
        ids = host.createWidgets(NewAppWidget.class, R.layout.new_app_widget, 2);
    }

    private void click(int widget, int button) {
        host.getViewFor(ids[widget]).findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void assertWidget(View widget, String message, int play, int stop) {
        assertEquals(message, ((TextView) widget.findViewById(R.id.txt_mensaje)).getText().toString());
        assertEquals(play, widget.findViewById(R.id.btn_play).getVisibility());
        assertEquals(stop, widget.findViewById(R.id.btn_stop).getVisibility());
    }

    @Test
    public void playOnlineShowsLoadingOnEveryWidgetAndStartsTheService() {
        // Only the second widget is clicked, yet both must change, so the update has to reach
        // every id of the provider.
        click(1, R.id.btn_play);
        for (int id : ids) {
            assertWidget(host.getViewFor(id), "Cargando....", View.INVISIBLE, View.VISIBLE);
        }
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void playOfflineSaysSoAndStartsNothing() {
        ShadowConnectivityManager networks =
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With both mobile and Wi-Fi info cleared, the provider must treat the device as offline
        // and show "Sin internet".
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        click(0, R.id.btn_play);
        assertWidget(host.getViewFor(ids[0]), "Sin internet", View.VISIBLE, View.INVISIBLE);
        // Offline, no service may be started at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopStopsTheServiceAndResetsTheWidget() {
        click(0, R.id.btn_play);
        // Rebuilding from the last update means the stop button clicked is the one set by the play
        // click's update.
        host.reconstructWidgetViewAsIfPhoneWasRotated(ids[0]);
        click(0, R.id.btn_stop);
        assertWidget(host.getViewFor(ids[0]), "", View.VISIBLE, View.INVISIBLE);
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void isServiceRunningInForegroundOnlyForThatClassInTheForeground() {
        RunningServiceInfo running = new RunningServiceInfo();
        running.service = new ComponentName(app, MediaPlayerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // A matching service that is not in the foreground must give false, and the third check
        // shows that the class must match as well.
        assertFalse(NewAppWidget.isServiceRunningInForeground(app, MediaPlayerService.class));
        running.foreground = true;
        assertTrue(NewAppWidget.isServiceRunningInForeground(app, MediaPlayerService.class));
        assertFalse(NewAppWidget.isServiceRunningInForeground(app, Service.class));
    }
}
