/*
 * Drives the real MainActivity and MusicPlayerService under Robolectric through Start's helpers.
 * Each test opens a fresh screen and presses controls by id name, on the screen or on notification
 * 9. It then advances the main looper so playback and ticks run in simulated time, and checks the
 * service statics, the screen's labels and play icon, and the notification's views. Track lengths
 * come from the media info provider set in Start.open, so positions and lengths agree with the
 * musictime strings.
 */
package uz.thunder.shohruhxonqoshiqlari;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uz.thunder.shohruhxonqoshiqlari.Start.*;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Before
    public void setUp() {
        // open clears the service's static player, index and notification fields and builds a new
        // screen, so each test starts from track 0 with nothing playing.
        open();
    }

    @After
    public void tearDown() {
        // Destroying the screen runs onStop, which ends its EventBus registration before the next
        // test registers a new one.
        close();
    }

    /** The screen and notification 9 both show track i, playing or paused as the player is. */
    private void assertShows(int i, boolean playing) {
        String icon = playing ? "ic_pause_2" : "ic_play";
        assertEquals(i, MusicPlayerService.index);
        // isPlaying is called on the static player, so this helper can only be used once a player
        // exists.
        assertEquals(playing, MusicPlayerService.mediaPlayer.isPlaying());
        assertEquals(MusicPlayerService.musicnames[i], text(screen.get().getWindow().getDecorView(), R.id.tvMusic));
        assertEquals(icon, screenIcon());
        View view = notificationView();
        assertEquals(MusicPlayerService.musicnames[i], text(view, R.id.tvNotificationMusic));
        assertEquals(MusicPlayerService.musicians[i], text(view, R.id.tvNotificationMusician));
        assertEquals(icon, notificationIcon(view));
    }

    @Test
    public void opensAndPlaysFromTheScreen() {
        // Before any service start, the screen already shows track 0 with 00:00 elapsed, its 03:13
        // length and the play icon.
        assertEquals("Yana yana / Shohruhxon 00:00/03:13 ic_play", screenLine());
        press("btnPlay");
        assertShows(0, true);
    }

    @Test
    public void playTogglesPauseAndResumeFromScreenAndNotification() {
        press("btnPlay");
        // A second play press pauses the track; the notification's play button then resumes it.
        press("btnPlay");
        assertShows(0, false);
        press("ivNotificationPlay");
        assertShows(0, true);
    }

    @Test
    public void nextAndPreviousWrapFromScreenAndNotification() {
        press("btnPlay");
        // Previous from index 0 wraps to 24, and next from 24 wraps back to 0, whether pressed on
        // the screen or in the notification.
        press("btnPrevious");
        assertShows(24, true);
        press("ivNotificationNext");
        assertShows(0, true);
        press("ivNotificationPrev");
        assertShows(24, true);
        press("btnNext");
        assertShows(0, true);
    }

    @Test
    public void repeatRestartsTheTrackAndNeedsAPlayer() {
        press("btnRepeat");
        // Repeat with nothing loaded creates no player.
        assertNull(MusicPlayerService.mediaPlayer);
        press("btnPlay");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        press("btnRepeat");
        // After 5 simulated seconds, repeat puts the position back under 100 ms while the track
        // keeps playing.
        assertTrue(MusicPlayerService.currentPosition() < 100);
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void shufflePlaysAValidTrack() {
        press("btnShuffle");
        // Shuffle's index is random, so the check takes whatever index the service chose and only
        // requires that it is shown and playing.
        assertShows(MusicPlayerService.index, true);
    }

    @Test
    public void closeStopsEverythingAndPlayStartsAfresh() {
        // Next with nothing playing moves to index 1 and starts it.
        press("btnNext");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        press("ivNotificationClose");
        assertNull(MusicPlayerService.mediaPlayer);
        assertNull(notification());
        // After the notification's close, index stays 1, so the screen resets to track 1 at 00:00
        // with its 04:43 length, and the next play restarts it from zero.
        assertEquals("Atirgullar / Shohruhxon 00:00/04:43 ic_play", screenLine());
        press("btnPlay");
        assertShows(1, true);
        assertTrue(MusicPlayerService.currentPosition() < 100);
    }

    @Test
    public void unknownActionsRestartTheTrackOrStartNothing() {
        press("btnPlay");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        MediaPlayer before = MusicPlayerService.mediaPlayer;
        // "stop" is not one of the screen's actions; the service answers it by building a new
        // player for track 0 and playing from the start.
        app.startService(new Intent(app, MusicPlayerService.class).putExtra("action", "stop"));
        handOn();
        assertNotSame(before, MusicPlayerService.mediaPlayer);
        assertShows(0, true);
        assertTrue(MusicPlayerService.currentPosition() < 100);

        new NotificationBroadcast().onReceive(app, new Intent(MusicPlayerService.ACTION_PAUSE));
        // A broadcast with ACTION_PAUSE starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anEndedTrackMovesToTheNextAndWraps() {
        press("btnPrevious");
        // Completing the last track (24, reached by previous) wraps to 0; completing track 0 moves
        // on to 1.
        shadowOf(MusicPlayerService.mediaPlayer).invokeCompletionListener();
        assertShows(0, true);
        shadowOf(MusicPlayerService.mediaPlayer).invokeCompletionListener();
        assertShows(1, true);
    }

    @Test
    public void theScreenShowsTheElapsedTime() {
        press("btnPlay");
        // 61,050 ms shows as "01:01"; the extra 50 ms gives the tick that reports 61 s time to
        // run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(61_050));
        assertEquals("Yana yana / Shohruhxon 01:01/03:13 ic_pause_2", screenLine());
        assertTrue(((SeekBar) screen.get().findViewById(R.id.seekBar)).getProgress() >= 61_000);
    }

    @Test
    public void movingTheSeekBarSeeksOnlyWithAPlayer() {
        SeekBar seekBar = screen.get().findViewById(R.id.seekBar);
        // The listener is called directly with fromUser true; with no player yet, no player is
        // created.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        assertNull(MusicPlayerService.mediaPlayer);
        press("btnPlay");
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        // Idling lets the seek reach the player, after which the position is exactly 30000 ms.
        shadowOf(getMainLooper()).idle();
        assertEquals(30_000, MusicPlayerService.currentPosition());
    }

    @Test
    public void theNotificationOpensTheScreenOnThePlayingTrack() throws Exception {
        press("btnNext");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first screen is closed before the notification's content intent is sent, so the
        // activity built from that intent is the only screen and must show track 1 still playing.
        close();
        notification().contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertShows(1, true);
        SeekBar seekBar = screen.get().findViewById(R.id.seekBar);
        // millis("04:43") = (4*60+43)*1000 = 283000, the max the reopened screen reads from the
        // service.
        assertEquals(millis("04:43"), seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2_000);
    }

    @Test
    public void removingTheTaskStopsTheService() {
        press("btnPlay");
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(MusicPlayerService.mediaPlayer);
        shadowOf(getMainLooper()).idle();
        // A next scheduled time of zero means nothing is left queued on the main looper, so no
        // playback ticks remain after the task is removed.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }
}
