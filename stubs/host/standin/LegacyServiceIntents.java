/*
 * Host stand-in: Android's own rule for implicit service intents. A phone refuses them only from apps
 * that target Lollipop or later (ContextImpl.validateServiceIntent); Robolectric refuses them always.
 * Ringo targets SDK 19, where they are valid, so they are let through as on such a phone.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package standin;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
