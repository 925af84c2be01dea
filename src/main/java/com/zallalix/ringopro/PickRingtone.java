/*
 * Presents a ringtone choice list that replaces the system ringtone picker. The list starts with
 * fixed rows for silent, default, the current tone and recent tones, then adds the activities that
 * answer either the incoming picker intent or an audio/mp3 GET_CONTENT request. onCreate builds
 * the fixed rows and records their indices, and the Adapter appends and orders the activity rows.
 * Clicking a fixed row previews it through a single MediaPlayer, with timed retries when playback
 * fails. Clicking an activity row launches that activity, and onActivityResult relays its pick.
 * The OK button returns the URI of the selected fixed row in EXTRA_RINGTONE_PICKED_URI.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickRingtone extends ListActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener
{
	/**
	 * DBG gates the verbose logging of URIs in onCreate and startMediaPlayer.
	 */
	final static boolean DBG = true;
    
	/**
	 * A REQUEST_SOUND result carries one picked URI in getData(); a REQUEST_ORIGINAL result comes
	 * from another picker and is passed back unchanged.
	 */
	final static int REQUEST_SOUND = 1;
	final static int REQUEST_ORIGINAL = 2;
	final static String TAG = PickRingtone.class.getName();
	
    /**
     * TYPE_NOTIFICATION changes the default row's label and makes that row preview the stored SMS
     * tone instead of the default URI.
     */
    private int mToneType = RingtoneManager.TYPE_RINGTONE;
    
    Adapter mAdapter;
    private View mOkayButton;
    private View mCancelButton;
    
	// which item does the user select
    private int mSilentItemIdx = -1;
	/**
	 * Each index is -1 when its row is absent. mExistingItemIdx is set whenever an existing URI is
	 * given, even if no Current row was added.
	 */
	private int mDefaultItemIdx = -1;
	private int mExistingItemIdx;
	private int mRecentTonesItemIdx;
	/**
	 * Position of the highlighted row. getSelectedUri compares it with the index fields, and
	 * bindView compares it with each position to check the radio button.
	 */
	private long mSelectedItem = -1;
    
	private Uri mUriForDefaultItem;
	private Uri mExistingUri;
	
	/**
	 * List position of the row being previewed, or -1 when nothing plays; bindView puts the
	 * now-playing marker on that row.
	 */
	private long mPlayingId = -1;
	private MediaPlayer mMediaPlayer;
    
    /**
     * Retry state holds the attempt counter, the id and URI to retry, and the pending timer;
     * cancelRetryMediaPlayer resets all of them together.
     */
    private int mPlayerRetries = 0;
	private Uri mRetryUri = null;
	private long mRetryId = -1;
	private Timer mRetryTimer;
	/**
	 * Created on the activity's thread, so runnables posted from the Timer thread run where the
	 * player and list views are touched.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Assigned in the Adapter constructor and used to read the SMS tone preference.
	 */
	Context mContext;
	
	/**
	 * Queries the activities that handle intent with MATCH_DEFAULT_ONLY and drops any whose
	 * package matches excludeMyself's package or whose class name matches its class name. Removing
	 * in place moves the next element into slot i, so decrementing i and size keeps it from being
	 * skipped. A null list from queryIntentActivities is returned as is.
	 */
	final static List<ResolveInfo> getActivities( Context context, Intent intent, ComponentName excludeMyself )
	{
		PackageManager pm = context.getPackageManager();

		final int flags = PackageManager.MATCH_DEFAULT_ONLY;

		List<ResolveInfo> activities = pm.queryIntentActivities( intent, flags );

		if ( activities != null )
		{
			int size = activities.size();

			if ( excludeMyself != null )
			{
				for ( int i = 0; i < size; ++i )
				{
                    ResolveInfo info = activities.get( i );

                    if ( info.activityInfo.packageName.equals( excludeMyself.getPackageName() ) || 
						 info.activityInfo.name.equals( excludeMyself.getClassName() ) )
					{
						activities.remove( i );
						--i;
						--size;
					}
				}
			}
		}
		return activities;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        ExceptionHandler.register( this );
        
        setContentView( R.layout.pick_ringtone );
        
		mOkayButton = findViewById(R.id.okayButton);
		mOkayButton.setOnClickListener(this);

		mCancelButton = findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);

        Intent intent = getIntent();

        // With no type extra, the picker behaves as a ringtone picker.
        mToneType = intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		mUriForDefaultItem = intent.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI );

		// When the caller gives no default URI, one is derived from the tone type.
		if ( mUriForDefaultItem == null )
		{
			mUriForDefaultItem = Utils.getDefaultRingtoneUri( mToneType );
		}
	    
		mExistingUri = intent.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI );
		
		// Each index field records the list size just before its row is added, so it equals the
		// row's position. Example: with silent and default shown and a non-default existing tone,
		// the rows are Silent 0, Default 1, Current 2 and Recent Tones 3, and activity rows follow
		// from 4.
		ArrayList<ItemInfo> initialItems = new ArrayList<ItemInfo>();

		if ( intent.getBooleanExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)) 
		{
			mSilentItemIdx = initialItems.size();
			initialItems.add( new ItemInfo( "Silent", null, null ) );
		}

		if ( intent.getBooleanExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true ) ) 
		{
			mDefaultItemIdx = initialItems.size();
			if (mToneType == RingtoneManager.TYPE_NOTIFICATION)
			{
				initialItems.add( new ItemInfo( "Default SMS Tone", null, null ) );
			}
			else
			{
				initialItems.add( new ItemInfo( "Default Ringtone", null, null ) );
			}
		}

        // The Current row is added only when the existing URI is not a default one and
        // Utils.getRingtoneSafe returned a ringtone.
        if ( mExistingUri != null )
        {
        	EPRingtone ringtone = Utils.getRingtoneSafe( this, mExistingUri );
            mExistingItemIdx = initialItems.size();
            // If the existing ringtone was the silent or default item, then it
            // will have been added to the list already.
            if (!Utils.isDefaultRingtone(mExistingUri) && ringtone != null)
            {
				initialItems.add(new ItemInfo("Current",
						Utils.titleForRingtone(this, mExistingUri, false, false), null));
            }
        }
        
		
        mRecentTonesItemIdx = initialItems.size();
        // The Recent Tones row is always added; because it has an icon, bindView shows the icon in
        // place of a radio button.
        initialItems.add( new ItemInfo( "Recent Tones", null, getResources().getDrawable(R.drawable.icon)));
        
        if (DBG)Log.v( TAG, "default=" + mUriForDefaultItem );
        if (DBG)Log.v( TAG, "existing=" + mExistingUri );

        // The initial selection is silent when there is no existing URI (if the silent row is
        // shown), the default row when the existing URI equals the default URI, and otherwise
        // mExistingItemIdx.
        if ( mExistingUri == null )
        {
			if (mSilentItemIdx >= 0)
			{
				mSelectedItem = mSilentItemIdx;
			}
        }
        else if (mDefaultItemIdx >= 0 && mExistingUri.equals( mUriForDefaultItem ) )
        {
			mSelectedItem = mDefaultItemIdx;
        }
        else 
        {
 			mSelectedItem = mExistingItemIdx;
       }
        
        // OK is enabled here only when an initial selection exists; a later click on a tone row
        // enables it as well.
        if ( mSelectedItem >= 0 )
        {
			mOkayButton.setEnabled(true);
        }
        
        // The adapter gets this activity's own intent, used to find other pickers for the same
        // request, and an openable audio/mp3 GET_CONTENT intent, used to find file pickers.
        mAdapter = new Adapter( this, initialItems, getIntent(), getComponentName(),
			            	new Intent( Intent.ACTION_GET_CONTENT ).setType( "audio/mp3" ).addCategory( Intent.CATEGORY_OPENABLE ));
        setListAdapter(mAdapter);

	}
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stopping the preview and cancelling pending retries here keeps a tone from playing or
		// restarting after the screen is left.
		stopMediaPlayer();
		cancelRetryMediaPlayer();
	}
	
    /**
     * Only the current player is released, and a stale instance that finishes is ignored. Clearing
     * mPlayingId and redrawing removes the now-playing marker.
     */
    public void onCompletion(MediaPlayer mp) 
    {
    	if (mMediaPlayer == mp) 
		{
			mp.stop();
			mp.release();
			mMediaPlayer = null;
			mPlayingId = -1;
			getListView().invalidateViews();
		}
	}

    /**
     * Plays uri on the ring stream, with prepare() running synchronously. On any exception the
     * half-built player is torn down and a retry is scheduled. A failing tone therefore gets up to
     * ten retries, 200 ms apart, unless a new click or onPause cancels them.
     */
    public void startMediaPlayer( long id, Uri uri )
    {
    	// ensure that only one player can play at a time
    	stopMediaPlayer();
    	
		mMediaPlayer = new MediaPlayer();

		try 
		{
			if (DBG)Log.v( TAG, "Playing: " + uri );
			mMediaPlayer.setDataSource( this, uri );
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			
			// mPlayingId is set only after start succeeds, so a failed attempt shows no marker.
			mPlayingId = id;
			getListView().invalidateViews(); // force updates
		}
		catch( Exception e )
		{
			Log.w(TAG, "startMediaPlayer - Unable to play track with uri " + uri, e);
	        stopMediaPlayer();
	        scheduleRetryOfMediaPlayer( id, uri );
		}
    }

    /**
     * Runs on the UI thread through mHandler. It does nothing if cancelRetryMediaPlayer cleared
     * the retry id or URI after the retry was scheduled.
     */
    public void retryMediaPlayer()
    {
    	if ( mRetryId != -1 && mRetryUri != null )
    	{
    		EPLog.e(TAG,"retryMediaPlayer - retrying");
    		startMediaPlayer( mRetryId, mRetryUri );
    	}
    }
    
    /**
     * The counter rises before the check, so calls 1 to 10 schedule a retry and call 11 gives up.
     * Retries call startMediaPlayer directly and never reset the counter. A previous timer is
     * cancelled so that only one retry is pending. The TimerTask runs on the Timer's thread, which
     * is why it posts to mHandler.
     */
    public void scheduleRetryOfMediaPlayer( long id, Uri uri )
    {
    	mPlayerRetries++;
       	if ( mPlayerRetries > 10 )
    	{
    		EPLog.e(TAG,"scheduleRetryOfMediaPlayer - too many tries - giving up");
    	}
    	else
    	{
	    	mRetryUri = uri;
	    	mRetryId = id;
	    	if ( mRetryTimer != null )
	    	{
	    		mRetryTimer.cancel();
	    	}
	    	mRetryTimer = new Timer();
	    	EPLog.e(TAG,"scheduleRetryOfMediaPlayer - scheduling");
    		
	    	mRetryTimer.schedule( new TimerTask()
	    					{
								@Override
								public void run() 
								{
									mHandler.post(new Runnable()
									{
										public void run()
										{
											retryMediaPlayer();
										}
									});
								}

							}
							, 200);
    	}
    }
    
    /**
     * Resetting mPlayerRetries here gives each new user click a full set of ten retries.
     */
    private void cancelRetryMediaPlayer()
    {
    	if ( mRetryId != -1 )
    	{
    		EPLog.e(TAG,"cancelRetryMediaPlayer - cancelling");
    	}
    	
    	mRetryId = -1;
    	mRetryUri = null;
    	mPlayerRetries = 0;
    	if ( mRetryTimer != null )
    	{
    		mRetryTimer.cancel();
    		mRetryTimer = null;
    	}
    }
    
    /**
     * stop and release are guarded separately so that a failing stop, for example on an unprepared
     * player, still lets release run; the fields are cleared either way.
     */
    private void stopMediaPlayer()
    {
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.stop();
			}
			catch( Exception e ) 
			{   // we don't want to know about these
			}
			
			try
			{
				mMediaPlayer.release();
			}
			catch( Exception e ) 
			{   // we don't want to know about these
			}

			mMediaPlayer = null;
			mPlayingId = -1;
		}
    }
    
    /**
     * Explicitly opens this app's PickMusic on the recent-tones content URI. Its result comes back
     * through the REQUEST_SOUND branch as a picked URI.
     */
    private void showRecentTonePicker()
    {
        Intent i = new Intent();

        i.setAction( Intent.ACTION_GET_CONTENT );
        i.setData( RecentTonesProvider.RecentTones.CONTENT_URI );
        i.setClassName( "com.zallalix.ringopro", "com.zallalix.ringopro.PickMusic" );
 		i.putExtra( "PickerTitle", "Recent Tones" );
 		i.putExtra( "IsRecentTones", true );
 		
        startActivityForResult( i, REQUEST_SOUND );
    }

    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // getItemId returns the position, so id indexes the adapter's list directly.
        ItemInfo item = mAdapter.itemForPosition((int) id);

		// The Recent Tones row is matched by position before the row kinds are examined.
		if ( position == mRecentTonesItemIdx )
		{
			showRecentTonePicker();
		}
        else if ( item != null && item.isOrig && item.resolveInfo != null ) 
        {
            // Let original Activity handle it
            Intent intent = item.getDerivedIntent();
            
            if ( Utils.extraForExistingUriNotContentScheme( intent ) )
            {
                intent.removeExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI );
            }
                        
			try 
            {
                startActivityForResult( intent, REQUEST_ORIGINAL );
            } catch (Exception e) 
            {
				// Quite possible ActivityNotFoundException
                EPLog.e(TAG, "Failed startActivityForResult(intent, REQUEST_ORIGINAL)", e);
            }
        } 
        else if ( item != null && !item.isOrig && item.resolveInfo != null) 
        {
            // Start Activity that picks sound file
            Intent intent = item.getDerivedIntent();
            intent.putExtras( getIntent() );
            
            try 
            {
                startActivityForResult( intent, REQUEST_SOUND );
                
            } catch ( Exception e) 
            {
				// Quite possible ActivityNotFoundException
                EPLog.e(TAG, "Failed startActivityForResult(intent, REQUEST_SOUND)", e);
            }

		}
        else
        {
        	// play tone
        	
			// Let the adapter know, so it can highlight it.
			if (position >= 0) 
			{
			    // The selection moves to the clicked row even when it has no URI; getSelectedUri
			    // turns only the silent, default and current rows into URIs.
			    mSelectedItem = position;
			    Uri ringtoneUri = getSelectedUri();

                // For notification pickers the default row previews the stored SMS tone instead of
                // the system default URI.
                if (mToneType == RingtoneManager.TYPE_NOTIFICATION && Utils.isDefaultRingtone(ringtoneUri) )
                {
                	ringtoneUri = Prefs.getSmsTonePref(mContext);
                }

                
			    // If a ringtone is available and (the selected item is NOT
			    // currently playing or a player hasn't been created yet), play
			    // the ringtone. Otherwise, stop playback.
			    if (ringtoneUri != null && (id != mPlayingId || mMediaPlayer == null)) 
			    {
			    	// Cancelling first restarts the retry count for this click, and a pending
			    	// retry of another row cannot replace this preview.
			    	cancelRetryMediaPlayer();
			    	startMediaPlayer( id, ringtoneUri );
			    }
			    else if ( mMediaPlayer != null )
			    {
			    	stopMediaPlayer();
			    	cancelRetryMediaPlayer();
		    		getListView().invalidateViews(); // force updates
			    }

			    // Redrawing the list makes the radio buttons reflect the new mSelectedItem.
			    getListView().invalidateViews();
			    mOkayButton.setEnabled( true );
			}  
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (requestCode == REQUEST_SOUND && resultCode == Activity.RESULT_OK )
        {
            Intent resultIntent = new Intent();
            // A null data intent leads to a null picked-URI extra.
            Uri pickedUri = (data!=null ? data.getData() : null);
            
            // File-scheme URIs pass through Utils.getContentUriForFileUriLoose before they are
            // returned; other schemes are returned unchanged.
            if ( pickedUri != null && pickedUri.getScheme() != null && pickedUri.getScheme().equals( "file" ) )
            {
            	pickedUri = Utils.getContentUriForFileUriLoose( this, pickedUri );
            }
            
            resultIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI, pickedUri );
            setResult( RESULT_OK, resultIntent );
            finish();
        }
        else if (requestCode == REQUEST_ORIGINAL && resultCode == Activity.RESULT_OK )
        {
            setResult( Activity.RESULT_OK, data );
            finish();
        }
    }	

	/**
	 * OK returns getSelectedUri, which is null for silent, with RESULT_OK. Cancel finishes without
	 * calling setResult, so the caller gets RESULT_CANCELED.
	 */
	public void onClick(View v) 
	{
        switch (v.getId()) 
        {
			case R.id.okayButton:
	        {
	            Intent resultIntent = new Intent();
	            Uri uri = getSelectedUri();
	            resultIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri );
	            setResult( RESULT_OK, resultIntent );
	            finish();
				break;
	        }
			case R.id.cancelButton:
			{
			    finish();
				break;
			}
        }
	}

	/**
	 * Silent maps to null, default to mUriForDefaultItem, the current row to mExistingUri, and any
	 * other row to null. The default row returns mUriForDefaultItem even for notification pickers,
	 * where its preview used the SMS preference.
	 */
	private Uri getSelectedUri() 
	{
		Uri ringtoneUri = null;
		if ( mSelectedItem != mSilentItemIdx) 
		{
			if (mSelectedItem == mDefaultItemIdx) 
			{
			    ringtoneUri = mUriForDefaultItem;
			} 
			else if (mSelectedItem == mExistingItemIdx) 
			{
			    ringtoneUri = mExistingUri;
			} 
		}
		return ringtoneUri;
	}
	
	/**
	 * Fixed rows have a null resolveInfo. Activity rows carry the ResolveInfo, the template
	 * intent, and isOrig, which marks rows that came from the caller's picker intent.
	 */
	final static class ItemInfo
	{
		public boolean isOrig;
		public Intent mIntent;
		
		ItemInfo( CharSequence _name, CharSequence _subtitle, Drawable _icon  )
		{
			this.name = _name;
			this.subtitle = _subtitle;
			this.icon = _icon;
			this.resolveInfo = null;
			this.isOrig = false;
			this.mIntent = null;
		}
		
		public final CharSequence name;
		public final CharSequence subtitle;
		public final Drawable icon;
		public ResolveInfo resolveInfo;
		
		/**
		 * Copies the template intent and targets the resolved activity. Fixed rows lack both parts
		 * and get null, so the click handler checks resolveInfo first.
		 */
		public Intent getDerivedIntent()
		{
			Intent derivedIntent = null;

			if ( mIntent != null && resolveInfo != null )
			{
				derivedIntent = new Intent( mIntent );
				ActivityInfo ai = resolveInfo.activityInfo;
				derivedIntent.setComponent( new ComponentName( ai.applicationInfo.packageName, ai.name ) );
			}
			return derivedIntent;
		}
	}
	
	/**
	 * Shares the list built in onCreate and appends one row per resolved activity after the fixed
	 * rows.
	 */
	private final class Adapter extends BaseAdapter
	{
		private final List<ItemInfo> mItems;
		private final LayoutInflater mInflater;
		private final Intent mIntent;
		private final Intent mOrigIntent;
		private int mRealListStart = 0;
		
		public Adapter( Context context, List<ItemInfo> initialItems, Intent origIntent, ComponentName excludeOrigIntent,  Intent intent )
		{
			mItems = initialItems;
			// The copies drop their component and flags, so resolution finds every matching
			// activity instead of only the explicit target, and launch flags are not carried on.
			mIntent = new Intent(intent);
			mIntent.setComponent( null );
			mIntent.setFlags( 0 );
			
			if ( origIntent != null )
			{
				mOrigIntent = new Intent(origIntent);
				mOrigIntent.setComponent( null );
				mOrigIntent.setFlags( 0 );
			}
			else
			{
				mOrigIntent = null;
			}

			mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			
			addActivitiesForIntent( context, mIntent, false, null);
			// The picker intent is queried with this activity excluded, so the list does not offer
			// itself.
			addActivitiesForIntent( context, mOrigIntent, true, excludeOrigIntent );
			
			// put all our activities at the top
			sortActivities();
			mContext = context;
		}
		
		private void addActivitiesForIntent( Context context, Intent intent, boolean isOrig, ComponentName excludeOrigIntent )
		{
			List<ResolveInfo> list = getActivities( context, intent, excludeOrigIntent );
			for ( int i = 0; i < list.size(); ++i )
			{
				ResolveInfo r = list.get( i );
				// Placeholder text; bindView for activity rows shows the loaded activity label
				// instead.
				ItemInfo item = new ItemInfo("name", "subtitle", null );
				item.resolveInfo = r;
				item.isOrig = isOrig;
				item.mIntent = intent;
				mItems.add( item );
			}			
		}
		
		/**
		 * Moves rows from this app's package to the start of the activity block. The first loop
		 * skips fixed rows from index 1 to find the first activity row, and swap marks the next
		 * slot for one of this app's rows. Example: a block of A (other), B (ours), C (other), D
		 * (ours) becomes B, A, D, C.
		 */
		private void sortActivities()
		{
			int i = 1;
			while ( i < mItems.size() && mItems.get( i ).resolveInfo == null )
			{
				i++;
			}
			
			int swap = i;

			while ( i < mItems.size() )
			{
				ItemInfo r = mItems.get( i );
				String packageName = r.resolveInfo.activityInfo.packageName;
				String ourPackageName = getPackageName();
				if ( packageName.equals( ourPackageName ) )
				{
					mItems.set( i, mItems.get( swap ) );
					mItems.set( swap, r );
	
					swap++;
				}
				i++;
			}
		}
		
		
		public ItemInfo itemForPosition(int position) 
		{
			return mItems.get( position );
		}
		
		/**
		 * True only for activity rows that came from the caller's picker intent.
		 */
		public boolean isOrigIntentPosition(int position) 
	    {
	        ItemInfo item = mItems.get(position);
	        return item.resolveInfo != null && item.isOrig;
	    }
		public int getCount() 
		{
			return mItems.size();
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * A recycled row keeps the ViewHolder tag it got when first inflated. Each bind resets
		 * every child's visibility because both row kinds share recycled views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View view;
	        
	        if (convertView == null) 
	        {
	            view = mInflater.inflate(R.layout.pick_ringtone_list_item, parent, false);
	            // Creates a ViewHolder and stores references to the child views
	            ViewHolder holder = new ViewHolder();
	            holder.icon = (ImageView) view.findViewById(R.id.icon);
	            holder.radio = (RadioButton) view.findViewById(R.id.radio);
	            holder.textSingle = (TextView) view.findViewById(R.id.textSingle);
	            holder.textDouble1 = (TextView) view.findViewById(R.id.textDouble1);
	            holder.textDouble2 = (TextView) view.findViewById(R.id.textDouble2);
	            holder.more = (ImageView) view.findViewById(R.id.more);
	            view.setTag(holder);
	        } 
	        else 
	        {
	            view = convertView;
	        }

	        ItemInfo item = mItems.get(position);

	    	if (item.resolveInfo == null) 
	    	{
	    		bindView(view, position, item);
	    	}
	    	else
	    	{
	    		bindView(view, item.resolveInfo);
	    	}

	        return view;
		}
		
        /**
         * Shows the activity's label, falling back to its class name, with its icon and the "more"
         * arrow; it never shows a radio button.
         */
        private final void bindView( View view, ResolveInfo info )
	    {
	        PackageManager pm = getPackageManager();
			ViewHolder holder = (ViewHolder)view.getTag();
	        CharSequence label = info.loadLabel(pm);
	        if (label == null) 
	        {
	            label = info.activityInfo.name;
	        }
	        bindTextViews( holder, label, null );
			holder.icon.setImageDrawable(info.loadIcon(pm));
	        holder.icon.setVisibility(View.VISIBLE);
	        holder.radio.setVisibility(View.GONE);
	        holder.more.setImageResource(R.drawable.icon_more);
	        holder.more.setVisibility(View.VISIBLE);
        }

        /**
         * Exactly one text layout is visible; INVISIBLE keeps the space of the hidden views.
         */
        private final void bindTextViews( ViewHolder holder, CharSequence txt1, CharSequence txt2 )
        {
        	if ( txt2 == null )
        	{
        		holder.textSingle.setText(txt1);
    	        holder.textSingle.setVisibility(View.VISIBLE);
    	        holder.textDouble1.setVisibility(View.INVISIBLE);
    	        holder.textDouble2.setVisibility(View.INVISIBLE);
        	}
        	else
        	{
        		holder.textDouble1.setText(txt1);
    	        holder.textDouble1.setVisibility(View.VISIBLE);
    	        holder.textDouble2.setText(txt2);
    	        holder.textDouble2.setVisibility(View.VISIBLE);
  	            holder.textSingle.setVisibility(View.INVISIBLE);
        	}
        }
        
	    /**
	     * A row with an icon (Recent Tones) shows the icon. Other fixed rows show a radio button,
	     * checked when the position equals mSelectedItem, and the row at mPlayingId gets the
	     * now-playing marker.
	     */
	    private final void bindView(View view, int position, ItemInfo inf) 
	    {
	        ViewHolder holder = (ViewHolder)view.getTag();

	        bindTextViews( holder, inf.name, inf.subtitle );
	        
	        if (inf.icon != null)
		    {
		        holder.icon.setImageDrawable(inf.icon);
		        holder.icon.setVisibility(View.VISIBLE);
		        holder.radio.setVisibility(View.GONE);
		    }
		    else
		    {
		    	holder.icon.setVisibility(View.GONE);
		        holder.radio.setVisibility(View.VISIBLE);
		        holder.radio.setChecked(position == mSelectedItem);
		    }
	        
	        if ( mPlayingId == position )
	        {
		        holder.more.setImageResource(R.drawable.now_playing);
		        holder.more.setVisibility(View.VISIBLE);
	        }
	        else
	        {
		        holder.more.setVisibility(View.GONE);
	        }
	    }

        /**
         * Caches the child views of one inflated row so that rebinding skips findViewById.
         */
        class ViewHolder 
	    {
	        ImageView icon;
	        RadioButton radio;
	        TextView textSingle;
	        TextView textDouble1;
	        TextView textDouble2;
	        ImageView more;
		};
	}
}
