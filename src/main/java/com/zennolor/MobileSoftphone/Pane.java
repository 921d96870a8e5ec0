/*
 * Abstract base for panes that MainActivity shows inside its pane_place_holder view, reaching the
 * activity through the Category. The constructor inflates the layout into that holder; resetView
 * inflates it again and then runs updatePane and setListener, and onPaneLeave empties the holder.
 * Every call-listener and click or item callback is a no-op default. getListView returns null, so
 * the list-position helpers do nothing until a subclass supplies a list. The static helpers build
 * SQL selection strings for content queries.
 */
package com.zennolor.MobileSoftphone;

import android.app.Dialog;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;
import jp.co.brarara.callcontroller.ICallListener;

public abstract class Pane implements ICallListener, View.OnClickListener,
        View.OnLongClickListener, ListView.OnItemClickListener,
        ListView.OnItemLongClickListener {
    private static final String Tag = Pane.class.getSimpleName();
    protected Category mCategory;
    private int mIconId;
    private int mLayoutId;

    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    /**
     * If setView fails with a NullPointerException, it is caught here and mCategory is cleared
     * rather than the constructor failing.
     */
    public Pane(Category category, int iconId, int layoutId,
            int[] listViewIds) {
        trace("constructor >>");
        try {
            mCategory = category;
            mIconId = iconId;
            mLayoutId = layoutId;
            setView();
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (mCategory != null) {
                mCategory = null;
            }
        }
        trace("constructor <<");
    }

    /**
     * inflate with a root attaches the new layout to the holder and returns the holder itself. A
     * null holder or null result is turned into a NullPointerException for the constructor to
     * handle.
     */
    protected void setView() {
        trace("setView >>");
        MainActivity activity = getActivity();
        ViewGroup placeHolder = (ViewGroup) activity
                .findViewById(R.id.pane_place_holder);
        if (placeHolder == null) {
            throw new NullPointerException();
        } else {
            ViewGroup layout = (ViewGroup) activity.getLayoutInflater()
                    .inflate(mLayoutId, placeHolder);
            if (layout == null) {
                throw new NullPointerException();
            }
        }
        trace("setView <<");
    }

    /**
     * The view must exist before updatePane and setListener look up its children.
     */
    protected void resetView() {
        setView();
        updatePane();
        setListener();
    }

    protected void restartLoader() {
    }

    protected void updatePane() {
        trace("updatePane >>");
    }

    protected void onPaneLeave() {
        trace("onPaneLeave >>");
        // Removing every child lets the next pane inflate into an empty holder, which getLayout
        // relies on when it reads child 0.
        ViewGroup panePlace = (ViewGroup) (getActivity()
                .findViewById(R.id.pane_place_holder));
        panePlace.removeAllViews();
        trace("onPaneLeave <<");
    }

    protected static final String STATE = "state";
    protected static final String AND = " AND ";
    protected static final String NUMBER_MIME_SELECTION = getCompareQuery(
            "mimetype", "=", "vnd.android.cursor.item/phone_v2");
    protected static final String GROUP_MIME_SELECTION = getCompareQuery(
            "mimetype", "=", "vnd.android.cursor.item/group_membership");
    protected static final String DISPLAY_NAME_ORDER = "sort_key";

    /**
     * For example, column "x" gives "(x NOTNULL) AND (x != '' )", matching rows where the column
     * is neither null nor empty.
     */
    protected static String getValidColumnQuery(String column) {
        return "(" + column + " NOTNULL)" + AND + "(" + column + " != " + "''"
                + " )";
    }

    /**
     * The value is quoted as a string literal: key "mimetype", operator "=" and value
     * "vnd.android.cursor.item/phone_v2" give "(mimetype = 'vnd.android.cursor.item/phone_v2')".
     */
    protected static String getCompareQuery(String key, String operator,
            String value) {
        return "(" + key + " " + operator + " " + "'" + value + "')";
    }

    /**
     * The ? placeholder is filled from the selection arguments, so the value is bound rather than
     * spliced into the string.
     */
    protected static String getStoredQuery(String key) {
        return "(" + key + " = ?)";
    }

    /**
     * The holder's first child is the root of the inflated pane layout.
     */
    protected ViewGroup getLayout() {
        ViewGroup layout = (ViewGroup) ((ViewGroup) getActivity()
                .findViewById(R.id.pane_place_holder)).getChildAt(0);
        return layout;
    }

    protected View getChildView(int i) {
        ViewGroup layout = getLayout();
        return layout.getChildAt(i);
    }

    protected MainActivity getActivity() {
        return mCategory.getMainActivity();
    }

    public CallController getCallController() {
        return getActivity().getCallController();
    }

    protected int getIcon() {
        return mIconId;
    }

    protected ListView getListView() {
        return null;
    }

    protected Bundle getBundle() {
        return null;
    }

    protected void setListener() {
    }

    protected void setListViewPosition(int position) {
        if (getListView() != null) {
            trace("setListViewPosition >> position is " + position);
            getListView().setSelection(position);
        }
    }

    /**
     * Returns -1 when there is no list view, otherwise the index of the first visible row.
     */
    protected int getListViewPosition() {
        int ret;
        if (getListView() == null) {
            ret = -1;
        } else {
            trace("getListPosition >>");
            ret = getListView().getFirstVisiblePosition();
        }
        return ret;
    }

    // interface
    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Handled by the activity's resetView rather than by the pane.
     */
    public void onConfigurationChanged() {
        trace("onConfigurationChanged >>");
        getActivity().resetView();
    }

    public Dialog onCreateDialog(int id, Bundle bundle) {
        trace("onCreateDialog >>");
        return null;
    }

    @Override
    public void onChangeCallControllerState(CallConstants.ControllerState state,
            CallConstants.Result cause) {
    }

    @Override
    public void onChangeCallState(CallConstants.CallState state, CallConstants.Result cause) {
    }

    @Override
    public void onCompletePlayAudioFile(CallConstants.Result cause) {
    }

    @Override
    public void onCompleteRecordingAudio(CallConstants.Result cause) {
    }

    @Override
    public void onCompleteAuthentication(CallConstants.LicenseState state, CallConstants.Result cause) {
    }

    @Override
    public void onChangePreview(SurfaceView preview, CallConstants.VideoInputDevice device) {
    }

    @Override
    public void onError(CallConstants.Result reason) {
    }
}
