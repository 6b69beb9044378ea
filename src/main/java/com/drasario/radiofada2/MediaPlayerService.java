/*
 * Plays a fixed list of stream addresses in a foreground service through an ExoPlayer, shows a
 * media notification whose text depends on the weekday and time, and keeps the home-screen widget
 * in step with playback. onCreate builds the player, queues every address into one concatenating
 * source and starts playback at once. It then creates the notification manager. When the manager
 * posts the notification, the service moves to the foreground and the widget swaps to its stop
 * button; when the notification is cancelled, the service stops itself. onDestroy returns the
 * widget to its idle look and releases the player.
 */
package com.drasario.radiofada2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.Calendar;

public class MediaPlayerService extends Service {
    private SimpleExoPlayer player;
    private PlayerNotificationManager playerNotificationManager;
    /**
     * Each entry becomes one progressive media source in the playlist built by onCreate, in array
     * order.
     */
    String[] urls = {
            "http://node-09.zeno.fm/6tgbfsdmp2zuv?rj-ttl=5&rj-tok=YOUR_STREAM_TOKEN"
    };
    String[] title = {"as"};

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the widget controls the service only through
        // start and stop calls.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();



        // The player is built first because the media sources, the audio attributes and the
        // notification manager below all act on it.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).build();

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "com.drasario.radiofada2"));

        // One ProgressiveMediaSource is appended per url, so the single entry here gives a
        // one-item playlist and an empty array would give an empty one.
        final ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        for (int i = 0; i < urls.length; i++) {
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            MediaSource mediaSource = factory.createMediaSource(Uri.parse(urls[i]));
            concatenatingMediaSource.addMediaSource(mediaSource);
        }
        // prepare is followed by setPlayWhenReady(true), so playback begins as soon as enough data
        // is buffered, with no play press needed.
        player.prepare(concatenatingMediaSource);
        player.setPlayWhenReady(true);
        // Inside the anonymous adapter `this` is the adapter, so the service is captured here to
        // serve as the Context for the PendingIntent.
        final MediaPlayerService context = this;
        // Notification id 1000 on channel "CHANNEL"; the same id is handed to startForeground in
        // onNotificationPosted.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
                this,
                "CHANNEL",
                R.string.app_name,
                1000,
                new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public String getCurrentContentTitle(Player player) {
                        // The title is fixed text and does not depend on what is playing.
                        return "www.radiostation.example";
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        Intent mainActivityIntent = new Intent( context, NewAppWidget.class);
                        return PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                    }

                    @Nullable
                    @Override
                    public String getCurrentContentText(Player player) {


                        // The date and time fields below are all read from this one Calendar
                        // instance, so they describe the same moment.
                        Calendar c = Calendar.getInstance();
                        // Sunday matches no case and keeps "En Vivo".
                        int dia = c.get(Calendar.DAY_OF_WEEK);
                        int dia_m = c.get(Calendar.DAY_OF_MONTH);
                        // Calendar.MONTH counts from 0 for January, so adding 1 gives the 1 to 12
                        // months compared in the Thursday case.
                        int meses = c.get(Calendar.MONTH) + 1;
                        int hora = c.get(Calendar.HOUR_OF_DAY);
                        int minutos = c.get(Calendar.MINUTE);

                        String mins = "";

                        // Hora actual como número HHMM (p. ej. 1905)
                        if (minutos < 10)
                            mins = String.valueOf(hora) + "0" + String.valueOf(minutos);
                        else
                            mins = String.valueOf(hora) + String.valueOf(minutos);


                        // Hours are not padded, so 9:05 becomes "905" (905), 19:45 becomes 1945
                        // and 0:30 becomes "030" (30); every comparison below uses this integer,
                        // where 1200 means 12:00.
                        int hhmm = Integer.parseInt(mins);
                        // This default stays when no range matches, e.g. any day after 23:00 (hhmm
                        // above 2300).
                        String pant = "En Vivo";

                        // Within each case the if tests cover disjoint ranges, so at most one
                        // assignment wins; for example, Monday at 15:30 gives 1530, which lies in
                        // (1200, 1900] and selects HEARTBEATS.
                        switch (dia) {
                            case Calendar.MONDAY:
                                // Lunes
                                if (hhmm <= 1200)
                                    pant = "10:00 a 12:00 DESDE ADENTRO (REPETICIÓN)";

                                if (hhmm > 1200 && hhmm <= 1900)
                                    pant = "17:00 A 19:00 HEARTBEATS";

                                if (hhmm > 1900 && hhmm <= 2300)
                                    pant = "22:00 a 23:00 LATINOS EN LA VOZ";


                                break;
                            case Calendar.TUESDAY:
                                // Martes

                                if (hhmm <= 1200)
                                    pant = "10:00 a 12:00 TE ACOMPAÑO (REPETICIÓN)";

                                // Tuesday has only two ranges, so every time from 12:01 through
                                // 23:00 shows the same program.
                                if (hhmm > 1200 && hhmm <= 2300)
                                    pant = "22:00 a 23:00 LATINOS EN LA VOZ";

                                break;
                            case Calendar.WEDNESDAY:
                                // Miercoles


                                if (hhmm <= 1200)
                                    pant = "10:00 a 12:00 HEARTBEATS (REPETICIÓN)";

                                if (hhmm > 1200 && hhmm <= 1900)
                                    pant = "17:00 A 19:00 MEETING";

                                if (hhmm > 1900 && hhmm <= 2300)
                                    pant = "22:00 a 23:00 LATINOS EN LA VOZ";


                                break;
                            // Before 19:00 the kids program is shown only on the listed day and
                            // month pairs, and other Thursday mornings keep the default; the year
                            // is not checked, and literals such as 06 are octal but equal their
                            // decimal value because each is below 8.
                            case Calendar.THURSDAY:
                                // Jueves


                                if ((hhmm <= 1900) && ((dia_m == 8 && meses == 4) ||
                                        (dia_m == 22 && meses == 4) ||
                                        (dia_m == 06 && meses == 5) ||
                                        (dia_m == 20 && meses == 5) ||
                                        (dia_m == 03 && meses == 6) ||
                                        (dia_m == 17 && meses == 6) ||
                                        (dia_m == 01 && meses == 7) ||
                                        (dia_m == 15 && meses == 7) ||
                                        (dia_m == 29 && meses == 7) ||
                                        (dia_m == 12 && meses == 8) ||
                                        (dia_m == 26 && meses == 8) ||
                                        (dia_m == 9 && meses == 9) ||
                                        (dia_m == 23 && meses == 9) ||
                                        (dia_m == 07 && meses == 10) ||
                                        (dia_m == 21 && meses == 10) ||
                                        (dia_m == 04 && meses == 11) ||
                                        (dia_m == 18 && meses == 11) ||
                                        (dia_m == 02 && meses == 12) ||
                                        (dia_m == 16 && meses == 12) ||
                                        (dia_m == 30 && meses == 12)
                                        )
                                )
                                    pant = "18:00 a 19:00 AGUILAS KIDS";


                                // From 19:01 to 21:00 every Thursday shows this program, whatever
                                // the date.
                                if (hhmm > 1900 && hhmm <= 2100)
                                    pant = "19:00 a 21:00 TE ACOMPAÑO";

                                if (hhmm > 2100 && hhmm <= 2300)
                                    pant = "22:00 a 23:00 LATINOS EN LA VOZ";


                                break;
                            case Calendar.FRIDAY:
                                // Viernes

                                if (hhmm <= 1200)
                                    pant = "10:00 a 12:00 MEETING (REPETICIÓN)";

                                if (hhmm > 1200 && hhmm <= 1900)
                                    pant = "17:00 a 19:00 DESDE ADENTRO";

                                if (hhmm > 1900 && hhmm <= 2300)
                                    pant = "22:00 a 23:00 LATINOS EN LA VOZ";


                                break;
                            // On Saturday one program covers every time up to 23:00.
                            case Calendar.SATURDAY:
                                // Sabado

                                if (hhmm <= 2300)
                                    pant = "22:00 a 23:00 LATINOS EN LA VOZ";


                                break;


                        }

                        return pant;

                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // The logo is decoded from resources on each call and returned directly,
                        // so the asynchronous BitmapCallback is not needed.
                        Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.logo1);
                        return icon;

                    }
                },
                // The listener goes in here, before setPlayer below, or the first posted
                // notification would not reach onNotificationPosted.
                new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                try {


                    // The notification id passed in here is the 1000 used at creation. After a
                    // startForegroundService call the service must reach startForeground, and an
                    // exception is only printed, so the widget update below still runs.
                    startForeground(notificationId, notification);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

                // A fresh RemoteViews replaces the widget's whole view state, which is why
                // bindButtons is called on it before any other change.
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.new_app_widget);
                NewAppWidget.bindButtons(getApplicationContext(), views);
                ComponentName componentName = new ComponentName(getApplicationContext(), NewAppWidget.class);

                views.setTextViewText(R.id.txt_mensaje, "¡En Vivo!");
                views.setInt(R.id.btn_play, "setVisibility", View.INVISIBLE);
                views.setInt(R.id.btn_stop, "setVisibility", View.VISIBLE);
                // Updating by ComponentName redraws every placed instance of the widget at once.
                appWidgetManager.updateAppWidget(componentName, views);

            }


            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // Cancelling the notification ends the service, and the resulting onDestroy resets
                // the widget and releases the player.
                stopSelf();
            }
        });
        playerNotificationManager.setSmallIcon(R.drawable.aguila);


        // Only play/pause stays visible: navigation is off, and the zero increments below disable
        // the rewind and fast-forward actions.
        playerNotificationManager.setUseNavigationActions(false);
        playerNotificationManager.setUsePlayPauseActions(true);

        playerNotificationManager.setRewindIncrementMs(0);
        playerNotificationManager.setFastForwardIncrementMs(0);

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build();

        // Passing true makes the player manage audio focus itself, so it can pause or lower volume
        // when another app takes focus.
        player.setAudioAttributes(attributes, true);


        // setPlayer is called only after every notification option is set, so the first
        // notification already uses the small icon and the action settings above.
        playerNotificationManager.setPlayer(player);


    }


    /**
     * This stops the service through the same path as a cancelled notification, so onDestroy
     * performs the cleanup.
     */
    public void Detener() {
        stopSelf();
    }


    private void chequearTiempo() {


    }


    /**
     * Mirrors onNotificationPosted: shows the play button again and clears the message.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.new_app_widget);
        NewAppWidget.bindButtons(getApplicationContext(), views);
        ComponentName componentName = new ComponentName(getApplicationContext(), NewAppWidget.class);


        views.setTextViewText(R.id.txt_mensaje, "");
        views.setInt(R.id.btn_play, "setVisibility", View.VISIBLE);
        views.setInt(R.id.btn_stop, "setVisibility", View.INVISIBLE);
        appWidgetManager.updateAppWidget(componentName, views);

        // The player is released after the widget update, so its decoders and network connection
        // are freed before the foreground notification is removed.
        player.release();

        // Passing true also removes the notification that was posted by startForeground.
        stopForeground(true);
        stopSelf();
    }
}
