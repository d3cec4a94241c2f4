package net.renravan.freequran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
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
			// Only results for the file currently being loaded are applied, so a late result from
			// an older request is ignored.
			if (filename != null && filename.equals(service.loadingFilename))
			{
				this.service.loadedFilename = filename;
				// The loaded map replaces the old one entirely. That is why the listener must be
				// attached again below.
				service.cache = (AudioCacheMap)intent.getParcelableExtra("net.renravan.freequran.extra.AUDIO_CACHE");
				if (filename.equals(this.service.pendingFilename)) this.service.pendingFilename = ""; 
				service.cache.setListener(new LoadedCacheListener(this));
				
				// The map is swapped in before LOADED is broadcast, so receivers that query the
				// service see the new entries.
				this.service.broadcastLoaded(filename);
				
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
				this.service.broadcastEmptyError();
				
				this.service.loading = false;
				this.service.loadingFilename = "";
			}
		}
	}
}
