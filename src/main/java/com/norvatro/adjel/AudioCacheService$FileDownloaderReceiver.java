package com.norvatro.adjel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* This receiver handles the broadcast intents coming from {@link FileDownloader} class.
*/
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
		/**
		 * Reads the service's cache directly; it is unregistered in onDestroy before the cache
		 * becomes null.
		 */
		final AudioCacheService service;

		public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.norvatro.adjel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
				// Events for URIs with no cache item are ignored, such as items missing from a
				// cache switched in mid-download.
				if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
					String path = intent.getStringExtra("com.norvatro.adjel.extra.TO_PATH");
					service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(uri, path);
				}
			}
			if ("com.norvatro.adjel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
					String path = intent.getStringExtra("com.norvatro.adjel.extra.TO_PATH");
					// The item is flagged as holding a downloaded file before its status moves to
					// DOWNLOADED.
					service.cache.setFlag(uri, true);
					service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.norvatro.adjel.extra.AUTOPLAY", false);
					service.broadcastDownloaded(uri, path, autoPlay);
				}
			}
			else if ("com.norvatro.adjel.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
					// A cancellation only updates the status; no broadcast is sent to clients.
					service.cache.setStatus(uri, CacheStatus.CANCELLED);
				}
			}
			else if ("com.norvatro.adjel.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.norvatro.adjel.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
					service.cache.setStatus(uri, CacheStatus.ERROR);
					String message = intent.getStringExtra("com.norvatro.adjel.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						service.broadcastErrorMessage(uri, message);
					else
						service.broadcastError();
				}
			}
		}

	}
