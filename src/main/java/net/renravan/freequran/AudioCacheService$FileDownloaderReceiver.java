package net.renravan.freequran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the cache map and rebroadcasts it as AudioCache events.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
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
				// URIs without an entry in the current map are ignored. For example, the entry may
				// have been dropped when another cache file was loaded.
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
					// The file is marked available before the status changes, so a listener
					// reacting to DOWNLOADED sees the entry as cached.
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
					// With no message, a generic error with an empty FILE is sent instead.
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
