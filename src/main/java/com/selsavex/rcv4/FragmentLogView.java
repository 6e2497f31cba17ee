/*
 * Shows the stored splits as a list, loaded in the background by a CursorLoader from the splits
 * content provider. onCreate picks a row layout and a column-to-view binding from the device type,
 * the hosting activity and the screen orientation, attaches an adapter that has no cursor yet, and
 * then starts loader 1 with this fragment as its callbacks. onLoadFinished swaps the loaded cursor
 * into that adapter, and onLoaderReset swaps it out again. Tapping a row opens EditActivity with
 * that row's _id.
 */
package com.selsavex.rcv4;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class FragmentLogView extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>  {

	static final String TAG = "FragLog";
	
	/**
	 * Set in onCreate before initLoader, which needs it.
	 */
	LoaderManager lm;  // support-library Loader Manager
	
	private SimpleCursorAdapter mAdapter;
	/**
	 * Holds this fragment, which answers the loader callbacks itself.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	
	/**
	 * onLoadFinished handles only results whose loader id matches this value.
	 */
	private static final int LOADER_ID = 1;
	
	
	/**
	 * Static, so it is shared by every instance; the layout choice in onCreate reads it, and
	 * onResume only refreshes it.
	 */
	static String ActivityName;

	
	// Which columns to retrieve from the database.
	private static final String[] PROJECTION = new String[] {
		"_id",
		"racenumber",
		"timeraw",
		"timerawmillis",
		"clockmode"
		};
	
	// Chooses the list binding from device type, hosting activity and screen orientation.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, ">>> onCreate");
		
		lm = getLoaderManager();
		
		// The string form of the hosting activity; the Nook branch searches it for
		// "ActivityLogViewer" to tell the log viewer apart from other hosts.
		ActivityName = String.valueOf(getActivity());
		
		Log.d(TAG, "Stored name: " + ActivityName );

		String[] uiBindFrom;

		// On a Nook the layout follows the host: the log viewer gets five fields, any other host
		// gets the three-field finish layout. Elsewhere it follows orientation: landscape gets
		// five fields, portrait gets three, both in logview_item.
		if (UtilitiesMisc.isNook() ) {
			Log.d(TAG, "Nook binding" );
			if (ActivityName.contains("ActivityLogViewer") ) {
				Log.d(TAG, "Log Style: log" );
	 			uiBindFrom = new String[]{"racenumber",
							"formatedintendedtimeofday",
							"formattedintendedmillis",
							"clockmode",
							"controlabbreviation"};
				
				
				// The cursor is null here and arrives later through swapCursor in onLoadFinished;
				// flag 0 leaves re-querying to the loader.
				mAdapter = new SimpleCursorAdapter(getActivity(),
						R.layout.logview_item, null,
						uiBindFrom, new int[]{
								R.id.fieldCarNumber,
								R.id.fieldTime,
								R.id.fieldMillis,
								R.id.fieldMode,
								R.id.fieldAbbreviation,
						},
						0);
			}
			else {
				Log.d(TAG, "Log Style: Finish" );
				uiBindFrom = new String[]{"racenumber",
						"formatedintendedtimeofday",
						"formattedintendedmillis"};

				mAdapter = new SimpleCursorAdapter(getActivity(),
						R.layout.logview_item_finish_nook, null,
						uiBindFrom, new int[]{
								R.id.fieldCarNumber,
								R.id.fieldTime,
								R.id.fieldMillis,
						},
						0);
			}
		} else {
			Log.d(TAG, "Non-Nook binding" );
			if ( Configuration.ORIENTATION_LANDSCAPE == UtilitiesMisc.getScreenOrientation(getActivity()) ) {
				Log.d(TAG, "Log Style: landscape" );
				uiBindFrom = new String[]{"racenumber",
						"formatedintendedtimeofday",
						"formattedintendedmillis",
						"clockmode",
						"controlabbreviation"};

				mAdapter = new SimpleCursorAdapter(getActivity(),
						R.layout.logview_item, null,
						uiBindFrom, new int[]{
								R.id.fieldCarNumber,
								R.id.fieldTime,
								R.id.fieldMillis,
								R.id.fieldMode,
								R.id.fieldAbbreviation,
						},
						0);
				
			} else {
				Log.d(TAG, "Log Style: portrait" );
				uiBindFrom = new String[]{"racenumber",
						"formatedintendedtimeofday",
						"formattedintendedmillis"};

				mAdapter = new SimpleCursorAdapter(getActivity(),
						R.layout.logview_item, null,
						uiBindFrom, new int[]{
								R.id.fieldCarNumber,
								R.id.fieldTime,
								R.id.fieldMillis
						},
						0);
			}
		} // end Portrait or Landscape binding
		
		
		// log if the adapter could not be created
		if (mAdapter == null) { Log.d(TAG, "FLV - adapter creation failed"); }
		
		// bind the list to the adapter
		setListAdapter(mAdapter);
		
		// Setting this before initLoader matters, since initLoader may call onCreateLoader at
		// once.
		mCallbacks = this;
		
        // Initialize a Loader with id '1'. If the Loader with this id already
        // exists, then the LoaderManager will reuse the existing Loader.
        lm.initLoader(LOADER_ID, null, mCallbacks);
		
		
		Log.d(TAG, "<<< onCreate");
	}

	// Called when the user clicks on an item in the list
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("TAG", "FLV - Got click, edit number");

	    Intent i = new Intent(getActivity(), EditActivity.class);

	    // Because the adapter is cursor-backed, the item is its cursor already moved to the
	    // clicked row.
	    Cursor cursor = (Cursor) l.getItemAtPosition(position);

		// The row key goes to EditActivity as a string extra, not a long.
		i.putExtra("databaseKeyID", cursor.getString(cursor.getColumnIndexOrThrow("_id")) );

	    startActivity(i);
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "FLV >>>onCreateView");
		
		View rootView = inflater.inflate(R.layout.fragment_logview, container, false);
		
		Log.d(TAG, "FLV <<<onCreateView");
		return rootView;
	}


	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		
		// Refreshed on each resume, but the binding was chosen only in onCreate, so a later change
		// of host does not change the layout.
		ActivityName = String.valueOf(getActivity());
		
		Log.d(TAG, "Stored name: " + ActivityName );
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "FLV >>>onCreateLoader");
		
    	Log.d(FragmentLogView.TAG, "Setting URI: " + ProviderSplitsDefinitions.CONTENT_URI );
		// No selection, arguments or sort order are given, so every row comes back in the
		// provider's default order.
		return new CursorLoader(getActivity(), ProviderSplitsDefinitions.CONTENT_URI, 
	    		PROJECTION, null, null, null);   // display all items
		
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d(TAG, "FLV >>>onLoadFinished");
		// Any other loader id falls to the empty default and is ignored.
		switch ( loader.getId() )
        {
            case LOADER_ID:
                if (mAdapter != null) {
                	if ( cursor == null ) {
                		Log.v(TAG, "OnLoadFinished: but cursor is NULL!!");
                	} else {
                		// swapCursor hands back the old cursor without closing it; the loader owns
                		// and closes the cursors it delivers.
                		mAdapter.swapCursor(cursor);
                		Log.v(TAG, "OnLoadFinished: mAdapter cursor swapped in");
                	}
                } else {
                	Log.v(TAG, "OnLoadFinished: mAdapter is null");
                }
                break;

            default:
        }
		Log.d(TAG, "FLV <<<onLoadFinished");
	}
	
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "FLV >>>onLoaderReset");
		if (mAdapter != null) {
            // Drops the adapter's reference so the list no longer reads a cursor the loader is
            // about to close.
            mAdapter.swapCursor(null);
        } else {
        	Log.v(TAG, "OnLoadFinished: mAdapter is null");
        }

		Log.d(TAG, "FLV <<<onLoaderReset");
	}
	
	public void scrollMeDown() {
	}
	
} // end of log view fragment
