/*
 * Runs the in-call screen. The constructor fills the property-button stub, shows the talking
 * status, starts the call timer from the call's start time and enables the dial, transfer and
 * media-change buttons. The record listener toggles audio recording through startRecordingAudio
 * and stopRecordingAudio, and onCompleteRecordingAudio resets the button and status afterwards.
 * disconnected stops the timer and disables the buttons, and onLeave stamps the finish time.
 * onAccepting answers an incoming call and may switch video input to an image file first.
 */
package com.zennolor.MobileSoftphone;

import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

/**
 * 通話画面。<br />
 *
 */
public class CallScreen extends Screen {
	private static final String Tag = CallScreen.class.getSimpleName();

	/**
	 * Passed as the limit argument to the controller's startRecordingAudio.
	 */
	private static final int Record_Audio_Time = 1800;//Audio録音上限時間

	/**
	 * 録音ボタン押下リスナー。<br />
	 * 録音中でなければ録音を開始し、録音中であれば録音を停止する。
	 */
	protected final View.OnClickListener changeRecordListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			trace("changeAudioRecording >>");
			// The button is looked up on every click; if it is absent, recording is not toggled at
			// all.
			ImageButton btnRecord = (ImageButton) getActivity().findViewById(R.id.button_change_record);
			if (btnRecord == null) {
				Configurations.errorTrace(Tag, "Button could not found");
				return;
			}
			boolean ret = false;
			try {
				// Start or stop is chosen from the controller's recording flag, not from the
				// button's selected state.
				if (!getActivity().getCallController().isAudioRecording()) {
					ret = startRecordingAudio();
					if (!ret) {
						Configurations.errorTrace(Tag, "Start RecordAudio Failed");
						return;
					}
					// 通話状態の表示変更
					TextView statusTV = (TextView) getActivity().findViewById(R.id.text_status);
					statusTV.setText(getActivity().getString(R.string.talk_status_Recording));
					// The status text has already changed to recording, but the button is only
					// selected if the controller confirms that recording is under way.
					if (getActivity().getCallController().isAudioRecording()) {
						btnRecord.setSelected(true);
					}
				} else {
					// The stop branch leaves the button selected; onCompleteRecordingAudio
					// deselects it.
					ret = stopRecordingAudio();
					if (!ret) {
						Configurations.errorTrace(Tag, "Stop RecordAudio Failed");
						return;
					}
				}
			} catch (Exception e) {
				// Any exception, such as a missing status view, is printed, and the closing trace
				// still runs with ret as it stood.
				e.printStackTrace();
			}
			trace("changeAudioRecording << (result = " + ret + ")");
		}
	};

	private void trace(String msg) {
		Configurations.trace(Tag, msg);
	}

	/**
	 * コンストラクタ。<br /> コンストラクタでnew CallScreen()時に、ラップするLayoutを中身に差し替える。<br />
	 *
	 * @param activity
	 *            通話Activity
	 * @param wrap_layoutid
	 *            表示するLayoutID<br />
	 * @param stub_layoutid
	 *            表示するStubViewにセットするLayoutID。<br />
	 */
	CallScreen(CallActivity activity, int wrap_layoutid, int stub_layoutid) {
		super(activity, wrap_layoutid);
		mDtmfpad = null;

		ViewStub stub = (ViewStub) activity
				.findViewById(R.id.stub_property_buttons);
		// The layout must be set before the stub is made visible, because making it visible
		// inflates the stub in place.
		stub.setLayoutResource(stub_layoutid);
		stub.setVisibility(View.VISIBLE);

		// 通話状態の表示
		TextView statusTV = (TextView) getActivity().findViewById(
				R.id.text_status);
		statusTV.setText(getActivity().getString(R.string.talk_status_talking));

		Chronometer cmTimer = (Chronometer) getActivity().findViewById(
				R.id.chronometer);
		// Chronometer measures its base against elapsedRealtime, so the start talk time must come
		// from that clock; a start 30 s ago shows 00:30.
		cmTimer.setBase(getActivity().getCallInfo().getStartTalkTime());
		cmTimer.start();

		ImageButton btnDial = (ImageButton) getActivity().findViewById(R.id.button_show_dial);
		ImageButton btnTransfer = (ImageButton) getActivity().findViewById(R.id.button_show_transfer);
		btnDial.setEnabled(true);
		btnTransfer.setEnabled(true);

		// 3G連携可否の初期設定
		ImageButton btnChangeMedia = (ImageButton) getActivity().findViewById(R.id.button_change_media);
		// Enabled only if key_121 is true and either key_129 is true or the network is WIFI. For
		// example, key_121 true, key_129 false and a non-WIFI network leave it disabled.
		if (activity.getSettingInfo().getBoolean("key_121") &&
				(activity.getSettingInfo().getBoolean("key_129") ||
				activity.getCallController().getCurrentNetwork() == CallConstants.Network.WIFI)) {
			btnChangeMedia.setEnabled(true);
		} else {
			btnChangeMedia.setEnabled(false);
		}
	}

	/**
	 * 通話終了。<br />
	 *
	 * 通話時間計測を終了し、各ボタンを無効にする。<br />
	 *
	 */
	public void disconnected() {

		// 通話時間計測終了
		Chronometer cmTimer = (Chronometer) getActivity().findViewById(
				R.id.chronometer);
		// Stopping freezes the displayed duration.
		cmTimer.stop();

		// ミュートボタン
		ImageButton btnMic = (ImageButton) getActivity().findViewById(
					R.id.button_mic_mute);
		// Each lookup is null-checked, so a stub layout that lacks a given button is tolerated.
		if (btnMic != null) {
			btnMic.setEnabled(false);
		}

		// スピーカーボタン
		ImageButton btnSpeaker = (ImageButton) getActivity().findViewById(
					R.id.button_change_speaker);
		if (btnSpeaker != null) {
			btnSpeaker.setEnabled(false);
		}

		// 録音ボタン
		ImageButton btnRecord = (ImageButton) getActivity().findViewById(
				R.id.button_change_record);
		if (btnRecord != null) {
			btnRecord.setEnabled(false);
		}

		// 保留
		ImageButton btnHold = (ImageButton) getActivity().findViewById(
				R.id.button_hold);
		if (btnHold != null) {
			btnHold.setEnabled(false);
		}
		// ダイヤル
		ImageButton btnDial = (ImageButton)
				getActivity().findViewById(R.id.button_show_dial);
		if (btnDial != null) {
			btnDial.setEnabled(false);
		}
		// 3G連携
		ImageButton btnMedia = (ImageButton)
				getActivity().findViewById(R.id.button_change_media);
		if (btnMedia != null) {
			btnMedia.setEnabled(false);
		}
		// 転送
		ImageButton btnTransfer = (ImageButton)
				getActivity().findViewById(R.id.button_show_transfer);
		if (btnTransfer != null) {
			btnTransfer.setEnabled(false);
		}
		// カメラ切替
		ImageButton btnChangeCamera = (ImageButton)
				getActivity().findViewById(R.id.button_change_camera);
		if (btnChangeCamera != null) {
			btnChangeCamera.setEnabled(false);
		}

		// カメラミュート
		ImageButton btnCameraMute = (ImageButton)
				getActivity().findViewById(R.id.button_video_mute);
		if (btnCameraMute != null) {
			btnCameraMute.setEnabled(false);
		}
	}
	/**
	 * Audio録音完了。<br />
	 * 録音ボタンを非選択状態に変更し、通話状態の表示を戻します。
	 * @param result 録音処理の結果
	 */
	@Override
	public void onCompleteRecordingAudio(CallConstants.Result result) {
		trace("onCompleteRecordingAudio >>");
		// 録音ボタン変更。 ※結果に関らず。
		try{
			ImageButton btnAudio = (ImageButton)
					getActivity().findViewById(R.id.button_change_record);
			// Deselected whatever the result; a missing view only prints a stack trace.
			btnAudio.setSelected(false);

			// 通話状態の表示変更
			TextView statusTV = (TextView) getActivity().findViewById(R.id.text_status);
			statusTV.setText(getActivity().getString(R.string.talk_status_talking));
		}catch(Exception e) {
			e.printStackTrace();
		}
		trace("onCompleteRecordingAudio >>");
	}
	@Override
	public void onChangePreview(SurfaceView view, CallConstants.VideoInputDevice event) {
		trace("onChangePreview");
	}

	/**
	 * 近接センサー変更リスナー。 <br />
	 * @param isSensed センサーの変化状態(true:センサー感知、false:センサー未感知).
	 */
	@Override
	public void onPromixySensorChanged(boolean isSensed) {
		trace("onSensorChanged() >>");

		// Sensor handling is left wholly to Screen.
		super.onPromixySensorChanged(isSensed);

		trace("onSensorChanged() << ");
	}

	/**
	 * 終話時処理、画面終了時処理。<br />
	 *
	 */
	@Override
	public void onLeave() {
		trace("leave() >>");

		super.onLeave();

		// 終話時刻の取得。
		getActivity().getCallInfo().setFinishTalkTime(SystemClock.elapsedRealtime());

		trace("leave() <<");
	}

	/**
	 * Audio Recording開始。<br />
	 *
	 *@return Audio Recording開始結果。成功はtrue。失敗の場合Toast表示も行いfalseを返す。
	 */
	private boolean startRecordingAudio() {
		trace("StartRecordingAudio() >>");
		boolean ret = false;

		// A positive start record date counts as recording too. In that case nothing is prepared
		// and false is returned, so the listener logs a start failure.
		if (getActivity().getCallController().isAudioRecording()
				|| getActivity().getCallInfo().getStartRecordDate() > 0) {
			trace("Already Recording");
			// アプリ側で既に録音中の場合、録音準備処理を行わない。
		} else {

			// 録音準備
			CallInfo cInfo = getActivity().getCallInfo();
			// Wall-clock time dates the recording and builds the file path, while elapsedRealtime
			// gives a start point for measuring duration.
			long nowRTC = System.currentTimeMillis();
			cInfo.setStartRecordDate(nowRTC);
			cInfo.setStartRecordTime(SystemClock.elapsedRealtime());
			String path = cInfo.makeFilePath(nowRTC);
			// With no path, the controller is never called and false is returned.
			if(path == null){
				Configurations.errorTrace(Tag, "makeFilePath is failed");
			}else{
				// 録音指示。 Audio Recording
				CallConstants.Result result = getActivity().getCallController()
						.startRecordingAudio(path, Record_Audio_Time);
				// On failure the start date is reset to -1, so the next attempt passes the
				// greater-than-zero check again.
				if(result != CallConstants.Result.SUCCESSFUL) {
					// エラーToast。
					getActivity().showErrorToast(result);
					// 録音前処理の取り消し処理。
					cInfo.setStartRecordDate(-1);
				}else{
					ret = true;
				}
				trace("StartRecordingAudio() << ( result = " + result + " )");
			}
		}

		return ret;
	}
	/**
	 * Audio Recording終了。<br />
	 *
	 *@return true:終了。false:停止対象無し(録音中ではない)
	 */
	private boolean stopRecordingAudio() {
		trace("stopRecordingAudio() >>");

		boolean ret = false;

		// Returns false when nothing is recording; the stop itself is only requested here.
		if (!getActivity().getCallController().isAudioRecording()) {
			// 録音中でない。
			ret = false;
		} else {
			getActivity().getCallController().stopRecordingAudio();
			ret = true;
		}

		return ret;
	}
	/**
	 * 3G発信通知。<br />
	 *
	 */
	@Override
	public void on3gCall() {
		trace("on3gCall() >>");
	}
	/**
	 * 保留指示受付時要求。<br />
	 *
	 */
	@Override
	public void onHold() {
		trace("onHold() >>");
	}

	/**
	 * 保留指示受付。<br />
	 *
	 */
	@Override
	public void onHeld() {
		trace("onHeld() >>");

		ImageButton btn = (ImageButton) getActivity().findViewById(R.id.button_hold);
		// Only when the hold button is not selected is the waiting text shown and the button
		// disabled.
		if (!btn.isSelected()) {
			// 通話状態の表示
			TextView statusTV = (TextView) getActivity().findViewById(R.id.text_status);
			statusTV.setText(R.string.conversation_hold_waiting);

			btn.setEnabled(false);
		}
	}
	/**
	 * 着信受け付け。<br />
	 * 以下の２パターン対応 <br />
	 * ・Audioで着信、Audioに応答可能（デフォルト） <br />
	 * ・Audioで着信、Videoに応答可能、応答時に画像転送 <br />
	 */
	@Override
	public void onAccepting () {
		trace("onAccepting() >>");

		trace ("CurrentMediaType is " + getActivity()
				.getCallController().getCurrentMediaType()
				+ ", SetupMediaType is "
				+ getActivity().getCallController().getSetupMediaType());

		// The setup type is an int, so both values are compared as ordinals of MediaType.
		int setupMediaType = getActivity().getCallController()
				.getSetupMediaType();
		int nowMediaType = getActivity().getCallController()
				.getCallMediaType().ordinal();

		// For example, a setup of VIDEO_AUDIO with an audio-only current type takes this path: the
		// image file is chosen as video input, then the call is accepted or rejected.
		if (setupMediaType == CallConstants.MediaType.VIDEO_AUDIO.ordinal()
			&& setupMediaType != nowMediaType) {
			CallConstants.Result result = getActivity().getCallController()
					.setVideoInputDevice(CallConstants
							.VideoInputDevice.IMAGE_FILE);
			if (result != CallConstants.Result.SUCCESSFUL) {
				getActivity().showErrorToast(result);
			}
			// A failed input change is only toasted; the accept-or-reject decision still follows.
			if (!getActivity().isVideoCallAvailable()) {
				// 設定でVideoCallを利用しない場合は着信を拒否する
				result = getActivity().getCallController().reject();
				if (result != CallConstants.Result.SUCCESSFUL) {
					trace("Accept Error; Result==" + result);
				}
				// Returning here also skips setDtmfParam.
				return;
			}
			// 設定でVideoCall可能であれば、Audioで着信してもVideoCall側を着信可能とする
			result = getActivity().getCallController().accept();
			if (result != CallConstants.Result.SUCCESSFUL) {
				trace("Accept Changing Media Type Error; Result=="
						+ result);
			}
		} else {
			// 通常のAcceptを実行
			trace("Accept");
			// 着信指示
			CallConstants.Result result = getActivity()
			.getCallController().accept();
			if (result != CallConstants.Result.SUCCESSFUL) {
				trace("Accept Error; Result==" + result);
			}
		}

		// Both accept paths reach this, whether or not accept succeeded.
		getActivity().getCallController().setDtmfParam();
	}

	/**
	 * 発信要求時。<br />
	 */
	@Override
	public void Requesting() {
		trace("Requesting() >>");
	}
}
