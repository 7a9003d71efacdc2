package com.norvatro.adjel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* This receiver handles the broadcast intents coming from {@link AudioCacheSaver} class.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	/**
	 * Reads and writes the service's package-private save state directly.
	 */
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.norvatro.adjel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
			
			// Only the save in flight is matched. The pending load is started on saved, cancelled
			// and error alike, so a switch still reaches its target file even when saving the old
			// one fails.
			if (filename != null && filename.equals(service.savingFilename)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFilename = "";

				// startLoading clears pendingFilename itself when it matches; this clears it even
				// when that load was skipped as already running.
				if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
					service.startLoading(service.pendingFilename);
					service.pendingFilename = "";
				}
			}
		}
		else if ("com.norvatro.adjel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFilename)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFilename = "";

				if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
					service.startLoading(service.pendingFilename);
					service.pendingFilename = "";
				}
			}
		}
		else if ("com.norvatro.adjel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.norvatro.adjel.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFilename)) {
				service.broadcastError();
				service.saving = false;
				service.savingFilename = "";

				if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
					service.startLoading(service.pendingFilename);
					service.pendingFilename = "";
				}
			}
		}
	}
	
}
