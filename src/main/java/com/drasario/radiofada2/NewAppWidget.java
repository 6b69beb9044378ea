/*
 * Home-screen widget provider whose play and stop buttons start and stop MediaPlayerService. Each
 * button carries a broadcast PendingIntent aimed back at this provider with its own action string.
 * onReceive matches the action, checks connectivity before starting the service and redraws the
 * widget with the matching button visible and a status message. The service calls bindButtons when
 * it redraws the widget, so both sides give the buttons the same intents. onReceive stores its
 * Context in contexto before hayInternet reads it.
 */
package com.drasario.radiofada2;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

public class NewAppWidget extends AppWidgetProvider {

    private Context contexto;
    /**
     * onReceive compares the incoming intent action to these strings, and STOP_NOTIFICATION is
     * handled exactly like STOP_BUTTON.
     */
    public static final String PLAY_BUTTON = "com.drasario.radiofada2.PLAY_BUTTON";
    public static final String STOP_BUTTON = "com.drasario.radiofada2.STOP_BUTTON";
    public static final String STOP_NOTIFICATION = "com.drasario.radiofada2.STOP_NOTIFICATION";
    private static MediaPlayer mediaPlayer;
    ComponentName provider;
    boolean play = false;
    boolean stop = false;


    Intent reproducir;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.new_app_widget);

            // Each pass binds the play and stop buttons to broadcasts back to this provider.
            PendingIntent playPendingIntent = getPendingSelfIntent(context, PLAY_BUTTON);
            remoteViews.setOnClickPendingIntent(R.id.btn_play, playPendingIntent);

            PendingIntent stopPendingIntent = getPendingSelfIntent(context, STOP_BUTTON);
            remoteViews.setOnClickPendingIntent(R.id.btn_stop, stopPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        }

    }


    private static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, NewAppWidget.class);
        intent.setAction(action);
        // Request code 0 with no flags still gives play and stop distinct PendingIntents, because
        // their actions differ and so the intents are not equal; a second call with the same
        // action returns the existing one.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }


    /**
     * A full update replaces the widget's views, so each one binds both buttons again.
     */
    static void bindButtons(Context context, RemoteViews views) {
        views.setOnClickPendingIntent(R.id.btn_play, getPendingSelfIntent(context, PLAY_BUTTON));
        views.setOnClickPendingIntent(R.id.btn_stop, getPendingSelfIntent(context, STOP_BUTTON));
    }


    private void onUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The ComponentName is built from the runtime class name, so getAppWidgetIds returns every
        // placed instance of this provider.
        ComponentName thisWidget = new ComponentName(context.getPackageName(),
                getClass().getName());

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {


    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Precondition: contexto must already be set, which onReceive does before calling this. The
     * result is true only if mobile or Wi-Fi reports CONNECTED; a null NetworkInfo counts as not
     * connected, and no other network type is checked.
     */
    public boolean hayInternet() {
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo devuelve null si el dispositivo no tiene ese tipo de red
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isConnected = (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);


        if (isConnected) {

            return true;

        } else {


            return false;

        }
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onReceive(final Context contexto, Intent intent) {
        // The base class turns standard widget broadcasts into calls such as onUpdate, while the
        // custom button actions fall through to the checks below.
        super.onReceive(contexto, intent);

        // provider names this class, so updateAppWidget(provider, views) redraws all instances of
        // the widget.
        provider = new ComponentName(contexto, getClass());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(contexto);
        final RemoteViews views = new RemoteViews(contexto.getPackageName(), R.layout.new_app_widget);
        // These views fully replace the widget's state, so the buttons must be bound again or they
        // would lose their click intents.
        bindButtons(contexto, views);



        this.contexto = contexto;


        if (PLAY_BUTTON.equals(intent.getAction())) {


            try {

                if (hayInternet()) {

                    reproducir = new Intent(contexto, MediaPlayerService.class);
                    // "Cargando...." remains until the service posts its notification and replaces
                    // it with "¡En Vivo!".
                    views.setTextViewText(R.id.txt_mensaje, "Cargando....");
                    views.setInt(R.id.btn_play, "setVisibility", View.INVISIBLE);
                    views.setInt(R.id.btn_stop, "setVisibility", View.VISIBLE);

                    // startForegroundService exists only from API level O; the service then
                    // satisfies its foreground requirement in onNotificationPosted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        try {
                            contexto.startForegroundService(reproducir);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        try {
                            contexto.startService(reproducir);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }


                } else {

                    views.setTextViewText(R.id.txt_mensaje, "Sin internet");
                    views.setInt(R.id.btn_play, "setVisibility", View.VISIBLE);
                    views.setInt(R.id.btn_stop, "setVisibility", View.INVISIBLE);
                }


                // This single update applies whichever branch ran, either the loading state or the
                // no-internet state.
                appWidgetManager.updateAppWidget(provider, views);

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("I can't believe you get here !");
            }

        } else if (STOP_BUTTON.equals(intent.getAction()) || STOP_NOTIFICATION.equals(intent.getAction())) {


            try {


                // Stopping the service runs its onDestroy, which applies the same idle look;
                // setting it here as well updates the widget at once.
                contexto.stopService(new Intent(contexto, MediaPlayerService.class));

                views.setInt(R.id.btn_play, "setVisibility", View.VISIBLE);
                views.setInt(R.id.btn_stop, "setVisibility", View.INVISIBLE);
                views.setTextViewText(R.id.txt_mensaje, "");
                appWidgetManager.updateAppWidget(provider, views);

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("STOOOOOOOOOOOOOOOOOOOOPPPPPPPPPPPPPPPPPPPPPPPPP ASDASDASDASDASD !");
            }

        }

    }


    /**
     * This scans every running-service entry (the limit is Integer.MAX_VALUE) and returns true
     * only if one entry has the given class name and runs in the foreground; a service that is
     * missing or running in the background gives false.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }

            }
        }
        return false;
    }


}
