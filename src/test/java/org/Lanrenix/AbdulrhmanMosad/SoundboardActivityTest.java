/*
 * Drives SoundboardActivity under Robolectric and checks its list rows, which are data-bound
 * DashboardItems titled bell, drum and whistle, together with what a tap sets off. The tap test
 * follows the intents by hand: the started-service intent from the tap is run through
 * SoundboardService, the load intent it produces is run through PlaylistManager, and then the main
 * looper is idled so the loaded playlist reaches the service and playback begins. Another test
 * binds a single row layout directly to see when the description shows and how clicks reach the
 * item. The last test uses a shadow asset manager that fails to list one folder, and checks the
 * local broadcasts PlaylistManager sends for a missing folder and for an unreadable one.
 */
package org.Lanrenix.AbdulrhmanMosad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.Lanrenix.AbdulrhmanMosad.databinding.GroupListIconDestTitleDesc02Binding;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The start: SoundboardActivity's rows and their binding, a tap, and PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setupActivity runs the activity up to resumed, and idling the main looper lets pending
     * binding work land before rows are read.
     */
    private ListView launch() {
        ListView list = Robolectric.setupActivity(SoundboardActivity.class).findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Each row view keeps its binding as its tag; the cast throws if the tag holds anything else.
     */
    private static GroupListIconDestTitleDesc02Binding row(View view) {
        return (GroupListIconDestTitleDesc02Binding) view.getTag();
    }

    @Test
    public void rowsShowTheSoundsAndATapPlaysIt() {
        // Each sound reports 500 ms and no preparation delay, so it is prepared as soon as the
        // looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ListView list = launch();
        assertEquals(3, list.getChildCount());
        String[] titles = {"bell", "drum", "whistle"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], row(list.getChildAt(i)).itemTitle.getText().toString());
        }

        // Robolectric records the started service instead of running it, so the test builds
        // SoundboardService from the captured intent; startCommand passes flags 0 and start id 1.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        SoundboardService service = Robolectric.buildService(SoundboardService.class, play).create()
                .startCommand(0, 1).get();
        // The service sent the playlist load PendingIntent; the host starts PlaylistManager with it.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PlaylistManager.class, load).create().startCommand(0, 1);
        // Idling delivers PlaylistManager's broadcast, so the service loads the playlist and
        // starts playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Playing, service.getState());
        // Row 1 was tapped, so the item playing is "drum", loaded from assets.
        assertEquals("drum", service.getCurrentItem().getTitle());
        assertTrue(service.isAssetDataSource());
        // The playing notification opens the activity.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        // The content intent of the notification with id 2 targets the activity.
        assertEquals(SoundboardActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void everyRowIsTheDashboardLayoutBoundToItsPositionsItem() {
        ListView list = launch();
        for (int i = 0; i < 3; i++) {
            GroupListIconDestTitleDesc02Binding binding = row(list.getChildAt(i));
            // The binding holds the adapter's own item for that index and its position, and these
            // items show no description.
            assertSame(list.getAdapter().getItem(i), binding.getItem());
            assertEquals(i, binding.getPosition());
            assertEquals(View.GONE, binding.itemDescription.getVisibility());
        }
        // A row handed back for reuse is bound to the new position's item.
        View reused = list.getAdapter().getView(2, list.getChildAt(0), list);
        // When a row is passed back as convertView, getView returns the same view, rebound to the
        // item at position 2.
        assertSame(list.getChildAt(0), reused);
        assertEquals("whistle", row(reused).itemTitle.getText().toString());
        assertSame(list.getAdapter().getItem(2), row(reused).getItem());
    }

    /** Item recording the clicks it gets; a long click is consumed. */
    private static class Recorder extends DashboardItem {
        /**
         * Records one entry per click, in order.
         */
        final List<String> calls = new ArrayList<>();

        Recorder(String description) {
            super("t", description, R.drawable.ic_audiotrack_white_24dp, Color.RED, new Intent());
        }

        @Override
        public void onClick(View view, ItemViewHolder holder) {
            // Records "click true" when the holder wraps the clicked view, and "click null" when
            // no holder is bound.
            calls.add("click " + (holder != null ? holder.itemView == view : null));
        }

        @Override
        public boolean onLongClick(View view, ItemViewHolder holder) {
            calls.add("long");
            return true;
        }
    }

    @Test
    public void bindingShowsTheDescriptionOnlyWhenThereIsOneAndHandsClicksToTheItem() {
        // The layout is inflated straight into a FrameLayout, with no list or adapter involved.
        GroupListIconDestTitleDesc02Binding binding =
                GroupListIconDestTitleDesc02Binding.inflate(LayoutInflater.from(app), new FrameLayout(app), true);
        shadowOf(Looper.getMainLooper()).idle();
        View root = binding.getRoot();
        // A click listener is set even before an item is bound; a click then does nothing visible,
        // and a long click is not consumed.
        assertTrue(root.hasOnClickListeners());
        root.performClick();
        assertFalse(root.performLongClick());

        Recorder item = new Recorder("");
        binding.setItem(item);
        // The holder wraps the root, so the Recorder sees itemView == view and logs "click true".
        binding.setHolder(new ItemViewHolder(root));
        // Bindings are applied now rather than on a later frame, so the visibility check sees the
        // empty description.
        binding.executePendingBindings();
        assertEquals(View.GONE, binding.itemDescription.getVisibility());
        root.performClick();
        assertTrue(root.performLongClick());
        assertEquals(List.of("click true", "long"), item.calls);

        // No executePendingBindings call here, so idling the main looper is what runs the rebind
        // and shows the description.
        binding.setItem(new Recorder("rings"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, binding.itemDescription.getVisibility());
        assertEquals("rings", binding.itemDescription.getText().toString());
    }

    /** Asset manager whose folder "unreadable" cannot be listed. */
    @Implements(AssetManager.class)
    public static class UnreadableFolderShadow extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            if (path.equals("unreadable")) {
                throw new IOException("unreadable");
            }
            return ShadowArscAssetManager10.nativeList(ptr, path);
        }
    }

    @Test
    @Config(shadows = UnreadableFolderShadow.class)
    public void playlistManagerReportsAFolderWithoutSoundsAndOneItCannotRead() {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PlaylistManager.PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PlaylistManager.PREFIX + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action with the prefix removed, then the playlist id, then the
                // status.
                got.add(intent.getAction().substring(PlaylistManager.PREFIX.length()) + " "
                        + intent.getStringExtra(PlaylistManager.PREFIX + "extra.PLAYLIST_ID") + " "
                        + intent.getStringExtra(PlaylistManager.PREFIX + "extra.STATUS"));
            }
        }, filter);
        // "missing" has no asset folder, and "unreadable" fails when listed through the shadow.
        for (String id : new String[] {"missing", "unreadable"}) {
            Intent load = new Intent(PlaylistManager.ACTION_LOAD, null, app, PlaylistManager.class)
                    .putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, id);
            Robolectric.buildService(PlaylistManager.class, load).create().startCommand(0, 1);
            // Neither id leaves a loaded playlist in AudioService.
            assertNull(AudioService.getLoadedPlaylist(id));
        }
        // Local broadcasts are queued on the main looper, so they arrive only when it idles; they
        // arrive in the order the loads ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED missing NOT_FOUND",
                "broadcast.ERROR unreadable READ_ERROR"), got);
    }
}
