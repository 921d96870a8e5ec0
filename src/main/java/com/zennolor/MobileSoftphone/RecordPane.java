/*
 * Shows stored call recordings from the record content provider as a list, binding each row's
 * number, duration, date, type and read flag into item views and looking up contact names and
 * photos by phone number. A tap opens a playback dialog (id 6), and a long press opens a menu to
 * play, call back or delete. The playback dialog creates the single MediaPlayer held in
 * mMediaPlayer, and pause, pane leave, incoming calls and dialog dismissal all stop and release it
 * through stopPlayingRecord. While audio plays, a runnable posted on myHandler refreshes the
 * elapsed time and seek bar every 50 ms. The delete dialog (id 7) removes one row by _id, or every
 * row matching the pane's selection, and then reloads the list.
 */
package com.zennolor.MobileSoftphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

/**
 * Implements SimpleCursorAdapter.ViewBinder so that setViewValue can override binding per column;
 * when it returns false the adapter applies its default text or image binding.
 */
public class RecordPane extends ContentProviderPane implements SimpleCursorAdapter.ViewBinder, AdapterView.OnItemLongClickListener{
	
	private static final String	Tag = RecordPane.class.getSimpleName();
	private void trace(String log){
		Configurations.trace(Tag, log);
	}
	
	/**
	 * Newest recordings first, by the epoch-millisecond date column.
	 */
	private static final String SortOrder = "date DESC";
	private static final String NO = "no";
	/**
	 * SQL WHERE clauses on the record table; null means no filter. The chosen one is also stored
	 * in mSelection, so "delete all" only removes rows this pane shows.
	 */
	public static final String SELECTION_ALL = null;
	public static final String SELECTION_NEW = "new = 1";
	public static final String SELECTION_OLD = "new = 0";
	public static final String SELECTION_RECORD = "type = 0";
	
	private String mSelection;
	private MediaPlayer mMediaPlayer;
	/**
	 * Sentinel passed as the NO value for "delete all"; deleteRecordDB and createDeleteDialog
	 * treat any value of 0 or below this way.
	 */
	private static final int DeleteAll = -1;

	private static final int Layout_Id = R.layout.record_pane;
	private static final int ListView_Id = R.id.record_listview;
	private static final int Layout_Item = R.layout.record_item;
	/**
	 * Paired by position with Items_To. "number" appears twice, once for the name text and once
	 * for the contact icon, so setViewValue tells the two apart by view type, since both share one
	 * column index.
	 */
	private static final String[] Items_From = new String[]{
		"number", "duration", "date",
		"number", "type", "new"
	};
	private static final int[] Items_To = new int[]{
		R.id.record_name, R.id.record_duration, R.id.record_date,
		R.id.record_icon, R.id.record_reckind, R.id.record_readkind
	};
	
	public static int oneTimeOnly = 0;
	
	public RecordPane(Category category, int iconId, String selection, Bundle bundle) {
		super(category, iconId,
				Layout_Id, ListView_Id, RecordContentProvider.CONTENT_URI,
				Layout_Item, null, selection, Items_From, Items_To, SortOrder);
		trace("Constructor >>");
		try {
			mMediaPlayer = null;
			mSelection = selection;
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw e;
		}
		trace("Constructor <<");
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex){
		boolean result = false;
		
		try {
			if(columnIndex == cursor.getColumnIndex("number")){
				if(view instanceof ImageView) {
					result = setIcon(view, cursor, R.id.record_icon);
				}
				else if(view instanceof TextView) {
					result = setName(view, cursor, R.id.record_name);
				}
			}
			else if(columnIndex == cursor.getColumnIndex("date")) {
				result = setDate(view, cursor, columnIndex);
			}
			else if(columnIndex == cursor.getColumnIndex("duration")) {
				result = setDuration(view, cursor, columnIndex);
			}
			else if(columnIndex == cursor.getColumnIndex("type")) {
				result = setRecKind(view, cursor, columnIndex);
			}
			else if(columnIndex == cursor.getColumnIndex("new")) {
				result = setReadKind(view, cursor, columnIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	// name view
	protected boolean setName(View view, Cursor cursor, int id){
		boolean result = false;
		if(view instanceof TextView){
			try {
				String number = cursor.getString(cursor.getColumnIndex("number"));
				TextView name_view = (TextView)view.findViewById(id);
				if(name_view!=null) {
					String name = null;
					if(CallInfo.isNumberDisplayable(number)){
						Cursor contactCursor = getContactCursor(cursor, new String[]{"display_name"});
						if(contactCursor!=null){
							try{
								if(contactCursor.moveToFirst()){						
									name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
									if (contactCursor.moveToNext()) {
										name += getActivity().getString(R.string.and_others);
									}
								}
							}finally{
								// Closed in finally so the lookup cursor is released even when
								// reading the name throws.
								contactCursor.close();
							}
						}
					}
					if (name==null || name.isEmpty()) {
						// With no name and no number, false is returned so the adapter binds the
						// raw column itself.
						if (number==null || number.isEmpty()) {return false;}
						name = CallInfo.getNameFromNumber(getActivity(), number);
					}
					mContentProviderList.getAdapter().setViewText(name_view, name);
					result = true;
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return result;
	}
	
	// icon view
	protected boolean setIcon(View view, Cursor cursor, int id){
		boolean result = false;
		if(view instanceof ImageView){
			try {
				String number = cursor.getString(cursor.getColumnIndex("number"));
				ImageView icon_view = (ImageView)view.findViewById(id);
				if (icon_view!=null) {
					String photo = null;
					if(CallInfo.isNumberDisplayable(number)){
						Cursor contactCursor = getContactCursor(cursor, new String[]{"photo_id", "_id"});
						if(contactCursor!=null){
							try{
								if(contactCursor.moveToFirst()) {
									photo = mContentProviderList.getPhotoUri(contactCursor, "photo_id", "_id");
								}
							}finally{
								contactCursor.close();
							}
						}
					}
					if(photo==null || photo.isEmpty()){
						trace("icon is null.");
						photo = String.valueOf(R.drawable.image_avatar);
					}
					mContentProviderList.getAdapter().setViewImage(icon_view, photo);

					result = true;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	// date view
	private boolean setDate(View view, Cursor cursor, int columnIndex){
		boolean result = false;
		if(view instanceof TextView){
			try {
				TextView date_view = (TextView)view.findViewById(R.id.record_date);
				if(date_view!=null){
					long date = cursor.getLong(columnIndex);
					SimpleDateFormat dataFormat = new SimpleDateFormat(getActivity().getString(R.string.date_format));
					mContentProviderList.getAdapter().setViewText(date_view, dataFormat.format(date));
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	// duration view
	private boolean setDuration(View view, Cursor cursor, int columnIndex){
		boolean result = false;
		if(view instanceof TextView){
			try {
				TextView duration_view = (TextView)view.findViewById(R.id.record_duration);
				if(duration_view!=null){
					String duration = null;
					int minutes = 0;
					int seconds = 0;
					int sec = Integer.parseInt(cursor.getString(columnIndex));
					if(sec<60){
						duration = String.format(getActivity().getString(R.string.sec_format),sec);
					}else{
						minutes = sec/60;
						seconds = sec%60;
						duration = String.format(getActivity().getString(R.string.record_sec_format), minutes, seconds);
					}
					mContentProviderList.getAdapter().setViewText(duration_view, duration);
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// rec kind view
	private boolean setRecKind(View view, Cursor cursor, int columnIndex){
		boolean result = false;
		if(view instanceof ImageView){
			try {
				ImageView icon_view = (ImageView)view.findViewById(R.id.record_reckind);
				if(icon_view!=null){
					switch (cursor.getInt(columnIndex)) {
						case 0:// talk
							mContentProviderList.getAdapter()
								.setViewImage(icon_view, String.valueOf(R.drawable.si_record_talk));
							result = true;
							break;
						case 1:// absence
							mContentProviderList.getAdapter()
								.setViewImage(icon_view, String.valueOf(R.drawable.si_record_answer));
							result = true;
							break;
						default:
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	// read kind view
	private boolean setReadKind(View view, Cursor cursor, int columnIndex){
		boolean result = false;
		if(view instanceof ImageView){
			try {
				ImageView icon_view = (ImageView)view.findViewById(R.id.record_readkind);
				if(icon_view!=null){
					switch (cursor.getInt(columnIndex)) {
						case 0:// read
							mContentProviderList.getAdapter()
								.setViewImage(icon_view, String.valueOf(R.drawable.si_record_read));
							result = true;
							break;
						case 1:// unread
							mContentProviderList.getAdapter()
								.setViewImage(icon_view, String.valueOf(R.drawable.si_record_unread));
							result = true;
							break;
						default:
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * Maps the type column to a dialog title resource. An unknown type gets the play-error string
	 * as its title.
	 */
	private int getRecKind(Cursor cursor){
		int res = 0;
		switch (cursor.getInt(cursor.getColumnIndex("type"))) {
		case 0:// talk
			res = R.string.record_talk;
			break;
		case 1:// absence
			res = R.string.record_absence;
			break;
		default:
			res = R.string.error_lt_record_play_error;
			break;
		}
		return res;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		trace("onItemClick >>");
		Bundle info = new Bundle();
		info.putInt("position", position);
		getActivity().showDialog(6, info);
		trace("onItemClick <<");
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		trace("onItemLongClick >>");
		
		String player = getActivity().getString(R.string.record_play);
		String audio = getActivity().getString(R.string.contact_audio);
		String video = getActivity().getString(R.string.contact_video);
		String delete = getActivity().getString(R.string.delete);
		String deleteAll = getActivity().getString(R.string.delete_all);

		final String[] items = new String[]{player, audio, video, delete, deleteAll};
		final String[] itemsLimited= new String[]{player, audio, delete, deleteAll};
		
		final boolean showVideoCall = (getActivity().checkNeon() && getActivity().checkTrialState());

		// Number and _id are read now because the listener runs after the list cursor may have
		// moved.
		Cursor cursor = mContentProviderList.getCursorAtPosition(position);
		String number = cursor.getString(cursor.getColumnIndex("number"));
		int no = cursor.getInt(cursor.getColumnIndex("_id"));
		
		AlertDialog d = new AlertDialog.Builder(getActivity())
		.setTitle(getRecKind(cursor))
		.setItems(showVideoCall? items:itemsLimited, new DialogInterface.OnClickListener() {
			int mPosition;
			String mNumber;
			int mNo;

			public void onClick(DialogInterface dialog, int item) {
				try {
					Bundle info = new Bundle();
					info.putInt("position", mPosition);
					info.putInt(NO, mNo);
					switch (item) {
					case 0:/*Record Play Dialog*/
						getActivity().showDialog(6, info);
						break;
					case 1:/*Audio Call*/
						getActivity().connect(mNumber, CallConstants.MediaType.AUDIO);
						break;
					case 2:/*Video Call*/
						if (showVideoCall) {
							getActivity().connect(mNumber, CallConstants.MediaType.VIDEO_AUDIO);
						}
						else{
							getActivity().showDialog(7, info);
						}
						break;
					case 3:/*Delete or DeleteAll*/
						if (showVideoCall) {//Delete
							getActivity().showDialog(7, info);
						}
						else{//DeleteAll
							// In the limited menu, index 3 is "delete all", so the sentinel
							// replaces the row id.
							info.putInt(NO, DeleteAll);
							getActivity().showDialog(7, info);
						}
						break;
					case 4:/*DeleteAll*/
						info.putInt(NO, DeleteAll);
						getActivity().showDialog(7, info);
						break;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					getActivity().getCallController().onDestroy();
					dialog.dismiss();
				}catch (RuntimeException e) {
					e.printStackTrace();
					getActivity().getCallController().onDestroy();
					dialog.dismiss();
				}
			}

			DialogInterface.OnClickListener setInfo(int position, String number, int no){
				mPosition = position;	mNumber = number; mNo = no;
				return this;
			}
		}.setInfo(position, number, no))
		.create();
		d.show();

		trace("onItemLongClick <<");
		// Returning true consumes the long press, so AdapterView does not also deliver
		// onItemClick.
		return true;
	}
	
	@Override
	public void onResume() {
		trace("onResume >>");
		try {
			if (mContentProviderList!=null) {
				restartLoader();
				mContentProviderList.resetAdapter();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
		trace("onResume <<");
	}

	@Override
	public void onPause() {
		trace("onPause >>");
		try {
			if (mMediaPlayer!=null) {
				stopPlayingRecord();
			}
			if (playRecordDialog != null && playRecordDialog.isShowing()) {
				playRecordDialog.dismiss();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
		trace("onPause <<");
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle info) {
		trace("onCreateDialog >>");
		Dialog d = null;
		switch (id) {
		case 6:// record play
			int position = info.getInt("position");
			d = createRecordPlayDialog(position);
			break;
		case 7:// delete record
			int no = info.getInt(NO);
			d = createDeleteDialog(no);
			break;
		default:
			break;
		}
		return d;
	}
	
	//インカミング機能ため
	@Override
	public void onChangeCallState(CallConstants.CallState state, CallConstants.Result result){
		trace("onChangeCallState");
		switch(state) {
		case IN3GCALL:
		case INCOMING:
		case INCOMING_EXPIRED:
			stopPlayingRecord();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPaneLeave() {
		trace("onPaneLeave >>");
		if (mMediaPlayer!=null) {
			stopPlayingRecord();
		}
		super.onPaneLeave();
	}
	
	/**
	 * Queries contacts by the row's number through the PhoneLookup filter URI, with the number
	 * URI-encoded. The caller owns the returned cursor, which may be null, and must close it.
	 */
	private Cursor getContactCursor(Cursor cursor, String[] projection){
		String number = cursor.getString(cursor.getColumnIndex("number"));
		ContentResolver resolver = getActivity().getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return resolver.query(uri, projection, null, null, null);
	}
	
	/**
	 * Sets new to 0 for this row's _id only when it is still 1. An update touching no rows is
	 * logged as an error.
	 */
	private void updateReadKind(Cursor cursor){
		trace("updateReadKind >>");
		if(cursor==null){
			Configurations.errorTrace(Tag, "cursor is invalit value");
		}else if(cursor.getInt(cursor.getColumnIndex("new"))==0){
			//If the read record was acquired
			trace("this record already read");
		}else{
			int no = cursor.getInt(cursor.getColumnIndex("_id"));
			int result = 0;
			ContentValues values = new ContentValues();
			values.put("new", 0);
			String selection = "_id = ?";
			String[] args = new String[1];
			args[0] = Integer.toString(no);
			ContentResolver resolver = getActivity().getContentResolver();
			if(resolver == null){
				trace("contentResolver is null");
			}else {
				result = resolver.update(RecordContentProvider.CONTENT_URI, values, selection, args);
				if(result<=0)Configurations.errorTrace(Tag, "Record DB UPDATE is Failed.");
				trace("updateReadKind <<");
			}
		}
	}
	
	/**
	 * A positive no deletes that _id. Otherwise the pane's selection is used, so with
	 * SELECTION_ALL (null) every recording is deleted. The loader is restarted so the list drops
	 * the removed rows.
	 */
	private void deleteRecordDB(int no){
		trace("deleteRecordDB >>");
		try {
			String selection;
			String[] args;
			if(no > 0){
				args = new String[1];
				selection = "_id = ?";
				args[0] = Integer.toString(no);
			}else{// delete all
				selection = mSelection;
				args = null;
			}
			int result = 0;
			
			ContentResolver resolver = getActivity().getContentResolver();
			if(resolver == null){
				trace("contentResolver is null");
				return;
			}
			result = resolver.delete(RecordContentProvider.CONTENT_URI, selection, args);
			if(result<=0)Configurations.errorTrace(Tag, "Record DB delete failed");
			restartLoader();
			trace("result = "+result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		trace("deleteRecordDB <<");
	}
	
	private AlertDialog playRecordDialog;
	/**
	 * Created with no Looper argument, so it posts to the thread that builds the pane.
	 * removeCallbacksAndMessages(null) on it clears every pending update at once.
	 */
	private Handler myHandler = new Handler();
	private RunnableUpdateTime mRunnable = new RunnableUpdateTime();
	/**
	 * Re-posts itself every 50 ms while the position is below the duration. For example, 75300 ms
	 * shows minutes 1 and seconds 75 − 60 = 15, and the seek bar progress is set to 75300.
	 */
	private class RunnableUpdateTime implements Runnable {
		TextView tvPassed;
		TextView tvRemain;
		SeekBar spMediaPlayer;

		public Runnable init(TextView tvPassed, TextView tvRemain, SeekBar spMediaPlayer){
			this.tvPassed = tvPassed;
			this.tvRemain = tvRemain;
			this.spMediaPlayer = spMediaPlayer;
			return this;
		}
		public void run() {
			if (mMediaPlayer!=null&&mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration()) {
				double startTime = mMediaPlayer.getCurrentPosition();
				tvPassed.setText(String.format(getActivity().getString(R.string.record_time_format),
						TimeUnit.MILLISECONDS.toMinutes((long) startTime),
						TimeUnit.MILLISECONDS.toSeconds((long) startTime)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
				spMediaPlayer.setProgress((int) startTime);
				myHandler.postDelayed(this,50);
			}else{
				// Clears everything queued on myHandler, not only this runnable, which ends the
				// update loop.
				myHandler.removeCallbacksAndMessages(null);
			}
		}
	}
	
	/**
	 * Marks the row read, then prepares the player. If it cannot start, null is returned and no
	 * dialog is shown. Otherwise it fills the name, date and length, wires the controls, builds
	 * the dialog, and calls performClick on the play button to begin playback.
	 */
	private Dialog createRecordPlayDialog(int position) {
		trace("showRecordPlayDialog() >>");
		try {
			Cursor cursor = mContentProviderList.getCursorAtPosition(position);
	
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View contactView = inflater.inflate(R.layout.record_dialog,null);
			
			String number = cursor.getString(cursor.getColumnIndex("number"));
			TextView tvName = (TextView)contactView.findViewById(R.id.record_dialog_name);
			String name = null;
			if(CallInfo.isNumberDisplayable(number)){
				Cursor contactCursor = null;
				try{
					contactCursor = getContactCursor(cursor, new String[]{"display_name"});
					if (contactCursor.moveToFirst()) {
						name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
						if (contactCursor.moveToNext()) {
							name += getActivity().getString(R.string.and_others);
						}
					}
				}finally{
					if (contactCursor!=null) {
						contactCursor.close();						
					}
				}
			}
			if (name==null || name.isEmpty()) {
				name = CallInfo.getNameFromNumber(getActivity(), number);
			}
			tvName.setText(name);
			
			TextView tvDate = (TextView)contactView.findViewById(R.id.record_dialog_date);
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			SimpleDateFormat dataFormat = new SimpleDateFormat(getActivity().getString(R.string.date_format));
			tvDate.setText(dataFormat.format(date));
			int no = cursor.getInt(cursor.getColumnIndex("_id"));
			
			// Runs before the player starts, so the record counts as read even if playback fails.
			updateReadKind(cursor);
			
			if(!startPlayingRecord(cursor)){
				return null;
			}
			
			TextView tvTime = (TextView)contactView.findViewById(R.id.record_dialog_time);
			double finalTime = mMediaPlayer.getDuration();
			double startTime = mMediaPlayer.getCurrentPosition();
			StringBuffer timeDate = new StringBuffer();
			timeDate.append(getActivity().getString(R.string.talk_time_record)).append(" : ");
			// Lengths under one minute show seconds only: 42000 ms gives 42. Longer ones show
			// minutes and leftover seconds: 95000 ms gives 1 and 35.
			if(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)<1){
				timeDate.append(String.format(getActivity().getString(R.string.sec_format), 
						TimeUnit.MILLISECONDS.toSeconds((long) finalTime)));
			}else{
				timeDate.append(String.format(getActivity().getString(R.string.record_sec_format),
						TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
						TimeUnit.MILLISECONDS.toSeconds((long) finalTime)-
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
			}
			tvTime.setText(timeDate.toString());
			
			
			final TextView tvPassed = (TextView)contactView.findViewById(R.id.tvPassed);
			final TextView tvRemain = (TextView)contactView.findViewById(R.id.tvRemain);
			final SeekBar spMediaPlayer = (SeekBar)contactView.findViewById(R.id.sbMediaPlayer);
			spMediaPlayer.setEnabled(true);
			// The seek bar range is in milliseconds, so a progress value passes straight to
			// seekTo.
			spMediaPlayer.setMax((int) finalTime);
			spMediaPlayer.setProgress((int)startTime);
			spMediaPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    @Override
			    public void onStartTrackingTouch(SeekBar seekBar){}
			 
			    @Override
			    public void onStopTrackingTouch(SeekBar seekBar) {}
			 
			    @Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					try {
						if (mMediaPlayer != null){
							if (fromUser) {mMediaPlayer.seekTo(progress);}							
						}else if (mMediaPlayer == null){seekBar.setProgress(0);}
					} catch (Exception e) {
						Configurations.errorTrace("seek bar",""+e);
						seekBar.setEnabled(false);
					}
			      
			    }
			});
			
			final ImageButton btnPlay = (ImageButton)contactView.findViewById(R.id.btnPlay);
			final ImageButton btnRewind = (ImageButton)contactView.findViewById(R.id.btnRewind);
			// Rewind and forward stay disabled until the play handler starts playback, and they
			// are disabled again on pause.
			btnRewind.setEnabled(false);
			final ImageButton btnForward = (ImageButton)contactView.findViewById(R.id.btnForward);
			btnForward.setEnabled(false);
			
			tvRemain.setText(String.format(getActivity().getString(R.string.record_time_format), 
					TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
					TimeUnit.MILLISECONDS.toSeconds((long) finalTime)-
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
			tvPassed.setText(String.format(getActivity().getString(R.string.record_time_format), 
					TimeUnit.MILLISECONDS.toMinutes((long) startTime),
					TimeUnit.MILLISECONDS.toSeconds((long) startTime)-
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

			btnPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					if(mMediaPlayer==null){return;}
					if(mMediaPlayer.isPlaying()){
						mMediaPlayer.pause();
						btnPlay.setImageResource(R.drawable.record_player_play);
						btnRewind.setEnabled(false);
						btnForward.setEnabled(false);
					}else {
						// A player left at its end restarts from 0 instead of starting at the
						// final position.
						if (mMediaPlayer.getCurrentPosition() == finalTime) {
							mMediaPlayer.seekTo(0);
						}
						mMediaPlayer.start();
						myHandler.postDelayed(mRunnable,50);
						btnPlay.setImageResource(R.drawable.record_player_pause);
						btnRewind.setEnabled(true);
						btnForward.setEnabled(true);
					}
				}
			});

			btnRewind.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(mMediaPlayer!=null && mMediaPlayer.isPlaying()){
						// Rewind goes back 5 s but stops at 0. Forward goes ahead 5 s but stops at
						// the duration.
						if (mMediaPlayer.getCurrentPosition()>5000) {
							mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition()-5000);
						}else {
							mMediaPlayer.seekTo(0);
						}
					}
				}
			});
			btnForward.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					if(mMediaPlayer!=null && mMediaPlayer.isPlaying()){
						if (mMediaPlayer.getDuration()-mMediaPlayer.getCurrentPosition()>5000) {
							mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition()+5000);
						}else {
							mMediaPlayer.seekTo(mMediaPlayer.getDuration());
						}
					}
				}
			});
			
			// On completion the button shows play again, updates stop, the position returns to 0,
			// and the elapsed text and seek bar are reset to the start.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					btnPlay.setImageResource(R.drawable.record_player_play);
					myHandler.removeCallbacksAndMessages(null);
					mMediaPlayer.seekTo(0);
					tvPassed.setText(String.format(getActivity().getString(R.string.record_time_format), 0,0));
					spMediaPlayer.setProgress((int)startTime);
				}
			});

			playRecordDialog = new AlertDialog.Builder(getActivity())
			.setTitle(getRecKind(cursor))
			.setView(contactView)
			.setPositiveButton(getActivity().getString(R.string.record_close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setNegativeButton(getActivity().getString(R.string.delete), new DialogInterface.OnClickListener() {
				int mNo;
				public void onClick(DialogInterface dialog, int id) {
					Bundle info = new Bundle();
					info.putInt(NO, mNo);
					getActivity().showDialog(7, info);
					dialog.dismiss();
				}
				DialogInterface.OnClickListener setInfo(int no){
					mNo = no; return this;
				}
			}.setInfo(no))
			.create();
			
			// removeDialog(6) drops the activity's cached dialog, so the next tap builds a new one
			// for the new position instead of reusing this one.
			playRecordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialoginterface) {
					myHandler.removeCallbacksAndMessages(null);
					stopPlayingRecord();
					restartLoader();
					getActivity().removeDialog(6);
				}
			});
			// Only the Close or Delete buttons (or back) end playback, not a touch outside the
			// dialog.
			playRecordDialog.setCanceledOnTouchOutside(false);
			
			mRunnable.init(tvPassed, tvRemain, spMediaPlayer);
			myHandler.postDelayed(mRunnable,50);
			btnPlay.performClick();
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
		return playRecordDialog;
	}
	
	/**
	 * A positive no asks to delete one row, and 0 or below asks to delete all. On dismiss the list
	 * reloads, the unread state is released, and dialog 7 is removed so the next delete rebuilds
	 * it with its own no.
	 */
	private Dialog createDeleteDialog(final int no){
		trace("showDeleteDialog >>");
		Dialog d = new AlertDialog.Builder(getActivity())
			.setTitle(no>0 ? R.string.delete:R.string.delete_all)
			.setMessage(no>0 ? R.string.delete_message:R.string.delete_all_message)
			.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
				int mNo;
				public void onClick(DialogInterface dialog, int id) {
					deleteRecordDB(mNo);
					dialog.cancel();
				}
				DialogInterface.OnClickListener setInfo(int no){
					mNo = no;
					return this;
				}
			}.setInfo(no))
			.setNegativeButton(R.string.setting_international_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					dialog.dismiss();
				}
			})
			.create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialoginterface) {
				restartLoader();
				mCategory.releaseRecordUnread();
				getActivity().removeDialog(7);
			}
		});
		return d;
	}
	
	/**
	 * Only one player exists at a time. If one is already held, the method returns false and the
	 * play dialog is not built. prepare is synchronous on the file_path column's path. An empty
	 * path shows a read error. An IOException shows a play error and releases the player.
	 */
	private boolean startPlayingRecord(Cursor cursor){
		trace("startPlayingRecord >>");
		boolean result = false;
		try {
			if (mMediaPlayer!=null) {
				trace("Record is already playing");
			} else {
				String path = cursor.getString(cursor.getColumnIndex("file_path"));
				if (path!=null && !path.isEmpty()) {
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDataSource(path);
					mMediaPlayer.prepare();
					mCategory.releaseRecordUnread();
					result = true;
				}else {
					getActivity().showErrorToast(LivyTalkResult.RECORD_READ_ERROR);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			getActivity().showErrorToast(LivyTalkResult.RECORD_PLAY_ERROR);
			mMediaPlayer.release();
			mMediaPlayer = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (mMediaPlayer!=null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		return result;
	}
	/**
	 * Stops the player only while it plays, then resets and releases it in finally and clears the
	 * field. Once the field is null, later calls return without doing anything.
	 */
	private void stopPlayingRecord(){
		trace("stopPlayingRecord >>");
		try {
			if (mMediaPlayer==null) {
				return;
			}else if (mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(mMediaPlayer!=null){
				mMediaPlayer.release();
			}
			mMediaPlayer = null;
		}
	}
}
