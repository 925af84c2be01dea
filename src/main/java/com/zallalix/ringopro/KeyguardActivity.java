/*
 * Lets a subclass activity suspend the lock screen and later run a button action once the keyguard
 * has been dealt with. UnlockKeyguard disables the keyguard and keeps the lock in mKeyguardLock.
 * exitKeyguard, onKeyguardExitResult and cleanUpKeyguard then re-enable or drop that lock and
 * clear the field. So a non-null field means this activity currently holds the keyguard disabled.
 * Subclasses override doButtonAction, which is empty here.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.app.KeyguardManager;

public class KeyguardActivity extends Activity implements KeyguardManager.OnKeyguardExitResult {

    KeyguardManager.KeyguardLock mKeyguardLock;

    protected void UnlockKeyguard() {
        // A second call reuses the held lock instead of creating another one.
        if (mKeyguardLock != null) {
            // we already got one
            EPLog.i("UnlockKeyguard", "already unlocked");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            // A lock is taken only while the keyguard is showing. Otherwise the field stays null,
            // and exitKeyguard later runs the action directly.
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                mKeyguardLock = keyguardManager.newKeyguardLock("com.zallalix.ringopro.KeyguardActivity");
                // turn off the keyguard
                EPLog.i("UnlockKeyguard", "calling disableKeyguard");
                mKeyguardLock.disableKeyguard();
            } else {
                EPLog.i("UnlockKeyguard", "not in restricted mode");
                mKeyguardLock = null;
            }
        }
    }

    protected void exitKeyguard(boolean needsUnlock) {
        if (mKeyguardLock != null) {
            // we have a keyguard lock
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            if (keyguardManager.inKeyguardRestrictedInputMode() ) {
                // With needsUnlock the lock stays held here and is released in
                // onKeyguardExitResult once the system reports the outcome.
                if (needsUnlock) {
                    EPLog.i("exitKeyguard", "exitKeyguardSecurely");
                    // the result arrives later in onKeyguardExitResult()
                    keyguardManager.exitKeyguardSecurely(this);
                } else {
                    // The keyguard is restored and the field cleared before the action runs, so
                    // the action sees no held lock.
                    mKeyguardLock.reenableKeyguard();
                    mKeyguardLock = null;
                    doButtonAction();
                }
            } else {
                // keyguard went away in the meantime
                EPLog.i("exitKeyguard", "keyguard gone away - doing button action");
                mKeyguardLock = null;
                doButtonAction();
            }
        } else {
            // no keyguard to worry about
            EPLog.i("exitKeyguard", "Never got keyguard - doing button action");
            doButtonAction();
        }
    }

    @Override
    public void onKeyguardExitResult(boolean securelyExited) {
        if (mKeyguardLock != null) {
            // we have a keyguard lock
            mKeyguardLock.reenableKeyguard();
        }
        // Cleared on both outcomes, so a later UnlockKeyguard creates a fresh lock.
        mKeyguardLock = null;

        if (securelyExited) {
            // User dismissed the keyguard
            EPLog.i("onKeyguardExitResult", "User dismissed keyguard, doing button action");
            doButtonAction();
        } else {
            // User did not dismiss the keyguard
            EPLog.i("onKeyguardExitResult", "User didn't dismiss keyguard, doing nothing");
        }
    }

    protected void cleanUpKeyguard() {
        // Calls after the first do nothing, because the field is cleared below.
        if (mKeyguardLock != null) {
            EPLog.i("cleanUpKeyguard", "reenabling keyguard");
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

    protected void doButtonAction() {
        // does nothing
        // should be overridden if we need this functionality.
    }
}
