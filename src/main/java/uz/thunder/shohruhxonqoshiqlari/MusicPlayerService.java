/*
 * Plays a fixed list of bundled raw audio tracks from a started service and mirrors playback in an
 * ongoing notification and on the EventBus. onStartCommand reads the "action" extra and dispatches
 * to play/pause, next, previous, repeat, shuffle or close; track changes go through playAudio,
 * which rebuilds the MediaPlayer, posts MessageEventMain and rebuilds the notification. Static
 * fields index, mediaPlayer, nc and nm are shared state, so static helpers can report position and
 * duration or seek, and the notification setters read the same index into the parallel metadata
 * arrays. When a track ends, onCompletion advances index with wrap-around and only refreshes the
 * existing notification. A self-rescheduling Handler runnable posts progress events whenever a
 * player exists.
 */
package uz.thunder.shohruhxonqoshiqlari;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MusicPlayerService extends Service implements MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener {


    public static final String ACTION_PLAY = "uz.thunder.shohruhxonqoshiqlari.PLAY";
    public static final String ACTION_PAUSE = "uz.thunder.shohruhxonqoshiqlari.PAUSE";
    public static final String ACTION_NEXT = "uz.thunder.shohruhxonqoshiqlari.NEXT";
    public static final String ACTION_PREVIOUS = "uz.thunder.shohruhxonqoshiqlari.PREVIOUS";
    public static final String ACTION_CLOSE = "uz.thunder.shohruhxonqoshiqlari.CLOSE";

    /**
     * Created by createNotification; setContent and processPlayRequest dereference them, so a
     * first playAudio must have built the notification before they run.
     */
    public static NotificationCompat.Builder nc;
    public static NotificationManager nm;

    /**
     * Position shared by musics and the parallel arrays below; every path that changes it keeps it
     * within 0..musics.length-1.
     */
    public static int index;

    /**
     * Playback order is this array's order, not the numeric suffix of the resource names;
     * musicnames, musicians and images are read with the same index, so entries must stay aligned
     * when reordering.
     */
    public static int[] musics = {R.raw.music20,R.raw.music21,R.raw.music22,R.raw.music23,R.raw.music24,R.raw.music0,R.raw.music14,R.raw.music1, R.raw.music2, R.raw.music3, R.raw.music4, R.raw.music5, R.raw.music6, R.raw.music7, R.raw.music8, R.raw.music9,R.raw.music10,
            R.raw.music11,R.raw.music12,R.raw.music13,R.raw.music15,R.raw.music16,R.raw.music17,R.raw.music18,R.raw.music19,};
    public static int[] images = {R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon
            ,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,R.drawable.shohruhxon,};
    public static String[] musicnames = {"Yana yana","Atirgullar","Gulim","Sevmadimmi","Unamaydi","Aldamadim", "Unutolmadim","Parizod","Turfa gullar", "Ayamay","Yurak","Yoningdaman", "Kel", "Farqi yo'q", "Shaydo",
            "Malikam", "Dema dema", "Jonim dadam", "Sevgilim", "Qiz bola",  "Bo'ydoq", "Oy oy oy", "Yig'lama muhabbat", "Yana yana", "Yomg'ir"};
    public static String[] musicians = {"Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon & Shahzoda","Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon & Shahzoda","Shohruhxon & Shahlo Ahmedova","Shohruhxon"
            ,"Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon","Shohruhxon & Bojalar","Shohruhxon & Bojalar","Shohruhxon & Bojalar & Shahriyor","Shohruhxon","Shohruhxon"};
    public static String[] musictime = {"03:13","04:43","03:03","03:23","03:27","03:48","03:24","03:18","03:42","03:48","03:53","03:55","03:44","03:25","03:50","03:17","03:51","03:29","03:16","02:50","03:10","03:36","02:10","03:13"
            ,"03:01"};


    /**
     * Static so the static helpers and other classes reach the single player; null means nothing
     * is loaded, before the first play or after stopAudio.
     */
    public static MediaPlayer mediaPlayer = null;

    /**
     * startTime holds the last polled position in milliseconds.
     */
    private double startTime = 0;
    private double finalTime = 0;

    private Handler myHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Senders such as NotificationBroadcast put a plain string under "action".
        String actionString =intent.getStringExtra("action");
        // An unknown action restarts the current track.
        switch (actionString) {
            case "play":
                processPlayRequest();
                break;
            case "next":
                processNextRequest();
                break;
            case "previous":
                processPrevRequest();
                break;
            case "repeat":
                processRepeatRequest();
                break;
            case "shuffle":
                processShuffleRequest();
                break;
            case "close":
                stopAudio();
                break;
            default:
                playAudio();
                break;
        }
        // If the system kills the service, it is restarted with the last intent redelivered,
        // replaying that action.
        return Service.START_REDELIVER_INTENT;

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the app's task is swiped away, playback and its notification are torn down, then
        // position polling and the service itself are stopped.
        stopAudio();
        myHandler.removeCallbacks(UpdateSongTime);
        stopSelf();
    }

    /**
     * With no player, starts the current index from scratch; otherwise toggles pause/resume and
     * switches the notification's play button icon to match the new state.
     */
    public void processPlayRequest() {
        if (mediaPlayer == null)
            playAudio();
        else {
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            else
                mediaPlayer.start();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_pause_2);
                else
                    nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_play);

            }
            // Reposting under the same id 9 updates the existing notification instead of adding a
            // second one.
            nm.notify(9, nc.build());
        }
        // Listeners receive index and duration again so the UI can resync after a toggle.
        EventBus.getDefault().post(new MessageEventMain(index,mediaPlayer.getDuration()));
    }


    /**
     * index is the track's position in the arrays; wholetime its duration in milliseconds.
     */
    public static class MessageEventMain {
        public int index = 0;
        public int wholetime=0;

        public MessageEventMain(int index, int wholetime) {
            this.index = index;
            this.wholetime = wholetime;
        }
    }

    /**
     * Example: with 25 tracks, index 24 becomes 25, which wraps to 0.
     */
    public void processNextRequest() {
        index = index + 1;
        if (index >= musics.length) index = 0;
        playAudio();
    }

    public void processPrevRequest() {
        index = index - 1;
        // Stepping back from 0 wraps to the last track.
        if (index < 0) index = musics.length - 1;
        playAudio();
    }


    /**
     * Switches to the track at index; the old player is stopped and released before a new one is
     * created, so only one player holds audio resources at a time.
     */
    public void playAudio() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaPlayer = MediaPlayer.create(getApplicationContext(), musics[index]);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
        // Starts position polling 100 ms from now; UpdateSongTime then reschedules itself.
        myHandler.postDelayed(UpdateSongTime, 100);
        EventBus.getDefault().post(new MessageEventMain(index,mediaPlayer.getDuration()));
        // Builds a fresh notification showing the new track.
        createNotification(getApplicationContext());
    }
    /**
     * Restarts the current track from position 0 without recreating the player; does nothing when
     * no player exists.
     */
    public void processRepeatRequest() {
        if(mediaPlayer != null)
        {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    public void processShuffleRequest() {
        Random r = new Random();
        // Picks any index in 0..length-1, which can be the track already playing.
        index = r.nextInt(musics.length);
        playAudio();
    }
    /**
     * Returns 1 while playing and 0 when paused or when no player exists, letting callers choose a
     * play or pause icon.
     */
    public static int changeIcon() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                return 1;
            else {
                return 0;
            }
        } else {
            return 0;
        }

    }
    /**
     * Track length in milliseconds, or 0 when nothing is loaded; currentPosition below follows the
     * same rule.
     */
    public static int duration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else return 0;
    }
    public static int currentPosition(){
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else return 0;
    }
    public static void seekTo(int i){
        if(mediaPlayer!=null)mediaPlayer.seekTo(i);
    }
    /**
     * Only acts when a player exists; afterwards mediaPlayer is null, so the static getters return
     * 0 and the next play request starts the current track over.
     */
    public void stopAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            EventBus.getDefault().post(new MessageStop());
            // cancelAll removes every notification this app has posted, not only id 9.
            nm.cancelAll();
        }
    }
    /**
     * Empty marker event telling listeners playback has stopped.
     */
    public static class MessageStop{
    }
    /**
     * Carries the position as text plus the same position in milliseconds for a progress bar.
     */
    public static class MessageEvent{
        public String time = "";
        public int progress = 0;

        public MessageEvent(String time,int progress) {
            this.time = time;
            this.progress = progress;
        }
    }

    // Posts the current playback position as "mm:ss" every 100 ms
    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {


            if(mediaPlayer != null){
                try {

                    startTime = currentPosition();
                    // Example: 125400 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as
                    // "02:05".
                    long minutes = TimeUnit.MILLISECONDS.toMinutes((long) startTime);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime));
                    String ms = "";
                    String ss = "";
                    if (minutes < 10)
                        ms = "0" + minutes;
                    else
                        ms = "" + minutes;
                    // Single digits are zero-padded to keep the mm:ss shape; minutes of 100 or
                    // more print with three digits.
                    if (seconds < 10)
                        ss = "0" + seconds;
                    else
                        ss = "" + seconds;

                    String res = ms + ":" + ss;

                    EventBus.getDefault().post(new MessageEvent(res,(int)startTime));

                }catch (Exception e){
                }
            }



            // Reschedules even when mediaPlayer is null, so polling continues until onTaskRemoved
            // removes the callback.
            myHandler.postDelayed(this, 100);

        }
    };


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Auto-advance uses the same wrap rule as processNextRequest, but refreshes text and icons in
     * the existing notification through setContent rather than rebuilding it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        index = index + 1;
        if (index >= musics.length) index = 0;

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
        }

        mediaPlayer = MediaPlayer.create(getApplicationContext(), musics[index]);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
        // Called after start so the play button shows the pause icon.
        setContent();
        EventBus.getDefault().post(new MessageEventMain(index,mediaPlayer.getDuration()));
    }


    /**
     * Writes the current index's musician, title and image into the big content view, sets the
     * play button icon from player state and reposts id 9; nc and nm must already be set.
     */
    public static void setContent(){
        nc.getBigContentView().setTextViewText(R.id.tvNotificationMusician, musicians[index]);
        nc.getBigContentView().setTextViewText(R.id.tvNotificationMusic, musicnames[index]);
        nc.getBigContentView().setImageViewResource(R.id.ivNotification, images[index]);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_pause_2);
            else
                nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_play);
        }
        nm.notify(9, nc.build());
    }

    /**
     * Runs on every track load: tapping the notification opens MainActivity in a cleared task, the
     * custom big view carries track details and button listeners, and on Android O and later a
     * high-importance channel is created and attached.
     */
    public static void createNotification(Context context){

        RemoteViews simpleContentView = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
        nc = new NotificationCompat.Builder(context, "notify_001");
        nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        nc.setContentIntent(pendingIntent);
        nc.setOngoing(true);
        nc.setOnlyAlertOnce(true);
        nc.setSmallIcon(R.drawable.ic_headphones);
        nc.setAutoCancel(false);
        nc.setCustomBigContentView(simpleContentView);
        nc.setContentTitle("Music Player");
        nc.setContentText("Control Audio");

        // This already posts once, before the channel and listeners are attached; the final notify
        // below posts the complete version.
        MusicPlayerService.setContent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "shohruhxonqoshiqlari";
            CharSequence channelName = "Shohruhxon music player";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            nm.createNotificationChannel(notificationChannel);
            nc.setChannelId(channelId);
        }

        Log.d("qoshiq","in createnotification");

        setListeners(simpleContentView,context);

        nm.notify(9, nc.build());

    }
    /**
     * Wires each notification button to a broadcast with its own action string;
     * NotificationBroadcast turns these into service commands.
     */
    public static void setListeners(RemoteViews simpleContentView,Context context) {

        Intent previousBroadcast = new Intent(ACTION_PREVIOUS);
        Intent nextBroadcast = new Intent(ACTION_NEXT);
        Intent playBroadcast = new Intent(ACTION_PLAY);
        Intent closeBroadcast = new Intent(ACTION_CLOSE);

        // All four share request code 0, but their differing actions keep them distinct
        // PendingIntents.
        PendingIntent previousIntent = PendingIntent.getBroadcast(context, 0, previousBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        simpleContentView.setOnClickPendingIntent(R.id.ivNotificationPrev, previousIntent);

        PendingIntent nextIntent = PendingIntent.getBroadcast(context, 0, nextBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        simpleContentView.setOnClickPendingIntent(R.id.ivNotificationNext, nextIntent);

        PendingIntent playIntent = PendingIntent.getBroadcast(context, 0, playBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        simpleContentView.setOnClickPendingIntent(R.id.ivNotificationPlay, playIntent);

        PendingIntent closeIntent = PendingIntent.getBroadcast(context, 0, closeBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        simpleContentView.setOnClickPendingIntent(R.id.ivNotificationClose, closeIntent);
        Log.d("qoshiq","in setListeners");
    }

}
