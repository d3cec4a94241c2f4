/*
 * Keeps an in-memory audio cache map, persists it by starting AudioCacheSaver, restores it through
 * AudioCacheLoader, and hands downloads to FileDownloader, each as a separate service. Their
 * outcomes come back as broadcasts to three receivers registered in onCreate, which update the map
 * and the shared filename fields and then re-announce results under this service's own AudioCache
 * actions. Switching to another cache file is two steps: selectAudio records pendingFilename and
 * saves the current file, and the saver receiver then loads the pending one. The AudioCacheStore
 * methods forward to the current map and return empty defaults when it is null.
 */
package net.renravan.freequran;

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

/**
 * The cache field is replaced whole when a load completes and is set to null in onDestroy, so each
 * store method below checks it for null before forwarding.
 */
public class AudioCacheService extends Service
	implements AudioCacheStore
{
	private final Handler handler = new Handler();
	
	/**
	 * Name of the file whose contents are now in cache; stays empty until the loader receiver
	 * accepts a LOADED broadcast.
	 */
	String loadedFilename;
	/**
	 * File to load once the current save finishes or fails; emptied when that load starts.
	 */
	String pendingFilename;
	/**
	 * File currently being saved; a second save request for this same name is ignored until the
	 * saver reports back.
	 */
	String savingFilename;
	/**
	 * File currently being loaded; the loader receiver accepts only broadcasts naming this file.
	 */
	String loadingFilename;
	AudioCacheStore cache;
	boolean loading;
	boolean saving;
	/**
	 * Set only through setListener; the wrapped map gets its own listener in onCreate instead.
	 */
	CacheListener listener;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	public AudioCacheService()
	{
		super();
		
		loadedFilename = "";
	    pendingFilename = "";
		// A fresh empty map lets the store methods work before any file has been loaded.
		cache = new AudioCacheMap();	
		// listener should be set at 'onCreate()' 
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return (new LocalBinder(this));
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true means onRebind is called instead of onBind when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onCreate()
	{					
		// After onDestroy, cache is null; the shared emptyFile instance is also swapped for a new
		// map, so the listener attached next never goes onto that shared object.
		if (cache == null || cache == AudioCacheMap.emptyFile)
		{
			cache = new AudioCacheMap();
		}
		
		// Cache events are routed back to this service; a map that arrives from the loader gets a
		// LoadedCacheListener instead.
		cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and sets the field back to null, so registrations stay paired with unregistrations.
		if (downloaderReceiver == null)
		{
			// Covers all four downloader outcomes, each handled by FileDownloaderReceiver.
			IntentFilter downloaderFilter = new IntentFilter("net.renravan.freequran.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("net.renravan.freequran.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("net.renravan.freequran.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("net.renravan.freequran.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}		
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("net.renravan.freequran.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("net.renravan.freequran.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("net.renravan.freequran.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, saverFilter);
				// The save state starts cleared so the first saveCache call is not mistaken for a
				// duplicate.
				saving = false;
				savingFilename = "";
			}		
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("net.renravan.freequran.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("net.renravan.freequran.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("net.renravan.freequran.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFilename = "";
			}		
		}
	}
	
	/**
	 * Android 13 and later take an explicit export flag; RECEIVER_NOT_EXPORTED limits delivery to
	 * broadcasts sent from within this app.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{		
		// Receivers are unregistered before the final save, so the saver's SAVED broadcast for it
		// is not handled here.
		if (downloaderReceiver != null) 
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// savingFilename has just been reset to empty, so the duplicate guard in saveCache cannot
		// skip this save; an empty loadedFilename makes it a no-op.
		saveCache(loadedFilename);

		if (cache != null) 
		{
			cache.setListener(null);
		}
		
		// From here on every store method returns its empty default.
		cache = null;					
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START and SET_ITEM are accepted but do nothing here.
		if (action.equals("net.renravan.freequran.AudioCache.action.START"))
		{
		}
		else if (action.equals("net.renravan.freequran.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// A missing or empty FILENAME extra falls back to the default cache file name;
				// LOAD_CACHE below does the same.
				filename = "net.renravan.freequran_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals("net.renravan.freequran.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "net.renravan.freequran_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals("net.renravan.freequran.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("net.renravan.freequran.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("net.renravan.freequran.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.renravan.freequran.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.renravan.freequran.extra.AUTOPLAY", false);
			
			download(uri, overwrite, autoplay);
		}
		else if (action.equals("net.renravan.freequran.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("net.renravan.freequran.extra.FROM_URI");
			
			deleteCache(uri);
		}
			
		// The system will not recreate this service after killing it until a new start request
		// arrives, so onStartCommand never sees a null intent from a restart.
		return START_NOT_STICKY;
	}
 
	/**
	 * Three cases: nothing loaded yet loads the file directly; a different file, say loaded
	 * "a.dat" and selected "b.dat", sets pending to "b.dat" and saves "a.dat", after which the
	 * saver receiver calls loadCache("b.dat"); the same file only clears pending.
	 */
	public final void selectAudio(String filename)
	{
		if (filename == null || filename.length() <= 0) return;
		
		if (loadedFilename == null || loadedFilename.length() == 0)
		{
			loadCache(filename);			
		}
		else if (!filename.equals(loadedFilename))
		{
			pendingFilename = filename;
			saveCache(loadedFilename);			
		}
		else
		{
			pendingFilename = "";
			
			// the audio already loaded
		}
	}
	
	/**
	 * Returns true when the file is already cached or a download was started; returns false if
	 * there is no cache, the uri is empty, or the network is unavailable.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		boolean status = false;
		
		if (cache != null)
		{
			if (uri != null && uri.length() > 0)
			{
				// With overwrite set, the cache check is skipped; a cached entry whose file has
				// vanished also falls through to a new download.
				if (!overwrite && cache.isCached(uri))
				{
					String path = cache.getFilePath(uri);
					File file = new File(path);
					if (file.exists())
					{
						// The item is marked READY and announced as ALREADY_IN_CACHE, with no
						// network needed.
						cache.setStatus(uri, CacheStatus.READY);
						
						Intent broadcast = new Intent();
						broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
						broadcast.putExtra("net.renravan.freequran.extra.FROM_URI", uri);
						broadcast.putExtra("net.renravan.freequran.extra.TO_PATH", path);
						broadcast.putExtra("net.renravan.freequran.extra.AUTOPLAY", autoplay);
						
				    	sendBroadcast(broadcast);      	
				    	
				    	return true;
					}						
				}
				
				// Checked only after the cache hit, so cached files still resolve offline.
				if (!NetworkChecker.isAvailable()) return false;
				
				// QUEUED until the downloader's DOWNLOADING broadcast moves the item on.
				cache.setStatus(uri, CacheStatus.QUEUED);
				
				File dir = new File(cache.getCacheDirectory());
				dir.mkdirs();
				
				// A new path is recorded before the downloader starts, so the DOWNLOADED broadcast
				// and the cache entry refer to the same file.
				String path = cache.createFilePath(uri);
				cache.setFilePath(uri, path);
															
				Intent service = new Intent(this, FileDownloader.class);
					    
				service.putExtra("net.renravan.freequran.extra.FROM_URI", uri);
				service.putExtra("net.renravan.freequran.extra.TO_PATH", cache.getFilePath(uri));
	
				// Accepted content type
				service.putExtra("net.renravan.freequran.extra.ACCEPT_HEADER", "audio/*");
							   
				// Flag to set autoplay action
				service.putExtra("net.renravan.freequran.extra.AUTOPLAY", autoplay);
	
				// Overwrite
				service.putExtra("net.renravan.freequran.extra.OVERWRITE", overwrite);
				
				ArrayList<String> headers = new ArrayList<String>();
				
				headers.add("text/html");
				service.putStringArrayListExtra("net.renravan.freequran.extra.UNACCEPTABLE_MIME_TYPES", headers);
	
				startService(service);
				
				status = true;
			}			
		}
		
		return status;
	}
	
	/**
	 * Returns false when there is no cache, the uri is empty, the network is unavailable or the
	 * uri is not cached; otherwise returns true, including when the stored path is empty.
	 */
	public final boolean deleteCache(String uri)
	{
		if (cache != null)
		{
			if (uri != null && uri.length() > 0)
			{
				if (!NetworkChecker.isAvailable()) return false;
				
				if (cache.isCached(uri))
				{
					String path = cache.getFilePath(uri);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (file.exists())
						{
							// An existing file is removed in the background, and RemovalCallback
							// gets the uri and path to finish the update.
							FileRemovalTask task = new FileRemovalTask(new RemovalCallback(this, uri, path));
											
							task.execute(path);
						}
						else
						{
							// With no file on disk, the entry is marked unavailable and READY at
							// once.
							cache.setAvailable(uri, false);
							cache.setStatus(uri, CacheStatus.READY);
						}
					}
				}    
				else
				{
					return false;
				}
				return true;
			}			
		}
		
		return false;
	}

	public final void cancelDownload(String uri)
	{
		if (cache != null)
		{
			if (uri != null && uri.length() > 0)
			{
				CacheStatus status = cache.getStatus(uri);
				// Only a DOWNLOADING item sends a CANCEL to FileDownloader; QUEUED and other
				// statuses send nothing, and the CANCELLED status is set later by
				// FileDownloaderReceiver.
				if (status == CacheStatus.QUEUED)
				{				
				}
				else if (status == CacheStatus.DOWNLOADING)
				{
					Intent cancel = new Intent("net.renravan.freequran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					
					cancel.putExtra("net.renravan.freequran.extra.FROM_URI", uri);
					startService(cancel);
				}
			}
		}
	}

	private void saveCache(String filename)
	{
		// saving in progress, ignore request
		if (filename == null) return;
		if (filename.length() <= 0) return;
		if (cache == null) return;		
		// Only a repeat of the file already being saved is dropped; a different file starts
		// another save even while one is running.
		if (filename.equals(savingFilename)) return;
		
		Intent service = new Intent(this, AudioCacheSaver.class);
				
		// Every assignment to cache in this class is an AudioCacheMap or null, and null has
		// returned above, so the cast holds.
		service.putExtra("net.renravan.freequran.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		service.putExtra("net.renravan.freequran.extra.FILENAME", filename);
		
		// savingFilename is set before the saver starts, so its reply broadcast can be matched by
		// name.
		saving = true;
		savingFilename = filename;
		
		startService(service);
	}
	
	final void loadCache(String filename)
	{
		// loading in progress, ignore request
		if (filename == null) return;
		if (filename.length() <= 0) return;
		if (cache == null) return;		
		// A repeat of the file already being loaded is dropped, as in saveCache.
		if (filename.equals(loadingFilename)) return;
		
		Intent service = new Intent(this, AudioCacheLoader.class);
				
		service.putExtra("net.renravan.freequran.extra.FILENAME", filename);
		
		loading = true;
		loadingFilename = filename;
		
		startService(service);
					
		// When this load is the one selectAudio was waiting for, the pending request is now
		// satisfied.
		if (filename.equals(pendingFilename))
		{
			pendingFilename = "";
		}
	}
	
	@Override
	public final CacheStatus getStatus(String key)
	{
		// NONE is returned when there is no cache; the getters below likewise fall back to false
		// or an empty string.
		CacheStatus status = CacheStatus.NONE;
		if (cache != null)
		{
			status = cache.getStatus(key);
		}
		
		return status;
	}
	
	@Override
	public final boolean isCached(String key)
	{
		boolean status = false;
		
		if (cache != null)
		{
			status = cache.isCached(key);
		}
		return status;
	}
	
	@Override
	public final boolean hasItem(String key)
	{
		boolean status = false;
		
		if (cache != null)
		{
			status = cache.hasItem(key);
		}
		return status;
	}

	@Override
	public final void setAvailable(String key, boolean available)
	{
		if (cache != null)
		{
			cache.setAvailable(key, available);
		}
	}

	@Override
	public final String getFilePath(String key)
	{
		String path = "";
		if (cache != null)
		{
			path = cache.getFilePath(key);
		}
		return path;
	}
	
	@Override
	public final String createFilePath(String key)
	{
		String path = "";
		if (cache != null)
		{
			path = cache.createFilePath(key);
		}
		return path;
	}

	@Override
	public final String getFileName(String key)
	{
		String filename = "";
		if (cache != null)
		{
			filename = cache.getFileName(key);
		}
		return filename;
	}
	
	@Override
	public final void setFilePath(String key, String path)
	{
		if (cache != null)
		{
			cache.setFilePath(key, path);
		}
	}

	@Override
	public final String getCacheDirectory()
	{
		String path = "";
		if (cache != null)
		{
			path = cache.getCacheDirectory();
		}
		return path;
	}

	@Override
	public final void setListener(CacheListener l)
	{
		// Stored on the service only; it is not passed on to the wrapped map.
		listener = l;
	}

	@Override
	public final void setStatus(String key, CacheStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}
	
	@Override
	public final CacheItem getCacheItem(String key)
	{
		if (cache != null)
		{
			return cache.getCacheItem(key);
		}
		else
		{
			// CacheItem.empty() stands in when there is no cache, so callers get an item rather
			// than null.
			return CacheItem.empty();
		}
	}

	@Override
	public final void setProgress(String key, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setItem(String key, int progress, CacheStatus status)
	{
		if (cache != null)
		{
			cache.setItem(key, progress, status);
		}
	}

	/**
	 * The helpers below re-announce results under AudioCache actions; DOWNLOADED and
	 * ALREADY_IN_CACHE both carry AUTOPLAY, so receivers can start playback either way.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("net.renravan.freequran.extra.FILENAME", filename);
		
    	sendBroadcast(broadcast);
	}
	final void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("net.renravan.freequran.extra.FILENAME", filename);
		
    	sendBroadcast(broadcast);
	}
	/**
	 * Three ERROR variants share one action and differ by extras: this one adds ERROR_MESSAGE,
	 * broadcastError carries FILE only, and broadcastEmptyError sends FILE as an empty string.
	 */
	final void broadcastErrorMessage(String url, String error)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("net.renravan.freequran.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("net.renravan.freequran.extra.FILE", url);

    	sendBroadcast(broadcast);
	}
	final void broadcastError(String url)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("net.renravan.freequran.extra.FILE", url);
		
    	sendBroadcast(broadcast);      	
	}
	final void broadcastEmptyError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("net.renravan.freequran.extra.FILE", "");
		
    	sendBroadcast(broadcast);      	
	}
	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("net.renravan.freequran.extra.FILENAME", filename);
		
    	sendBroadcast(broadcast);
	}
	

	final void broadcastStatusChange(String fileName, CacheStatus status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is sent as its enum name, so receivers can rebuild it with
		// CacheStatus.valueOf.
		broadcast.putExtra("net.renravan.freequran.extra.STATUS", status.name());
		broadcast.putExtra("net.renravan.freequran.extra.FILE", fileName);
		
    	sendBroadcast(broadcast);      		
	}
	
	final void broadcastDownloading(String filename, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The FROM_URI extra carries the download URL passed in as filename.
		broadcast.putExtra("net.renravan.freequran.extra.FROM_URI", filename);
		broadcast.putExtra("net.renravan.freequran.extra.TO_PATH", path);
		
    	sendBroadcast(broadcast);      
	}

	final void broadcastDownloaded(String filename, String path, boolean autoplay)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("net.renravan.freequran.extra.FROM_URI", filename);
		broadcast.putExtra("net.renravan.freequran.extra.TO_PATH", path);
		broadcast.putExtra("net.renravan.freequran.extra.AUTOPLAY", autoplay);
		
    	sendBroadcast(broadcast);      	
	}
	
	final void broadcastDeleted(String filename, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.renravan.freequran.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("net.renravan.freequran.extra.FROM_URI", filename);
		broadcast.putExtra("net.renravan.freequran.extra.TO_PATH", path);
		
    	sendBroadcast(broadcast);      	
	}

	/**
	 * Accepts loader outcomes only for loadingFilename, so a broadcast for any other file leaves
	 * the current map in place.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}
	    
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.renravan.freequran.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFilename))
				{
					this.service.loadedFilename = filename;
					// The loaded map replaces the cache as a whole, and loadedFilename now names
					// its file.
					service.cache = (AudioCacheMap)intent.getParcelableExtra("net.renravan.freequran.extra.AUDIO_CACHE");
					if (filename.equals(this.service.pendingFilename)) this.service.pendingFilename = ""; 
					// The new map gets a listener here, because the one set in onCreate was on the
					// replaced map.
					service.cache.setListener(new LoadedCacheListener(this));
					
					this.service.broadcastLoaded(filename);
					
					// The load state is cleared after LOADED goes out, so another load of the same
					// file can start.
					this.service.loading = false;
					this.service.loadingFilename = "";

				}
			}
			else if ("net.renravan.freequran.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
				if (filename != null && filename.equals(this.service.loadingFilename))
				{
					this.service.broadcastCancelled(filename);
					
					this.service.loading = false;
					this.service.loadingFilename = "";
				}
			}
			else if ("net.renravan.freequran.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
				if (filename != null && filename.equals(this.service.loadingFilename))
				{
					// Loader errors are reported without a filename.
					this.service.broadcastEmptyError();
					
					this.service.loading = false;
					this.service.loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Any save outcome, whether saved, cancelled or failed, releases the save state and starts the
	 * pending load, so a failed save still lets selectAudio switch files.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.renravan.freequran.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFilename))
				{
					this.service.broadcastSaved(filename);
					
					this.service.saving = false;
					this.service.savingFilename = "";
					
					if (this.service.pendingFilename != null && this.service.pendingFilename.length() > 0)
					{
						// loadCache itself clears pendingFilename when it matches; the assignment
						// after it also covers a load that the guard skipped.
						this.service.loadCache(this.service.pendingFilename);
						this.service.pendingFilename = "";
					}
				}
			}
			else if ("net.renravan.freequran.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFilename))
				{
					this.service.broadcastCancelled(filename);
					
					this.service.saving = false;
					this.service.savingFilename = "";
								
					if (this.service.pendingFilename != null && this.service.pendingFilename.length() > 0)
					{
						this.service.loadCache(this.service.pendingFilename);
						this.service.pendingFilename = "";
					}
				}
			}
			else if ("net.renravan.freequran.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFilename))
				{
					this.service.broadcastEmptyError();
					
					this.service.saving = false;
					this.service.savingFilename = "";
					
					if (this.service.pendingFilename != null && this.service.pendingFilename.length() > 0)
					{
						this.service.loadCache(this.service.pendingFilename);
						this.service.pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Only URLs that already have an entry in the map are updated; broadcasts for other URLs are
	 * ignored.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.renravan.freequran.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("net.renravan.freequran.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (this.service.cache.hasItem(url))
					{
						String path = intent.getStringExtra("net.renravan.freequran.extra.TO_PATH");
						this.service.cache.setStatus(url, CacheStatus.DOWNLOADING);
						
						this.service.broadcastDownloading(url, path);						
					}			
				}
			}
			if ("net.renravan.freequran.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("net.renravan.freequran.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (this.service.cache.hasItem(url))
					{
						String path = intent.getStringExtra("net.renravan.freequran.extra.TO_PATH");
						// A completed download marks the item available and DOWNLOADED before
						// DOWNLOADED is announced.
						this.service.cache.setAvailable(url, true);
						this.service.cache.setStatus(url, CacheStatus.DOWNLOADED);
						
						boolean autoplay = intent.getBooleanExtra("net.renravan.freequran.extra.AUTOPLAY", false);
						
						this.service.broadcastDownloaded(url, path, autoplay);
					}			
				}
			}
			else if ("net.renravan.freequran.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("net.renravan.freequran.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (this.service.cache.hasItem(url))
					{
						// A cancel only updates the status; no broadcast goes out.
						this.service.cache.setStatus(url, CacheStatus.CANCELLED);
					}			
				}			
			}
			else if ("net.renravan.freequran.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("net.renravan.freequran.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (this.service.cache.hasItem(url))
					{
						this.service.cache.setStatus(url, CacheStatus.ERROR);
						
						String message = intent.getStringExtra("net.renravan.freequran.extra.ERROR_MESSAGE");
						// Without a message, the error is sent as the empty-file variant, with no
						// URL.
						if (message != null && message.length() > 0)
						{
							this.service.broadcastErrorMessage(url, message);
						}
						else
						{
							this.service.broadcastEmptyError();
						}
						
					}			
				}
			}
		}
	}
}
