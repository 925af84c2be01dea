/*
 * Switches the device's flash LED on and off. Motorola devices use a hidden hardware service
 * reached through reflection (DroidLED). Every other device opens the camera and sets its flash
 * mode to torch, or to on with an autofocus pass when torch is missing. The static nestedFlashes
 * counter pairs each turnOnFlash with one turnOffFlash. The shared static mCamera is held while
 * the flash is on, and released by turnOffFlash, or by canControlFlash when no flash is on.
 */
package com.zallalix.ringopro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.List;

class FlashControl5 extends FlashControl {

	static final String TAG = "FlashControl5";

	/**
	 * Shared by all instances. It is opened lazily by canControlFlash or turnOnFlash and set back
	 * to null after each release, so a null value means the camera must be opened again.
	 */
	static Camera mCamera;
	
	/**
	 * Lowercased once at class load, so a manufacturer string such as "Motorola" still matches the
	 * "motorola" checks below.
	 */
	static String manuName = Build.MANUFACTURER.toLowerCase();
	/**
	 * 0 means the camera still needs the flash-off and startPreview step before the flash is set.
	 * The autofocus callback sets it to 1, and turnOffFlash resets it to 0.
	 */
	static int flashCount = 0;
	
	/**
	 * Only ever 0 or 1: turnOnFlash increments it only from 0, and turnOffFlash clamps it at 0.
	 */
	static int nestedFlashes = 0;
	
	@SuppressLint("NewApi")
	@Override
	synchronized boolean canControlFlash() { 
		boolean canControl = false;
		// SDK is a string here, so it is parsed. For example, "4" skips all probing and the method
		// returns false.
		if( Integer.parseInt(Build.VERSION.SDK)<5 ) {
			EPLog.i(TAG, "SDK < ECLAIR, no flash control");
		} else {
			// On Motorola the method reports true without probing the camera, matching the
			// DroidLED path in turnOnFlash.
			if( manuName.contains("motorola") ) {
				// we can always turn on the flash on Droids
				canControl = true;
			} else {
		
				// Reuses the camera that an active flash is already holding, instead of opening it
				// a second time.
				if (mCamera == null) {
					try {
						mCamera = Camera.open();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		
				if (mCamera == null) {
					EPLog.i(TAG, "No camera");
				} else {
		
					List<String> supportedFlashModes = null;
					try {
		
						Parameters parameters = mCamera.getParameters();
						supportedFlashModes = parameters.getSupportedFlashModes();
		
					} catch (Exception e) {
						EPLog.e(TAG, "Exception gettting parameters in canControlFlash", e);
					}
		
					if (supportedFlashModes == null)
						EPLog.i(TAG, "No FLASH_MODE supported");
					else if (supportedFlashModes.contains(Parameters.FLASH_MODE_TORCH)) {
						canControl = true;
						EPLog.i(TAG, "FLASH_MODE_TORCH supported");
					} else if (supportedFlashModes.contains(Parameters.FLASH_MODE_ON)) {
						canControl = true;
						EPLog.i(TAG, "FLASH_MODE_ON supported");
					} else {
						EPLog.i(TAG, "No useful FLASH_MODE supported");
					}
					// no flash is on: the camera goes back to its other users
					if (nestedFlashes == 0) {
						mCamera.release();
						mCamera = null;
					}
				}
			}
		}
		return canControl;
	}

	@Override
	@TargetApi(5)
	synchronized void turnOnFlash() {

		EPLog.i(TAG, "turnOnFlash with nestedFlashes " + String.valueOf(nestedFlashes));
		// A second on without an off between them does nothing, so the counter stays at 1.
		if( nestedFlashes!=0 ) {
			return;
		}
		nestedFlashes++;

		EPLog.i(TAG, "     nestedFlashes " + String.valueOf(nestedFlashes));
		
		if( manuName.contains("motorola") ) {
			try {
				// A fresh DroidLED is built on each call. Its constructor throws if the reflection
				// fails, and that is logged here.
				DroidLED flash = new DroidLED();
				flash.enable(true);
			} catch (Exception e) {
				EPLog.e(TAG, "Exception in new DroidLED", e);
			}
		} else {
		
			if (mCamera == null) {
				try {
					EPLog.i(TAG, "Opening camera");
					mCamera = Camera.open();
				} catch (Exception e) {
					EPLog.e(TAG, "Exception in Camera.open()", e);
				}
			}
	
			if (mCamera != null) {
				List<String> supportedFlashModes = null;
				Parameters parameters = null;
				try {
	
					parameters = mCamera.getParameters();
					supportedFlashModes = parameters.getSupportedFlashModes();
	
				} catch (Exception e) {
					EPLog.e(TAG, "Exception getting parameters in turnOnFlash", e);
				}
				if (supportedFlashModes == null)
					return;

				// On first use the flash is first applied as off and the preview is started,
				// before torch or on is set below.
				if (flashCount == 0) {
					// turn off before using
					
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					try {
						mCamera.setParameters(parameters);
						mCamera.startPreview();
					} catch (Exception e) {
						EPLog.e(TAG, "Exception in startPreview", e);
					}
				}
				
				String flashMode = parameters.getFlashMode();
				// If the mode is already torch, the camera is left as it is.
				if( !Parameters.FLASH_MODE_TORCH.equals(flashMode) ) {
					
					if (supportedFlashModes.contains(Parameters.FLASH_MODE_TORCH) ) {
						parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
						try {
							mCamera.setParameters(parameters);
						} catch (Exception e) {
							EPLog.e(TAG, "Exception in setParameters", e);
						}
					} else {
						// Fallback when torch is missing. The autofocus callback sets flashCount
						// to 1, so a later turnOnFlash skips the off-and-preview step until
						// turnOffFlash resets it.
						parameters.setFlashMode(Parameters.FLASH_MODE_ON);
						try {
							mCamera.setParameters(parameters);
							mCamera.autoFocus(new Camera.AutoFocusCallback() {
								
								@Override
								public void onAutoFocus(boolean success, Camera camera) {
									flashCount = 1;
								}
							});
						} catch (Exception e) {
							EPLog.e(TAG, "Exception in autofocus", e);
						}
					}
				}
			}
		}
	}

	@Override
	@TargetApi(5)
	synchronized void turnOffFlash() {

		EPLog.i(TAG, "turnOffFlash with nestedFlashes " + String.valueOf(nestedFlashes));
		// For example, 1 drops to 0 and the LED is switched off. 0 drops to -1, is clamped back to
		// 0, and the method returns.
		nestedFlashes--;
		
		if (nestedFlashes < 0) {
			nestedFlashes = 0;
			return;
		} else if( nestedFlashes > 0) {
			return;
		}
		EPLog.i(TAG, "      nestedFlashes " + String.valueOf(nestedFlashes));
		

		if( manuName.contains("motorola") ) {
			try {
				DroidLED flash = new DroidLED();
				flash.enable(false);
			} catch (Exception e) {
				EPLog.e(TAG, "Exception in turnOffFlash", e);
			}
		} else {
			if (mCamera != null) {
	
				// Reset so the next turnOnFlash repeats the preview preparation on the newly
				// opened camera.
				flashCount = 0;
				try {
					Parameters parameters = mCamera.getParameters();
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);
				} catch (Exception e) {
					EPLog.e(TAG, "Exception in turnOffFlash", e);
				} finally {
					EPLog.i(TAG, "Releasing camera");
	
					mCamera.release();
					mCamera = null;
				}
			}
		}
	}
	
	/**
	 * Finds the system service registered as "hardware" by reflection and calls its flashlight
	 * getter and setter.
	 */
	class DroidLED {
		  private Object svc = null;
		  private Method getFlashlightEnabled = null;
		  private Method setFlashlightEnabled = null;

		  public DroidLED() throws Exception {
		    try {
		      Class<?> smClass = Class.forName("android.os.ServiceManager");
		      Method getServiceMethod = smClass.getMethod("getService", String.class);
		      Object hwBinder = getServiceMethod.invoke(null, "hardware");
		      Class<?> ihwsClass = Class.forName("android.os.IHardwareService$Stub");
		      Method asInterfaceMethod = ihwsClass.getMethod("asInterface", IBinder.class);
		      svc = asInterfaceMethod.invoke(null, (IBinder)hwBinder);
		      Class<?> hwsClass = svc.getClass();
		      getFlashlightEnabled = hwsClass.getMethod("getFlashlightEnabled");
		      setFlashlightEnabled = hwsClass.getMethod("setFlashlightEnabled", Boolean.TYPE);
		    } catch (Exception e) {
		      // Any reflective failure becomes this one generic exception, and the original cause
		      // is not kept.
		      throw new Exception("LED could not be initialized");
		    }
		  }

		  public boolean isEnabled() {
		    boolean flashlightEnabled = false;
		    try {
		      Object retval = getFlashlightEnabled.invoke(svc);
		      // Compares the boxed result with true. Any failure during the call leaves the result
		      // false.
		      flashlightEnabled = (retval.equals(true));
		    } catch (Exception e) {
		    }
		    return flashlightEnabled;
		  }

		  public void enable(boolean newMode) {
		    try {
		      // Errors are swallowed, so the caller cannot tell whether the LED changed.
		      setFlashlightEnabled.invoke(svc, newMode);
		    } catch (Exception e) {
		    }
		  }
	}
}
