/*
 * Shows the current track and sends every control press to MusicPlayerService as a started-service
 * intent whose "action" extra names the control. What it displays comes from the service's static
 * fields and methods: index, musicnames, musicians, musictime and changeIcon. The screen listens
 * on EventBus only between onStart and onStop. Because events sent while it is hidden never
 * arrive, onStart re-reads the service state to catch up. After that, three event types drive the
 * view: a new track, a playback tick and a stop.
 */
package uz.thunder.shohruhxonqoshiqlari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app's screen. Each control starts MusicPlayerService with its "action" extra; the service
 * answers through EventBus while the screen is shown.
 */
public class MainActivity extends Activity {

    /**
     * Assigned once in onCreate and used by the event handlers, which only run after onStart
     * registers the screen.
     */
    private TextView tvMusic, tvMusician, tvTime, tvWholeTime;
    private SeekBar seekBar;
    private Button btnPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvMusic = findViewById(R.id.tvMusic);
        tvMusician = findViewById(R.id.tvMusician);
        tvTime = findViewById(R.id.tvTime);
        tvWholeTime = findViewById(R.id.tvWholeTime);
        seekBar = findViewById(R.id.seekBar);
        btnPlay = findViewById(R.id.btnPlay);

        // Each string must match an action the service handles; the tests show that an
        // unrecognised action makes the service restart the current track.
        setAction(R.id.btnPrevious, "previous");
        setAction(R.id.btnPlay, "play");
        setAction(R.id.btnNext, "next");
        setAction(R.id.btnRepeat, "repeat");
        setAction(R.id.btnShuffle, "shuffle");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser filter matters because onMessageEvent also calls setProgress on
                // every tick. Without it, each tick would seek the player to where it already is;
                // with no player, the tests show the call changes nothing.
                if (fromUser) MusicPlayerService.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setAction(int id, String action) {
        // The screen never binds to the service; every click is a fresh startService, and the
        // service receives it through onStartCommand.
        findViewById(id).setOnClickListener(v ->
                startService(new Intent(this, MusicPlayerService.class).putExtra("action", action)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes before the catch-up read so that any later event also reaches the
        // screen; unregistering in onStop keeps the two calls paired.
        EventBus.getDefault().register(this);
        // Opened while a track plays (e.g. from the notification): shows it where it is.
        showTrack(MusicPlayerService.index, MusicPlayerService.duration());
        seekBar.setProgress(MusicPlayerService.currentPosition());
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * index must be a valid position in the three service arrays. wholetime is in milliseconds and
     * becomes the seek bar's maximum, while the text comes from musictime, so "04:43" pairs with a
     * max of 283000.
     */
    private void showTrack(int index, int wholetime) {
        tvMusic.setText(MusicPlayerService.musicnames[index]);
        tvMusician.setText(MusicPlayerService.musicians[index]);
        tvWholeTime.setText(MusicPlayerService.musictime[index]);
        seekBar.setMax(wholetime);
        showPlayIcon();
    }

    private void showPlayIcon() {
        // Only a return value of 1 shows the pause icon, meaning the track is playing; any other
        // value shows the play icon.
        int icon = MusicPlayerService.changeIcon() == 1 ? R.drawable.ic_pause_2 : R.drawable.ic_play;
        btnPlay.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(MusicPlayerService.MessageEventMain event) {
        // Sent when the track changes, so the title, the length and the play/pause icon are all
        // refreshed together.
        showTrack(event.index, event.wholetime);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MusicPlayerService.MessageEvent event) {
        // The elapsed text and the position arrive ready-made; the position is in the same
        // milliseconds as the seek bar's max.
        tvTime.setText(event.time);
        seekBar.setProgress(event.progress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageStop(MusicPlayerService.MessageStop event) {
        // The service's own state decides the icon here too, so after a stop it matches whatever
        // the service now reports.
        tvTime.setText("00:00");
        seekBar.setProgress(0);
        showPlayIcon();
    }
}
