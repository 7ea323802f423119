/*
 * Keeps a map from remote audio URIs to locally cached files, downloads and deletes entries, and
 * persists the map by handing the work to helper services. Requests arrive as start intents in
 * onStartCommand or as direct calls through the binder. Downloads go to FileDownloader, map files
 * are read by AudioCacheLoader and written by AudioCacheSaver, and downloads for a map that is not
 * current are recorded by AudioCacheUpdater. Each helper answers by local broadcast to one of the
 * four inner receivers registered in onCreate; these update item status, the downloading set and
 * the foreground reference count, and re-broadcast this service's own events. A static map shared
 * by all instances holds loaded maps keyed by file name, and the change and save timestamps decide
 * whether a save is needed.
 */
package org.Lanrenix.AbdulrhmanMosad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AudioCacheService extends Service implements AudioCache {
	private static final String TAG = "AudioCacheService";

	private static final String PREFS_NAME = "AudioCacheService";
	private static final int NOTIFICATION_ID_DOWNLOAD = R.id.audio_download_notification;
	private static final String CHANNEL_ID = "audio_cache";

	/**
	 * Keys with a download in flight. It is null rather than empty when nothing is downloading:
	 * setIsDownloading creates it on demand and removeIsDownloading drops it back to null when the
	 * last key leaves.
	 */
	private Set<String> downloading;
	/**
	 * Map file the loader is working on, or "" when none. loadAudioCache ignores a second request
	 * for the same file, and the loader receiver only acts on CANCELLED, FILE_NOT_FOUND and ERROR
	 * replies that name this file.
	 */
	private String mAudioCacheLoaderFilename;
	/**
	 * Map file with a save in progress, or "" when none; saveAudioCache refuses another save of
	 * the same file until the saver receiver clears it.
	 */
	private String mAudioCacheSaverFilename;
	/**
	 * hasChanged compares these two times. onChanged and onSaved set them; onSaved takes the
	 * time the pending save was started, so a change made while it runs still counts.
	 */
	private long lastSaveTimestamp;
	private long lastChangeTimestamp;
	/**
	 * Taken when a save is handed to AudioCacheSaver; only a SAVED reply copies it into
	 * lastSaveTimestamp.
	 */
	private long saveStartTimestamp;
	private boolean wasStarted;
	private boolean isForeground;
	/**
	 * Outstanding foreground requests. Each download start adds one and each completion, cancel or
	 * error takes one away. Example: two downloads raise it to 2; the first DOWNLOADED brings it
	 * to 1 and the service stays in the foreground; the second brings it to 0, which saves if
	 * changed and leaves the foreground.
	 */
	private int refCountForeground;

	/**
	 * Actions dispatched by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but do
	 * no work there.
	 */
	public static final String ACTION_START = "org.Lanrenix.AbdulrhmanMosad.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "org.Lanrenix.AbdulrhmanMosad.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "org.Lanrenix.AbdulrhmanMosad.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = "org.Lanrenix.AbdulrhmanMosad.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "org.Lanrenix.AbdulrhmanMosad.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "org.Lanrenix.AbdulrhmanMosad.AudioCache.action.SET_ITEM";

	/**
	 * Actions of the local broadcasts this service sends, always with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_LOADED = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_DOWNLOADING = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DELETED = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = "org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String FROM_URI = "org.Lanrenix.AbdulrhmanMosad.extra.FROM_URI";
	public static final String AUTOPLAY = "org.Lanrenix.AbdulrhmanMosad.extra.AUTOPLAY";
	public static final String AUTOPLAY_INTENT = "org.Lanrenix.AbdulrhmanMosad.extra.AUTOPLAY_INTENT";
	public static final String ONLY_IF_CHANGED = "org.Lanrenix.AbdulrhmanMosad.extra.ONLY_IF_CHANGED";
	public static final String OVERWRITE = "org.Lanrenix.AbdulrhmanMosad.extra.OVERWRITE";
	public static final String TO_PATH = "org.Lanrenix.AbdulrhmanMosad.extra.TO_PATH";
	public static final String AUDIO_CACHE_FILENAME = "org.Lanrenix.AbdulrhmanMosad.extra.AUDIO_CACHE_FILENAME";
	public static final String FILENAME = "org.Lanrenix.AbdulrhmanMosad.extra.FILENAME";
	public static final String MERGE_AND_DELETE = "org.Lanrenix.AbdulrhmanMosad.extra.MERGE_AND_DELETE";
	public static final String KEY = "org.Lanrenix.AbdulrhmanMosad.extra.KEY";
	public static final String ERROR_MESSAGE = "org.Lanrenix.AbdulrhmanMosad.extra.ERROR_MESSAGE";
	public static final String FILE = "org.Lanrenix.AbdulrhmanMosad.extra.FILE";
	public static final String STATUS = "org.Lanrenix.AbdulrhmanMosad.extra.STATUS";

	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver mAudioCacheSaverReceiver;
	private AudioCacheLoaderReceiver mAudioCacheLoaderReceiver;
	private FileDownloaderReceiver mFileDownloaderReceiver;
	private AudioCacheUpdaterReceiver mAudioCacheUpdaterReceiver;

	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotificationBuilder;

	/**
	 * Name of the map file behind mAudioCache; "" until setCurrentMapFile chooses one, and every
	 * download and cancel request carries it so replies can be matched to the current map.
	 */
	private String mAudioCacheFile = "";
	/**
	 * File to load once the pending save finishes; the saver receiver loads and clears it after
	 * any SAVED, CANCELLED or ERROR reply, and loadAudioCache clears it when it loads that same
	 * file.
	 */
	private String mNextAudioCacheFile = "";

	private OnStatusChangeListener mOnStatusChangeListener;

	/**
	 * Given to every map that becomes current; turns each deletion result it reports into a
	 * DELETED broadcast, or an ERROR broadcast carrying a message with the path when the file
	 * could not be deleted.
	 */
	private AudioCacheMap.LruDeletedListener lruDeletedListener = new AudioCacheMap.LruDeletedListener() {
		@Override
		public void onDeleted(String key, String path, boolean deleted) {
			if (deleted)
				broadcastDeleted(key, path);
			else
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Built with the 1024-entry limit when the service object is constructed; onCreate only
	 * replaces it if it is null or AudioCacheMap.EMPTY_ITEM.
	 */
	private AudioCacheMap mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
	/**
	 * Installed on whichever map is current, so every status change records a change time for
	 * hasChanged, is broadcast locally and is passed to the bound listener if one is set.
	 */
	private OnStatusChangeListener onStatusChangeForwarder = new OnStatusChangeListener() {
		@Override
		public void onStatusChange(String key, CacheItem.Status newStatus) {
			onChanged();
			broadcastStatusChange(key, newStatus);
			if (mOnStatusChangeListener != null)
				mOnStatusChangeListener.onStatusChange(key, newStatus);
		}
	};

	/**
	 * Checks whether the given audio cache file has been remembered as not found
	 *
	 * @param audioCacheFilename the file to look for
	 * @return true if the file was remembered as not found, otherwise false
	 */
	static boolean checkFileNotFound(Context context, String audioCacheFilename) {
		// Reads the "notfound_" + name flag that rememberFileNotFound writes to the private
		// preferences; a null or empty name, or a missing flag, gives false.
		if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
			// Restore preferences
			final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null)
				return settings.getBoolean("notfound_" + audioCacheFilename, false);
		}
		return false;
	}

	private void dumpCacheMap(String title) {
		if (caches != null) {
			for (Object o : caches.entrySet()) {
			}
		}
	}

	/**
	 * Shared by every service instance in the process and keyed by map file name. setCacheMap
	 * creates it lazily as a ConcurrentHashMap, so it stays null until the first map is stored and
	 * every reader checks for that.
	 */
	static private Map<String, AudioCacheMap> caches;

	/**
	 * Returns null for a null or empty name, before any map has been stored, or when no map is
	 * stored under that name.
	 */
	public static AudioCacheMap getCacheMap(String audioCacheFilename) {
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && caches != null)
			return caches.get(audioCacheFilename);

		return null;
	}

	/**
	 * Built once and reused, so the PROGRESS handler updates the same ongoing notification that
	 * startForegroundRefCounted posted; setOnlyAlertOnce keeps those repeated updates silent.
	 */
	private NotificationCompat.Builder getDownloadNotificationBuilder() {
		if (mNotificationBuilder == null) {
			mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return mNotificationBuilder;
	}

	/**
	 * Takes the text after the last '/' or, only if there is none, after the last '\\'. Example:
	 * "/music/a/song.mp3" gives "song.mp3"; a path with neither separator comes back whole, and
	 * null gives "".
	 */
	private String getFilenameFromPath(String path) {
		if (path == null)
			return "";

		int pos = path.lastIndexOf('/');
		if (pos < 0)
			pos = path.lastIndexOf('\\');

		return pos >= 0 ? path.substring(pos + 1) : path;
	}

	/**
	 * Entry limit passed to every AudioCacheMap created in this service.
	 */
	static int getMaxSize() {
		return 1024;
	}

	/**
	 * Picks the subtraction order from hasChanged so the printed difference is never negative,
	 * with "+" when the last change is newer than the last save and "-" otherwise.
	 */
	private String getTimestampsForLog() {

		long now = System.currentTimeMillis();
		if (hasChanged()) {
			return "lastSaved: " + millisToString(now - lastSaveTimestamp) + " ago\r\nlastChanged: " + millisToString(now - lastChangeTimestamp) + " ago\r\nhasChanged: true, difference: +" + millisToString(lastChangeTimestamp - lastSaveTimestamp);
		} else {
			return "lastSaved: " + millisToString(now - lastSaveTimestamp) + " ago\r\nlastChanged: " + millisToString(now - lastChangeTimestamp) + " ago\r\nhasChanged: false, difference: -" + millisToString(lastSaveTimestamp - lastChangeTimestamp);
		}
	}

	/**
	 * @return True if there have been changes made since the last save, otherwise false.
	 */
	private boolean hasChanged() {
		// Strictly greater: a change in the same millisecond as the recorded save start counts as
		// saved.
		return (lastChangeTimestamp > lastSaveTimestamp);
	}

	/**
	 * Handles a MERGE_AND_DELETE load reply. The current file itself is refused. When the loaded
	 * map is present in the static store, prepend folds the current entries into it and makes it
	 * current under mAudioCacheFile; then its file is deleted in the background, recorded as not
	 * found so mergeAndDeleteAudioCacheMapFile will not request it again, and its static entry is
	 * dropped. Returns true only in that case.
	 */
	private boolean mergeAndDeleteLoadedMap(String audioCacheFilename) {
		if (audioCacheFilename == null || audioCacheFilename.length() <= 0 || audioCacheFilename.equals(mAudioCacheFile))
			return false;

		// get the map that was loaded into cache
		AudioCacheMap loadedMap = getCacheMap(audioCacheFilename);
		if (loadedMap != null) {
			prepend(loadedMap);

			// getFileStreamPath resolves the bare name inside the app's private files directory,
			// where map files live.
			File file = getFileStreamPath(audioCacheFilename);
			String fullPath = file.getAbsolutePath();
			if (file.exists())
				(new DeleteFileTask(new DeleteFileTask.OnCompletedListener() {
					@Override
					public void onCompleted(boolean deleted) {
					}
				})).execute(fullPath);

			// Records the file as gone before dropping its static entry, so later merge requests
			// for it stop at checkFileNotFound even while the background delete is still running.
			rememberFileNotFound(this, audioCacheFilename);
			removeCacheMap(audioCacheFilename);

			return true;
		}
		return false;
	}

	/**
	 * Merging form of switchToMap: entries already in the current map are carried into the target
	 * map.
	 */
	private void mergeToMap(String audioCacheFilename) {
		switchToMap(audioCacheFilename, true);
	}

	/**
	 * Each field is taken modulo its unit, so hours wrap at 24. Example: 3723045 ms gives hr 1,
	 * min 2, sec 3 and "01:02:03.045"; 5300 ms gives "05.300".
	 */
	private static String millisToString(long millis) {
		long hr = TimeUnit.MILLISECONDS.toHours(millis) % 24;
		long min = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long sec = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

		if (hr > 0)
			return String.format("%02d:%02d:%02d.%03d", hr, min, sec, millis % 1000);
		else if (min > 0)
			return String.format("%02d:%02d.%03d", min, sec, millis % 1000);
		else
			return String.format("%02d.%03d", sec, millis % 1000);
	}

	private void onChanged() {
		lastChangeTimestamp = System.currentTimeMillis();
	}

	/**
	 * Uses the time the save started rather than now, so a change made while the saver was writing
	 * still leaves hasChanged true.
	 */
	private void onSaved() {
		lastSaveTimestamp = saveStartTimestamp;
	}

	private void prepend(String audioCacheFilename) {
		prepend(getCacheMap(audioCacheFilename));
	}

	/**
	 * Makes the given map current after attaching this service's listeners and handing it the
	 * current map's entries through putAll. It is then stored under mAudioCacheFile, not under the
	 * name it was loaded from, so the current file's static entry now points at the merged map.
	 */
	private void prepend(AudioCacheMap map) {
		if (map == null)
			return;

		map.setLruDeletedListener(lruDeletedListener);

		map.setOnStatusChangeListener(onStatusChangeForwarder);

		if (map != mAudioCache && mAudioCache != null)
			map.putAll(mAudioCache);

		mAudioCache = map;

		setCacheMap(mAudioCacheFile, mAudioCache);
	}

	/**
	 * Listens for the four loader outcomes and resets mAudioCacheLoaderFilename so no load appears
	 * in progress.
	 */
	private void registerAudioCacheLoaderReceiver() {
		if (mAudioCacheLoaderReceiver == null) {
			IntentFilter filter = new IntentFilter("org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.ERROR");

			// An intent that carries CATEGORY_DEFAULT only matches a filter that lists it, so
			// every filter here adds it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mAudioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(mAudioCacheLoaderReceiver, filter);
			mAudioCacheLoaderFilename = "";
		}
	}

	private void registerAudioCacheSaverReceiver() {
		if (mAudioCacheSaverReceiver == null) {
			// Listens for the three saver outcomes and resets mAudioCacheSaverFilename so no save
			// appears in progress.
			IntentFilter filter = new IntentFilter("org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mAudioCacheSaverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(mAudioCacheSaverReceiver, filter);
			mAudioCacheSaverFilename = "";
		}
	}

	private void registerAudioCacheUpdaterReceiver() {
		if (mAudioCacheUpdaterReceiver == null) {
			// Listens for the outcomes of downloads recorded into a map file that is not current.
			IntentFilter filter = new IntentFilter("org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mAudioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(mAudioCacheUpdaterReceiver, filter);
		}
	}

	private void registerFileDownloaderReceiver() {
		if (mFileDownloaderReceiver == null) {
			// Listens for every downloader event; FileDownloaderReceiver tells current-map events
			// from others by the AUDIO_CACHE_FILENAME extra.
			IntentFilter filter = new IntentFilter("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.PROGRESS");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.CANCELLED");
			filter.addAction("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mFileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(mFileDownloaderReceiver, filter);
		}
	}

	/**
	 * Persists the not-found flag that checkFileNotFound reads; apply writes the preference
	 * asynchronously, while reads made after it already see the new value.
	 */
	private static void rememberFileNotFound(Context context, String audioCacheFilename) {
		if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
			return;

		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null)
			return;

		final SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putBoolean("notfound_" + audioCacheFilename, true);
			editor.apply();
		}
	}

	private static void removeCacheMap(String audioCacheFilename) {
		if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
			return;

		if (caches != null)
			caches.remove(audioCacheFilename);
	}

	private void removeIsDownloading(String key) {
		if (downloading != null) {
			downloading.remove(key);
			if (downloading.isEmpty())
				downloading = null;
		}
	}

	private void saveAudioCache(String audioCacheFilename) {
		saveAudioCache(audioCacheFilename, mAudioCache);
	}

	/**
	 * Saves through a running instance when one is given. Otherwise it starts the service with
	 * ACTION_SAVE_CACHE and ONLY_IF_CHANGED, so the instance that handles the intent decides from
	 * its own timestamps.
	 */
	static void saveAudioCacheIfChanged(Context context, AudioCacheService service) {
		if (context == null)
			return;

		if (service != null) {
			service.saveAudioCacheIfChanged();
		} else {
			Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	/**
	 * Stores the current map under its own name before saving, so the save and later getCacheMap
	 * calls find the same object.
	 */
	private void saveCurrentMap() {
		setCacheMap(mAudioCacheFile, mAudioCache);

		saveAudioCache(mAudioCacheFile);
	}

	public static void setCacheMap(String audioCacheFilename, AudioCacheMap map) {
		if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
			return;

		if (caches == null)
			caches = new ConcurrentHashMap<>();

		if (map != null)
			caches.put(audioCacheFilename, map);
		else
			caches.remove(audioCacheFilename);
	}

	private void setIsDownloading(String key) {
		if (downloading == null)
			downloading = new ArraySet<>();

		downloading.add(key);
	}

	/**
	 * Calling startForeground again with the same ID only replaces the notification, so each extra
	 * request just raises the count.
	 */
	private void startForegroundRefCounted(int notificationId, Notification notification) {
		++refCountForeground;

		startForeground(notificationId, notification);
	}

	/**
	 * At zero the count is clamped so surplus stops cannot push it negative, and any unsaved
	 * change is handed to the saver before the service leaves the foreground.
	 */
	private void stopForegroundRefCounted(boolean removeNotification) {
		--refCountForeground;
		if (refCountForeground <= 0) {
			refCountForeground = 0;

			saveAudioCacheIfChanged();

			stopForeground(removeNotification);
		}
	}

	private void switchToMap(String audioCacheFilename) {
		switchToMap(audioCacheFilename, false);
	}

	/**
	 * Without a stored map it installs a fresh empty map under the name and asks the loader to
	 * fill it; when the loader's LOADED reply arrives, the receiver calls mergeToMap, which picks
	 * up whatever map is then stored under that name. With a stored map it reuses it, copying the
	 * current entries in only when merge is set and the map is a different object.
	 */
	private void switchToMap(String audioCacheFilename, boolean merge) {
		AudioCacheMap map = getCacheMap(audioCacheFilename);
		if (map == null) {
			mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);

			mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);

			setCacheMap(audioCacheFilename, mAudioCache);

			loadAudioCache(audioCacheFilename);
		} else {
			map.setLruDeletedListener(lruDeletedListener);

			map.setOnStatusChangeListener(onStatusChangeForwarder);

			if (merge && mAudioCache != null && map != mAudioCache)
				map.putAll(mAudioCache);

			mAudioCache = map;
		}

		// Set on both branches, so the name always follows the map that has just become current.
		mAudioCacheFile = audioCacheFilename;
	}

	/**
	 * Each unregister method clears its field, so a later register call builds a new receiver.
	 */
	private void unregisterAudioCacheLoaderReceiver() {
		if (mAudioCacheLoaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAudioCacheLoaderReceiver);
			mAudioCacheLoaderReceiver = null;
			mAudioCacheLoaderFilename = "";
		}
	}

	private void unregisterAudioCacheSaverReceiver() {
		if (mAudioCacheSaverReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAudioCacheSaverReceiver);
			mAudioCacheSaverReceiver = null;
			mAudioCacheSaverFilename = "";
		}
	}

	private void unregisterAudioCacheUpdaterReceiver() {
		if (mAudioCacheUpdaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAudioCacheUpdaterReceiver);
			mAudioCacheUpdaterReceiver = null;
		}
	}

	private void unregisterFileDownloaderReceiver() {
		if (mFileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
			mFileDownloaderReceiver = null;
		}
	}

	/**
	 * Used for a finished download whose map file is not current. The original extras are copied
	 * first, so AUTOPLAY and AUTOPLAY_INTENT reach the updater, and the file name, key and path
	 * are then written over them. Nothing is sent if any of the three is null or empty.
	 */
	private void updateDownloadStatusInBackground(String audioCacheFilename, String key, String path, Intent intent) {
		if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent newIntent = new Intent("org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null)
				newIntent.putExtras(intent.getExtras());
			newIntent.putExtra(AUDIO_CACHE_FILENAME, audioCacheFilename);
			newIntent.putExtra(KEY, key);
			newIntent.putExtra("org.Lanrenix.AbdulrhmanMosad.extra.PATH", path);

			// ContextCompat calls startForegroundService on Android O and later and startService
			// before that.
			ContextCompat.startForegroundService(this, newIntent);
		}
	}

	void broadcastAlreadyInCache(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FROM_URI, key);
		localIntent.putExtra(TO_PATH, path);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastCancelled(String path) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILENAME, path);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastDeleted(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DELETED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FROM_URI, key);
		localIntent.putExtra(TO_PATH, path);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastDownloaded(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FROM_URI, key);
		localIntent.putExtra(TO_PATH, path);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastDownloading(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADING);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FROM_URI, key);
		localIntent.putExtra(TO_PATH, path);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Error broadcast with an empty FILE extra, used when no key or path applies, such as a failed
	 * load or save.
	 */
	void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILE, "");

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastError(String path) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILE, path);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastError(String key, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(ERROR_MESSAGE, errorMessage);
		localIntent.putExtra(FILE, key);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastLoaded(String audioCacheFileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILENAME, audioCacheFileName);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastSaved(String audioCacheFileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILENAME, audioCacheFileName);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The status goes out as its enum constant name, so receivers can turn it back with
	 * CacheItem.Status.valueOf.
	 */
	void broadcastStatusChange(String key, CacheItem.Status newStatus) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_STATUS_CHANGE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(STATUS, newStatus.name());
		localIntent.putExtra(FILE, key);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. Status and the foreground count change
	 * later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public void cancelDownload(String key) {
		if (mAudioCache != null && key != null && key.length() > 0) {
			CacheItem.Status status = mAudioCache.getStatus(key);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("org.Lanrenix.AbdulrhmanMosad.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(FROM_URI, key);
				intent.putExtra("org.Lanrenix.AbdulrhmanMosad.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);
				startService(intent);
			}
		}
	}

	/**
	 * @param key the URI key
	 * @return true if it in the cache.
	 */
	@Override
	public boolean containsKey(String key) {
		return mAudioCache != null && mAudioCache.containsKey(key);
	}

	/**
	 * Needs writable external storage. Returns true as soon as the key is cached, before the
	 * background delete finishes; its outcome arrives as a DELETED or ERROR broadcast. If the file
	 * is already gone the item is reset to uncached and READY at once, with no broadcast.
	 */
	public boolean deleteAndRemoveFromCache(String key) {
		if (mAudioCache == null || key == null || key.length() <= 0 || !FileUtils.isExternalStorageWriteable())
			return false;

		if (mAudioCache.isCached(key)) {
			final String path = mAudioCache.getCacheFilePath(key);
			if (path != null && path.length() > 0) {
				// Get a handle to the file to try to delete it
				File file = new File(path);

				if (file.exists()) {
					(new DeleteFileTask(new DeleteFileTask.OnCompletedListener() {
						@Override
						public void onCompleted(boolean deleted) {
							if (deleted) {
								mAudioCache.setIsCached(key, false);
								mAudioCache.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							} else
								broadcastError(key, getString(R.string.unable_to_delete_file, path));
						}
					})).execute(path);
				} else {
					mAudioCache.setIsCached(key, false);
					mAudioCache.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public boolean downloadAndAddToCache(String key, boolean overwrite, boolean autoplay) {
		return downloadAndAddToCache(key, overwrite, autoplay, null);
	}

	/**
	 * Enters the foreground before checking anything, so every return except the final success
	 * path calls stopForegroundRefCounted to balance it. On success the count stays raised until
	 * the downloader's DOWNLOADED, CANCELLED or ERROR reply. A key already downloading returns
	 * true without touching the count.
	 */
	public boolean downloadAndAddToCache(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		if (isDownloading(key))
			return true;

		startForegroundRefCounted(NOTIFICATION_ID_DOWNLOAD, getDownloadNotificationBuilder().setContentText("").build());

		if (mAudioCache == null || key == null || key.length() <= 0) {
			stopForegroundRefCounted(true);
			return false;
		}

		// A cached entry only counts as present if its file still exists; a missing file falls
		// through to a fresh download.
		if (!overwrite && mAudioCache.isCached(key)) {

			String path = mAudioCache.getCacheFilePath(key);

			// check file first, if the file doesn't exist then proceed to download
			final File file = new File(path);
			if (file.exists()) {
				mAudioCache.setStatus(key, CacheItem.Status.READY);
				broadcastAlreadyInCache(key, path);
				stopForegroundRefCounted(true);
				return true;
			}
		}

		if (FileUtils.isExternalStorageWriteable()) {
			// QUEUED lets cancelDownload act on this item before the downloader reports
			// DOWNLOADING.
			mAudioCache.setStatus(key, CacheItem.Status.QUEUED);

			// create folder if missing
			new File(mAudioCache.getCacheFolder()).mkdirs();

			// create unique filename for audio cache item
			final String uniqueFilename = mAudioCache.getUniqueCacheFilename(key);
			// store unique filename as audio cache item filename

			mAudioCache.setCacheFile(key, uniqueFilename);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(FROM_URI, key);
			intent.putExtra(TO_PATH, mAudioCache.getCacheFilePath(key));
			intent.putExtra("org.Lanrenix.AbdulrhmanMosad.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(AUTOPLAY, autoplay);
			intent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);
			intent.putExtra("org.Lanrenix.AbdulrhmanMosad.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				intent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
			intent.putExtra(OVERWRITE, false);
			// The downloader is also sent text/html in its list of unacceptable MIME types.
			ArrayList<String> unacceptableMimes = new ArrayList<>();
			unacceptableMimes.add("text/html");
			intent.putStringArrayListExtra("org.Lanrenix.AbdulrhmanMosad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

			startService(intent);

			// Marked after the request is sent; the DOWNLOADING reply adds the key again, which
			// the set ignores.
			setIsDownloading(key);

			return true;
		}

		stopForegroundRefCounted(true);
		return false;
	}

	@Override
	public CacheItem get(String key) {
		// The read accessors below return neutral defaults (empty item, "", -1, Status.NONE,
		// false) once onDestroy has nulled mAudioCache.
		return mAudioCache != null ? mAudioCache.get(key) : CacheItem.emptyItem();
	}

	@Override
	public String getCacheFile(String key) {
		return mAudioCache != null ? mAudioCache.getCacheFile(key) : "";
	}

	@Override
	public String getCacheFilePath(String key) {
		return mAudioCache != null ? mAudioCache.getCacheFilePath(key) : "";
	}

	@Override
	public String getCacheFileUri(String key) {
		return mAudioCache != null ? mAudioCache.getCacheFileUri(key) : "";
	}

	@Override
	public String getCacheFolder() {
		return mAudioCache != null ? mAudioCache.getCacheFolder() : "";
	}

	@Override
	public String getNearestFilePath(String key) {
		return mAudioCache != null ? mAudioCache.getNearestFilePath(key) : "";
	}

	@Override
	public int getSeek(String key) {
		return mAudioCache != null ? mAudioCache.getSeek(key) : -1;
	}

	@Override
	public CacheItem.Status getStatus(String key) {
		return mAudioCache != null ? mAudioCache.getStatus(key) : CacheItem.Status.NONE;
	}

	/**
	 * @param key the URI key
	 * @return returns a unique audio cache filename that will be used to store the audio file locally
	 */
	@Override
	public String getUniqueCacheFilename(String key) {
		return mAudioCache != null ? mAudioCache.getUniqueCacheFilename(key) : "";
	}

	@Override
	public boolean isCached(String key) {
		return mAudioCache != null && mAudioCache.isCached(key);
	}

	/**
	 * False for a null key or when no downloads are tracked.
	 */
	boolean isDownloading(String key) {
		return downloading != null && key != null && downloading.contains(key);
	}

	/**
	 * Ignored for a null or empty name or for the file already loading. The loader's LOADED reply
	 * is only applied when the name matches mAudioCacheFile.
	 */
	void loadAudioCache(String audioCacheFilename) {
		if (audioCacheFilename == null || audioCacheFilename.length() <= 0 || audioCacheFilename.equals(mAudioCacheLoaderFilename))
			return;

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(FILENAME, audioCacheFilename);

		mAudioCacheLoaderFilename = audioCacheFilename;

		startService(intent);

		if (audioCacheFilename.equals(mNextAudioCacheFile))
			mNextAudioCacheFile = "";
	}

	/**
	 * Skips the current file and files recorded as not found. The MERGE_AND_DELETE extra sent here
	 * is read again from the loader's reply, which steers it to mergeAndDeleteLoadedMap or
	 * rememberFileNotFound instead of the normal load path.
	 */
	public void mergeAndDeleteAudioCacheMapFile(String audioCacheFilename) {
		if (audioCacheFilename == null || audioCacheFilename.length() <= 0 || checkFileNotFound(this, audioCacheFilename) || audioCacheFilename.equals(mAudioCacheFile))
			return;

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(FILENAME, audioCacheFilename);
		intent.putExtra(MERGE_AND_DELETE, true);

		startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder around this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before the receivers below are registered, since every register method uses
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later; this one is low importance,
		// hidden from the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			mNotificationManager.createNotificationChannel(channel);
		}

		if (mAudioCache == null || mAudioCache == AudioCacheMap.EMPTY_ITEM)
			mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);

		mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);

		registerFileDownloaderReceiver();

		registerAudioCacheSaverReceiver();

		registerAudioCacheLoaderReceiver();

		registerAudioCacheUpdaterReceiver();
	}

	@Override
	public void onDestroy() {
		unregisterFileDownloaderReceiver();

		unregisterAudioCacheSaverReceiver();

		unregisterAudioCacheLoaderReceiver();

		unregisterAudioCacheUpdaterReceiver();

		// Receivers go first so no helper reply acts on the map while it is being detached; a
		// pending change is then handed to the saver before the listeners are removed and the map
		// is dropped.
		saveAudioCacheIfChanged();

		if (mAudioCache != null) {
			mAudioCache.setOnStatusChangeListener(null);
			mAudioCache.setLruDeletedListener(null);
		}
		mAudioCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns START_NOT_STICKY for every action, so the system does not restart the service
		// with a null intent after killing it.
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String audioCacheFilename = intent.getStringExtra(FILENAME);
			// A missing or empty FILENAME falls back to the current map file.
			if ((audioCacheFilename == null || audioCacheFilename.length() <= 0) && mAudioCacheFile != null && mAudioCacheFile.length() > 0)
				audioCacheFilename = mAudioCacheFile;

			boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED the save happens only when a change is newer than the last
			// completed save.
			if (!onlyIfChanged || hasChanged())
				saveAudioCache(audioCacheFilename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String audioCacheFilename = intent.getStringExtra(FILENAME);
			if ((audioCacheFilename == null || audioCacheFilename.length() <= 0) && mAudioCacheFile != null && mAudioCacheFile.length() > 0)
				audioCacheFilename = mAudioCacheFile;

			loadAudioCache(audioCacheFilename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String key = intent.getStringExtra(FROM_URI);
			boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);

			downloadAndAddToCache(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String key = intent.getStringExtra(FROM_URI);
			deleteAndRemoveFromCache(key);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// later.
		return true;
	}

	public void saveAudioCache() {
		saveAudioCache(mAudioCacheFile, mAudioCache);
	}

	/**
	 * Refuses a null or empty name, a null map, or a file whose save is already pending. The map
	 * is stored in the static store under the name before the saver starts, and the start time is
	 * recorded so onSaved can credit only changes made before it.
	 */
	void saveAudioCache(String audioCacheFilename, AudioCacheMap audioCacheMap) {
		if (audioCacheFilename == null || audioCacheFilename.length() <= 0 || audioCacheMap == null || audioCacheFilename.equals(mAudioCacheSaverFilename))
			return;

		final Intent intent = new Intent(this, AudioCacheSaver.class);

		// cache the item before saving it
		setCacheMap(audioCacheFilename, audioCacheMap);

		intent.putExtra(FILENAME, audioCacheFilename);

		mAudioCacheSaverFilename = audioCacheFilename;
		saveStartTimestamp = System.currentTimeMillis();

		ContextCompat.startForegroundService(this, intent);
	}

	public void saveAudioCacheIfChanged() {
		if (hasChanged()) {
			saveAudioCache();
		}
	}

	@Override
	public void setCacheFile(String key, String path) {
		if (mAudioCache != null)
			mAudioCache.setCacheFile(key, path);
	}

	public void setCacheFileFromPath(String key, String path) {
		if (mAudioCache != null)
			mAudioCache.setCacheFileFromPath(key, path);
	}

	/**
	 * Same file as current: nothing happens. Another file already current: it is saved under its
	 * own name, then the new file is switched to without merging. No file yet: the entries
	 * gathered so far are merged into the target map. With no map at all it simply switches.
	 */
	public void setCurrentMapFile(String audioCacheFilename) {
		if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
			return;

		if (mAudioCache != null) {
			if (audioCacheFilename.equals(mAudioCacheFile)) {
				return;
			} else if (mAudioCacheFile != null && mAudioCacheFile.length() > 0) {
				saveCurrentMap();
			} else {
				mergeToMap(audioCacheFilename);
				return;
			}
		}

		switchToMap(audioCacheFilename);
	}

	@Override
	public void setIsCached(String key, boolean cached) {
		if (mAudioCache != null)
			mAudioCache.setIsCached(key, cached);
	}

	@Override
	public void setOnStatusChangeListener(OnStatusChangeListener listener) {
		mOnStatusChangeListener = listener;
	}

	@Override
	public void setSeek(String key, int value) {
		if (mAudioCache != null)
			mAudioCache.setSeek(key, value);
	}

	@Override
	public void setSeekAndStatus(String key, int position, CacheItem.Status status) {
		if (mAudioCache != null)
			mAudioCache.setSeekAndStatus(key, position, status);
	}

	@Override
	public void setStatus(String key, CacheItem.Status status) {
		if (mAudioCache != null)
			mAudioCache.setStatus(key, status);
	}

	/**
	 * Applies loader replies: a MERGE_AND_DELETE load is merged into the current map; a plain load
	 * is merged only when it names the current file; CANCELLED and ERROR are only reported for the
	 * file this service asked for.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		private static final String TAG = "AudioCacheService.AudioCacheLoaderReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String audioCacheFileName = intent.getStringExtra(FILENAME);
				if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
					if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
						if (mergeAndDeleteLoadedMap(audioCacheFileName)) {
							onChanged();

							broadcastLoaded(audioCacheFileName);
						}
					} else if (audioCacheFileName.equals(mAudioCacheFile)) {
						mergeToMap(audioCacheFileName);

						if (audioCacheFileName.equals(mNextAudioCacheFile))
							mNextAudioCacheFile = "";

						onChanged();

						broadcastLoaded(audioCacheFileName);

						// Cleared so the same file can be loaded again later.
						mAudioCacheLoaderFilename = "";
					}
				}
			} else if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String audioCacheFileName = intent.getStringExtra(FILENAME);
				if (audioCacheFileName != null && audioCacheFileName.equals(mAudioCacheLoaderFilename)) {
					broadcastCancelled(audioCacheFileName);

					mAudioCacheLoaderFilename = "";
				}
			} else if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String audioCacheFileName = intent.getStringExtra(FILENAME);

				// A merge source that is missing is recorded, so mergeAndDeleteAudioCacheMapFile
				// skips it from now on.
				if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
					rememberFileNotFound(AudioCacheService.this, audioCacheFileName);
				} else if (audioCacheFileName != null && audioCacheFileName.equals(mAudioCacheLoaderFilename)) {
					broadcastError();

					mAudioCacheLoaderFilename = "";
				}
			} else if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String audioCacheFileName = intent.getStringExtra(FILENAME);
				// Errors from merge loads are not reported.
				if (!intent.getBooleanExtra(MERGE_AND_DELETE, false) && audioCacheFileName != null && audioCacheFileName.equals(mAudioCacheLoaderFilename)) {
					broadcastError();

					mAudioCacheLoaderFilename = "";
				}
			}

		}
	}

	/**
	 * Handles saver replies for the pending file only. Each outcome clears the pending name so
	 * another save can start, and then starts any queued load. Only SAVED calls onSaved, so after
	 * CANCELLED or ERROR hasChanged stays true and the next check saves again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		private static final String TAG = "AudioCacheService.AudioCacheSaverReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String audioCacheFileName = intent.getStringExtra(FILENAME);
				if (audioCacheFileName != null && audioCacheFileName.equals(mAudioCacheSaverFilename)) {
					onSaved();

					broadcastSaved(audioCacheFileName);

					mAudioCacheSaverFilename = "";

					if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
						loadAudioCache(mNextAudioCacheFile);
						mNextAudioCacheFile = "";
					}
				}
			} else if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String audioCacheFileName = intent.getStringExtra(FILENAME);
				if (audioCacheFileName != null && audioCacheFileName.equals(mAudioCacheSaverFilename)) {
					broadcastCancelled(audioCacheFileName);

					mAudioCacheSaverFilename = "";
					if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
						loadAudioCache(mNextAudioCacheFile);
						mNextAudioCacheFile = "";
					}
				}
			} else if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String audioCacheFileName = intent.getStringExtra(FILENAME);
				if (audioCacheFileName != null && audioCacheFileName.equals(mAudioCacheSaverFilename)) {
					broadcastError();

					mAudioCacheSaverFilename = "";
					if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
						loadAudioCache(mNextAudioCacheFile);
						mNextAudioCacheFile = "";
					}
				}
			}
		}
	}

	/**
	 * isCurrent marks events for the current map file. Events for other files are still applied
	 * when their key exists in the current map; DOWNLOADED for another file is also handed to the
	 * updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
			boolean isCurrent = (audioCacheFileName != null && audioCacheFileName.equals(mAudioCacheFile));

			if ("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Handle the status and progress of the download
				String key = intent.getStringExtra(FROM_URI);
				if (key != null && key.length() > 0 && (isCurrent || mAudioCache.containsKey(key))) {

					String path = intent.getStringExtra(TO_PATH);

					mAudioCache.setStatus(key, CacheItem.Status.DOWNLOADING);

					setIsDownloading(key);

					broadcastDownloading(key, path);
				}
			}

			if ("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Handle the successful download
				String key = intent.getStringExtra(FROM_URI);
				if (key == null || key.length() <= 0)
					return;

				if (isCurrent || mAudioCache.containsKey(key)) {

					String path = intent.getStringExtra(TO_PATH);

					mAudioCache.setIsCached(key, true);

					mAudioCache.setStatus(key, CacheItem.Status.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Decided before removeIsDownloading empties the set, since afterwards
					// isDownloading would return false for this key.
					boolean stopDownload = (isCurrent || isDownloading(key));

					removeIsDownloading(key);

					broadcastDownloaded(key, path);

					if (stopDownload)
						stopForegroundRefCounted(true);
				}

				// The download belongs to another map file, so the updater records it there; its
				// SAVED reply then broadcasts DOWNLOADED and drops the foreground count if the key
				// is still tracked.
				if (!isCurrent) {
					String path = intent.getStringExtra(TO_PATH);

					updateDownloadStatusInBackground(audioCacheFileName, key, path, intent);
				}
			}

			if ("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(FROM_URI);
				if (key != null && key.length() > 0 && (isCurrent || mAudioCache.containsKey(key))) {
					long bytesRead = intent.getLongExtra("org.Lanrenix.AbdulrhmanMosad.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("org.Lanrenix.AbdulrhmanMosad.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(TO_PATH);
					String title = (path != null ? getFilenameFromPath(path) : "");

					// Reposting under the foreground notification's ID updates it in place with
					// the file name and byte progress.
					Notification notification = getDownloadNotificationBuilder().setContentText(title).setProgress((int) totalBytes, (int) bytesRead, false).build();
					mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, notification);
				}
			}
			if ("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(FROM_URI);
				if (key != null && key.length() > 0 && (isCurrent || mAudioCache.containsKey(key))) {
					mAudioCache.setStatus(key, CacheItem.Status.CANCELLED);

					// Only drops the foreground count when the download is current or tracked, so
					// an event for another map does not remove a count this service did not add.
					if (isCurrent || isDownloading(key)) {
						removeIsDownloading(key);

						stopForegroundRefCounted(true);
					}
				}
			}

			if ("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(FROM_URI);
				if (key != null && key.length() > 0 && (isCurrent || mAudioCache.containsKey(key))) {

					mAudioCache.setStatus(key, CacheItem.Status.ERROR);

					String message = intent.getStringExtra(ERROR_MESSAGE);
					// Sends the downloader's message when there is one, otherwise the generic
					// error with an empty FILE extra.
					if (message != null && message.length() > 0)
						broadcastError(key, message);
					else
						broadcastError();

					if (isCurrent || isDownloading(key)) {
						removeIsDownloading(key);

						stopForegroundRefCounted(true);
					}
				}
			}

		}
	}

	/**
	 * Finishes downloads recorded into a map file that is not current. SAVED always broadcasts
	 * DOWNLOADED and fires the autoplay intent if requested, but only a key still in the
	 * downloading set lowers the foreground count; CANCELLED and ERROR only release tracked keys.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		private static final String TAG = "AudioCacheService.AudioCacheUpdaterReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Handle the successful download
			if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("org.Lanrenix.AbdulrhmanMosad.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					boolean stopDownload = isDownloading(key);
					if (stopDownload) {
						removeIsDownloading(key);

						broadcastDownloaded(key, path);

						stopForegroundRefCounted(true);
					} else
						broadcastDownloaded(key, path);
				}
			} else if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(KEY);
				if (key != null && key.length() > 0 && isDownloading(key)) {
					removeIsDownloading(key);

					stopForegroundRefCounted(true);
				}
			} else if ("org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(KEY);
				if (key != null && key.length() > 0 && isDownloading(key)) {
					removeIsDownloading(key);

					stopForegroundRefCounted(true);
				}
			}
		}
	}

}
