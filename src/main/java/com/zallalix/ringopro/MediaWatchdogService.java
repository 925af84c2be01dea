/*
 * An Android started service keeps a table of tone usages (default ringtone, default SMS tone, and
 * each contact's ring and SMS tone) in step with the platform media store. Each start command
 * registers an audio media observer, a contacts observer and a receiver for deferred changes, then
 * acts on its action: the initialise action fills the usage table once on a background thread, and
 * the test action runs a check. Media changes all go through handleMediaChange, which waits out a
 * 2 second quiet period and then runs at most one worker thread at a time. Changes that arrive
 * while the worker runs set a flag, and the worker re-triggers the check by broadcast when it
 * finishes. The worker checks each usage row against the media store, repairs the usage and the
 * setting behind it, and tallies the outcomes in shared counters that end up in a status
 * preference.
 */
package com.zallalix.ringopro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clients do not bind to the service. It is driven only by start intents and by the observers and
 * receiver that those start commands register.
 */
public class MediaWatchdogService extends Service {
	/**
	 * A single observer watches both the internal and the external audio URIs. It is null while
	 * unregistered, which lets registerObserver run on every start without registering twice.
	 */
	ContentObserver mObserver;
	/**
	 * Debounce timer. Each handleMediaChange call that arrives while no worker runs cancels and
	 * replaces it.
	 */
	Timer mMediaChangeTimer;
	/**
	 * Non-null only while doMediaChangeWork runs. It is set and cleared while the service lock is
	 * held, and handleMediaChange and the timer task check it under that same lock.
	 */
	volatile Thread mMediaChangeWorkerThread = null;
	/**
	 * The init thread clears this itself when it finishes, whether it succeeded or failed.
	 */
	Thread mInitialiseUsageTableThread = null;
	/**
	 * The scan loop reads this after each row, and the worker's tail reads it before
	 * re-broadcasting. startMediaChangeWorkerThread resets it to false before each run.
	 */
	volatile boolean mStopWork = false;
	/**
	 * Maps an old media URI to its resolved new one. checkUsage reads it before any lookup, and
	 * doMediaChangeWork clears it at the start of each scan.
	 */
	Map<String, String> mChangeCache = new HashMap<String, String>();
	BroadcastReceiver mHandleDeferredMediaChangeBroadcastRx = null;
	/**
	 * The same action string is used by the worker to send the deferred broadcast and by the
	 * receiver's filter to catch it.
	 */
	public static final String HANDLE_DEFERRED_MEDIA_CHANGE = "handle_deferred_media_change";

	/**
	 * Only records when contacts last changed. It does not start a media scan.
	 */
	ContactsContentObserver mContactsContentObserver;
	
	IntentFilter mHandleDeferredMediaChangeBroadcastIntentFilter = null;
    
	static final String TAG = "MediaWatchdogService";
	/**
	 * These per-scan counters are reset at the start of each scan. checkUsage adds to them as it
	 * classifies each row.
	 */
	int mMissingInternalUsages = 0;
	int mMissingExternalUsages = 0;
	int mUnchangedUsages  = 0; 
	int mChangedUsages = 0;
	int mUnmatchedNoSD = 0;
	int mUnmatchedNotMissing = 0;
	int mFileExistsNoMediaMatch = 0;
	
	/**
	 * Outcome counters that the update methods add to, one for each usage they act on.
	 */
	int mUpdatedUsages = 0;
	int mObsoleteUsages = 0;
	int mRemovedUsages = 0;
	
	/**
	 * Set when a change arrives while a worker is running. The worker consumes it under the
	 * service lock once its scan is done.
	 */
	private volatile boolean mHandleChangesOutstanding = false;

	/**
	 * Sends the TEST action, which runs a debounced check. Nothing happens if the watchdog is
	 * disabled.
	 */
	public static void startTest(Context context) {
		if (Utils.enableMediaWatchdog()) {
			Intent i = new Intent();
			i.setClass(context, MediaWatchdogService.class);
			i.setAction("com.zallalix.ringopro.TEST_MEDIA_WATCHDOG");
			context.startService(i);
		}
	}

	/**
	 * Sends the INITIALISE action. The service fills the usage table only if that has never
	 * completed before.
	 */
	public static void startInitialise(Context context) {
		if (Utils.enableMediaWatchdog()) {
			Intent i = new Intent();
			i.setClass(context, MediaWatchdogService.class);
			i.setAction("com.zallalix.ringopro.INITIALISE_MEDIA_WATCHDOG");
			context.startService(i);
		}
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means the service cannot be bound.
		return null;
	}
	   
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// The older platform entry point feeds the same handler as onStartCommand.
		handleStartCommand(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStartCommand(intent, startId);
		// START_STICKY asks the system to restart the service after it is killed, possibly with a
		// null intent. handleStartCommand tolerates a null intent.
		return START_STICKY;
	}

	private void handleStartCommand(Intent intent, int startId) {
		if (Utils.enableMediaWatchdog()) {
			EPLog.setLogFilePath(this);
			Log.d(TAG, "handleStartCommand: "+String.valueOf(startId));
			// Each register method checks its own field for null first, so repeated start commands
			// leave one registration of each.
			registerObserver();
			registerContactsObserver();
			registerDeferredMediaChangReceiver();
			if (intent != null) {
				if (intent.getAction() != null) {
					if (intent.getAction().equals("com.zallalix.ringopro.INITIALISE_MEDIA_WATCHDOG")) {
						// A stored value of 0 means initialisation has never completed. The init
						// thread stores the current time only when it succeeds, so a failed run is
						// retried on the next INITIALISE start.
						boolean initialisation = Prefs.getInitialiseMediaUsagePref(this) == 0;
						if (initialisation) {							
							initialiseUsageTable();
						}
					}
					if (intent.getAction().equals("com.zallalix.ringopro.TEST_MEDIA_WATCHDOG")) {
						EPLog.i(TAG, "handling TEST_MEDIA_WATCHDOG");			
						// The test action goes through the same debounce as a real media change,
						// so the scan starts about 2 seconds later.
						handleMediaChange();
					}
				}
			}
		}
	}
	

	private void registerDeferredMediaChangReceiver() {
		if (mHandleDeferredMediaChangeBroadcastRx == null) {
			// onReceive runs on the main thread. handleMediaChange only schedules a timer there,
			// so the call is cheap.
			mHandleDeferredMediaChangeBroadcastRx = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent i) {
					EPLog.i(TAG, "mHandleDeferredMediaChangeBroadcastRx - handling deferred media change broadcast");
					handleMediaChange();
				}
			};

			mHandleDeferredMediaChangeBroadcastIntentFilter = new IntentFilter();
			mHandleDeferredMediaChangeBroadcastIntentFilter.addAction(
					HANDLE_DEFERRED_MEDIA_CHANGE);
			registerReceiver(mHandleDeferredMediaChangeBroadcastRx, 
					mHandleDeferredMediaChangeBroadcastIntentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Event sources are removed first so that no new handleMediaChange call can schedule a
		// timer after it has been cancelled. Running threads are interrupted but not waited for.
		unregisterContactsObserver();
		unregisterObserver();
		if (mHandleDeferredMediaChangeBroadcastRx != null) {
			unregisterReceiver(mHandleDeferredMediaChangeBroadcastRx);
			mHandleDeferredMediaChangeBroadcastRx = null;
		}
		if (mMediaChangeTimer != null) {
			mMediaChangeTimer.cancel();
			mMediaChangeTimer = null;
		}
		stopMediaChangeWorkerThread();
		stopInitialiseUsageTableThread();
		super.onDestroy();
	}

	private void registerObserver() {
		if (mObserver == null) {
			Uri uriExternal = Uri.parse("content://media/external/audio/media"); 
			Uri uriInternal = Uri.parse("content://media/internal/audio/media");
			mObserver = new ContentObserver(null) {
				@Override 
				public void onChange(boolean selfChange) { 
					// don't do the work in onChange() because it seems to be called on 
					// the ui thread
					//
					// if database changes are happening lots of onChange() entries are fired
					handleMediaChange();  
				}
			};
			
			// Passing true also reports changes to descendant URIs, such as single audio rows, not
			// just the collection URI.
			getContentResolver().registerContentObserver(uriExternal, true, mObserver);
			getContentResolver().registerContentObserver(uriInternal, true, mObserver);
		}		
	}
	
	private void registerContactsObserver() {
		if (mContactsContentObserver == null) {
			mContactsContentObserver = new ContactsContentObserver();
			// Watches the platform contacts URI and its descendants.
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsContentObserver);
		}
	}
	
	private void unregisterContactsObserver() {
		if (mContactsContentObserver != null) {
			getContentResolver().unregisterContentObserver(mContactsContentObserver);
			mContactsContentObserver = null;
		}
	}

	private void unregisterObserver() {
		if (mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}
	
	
	

	
	private void initialiseUsageTable() {
		EPLog.i(TAG, "initialiseUsageTable() - about to initialse");
		// The steps run in order: probe storage directories, then record the default ringtone and
		// SMS tone, then each contact's ringtone, then each friend's SMS tone. The table is
		// counted only after all of them.
		mInitialiseUsageTableThread = new Thread() {
			public void run() {
				try {
					EPLog.i(TAG, "initialiseUsageTableThread is running");
					Utils.getStorageDirectories(MediaWatchdogService.this);
					initialiseDefaultUsages();				
					initialiseFriendRingtoneUsages();
					initialiseFriendSmstoneUsages();
					// The count stays -1 if the query returns no cursor, and the status string
					// shows it that way.
					int count = -1;
					Cursor cursor = getContentResolver().query(MediaUsageTable.getInstance()
							.getContentUri(), null, null, null, null);
					if (cursor != null) {
						count = cursor.getCount();
						cursor.close();
					}
					String status = String.format("Initialise usage table - now have %d usages", count);
					Prefs.setMediaWatchdogStatus(MediaWatchdogService.this, null, status);
					EPLog.i(TAG, status);
					// The status string itself is sent as the FlurryAgent event name.
					FlurryAgent.onEvent(status, null);
					// Storing a non-zero timestamp makes the check in handleStartCommand skip
					// initialisation on later starts.
					Prefs.setInitialiseMediaUsagePref(MediaWatchdogService.this, System.currentTimeMillis());
					EPLog.i(TAG, "Initialise usage table thread done");
				} catch (Exception e) {
					EPLog.e(TAG, "Exception in Initialise usage table thread", e);
				}
				mInitialiseUsageTableThread = null;
				EPLog.i(TAG, "initialiseUsageTable() - finished initialse");
			}
		};
		mInitialiseUsageTableThread.start();
	}
	

	
	

	
	
	
	// called from onChange() 
	private synchronized void handleMediaChange() {
		// This runs synchronized on the service. Example: onChange fires at 0, 0.5 and 1.0 s with
		// no worker running; each call cancels the previous timer and schedules a new one, so one
		// worker starts at about 3.0 s. If a change arrives while a worker is running, only the
		// flag is set.
		if (mMediaChangeWorkerThread == null) {
			if (mMediaChangeTimer != null) {
				mMediaChangeTimer.cancel();
				mMediaChangeTimer = null;
			}
			// The timer thread runs separately from the caller, so the task checks for a worker
			// again under the same lock. startMediaChangeWorkerThread is only called from here,
			// and only with that lock held.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (MediaWatchdogService.this) {
						if (mMediaChangeWorkerThread == null) {
							EPLog.i(TAG, "handleMediaChange timer expired - starting worker thread");
							startMediaChangeWorkerThread();
						} else {
							EPLog.i(TAG, "handleMediaChange timer expired - NOT starting worker thread - already got one");
						}
					}
				}
			};
			// A cancelled Timer cannot be reused, so a new one is created for each reschedule.
			mMediaChangeTimer = new Timer();
			// give onChange() a chance to quieten down
			mMediaChangeTimer.schedule(timerTask, 2000);  
		} else {
			mHandleChangesOutstanding = true;
			EPLog.i(TAG, "handleMediaChange - deferring");
		}
	}

	
	
	

	private void startMediaChangeWorkerThread() {
		EPLog.i(TAG, "startMediaChangeWorkerThread() - about to start");
		// This assignment happens while the timer task holds the service lock. Any
		// handleMediaChange that follows therefore sees a worker and defers.
		mMediaChangeWorkerThread = new Thread() {
			public void run() {
				try {
					doMediaChangeWork();
				} catch (Exception e) {
					// Exceptions are caught so that the tail below always runs. Without this the
					// worker field would never be cleared, and every later change would only be
					// deferred.
					EPLog.e(TAG, "Exception in doWork", e);
				}
				// The field is cleared and the flag checked under the same lock as
				// handleMediaChange. A change arriving right at the end either sees no worker and
				// schedules a timer, or sets the flag before it is checked here.
				synchronized (MediaWatchdogService.this) {
					mMediaChangeWorkerThread = null;
					if (mHandleChangesOutstanding && !mStopWork) {
						EPLog.i(TAG, "MediaChangeWorkerThread() - sending broadcast to handle deferred media change");
						mHandleChangesOutstanding = false;
						Intent intent  = new Intent();
						intent.setAction(HANDLE_DEFERRED_MEDIA_CHANGE);
						// The broadcast reaches the receiver registered in
						// registerDeferredMediaChangReceiver. That receiver calls
						// handleMediaChange, which starts a fresh 2 second wait before the next
						// scan.
						sendBroadcast(intent);
					}
				}
				EPLog.i(TAG, "MediaChangeWorkerThread() - completed");
			}
		};
		// Resetting the flag before start stops an earlier stop request from ending the new scan
		// after its first row.
		mStopWork = false;
		mMediaChangeWorkerThread.start();
	}

	
	
	
	private void stopMediaChangeWorkerThread() {
		if (mMediaChangeWorkerThread != null) {
			mStopWork = true;
			// The scan ends after the row it is working on. Because of the flag, the finished
			// worker also does not broadcast a deferred change.
			mMediaChangeWorkerThread.interrupt();
		}		
	}

	
	

	
	
	private void stopInitialiseUsageTableThread() {
		if (mInitialiseUsageTableThread != null) {
			// Only interrupts the thread. The init thread reads no stop flag.
			mInitialiseUsageTableThread.interrupt();
		}		
	}

	
	/**
	 * Checks every stored usage against the media store while the SD card is available.
	 * Usages whose file is missing are set to the default, usages whose media uri
	 * changed are updated to the new uri, and usages on an unmounted SD card or
	 * whose file exists without a media store match are left alone for now.
	 * A summary status is stored and logged.
	 */
	private void doMediaChangeWork() {
		EPLog.i(TAG, "doMediaChangeWork() - starting");
		Utils.logMountedVolumes(this);
		// With the SD card unavailable, no rows are checked and the counters keep their previous
		// values. Only a status is written.
		if (!ToneImporter.isSDCardAvailable(this)) {
			String status = "Handled media change - SD card unavailable, skipping";
			Prefs.setMediaWatchdogStatus(this, null, status);
			EPLog.i(TAG, status);

		} else {
			EPLog.i(TAG, "doMediaChangeWork() - SD card available (we think) so checking usages");
			// State from the previous scan is cleared so the summary describes this scan alone.
			mChangeCache.clear();
			mMissingInternalUsages = 0;
			mMissingExternalUsages = 0;
			mUnchangedUsages = 0;
			mChangedUsages  = 0;
			mUnmatchedNoSD = 0;
			mUnmatchedNotMissing = 0;
			mFileExistsNoMediaMatch = 0;
			mUpdatedUsages = 0;
			mObsoleteUsages = 0;
			mRemovedUsages = 0;

			Uri mediaUsageTableUri = MediaUsageTable.getInstance().getContentUri();
			Cursor cursor = getContentResolver().query(mediaUsageTableUri, null, null, null, null);
			if (cursor != null) {
				EPLog.i(TAG, "doMediaChangeWork() - got the cursor");
				// Column indices are looked up once per scan and passed to checkUsage for each
				// row.
				int typeIdx = cursor.getColumnIndex("type");
				int usageUriIdx = cursor.getColumnIndex("usage_uri");
				int mediaUriIdx = cursor.getColumnIndex("media_uri");
				int fileUriIdx = cursor.getColumnIndex("file_uri");
				try {
					// An empty table checks no rows. All counters stay zero, and the status
					// reports every usage unchanged.
					if (cursor.moveToFirst()) {
						EPLog.i(TAG, "doMediaChangeWork() - non empty cursor");
						do {
							// The do-while checks mStopWork only after a row is handled, so the
							// first row is always checked.
							checkUsage(cursor, typeIdx, usageUriIdx, mediaUriIdx, fileUriIdx);
						} while (cursor.moveToNext() && !mStopWork);
					}
				} finally {
					cursor.close();
				}
			}
			String status;
			// mFileExistsNoMediaMatch is not in this condition. Example: a scan where two rows
			// exist on disk without a media match, and everything else is unchanged, reports all
			// usages unchanged.
			if (mChangedUsages > 0 || mMissingInternalUsages > 0 || mMissingExternalUsages > 0
					|| mUnmatchedNoSD > 0  || mUnmatchedNotMissing > 0  ) {		
				status = String.format(
						"Handled media change - usages: " +
						"Unchanged %d, " +
						"missing int/ext %d/%d, " +
						"changed %d " +
						"UnmatchedNoSD %d " +
						"ExistsNoMediaMatch %s " +
						"UnmatchedNotMissing %d " +
						"(updated %d, obsolete %d, removed %d)",
						mUnchangedUsages, mMissingInternalUsages, mMissingExternalUsages, mChangedUsages  , 
						mUnmatchedNoSD, mFileExistsNoMediaMatch, mUnmatchedNotMissing, 
						mUpdatedUsages, mObsoleteUsages, mRemovedUsages);
				// The summary is passed as the first argument too, whereas the all-unchanged case
				// passes null there.
				Prefs.setMediaWatchdogStatus(this, status, status);
			} else {
				status = "Handled media change - all usages unchanged";
				Prefs.setMediaWatchdogStatus(this, null, status);
			}
			EPLog.i(TAG, status);
			FlurryAgent.onEvent(status, null);
			EPLog.i(TAG, "doWork - finished scan");
		}
	}

	private void checkUsage(Cursor cursor, 
			int typeIdx, int usageUriIdx, int mediaUriIdx, int fileUriIdx) {
		
		String oldMediaUri = cursor.getString(mediaUriIdx);
		// The string "null", not a Java null, marks a usage whose file is missing. The code
		// compares it with equals, below.
		String newMediaUri = "null";
		// On a cache hit, the filesystem and media store lookups for this row are skipped.
		final String cacheResult = mChangeCache.get(oldMediaUri);		
		String fileUri = cursor.getString(fileUriIdx);
		EPLog.d(TAG, String.format("checking uri - file %s - %s", oldMediaUri, fileUri));
		if (cacheResult != null) {
			newMediaUri = cacheResult;
			EPLog.i(TAG, "doMediaChangeWork() - this one is in the cache");
		} else {
			EPLog.i(TAG, "doMediaChangeWork() - not in the cache, see if we can find it");

			Uri newUriU;
			// Whether a usage is internal or external depends only on its file URI.
			if (Utils.fileUriIsInternal(fileUri)) {

				if (Utils.canonicalFileExists(fileUri)) {
					newUriU = Utils.getContentUriForFileUri(this, Uri.parse(fileUri), 
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
					// An internal file on disk with no internal media row is handled as missing
					// and reset to a default. The external case further down leaves the usage
					// unchanged instead.
					if (newUriU == null) {
						// file exists but is not in the database 
						EPLog.i(TAG, "doMediaChangeWork() - internal file exists but not matching it in the media database, treat it as missing");
						mMissingInternalUsages++;
						// will become null which means missing
					} else {					
						newMediaUri = newUriU.toString();
					}
				} else {
					EPLog.i(TAG, "doMediaChangeWork() - internal file is missing");
					mMissingInternalUsages++;
					// will become null which means missing
				}
			} else {
				// external 
                if (!Utils.isSDCardContainingFileMounted(this, fileUri)) {
                	// The file's card is not mounted, so the usage is counted but left alone.
                	// Removing a card therefore does not reset its tones to a default.
                	EPLog.d(TAG, "doMediaChangeWork() - checking external file but its sd card is not mounted, so leave unchanged for now");
                	mUnmatchedNoSD++;
                	return;
                }               
				// The card is mounted, so a missing file here means the file is really gone.
				if (Utils.canonicalFileExists(fileUri)) {
					newUriU = Utils.getContentUriForFileUri(this, Uri.parse(fileUri),
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					if (newUriU == null) {
						// file exists but not matching it in the  database,
						//  we think the disk really has it as it returned true for the file exists,
						// so this is probably a revision to the database that is in play,
						// leave it alone for now and find it next time
						EPLog.i(TAG, "doMediaChangeWork() - external file exists but not matching it in the media database, probably database is in flux, leavi it for now");
						mFileExistsNoMediaMatch++;
						// Returning here leaves the usage untouched for a later scan.
						return;
					} else {
						newMediaUri = newUriU.toString();
					}
				} else {
					EPLog.i(TAG, "doMediaChangeWork() - external file is missing");
					mMissingExternalUsages++;
					// will become null which means missing
				}
			}
		}

		// Example: an external file that was deleted from a mounted card leaves the "null" marker,
		// and the usage is reset to a default. A file found with a different media URI goes to the
		// last branch.
		if (newMediaUri.equals("null")) {
			EPLog.d(TAG, "doMediaChangeWork() - file is missing, setting usage to default");
			// The type and usage URI are read only in the branches that change something.
			int type = cursor.getInt(typeIdx);
			String usageUri = cursor.getString(usageUriIdx);
			fixupForMissingUri(type, usageUri, oldMediaUri);
		} else if (newMediaUri.equals(oldMediaUri)) {
			// The usage's media URI is still current, so nothing is written.
			mUnchangedUsages++;
			EPLog.i(TAG, "doMediaChangeWork() - no change, still uses Media URI: "  + newMediaUri);
		} else {
			EPLog.i(TAG, "doMediaChangeWork() - updating usage as Media URI changed from "
					+ oldMediaUri + " to " + newMediaUri);
			int type = cursor.getInt(typeIdx);
			String usageUri = cursor.getString(usageUriIdx);
			// The counter goes up before the update, so a usage whose type matches no case is
			// still counted as changed.
			mChangedUsages++;
			updateUsageToNewMediaUri(type, usageUri, oldMediaUri, newMediaUri);
		} 		
	}

	/**
	 * This classifies a usage in the same way but reads the column indices on every call. It
	 * resolves through Utils.oldgetContentUriForFileUri first and checks mount state only when
	 * there is no match. An unmatched internal file, or an unmatched external file on a mounted
	 * card, is handled as missing without checking whether it exists.
	 */
	private void oldCheckUsage(Cursor cursor) {
		int typeIdx = cursor.getColumnIndex("type");
		int usageUriIdx = cursor.getColumnIndex("usage_uri");
		int mediaUriIdx = cursor.getColumnIndex("media_uri");
		int fileUriIdx = cursor.getColumnIndex("file_uri");
		String oldMediaUri = cursor.getString(mediaUriIdx);
		String newMediaUri;
		final String cacheResult = mChangeCache.get(oldMediaUri);		
		String fileUri = cursor.getString(fileUriIdx);
		EPLog.d(TAG, String.format("checking uri - file %s - %s", oldMediaUri, fileUri));
		if (cacheResult != null) {
			newMediaUri = cacheResult;
			EPLog.i(TAG, "doMediaChangeWork() - this one is in the cache");
		} else {
			EPLog.i(TAG, "doMediaChangeWork() - not in the cache, see if we can find it");
			Uri newUriU = Utils.oldgetContentUriForFileUri(this, Uri.parse(fileUri));
			if (newUriU == null) {
				if (!Utils.fileUriIsInternal(fileUri)) {
                    if (!Utils.isSDCardContainingFileMounted(this, fileUri)) {
                    	EPLog.d(TAG, "continuing after unmatched usage, no SD");
                    	mUnmatchedNoSD++;
                    	return;
                    } 
					EPLog.i(TAG, "doMediaChangeWork() - sd card present, but file open failed, we think it really is missing");
					mMissingExternalUsages++;
				} else {
					EPLog.i(TAG, "doMediaChangeWork() - it was an internal file so it really must be missing");
					mMissingInternalUsages++;
				}
				// This sets the same "null" marker that the branch below tests for.
				newMediaUri = "null";
			} else {
				newMediaUri = newUriU.toString();
			}
		}
		if (newMediaUri.equals("null")) {
			EPLog.d(TAG, "handling missing file");
			int type = cursor.getInt(typeIdx);
			String usageUri = cursor.getString(usageUriIdx);
			fixupForMissingUri(type, usageUri, oldMediaUri);
		} else if (newMediaUri.equals(oldMediaUri)) {
			mUnchangedUsages++;
			EPLog.i(TAG, "Media URI unchanged: "  + newMediaUri);
		} else {
			EPLog.i(TAG, "Media URI changed from " + oldMediaUri + " to " + newMediaUri);
			int type = cursor.getInt(typeIdx);
			String usageUri = cursor.getString(usageUriIdx);
			mChangedUsages++;
			updateUsageToNewMediaUri(type, usageUri, oldMediaUri, newMediaUri);
		} 		
	}

	/**
	 * Passing null as the new URI makes each update method fall back to a default or remove the
	 * usage. Types other than these four do nothing.
	 */
	private void fixupForMissingUri(int type, String usageUri, String oldMediaUri) {
		EPLog.i(TAG, "fixupForMissingUri " +  MediaUsageTable.mTypeName[type] + " usage at + " + usageUri + " from " + oldMediaUri);
		switch (type) {
		case MediaUsageTable.TYPE_DEFAULT_RINGTONE:
			updateDefaultRingtone(usageUri, oldMediaUri, null);
			break;
		case MediaUsageTable.TYPE_DEFAULT_SMS_TONE:
			updateDefaultSmstone(usageUri, oldMediaUri, null);
			break;
		case MediaUsageTable.TYPE_FRIEND_RING_TONE:
			updateFriendRingTone(usageUri, oldMediaUri, null);
			break;
		case MediaUsageTable.TYPE_FRIEND_SMS_TONE:
			updateFriendSmstone(usageUri, oldMediaUri, null);
			break;
		}
	}
	
	/**
	 * Uses the same per-type dispatch as fixupForMissingUri, but with a resolved new URI.
	 */
	private void updateUsageToNewMediaUri(int type, String usageUri, String oldMediaUri, String newMediaUri) {
		EPLog.i(TAG, "updateUsageToNewMediaUri " + 
				MediaUsageTable.mTypeName[type] + " usage at + " + usageUri + " from " + oldMediaUri + " to " + newMediaUri);
		switch (type) {
		case MediaUsageTable.TYPE_DEFAULT_RINGTONE:
			updateDefaultRingtone(usageUri, oldMediaUri, newMediaUri);
			break;
		case MediaUsageTable.TYPE_DEFAULT_SMS_TONE:
			updateDefaultSmstone(usageUri, oldMediaUri, newMediaUri);
			break;
		case MediaUsageTable.TYPE_FRIEND_RING_TONE:
			updateFriendRingTone(usageUri, oldMediaUri, newMediaUri);
			break;
		case MediaUsageTable.TYPE_FRIEND_SMS_TONE:
			updateFriendSmstone(usageUri, oldMediaUri, newMediaUri);
			break;
		}
	}
	
	
	/**
	 * The system default is changed only if it still equals the old media URI. If it now points
	 * elsewhere, the usage row is rewritten to match it. If it is null, the usage row is removed.
	 */
	private void updateDefaultRingtone(String usageUri, String oldMediaUri, String newMediaUri) {
		EPLog.i(TAG, "updateDefaultRingtone() into");
		Uri currentRingtoneUri = Utils.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
		if (currentRingtoneUri != null) {
			EPLog.i(TAG, "updateDefaultRingtone() non null default ringtone");
			if (currentRingtoneUri.toString().equals(oldMediaUri)) {
				EPLog.i(TAG, "updateDefaultRingtonce() current matches old");
				Uri defaultRingToneUri;
				if (newMediaUri != null) {
					EPLog.i(TAG, "updateDefaultRingtone() have new uri so setting it");
					defaultRingToneUri = Uri.parse(newMediaUri);
				} else {
					EPLog.i(TAG, "updateDefaultRingtone() have no uri so default it");
					// The new URI is null because the tone is missing. The fallback is a ringtone
					// that RingtoneManager reports as valid.
					defaultRingToneUri = RingtoneManager.getValidRingtoneUri(this);
				}
				setDefaultRingtone(defaultRingToneUri);
				// Other components are told the default ringtone changed, but only when the
				// default itself was rewritten.
				Intent intent = new Intent();
				intent.setAction("com.zallalix.ringopro.ringtonechange");
				sendBroadcast(intent);
				mUpdatedUsages++;
			} else {
				// make the usage match the existing default                 
				EPLog.i(TAG, "updateDefaultRingtonce() current does not matches, so make usage match the default");
				// The user changed the default after the usage was recorded. The stored usage is
				// out of date and is corrected without touching the default.
				Utils.setDefaultRingtoneUsage(this, currentRingtoneUri);				
				mObsoleteUsages++;
			}
		} else {
			// actual default is null, so remove ringtone usage
			EPLog.i(TAG, "updateDefaultRingtonce() current is null so remove the usage");
			MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_DEFAULT_RINGTONE, null);			
			mRemovedUsages++;
		}
	}

	private void updateDefaultSmstone(String usageUri, String oldMediaUri, String newMediaUri) {
		// The current SMS tone comes from the app's own preference, not from the system default.
		Uri currentSMStoneUri = Prefs.getSmsTonePref(this);
		if (currentSMStoneUri != null) {
			if (currentSMStoneUri.toString().equals(oldMediaUri)) {
				Uri defaultSMSToneUri;
				if (newMediaUri != null) {
					defaultSMSToneUri = Uri.parse(newMediaUri);
				} else {
					defaultSMSToneUri = RingtoneManager.getValidRingtoneUri(this);
				}
				// this will add new tone and mark it
				if (!Utils.toneMarkedAs(this, defaultSMSToneUri, "is_notification")) {
					Utils.markToneAs(this, defaultSMSToneUri, "is_notification");
				}
				RecentTonesProvider.addRecentTone(this, defaultSMSToneUri, 
						RingtoneManager.TYPE_NOTIFICATION);
				Prefs.setSmsTonePref(this, defaultSMSToneUri);
				// The usage stores the normalised URI string. It is written only after the
				// preference has been updated.
				String uriString = Utils.normaliseDefaultRingtoneUriString(defaultSMSToneUri);
				MediaUsageTable.putUsage(this, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, 
						null, uriString);
				Intent intent = new Intent();
				intent.setAction("com.zallalix.ringopro.smstonechange");
				sendBroadcast(intent);
				mUpdatedUsages++;
			} else {
				// make the usage match the existing default
				String uriString = Utils.normaliseDefaultRingtoneUriString(currentSMStoneUri);
				MediaUsageTable.putUsage(this, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null, uriString);
				mObsoleteUsages++;
			}
		} else {
			// Unlike the default ringtone case, removing this usage also sends the SMS tone change
			// broadcast.
			MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null);
			Intent intent = new Intent();
			intent.setAction("com.zallalix.ringopro.smstonechange");
			sendBroadcast(intent);
			mRemovedUsages++;
		}
	}

	private void updateFriendSmstone(String usageUri, String oldMediaUri, String newMediaUri) {
		// The wrapper is opened on the usage URI and closed at the end of every branch.
		FriendSettingsWrapper fsw = new FriendSettingsWrapper(this, Uri.parse(usageUri));
		if (!fsw.getIsValid()) {
			// If the friend settings are not valid, the row at the usage URI itself is deleted
			// through the content resolver.
			getContentResolver().delete(Uri.parse(usageUri), null, null);				     
		} else {
			// The raw tone URI is compared as a string against the usage's old media URI.
			String inUseUri = fsw.getRawToneUri();
			if (inUseUri != null) {
				if (inUseUri.equals(oldMediaUri)) {
					if (newMediaUri != null) {
						// this will add new tone and mark it
						if (!Utils.toneMarkedAs(this, Uri.parse(newMediaUri), "is_notification")) {
							Utils.markToneAs(this, Uri.parse(newMediaUri), "is_notification");
						}
						RecentTonesProvider.addRecentTone(this, Uri.parse(newMediaUri), 
								RingtoneManager.TYPE_NOTIFICATION);
						fsw.setToneUri(Uri.parse(newMediaUri));
						// The friend now uses the new URI, which has been marked as a notification
						// tone and added to recent tones.
						mUpdatedUsages++;
					} else {
						// make the usage match the existing default
						fsw.setToneUri(Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION));					
						// Missing tone: the friend is switched to the default notification URI,
						// and this counts as obsolete, not removed.
						mObsoleteUsages++;
					}
				} else {
					// make it match 
					MediaUsageTable.putUsage(this, MediaUsageTable.TYPE_FRIEND_SMS_TONE, usageUri, inUseUri);
					// The friend uses a different tone from the one recorded, so the usage row is
					// rewritten to that tone.
					mObsoleteUsages++;
				}
			} else { 
				// ringtone uri in use is null, so remove ringtone usage
				MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_FRIEND_SMS_TONE, usageUri);
				mRemovedUsages++;
			}
		}
		fsw.close();
	}

	/**
	 * Queries the contact at the usage URI. A missing contact, or an empty or null custom
	 * ringtone, removes the usage. A ringtone that matches the old URI is moved to the new URI, or
	 * cleared if there is none. A ringtone that does not match is saved as the usage.
	 */
	public void updateFriendRingTone(String usageUri, String oldMediaUri, String newMediaUri) {
		EPLog.i(TAG, "updateFriendRingTone() starting");
		String[] cols = {ContactAccessor.getInstance().People_ID, 
				ContactAccessor.getInstance().People_NAME, 
				ContactAccessor.getInstance().People_CUSTOM_RINGTONE, 
				ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL};
		Cursor personCursor = getContentResolver().query(Uri.parse(usageUri), cols, null, null, null);
		if (personCursor != null && personCursor.moveToFirst()) {
			// we assume the people table has no UNION select etc so the order will be predictable and the results 
			// can use getColumnIndex() directly
			int ringtoneColId = personCursor.getColumnIndex(ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
			String ringtoneUriString = personCursor.getString(ringtoneColId);
			int contactNameColId = personCursor.getColumnIndex(ContactAccessor.getInstance().People_NAME);
			String name = personCursor.getString(contactNameColId);
			EPLog.d(TAG, String.format("contact %s", name));
			EPLog.d(TAG, String.format("current ringtoneUri is %s", ringtoneUriString));
			EPLog.d(TAG, String.format("oldMediaUri is %s", oldMediaUri));
			EPLog.d(TAG, String.format("new mmedia uri is %s", newMediaUri));
			// An empty string is handled the same as null, meaning the contact has no custom
			// ringtone.
			if (ringtoneUriString != null && ringtoneUriString.length() > 0) {
				if (ringtoneUriString.equals(oldMediaUri)) {
					if (newMediaUri != null) {
						EPLog.d(TAG, "current ringtoneUri matches old media, updating usage to new media uri");
						ContentValues values = new ContentValues();
						// this will add new tone and mark it
						if (!Utils.toneMarkedAs(this, Uri.parse(newMediaUri), "is_ringtone")) {
							Utils.markToneAs(this, Uri.parse(newMediaUri), "is_ringtone");
						}
						RecentTonesProvider.addRecentTone(this, Uri.parse(newMediaUri), 
								RingtoneManager.TYPE_RINGTONE);
						values.put(ContactAccessor.getInstance().People_CUSTOM_RINGTONE, newMediaUri);
						// The new URI is written through ContactAccessor for the usage's contact.
						// After that the usage row is saved to match it.
						ContactAccessor.getInstance().doUpdateForRelatedContacts(this, Uri.parse(usageUri), values, null, null);
						FriendRingToneControls.saveUsage(this, Uri.parse(usageUri), Uri.parse(newMediaUri));
						mUpdatedUsages++;
					} else { 
						// media uri is null - make the contact use the default and remove the usage
						EPLog.d(TAG, "contact still using media that has now disappeared, fix everything up to use the default");
						ContentValues values = new ContentValues();
						// Clearing the custom ringtone leaves the contact on the default ringtone.
						// The usage is then removed, so later scans no longer track it.
						values.putNull(ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
						ContactAccessor.getInstance().doUpdateForRelatedContacts(this, Uri.parse(usageUri), values, null, null);
						MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_FRIEND_RING_TONE, usageUri);
						mObsoleteUsages++;
					}
				} else {
					// The contact's ringtone was changed elsewhere, so the usage is rewritten to
					// the contact's current value.
					FriendRingToneControls.saveUsage(this, Uri.parse(usageUri), Uri.parse(ringtoneUriString));
					EPLog.d(TAG, "current ringtoneUri does not match old media uri not matching updating usage to reflect current ringtone");
					mObsoleteUsages++;
				}
			} else { 
				// ringtone uri in use is null or blank, so remove ringtone usage
				EPLog.d(TAG, "ringtone now default or silent, kill existing usage");
				MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_FRIEND_RING_TONE, usageUri);
				mRemovedUsages++;
			}
		} else {
			MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_FRIEND_RING_TONE, usageUri);
			EPLog.d(TAG, "no contact found - killing the usage");
			mRemovedUsages++;
		}
		// The cursor is closed on every normal path where one was returned.
		if (personCursor != null) {
			personCursor.close();
		}
	}
	
	/**
	 * Records usages for the current default ringtone and sms tone.
	 * A tone that yields a file uri gets its usage stored, otherwise
	 * (including a null, ie silent, tone) the usage is removed.
	 */
	private void initialiseDefaultUsages() {
		// update media uri for default ringtone
		Uri currentRingtoneUri = Utils.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
		// A usage is recorded only when the content URI resolves to a file URI. A null default
		// (silent) falls through to removal.
		Uri fileUri = Utils.getFileUriForContentUri(this, currentRingtoneUri);
		if (fileUri != null) {
			Utils.setDefaultRingtoneUsage(this, currentRingtoneUri);
		} else {
			// TODO deal with the scenario where there is a ringtone usage but no match in media database 
			// (maybe the original tone disappeared)
			if (currentRingtoneUri != null) {
				EPLog.i(TAG, String.format("updateDefaultUsages - default ringtone uri %s does not yield file uri ", 
						currentRingtoneUri.toString()));
			} else {
				EPLog.i(TAG, String.format("updateDefaultUsages - default ringtone uri is null (ie silent)"));
			}
			MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_DEFAULT_RINGTONE, null);
		}

		// update media uri for default smstone
		Uri currentSMStoneUri = Prefs.getSmsTonePref(this);
		// fileUri still holds the ringtone's result. It is overwritten only when an SMS tone
		// exists, and the check below reads it only in that case.
		if (currentSMStoneUri != null) {
			fileUri = Utils.getFileUriForContentUri(this, currentSMStoneUri);
		}
		if (currentSMStoneUri != null) {
			if (fileUri != null) {
				if (!Utils.toneMarkedAs(this, currentSMStoneUri, "is_notification")) {
					Utils.markToneAs(this, currentSMStoneUri, "is_notification");
				}
				RecentTonesProvider.addRecentTone(this, currentSMStoneUri, 
						RingtoneManager.TYPE_NOTIFICATION);
				String uriString = Utils.normaliseDefaultRingtoneUriString(currentSMStoneUri);
				// This stores the same normalised URI string that updateDefaultSmstone writes, so
				// later scans compare like with like.
				MediaUsageTable.putUsage(this, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null, uriString);
			} else {
				// the current sms tone select has gone away - just remove the usage as per other branch
				// TODO handle restore usages from tombstones?
				EPLog.i(TAG, String.format("updateDefaultUsages - default sms uri %s does not yield file uri ", 
						currentSMStoneUri.toString()));
				MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null);
			}
		} else {
			// default stone is actually null, ie silent, also nuke the usage
			EPLog.i(TAG, String.format("updateDefaultUsages - default sms uri is null "));
			MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null);
		}
	}
	private void initialiseFriendRingtoneUsages() {
		// Only the id and custom ringtone columns are read for each contact.
		String CURSOR_COLS[] = new String[] {
				ContactAccessor.getInstance().People_ID, 
				ContactAccessor.getInstance().People_CUSTOM_RINGTONE
		};
		// nb when URL is for person cannot use ContentURIs (dont' think so anyway)
		Uri contactsUri = ContactAccessor.getInstance().Contacts_ContentURI;
		// Exceptions are caught here, so a failure in the contacts pass does not stop the friend
		// SMS tone pass that runs after it.
		try {
			Cursor c = getContentResolver().query(contactsUri, 
					CURSOR_COLS, null, null, null);
			if (c != null) {     
				int idColumnIndex = c.getColumnIndex(ContactAccessor.getInstance().People_ID);
				int customRingtoneColumnIndex = c.getColumnIndex(ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
				if (c.moveToFirst()) {
					do {
						int contactId = c.getInt(idColumnIndex);
						String ringtone = c.getString(customRingtoneColumnIndex);
						// The usage key is the friend URI built from the contact id. It is the
						// same key form that updateFriendRingTone later queries.
						Uri contactUri = ContactAccessor.getInstance().friendUriForId(String.valueOf(contactId));
						// Every contact row either gets a usage or has any existing usage removed.
						// After this pass the table matches the contacts' current ringtones.
						if (ringtone != null && ringtone.length() > 0) {
							Uri fileUri = Utils.getFileUriForContentUri(this, Uri.parse(ringtone));
							if (fileUri != null) {
								FriendRingToneControls.saveUsage(this, contactUri, Uri.parse(ringtone));
							} else {
								// TODO deal with the scenario where there is a ringtone usage but no match in media database 
								// (maybe the original tone disappeared)
								EPLog.i(TAG, 
										String.format("updateFriendRingtoneUsages - media content uri %s has no file uri ", ringtone));
								MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_FRIEND_RING_TONE, contactUri.toString());
							}
						} else {
							MediaUsageTable.removeUsage(this, MediaUsageTable.TYPE_FRIEND_RING_TONE, contactUri.toString());
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			EPLog.e(TAG, "Exception in Initialise usage table thread", e);
		}
	}
	
	private void initialiseFriendSmstoneUsages() {
		FriendSettingsWrapper w = new FriendSettingsWrapper(this);
		// The wrapper fills the friend SMS tone usages itself and is closed afterwards.
		w.initialiseMediaUsage();
		w.close();
	}


	private void setDefaultRingtone(Uri newUri) {
		// this will add new tone and mark it
		if (!Utils.toneMarkedAs(this, newUri, "is_ringtone")) {
			Utils.markToneAs(this, newUri, "is_ringtone");
		}
		RecentTonesProvider.addRecentTone(this, newUri, 
				RingtoneManager.TYPE_RINGTONE);
		Utils.setDefaultRingtoneUsage(this, newUri);
		Utils.setActualDefaultRingtone(this, newUri);
	}



	private class ContactsContentObserver extends ContentObserver {
		public ContactsContentObserver() {
			super(null);
		}
		@Override
		public void onChange(boolean selfChange) {
			// Each contacts change stores the current time under "lastContactsChange" in the
			// default preferences. commit writes the value synchronously on this observer's
			// thread.
			super.onChange(selfChange);

			Context ctx = getBaseContext();
			SharedPreferences cPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor prefEditor = cPrefs.edit();
			prefEditor.putLong("lastContactsChange", System.currentTimeMillis());
			prefEditor.commit();
		}
	}



}
