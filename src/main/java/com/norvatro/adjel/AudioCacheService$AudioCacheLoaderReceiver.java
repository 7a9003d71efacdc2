package com.norvatro.adjel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* This receiver handles the broadcast intents coming from {@link AudioCacheLoader} class
*/
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
		/**
		 * Reads and writes the service's package-private load state directly.
		 */
		final AudioCacheService service;

		public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.norvatro.adjel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
				// Only a result for the load in flight is used; stale results from an earlier load
				// are dropped.
				if (filename != null && filename.equals(service.loadingFilename)) {
					service.loadedFilename = filename;
					// The loaded map replaces the whole cache, and the pending switch is cleared
					// so a save result can't load this file again.
					service.cache = (AudioCacheMap)intent.getParcelableExtra("com.norvatro.adjel.extra.AUDIO_CACHE");
					if (filename.equals(service.pendingFilename)) {
						service.pendingFilename = "";
					}
					service.cache.setListener(new LoaderCacheObserver(this));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFilename = "";
				}
			}
			else if ("com.norvatro.adjel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFilename)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFilename = "";
				}
			}
			else if ("com.norvatro.adjel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFilename)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFilename = "";
				}
			}
		}
	}
