/*
 * Drives the soundboard through one tap under Robolectric and prints each step. It reads the
 * tapped sound's length from its WAV asset so that the shadow media player reports that duration,
 * then clicks the row. Each service start the app requests is taken from the shadow application
 * and built by hand: SoundboardService first, then PlaylistManager. It then prints the playback
 * state and the posted notifications, and prints the state again once the main looper is advanced
 * past the sound's length.
 */
package org.Lanrenix.AbdulrhmanMosad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.Lanrenix.AbdulrhmanMosad.databinding.GroupListIconDestTitleDesc02Binding;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Starts the app as a device would: launches SoundboardActivity, taps a row, and plays the host's
 * part (delivering the intents the app sends, decoding the media). Run it by name:
 * {@code mvn -B test -Dtest=SoundboardExample -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardExample {
    /**
     * Index of the tapped row, so the list must show at least two rows or getChildAt returns null.
     */
    private static final int ROW = 1;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SoundboardActivity activity = Robolectric.setupActivity(SoundboardActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // Runs queued main-looper work before the row views are read.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row view holds its binding as its tag.
            GroupListIconDestTitleDesc02Binding row = (GroupListIconDestTitleDesc02Binding) list.getChildAt(i).getTag();
            System.out.println("row " + i + ": " + row.itemTitle.getText());
        }

        // The device decodes the tapped sound; here its length comes from the WAV header.
        String file = "soundboard/" + ((GroupListIconDestTitleDesc02Binding) list.getChildAt(ROW).getTag())
                .itemTitle.getText() + ".wav";
        int durationMs = wavDurationMs(app, file);
        // Every data source reports this duration with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));

        System.out.println("tap row " + ROW);
        list.getChildAt(ROW).performClick();
        // The tap only records a service start; the test takes that intent and builds the service
        // with flags 0 and start id 1.
        Intent play = shadowOf(app).getNextStartedService();
        System.out.println("host starts " + play.getComponent().getShortClassName() + " with " + play.getAction());
        SoundboardService service = Robolectric.buildService(SoundboardService.class, play).create()
                .startCommand(0, 1).get();

        // Starting SoundboardService recorded a second service start, which is taken here.
        Intent load = shadowOf(app).getNextStartedService();
        System.out.println("host starts " + load.getComponent().getShortClassName() + " with " + load.getAction());
        Robolectric.buildService(PlaylistManager.class, load).create().startCommand(0, 1);
        idle();

        System.out.println("state: " + service.getState() + ", playing " + service.getCurrentItem().getTitle()
                + " (" + service.getDuration() + " ms)");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + ")");
        }

        // The sound ends: the device's player reports completion.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(durationMs + 100));
        // Advancing the clock 100 ms past the duration lets the shadow player report completion.
        System.out.println("after " + (durationMs + 100) + " ms: " + service.getState() + ", current item "
                + service.getCurrentItem().getTitle() + " at " + service.getCurrentPosition() + " ms");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Length of a PCM WAV asset: data bytes over the header's byte rate. */
    private static int wavDurationMs(Context context, String asset) throws Exception {
        try (InputStream in = context.getAssets().open(asset)) {
            byte[] header = new byte[44];
            new DataInputStream(in).readFully(header);
            // Little-endian 32-bit fields of the canonical 44-byte header: byte rate at offset 28
            // and data length at offset 40.
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16
                    | (header[31] & 0xff) << 24;
            int dataBytes = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16
                    | (header[43] & 0xff) << 24;
            // The long multiply keeps large data sizes from overflowing int; for example, 176400
            // bytes at 88200 bytes/s gives 2000 ms.
            return (int) (dataBytes * 1000L / byteRate);
        }
    }
}
