/*
 * Loads rows from a content provider through the activity's LoaderManager and shows them in a
 * ListView, found by view ID, through a SimpleCursorAdapter. The constructor only stores the query
 * parts and the column-to-view mapping; initialize builds the adapter and starts the loader,
 * onCreateLoader builds a CursorLoader from the current fields, and onLoadFinished swaps the
 * result into the adapter. filter rewrites mSelection (and for device contacts the URI) from the
 * current pane and restarts the loader. filter, restart and onLoadFinished share isFilter,
 * isLoadFinishCalled and restartCounter so that a restart with no finished load within 200 ms is
 * retried. The position accessors read typed values and contact photos from the adapter's cursor.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.brarara.callcontroller.Configurations;

public class ContentProviderList implements LoaderManager.LoaderCallbacks<Cursor>{
	
	private static final String Tag = "ContentProviderList";
	
	private int mLoaderId;
    private Uri mContentUri;
    private Activity mActivity;
    /**
     * A view ID, not a view; a negative value means there is no list, so initialize returns false
     * and onLoadFinished skips resetAdapter.
     */
    private int mListView;
    private int mLayoutId;
    private String[] mProjection;	
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;
    
    private String[] mItemsFrom;
    private int[] mItemsTo;
    
    private SimpleCursorAdapter mAdapter;
    /**
     * Decoded once in the constructor and returned by getPhotoAtPosition whenever no usable photo
     * is found.
     */
    private final Bitmap DEFAULT_AVATAR;
    /**
     * The drawable's resource ID as a decimal string, returned by getPhotoUri in place of a photo
     * URI string.
     */
    private static final String DefaultAvatarResId = String.valueOf(R.drawable.image_avatar);
    private Loader<Cursor> mLoader;
    
    /**
     * Set true by onLoadFinished and false by filter just before its restart; the delayed check in
     * restart reads it to decide whether to retry.
     */
    boolean isLoadFinishCalled = false;
    /**
     * Set true by filter and false by onLoadFinished; restart schedules its delayed retry check
     * only while it is true.
     */
    boolean isFilter = false;
    /**
     * Set by setPane; filter's query callback dereferences it without a null check, so setPane
     * must have found a pane before a filter runs.
     */
    Pane currentPane;
    /**
     * Counts delayed restart retries; it goes back to 0 once a check sees the load finished or the
     * count reaches 10.
     */
    int restartCounter;
    
    /**
     * Empty body, so every trace call does nothing beyond evaluating its argument.
     */
    private void trace(String str){
    }

    public ContentProviderList(int LoaderId,Uri ContentUri,final Activity activity,
            final int listViewId, final int layoutId,
            String[] projection,
            String sel,String[] selArgs,
            String[] from,int[] to,
            String sort
            ) {
    	trace("ContentProviderList constructor >>");
        try{
        	if(activity == null){ throw new NullPointerException("activity"); }
        	// -1 passes this check and later means "no list view"; only values below -1 are
        	// rejected.
        	if(listViewId < -1){ throw new NullPointerException("listView"); }
	        // DEFAULT_AVATAR is final, so it is assigned inside the try; both catch blocks
	        // rethrow, so the constructor never finishes without it.
	        DEFAULT_AVATAR = BitmapFactory.decodeResource(activity.getResources(),R.drawable.image_avatar);
        }catch(NullPointerException e){
        	e.printStackTrace();
        	Configurations.errorTrace(Tag, "ContentProvider Failed to Create.");
        	throw e;
        }catch(RuntimeException e){
        	e.printStackTrace();
        	throw e;
        }
        mLoaderId = LoaderId;
        mContentUri = ContentUri;
        mActivity = activity;
        mListView = listViewId;
        mLayoutId = layoutId;
        mProjection = projection;
        mSelection = sel;
        mSelectionArgs = selArgs;
        mItemsFrom = from;
        mItemsTo = to;
        mSortOrder = sort;
        trace("ContentProviderList constructor <<");
    }
    
 	/**
 	 * Returns false when there is no list view ID or when a NullPointerException or
 	 * IllegalStateException reaches the outer catch, and true otherwise.
 	 */
 	public boolean initialize(Bundle bundle, SimpleCursorAdapter.ViewBinder binder,
            FilterQueryProvider queryProvider){
        trace("initialize >>");
        if (mListView >= 0) {
            final ListView listView = getListView();
            // Drops the previous adapter before a fresh one is built and attached below.
            if(mAdapter != null){
            	mAdapter = null;                    
            }
            try{
	            mAdapter = createAdapter();
	            if( binder != null) mAdapter.setViewBinder(binder);
	            if( queryProvider != null) mAdapter.setFilterQueryProvider(queryProvider);
	            listView.setAdapter(mAdapter);
	            listView.setFastScrollEnabled(true);
	            try{
		            // Initializing the loader with an ID. If it doesn't exist, a new loader is 
		            // created. Otherwise, the last created loader is re-used.
		            // Once finished, onLoadFinished is called.
		            mLoader = mActivity.getLoaderManager().initLoader(mLoaderId, bundle, this);
		            // A null loader is turned into a NullPointerException so the outer catch logs
		            // it, clears mLoader and returns false.
		            if(mLoader==null){
		            	throw new NullPointerException("mLoader is NULL");
		            }
	            }catch(IllegalStateException e){
	            	// An IllegalStateException from initLoader stops here, so initialize still
	            	// returns true without a loader.
	            	trace("retry again");
	            }
            }catch(NullPointerException e){
    			e.printStackTrace();
    			Configurations.errorTrace(Tag, "ContentProvider Initialize is Failed by NullPointerException.");
    			if(mLoader != null){
    				mLoader = null;
    			}
    			return false;
            }catch(IllegalStateException e){
            	e.printStackTrace();
    			Configurations.errorTrace(Tag, "ContentProvider Initialize is Failed by IllegalStateException.");
    			if(mLoader != null){
    				mLoader = null;
    			}
    			return false;
            }

        }  else {
            return false;
        }
        trace("initialize <<");
        return true;
    }

    /**
     * restartLoader discards the old loader and calls onCreateLoader again, which is how a new
     * mSelection or mContentUri takes effect; any exception, including a null loader, makes this
     * return false.
     */
    public boolean restart(final Bundle bundle, final SimpleCursorAdapter.ViewBinder binder,
            final FilterQueryProvider queryProvider){
    	trace("restart >>");
    	
    	/*
    	 * Restart loader
   		 * Once Finished and successful, onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
    	 */
    	try{
            try{ 				
    			Loader<Cursor> loader = mActivity.getLoaderManager().restartLoader(mLoaderId, bundle, this);
    			if (loader != null) {
    				mLoader = loader;
    			} else{
            		Configurations.errorTrace(Tag, "Failed to restart Loader.");
    				throw new NullPointerException("loader is NULL");
    			}
            }catch(IllegalStateException e){
            	trace("retry again");
            }
            
            // Trace with a load finishing after 500 ms: checks at 200 and 400 ms each raise
            // restartCounter and restart again; onLoadFinished then clears the flags, and the 600
            // ms check sees the finished load and resets the counter.
            if(isFilter){
	            //In case RestartLoader don't work, try doing it again.
	            new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						trace("restart postDelayed >>");
	
						if((isLoadFinishCalled == false)&&(restartCounter<10)){
							trace("restart postDelayed retry again");
							restartCounter++;
							restart(bundle, binder, queryProvider);
						}else{
							trace("restart postDelayed OK");
							restartCounter = 0;
						}
						
						trace("restart postDelayed <<");
					}
				}, 200);
            }
            
            // Reapplies the callbacks to the current adapter; filter passes its own provider here
            // so it stays installed after the restart.
            if( binder != null) mAdapter.setViewBinder(binder);
            if( queryProvider != null) mAdapter.setFilterQueryProvider(queryProvider);            
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        trace("restart <<");
        return true;
    }
    
    /**
     * Reattaches mAdapter to the list view; onLoadFinished calls this after replacing the adapter.
     */
    public void resetAdapter(){
        trace("resetAdapter >>");
        getListView().setAdapter(mAdapter);
        getListView().setFastScrollEnabled(true);
    }
    /**
     * Only peeks at the top of the pane stack; an empty stack leaves the previous currentPane
     * unchanged.
     */
    public void setPane(Category category) {
        if(category.mCurrentPane.size() != 0){
            currentPane= category.mCurrentPane.peek();//dont pop
        }
    }
    
    /**
     * The adapter's Filter calls runQuery off the UI thread; runQuery posts the real work to the
     * UI thread and returns null, so the filtered rows arrive through restart and onLoadFinished,
     * not through the Filter result.
     */
    public void filter(final String keyword){
        trace("filter >> keyword is "+keyword);
        
        // An adapter created here is not attached to the list view.
        if (mAdapter == null) {
			Configurations.errorTrace(Tag, "Adapter is null. create Adapter.");
            mAdapter = createAdapter();	        		
        }
        
        //这里setFilterQueryProvider相当于做了一个回调操作
        mAdapter.setFilterQueryProvider(new FilterQueryProvider(){
            @Override
            public Cursor runQuery(final CharSequence constraint) {
                // Captured so the restart below reinstalls this same provider on the adapter.
                final FilterQueryProvider provider = this;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                // The pane kind is chosen by matching the package name plus ".LocalContactsPane"
                // inside the class's string form.
                if(currentPane.getClass().toString().contains(mActivity.getPackageName().concat(".LocalContactsPane"))){
					// With zero or one character, a LIKE query runs on the name column; longer
					// input is matched against the cached name map and queried by ID, using the
					// keyword passed to filter.
					if (constraint.length() <= 1) {
						setConditionalColumnQuery(LocalContactsContentProvider.COLUMN_NAME.toLowerCase(), constraint);
					} else {
						StringBuilder matchedID = getMatchedID(keyword);
						setConditionColumnID(LocalContactsContentProvider.COLUMN_ID, matchedID);
					}
                } else if(currentPane.getClass().toString().contains(mActivity.getPackageName().concat(".ContactsPane"))){
                    // Device contacts are filtered by display name, and the query is switched to
                    // the system contacts URI.
                    setConditionalColumnQuery(Contacts.DISPLAY_NAME, constraint);
                    setContentUri(Contacts.CONTENT_URI);
                }
            	
                
                // Both flags are set before restart so its delayed check is armed and waits for
                // the next onLoadFinished.
                isFilter = true;
                isLoadFinishCalled = false;
                
                restart(null,null,provider);
                    }
                });
                return null;
            }});

        // Starts the asynchronous filter, which ends up calling runQuery above.
        mAdapter.getFilter().filter(keyword);
    }

    /*
     * Function:	getMatchedID(String keyword)
     * Description:	Search Contact keywords and format it
     */
	public StringBuilder getMatchedID(String keyword) {
		//This matched ID will contain a correct format of the SQL Query
		List<String> matchedID = new ArrayList<String>();
		
    	// Scans the id-to-name map that onLoadFinished fills, matching names by case-insensitive
    	// substring. Example: {2:"Anna", 3:"Ben", 4:"Hanna"} with "ann" gives "(2,4)", in the
    	// map's key order.
    	for(String id:  ((CoreApplication)mActivity.getApplicationContext()).getLocalContactMap().keySet()){
			if(((CoreApplication)mActivity.getApplicationContext()).getLocalContactMap().get(id).toLowerCase().contains(keyword.toLowerCase())){
				//convert in this format (2,3,4)
				matchedID.add(id);
			}
		}
    	
    	StringBuilder sb = new StringBuilder();
        sb.append("(");
        
        for(String e: matchedID){
            sb.append(e);
            sb.append(",");
        }
        // The trailing comma is removed only when an ID was appended, so no match yields "()".
        if(matchedID.size()>0){
            sb.delete(sb.length()-1, sb.length());
        }
        sb.append(")");
		return sb;
	}
    
    /**
     * Starts with no cursor (one is swapped in by onLoadFinished) and with the flags from
     * getFrags, which are 0.
     */
    public SimpleCursorAdapter createAdapter() {
        return new SimpleCursorAdapter(getActivity(), getLayoutId(), 
                null /* swapCursor later */,getItemsFrom()/* from */,
        		getItemsTo()/* to */, getFrags()/* or FLAG_REGISTER_CONTENT_OBSERVER */);
    }
    
    /**
     * Example: column "name" gives "(name NOTNULL) AND (name != '' )", keeping only rows with a
     * non-empty value.
     */
    public static String getValidColumnQuery(final String column){
        return "("+column+" NOTNULL) AND "+"("+column+" != '' )";
    }
    
    public void setConditionalColumnQuery(final String conditionalColumn, final CharSequence keyword){
    	// A null or empty keyword selects every row whose column is non-empty.
    	if( keyword == null || keyword.equals("") ){
    		mSelection = getValidColumnQuery(conditionalColumn);
        } else {
        	// Example: O'Neil becomes O''Neil, so the quote stays inside the SQL string literal.
        	CharSequence modifiedKeyword = keyword.toString().replace("'", "''");//To work around apostrophes in keyword
            // Example: column "name" and keyword "Ab" give "(name NOTNULL) AND ((name like '%ab%'
            // ) OR (name like '%AB%' ))".
            mSelection = "("+conditionalColumn+" NOTNULL) AND (("+conditionalColumn+" like '%"+modifiedKeyword.toString().toLowerCase()+"%' ) OR "
            		+ "("+conditionalColumn+" like '%"+modifiedKeyword.toString().toUpperCase()+"%' ))";
        }
    }
    
    public void setConditionColumnID(final String conditionalColumn, final StringBuilder matchedID){
          // Example: column "col" with "(2,4)" gives "(col NOTNULL) AND (col in (2,4) )".
          mSelection = "("+conditionalColumn+" NOTNULL) AND ("+conditionalColumn+" in "+matchedID+" )";
    }
    
    /**
     * Example: ("age", ">", "3") gives "(age > '3')"; the operand is always quoted as a string.
     */
    public static String getCompareQuery(final String column, final String relation, final String operand){
        return "("+column +" "+ relation +" '"+ operand+"')";
    }
    
    /**
     * Builds a "?" placeholder clause whose value comes from the selection args.
     */
    public static String getStoredQuery(final String column){
        return "("+column+" = ?)";
    }
    
    /**
     * Returns the adapter's own cursor moved to the row, or null when there is no adapter, no
     * cursor or the position is out of range; callers should not keep it, since the next load
     * swaps it.
     */
    protected Cursor getCursorAtPosition(final int position){	
    	
    	if(mAdapter == null) {
    		return null;
    	}
		Cursor cursor = mAdapter.getCursor();
        
        if(cursor == null) return null;

        return cursor.moveToPosition(position)?cursor:null;
    }
    
    /**
     * Throws when the row cannot be reached instead of returning null.
     */
    public String getStringAtPosition(int position,String column){
        Cursor cursor = getCursorAtPosition(position);
        String ret;
        if (cursor == null){
            throw new RuntimeException("Failed to move cursor to " + position+" of "+column);
        }else {
            int index = cursor.getColumnIndex(column);
            ret = cursor.getString(index);
        }
        //Avoid returning a cursor.
        return ret;
    }
    
    /**
     * Same lookup as getStringAtPosition, read as int.
     */
    public int getIntAtPosition(int position,String column){
        Cursor cursor = getCursorAtPosition(position);
        int ret;
        if (cursor == null){
            throw new RuntimeException("Failed to move cursor to " + position+" of "+column);
        }else {
            int index = cursor.getColumnIndex(column);
            ret = cursor.getInt(index);
        }
        //Avoid returning a cursor.
        return ret;
    }
    
    /**
     * Same lookup, read as long.
     */
    public long getLongAtPosition(int position,String column){
        Cursor cursor = getCursorAtPosition(position);
        long ret;
        if (cursor == null){
            throw new RuntimeException("Failed to move cursor to " + position+" of "+column);
        }else {
            int index = cursor.getColumnIndex(column);
            ret = cursor.getLong(index);
        }
        //Avoid returning a cursor.
        return ret;
    }
    
    /**
     * Same lookup; returns the column's byte array as an Object.
     */
    public Object getBrobAtPosition(int position,String column){
        Cursor cursor = getCursorAtPosition(position);
        Object ret;
        if (cursor == null){
            throw new RuntimeException("Failed to move cursor to " + position+" of "+column);
        }else {
            int index = cursor.getColumnIndex(column);
            ret = cursor.getBlob(index);
        }
        //Avoid returning a cursor.
        return ret;
    }
    
    /**
     * Same lookup, read as double.
     */
    public double getDoubleAtPosition(int position,String column){
        Cursor cursor = getCursorAtPosition(position);
        double ret;
        if (cursor == null){
            throw new RuntimeException("Failed to move cursor to " + position+" of "+column);
        }else {
            int index = cursor.getColumnIndex(column);
            ret = cursor.getDouble(index);
        }
        //Avoid returning a cursor.
        return ret;
    }
    
    /**
     * Get displayed position contact picture according its ID.
     *
     * @param position
     *            Position of the list item of interest.
     * @param ID
     *            The column holding the contact ID.
     * @return Bitmap The contact picture of requested ID
     */
    public Bitmap getPhotoAtPosition(int position, final String ID) {
        Cursor cursor = getCursorAtPosition(position);
        if(cursor == null) return DEFAULT_AVATAR;

        // The ID column must hold a system contact _id; it is appended to Contacts.CONTENT_URI to
        // open that contact's photo stream.
        long contactId = cursor.getLong(cursor.getColumnIndex(ID));
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream photoDataStream = Contacts.openContactPhotoInputStream(
                mActivity.getContentResolver(), contactUri);

        // A null stream means the contact has no photo.
        if (photoDataStream == null) return DEFAULT_AVATAR;
        
        try {
        	Bitmap bm = BitmapFactory.decodeStream(photoDataStream);
        	if(bm == null) return DEFAULT_AVATAR;
			// Scale down so that neither side exceeds 100 pixels
			float w = bm.getWidth()/100f;
			float h = bm.getHeight()/100f;
			// The larger side decides the factor. Example: 400x200 gives w=4, h=2, scale 4, result
			// 100x50; 80x60 gives scale 0.8 and stays unchanged.
			float scale = Math.max(w, h);
			if (scale > 1) {
				int nw = (int)(bm.getWidth() / scale);
				int nh = (int)(bm.getHeight() / scale);
				Bitmap os = Bitmap.createScaledBitmap(bm, nw, nh, false);
				// The full-size bitmap is recycled once the scaled copy exists, so only the copy
				// is returned.
				bm.recycle();
				bm=os;
			}
			return bm;
        } finally {
        	try {
				photoDataStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A return inside finally replaces the bitmap that the try block returned, so a
				// failed close yields the default avatar.
				return DEFAULT_AVATAR;
			}
        }
    }
    
    /**
     * Get displayed position contact picture according its ID.
     * The method get string as an Uri rather than 
     * store it as an Android resource integer constant
     *
     * @param cursor
     *            Contains requested fields to get and build contact picture Uri
     * @param checkColumn
     *            The column to check whether current contact has a profile picture
     * @param displayedPhotoColumn
     *            The column to retrieve the photo identifier of current contact
     * @return String Contact picture Uri with attested ID that display into list item
     */
    protected String getPhotoUri(Cursor cursor, String checkColumn, String displayedPhotoColumn) {
		// Missing columns or an empty check value fall back to the default avatar ID; any
		// non-empty value, "0" included, counts as having a photo.
		int hasImageColumnIndex = cursor.getColumnIndex(checkColumn);
		if (hasImageColumnIndex < 0) {
			return DefaultAvatarResId;
		}
		String hasImage = cursor.getString(hasImageColumnIndex);
		if (hasImage == null || hasImage.isEmpty()) {
			return DefaultAvatarResId;
		}

		int displayedPhotoColumnIndex = cursor.getColumnIndex(displayedPhotoColumn);
		if (displayedPhotoColumnIndex < 0) {
			return DefaultAvatarResId;
		}
		String displayedPhoto = cursor.getString(displayedPhotoColumnIndex);
		// The photo column is parsed as a contact ID. Example: "42" gives the URI of contact 42
		// with the photo directory appended.
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(displayedPhoto));
		// Gets the URI for the person's image
		return Uri.withAppendedPath(contactUri,
				Contacts.Photo.CONTENT_DIRECTORY).toString();
    }


    public Activity getActivity(){
        return mActivity;
    }
    
    public Loader<Cursor> getLoader(){
        return mLoader;
    }
    
    public int getLoaderId() {
        return mLoaderId;
    }

    public int getLayoutId(){
        return mLayoutId;
    }
    
    /**
     * Looked up in the activity on every call, not cached.
     */
    public ListView getListView(){
        return (ListView)getActivity().findViewById(mListView);
    }
    
    public SimpleCursorAdapter getAdapter() {
        return mAdapter;
    }
    
    public String getSelection() {
        return mSelection;
    }

    public String[] getProjection() {
        return mProjection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public Uri getContentUri() {
        return mContentUri;
    }
    
    public String[] getItemsFrom(){
        return mItemsFrom;
    }
    
    public int[] getItemsTo(){
        return mItemsTo;
    }
    
    /**
     * Passed to the SimpleCursorAdapter constructor, so adapters get no flags, including no
     * content observer.
     */
    public int getFrags(){
        return 0;
    }

    /**
     * Takes effect only when onCreateLoader next runs, such as after restart.
     */
    protected void setContentUri(final Uri uri){
        mContentUri = uri;
    }

    protected void setSelectionArgs(String[] selArgs){
        mSelectionArgs = selArgs;
    }

    protected void setSelection(String selection){
        mSelection = selection;
    }

    /**
     * Clears the filter with a null constraint, detaches the binder and provider only when this
     * object itself implements those interfaces, and removes the cursor from the adapter;
     * exceptions are only printed.
     */
    public void stop(){
        trace("stop >>");

        if(mAdapter == null){
            trace("mAdapter is null.");
        }else{
            try{
	            final Filter filter = mAdapter.getFilter();
	            if (filter != null) {
	                filter.filter(null);
	            }
	            if( this instanceof SimpleCursorAdapter.ViewBinder) {
	                mAdapter.setViewBinder(null);
	            }
	            if( this instanceof FilterQueryProvider) {
	                mAdapter.setFilterQueryProvider(null);
	            }
	
	            // swapCursor leaves the old cursor open, since the loader owns and closes it.
	            mAdapter.swapCursor(null);
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
    }

    /**
     * Reads the current fields, not the ID or Bundle arguments, so changes made by filter apply on
     * each restart; forceLoad starts the query at once.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        trace("onCreateLoader >>");
        // Load the content
        CursorLoader ret =
            new CursorLoader(mActivity, mContentUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
        ret.forceLoad();
        return ret;
    }

    /*Swaps the loaded cursor into the adapter*/
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        trace("onLoadFinished >>");

        // Cleared first, even for a null cursor, so any pending retry check from restart sees the
        // load as finished.
        isLoadFinishCalled = true;
        isFilter = false;
                
        if(cursor == null){
            trace("onLoadFinished <<");
            return;
        }else{
        	//a LocalContactsPane is active
    		if((currentPane != null)&&(currentPane.getClass().toString().contains(mActivity.getPackageName().concat(".LocalContactsPane")))){
    			//cache the local contact names in the application map
		        if(((CoreApplication)mActivity.getApplicationContext()).getLocalContactMap().size()==0){
					if(cursor.moveToFirst()){
						do{
			        		String localContactID = cursor.getString(cursor.getColumnIndex(LocalContactsContentProvider.COLUMN_ID));				        		
			        		String localContactName = cursor.getString(cursor.getColumnIndex(LocalContactsContentProvider.COLUMN_NAME));
							((CoreApplication)mActivity.getApplicationContext()).getLocalContactMap().put(localContactID, localContactName);
					
						}while(cursor.moveToNext());
					}
		        }
    		}
        }
        
        try{
            // A cursor already closed is not shown; the adapter is emptied instead.
            if(cursor.isClosed()){
                trace("onLoadFinished cursor closed ("+getLoader().isAbandoned()+","+getLoader().isReset()+","+getLoader().isStarted()+")");
                mAdapter.swapCursor(null);
                return;
            }
            mAdapter.swapCursor(cursor);
        }catch(StaleDataException e){
            e.printStackTrace();
            // The adapter is replaced after stale data, keeping its binder and query provider.
            if (mAdapter != null) {
            	SimpleCursorAdapter.ViewBinder binder = mAdapter.getViewBinder();
            	FilterQueryProvider queryProvider = mAdapter.getFilterQueryProvider();
            	mAdapter.swapCursor(null);
            	mAdapter = createAdapter();
            	mAdapter.setViewBinder(binder);
            	mAdapter.setFilterQueryProvider(queryProvider);
            	// The replacement adapter is attached only when a list view ID exists.
            	if (mListView >= 0) resetAdapter();
            }
        }
        
        trace("onLoadFinished <<");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        trace("onLoaderReset >>");
        // Drops the adapter's reference before the loader closes the cursor it held.
        mAdapter.swapCursor(null);
        trace("onLoaderReset <<");
    }
}
