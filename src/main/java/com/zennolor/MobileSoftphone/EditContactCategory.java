/*
 * Shows a form for adding or editing one local contact row, filling its text fields from nothing,
 * from a stored row found by the bundle's id, or from call-history values passed in the bundle.
 * datahash keeps each column's starting value, and every text change compares the form against it,
 * enabling the register button when something differs. On register, fromInputData collects the
 * fields, createMessage and checkEmailAddress validate them, and the row is inserted or updated
 * through LocalContactsContentProvider while the application's local contact map is kept in step.
 * isPageBack intercepts the back key to confirm discarding changes, and uses clickOkButton so that
 * the re-sent key passes through on its second run.
 */
package com.zennolor.MobileSoftphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

import net.sqlcipher.Cursor;

public class EditContactCategory extends Category {
	/**
	 * Log tag passed to Configurations.trace and Log.d by every method here.
	 */
	private static final String Tag = EditContactCategory.class.getSimpleName();
	private void trace(String msg) {
		Configurations.trace(Tag, msg);
	}

	/**
	 * Selection with one placeholder, always bound to the contact id as a string in editConstants,
	 * the register update and the confirmation dialog's update.
	 */
	private static final String WHERE = LocalContacts.ID.physicalColumnName() + "=?";

	/**
	 * registerType takes one of these two values, and the register click uses it to choose insert
	 * or update.
	 */
	private static final int ADD_CONSTANTS = 0;
	private static final int EDIT_CONSTANTS = 1;
	/**
	 * Set by addConstants or editConstants; if neither runs, it keeps the int default 0, which
	 * equals ADD_CONSTANTS.
	 */
	private int registerType;
	/**
	 * Starting value of each column keyed by physical column name, with "" standing for null;
	 * equalsData compares only the columns present here.
	 */
	private HashMap<String, String> datahash;
	/**
	 * The bundle this pane was opened with; read again on register for "id" and FROM_HISTORY, and
	 * set to null after a save.
	 */
	private Bundle mBundle;
	private boolean launchFromHistory;
	private boolean fromHistoryOut;
	
	/**
	 * One-shot flag set just before the back key is dispatched again, so the next isPageBack call
	 * lets it through instead of prompting.
	 */
	private boolean clickOkButton ;
	
	public static final String FROM_HISTORY = "fromHistory";
	public static final String HISTORY_OUT = "historyOut";
	
	/**
	 * Possible int values stored under FROM_HISTORY; Bundle.getInt returns 0 when the key is
	 * absent, which matches neither.
	 */
	public static final int ADD_FROM_HISTORY = 10;
	public static final int EDIT_FROM_HISTORY = 11;
	
	/**
	 * createView runs first because the history path calls setContentView, which replaces the view
	 * hierarchy; buttons and fields are looked up only afterwards so the listeners bind to the
	 * views now on screen. Because the watchers are attached after the fields are filled, filling
	 * them does not trigger equalsData.
	 */
	public EditContactCategory(MainActivity activity, int id, Bundle bundle) {
		super(activity, id);
		trace("Constructor >>");
		clickOkButton=false;
		mBundle = bundle;
		datahash = new HashMap<String, String>();
		createView(bundle);

		ImageButton addButton = (ImageButton) mActivity.findViewById(R.id.register_button);
		addButton.setVisibility(View.VISIBLE);
		// From history the form already holds values that are not yet saved, so the button starts
		// enabled; in plain add or edit the fields equal datahash, so it starts disabled.
		if(launchFromHistory == true) {
			addButton.setColorFilter(0xCCffffff, PorterDuff.Mode.SRC_IN);
			addButton.setEnabled(true);
		} else {
			addButton.setColorFilter(0xCCA0A0A0, PorterDuff.Mode.SRC_IN);
			addButton.setEnabled(false);
		}
		addImageButtonListener(addButton);
		EditText editText_contacts_name = (EditText) mActivity.findViewById(R.id.contacts_name);
		// Each watcher below only re-runs equalsData after a field's text changes, so the button
		// state follows every edit.
		editText_contacts_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();				
			}
		});

		EditText editText_contacts_description = (EditText) mActivity.findViewById(R.id.contacts_description);
		editText_contacts_description.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();
			}
		});

		EditText editText_contacts_telephone_number = (EditText) mActivity.findViewById(R.id.contacts_telephone_number);
		editText_contacts_telephone_number.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();
			}
		});

		EditText editText_contacts_local_group  = (EditText) mActivity.findViewById(R.id.contacts_local_group);
		editText_contacts_local_group.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();
			}
		});

		EditText editText_contacts_telephone_number_2 = (EditText) mActivity.findViewById(R.id.contacts_telephone_number_2);
		editText_contacts_telephone_number_2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();
			}
		});

		EditText editText_contacts_type_of_use_2 = (EditText) mActivity.findViewById(R.id.contacts_type_of_use_2);
		editText_contacts_type_of_use_2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();
			}
		});

		EditText editText_contacts_telephone_number_3 = (EditText) mActivity.findViewById(R.id.contacts_telephone_number_3);
		editText_contacts_telephone_number_3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();
			}
		});

		EditText editText_contacts_type_of_use_3 = (EditText) mActivity.findViewById(R.id.contacts_type_of_use_3);
		editText_contacts_type_of_use_3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();
			}
		});

		EditText editText_contacts_e_mail = (EditText) mActivity.findViewById(R.id.contacts_e_mail);
		editText_contacts_e_mail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}
			@Override
			public void afterTextChanged(Editable s) {
				equalsData();
			}
		});

	}

	/**
	 * Sets chk when any field's text differs from its datahash entry, then enables the button on
	 * chk and disables it otherwise. Example: a stored name "Ann" edited to "Anna" enables it, and
	 * deleting the "a" again disables it, provided no other field differs. An empty field equals a
	 * column stored as null, since datahash holds "" for null.
	 */
	private void equalsData(){
		boolean chk=false;
		String contacts_name = ((EditText) mActivity.findViewById(R.id.contacts_name)).getText().toString();
		if(datahash.containsKey(LocalContacts.NAME.physicalColumnName())){
			if(!datahash.get(LocalContacts.NAME.physicalColumnName()).equals(contacts_name)){
				chk=true;
			}
		}
		String contacts_description = ((EditText) mActivity.findViewById(R.id.contacts_description)).getText().toString();
		if(datahash.containsKey(LocalContacts.DESCRIPTION.physicalColumnName())){
			if(!datahash.get(LocalContacts.DESCRIPTION.physicalColumnName()).equals(contacts_description)){
				chk=true;
			}
		}
		String contacts_telephone_number = ((EditText) mActivity.findViewById(R.id.contacts_telephone_number)).getText().toString();
		if(datahash.containsKey(LocalContacts.TELEPHONE.physicalColumnName())){
			if(!datahash.get(LocalContacts.TELEPHONE.physicalColumnName()).equals(contacts_telephone_number)){
				chk=true;
			}
		}
		String contacts_local_group  = ((EditText) mActivity.findViewById(R.id.contacts_local_group)).getText().toString();
		if(datahash.containsKey(LocalContacts.GROUP.physicalColumnName())){
			if(!datahash.get(LocalContacts.GROUP.physicalColumnName()).equals(contacts_local_group)){
				chk=true;
			}
		}
		String contacts_telephone_number_2 = ((EditText) mActivity.findViewById(R.id.contacts_telephone_number_2)).getText().toString();
		if(datahash.containsKey(LocalContacts.TELEPHONE2.physicalColumnName())){
			if(!datahash.get(LocalContacts.TELEPHONE2.physicalColumnName()).equals(contacts_telephone_number_2)){
				chk=true;
			}
		}
		String contacts_type_of_use_2 = ((EditText) mActivity.findViewById(R.id.contacts_type_of_use_2)).getText().toString();
		if(datahash.containsKey(LocalContacts.TYPE2.physicalColumnName())){
			if(!datahash.get(LocalContacts.TYPE2.physicalColumnName()).equals(contacts_type_of_use_2)){
				chk=true;
			}
		}
		String contacts_telephone_number_3 = ((EditText) mActivity.findViewById(R.id.contacts_telephone_number_3)).getText().toString();
		if(datahash.containsKey(LocalContacts.TELEPHONE3.physicalColumnName())){
			if(!datahash.get(LocalContacts.TELEPHONE3.physicalColumnName()).equals(contacts_telephone_number_3)){
				chk=true;
			}
		}
		String contacts_type_of_use_3 = ((EditText) mActivity.findViewById(R.id.contacts_type_of_use_3)).getText().toString();
		if(datahash.containsKey(LocalContacts.TYPE3.physicalColumnName())){
			if(!datahash.get(LocalContacts.TYPE3.physicalColumnName()).equals(contacts_type_of_use_3)){
				chk=true;
			}
		}
		String contacts_e_mail = ((EditText) mActivity.findViewById(R.id.contacts_e_mail)).getText().toString();
		if(datahash.containsKey(LocalContacts.EMAIL.physicalColumnName())){
			if(!datahash.get(LocalContacts.EMAIL.physicalColumnName()).equals(contacts_e_mail)){
				chk=true;
			}
		}
		ImageButton addButton = (ImageButton) mActivity.findViewById(R.id.register_button);
		addButton.setVisibility(View.VISIBLE);
		if(chk) {
			addButton.setColorFilter(0xCCffffff, PorterDuff.Mode.SRC_IN);
			addButton.setEnabled(true);
		} else {
			addButton.setColorFilter(0xCCA0A0A0, PorterDuff.Mode.SRC_IN);
			addButton.setEnabled(false);
		}

	}

	/**
	 * Chooses one of three fills: null bundle means a new contact, a FROM_HISTORY key means
	 * history, and anything else is an edit of the row whose id is in the bundle. Exceptions are
	 * caught here, so a missing row only prints a stack trace, and the phone filters below are
	 * then not installed.
	 */
	public void createView(Bundle bundle) {
		trace("createView >>");
		// Reset before branching so only the history branch leaves it true.
		launchFromHistory = false;

		try {
			if (bundle == null) {
				addConstants();
			} else if (bundle.containsKey(FROM_HISTORY)) {
				launchFromHistory = true;
				fromHistoryOut = bundle.getBoolean(HISTORY_OUT);
				fromHistory(bundle);
			} else {
				editConstants(bundle);
			}

			final EditText editTel_1 = (EditText)mActivity.findViewById(R.id.contacts_telephone_number);
			final EditText editTel_2 = (EditText)mActivity.findViewById(R.id.contacts_telephone_number_2);
			final EditText editTel_3 = (EditText)mActivity.findViewById(R.id.contacts_telephone_number_3);

	    	// Length limit shared by all three phone fields.
	    	final int MAXLEN = 32;

	    	// Each filter passes its own EditText so the length check uses that field's current
	    	// length.
	    	InputFilter TelFilter_1 = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

					return checkText(source , editTel_1 , MAXLEN);
				}
			};
			InputFilter TelFilter_2 = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

					return checkText(source , editTel_2 , MAXLEN);
				}
			};
			InputFilter TelFilter_3 = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

					return checkText(source , editTel_3 , MAXLEN);
				}
			};

			// setFilters replaces any filters the fields already carry with this single one.
			editTel_1.setFilters(new InputFilter[]{TelFilter_1});
			editTel_2.setFilters(new InputFilter[]{TelFilter_2});
			editTel_3.setFilters(new InputFilter[]{TelFilter_3});


		} catch (RuntimeException e) {
			e.printStackTrace();

		} catch (Exception e) {

		}
		trace("createView <<");
	}

	/**
	 * Rejects the whole insertion when the field's length plus the inserted length exceeds maxlen;
	 * otherwise strips every character other than digits and * # - + ( ). Example: a field holding
	 * 30 characters receiving "123" gives 33 > 32, so "" is returned and nothing is inserted;
	 * pasting "03-1234 5678" into an empty field fails the pattern and is inserted as
	 * "03-12345678".
	 */
	private CharSequence checkText(CharSequence source , EditText edit , int maxlen) {

		String str = source.toString();

		String pattern = "^[0-9*#\\-+()]+$";
		String regreplace = "[^0-9*#\\-+()]";

		CharSequence ret;
		if( edit.length() + source.length() > maxlen) {
			// For an InputFilter, returning "" means the incoming text is dropped.
			ret = "";

		} else {
			if( !str.matches(pattern) ) {
				str = str.replaceAll(regreplace, "");
			}
			// Returned as the replacement for the incoming text, possibly shorter than the source
			// after stripping.
			ret = str.subSequence(0, str.length());
		}

		return ret;

	}


	/**
	 * Marks the pane as an add and seeds datahash with "" for each editable column, so typing into
	 * any empty field enables the register button.
	 */
	private void addConstants() {
		trace("addConstants >>");
		registerType = ADD_CONSTANTS;
		// getEnumConstants returns the constants in declaration order, so the same column list is
		// walked here and in the other loops over LocalContacts.
		LocalContacts[] values = (LocalContacts[]) LocalContacts.class.getEnumConstants();
		// The six columns skipped here are skipped the same way in every loop over LocalContacts
		// in this class, so they never appear in datahash, the form or ContentValues.
		for (LocalContacts value : values) {
			switch (value) {
			case ID:
			case DIGITS_EXTERNAL:
			case EXTRA_EXTERNAL:
			case PREFIX_NATIONAL:
			case REPLACED_NO:
			case REG_DATE:
				break;
			default:
				datahash.put(value.physicalColumnName(), "");
				break;
			}
		}
		trace("addConstants <<");
	}

	/**
	 * Needs an int under "id" in the bundle; loads the first matching row into the fields and
	 * datahash, and throws when no row matches, which createView catches.
	 */
	private void editConstants(Bundle bundle) {
		trace("editConstants >>");

		registerType = EDIT_CONSTANTS;
		int id = bundle.getInt("id");
		String[] whereCol = new String[] { String.valueOf(id) };

		LocalContactsContentProvider localConstants = new LocalContactsContentProvider(mActivity);
		// onCreate is called on this directly built provider before query, as in every other use
		// of it in this class.
		localConstants.onCreate();
		Cursor cursor = localConstants.query(LocalContactsContentProvider.CONTENT_URI, null, WHERE, whereCol, null);
		if (cursor != null && cursor.moveToFirst()) {
			setDataFromCursor(cursor);
			cursor.close();
		} else {
			throw new RuntimeException("id does not match");
		}

		trace("editConstants <<");
	}

	/**
	 * Hides the dial button while the previous layout is still shown, then loads the
	 * add_local_contact layout that the rest of the pane works on. An unknown FROM_HISTORY value
	 * loads nothing, leaving registerType at its default and datahash empty.
	 */
	private void fromHistory(Bundle bundle) {
		trace("fromHistory >>");

		((ImageView) mActivity.findViewById(R.id.actionbar_button_dial)).setVisibility(ImageView.GONE);
		mActivity.setContentView(R.layout.add_local_contact);

		switch (bundle.getInt(FROM_HISTORY)) {
		case ADD_FROM_HISTORY:
			addConstants();
			// setStringValue skips null or empty strings, so a missing name or number leaves that
			// field blank.
			setStringValue(bundle.getString("name"), LocalContacts.NAME.inputColumnId());
			setStringValue(bundle.getString("number"), LocalContacts.TELEPHONE.inputColumnId());
			break;
		case EDIT_FROM_HISTORY:
			// The stored row is loaded first so setFromHistory can see which phone fields are
			// already filled.
			editConstants(bundle);
			setFromHistory(bundle);
			break;
		default:
			break;
		}

		trace("fromHistory <<");
	}

	/**
	 * Puts the history number into the first free phone field and re-runs equalsData, since the
	 * watchers are not attached yet and the button must reflect the new number. When all three are
	 * full, a dialog is shown instead, and its OK asks the activity to retry the history edit with
	 * fromHistoryOut.
	 */
	private void setFromHistory(Bundle bundle) {
		String strTelephoneNumber = bundle.getString("number");

		if(setTelephoneNumber(strTelephoneNumber) == false) {
			Dialog dialog = new AlertDialog.Builder(mActivity)
					.setMessage(R.string.contacts_message_already_added_maximum_contacts)
					.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.retryEditFromHistory(fromHistoryOut);
						}
					})
					.create();
			// Registered with the activity before being shown, as every dialog built here is.
			mActivity.setShowingDialog(dialog, true);
			dialog.show();
		} else {
			equalsData();
		}
	}

	/**
	 * Checks TELEPHONE, TELEPHONE2 and TELEPHONE3 in that order and writes the number into the
	 * first empty one, returning false only when all three hold text. Example: "111" in the first
	 * and an empty second puts the number into the second. Called with "", it only tests for a
	 * free slot, since writing "" into an empty field changes nothing.
	 */
	private boolean setTelephoneNumber(String strTelephoneNumber) {

		List<LocalContacts> localContacts = new ArrayList<LocalContacts>();
		localContacts.add(LocalContacts.TELEPHONE);
		localContacts.add(LocalContacts.TELEPHONE2);
		localContacts.add(LocalContacts.TELEPHONE3);

		boolean ret = false;
		for(LocalContacts local : localContacts) {
			String telNumber = loadStringValue(local.inputColumnId());
			if( telNumber == null || telNumber.isEmpty()) {
				EditText edit = (EditText) mActivity.findViewById(local.inputColumnId());
				edit.setText(strTelephoneNumber);
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Places text on the system clipboard as one plain-text item labelled "text_data".
	 */
	private void setClip(String text) {
		ClipData.Item item = new ClipData.Item(text);
		String[] minetype = new String[1];
		minetype[0] = "text/plain";
		ClipData cd = new ClipData(new ClipDescription("text_data", minetype), item);
		ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(cd);
	}


	/**
	 * Copies each editable column of the cursor's current row into its field and into datahash,
	 * storing "" for null so equalsData compares a blank field as equal.
	 */
	private void setDataFromCursor(Cursor cursor) {
		LocalContacts[] values = (LocalContacts[]) LocalContacts.class.getEnumConstants();
		for (LocalContacts value : values) {
			switch (value) {
				case ID:
				case DIGITS_EXTERNAL:
				case EXTRA_EXTERNAL:
				case PREFIX_NATIONAL:
				case REPLACED_NO:
				case REG_DATE:
					break;
				case GROUP:
				case EMAIL:
					// trim reference mark
					String columnName = value.physicalColumnName().replaceAll("`", "");

					setStringValue(cursor.getString(cursor.getColumnIndex(columnName)), value.inputColumnId());
					if (cursor.getString(cursor.getColumnIndex(columnName)) == null) {
						datahash.put(value.physicalColumnName(), "");
					} else {
						datahash.put(value.physicalColumnName(), cursor.getString(cursor.getColumnIndex(columnName)));
					}
					break;
				default:
					setStringValue(cursor.getString(cursor.getColumnIndex(value.physicalColumnName())), value.inputColumnId());
					if (cursor.getString(cursor.getColumnIndex(value.physicalColumnName())) == null) {
						datahash.put(value.physicalColumnName(), "");
					} else {
						datahash.put(value.physicalColumnName(), cursor.getString(cursor.getColumnIndex(value.physicalColumnName())));
					}
					break;
			}
		}
	}

	@Override
	public Bundle getBundle() {
		return mBundle;
	}

	/**
	 * On click, validation runs first: a required or length message shows one dialog, a bad e-mail
	 * shows another, and only when both pass is the row written. After writing, the pane navigates
	 * back, with the history case restoring the history categories and the normal case either
	 * popping or popping with the edited name.
	 */
	private void addImageButtonListener(ImageButton addButton) {

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContentValues values = fromInputData();

				String alertMessage = createMessage(values);
				boolean valid_email = checkEmailAddress();
				if (alertMessage != null && alertMessage.length() > 0) {
					Dialog dialog = createCantRegisterDialog(alertMessage,false);
					dialog.show();

				} else if (valid_email == false) {
					Dialog dialog = createCantRegisterDialog(mActivity.getString(R.string.error_email_characters), true);
					dialog.show();

				} else {

					LocalContactsContentProvider localContacts = new LocalContactsContentProvider(mActivity);
					localContacts.onCreate();

					switch (registerType) {
					case ADD_CONSTANTS:
						localContacts.insert(LocalContactsContentProvider.CONTENT_URI, values);
						// The new row's id is read from the provider's newId field immediately
						// after insert, then used as the map key for the name.
						Long id = localContacts.newId;
						String name = String.valueOf(values.get(LocalContacts.NAME.physicalColumnName()));

						mActivity.getApplicationContext().getLocalContactMap().put(id.toString(), name);
						break;
					case EDIT_CONSTANTS:
						String editedID = String.valueOf(mBundle.getInt("id"));
						String editedName = String.valueOf(values.get(LocalContacts.NAME.physicalColumnName()));
						String[] whereCol = new String[] { editedID };
						localContacts.update(LocalContactsContentProvider.CONTENT_URI, values, WHERE, whereCol);

						// The map entry is replaced only when the id is already a key, so editing
						// never adds a new entry.
						if(mActivity.getApplicationContext().getLocalContactMap().containsKey(editedID)) {
							mActivity.getApplicationContext().getLocalContactMap().put(editedID, editedName);
						}
						break;
					}

					// Read before mBundle is cleared; a bundle without FROM_HISTORY yields 0 and
					// takes the non-history branch.
					int mBundleHistory = 0;
					if(mBundle != null) {
						mBundleHistory = mBundle.getInt(FROM_HISTORY);
					}
					// Cleared so getBundle reports no bundle once the save is done.
					mBundle = null;
					if(mBundleHistory == ADD_FROM_HISTORY || mBundleHistory == EDIT_FROM_HISTORY) {
						mActivity.popCategory();

						mActivity.updateCategory(R.layout.add_local_contact, R.drawable.mim_history, true, null);
						// The second update runs only when the history view was not entered from
						// outside, mirroring isPageBack.
						if(!fromHistoryOut) {
							mActivity.updateCategory(R.drawable.mim_history, R.drawable.mim_history_in, false, null);
						}
					} else {
						if(registerType == ADD_CONSTANTS) {
							mActivity.popCategory();
						} else {
							String nameteacher = ((EditText) mActivity.findViewById(R.id.contacts_name)).getText().toString();
							mActivity.popCategoryUpdate(nameteacher);
						}
					}
				}
			}
		});
	}

	/**
	 * Inserts 200 rows whose columns are the current field text followed by the loop index.
	 * Example: name "Ann" gives "Ann0" through "Ann199"; an empty field gives "null0" and onward,
	 * because loadStringValue returns null and string concatenation prints it.
	 */
	@SuppressWarnings("unused")
	private void createTestData() {
		LocalContactsContentProvider localContacts = new LocalContactsContentProvider(mActivity);
		localContacts.onCreate();

		for (int i = 0; i < 200; i++) {
			ContentValues values = new ContentValues();

			LocalContacts[] ids = (LocalContacts[]) LocalContacts.class.getEnumConstants();
			for (LocalContacts id : ids) {
				switch (id) {
				case ID:
				case DIGITS_EXTERNAL:
				case EXTRA_EXTERNAL:
				case PREFIX_NATIONAL:
				case REPLACED_NO:
				case REG_DATE:
					break;
				default:
					values.put(id.physicalColumnName(), loadStringValue(id.inputColumnId()) + String.valueOf(i));
					break;
				}
			}
			localContacts.insert(LocalContactsContentProvider.CONTENT_URI, values);
		}
	}

	/**
	 * Builds a confirmation dialog whose OK inserts or updates according to registerType and shows
	 * a toast chosen by the result: null from insert or 0 rows from update counts as failure.
	 * Either way mBundle is cleared and the category is switched to the full local contact list;
	 * any other registerType throws.
	 */
	@SuppressWarnings("unused")
	private Dialog createRegisterConstantDialog(final ContentValues values) {
		trace("createRegisterConstantDialog >>");

		Dialog ret;

		String s_title;
		String s_message;
		String s_ok;
		String s_cancel;
		android.content.DialogInterface.OnClickListener listener_ok;
		android.content.DialogInterface.OnClickListener listener_cancel;

		s_ok = mActivity.getString(R.string.setting_international_ok);
		s_cancel = mActivity.getString(R.string.setting_international_cancel);

		listener_cancel = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 取り消しなので、何もしない。
			}
		};

		final LocalContactsContentProvider localContacts = new LocalContactsContentProvider(mActivity);
		localContacts.onCreate();

		switch (registerType) {
		case ADD_CONSTANTS:
			s_title = mActivity.getString(R.string.history_register_create_contact);
			s_message = mActivity.getString(R.string.local_contacts_add_message);
			listener_ok = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (localContacts.insert(LocalContactsContentProvider.CONTENT_URI, values) == null) {
						Toast.makeText(mActivity, mActivity.getString(R.string.contacts_message_unable_to_add_new_contact),
								Toast.LENGTH_LONG).show();
					} else {
						/*
						 * ここでトーストしたい
						 * ・新規連絡先を追加しました。
						 */
						Toast.makeText(mActivity, mActivity.getString(R.string.local_contacts_add_success), Toast.LENGTH_LONG).show();
					}
					mBundle = null;
					mActivity.updateCategory(R.layout.add_local_contact, R.drawable.mim_local_contacts_all , false, null);

				}
			};
			break;
		case EDIT_CONSTANTS:
			s_title = mActivity.getString(R.string.history_register_add_existing_contact);
			s_message = mActivity.getString(R.string.local_contacts_edit_message);
			listener_ok = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					int id = mBundle.getInt("id");
					String[] whereCol = new String[] { String.valueOf(id) };
					if (localContacts.update(LocalContactsContentProvider.CONTENT_URI, values, WHERE, whereCol) == 0) {
						Toast.makeText(mActivity, mActivity.getString(R.string.contacts_message_unable_to_add_new_contact),
								Toast.LENGTH_LONG).show();
					} else {
						/*
						 * ここでトーストしたい
						 * ・連絡先を編集しました。
						 */
						Toast.makeText(mActivity, mActivity.getString(R.string.local_contacts_edit_success), Toast.LENGTH_LONG).show();
					}
					mBundle = null;
					mActivity.updateCategory(R.layout.add_local_contact, R.drawable.mim_local_contacts_all , false, null);
				}
			};
			break;
		default:
			throw new RuntimeException("register type unknown");
		}
		ret = createDialog(s_title, s_message, s_ok, s_cancel, listener_ok, listener_cancel);

		trace("createRegisterConstantDialog <<");
		return ret;
	}

	/**
	 * Builds a two-button dialog and registers it with the activity; the caller must call show. A
	 * null cancel listener, as passed from isPageBack, still lets that button close the dialog.
	 */
	private Dialog createDialog(String s_title, String s_message, String s_ok, String s_cancel,
			android.content.DialogInterface.OnClickListener listener_ok, android.content.DialogInterface.OnClickListener listener_cancel) {
		AlertDialog ret = new AlertDialog.Builder(mActivity)
				.setTitle(s_title)
				.setMessage(s_message)
				.setPositiveButton(s_ok, listener_ok)
				.setNegativeButton(s_cancel, listener_cancel)
				.create();
		mActivity.setShowingDialog(ret, true);
		return ret;
	}

	/**
	 * Single-button dialog whose title depends on invalid_email; the empty listener means OK only
	 * closes it.
	 */
	private Dialog createCantRegisterDialog(String s_message,boolean invalid_email) {
		trace("createCantRegisterDialog >>");

		String s_title;

		if(invalid_email)
			s_title = mActivity.getString(R.string.invalid_mail_format);
		else
			s_title = mActivity.getString(R.string.contacts_contact_edit_contact);

		String s_ok ;
		String s_ok_temp = mActivity.getString(R.string.setting_international_ok);
		s_ok = s_ok_temp;

		final android.content.DialogInterface.OnClickListener checkgroupListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		AlertDialog ret = new AlertDialog.Builder(mActivity)
				.setTitle(s_title)
				.setMessage(s_message)
				.setPositiveButton(s_ok,  checkgroupListener )
				.create();

		mActivity.setShowingDialog(ret, true);

		trace("createCantRegisterDialog <<");
		return ret;
	}

	private boolean checkEmailAddress() {
		String str_email = ((EditText) mActivity.findViewById(R.id.contacts_e_mail)).getText().toString();
		boolean valid_email = true;
		if(!str_email.isEmpty()){
			String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
			Pattern p = Pattern.compile(ePattern);
			Matcher m = p.matcher(str_email);
			valid_email = m.matches();
		}
		return valid_email;
	}

	/**
	 * Builds up to two sections: required columns left empty, and string values longer than
	 * columnLength. GROUP and DESCRIPTION are not checked at all. NAME is listed with its own
	 * label and no bullet; other columns use the "・" bullet and their logical label.
	 */
	private String createMessage(ContentValues values) {
		StringBuilder requiredMessage = new StringBuilder();
		requiredMessage.append(mActivity.getString(R.string.required_contact_items));
		StringBuilder overMessage = new StringBuilder();
		overMessage.append(mActivity.getString(R.string.local_contacts_validation_max_length));
		boolean successRequired = false;
		boolean successOver = false;

		LocalContacts[] ids = (LocalContacts[]) LocalContacts.class.getEnumConstants();
		for (LocalContacts id : ids) {
			switch (id) {
			case ID:
			case DIGITS_EXTERNAL:
			case EXTRA_EXTERNAL:
			case PREFIX_NATIONAL:
			case REPLACED_NO:
			case REG_DATE:
			case GROUP:
			case DESCRIPTION:
				break;

			default:
				// A column found empty is only reported as required and is never also
				// length-checked.
				if (id.notNull() && checkNull(values.get(id.physicalColumnName()))) {
					if (id.toString().equals(LocalContacts.NAME.name())) {
						requiredMessage.append("\n　").append(mActivity.getString(R.string.required_contact_items_name));
					} else {
						requiredMessage.append("\n　・").append(mActivity.getString(id.logicalColumnID()));
					}
					successRequired = true;

				} else {
					if (values.get(id.physicalColumnName()) != null
						&& values.get(id.physicalColumnName()) instanceof String
						&& ((String) values.get(id.physicalColumnName())).length() > id.columnLength()) {

						if (id.toString().equals(LocalContacts.NAME.name())) {
							overMessage.append("\n　").append(mActivity.getString(R.string.required_contact_items_name));
						} else {
							overMessage.append("\n　・").append(mActivity.getString(id.logicalColumnID()));
						}
						successOver = true;

					}
				}

				break;
			}
		}

		// String.valueOf on a null Object gives "null", so "null" here means the field was empty;
		// the filter keeps letters out of phone fields.
		String telephone1 = String.valueOf(values.get(LocalContacts.TELEPHONE.physicalColumnName()));
		String telephone2 = String.valueOf(values.get(LocalContacts.TELEPHONE2.physicalColumnName()));
		String telephone3 = String.valueOf(values.get(LocalContacts.TELEPHONE3.physicalColumnName()));

		// At least one of the three phone numbers is required, whatever each column's notNull
		// says.
		if ("null".equals(telephone1)
			&& "null".equals(telephone2)
			&& "null".equals(telephone3)) {
			successRequired = true;
			requiredMessage.append("\n　").append(mActivity.getString(R.string.required_contact_items_tel));
		}

		// Returns "" when nothing failed, which the click handler reads as valid; a blank line
		// separates the two sections when both are present.
		String ret = (successRequired ? requiredMessage : "")
			    	+ ((successRequired && successOver) ? "\n\n" : "")
			    	+ (successOver ? overMessage : "");

		return ret;
	}

	/**
	 * Returns true for null, an empty String or a Long of zero; a non-empty String or a non-zero
	 * Long returns false.
	 */
	private boolean checkNull(Object obj) {
		boolean ret = true;

		if (obj != null) {
			if (obj instanceof String) {
				String str = (String) obj;
				if (str.length() != 0) {
					ret = false;
				}
			} else if (obj instanceof Long) {
				Long i = (Long) obj;
				if (i != 0L) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Puts every editable column in, with null for an empty field, so each key is present and
	 * createMessage can test it.
	 */
	private ContentValues fromInputData() {
		ContentValues values = new ContentValues();
		LocalContacts[] ids = (LocalContacts[]) LocalContacts.class.getEnumConstants();
		for (LocalContacts id : ids) {
			switch (id) {
			case ID:
			case DIGITS_EXTERNAL:
			case EXTRA_EXTERNAL:
			case PREFIX_NATIONAL:
			case REPLACED_NO:
			case REG_DATE:
				break;
			default:
				values.put(id.physicalColumnName(), loadStringValue(id.inputColumnId()));
				break;
			}
		}
		return values;
	}

	/**
	 * Returns null rather than "" for an empty field, which fromInputData, createMessage and
	 * setTelephoneNumber rely on.
	 */
	private String loadStringValue(int columnId) {
		EditText edit = (EditText) mActivity.findViewById(columnId);
		String ret;
		if (edit.getText() != null && edit.getText().length() > 0) {
			ret = edit.getText().toString();
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * Returns null for an empty field or text that is not a long, logging the parse failure.
	 * Example: "12a" gives null, "42" gives 42.
	 */
	private Long loadLongValue(int columnId) {
		Long ret = null;
		String strValue = loadStringValue(columnId);
		if (strValue != null) {
			try {
				if(!strValue.isEmpty()){
					ret = Long.parseLong(strValue);
				}
			} catch (NumberFormatException e) {
				// TODO 数値に変換出来なかった。
				// 無視する
				Log.d(Tag, "failed parse long", e);
			}
		}
		return ret;
	}

	/**
	 * Null or empty values leave the field as it is, so this never clears a field.
	 */
	private void setStringValue(String value, int columnId) {
		if (value != null && value.length() > 0) {
			EditText edit = (EditText) mActivity.findViewById(columnId);
			edit.setText(value);
		}
	}

	@Override
	protected void onPaneLeave() {
		trace("onPaneLeave >>");
	}

	/**
	 * The call-controller callbacks below only trace their entry; this pane takes no action on
	 * them.
	 */
	@Override
	public void onChangeCallControllerState(CallConstants.ControllerState state, CallConstants.Result reason) {
		trace("onChangeCallControllerState >>");
	}

	@Override
	public void onChangeCallState(CallConstants.CallState state, CallConstants.Result reason) {
		trace("onChangeCallState >>");
	}

	@Override
	public void onCompletePlayAudioFile(CallConstants.Result reason) {
		trace("onCompletePlayAudioFile >>");
	}

	@Override
	public void onCompleteRecordingAudio(CallConstants.Result reason) {
		trace("onCompleteRecordingAudio >>");
	}

	@Override
	public void onCompleteAuthentication(CallConstants.LicenseState state, CallConstants.Result reason) {
		trace("onCompleteAuthentication >>");
	}

	@Override
	public void onChangePreview(SurfaceView preview, CallConstants.VideoInputDevice device) {
		trace("onChangePreview >>");
	}

	@Override
	public void onError(CallConstants.Result reason) {
		trace("onError >>");
	}

	@Override
	public int getPaneIcon() {
		return mParentId;
	}

	/**
	 * Restores the main frame layout before the base class leave logic runs.
	 */
	@Override
	public void onLeave() {
		mActivity.setContentView(R.layout.main_frame);

		super.onLeave();
	}

	/**
	 * Returning true consumes the back key. A pending clickOkButton is cleared first; from history
	 * the history categories are restored and the key is consumed, otherwise it falls through as
	 * unconsumed. Without the flag, an edit from history whose phone fields are all full sets the
	 * flag and re-sends the key at once. Any other case prompts only when some field has text and
	 * the register button is enabled.
	 */
	public boolean isPageBack(KeyEvent keyEvent) {
		boolean bRet = false;

		if(clickOkButton == true) {
			clickOkButton = false;
			if(launchFromHistory) {
				mActivity.updateCategory(R.layout.add_local_contact, R.drawable.mim_history, false, null);
				if(!fromHistoryOut) {
					mActivity.updateCategory(R.drawable.mim_history, R.drawable.mim_history_in, false, null);
				}
				bRet = true;
			}
		} else {
			switch (registerType) {
				case EDIT_CONSTANTS:
				{
					if(launchFromHistory) {
						// Used as a probe: false means no phone slot is free, so the pane leaves
						// without asking.
						if(setTelephoneNumber("") == false) {
							clickOkButton = true;
							mActivity.dispatchKeyEvent(keyEvent);
							return true;
						}
					}
				}
				// The edit case has no break, so an edit that was not handled above continues into
				// the same confirmation check as an add.
				case ADD_CONSTANTS:
				{
					if(checkInputData()) {
						ImageButton addButton = (ImageButton) mActivity.findViewById(R.id.register_button);
						if (addButton.isEnabled()) {
							String s_title   = mActivity.getString(R.string.contacts_message_cancel_editing);
							String s_message = mActivity.getString(R.string.contacts_message_cancel_delete);
							String s_ok = mActivity.getString(R.string.setting_international_ok);
							String s_cancel = mActivity.getString(R.string.setting_international_cancel);
							DialogInterface.OnClickListener caseOK = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Setting the flag before re-sending the key makes the second
									// isPageBack call take its first branch.
									clickOkButton = true;
									mActivity.dispatchKeyEvent(keyEvent);
								}
							};

							final Dialog cancelDialog = createDialog(s_title, s_message, s_ok, s_cancel, caseOK, null);
							cancelDialog.show();
							bRet = true;
						}
					}
				}
			}
		}

		return bRet;
	}

	/**
	 * Returns true as soon as any editable field holds text, and false when every one is empty, in
	 * which case back proceeds without a prompt.
	 */
	private boolean checkInputData() {
		LocalContacts[] ids = (LocalContacts[]) LocalContacts.class.getEnumConstants();
		for (LocalContacts id : ids) {
			switch (id) {
			case ID:
			case DIGITS_EXTERNAL:
			case EXTRA_EXTERNAL:
			case PREFIX_NATIONAL:
			case REPLACED_NO:
			case REG_DATE:
				break;
			default:
				String value = loadStringValue(id.inputColumnId());
					if(value != null) return true;
				break;
			}
		}
		return false;
	}

}
