/*
 * Implemented by activities that can be asked to stop their tones.
 */
package com.zallalix.ringopro;

public interface ActivityWithToneControls {
	void stopTones();
}
