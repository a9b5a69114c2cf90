/*
 * Runs playlist work requested by intents on the IntentService worker thread. LOAD reads a
 * playlist file through a Playlist.PlaylistLoader, EXPAND builds a larger playlist from four
 * resource string arrays with a Playlist.PlaylistExpander, and SAVE writes the current playlist
 * back through a loader. Results go out as local broadcasts whose actions are getActionPrefix plus
 * a suffix, and each status change is stored in shared preferences before the matching broadcast.
 * EXPAND and SAVE work on the static current playlist, so a LOAD or setCurrentPlaylist must come
 * first. A CANCEL intent is caught in onStartCommand on the main thread, where it sets a flag and
 * cancels the live loader or expander that the worker checks after each step.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL actions one at a time on its worker
 * thread. Every status change is also written to shared preferences, so other components can read
 * it through readStatus without binding to the service.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Read by broadcastError and onDestroy. After construction only setStatus writes it, so the
	 * field and the stored preference stay equal.
	 */
	private volatile LoadStatus status;
	/**
	 * Assigned in onCreate. Every broadcast goes through it, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and is shared with any other
	 * instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by every load and every save, so it always holds the loader of the latest such
	 * operation. onStartCommand and onDestroy change its state from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Assigned only at the resource step of EXPAND and never set back to null, so it outlives that
	 * request.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// Creates an intent that starts PlaylistManager loading the given
	// playlist file.
	static Intent createLoadIntent(Context context, String relativePathName) {
		// The intent names this class explicitly. Its action must equal getActionPrefix plus
		// "action.LOAD" exactly, or onHandleIntent will not treat it as a load.
		Intent loadIntent =
    			new Intent(getActionPrefix() + "action.LOAD", 
    						null, 
    						context,
    						PlaylistManager.class);
    	// Extra keys use a different prefix from the actions. onHandleIntent reads them by these
    	// exact strings.
    	loadIntent.putExtra(
    			"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILENAME", 
    			relativePathName);
    	// A max age of zero skips the staleness check when loading.
    	loadIntent.putExtra("com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.SAVE" or
	 * "broadcast.ERROR". Receivers must build their filters from this same method.
	 */
	public static String getActionPrefix() {
		return "com.bramemex.yahanana.aishwanahlaofflineterbaru.Audioplayer_1578903707_499c5bd66f_a99a7b721e.PlaylistManager.";
	}
	
	public PlaylistManager()
    {
        super("PlaylistManager");
        // Only the field is set here. The preference keeps whatever an earlier instance last wrote
        // until the first setStatus call.
        this.status = LoadStatus.UNKNOWN;
    }
	
	// Some other objects can check the current status of PlaylistManager to 
	// determine if it is busy loading or saving a playlist and any errors.
	static LoadStatus readStatus(ContextWrapper context) {
		// Reads the stored value rather than the field. It therefore works without a service
		// instance and reports the last status any instance saved, even after that instance has
		// ended.
		LoadStatus returnedStatus = LoadStatus.UNKNOWN;
		// The preference file name must match the one in saveStatus, or readStatus would never
		// find STATUS and would always return UNKNOWN.
		SharedPreferences prefs =
				context.getSharedPreferences(
						"com.bramemex.yahanana.aishwanahlaofflineterbaru.Audioplayer_1578903707_499c5bd66f_a99a7b721e.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string must be a LoadStatus name, as saveStatus writes it; valueOf
				// throws for any other value. A missing key yields UNKNOWN.
				returnedStatus = LoadStatus.valueOf(
						prefs.getString(
								"STATUS",
								LoadStatus.UNKNOWN.name()));
			}
		}
		return returnedStatus;
	}
	
	/**
	 * Every status change goes through here, so the field and the preference never diverge.
	 * Callers set the status before broadcasting, because broadcastError and the not-loaded
	 * broadcast read the field.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * This class calls it only with the key "STATUS". It stores the enum name, which readStatus
	 * turns back into a LoadStatus with valueOf.
	 */
	private void saveStatus(String key, LoadStatus newStatus) {
		SharedPreferences prefs =
				getSharedPreferences(
						"com.bramemex.yahanana.aishwanahlaofflineterbaru.Audioplayer_1578903707_499c5bd66f_a99a7b721e.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						key, 
						newStatus.name());
				// commit writes synchronously, so a readStatus call right after setStatus already
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	@Override
    public void onCreate() {
        super.onCreate();
    	// Local broadcasts are delivered only within this app's process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Marks a loader or expander that is still pending or running as cancelled. One that has
    	// already finished is left as it is.
    	boolean playlistLoaderIsPending;
		boolean playlistExpanderIsPending;
		// A save also runs through playlistLoader, so it is left alone while SAVING and only a
		// load is cancelled on destroy.
		if (status != LoadStatus.SAVING && playlistLoader != null) {
    		playlistLoaderIsPending =
        			(playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING 
        			||
        			playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING);
        	if (playlistLoaderIsPending) {
	    		// The state field is set directly, as onStartCommand also does, instead of through
	    		// a method.
	    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
    	}
    	if (playlistExpander != null) {
    		playlistExpanderIsPending =
        			(
	        			playlistExpander.state 
	        				== Playlist.PlaylistExpander.ExpandState.PENDING
	    			||
	    			playlistExpander.state 
						== Playlist.PlaylistExpander.ExpandState.RUNNING
					);
        	if (playlistExpanderIsPending) {
        		// The expander is cancelled through its cancel method, unlike the loader.
        		playlistExpander.cancel();
        	}
    	}
    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		// Handles one intent at a time on the worker thread and picks the branch by comparing the
		// action with getActionPrefix plus a suffix. An unknown action or a null intent does
		// nothing.
		String relativePathName;
		String action;
		Playlist localPlaylist;
		// Starts as null, so the result checks below treat any path that never reaches expand as a
		// failure.
		Playlist expandedPlaylist = null;
		String localPlaylistIdToExpand;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding;
		long maxAgeMillisecs;
		if (intent != null) {
    		action = intent.getAction();
    		if ((getActionPrefix()
    				+
    				"action.LOAD").equals(action)) {
    			// Set before any check, so isLoading reports true for the whole load, including
    			// the empty-name failure just below.
    			setStatus(LoadStatus.LOADING);
    			relativePathName =
    	    			intent.getStringExtra(
    	    					"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILENAME");
    			// Defaults to one day.
    			maxAgeMillisecs = 
    					intent.getLongExtra(
    							"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
    							DateUtils.DAY_IN_MILLIS);
    			// A null or empty name fails at once. broadcastError adds the file name only when
    			// it is not null, so a null name sends an ERROR that carries just the status.
    			if (relativePathName == null
    					||
    					"".equals(relativePathName)) {
        			setStatus(LoadStatus.ERROR_LOADING);
    				broadcastError(
    						relativePathName,
    		    				null);
    			}
    			else {
	    			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and it
	    			// returns a playlist only in the FRESH case.
	    			localPlaylist = 
	    					loadPlaylist(
	    							relativePathName,
	    							maxAgeMillisecs);
	    			// The load counts as cancelled if any of these is cancelled: the service flag,
	    			// the loader, or an expander left over from an earlier EXPAND.
	    			if (!cancelled
	    					&&
	    					(playlistLoader == null
	    					||
	    					!playlistLoader.isCancelled())
	    					&&
	    					(playlistExpander == null
	    					||
	    					!playlistExpander.isCancelled())) {
		    			// A null playlist comes with a status set by loadPlaylist. That status
		    			// goes into the broadcast so receivers can tell why loading failed.
		    			if (localPlaylist != null) {
		    				// The intent variable is reused for the outgoing broadcast, since the
		    				// request intent is not read after this point.
		    				intent = new Intent();
		    				intent.setAction(
		    						getActionPrefix()
		    						+ 
		    						"broadcast.PLAYLIST_LOADED");
		    				intent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Make the loaded playlist current before the
		    				// broadcast is sent.
		    				currentPlaylist = localPlaylist;
		    				intent.putExtra(
		    						"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILENAME",
		    						relativePathName);
		    				intent.putExtra(
		    						"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.PLAYLIST_ID",
		    						localPlaylist.id);
		    				broadcastManager.sendBroadcast(intent);
		    			}
		    			else {
		    				intent = new Intent();
		    				intent.setAction(
		    						getActionPrefix() 
		    						+ 
		    						"broadcast.PLAYLIST_NOT_LOADED");
		    				intent.addCategory(Intent.CATEGORY_DEFAULT);
							// For example STALE for a playlist older than the max age, or
							// NOT_FOUND for a missing file.
							intent.putExtra(
									"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.STATUS",
									status.name());				    				
							intent.putExtra(
									"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILENAME",
									relativePathName);
							broadcastManager.sendBroadcast(intent);
		    			}
	    			}
	    			else {
	        			// A playlist that did load is dropped here, and currentPlaylist keeps its
	        			// old value, although loadPlaylist may already have called
	        			// AudioService.onPlaylistLoaded.
	        			setStatus(LoadStatus.CANCELLED_LOADING);
	    				broadcastError(
	    						relativePathName,
	    		    				null);
	    			}
    			}
    		}
    		else if((getActionPrefix()
    				+ 
    				"action.EXPAND").equals(action)){
    			// Set before the current playlist is checked, so even the no-playlist failure
    			// below passes through EXPANDING.
    			setStatus(LoadStatus.EXPANDING);
    			// Expanding needs a playlist already in memory from a LOAD or setCurrentPlaylist.
    			// With none, the request ends in ERROR_EXPANDING with no file name or id.
    			localPlaylist = getCurrentPlaylist();
    			if (localPlaylist != null) {
    				localPlaylistIdToExpand = localPlaylist.id;
	    			// All four resource ids must be supplied. The default 0 is not a valid
	    			// resource id, so getStringArray would throw.
	    			filesResId =
	    					intent.getIntExtra(
	    	    					"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILES_RES_ID",
	    	    					0);
	    			titlesResId =
	    					intent.getIntExtra(
	    	    					"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.TITLES_RES_ID",
	    	    					0);
	    			descriptionsResId =
	    					intent.getIntExtra(
	    	    					"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    	    					0);
	    			trackTypesResId =
	    					intent.getIntExtra(
	    	    					"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    	    					0);
	    			// The same file name is the save target when saveAfterExpanding is true.
	    			relativePathName =
	    	    			intent.getStringExtra(
	    	    					"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILENAME");
					// A null file name passes this test. savePlaylist then reports ERROR_SAVING
					// instead of saving.
					saveAfterExpanding =
							!"".equals(relativePathName)
							&&
							intent.getBooleanExtra(
									"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// The service flag is checked only here, before the resource work. A cancel
					// that arrives during expand is seen through the expander below.
					if(cancelled) {
		    			setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
								localPlaylist.id);			    							    				
						// Returns before the result checks below, so this path sends only one
						// broadcast.
						return;
					}
					else {
						// With no resources, expandedPlaylist stays null and the request ends in
						// ERROR_EXPANDING.
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a CANCEL or onDestroy on
							// the main thread can reach it while it works.
							playlistExpander = new Playlist.PlaylistExpander(
		        					localPlaylist.id,
		        					localPlaylist.name);
			    			if(playlistExpander != null) {
			    				String[] files = resources.getStringArray(
			    						filesResId);
			    				String[] titles = resources.getStringArray(
			    						titlesResId);
			    				String[] descriptions = resources.getStringArray(
			    						descriptionsResId);
			    				String[] trackTypes = resources.getStringArray(
			    						trackTypesResId);
			    				// Carry the playlist's properties over to the
			    				// expanded playlist.
			    				playlistExpander.author = localPlaylist.author;
			    				playlistExpander.coverArt = localPlaylist.coverArt;
			    				playlistExpander.description = localPlaylist.description;
			    				playlistExpander.metadata = localPlaylist.metadata;
				    			// expand takes the four arrays and build produces the new
				    			// Playlist. A null result leads to ERROR_EXPANDING below.
				    			expandedPlaylist = 
				    					playlistExpander
						    				.expand(
						    						files,
						    						titles,
						    						descriptions,
						    						trackTypes)
	    									.build();
			    			}
						}
					}
		    		// Cancellation takes precedence over any result the expander produced.
		    		if(playlistExpander != null && playlistExpander.isCancelled()) {
		    			setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
		    					localPlaylistIdToExpand);			    							    				
		    		}
		    		else if (expandedPlaylist != null) {
		    			// EXPANDED is set before the broadcast, so receivers that call readStatus
		    			// already see it.
		    			setStatus(LoadStatus.EXPANDED);
		    			// AudioService is notified before currentPlaylist is replaced by the
		    			// expanded playlist below.
		    			AudioService.onPlaylistExpanded(localPlaylist);
		    			intent = new Intent();
		    			intent.setAction(
		    					getActionPrefix()
		    					+ 
		    					"broadcast.PLAYLIST_EXPANDED");
		    			intent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Replaced before the broadcast, so receivers that call
		    			// getCurrentPlaylist see the expanded playlist.
		    			currentPlaylist = expandedPlaylist;
		    			intent.putExtra(
		    					"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.PLAYLIST_ID",
		    					expandedPlaylist.id);
		    			broadcastManager.sendBroadcast(intent);
	    				// The save runs after the EXPANDED broadcast and changes the status to
	    				// SAVED or ERROR_SAVING, so readStatus afterwards no longer reports
	    				// EXPANDED.
	    				if(saveAfterExpanding) {
	    					savePlaylist(
	    							expandedPlaylist, 
		    						relativePathName);
		    			}
		    		}
		    		else {
		    			// Reached when resources were missing or expand produced nothing. The
		    			// broadcast carries the id of the playlist that was to be expanded.
		    			setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(
								null,
								localPlaylistIdToExpand);			    							    				
		    		}
    			}
    			else{
	    			// With no current playlist there is neither a file name nor an id to put in
	    			// the ERROR broadcast.
	    			setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(
							null,
							null);			    							    				
    			}
    		}
    		else if((getActionPrefix()
    				+ 
    				"action.SAVE").equals(action)){
    			// SAVING is set here and again inside savePlaylist. On the error paths
    			// savePlaylist replaces it with ERROR_SAVING.
    			setStatus(LoadStatus.SAVING);
    			localPlaylist = getCurrentPlaylist();
    			relativePathName =
    	    			intent.getStringExtra(
    	    					"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILENAME");
    			// A null current playlist or an empty file name is reported as ERROR_SAVING by
    			// savePlaylist.
    			savePlaylist(localPlaylist, relativePathName);
    		}
    		else if(
    				(getActionPrefix() +
                    "action.CANCEL").equals(action)) {
    			 // Cancelling is handled in onStartCommand.
    		}
		}
    }

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed, and
	 * leaves the reason in the status. On success it sets FRESH and notifies AudioService before
	 * returning.
	 */
	private Playlist loadPlaylist(String relativePathNameToLoad,
			long maxAgeMillisecs){
		// A new loader is made for each call and stored in the field, so onStartCommand or
		// onDestroy can cancel it while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) try {
			// The time is taken before the load, so the time spent reading the file does not add
			// to the playlist's age.
			long loadTime =  System.currentTimeMillis();
			// load may throw FileNotFoundException, which the first catch turns into NOT_FOUND.
			// Any other IOException becomes ERROR_LOADING.
			playlistLoader.load(this, relativePathNameToLoad);
			// A cancelled loader that did not fail skips both branches and returns null with the
			// status still LOADING. onHandleIntent then sees isCancelled and reports
			// CANCELLED_LOADING.
			if(!playlistLoader.isCancelled() && 
					playlistLoader.state 
						!= Playlist.PlaylistLoader.LoadState.FAILED) { 
				// Example: loadTime 100000 and timestamp 40000 give age 60000, which is STALE for
				// a max age of 50000. A timestamp later than loadTime gives a negative age, which
				// also counts as stale.
				long ageMillisecs = loadTime - playlistLoader.timestamp;
				// A max age of zero or less accepts a playlist of any age.
				if (maxAgeMillisecs > 0L
						&& (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(LoadStatus.STALE);
					return playlist;
				}
				// Built only after the age check passes, so a stale file yields no Playlist
				// object.
				playlist = new Playlist(
						playlistLoader, this);
				setStatus(LoadStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent makes it current
				// and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
				setStatus(LoadStatus.ERROR_LOADING);
			}
			return playlist;
		}
		catch (FileNotFoundException fnf) {
			setStatus(LoadStatus.NOT_FOUND);
			return playlist;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
			return playlist;
		}
		return playlist;
	}
	
	/**
	 * The loader used for saving replaces playlistLoader, so a cancel request or onDestroy sees
	 * it.
	 */
	private void savePlaylist(Playlist localPlaylistToSave,
			String relativePathNameToSave) {
		// Assigned on every path that reaches the shared error ending below.
		LoadStatus resultStatus;
		// A null playlist, a null name or an empty name all go straight to ERROR_SAVING without
		// touching playlistLoader.
		if (localPlaylistToSave != null 
				&& 
				relativePathNameToSave != null
				&& 
				!"".equals(relativePathNameToSave)) {
			setStatus(LoadStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(localPlaylistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, relativePathNameToSave);
				// SAVED is set before the broadcast, the same order used for the other broadcasts.
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(relativePathNameToSave);
				// Success returns here. Every failure path falls through to a single ERROR
				// broadcast carrying ERROR_SAVING.
				return;
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				resultStatus = LoadStatus.ERROR_SAVING;
			}
		}
		else {
			resultStatus = LoadStatus.ERROR_SAVING;
		}
		// This one place sets the status and sends the ERROR broadcast, both for invalid input and
		// for an IOException. The file name is included when it is not null.
		setStatus(resultStatus);
		broadcastError(
				relativePathNameToSave,
				null);
	}

	// Gives other objects access to the playlist currently held in memory.
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	/**
	 * Lets other code install a playlist directly, after which EXPAND and SAVE use it without a
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts both as loading and as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		// These checks read the stored status, not the field, so they answer even when no service
		// is running.
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING
				||
				status == LoadStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING
				||
				status == LoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// Unlike isLoading and isSaving, this is true only for EXPANDING.
		return (status == LoadStatus.EXPANDING);
	}

	/**
	 * Sends PLAYLIST_SAVED with only the file name. Unlike broadcastError, it adds no status.
	 */
	private void broadcastPlaylistSaved(String relativePathName) {
		Intent intent;
		intent = new Intent();
		intent.setAction(
				getActionPrefix()
				+ 
				"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILENAME",
				relativePathName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status is always included. File name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId){
		// Reads the status field, so every caller sets the status first. For example, a LOAD with
		// no file name sends ERROR carrying STATUS ERROR_LOADING and no other extras.
		Intent intent;
		intent = new Intent();
		intent.setAction(
				getActionPrefix()
				+ 
				"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.STATUS",
				status.name());
		if(fileName != null) { 	    				
			intent.putExtra(
    				"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.FILENAME",
    				fileName);
		}
		if(playlistId != null) {
			intent.putExtra(
    				"com.bramemex.yahanana.aishwanahlaofflineterbaru.PlaylistManager.extra.PLAYLIST_ID",
    				playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here, outside the worker thread, so it
		// can stop work that is already in progress.
		if (intent != null
    			&&
    			(getActionPrefix() +
                "action.CANCEL").equals(intent.getAction()
    					)) {
    		// Nothing in this class resets the flag, so it stays set for the rest of this
    		// instance's life.
    		cancelled = true;
    		if (playlistLoader != null) {
        		// The loader's state is set directly, the same way onDestroy does it.
        		playlistLoader.state =
        				Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
			// super.onStartCommand still queues the cancel intent, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
