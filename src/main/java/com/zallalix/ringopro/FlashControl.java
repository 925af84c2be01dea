/*
 * Picks a flash implementation from the platform SDK level and lazily caches one shared instance
 * that callers reach through getInstance.
 */
package com.zallalix.ringopro;

import android.os.Build;

abstract class FlashControl {

	static FlashControl sInstance = null;
	
	abstract boolean canControlFlash();
	abstract void turnOnFlash();
	abstract void turnOffFlash();
	
	public static FlashControl getInstance() {
		if( sInstance==null ) {
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			EPLog.i("FlashControl", "instatiating for SDK "+String.valueOf(sdkVersion));
			// SDK levels below 5 get FlashControl4, and every other level loads the second class
			// by name.
			String className = (sdkVersion<5)?"com.zallalix.ringopro.FlashControl4":"com.zallalix.ringopro.FlashControl5";
			try {
				Class<? extends FlashControl> cls = Class.forName(className).asSubclass(FlashControl.class);
				sInstance = cls.newInstance();
			} catch(Exception e) {
				// Any lookup or construction failure leaves sInstance null, so a later call tries
				// again.
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}
}
