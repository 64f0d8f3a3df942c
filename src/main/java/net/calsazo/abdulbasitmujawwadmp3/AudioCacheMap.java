/*
 * Keyed store of cache entries that every accessor guards with the map's own monitor. Writes
 * create entries on demand, while reads return defaults for unknown keys and never add one.
 * Status-listener and delete callbacks run after the lock is released, so a callback may call back
 * into the map. merge folds another index into this one and deletes files it replaces through
 * FileDeleteTask. writeFile and readFile keep the index as one JSON object keyed by item key.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache index: per item key (the item's uri) its status, whether its file is ready,
 * the file's path and the saved play position. Kept in a file in the app's files dir by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * Stands for "no map"; the service never writes into it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteCallback deleteCallback;
	/**
	 * Both callbacks are public and read without the lock; each use copies the field into a local
	 * before the null check, so a concurrent set to null cannot fall between check and call.
	 */
	public AudioCacheController.AudioCacheListener statusListener;

	/**
	 * The defaults match what the getters return for a missing key, so a fresh entry and an absent
	 * one read alike.
	 */
	private static class Entry {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		boolean available;
		String filePath = "";
		int progress;
	}

	private final Map<String, Entry> entries = new HashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Callers hold the lock. Only write paths use this; read paths use entries.get so a lookup
	 * never adds a key.
	 */
	private Entry entry(String key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		return entry;
	}

	private void notifyStatus(String key, CacheItem.CacheStatus status) {
		AudioCacheController.AudioCacheListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized boolean isKnown(String key) {
		return key != null && entries.containsKey(key);
	}

	/**
	 * True when the item's file is marked ready.
	 */
	public synchronized boolean isCached(String key) {
		Entry entry = key != null ? entries.get(key) : null;
		return entry != null && entry.available;
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		Entry entry = key != null ? entries.get(key) : null;
		return entry != null ? entry.status : CacheItem.CacheStatus.NONE;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		if (key == null || status == null) {
			return;
		}
		boolean changed;
		// The lock covers only the change; the listener is called after release.
		synchronized (this) {
			Entry entry = entry(key);
			// Setting the status it already has notifies nobody.
			changed = entry.status != status;
			entry.status = status;
		}
		if (changed) {
			notifyStatus(key, status);
		}
	}

	public void setReadyFlag(String key, boolean ready) {
		if (key == null) {
			return;
		}
		boolean changed;
		CacheItem.CacheStatus status;
		synchronized (this) {
			Entry entry = entry(key);
			// A change of the ready flag alone still fires onStatusChanged, with the entry's
			// current status, so lists can redraw.
			changed = entry.available != ready;
			entry.available = ready;
			status = entry.status;
		}
		if (changed) {
			notifyStatus(key, status);
		}
	}

	/**
	 * The path of a key's file. A path already stored for some item resolves to itself, so callers
	 * holding CacheItem.filePath get the same answer. Anything else gives "".
	 */
	public synchronized String getFilePath(String key) {
		if (key == null) {
			return "";
		}
		Entry entry = entries.get(key);
		if (entry != null) {
			return entry.filePath;
		}
		if (key.length() > 0) {
			for (Entry other : entries.values()) {
				if (key.equals(other.filePath)) {
					return key;
				}
			}
		}
		return "";
	}

	public synchronized void setFilePath(String key, String path) {
		if (key != null) {
			// A null path is stored as "", so an entry's path is never null, which the equals call
			// in merge relies on.
			entry(key).filePath = path != null ? path : "";
		}
	}

	/**
	 * The folder downloads go to: the app's own folder on external storage.
	 */
	public String getCacheFolder() {
		// The package name comes from this class, giving <external
		// storage>/Android/data/<package>/files/audio_cache; the folder is not created here.
		File folder = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
		return folder.getAbsolutePath();
	}

	/**
	 * A file in the cache folder named after the last segment of the key's path, prefixed with the
	 * key's hash so equal names from different places do not meet.
	 */
	public String createFilePath(String key) {
		String name = key;
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = name.indexOf('#');
		// A '#' counts only when it comes before any '?'.
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// A key ending in '/' leaves an empty segment, which becomes "audio".
		if (name.length() == 0) {
			name = "audio";
		}
		// Integer.toHexString prints a negative hash as eight hex digits in two's complement, so
		// no minus sign enters the name.
		return getCacheFolder() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
	}

	public synchronized void setProgress(String key, int progress) {
		if (key != null) {
			entry(key).progress = progress;
		}
	}

	public synchronized int getProgress(String key) {
		Entry entry = key != null ? entries.get(key) : null;
		return entry != null ? entry.progress : 0;
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		// Progress is stored first, so a listener told of the status change already sees the new
		// position.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * A copy of the key's state; an empty item for an unknown key.
	 */
	public synchronized CacheItem getCacheItem(String key) {
		// The position is not copied into the CacheItem; it is read through getProgress.
		CacheItem item = CacheItem.createEmpty();
		Entry entry = key != null ? entries.get(key) : null;
		if (entry != null) {
			item.status = entry.status;
			item.available = entry.available;
			item.filePath = entry.filePath;
		}
		return item;
	}

	/**
	 * Takes in the items of other. Where both know a key, other's state wins unless only this map
	 * has the file ready; a position of 0 keeps this map's position. When both have a ready file
	 * under different paths, this map's file is deleted and reported to deleteCallback.
	 */
	public void merge(AudioCacheMap other) {
		// A null map or the map itself leaves everything as it is.
		if (other == null || other == this) {
			return;
		}
		// The other map's entries are copied under its own lock before this lock is taken, so the
		// two locks are never held together. The copies also mean the two maps never share Entry
		// objects.
		Map<String, Entry> others = other.copyEntries();
		Map<String, String> duplicates = new HashMap<>();
		synchronized (this) {
			for (Map.Entry<String, Entry> e : others.entrySet()) {
				Entry theirs = e.getValue();
				Entry ours = entries.get(e.getKey());
				if (ours == null) {
					entries.put(e.getKey(), theirs);
				} else if (theirs.available || !ours.available) {
					if (theirs.available && ours.available && !ours.filePath.equals(theirs.filePath)) {
						duplicates.put(e.getKey(), ours.filePath);
					}
					if (theirs.progress == 0) {
						theirs.progress = ours.progress;
					}
					// Merged entries are not reported to statusListener.
					entries.put(e.getKey(), theirs);
				}
			}
		}
		// Deletions start after the lock is released, one FileDeleteTask per replaced file, and
		// report the key with the old path.
		for (final Map.Entry<String, String> duplicate : duplicates.entrySet()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onDeleted(boolean success) {
					DeleteCallback callback = deleteCallback;
					if (callback != null) {
						callback.onFileDeleted(duplicate.getKey(), duplicate.getValue(), success);
					}
				}
			}).execute(duplicate.getValue());
		}
	}

	/**
	 * A deep copy, so merge can change the entries without holding this map's lock.
	 */
	private synchronized Map<String, Entry> copyEntries() {
		Map<String, Entry> copy = new HashMap<>();
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			Entry entry = new Entry();
			entry.status = e.getValue().status;
			entry.available = e.getValue().available;
			entry.filePath = e.getValue().filePath;
			entry.progress = e.getValue().progress;
			copy.put(e.getKey(), entry);
		}
		return copy;
	}

	/**
	 * Writes the index as JSON.
	 */
	synchronized void writeFile(File file) throws IOException {
		try {
			JSONObject items = new JSONObject();
			for (Map.Entry<String, Entry> e : entries.entrySet()) {
				JSONObject item = new JSONObject();
				item.put("status", e.getValue().status.name());
				item.put("available", e.getValue().available);
				item.put("path", e.getValue().filePath);
				item.put("progress", e.getValue().progress);
				items.put(e.getKey(), item);
			}
			Playlist.PlaylistLoader.writeTextFile(file, items.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads an index written by writeFile into this map.
	 */
	synchronized void readFile(File file) throws IOException {
		try {
			// Entries are added to those already present and overwrite equal keys; when reading
			// fails midway, the entries read so far stay in the map.
			JSONObject items = new JSONObject(Playlist.PlaylistLoader.readTextFile(file));
			Iterator<String> keys = items.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject item = items.getJSONObject(key);
				Entry entry = entry(key);
				entry.status = CacheItem.CacheStatus.valueOf(item.getString("status"));
				entry.available = item.getBoolean("available");
				entry.filePath = item.getString("path");
				entry.progress = item.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
