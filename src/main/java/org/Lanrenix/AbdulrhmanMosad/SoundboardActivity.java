/*
 * Builds the launcher screen from the soundboard asset folder. It reads the sound list directly
 * with PlaylistManager.readSounds, makes one dashboard row per sound, and shows the rows in a
 * ListView through an adapter that inflates and binds them with data binding. Each row carries a
 * play intent for SoundboardService that names the playlist, the track index and the title. The
 * intent also carries a pending intent for PlaylistManager's load action.
 */
package org.Lanrenix.AbdulrhmanMosad;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.Lanrenix.AbdulrhmanMosad.databinding.GroupListIconDestTitleDesc02Binding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the sounds of the soundboard playlist as dashboard rows; tapping a row plays
 * its sound through SoundboardService, which has the playlist loaded by PlaylistManager.
 */
public class SoundboardActivity extends Activity {
    private static final String TAG = "SoundboardActivity";
    /**
     * Id of the soundboard playlist, which is also its asset folder.
     */
    static final String PLAYLIST_ID = "soundboard";
    private static final int PRIMARY_COLOR = 0xFF00796B;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<DashboardItem> items = new ArrayList<>();
        List<AudioItem> sounds;
        try {
            sounds = PlaylistManager.readSounds(getAssets(), PLAYLIST_ID);
        } catch (IOException e) {
            Log.w(TAG, "cannot list the sounds", e);
            // A read failure leaves the list empty instead of ending the activity.
            sounds = new ArrayList<>();
        }
        // One pending intent with request code 0 is shared by every row. FLAG_UPDATE_CURRENT puts
        // these extras into any matching pending intent that already exists.
        final PendingIntent loadIntent = PendingIntent.getService(this, 0,
                new Intent(PlaylistManager.ACTION_LOAD, null, this, PlaylistManager.class)
                        .putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, PLAYLIST_ID),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The track index is the position in readSounds' name-sorted list. For files b.mp3, a.ogg
        // and readme.txt, the rows are a at 0 and b at 1. PlaylistManager builds the playlist with
        // the same call on the same folder, so the indexes match its items.
        for (int i = 0; i < sounds.size(); i++) {
            final String title = sounds.get(i).getTitle();
            final Intent play = new Intent(SoundboardService.ACTION_PLAY, null, this, SoundboardService.class)
                    .putExtra(AudioService.PLAYLIST_ID, PLAYLIST_ID)
                    .putExtra(AudioService.TRACK_INDEX, i)
                    .putExtra(AudioService.TITLE, title)
                    .putExtra(AudioService.PLAYLIST_MANAGER_PREFIX, PlaylistManager.PREFIX)
                    .putExtra(AudioService.PLAYLIST_LOAD_INTENT, loadIntent);
            items.add(new DashboardItem(title, null, R.drawable.ic_audiotrack_white_24dp, PRIMARY_COLOR, play));
        }
        final ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new DashboardAdapter(items,
                new SingleLayoutPositionBinder(R.layout.group_list_icon_dest_title_desc_02)));
        setContentView(list);
    }

    /**
     * Rows inflated and bound as the position binder says.
     */
    private static class DashboardAdapter extends BaseAdapter {
        private final List<DashboardItem> items;
        private final PositionBinder binder;

        DashboardAdapter(List<DashboardItem> items, PositionBinder binder) {
            this.items = items;
            this.binder = binder;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DashboardItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is its position, which is stable because the item list never changes
            // after onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GroupListIconDestTitleDesc02Binding binding;
            // A layout is inflated and a holder attached only when the list offers no recycled
            // row.
            if (convertView == null) {
                binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                        binder.getLayoutResId(position), parent, false, DataBindingUtil.getDefaultComponent());
                binding.setHolder(new ItemViewHolder(binding.getRoot()));
            } else {
                // The binding tags its root view with itself.
                binding = (GroupListIconDestTitleDesc02Binding) convertView.getTag();
            }
            // Rebinding on every call replaces a recycled row's old item. executePendingBindings
            // applies the change before the view is returned, so the row never shows stale data.
            binding.setVariable(binder.getBindingVariableId(position), getItem(position));
            binding.setPosition(position);
            binding.executePendingBindings();
            return binding.getRoot();
        }
    }
}
