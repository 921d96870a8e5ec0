/*
 * A list pane that shows content-provider rows in the ListView whose id it is given, and resolves
 * display names for phone numbers. For three particular image resource ids the constructor queries
 * LocalContactsContentProvider itself and keeps that cursor for the adapter. Any other id lets
 * ContentProviderList build its own adapter. updatePane restarts the list, rebinds it to the
 * category and resets the adapter, and onPaneLeave stops the list and closes the held cursor.
 * getNameFromContacts resolves names through CallInfo and caches them in the two public maps,
 * which setName passes in.
 */
package com.zennolor.MobileSoftphone;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brarara.callcontroller.Configurations;

public class ContentProviderPane extends Pane
    implements FilterQueryProvider, SimpleCursorAdapter.ViewBinder
{

    protected static final String DATE = "date";
    protected static final String ICON = "icon";
    protected static final String ID = "id";
    protected static final String NAME = "name";
    protected static final String NUMBER = "number";
    protected static final String POSITION = "position";
    protected static final String TITLE = "title";
    static private final String Tag = ContentProviderPane.class.getSimpleName();
    /**
     * Id of the ListView looked up in the activity on each getListView call.
     */
    private int mListViewId;
    /**
     * Cache from a raw number to its resolved name, which may be null; filled by
     * getNameFromContacts.
     */
    public
        Map<String, String> nameContactMap;

    /**
     * Cache from a resolved name to its name category; keyed by name, so numbers that resolve to
     * the same name share one entry and the last write wins.
     */
    public
        Map<String, Integer> contactTypeMap;
    protected ContentProviderList mContentProviderList;
    /**
     * Category of the last name resolved by getNameFromContacts: 0 when no lookup set it, 3 when
     * the name came from the cursor's name column, otherwise the value CallInfo reports.
     */
    protected int mNameCate;
    /**
     * Cursor from the local contacts provider, held only for the three special image ids; handed
     * to the adapter and closed when the pane is left.
     */
    private Cursor mCursor;

    private void trace(String msg)
    {
        Configurations.trace(Tag, msg);
    }

    public ContentProviderPane(Category category, int imgResourceId, int layoutId, int listViewId, Uri uri, int itemLayoutId, String[] projection, String selection, String[] itemsFrom, int[] itemsTo)
    {
        this(category, imgResourceId, layoutId, listViewId, uri, itemLayoutId, projection, selection, itemsFrom, itemsTo, "sort_key");
    }

    public ContentProviderPane(Category category, int imgResourceId, int layoutId, int listViewId, Uri uri, int itemLayoutId, String[] projection, String selection, String[] itemsFrom, int[] itemsTo,
                               String sortOrder)
    {
        this(category, imgResourceId, layoutId, listViewId, uri, itemLayoutId, projection, selection, null, itemsFrom, itemsTo, sortOrder);
    }

    public ContentProviderPane(Category category, int imgResourceId, int layoutId, int listViewId, Uri uri,
                               int itemLayoutId, String[] projection, String selection, String[] selectionArgs, String[] itemsFrom, int[] itemsTo, String sortOrder)
    {
        super(category, imgResourceId, layoutId, new int[]{listViewId});

        trace("Constructor >>");

        // Must be set before setListener, because setListener finds the ListView through this id.
        mListViewId = listViewId;

        setListener();

        // The three listed ids get an adapter over a cursor this pane queries and owns; any other
        // id uses ContentProviderList's own adapter.
        switch (imgResourceId)
        {
            case R.layout.main_pane:
            case R.drawable.mim_local_contacts_all:
            case R.drawable.mim_history:
                if (mCursor != null && !mCursor.isClosed())
                {
                    mCursor.close();
                    mCursor = null;
                }
                // onCreate is called by hand because the provider is built directly instead of
                // through the system.
                LocalContactsContentProvider localContacts = new LocalContactsContentProvider(category.getMainActivity());
                localContacts.onCreate();
                mCursor = localContacts.query(uri, projection, selection, selectionArgs, sortOrder);
                mContentProviderList = new ContentProviderList(imgResourceId, uri, getActivity(), listViewId, itemLayoutId,
                                                               projection, selection, selectionArgs, itemsFrom, itemsTo, sortOrder)
                {
                    @Override
                    public SimpleCursorAdapter createAdapter()
                    {
                        // Returns an adapter over the pane's own cursor instead of one
                        // ContentProviderList would query.
                        return new SimpleCursorAdapter(
                                getActivity(),
                                getLayoutId(),
                                ContentProviderPane.this.mCursor,
                                getItemsFrom(),
                                getItemsTo(),
                                getFrags());
                    }
                };

                break;
            default:
                mContentProviderList = new ContentProviderList(imgResourceId, uri, getActivity(), listViewId, itemLayoutId,
                                                               projection, selection, selectionArgs, itemsFrom, itemsTo, sortOrder);
        }
        // Both caches are created before initialize and resetAdapter, so they exist by the time
        // rows are bound.
        nameContactMap = new HashMap<String,String>();
        contactTypeMap = new HashMap<String,Integer>();
        // This pane is passed twice because it serves as both the FilterQueryProvider and the
        // ViewBinder.
        mContentProviderList.initialize(null, this, this);
        mContentProviderList.resetAdapter();

        trace("Constructor <<");
    }

    @Override
    public void onClick(View view)
    {
    }

    @Override
    public boolean onLongClick(View view)
    {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        return false;
    }

    @Override
    protected void updatePane()
    {
        trace("updatePane >>");
        if (mContentProviderList != null)
        {
            restartLoader();
            mContentProviderList.setPane(mCategory);
            mContentProviderList.resetAdapter();
        }
        else
        {
            Configurations.errorTrace(Tag, "ContentProviderList is null.");
        }
    }

    @Override
    protected void onPaneLeave()
    {
        trace("onPaneLeave >>");
        // The list is stopped before the cursor is closed; the cursor is nulled so a second leave
        // does not close it again.
        mContentProviderList.stop();
        if (mCursor != null && !mCursor.isClosed())
        {
            mCursor.close();
            mCursor = null;
        }
        super.onPaneLeave();

        trace("onPaneLeave <<");
    }

    @Override
    protected void restartLoader()
    {
        trace("restartLoader >>");
        mContentProviderList.restart(null, this, this);
    }

    //////////////////////////////////////////////////////////////////////////
    // SimpleCursorAdapter.ViewBinder override
    //////////////////////////////////////////////////////////////////////////
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        // Returning false leaves every column to SimpleCursorAdapter's default text or image
        // binding.
        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    // FilterQueryProvider override
    //////////////////////////////////////////////////////////////////////////
    @Override
    public Cursor runQuery(CharSequence keyword)
    {
        trace("runQuery >> keyword : " + keyword);
        return null;
    }

    @Override
    protected void setListener()
    {
        trace("setListener >>");
        ListView listView = getListView();
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected ListView getListView()
    {
        MainActivity activity = getActivity();
        ListView listView = (ListView)activity.findViewById(mListViewId);
        return listView;
    }

    //アイコン設定
    protected boolean setIcon(View v, Cursor cursor, int viewId, String idColumn, String imageUrlColumn)
    {
        boolean result = false;
        // v itself must be an ImageView. findViewById on a plain view matches only the view
        // itself, so the icon is set only when v's own id is viewId.
        if (! (v instanceof ImageView))
        {
            return result;
        }
        try
        {
            ImageView imageView = (ImageView)v.findViewById(viewId);
            if (imageView != null)
            {
                String uri = mContentProviderList.getPhotoUri(cursor, idColumn, imageUrlColumn);
                if (uri == null || uri.isEmpty())
                {
                    trace("icon is null.");
                    // With no photo, the avatar's resource id is passed as a string;
                    // SimpleCursorAdapter.setViewImage treats a numeric string as a resource id
                    // and anything else as a URI.
                    uri = String.valueOf(R.drawable.image_avatar);
                }
                mContentProviderList.getAdapter().setViewImage(imageView, uri);
                result = true;
            }
        }
        catch (Exception e)
        {
            // Any failure is only printed, and the method reports false.
            e.printStackTrace();
        }
        return result;
    }

    //名前設定
    protected boolean setName(View v, Cursor cursor, int columnIndex, int viewId)
    {
        boolean result = false;
        trace("setName >> cursor=" + cursor + ", columnIndex=" + columnIndex + ", viewId=" + viewId);
        // As in setIcon, v must itself be the TextView with id viewId; otherwise nothing is bound
        // and false is returned.
        if (! (v instanceof TextView))
        {
            trace("setName << not textview => Skip");
            return result;
        }

        try
        {
            TextView textView = (TextView)v.findViewById(viewId);
            if (textView == null)
            {
                trace("setName << nameView == null => Skip");
                return result;
            }

            // isDoAddContact is false here, so a number without a name falls back to the text
            // CallInfo.getNameFromNumber gives, not to null.
            String name = getNameFromContacts(nameContactMap,contactTypeMap, cursor, false);

            mContentProviderList.getAdapter().setViewText(textView, name);
            result = true;
            trace("setName << true");
        }
        catch (Exception e)
        {
            Configurations.errorTrace(Tag, "setName " + e.getMessage());
            e.printStackTrace();
            trace("setName << false");
        }

        return result;
    }
    //名前設定
    protected String getNameFromContacts(Map<String, String> nameContactMap, Map<String, Integer> nameCateMap,Cursor cursor, boolean isDoAddContact)
    {
        // Resolves a display name from the cursor's number column. Further lookups run only when
        // CallInfo.getNameFromNumber returns the number unchanged. Every path except a cache hit
        // writes its result and category back into both maps.
        int colName;
        trace("getNameFromContacts >> cursor=" + cursor + ", isDoAddContact=" + isDoAddContact);
        String name = "";
        colName = cursor.getColumnIndex("number");
        String number = cursor.getString(colName);
        name  = CallInfo.getNameFromNumber(getActivity(),number);

        mNameCate = 0;
        // A name different from the number is kept with category 0 and cached straight away.
        if(name.equals(number))
        {
            boolean isInternal = false;
            int DCExternalNumMinLength = getActivity().getSettingExternalNumMinLength();

            StringBuilder stb_number = new StringBuilder(number);
            String pattern = "[Pp,Ww;]";

            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(stb_number);

            // Cuts the number at the first P, p, W, w, comma or semicolon; "03-1234,567" becomes
            // "03-1234".
            if(m.find())
            {
                stb_number = new StringBuilder(stb_number.toString().substring(0,m.start()));
            }

            pattern = "[^\\d*#]";
            // Keeps only digits, * and #, so "03-1234" becomes "031234", 6 characters; with a
            // minimum external length of 7 it counts as internal.
            StringBuilder stb_number1 = new StringBuilder(stb_number.toString().replaceAll(pattern,""));
            if (stb_number1.length() < DCExternalNumMinLength)
            {
                isInternal = true;
            }

            CallInfo callInfo = new CallInfo(getActivity(),getActivity().getString(R.string.app_name));
            // The cache is keyed by the raw number, not by the cleaned one.
            boolean isFound = nameContactMap.containsKey(number);

            if (isFound)
            {
                // a cached name may be null when nothing was found before
                name = nameContactMap.get(number);

                mNameCate = (Integer)(nameCateMap.get(name));

                // When adding a contact, a cached name with category 0 is reported as null.
                if (isDoAddContact && mNameCate == 0)
                {
                    name = null;
                }
                return name;
            }

            name = callInfo.loadContactInfo_History(getActivity(),stb_number1.toString(),getActivity().getSettingExternalNumMinLength(),isInternal);                      //見つかった名前
            mNameCate = callInfo.getNameCate();
            // If the history lookup finds nothing, the cursor's own name column is used with
            // category 3. When that column is null, the result is null for adding a contact,
            // otherwise getNameFromNumber's text.
            if(name.equals(""))
            {
                colName = cursor.getColumnIndex("name");
                String nameCache = cursor.getString(colName);
                if (nameCache != null)
                {
                    name = nameCache;
                    mNameCate = 3;
                }
                else
                {
                    if (isDoAddContact)
                    {
                        name = null;
                    }
                    else
                    {
                        name  = CallInfo.getNameFromNumber(getActivity(),number);
                    }
                }
            }
        }

        trace("getNameFromContacts >> name=" + name);
        nameContactMap.put(number, name);
        nameCateMap.put(name, mNameCate);

        return name;
    }


}
