/*
 * No-op flash control that reports the flash as not controllable.
 */
package com.zallalix.ringopro;

class FlashControl4 extends FlashControl {
	
	FlashControl4() {}

	@Override
	boolean canControlFlash() {
		return false;
	}

	@Override
	void turnOnFlash() {}

	@Override
	void turnOffFlash() {}

}
