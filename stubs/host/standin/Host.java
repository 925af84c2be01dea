// Stands in for the Android host's start of the app's process: the system's providers that Robolectric
// lacks (contacts, media store, SMS/MMS), and the app's own providers created at the process's start.
package standin;

import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.zallalix.ringopro.FriendSettingsProvider;
import com.zallalix.ringopro.MediaUsageProvider;
import com.zallalix.ringopro.RecentTonesProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Host {
	// call from a test's @Before
	public static void install() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(SmsMmsStandIn.class, "sms;mms");
		Robolectric.setupContentProvider(FriendSettingsProvider.class, "com.zallalix.ringopro.FriendSettingsProvider");
		Robolectric.setupContentProvider(RecentTonesProvider.class, "com.zallalix.ringopro.RecentTonesProvider");
		Robolectric.setupContentProvider(MediaUsageProvider.class, MediaUsageProvider.AUTHORITY);
	}

	// Robolectric's media player prepares only the data sources it is told of: a file path, or a uri's
	// string as the app hands it to MediaPlayer or Ringtone (a one-second sound)
	public static void playable(String dataSource) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dataSource), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
}
