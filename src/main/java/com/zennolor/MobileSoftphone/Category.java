/*
 * Builds one screen of MainActivity and routes its events. The constructor inflates the layout at
 * once; initialize binds the menu buttons to the listener and pushes a first pane chosen by the
 * layout id; updatePane and popPane then change the pane stack. Every lifecycle, dialog and call
 * event reaches only the pane on top and does nothing while the stack is empty. The menu is found
 * anew on each use by walking the views under category_place_holder, so whatever layout is shown
 * there gets the selection and the record icons.
 */
package com.zennolor.MobileSoftphone;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;
import jp.co.brarara.callcontroller.ICallListener;

/**
 * One screen of MainActivity: a layout inflated into category_place_holder of main_frame, the
 * MultiIconsButtons of that layout as its menu, and a stack of Panes shown in pane_place_holder.
 * The call events go to the pane on top.
 */
public class Category implements ICallListener {

	private static final String Tag = Category.class.getSimpleName();

	/** Listener for the menu buttons; icon is the button's tag (the first icon of its set). */
	public interface OnClickListener {
		boolean onClickMenu(int icon);
	}

	protected MainActivity mActivity;
	/**
	 * The category's layout id; initialize also uses it to choose the first pane, and getPaneIcon
	 * returns it while the stack is empty.
	 */
	protected int mParentId;
	/**
	 * The top is the pane shown; the panes below are those a pushing updatePane left, to which
	 * popPane returns.
	 */
	public final Stack<Pane> mCurrentPane = new Stack<Pane>();

	private OnClickListener mListener;
	/**
	 * Icon of the selected button, -1 while no button holds the icon last selected.
	 */
	private int mCurrentButton = -1;

	private void trace(String message) {
		Configurations.trace(Tag, message);
	}

	public Category(MainActivity activity, int parentId) {
		trace("Constructor >> " + parentId);
		mActivity = activity;
		mParentId = parentId;
		// Inflating in the constructor replaces whatever layout was in the place holder before
		// initialize runs.
		setView();
	}

	public MainActivity getMainActivity() {
		return mActivity;
	}

	public CallController getCallController() {
		return mActivity.getCallController();
	}

	public int getLayoutId() {
		return mParentId;
	}

	/** Puts the layout in place of the one shown in category_place_holder. */
	protected void setView() {
		ViewGroup placeHolder = (ViewGroup) mActivity.findViewById(R.id.category_place_holder);
		placeHolder.removeAllViews();
		mActivity.getLayoutInflater().inflate(mParentId, placeHolder);
	}

	/**
	 * Binds the menu buttons to the listener and shows the category's first pane. The categories
	 * made only to draw their menu (MainActivity.updateCategory) get one too, which the pane they
	 * show next replaces.
	 */
	protected void initialize(OnClickListener listener) {
		trace("initialize >>");
		mListener = listener;
		setMenuListener();
		// Only an empty stack gets a first pane, so a category initialized again keeps its panes.
		if (mCurrentPane.isEmpty()) {
			// The first pane is keyed like a menu icon: main_category by its main_pane layout, the
			// others by their all-contacts, outgoing-history or all-records icon; other layouts
			// start without a pane.
			switch (mParentId) {
			case R.layout.main_category:
				updatePane(mParentId, R.layout.main_pane, true, null);
				break;
			case R.layout.local_contacts_category:
				updatePane(mParentId, R.drawable.mim_local_contacts_all, true, null);
				break;
			case R.layout.history_category:
				updatePane(mParentId, R.drawable.mim_history_out, true, null);
				break;
			case R.layout.record_category:
				updatePane(mParentId, R.drawable.mim_record_all, true, null);
				break;
			default:
				break;
			}
		}
		// Read after the first pane, so the record buttons show whether any unread record is left.
		updateRecordIcon();
		trace("initialize <<");
	}

	/** Called after MainActivity.setContentView(main_frame): builds the layout and the top pane again. */
	protected void resetView() {
		trace("resetView >>");
		setView();
		setMenuListener();
		// The stack outlives the views; only its top pane is rebuilt, and the button holding its
		// icon is selected again.
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().resetView();
			selectButtonIfShown(mCurrentPane.peek().getIcon());
		}
		updateRecordIcon();
	}

	protected void setListener() {
	}

	/** Selects the button whose icon set holds icon and shows that icon; the others are released. */
	public void selectButton(int icon) {
		// Reset first, so it stays -1 when no button holds icon; every button that does not hold
		// it is released.
		mCurrentButton = -1;
		for (MultiIconsButton button : getMenuButtons()) {
			boolean selected = contains(button.getIcons(), icon);
			button.setSelected(selected);
			if (selected) {
				button.changeIcon(icon);
				mCurrentButton = icon;
			}
		}
	}

	public int getCurrentButton() {
		return mCurrentButton;
	}

	/**
	 * Shows the pane of toPane: pushed over the current pane (isStackUpdate) or in its place.
	 * @return false for an unknown pane or when building it failed
	 */
	public boolean updatePane(int fromPane, int toPane, boolean isStackUpdate, Bundle bundle) {
		trace("updatePane >> " + fromPane + " -> " + toPane);
		try {
			if (!mCurrentPane.isEmpty()) {
				// The old top leaves in both cases; with isStackUpdate it stays below the new
				// pane, otherwise it is dropped from the stack.
				mCurrentPane.peek().onPaneLeave();
				if (!isStackUpdate) {
					mCurrentPane.pop();
				}
			}
			Pane pane;
			// Several icons share one pane class and differ in its arguments: HistoryPane gets
			// true for mim_history_out and false for the incoming and notify icons, and each
			// record icon picks a RecordPane selection.
			switch (toPane) {
			case R.layout.main_pane:
			case R.drawable.mim_local_contacts_all:
				pane = new LocalContactsPane(this, toPane, bundle);
				break;
			case R.drawable.mim_contact:
			case R.drawable.mim_contact_all:
				pane = new ContactsPane(this, toPane, bundle);
				break;
			case R.drawable.mim_contact_group:
				pane = new GroupPane(this, bundle);
				break;
			case R.layout.group_contact_pane:
				pane = new GroupContactPane(this, bundle);
				break;
			case R.drawable.mim_dial:
				pane = new DialPane(this, bundle);
				break;
			case R.drawable.mim_history_out:
				pane = new HistoryPane(this, toPane, true, bundle);
				break;
			case R.drawable.mim_history_in:
			case R.drawable.mim_history_in_notify:
			case R.drawable.mim_history_notify:
				pane = new HistoryPane(this, toPane, false, bundle);
				break;
			case R.drawable.mim_record_all:
				pane = new RecordPane(this, toPane, RecordPane.SELECTION_ALL, bundle);
				break;
			case R.drawable.mim_record_unread:
			case R.drawable.mim_record_unread_new:
				pane = new RecordPane(this, toPane, RecordPane.SELECTION_NEW, bundle);
				break;
			case R.drawable.mim_record_read:
				pane = new RecordPane(this, toPane, RecordPane.SELECTION_OLD, bundle);
				break;
			case R.drawable.mim_record_talk:
				pane = new RecordPane(this, toPane, RecordPane.SELECTION_RECORD, bundle);
				break;
			default:
				Configurations.errorTrace(Tag, "updatePane this icon don't know.");
				return false;
			}
			// Pushed before updatePane, so while the pane builds itself it is already the top that
			// the events and getPaneIcon reach.
			mCurrentPane.push(pane);
			pane.updatePane();
			selectButtonIfShown(toPane);
		} catch (RuntimeException e) {
			// A RuntimeException while building or showing the pane is printed and reported as
			// false.
			e.printStackTrace();
			return false;
		}
		trace("updatePane <<");
		return true;
	}

	/** Back: leaves the top pane and shows the one below it; false when there is none. */
	public boolean popPane() {
		// The last pane is never popped; false leaves Back to the caller.
		if (mCurrentPane.size() <= 1) {
			return false;
		}
		mCurrentPane.pop().onPaneLeave();
		// Builds the whole view again (the menu hidden by HistoryPane shows again) and lets the
		// pane attach its own listeners.
		mCurrentPane.peek().onConfigurationChanged();
		return true;
	}

	public void popDialPane() {
		// Pops only when a DialPane is on top; a dial pane lower in the stack stays.
		if (!mCurrentPane.isEmpty() && mCurrentPane.peek() instanceof DialPane) {
			popPane();
		}
	}

	/** Takes the dial panes off the stack; the caller has left the shown pane already. */
	public void removeDialPane() {
		// The stack's iterator walks it as a list and its remove takes the element out, so every
		// DialPane goes, wherever it lies.
		Iterator<Pane> it = mCurrentPane.iterator();
		while (it.hasNext()) {
			if (it.next() instanceof DialPane) {
				it.remove();
			}
		}
	}

	/** A record was read or deleted: the menu drops its "new" icon when no unread record is left. */
	public void releaseRecordUnread() {
		updateRecordIcon();
	}

	public int getPaneIcon() {
		// An empty stack gives the layout id.
		return mCurrentPane.isEmpty() ? mParentId : mCurrentPane.peek().getIcon();
	}

	public Bundle getBundle() {
		return mCurrentPane.isEmpty() ? null : mCurrentPane.peek().getBundle();
	}

	/**
	 * The pane stack is kept: MainActivity still reaches the left category's top pane. The category
	 * below a popped one is left again while the popped one's layout, maybe without panes, is shown.
	 */
	protected void onLeave() {
		// The top pane is told to leave only while a pane place holder is shown.
		if (mActivity.findViewById(R.id.pane_place_holder) != null) {
			onPaneLeave();
		}
	}

	protected void onPaneLeave() {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onPaneLeave();
		}
	}

	public void onResume() {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onResume();
		}
	}

	public void onPause() {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onPause();
		}
	}

	public void onConfigurationChanged() {
		if (mCurrentPane.isEmpty()) {
			// Without a pane the whole activity view is rebuilt by MainActivity.
			mActivity.resetView();
		} else {
			mCurrentPane.peek().onConfigurationChanged();
		}
	}

	protected Dialog onCreateDialog(int id, Bundle bundle) {
		return mCurrentPane.isEmpty() ? null : mCurrentPane.peek().onCreateDialog(id, bundle);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onChangeCallControllerState(CallConstants.ControllerState state, CallConstants.Result cause) {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onChangeCallControllerState(state, cause);
		}
	}

	@Override
	public void onChangeCallState(CallConstants.CallState state, CallConstants.Result cause) {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onChangeCallState(state, cause);
		}
	}

	@Override
	public void onCompletePlayAudioFile(CallConstants.Result cause) {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onCompletePlayAudioFile(cause);
		}
	}

	@Override
	public void onCompleteRecordingAudio(CallConstants.Result cause) {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onCompleteRecordingAudio(cause);
		}
	}

	@Override
	public void onCompleteAuthentication(CallConstants.LicenseState state, CallConstants.Result cause) {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onCompleteAuthentication(state, cause);
		}
	}

	@Override
	public void onChangePreview(SurfaceView preview, CallConstants.VideoInputDevice device) {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onChangePreview(preview, device);
		}
	}

	@Override
	public void onError(CallConstants.Result reason) {
		if (!mCurrentPane.isEmpty()) {
			mCurrentPane.peek().onError(reason);
		}
	}

	private void setMenuListener() {
		for (MultiIconsButton button : getMenuButtons()) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						// The listener's boolean answer is not used here; with no listener set,
						// clicks are ignored.
						mListener.onClickMenu((Integer) v.getTag());
					}
				}
			});
		}
	}

	/** Panes without a button of their own (a group's contacts) leave the selection as it is. */
	private void selectButtonIfShown(int icon) {
		// Stops at the first button holding icon; selectButton then walks all buttons again.
		for (MultiIconsButton button : getMenuButtons()) {
			if (contains(button.getIcons(), icon)) {
				selectButton(icon);
				return;
			}
		}
	}

	private void updateRecordIcon() {
		boolean unread = false;
		// Counts the records matching RecordPane.SELECTION_NEW; a null cursor counts as none.
		Cursor cursor = mActivity.getContentResolver().query(RecordContentProvider.CONTENT_URI,
				null, RecordPane.SELECTION_NEW, null, null);
		if (cursor != null) {
			unread = cursor.getCount() > 0;
			cursor.close();
		}
		for (MultiIconsButton button : getMenuButtons()) {
			int[] icons = button.getIcons();
			// Only buttons whose set holds both the plain and the new icon are switched; with one
			// unread record, for example, the record button shows mim_record_new.
			if (contains(icons, R.drawable.mim_record) && contains(icons, R.drawable.mim_record_new)) {
				button.changeIcon(unread ? R.drawable.mim_record_new : R.drawable.mim_record);
			}
			if (contains(icons, R.drawable.mim_record_unread) && contains(icons, R.drawable.mim_record_unread_new)) {
				button.changeIcon(unread ? R.drawable.mim_record_unread_new : R.drawable.mim_record_unread);
			}
		}
	}

	/** The buttons of the layout shown now, which may be another category's (see initialize). */
	private List<MultiIconsButton> getMenuButtons() {
		List<MultiIconsButton> buttons = new ArrayList<MultiIconsButton>();
		// With no place holder shown findViewById gives null, the walk yields an empty list, and
		// the menu methods do nothing.
		addMenuButtons(mActivity.findViewById(R.id.category_place_holder), buttons);
		return buttons;
	}

	private static void addMenuButtons(View view, List<MultiIconsButton> buttons) {
		// Depth first over all children; a found button is not searched inside.
		if (view instanceof MultiIconsButton) {
			buttons.add((MultiIconsButton) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				addMenuButtons(group.getChildAt(i), buttons);
			}
		}
	}

	private static boolean contains(int[] icons, int icon) {
		// A button without icons holds none.
		if (icons != null) {
			for (int i : icons) {
				if (i == icon) {
					return true;
				}
			}
		}
		return false;
	}
}
