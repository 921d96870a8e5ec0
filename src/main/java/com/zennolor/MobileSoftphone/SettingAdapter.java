/*
 * Renders each settings row and turns user edits into stored settings and call-controller updates.
 * getView inflates or reuses a row and hides the switch, spinner and text field. It then uses the
 * item's numeric tag to show a switch or a spinner and attach a listener. Listeners save the
 * choice through saveDb under a "key_<tag>" key, refresh the item via updateItemList, and push
 * video, push-notification, bitrate, frame-rate or resolution changes to the activity's
 * CallController. The context must be a MainActivity, and the resolution position table must be
 * set before a resolution row is used.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

class SettingAdapter extends ArrayAdapter<SettingArrayItem> {
	private static final String Tag = SettingAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater;
	private List<SettingArrayItem> mListItems;
	private MainActivity mActivity;
	/**
	 * Defaults to true; when false, turning on the video-call switch (tag 121) is reverted and
	 * resolution choices (tag 132) are not sent to the controller.
	 */
	private boolean mIsResolutionSupported = true;
	
	/**
	 * Maps each resolution spinner position to a resolution resource position; it is used both to
	 * build the tag-132 list and to translate a selection. It is null until
	 * setSavedResolutionPositions is called.
	 */
	private int[] mSavedResolutionPositions;

	public SettingAdapter(Context context, int textViewResourceId, List<SettingArrayItem> objects) {
		super(context, textViewResourceId, objects);
		
		mListItems = objects;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast throws ClassCastException if the adapter is built with any other context.
		mActivity = (MainActivity)context;
	}
	
	private void trace(String msg) {
		Configurations.trace(Tag, msg);
	}
	
	void setSavedResolutionPositions(final int[] positions) {
		mSavedResolutionPositions = positions;
	}
	
	void setResolutionSupported(boolean isResolutionSupported) {
		mIsResolutionSupported = isResolutionSupported;
	}
	
	boolean isResolutionSupported() {
		return mIsResolutionSupported;
	}
	
	/**
	 * Any exception while building the row is printed and null is returned instead of a view.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {

			View retView = convertView;
			
			// Rows are recycled, so each child view's visibility and listener is reset below
			// rather than assumed.
			if (retView == null) {
				retView = mInflater.inflate(R.layout.setting_item, null);
			}

			final SettingArrayItem item = mListItems.get(position);
			{
				TextView title = (TextView) retView
						.findViewById(R.id.setting_title);
				if (item.mTitle != null) {
					title.setText(item.mTitle);
				} else {
					title.setText("");
				}
			}

			{
				TextView value = (TextView) retView
						.findViewById(R.id.setting_value);
				if (item.mValue != null) {
					value.setVisibility(View.VISIBLE);
					value.setText(item.mValue);
				} else {
					value.setVisibility(View.GONE);
					value.setText("");
				}

				final SwitchButton switchView = (SwitchButton) retView.findViewById(R.id.setting_switch);
				// All three input widgets start hidden; each tag case re-shows only the one it
				// uses, which matters for a reused row that last showed a different widget.
				switchView.setVisibility(View.GONE);
				final Spinner spinnerView = (Spinner) retView.findViewById(R.id.setting_spinner);
				spinnerView.setVisibility(View.GONE);
				final EditText editText = (EditText) retView.findViewById(R.id.setting_text);
				editText.setVisibility(View.GONE);

				final CallController cc = mActivity.getCallController();
				switch (item.mTag) {
					case 126:
					case 127: {
						// No break: tags 126 and 127 cache the on/off state and fall through into
						// the switch setup, e.g. an mValue equal to SWITCH_ON gives mCheckValue
						// true.
						item.mCheckValue = SettingCategory.SWITCH_ON.equals(item.mValue);
					}
					case 121:
					case 122:
					case 129:
					case 134: {
						value.setVisibility(View.GONE);
						spinnerView.setVisibility(View.GONE);
						editText.setVisibility(View.GONE);
						switchView.setVisibility(View.VISIBLE);
						// Unregister first (for reuse instances) 
						
						switchView.setOnCheckedChangeListener(null);
						// Update SwitchButton
						switchView.setChecked(SettingCategory.SWITCH_ON.equals(item.mValue));
						// Register new listener
						switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								
								// Check for chosen video call, when Resolution is not supported
								if(isChecked && item.mTag == 121 && isResolutionSupported() == false) {
									// Only enabling video call without resolution support is
									// refused; the activity shows a dialog and the switch is
									// flipped back.
									Configurations.errorTrace(Tag, "Video Call checked: Resolutions are not supported -> Skip");
									
									// Show dialog
									mActivity.showUnsupportedResolutionDialog();
									// Call controller is not set!
									
									// Revert the switch button without notifying this listener
									buttonView.setOnCheckedChangeListener(null);
									// isChecked is always true in this branch, so this turns the
									// switch back off; the listener is detached around it so the
									// revert does not re-enter this method.
									buttonView.setChecked(isChecked ? false : true);
									buttonView.setOnCheckedChangeListener(this);
									
								} else {
									// Skip saving values for tags 126 and 127
									if (item.mTag != 126
										&& item.mTag != 127) {
										
										// Stored as a Boolean under "key_<tag>", e.g. tag 122
										// writes key_122.
										saveDb(item.mTag, isChecked);
									}
									
									// Only tag 134 changes here: its mValue becomes SWITCH_ON or
									// SWITCH_OFF and the item is written to list index 1.
									updateItemList(item, isChecked);
									
									switch (item.mTag) {
										case 121:
											// Reads back the Boolean just saved by saveDb and
											// compares its SWITCH_ON/OFF form, so the result
											// matches isChecked.
											boolean useVideoCall = SettingCategory.SWITCH_ON.equals(sharedSwitchValue(121));
											cc.setUseVideoCall(useVideoCall);
											break;

										case 122:
											trace("SettingCategory.PushNotification");
											mActivity.pushSettingChanged(isChecked);
											break;
										
										case 126:
										case 127: {
											// Tags 126 and 127 are never saved; the new state
											// lives only on the item.
											item.mCheckValue = isChecked;
										}
										break;
										
										
									}
								}
							}
						});
						break;
					}

					case 128: {
						// Tag 128 reads its stored index, then falls through into the shared
						// spinner setup without a break.
						item.mSpinnerValue = mActivity.getSettingInfo().getInt(String.format("key_%s", item.mTag));
					}
					case 130:
					case 131:
					case 132:
					case 133: {
						value.setVisibility(View.GONE);
						editText.setVisibility(View.GONE);
						switchView.setVisibility(View.GONE);
						spinnerView.setVisibility(View.VISIBLE);

						// Registered before the spinner is filled; the helper attaches it only
						// after a delay.
						setSpinnerItemSelectedListener(spinnerView, new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(final AdapterView<?> adapterView, final View view, int i, long id) {
								trace("onItemSelected Index: " + i);
								
								// skip saving values for tag 128
								if(item.mTag != 128) {
										// update spinner
										saveDb(item.mTag, i);
										// mValue keeps the index as text, which getView later
										// parses to choose the spinner's initial selection.
										item.mValue = String.valueOf(i);
								}
								// update item value
								updateItemList(item, i);
								
								List<String> list = SettingCategory.spinnerValues(getContext(), item.mTag);
								// Removes every non-digit, e.g. an entry "512 kbps" becomes 512
								// before it is sent to the controller.
								String separator = "[^\\d]";
								switch (item.mTag) {
									case 128:
										item.mSpinnerValue = i;
										break;

									case 130: {
										// The index is read back from storage rather than taken
										// from i; both hold the same value after saveDb above.
										String bitrate = list.get(Integer.parseInt(sharedSpinnerValue(item.mTag)));
										int iBitrate = Integer.parseInt( bitrate.replaceAll(separator, "").trim() );
										CallConstants.Result result = cc.setBitrateNum( iBitrate );
										if(result != CallConstants.Result.SUCCESSFUL) {
											Configurations.errorTrace(Tag, "setBitrate Error, Result==" + result);
										}
									} break;
	
									case 131: {
										String frameRate = list.get(Integer.parseInt(sharedSpinnerValue(item.mTag)));
										int iFrameRate = Integer.parseInt( frameRate.replaceAll(separator, "").trim() );
										CallConstants.Result result = cc.setFrameRateNum( iFrameRate );
										if(result != CallConstants.Result.SUCCESSFUL) {
											Configurations.errorTrace(Tag, "setFrameRate Error, Result==" + result);
										}
									} break;
									
									case 132: {
										if(isResolutionSupported() == false) {
											Configurations.errorTrace(Tag, "Resolution checked: Resolutions are not supported -> Skip");
																				
										} else {
											// Requires setSavedResolutionPositions to have
											// supplied an entry for index i.
											final int resolutionResourcePosition = mSavedResolutionPositions[i]; // convert Spinner position to Resolution Resource position
											
											
											trace("Resolution checked: position = " + resolutionResourcePosition);
											String Resolution = CoreApplication.getCallSettingResolution(resolutionResourcePosition);
											
											trace("Resolution checked: Resolution = " + Resolution);
											
											CallConstants.Result result = cc.setResolutionNum(Resolution);
											if(result != CallConstants.Result.SUCCESSFUL) {
												Configurations.errorTrace(Tag, "setResolution Error, Result==" + result);
											} else {
												trace("Resolution checked: Update CallController Resolution OK");
											}
										}
									} break;
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								// With nothing selected, index 0 is stored for the tag, including
								// tag 128.
								saveDb(item.mTag, 0);
							}
						});

						List<String> settingList;
						// The resolution list is built from the saved positions so that spinner
						// index i lines up with mSavedResolutionPositions[i].
						if (item.mTag == 132) {
							settingList = ((CoreApplication) getContext().getApplicationContext())
									.getResolutionResourceStrings(mSavedResolutionPositions);
						} else {
							settingList = SettingCategory.spinnerValues(getContext(), item.mTag);
						}

						// The initial selection is mValue parsed as an integer; a null or
						// non-numeric value throws, and getView then returns null.
						SettingCategory.setupSpinner(
							spinnerView,
							settingList,
							Integer.parseInt(item.mValue));
						break;
					}				
					
					
					
					
					
					// Other tags show only the title, the value and the icon.
					default: {
						switchView.setVisibility(View.GONE);
						spinnerView.setVisibility(View.GONE);
					}	break;
				}
			}

			{
				ImageView icon = (ImageView) retView.findViewById(R.id.setting_icon);
				if (item.mIcon != null) {
					icon.setVisibility(View.VISIBLE);
					icon.setImageDrawable(new BitmapDrawable(item.mIcon));
				} else {
					icon.setVisibility(View.GONE);
				}
			}
		
			return retView;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		return null;
	}

	private void updateItemList(SettingArrayItem item, Object value) {
		// Only tags 133 and 134 are written back to the list, at fixed indices 0 and 1; for 133
		// the value is the spinner index as text.
		if (item.mTag == 133) {
			item.mValue = value.toString();
			mListItems.set(0, item);
			
		} else if(item.mTag == 134) {
			// The caller must pass a Boolean for tag 134, as the switch listener does.
			boolean checked = (Boolean) value;
			item.mValue = (checked) ? SettingCategory.SWITCH_ON : SettingCategory.SWITCH_OFF;
			mListItems.set(1, item);
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // Uses each item's enabled flag, while areAllItemsEnabled still reports true.
	    return getItem( position ).enabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
	    return true;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Utilities
	///////////////////////////////////////////////////////////////////////////////////
	public void  saveDb(final int tag, final Object value) {
		// The value's runtime type picks the setter: Boolean, Integer, or otherwise its toString;
		// e.g. saveDb(130, 2) calls putInt("key_130", 2).
		String key = String.format("key_%s", tag);
		if (value instanceof Boolean) {
			mActivity.getSettingInfo().putBoolean(key, (Boolean) value);
		}
		else if (value instanceof Integer) {
			mActivity.getSettingInfo().putInt(key, (Integer) value);
		}
		else {
			mActivity.getSettingInfo().putString(key, value.toString());
		}
	}

	private String sharedSwitchValue(final int key) {
		// Assumes a Boolean was stored; a missing key or another type throws.
		return ((Boolean) sharedValue(key)).booleanValue() ? SettingCategory.SWITCH_ON : SettingCategory.SWITCH_OFF;
	}

	private String sharedSpinnerValue(final int key) {
		return sharedValue(key).toString();
	}

	private Object sharedValue(final int key) {
		// Uses the same key format as saveDb, so values read here are the ones it wrote.
		String shared = String.format("key_%s", key);
		return mActivity.getSettingInfo().loadSettingInfo(shared);
	}
	
	private static void setSpinnerItemSelectedListener(final Spinner spinner, final AdapterView.OnItemSelectedListener onItemSelectedListener) {

	    // Detaching first stops the previous listener on a reused row from reacting to the new
	    // setup.
	    spinner.setOnItemSelectedListener(null);

	    Handler handler = new Handler(Looper.getMainLooper());

	    // Waits 100 ms on the main looper; selection events from setupSpinner delivered before
	    // then reach no listener, so the initial selection is neither saved nor pushed to the
	    // controller.
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            spinner.setOnItemSelectedListener(onItemSelectedListener);
	        }

	    }, 100);
	}
}
