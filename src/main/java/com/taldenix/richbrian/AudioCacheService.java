/*
 * Keeps an in-memory audio cache map and exposes it through AudioCache, returning neutral defaults
 * from every delegating method once the map is null after onDestroy. Work is handed to other
 * services by intent: FileDownloader fetches files, while AudioCacheSaver and AudioCacheLoader
 * write and read the whole map. Three inner receivers registered in onCreate turn their result
 * broadcasts into item status changes and re-broadcasts under this service's own action names. The
 * saving, loading, requested-name and deferred-name fields are shared between the save/load
 * methods and those receivers. A load asked for while a save is pending waits until the saver
 * reports a result.
 */
package com.taldenix.richbrian;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Name of the file whose load last completed. onDestroy saves the map back under it; while it
	 * is still empty, saveCache rejects the name and nothing is saved.
	 */
	String loadedFileName = "";
	/**
	 * True from the moment saveCache starts the saver until the saver receiver sees a result for
	 * requestedSaveName; loadCache defers while it is set.
	 */
	private boolean saving;
	/**
	 * File name of the pending save. Saver results naming any other file are ignored, and
	 * saveCache refuses to start a second save under the same name.
	 */
	private String requestedSaveName;
	/**
	 * A load postponed by a pending save; empty means none is waiting. Only the most recent
	 * deferred name is kept.
	 */
	String deferredLoadName = "";
	private boolean loading;
	/**
	 * File name of the pending load. Only loader results for this name are applied, and loadCache
	 * will not request it twice.
	 */
	private String requestedLoadName;

	/**
	 * Acts only on URIs the cache already contains, so downloads of unknown URIs are ignored. Each
	 * handled action updates the item status and, except for CANCELLED, re-broadcasts under this
	 * service's own action.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.taldenix.richbrian.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(from != null && from.length() > 0 && cache.containsItem(from))
				{
					String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					AudioCacheService.this.cache.setItemStatus(from, CacheItem.Status.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_DOWNLOADING);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
					broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
					sendBroadcast(broadcast);
				}
			}
			// An intent carries only one action, so at most one of these branches runs even though
			// this test starts its own chain.
			if("com.taldenix.richbrian.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(from != null && from.length() > 0 && cache.containsItem(from))
				{
					String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					AudioCacheService.this.cache.setDownloaded(from, true);
					AudioCacheService.this.cache.setItemStatus(from, CacheItem.Status.DOWNLOADED);
					// Autoplay is copied from the downloader's result so that whoever receives
					// DOWNLOADED knows whether playback was asked for when the download was
					// requested.
					final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					//
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_DOWNLOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
					broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
					broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(broadcast);
				}
			}
			else if("com.taldenix.richbrian.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(from != null && from.length() > 0 && cache.containsItem(from))
				{
					AudioCacheService.this.cache.setItemStatus(from, CacheItem.Status.CANCELLED);
				}
			}
			else if("com.taldenix.richbrian.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(from != null && from.length() > 0 && cache.containsItem(from))
				{
					AudioCacheService.this.cache.setItemStatus(from, CacheItem.Status.ERROR);
					// A downloader message is forwarded together with the failing URI; without
					// one, the generic error with an empty file is sent instead.
					String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
					if(error != null && error.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
						broadcast.putExtra(AudioCacheService.EXTRA_FILE, from);
						sendBroadcast(broadcast);
					}
					else broadcastError();
				}
			}
		}
	}
	
	/**
	 * Ignores results whose file name differs from requestedLoadName, so a late reply to an older
	 * request cannot replace the map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.taldenix.richbrian.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(requestedLoadName))
				{
					loadedFileName = filename;
					// The whole map is replaced by the parcelled one, discarding the previous
					// items and their listener. The bridging listener is therefore attached again
					// below, or status changes would stop being broadcast.
					cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
					// Drops a deferred request for the same file, so the saver receiver will not
					// load it a second time.
					if(filename.equals(deferredLoadName))
						deferredLoadName = "";
					cache.setListener(new AudioCache.Listener()
					{
						@Override
						public final void onStatusChanged(String file, CacheItem.Status status)
						{
							broadcastStatusChange(file, status);
							if(listener != null) listener.onStatusChanged(file, status);
						}
					});
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					loading = false;
					// Clearing the name lets a later loadCache call request this same file again.
					requestedLoadName = "";
				}
			}
			else if("com.taldenix.richbrian.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(requestedLoadName))
				{
					broadcastCancelled(filename);
					loading = false;
					requestedLoadName = "";
				}
			}
			else if("com.taldenix.richbrian.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(requestedLoadName))
				{
					broadcastError();
					loading = false;
					requestedLoadName = "";
				}
			}
		}
	}
	
	/**
	 * Every outcome of the pending save (saved, cancelled or error) ends the save and then starts
	 * any load that was deferred while it ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.taldenix.richbrian.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(saved != null && saved.equals(requestedSaveName))
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, saved);
					sendBroadcast(broadcast);
					saving = false;
					requestedSaveName = "";
					if(deferredLoadName != null && deferredLoadName.length() > 0)
					{
						// saving was cleared just above, so loadCache now starts the loader
						// instead of deferring again.
						loadCache(deferredLoadName);
						deferredLoadName = "";
					}
				}
			}
			else if("com.taldenix.richbrian.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(saved != null && saved.equals(requestedSaveName))
				{
					broadcastCancelled(saved);
					saving = false;
					requestedSaveName = "";
					if(deferredLoadName != null && deferredLoadName.length() > 0)
					{
						loadCache(deferredLoadName);
						deferredLoadName = "";
					}
				}
			}
			else if("com.taldenix.richbrian.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(saved != null && saved.equals(requestedSaveName))
				{
					broadcastError();
					saving = false;
					requestedSaveName = "";
					if(deferredLoadName != null && deferredLoadName.length() > 0)
					{
						loadCache(deferredLoadName);
						deferredLoadName = "";
					}
				}
			}
		}
	}
	
	// ---------------------- constants ----------------------------------------------------
	public static final String BROADCAST_SAVED = "com.taldenix.richbrian.AudioCache.broadcast.SAVED";
	/**
	 * Actions broadcast by this service with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.taldenix.richbrian.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.taldenix.richbrian.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.taldenix.richbrian.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_CANCELLED = "com.taldenix.richbrian.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.taldenix.richbrian.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ERROR = "com.taldenix.richbrian.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "com.taldenix.richbrian.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_STATUS_CHANGE = "com.taldenix.richbrian.AudioCache.broadcast.STATUS_CHANGE";
	
	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String ACTION_START = "com.taldenix.richbrian.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.taldenix.richbrian.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.taldenix.richbrian.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = "com.taldenix.richbrian.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.taldenix.richbrian.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.taldenix.richbrian.AudioCache.action.SET_ITEM";
	
	/**
	 * Used by the save and load actions when the intent names no file.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "com.taldenix.richbrian_cache.dat";
	
	/**
	 * Extra keys shared with the downloader, saver and loader intents and with this service's
	 * broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.taldenix.richbrian.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.taldenix.richbrian.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.taldenix.richbrian.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.taldenix.richbrian.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.taldenix.richbrian.extra.AUTOPLAY";
	public static final String EXTRA_FILENAME = "com.taldenix.richbrian.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.taldenix.richbrian.extra.AUDIO_CACHE";
	public static final String EXTRA_ERROR_MESSAGE = "com.taldenix.richbrian.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.taldenix.richbrian.extra.FILE";
	public static final String EXTRA_STATUS = "com.taldenix.richbrian.extra.STATUS";
	
	/**
	 * Set to null in onDestroy and replaced by each completed load; the cast in saveCache requires
	 * it to be an AudioCacheMap.
	 */
	AudioCache cache = new AudioCacheMap();
	/**
	 * Outside listener, notified after the status-change broadcast has been sent.
	 */
	private AudioCache.Listener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();

	/**
	 * Delegating reads fall back to an empty item, an empty string, NONE or false when the map is
	 * null.
	 */
	@Override
	public final CacheItem getItem(String file)
	{
		return cache != null? cache.getItem(file): CacheItem.empty();
		
	}

	@Override
	public final String getCacheDirectory()
	{
		return cache != null? cache.getCacheDirectory(): "";
	}

	@Override
	public final void setListener(AudioCache.Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Delegating writes do nothing when the map is null.
	 */
	@Override
	public final void setProgress(String file, int progress)
	{
		if(cache != null) cache.setProgress(file, progress);
	}

	@Override
	public final void setItemState(String file, int progress, CacheItem.Status status)
	{
		if(cache != null) cache.setItemState(file, progress, status);
	}

	@Override
	public final void setItemStatus(String file, CacheItem.Status status)
	{
		if(cache != null) cache.setItemStatus(file, status);
	}

	@Override
	public final void setFilePath(String file, String path)
	{
		if(cache != null) cache.setFilePath(file, path);
	}

	@Override
	public final void setDownloaded(String file, boolean downloaded)
	{
		if(cache != null) cache.setDownloaded(file, downloaded);
	}

	/**
	 * Downloads a file and adds it to the cache.
	 * @param from The URI to download the file from.
	 * @param overwrite If true, an existing file will be overwritten.
	 * @param autoplay If true, the downloaded file will be played afterwards.
	 * @return True if the file is already cached or the download was started.
	 */
	public final boolean download(final String from, boolean overwrite, boolean autoplay)
	{
		// Returns false for a null map or an empty or null URI, without touching any status.
		if(cache == null || from == null || from.length() <= 0) return false;
		//
		// if this file is already in the cache, don't re-download unless
		// "overwrite" was specified
		if(!overwrite && cache.isCached(from))
		{
			String to = cache.getFilePath(from);
			File f = new File(to);
			// The record can claim the file is cached after it was removed from disk; then the
			// code falls through and downloads it again.
			if(f.exists())
			{
				cache.setItemStatus(from, CacheItem.Status.READY);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
				broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
				broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(broadcast);
				return true;
			}
		}
		//
		if(!NetworkUtils.isConnected()) return false;
		// The item is marked QUEUED and given its target path before the downloader starts, so its
		// DOWNLOADING broadcast finds the URI in the cache.
		cache.setItemStatus(from, CacheItem.Status.QUEUED);
		File dir = new File(cache.getCacheDirectory());
		// The result of mkdirs is not checked; it is false when the directory already exists.
		dir.mkdirs();
		final String to = cache.createFileName(from);
		cache.setFilePath(from, to);
		Intent downloadService = new Intent(AudioCacheService.this, FileDownloader.class);
		downloadService.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
		downloadService.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(from));
		downloadService.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
		downloadService.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		downloadService.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
		// HTML is listed as unacceptable so a downloader that honours the list can reject an HTML
		// reply rather than store it as audio.
		ArrayList<String> bad = new ArrayList<String>();
		bad.add("text/html");
		downloadService.putStringArrayListExtra("com.taldenix.richbrian.extra.UNACCEPTABLE_MIME_TYPES", bad);
		startService(downloadService);
		// True means the download was handed off; its outcome arrives later through the downloader
		// broadcasts.
		return true;
	}
	
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// An empty file extra marks an error that is not tied to a particular URI.
    	broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}
	
	final void broadcastStatusChange(String from, CacheItem.Status status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, which Status.valueOf can turn back into the
		// constant.
		broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, from);
		sendBroadcast(broadcast);
	}

	@Override
	public final boolean containsItem(String from)
	{
		return cache != null? cache.containsItem(from): false;
	}

	/**
	 * Returns true if the requested file has been downloaded and cached by
	 * this AudioCache object.
	 * @param from The URI of the file which will be looked for in the cache.
	 * @return True if the file is cached.
	 */
	@Override
	public final boolean isCached(String from)
	{
		return cache != null? cache.isCached(from): false;
	}

	@Override
	public final CacheItem.Status getStatus(String file)
	{
		return cache != null? cache.getStatus(file): CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(String file)
	{
		return cache != null? cache.getFilePath(file): "";
	}

	@Override
	public final String getFileNameFor(String file)
	{
		return cache != null? cache.getFileNameFor(file): "";
	}
	
	@Override
	public final String createFileName(String file)
	{
		return cache != null? cache.createFileName(file): "";
	}
	
	/**
	 * Ignores an empty name, a null map, or a name already being saved. A different name starts
	 * another save and replaces requestedSaveName, so results for the earlier save are then
	 * ignored.
	 */
	final void saveCache(String filename)
	{
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(requestedSaveName))
		{
			Intent saver = new Intent(this, AudioCacheSaver.class);
			saver.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			saver.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			this.saving = true;
			requestedSaveName = filename;
			startService(saver);
		}
	}
	
	/**
	 * Uses the same guards as saveCache. While a save runs, the name is stored in deferredLoadName
	 * instead; a second deferred request overwrites the first.
	 */
	final void loadCache(String filename)
	{
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(requestedLoadName))
		{
			// A load asked for during a save waits for it, so it never reads a half-written file.
			if(saving)
			{
				deferredLoadName = filename;
				return;
			}
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			this.loading = true;
			requestedLoadName = filename;
			startService(loader);
			// A deferred request for this same name has now been started, so it is cleared.
			if(filename.equals(deferredLoadName)) deferredLoadName = "";
		}
	}
	
	/**
	 * Returns false only when the URI is not cached. True means the record was reset or an
	 * asynchronous delete was started, not that the file is already gone. An empty stored path
	 * returns true and changes nothing.
	 */
	public final boolean deleteCachedFile(final String from)
	{
		if(cache == null || from == null || from.length() <= 0 || !cache.isCached(from))
			return false;
		final String filePath = cache.getFilePath(from);
		if(filePath == null || filePath.length() <= 0)
			return true;
		File f = new File(filePath);
		// The file is already missing, so the record is simply marked not downloaded and READY,
		// and no broadcast is sent.
		if(!f.exists())
		{
			cache.setDownloaded(from, false);
			cache.setItemStatus(from, CacheItem.Status.READY);
			return true;
		}
		// Runs when the background delete ends. Success resets the record and broadcasts DELETED
		// with the removed path. Failure broadcasts an error with a localized message naming the
		// path.
		@SuppressWarnings("deprecation") DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback()
		{
			@Override
			public final void onDeleted(boolean deleted)
			{
				if(deleted)
				{
					AudioCacheService.this.cache.setDownloaded(from, false);
					AudioCacheService.this.cache.setItemStatus(from, CacheItem.Status.READY);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_DELETED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
					broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
					sendBroadcast(broadcast);
				}
				else
				{
					String message = getString(R.string.unable_to_delete_file, filePath);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ERROR);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
					broadcast.putExtra(AudioCacheService.EXTRA_FILE, from);
					sendBroadcast(broadcast);
				}
			}
		});
		deleteTask.execute(new String[]{filePath});
		return true;
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	/**
	 * Bound clients receive a LocalBinder holding this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioCacheService>(this);
	}

	/**
	 * Replaces a null map or the EMPTY sentinel, then bridges its status changes to broadcasts and
	 * the outside listener. Each receiver is created once, and its save or load bookkeeping is
	 * reset when it is registered.
	 */
	@Override
	public void onCreate()
	{
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		cache.setListener(new AudioCache.Listener()
		{
			@Override
			public final void onStatusChanged(String file, CacheItem.Status status)
			{
				broadcastStatusChange(file, status);
				if(listener != null) listener.onStatusChanged(file, status);
			}
		});
		//
		if(downloaderReceiver == null)
		{
			final IntentFilter f = new IntentFilter("com.taldenix.richbrian.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.taldenix.richbrian.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.taldenix.richbrian.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.taldenix.richbrian.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, f);
		}
		//
		if(saverReceiver == null)
		{
			final IntentFilter f = new IntentFilter("com.taldenix.richbrian.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.taldenix.richbrian.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.taldenix.richbrian.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, f);
				saving = false;
				requestedSaveName = "";
			}
		}
		//
		if(loaderReceiver == null)
		{
			final IntentFilter f = new IntentFilter("com.taldenix.richbrian.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.taldenix.richbrian.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.taldenix.richbrian.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, f);
				loading = false;
				requestedLoadName = "";
			}
		}
	}
	
	/**
	 * From API 33 (TIRAMISU) the receivers are registered as not exported, so broadcasts from
	 * other apps do not reach them.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Clearing requestedSaveName first keeps a pending save under the same name from blocking the
	 * final save. saveCache must run before the map is nulled, because it does nothing once the
	 * map is null.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			requestedSaveName = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			requestedLoadName = "";
		}
		saveCache(loadedFileName);
		if(cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The DOWNLOAD and DELETE results are not returned to the caller; their outcome is
		// reported through broadcasts.
		final String action = intent.getAction();
		if(ACTION_START.equals(action))
		{
			// nothing to do, the service is running
		}
		else if(ACTION_SAVE_CACHE.equals(action))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = DEFAULT_CACHE_FILENAME;
			saveCache(filename);
		}
		else if(ACTION_LOAD_CACHE.equals(action))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = DEFAULT_CACHE_FILENAME;
			loadCache(filename);
		}
		else if(ACTION_SET_ITEM.equals(action))
		{
			// not handled
		}
		else if(ACTION_DOWNLOAD.equals(action))
		{
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(from, overwrite, autoplay);
		}
		else if(ACTION_DELETE.equals(action))
		{
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(from);
		}
		// START_NOT_STICKY: the system does not restart the service by itself after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
}
