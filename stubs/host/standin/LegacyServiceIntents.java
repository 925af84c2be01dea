/*
 * Host stand-in: Android's own handling of implicit service intents. A phone refuses them only from
 * apps that target Lollipop or later, and otherwise starts the service whose intent filter matches;
 * Robolectric refuses them always. Ringo targets SDK 19, so they are resolved as on such a phone.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package standin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		return super.startService(resolved(service));
	}

	@Implementation
	@Override
	protected boolean stopService(Intent service) {
		return super.stopService(resolved(service));
	}

	static Intent resolved(Intent service) {
		if (service.getComponent() == null && service.getPackage() == null
				&& RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
			if (info != null) {
				return new Intent(service).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
		}
		return service;
	}
}
