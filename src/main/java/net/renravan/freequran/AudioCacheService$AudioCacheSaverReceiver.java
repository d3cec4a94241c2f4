package net.renravan.freequran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results and continues any file switch that selectAudio started.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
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
			// Results for any other file are ignored, since only one save is tracked.
			if (filename != null && filename.equals(this.service.savingFilename))
			{
				this.service.broadcastSaved(filename);
				
				this.service.saving = false;
				this.service.savingFilename = "";
				
				// A pending switch proceeds after a save whether it succeeded, was cancelled or
				// failed. Otherwise selectAudio would never complete.
				if (this.service.pendingFilename != null && this.service.pendingFilename.length() > 0)
				{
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
