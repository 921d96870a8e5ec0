/*
 * Shows an in-call DTMF keypad inside the activity's layout_dial frame and sends each pressed key
 * to the call controller. A history of sent keys is kept and shown in the dial_input text view. A
 * static table maps twelve button ids to their characters, and the constructor inflates the
 * keypad, points each button's clicks at this object and registers each button as an observer.
 * notifyOnFriendClick forwards to every registered observer, and the static
 * CallActivity.isDtmfPadShown flag is set when construction succeeds and cleared by
 * removeAllViews.
 */
package com.zennolor.MobileSoftphone;

import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// DTMFパッドの処理をまとめたクラス
public class Dtmfpad implements View.OnClickListener, OnClick {
	private static final String Tag = "DtmfPad";

	/**
	 * Empty, so the trace calls in this class produce no output.
	 */
	private static void trace(String trace) {
	}

	// ボタンIDとDTMF文字の対応表
	private static final SparseArray<Character> Buttons = new SparseArray<Character>();
	static {
		Buttons.append(R.id.button_di_1, Character.valueOf('1'));
		Buttons.append(R.id.button_di_2, Character.valueOf('2'));
		Buttons.append(R.id.button_di_3, Character.valueOf('3'));
		Buttons.append(R.id.button_di_4, Character.valueOf('4'));
		Buttons.append(R.id.button_di_5, Character.valueOf('5'));
		Buttons.append(R.id.button_di_6, Character.valueOf('6'));
		Buttons.append(R.id.button_di_7, Character.valueOf('7'));
		Buttons.append(R.id.button_di_8, Character.valueOf('8'));
		Buttons.append(R.id.button_di_9, Character.valueOf('9'));
		Buttons.append(R.id.button_di_star, Character.valueOf('*'));
		Buttons.append(R.id.button_di_0, Character.valueOf('0'));
		Buttons.append(R.id.button_di_pound, Character.valueOf('#'));
	}

	/**
	 * Caps the kept history; sendDtmf drops the oldest key once this many are stored.
	 */
	private final int Max_Dtmf_Length = 32;

	// DTMFパッドを表示するレイアウト
	private FrameLayout mLayout;
	// 本クラスでのDTMF入力履歴
	private String mSentDtmf;
	// DTMFボタンの一覧
	private ButtonJointlyEvent[] mDial = new ButtonJointlyEvent[12];
	
	private TextView mEditDtmf;

	// 登録されたオブザーバへの通知（動作）を行う
	@Override
	public void notifyOnFriendClick() {
		// Notifies observers in registration order, and an observer registered twice is notified
		// twice.
		Iterator<Observer> itr = this.obs.iterator();
		while( itr.hasNext() ) {
			Observer o = itr.next();
			o.onFriendClick();
		}
	}
	private List<Observer> obs = new ArrayList<Observer>();

	// オブザーバの登録を行う
	@Override
	public void addObserver( Observer o ) {
		obs.add( o );
	}

	// オブザーバの登録を解除する
	@Override
	public void deleteObserver( Observer o ) {
		// List.remove drops only the first matching entry.
		obs.remove(o);
	}

	// オブザーバーの定義
	interface Observer {
		// フレンドがクリックされたと通知された場合の処理
		public void onFriendClick();
	}

	// 本クラス内での呼び出し元アクティビティ
	private CallActivity mActivity;

	/**
	 * Returns the history, which is an empty string until a key is sent or setDtmfString is
	 * called.
	 */
	public String getDTMFString(){
		return mSentDtmf;
	}

	// コンストラクタ
	Dtmfpad(CallActivity activity) {
		trace("Dtmfpad() >>");
		mActivity = activity;
		mSentDtmf = "";

		try{
			// The keypad is inflated into this existing frame, which is first brought to the front
			// of its parent.
			mLayout = (FrameLayout) mActivity.findViewById(R.id.layout_dial);
			mLayout.bringToFront();

			mActivity.getLayoutInflater().inflate(R.layout.dial_dtmf, mLayout);

			int size = Buttons.size();
			// 全てのDTMFボタン押下時に同一のコンテキストに通知を行うためのコード
			for ( int i = 0; i < size; i ++ ) {
				// SparseArray.keyAt walks keys in ascending id order, not insertion order, so
				// mDial's order follows the resource ids. The cast requires each button to be a
				// ButtonJointlyEvent, which addObserver accepts as an Observer.
				mDial[i] = (ButtonJointlyEvent) mActivity.findViewById( Buttons.keyAt(i) );
				this.addObserver(mDial[i]);
				mDial[i].setOnClickListener(this);
			}
			
			mEditDtmf = (TextView) mActivity.findViewById(R.id.dial_input);
			mActivity.getMainActivity().deactiveWakeLock();
			// Set only after every lookup succeeded; on failure the catch below empties the frame
			// and leaves the flag unchanged.
			CallActivity.isDtmfPadShown = true;

		}
		catch(Exception e){
			e.printStackTrace();
			if(mLayout != null){
				mLayout.removeAllViews();
			}
		}

		trace("Dtmfpad() <<");
	}

	// DTMFボタン押下時の処理
	@Override
	public void onClick(View view) {
		try{
			// An id missing from the table yields null and throws on charValue; the catch prints
			// it and nothing is sent.
			sendDtmf(Buttons.get(view.getId()).charValue());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// 押下されたDTMFをCallControllerへ送信し、入力履歴を更新する
	private void sendDtmf(char dtmf) {
		try{
			// DTMF送信
			mActivity.getCallController().sendDtmf(dtmf);
			
			// A key is recorded only if the controller's sendDtmf did not throw. Example: with 32
			// keys stored, the oldest is cut and the new one appended, which keeps the count at
			// 32.
			if (mSentDtmf.length() >= Max_Dtmf_Length) {
				mSentDtmf = mSentDtmf.substring(1);
			}
			mSentDtmf += dtmf;
			mEditDtmf.setText(mSentDtmf);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	//文字列を設定する
	public void setDtmfString(String dtmf) {
		try{
			// Replaces the history directly, without the Max_Dtmf_Length cap that sendDtmf
			// applies.
			mSentDtmf = dtmf;
			mEditDtmf.setText(mSentDtmf);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void removeAllViews(){
		try{
			if(mLayout == null){
				trace("mLayout is null");
			} else {
				// Clears the shared flag only when a layout exists, then removes everything in the
				// frame, including the inflated keypad.
				CallActivity.isDtmfPadShown = false;
				mLayout.removeAllViews();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
