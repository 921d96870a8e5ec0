/*
 * Robolectric tests that drive the softphone's call flows the way a user would, starting from a
 * phone that PhoneHost.startRegistered brings up registered. Each test taps views, moves the far
 * side through SupreeEmbedded (ringIncomingCall, farPartyHangUp, farPartyHold,
 * farPartyChangeMedia) and then checks three things: the call controller's state, the screen the
 * CallActivity shows, and the rows written to history, recordings and the system call log. setUp
 * installs the media-player hooks before the phone starts, so every player created is kept in
 * mPlayers and gets its duration from mediaInfo. Asynchronous steps are awaited with
 * PhoneHost.waitFor on a condition, usually followed by mHost.run() before the UI is read.
 * Outgoing dials happen while the test holds SupreeEmbedded's monitor, so the outgoing screen is
 * checked before the far side can answer.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.brarara.audioengine.SFAudioEngine;
import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.CameraDirection;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallConstants.VideoInputDevice;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.supree.SupreeEmbedded;
import jp.co.brarara.videoengine.SFVideoEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The call jobs from their entry points on a registered phone: the
 * far party is the SIP stand-in's, its ring tone the one the user picked earlier.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * Set as the picked ring tone in setUp. mediaInfo gives this source 30000 ms, and ringTone()
     * finds the ringing player by comparing against this path.
     */
    private static final String RING_TONE = "/system/media/audio/ringtones/Ring.ogg";
    /**
     * The number dialled in the outgoing tests; history() looks its row up by this same string.
     */
    private static final String NUMBER = "0312345678";

    /**
     * A new host is built for each test and closed in tearDown.
     */
    private PhoneHost mHost;
    /**
     * Tests compare mHost.top() with this instance to tell that a call has ended and the app is
     * back on its main screen.
     */
    private MainActivity mMain;
    /**
     * Every MediaPlayer created during the test, in creation order, added by the create listener.
     * ringTone() searches it, and the vibrate test checks that none of them is started.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A phone started afresh: the SIP and audio stand-ins are singletons of the JVM, which Robolectric keeps
        // from one test to the next, and an earlier test's service may still be registered with them.
        SupreeEmbedded.getInstance().cleanup();
        SFAudioEngine.getInstance().cleanup();
        mHost = new PhoneHost();
        // Both hooks go in before startRegistered, so any player the app creates while starting up
        // is recorded and gets a duration.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        mMain = mHost.startRegistered();
        // The ring tone the user picked in the settings.
        mMain.getCallController().setRingTonePath(RING_TONE);
    }

    /**
     * Only the host is closed here; the shared singletons are reset at the start of the next setUp
     * instead.
     */
    @After
    public void tearDown() {
        mHost.close();
    }

    // ---------------------------------------------------------------- outgoing (19, 35, 41, 7, 8)

    @Test
    public void job19and41_anAudioCallFromTheDialPadThenHangingUp() throws Exception {
        // The dial tab is found by its tag, which holds the drawable id.
        mHost.tap(mMain.getWindow().getDecorView().findViewWithTag(R.drawable.mim_dial));
        // An audio tap before dial() types a number must leave MainActivity on top, with no call
        // screen started.
        mHost.tap(mMain.findViewById(R.id.button_audio));
        assertEquals(MainActivity.class, mHost.top().getClass());

        // The status text and the screenshot are taken inside the lock, while the call cannot yet
        // have moved past outgoing.
        synchronized (SupreeEmbedded.getInstance()) {
            dial(NUMBER, R.id.button_audio);
            assertEquals(mMain.getString(R.string.talk_status_outgoing), text(R.id.text_status));
            mHost.shot("call_outgoing");
        }
        // Once the lock is released the far side answers. The test waits for CONNECTED, then runs
        // the host so the call screen switches to the talking layout.
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
        assertTrue(screen() instanceof AudioCallScreen);
        assertEquals(NUMBER, text(R.id.text_number));
        assertEquals(View.VISIBLE, mHost.top().findViewById(R.id.layout_chronometer).getVisibility());
        mHost.shot("call_talking");

        mHost.tap(mHost.top().findViewById(R.id.button_disconnect));
        assertTrue(mHost.waitFor(() -> mHost.top() == mMain));
        // The history row for an outgoing call carries type "2". The same value is expected after
        // a far-party hang-up and after a cancelled dial.
        assertEquals("2", history(NUMBER, "type"));
        assertEquals(NUMBER, callLog().getAsString(CallLog.Calls.NUMBER));
        // The accumulated talk time is stored as a string setting and must be positive after a
        // connected call.
        assertTrue(Long.parseLong(new SettingInfo(mMain).getString("HIKARI_SETTINGS_TALK_TIME")) > 0);
    }

    @Test
    public void job19_aVideoCallFromTheDialPad_job52to54_itsControls_andTheFarPartyHangsUp() throws Exception {
        mHost.tap(mMain.getWindow().getDecorView().findViewWithTag(R.drawable.mim_dial));
        synchronized (SupreeEmbedded.getInstance()) {
            dial(NUMBER, R.id.button_video);
            mHost.shot("call_outgoing_video");
        }
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
        assertTrue(screen() instanceof VideoCallScreen);
        CallController controller = ((CallActivity) mHost.top()).getCallController();
        mHost.shot("call_video");

        // Each tap moves the running engine to the other camera (0 rear, 1 front).
        CameraDirection camera = controller.getCameraDirection();
        // Two taps bring the camera back to where it started. Each pass flips the expected
        // direction and checks both the controller and the camera id last opened.
        for (int i = 0; i < 2; i++) {
            tap(R.id.button_change_camera);
            camera = camera == CameraDirection.FRONT_CAMERA ? CameraDirection.REAR_CAMERA : CameraDirection.FRONT_CAMERA;
            assertEquals(camera, controller.getCameraDirection());
            assertEquals(camera == CameraDirection.FRONT_CAMERA ? 1 : 0, ShadowCamera.getLastOpenedCameraId());
        }
        // Muting video switches the engine's input to an image file, and the button shows as
        // selected.
        tap(R.id.button_video_mute);
        assertEquals(VideoInputDevice.IMAGE_FILE, controller.getVideoDevice());
        assertTrue(mHost.top().findViewById(R.id.button_video_mute).isSelected());
        mHost.shot("call_video_muted");
        View preview = mHost.top().findViewById(R.id.local_video_preview_frame);
        float shown = preview.getTranslationX();
        // Three taps on the video area form a cycle: the first hides the controls, the second
        // slides the preview further right, and the third brings back both the controls and the
        // preview's first offset.
        tap(R.id.rlayout_video);
        assertEquals(View.GONE, mHost.top().findViewById(R.id.button_set).getVisibility());
        tap(R.id.rlayout_video);
        assertTrue(preview.getTranslationX() > shown);
        tap(R.id.rlayout_video);
        assertEquals(View.VISIBLE, mHost.top().findViewById(R.id.button_set).getVisibility());
        assertEquals(shown, preview.getTranslationX(), 0f);
        // The far party sends portrait HD: the engine's decoder tells it through its native callback.
        int stream = ReflectionHelpers.getField(SFVideoEngine.getInstance(), "uStreamId");
        ReflectionHelpers.callInstanceMethod(SFVideoEngine.getInstance(), "onError", ClassParameter.from(int.class, stream),
                ClassParameter.from(int.class, SFVideoEngine.SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT_HD));
        mHost.run();
        View remote = mHost.top().findViewById(R.id.remote_video_view);
        // Portrait means the remote view ends up with a positive width and a height greater than
        // that width.
        assertTrue(remote.getLayoutParams().width > 0 && remote.getLayoutParams().height > remote.getLayoutParams().width);

        // The far side ends the call. The app must return to mMain and still write the same
        // history type as when the user hangs up.
        SupreeEmbedded.getInstance().farPartyHangUp();
        assertTrue(mHost.waitFor(() -> mHost.top() == mMain));
        assertEquals("2", history(NUMBER, "type"));
    }

    @Test
    public void job35_cancellingAnOutgoingCallWithTheSpeakerOn() throws Exception {
        mHost.tap(mMain.getWindow().getDecorView().findViewWithTag(R.drawable.mim_dial));
        synchronized (SupreeEmbedded.getInstance()) {
            dial(NUMBER, R.id.button_audio);
            tap(R.id.button_change_speaker);
            assertTrue(mHost.top().findViewById(R.id.button_change_speaker).isSelected());
            assertEquals(AudioOutputDevice.OUT_SPEAKER, mMain.getCallController().getCurrentSpeakerDevice());
            mHost.shot("call_outgoing_speaker");
            tap(R.id.button_disconnect);
        }
        assertTrue(mHost.waitFor(() -> mHost.top() == mMain));
        assertFalse(mMain.getCallController().isLastCallConnected());
        assertEquals("2", history(NUMBER, "type"));
    }

    @Test
    public void job7_aTelNumberFromAnotherAppFillsTheDialPadOrCalls() throws Exception {
        // Addressing ExternalNumberActivity explicitly: ACTION_DIAL only fills the number box,
        // while ACTION_CALL further down starts a call.
        ComponentName external = new ComponentName(mMain, ExternalNumberActivity.class);
        mHost.launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0355556666")).setComponent(external));
        mHost.run();
        assertEquals("0355556666", ((EditText) mHost.top().findViewById(R.id.numberBox)).getText().toString());
        mHost.shot("external_dial");

        synchronized (SupreeEmbedded.getInstance()) {
            // Launched inside the lock so the outgoing screen can be seen before the far side
            // answers.
            mHost.launch(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + NUMBER)).setComponent(external));
            assertTrue(mHost.waitFor(() -> screen() instanceof OutgoingScreen));
        }
        assertTrue(waitFor(CallState.CONNECTED));
        hangUp();
    }

    @Test
    public void job8_theAudioAndVideoActivityAliasesCallOrRefuse() throws Exception {
        // The alias is addressed by the package name plus ".VideoActivity", and a VIEW of a tel
        // URI through it goes straight to a connected video call.
        Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + NUMBER));
        video.setComponent(new ComponentName(mMain, getClass().getPackage().getName() + ".VideoActivity"));
        mHost.launch(video);
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
        assertTrue(screen() instanceof VideoCallScreen);
        mHost.shot("alias_video_call");
        hangUp();

        // A second call through an alias, to another number: its screen and its history row have that number.
        Intent audio = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0311112222"));
        audio.setComponent(new ComponentName(mMain, getClass().getPackage().getName() + ".AudioActivity"));
        synchronized (SupreeEmbedded.getInstance()) {
            mHost.launch(audio);
            assertTrue(mHost.waitFor(() -> screen() instanceof OutgoingScreen));
            assertEquals("0311112222", text(R.id.text_number));
        }
        assertTrue(waitFor(CallState.CONNECTED));
        hangUp();
        assertEquals("2", history("0311112222", "type"));

        // ACTION_SENDTO through the audio alias is refused. The phone stays IDLE on mMain, and the
        // latest toast ends with the controller's INVALID_TELEPHONE_NUMBER text.
        Intent other = new Intent(Intent.ACTION_SENDTO, Uri.parse("tel:" + NUMBER));
        other.setComponent(new ComponentName(mMain, getClass().getPackage().getName() + ".AudioActivity"));
        mHost.launch(other);
        mHost.run();
        assertEquals(mMain, mHost.top());
        assertEquals(CallState.IDLE, mMain.getCallController().getCallState());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(
                mMain.getCallController().getErrorString(Result.INVALID_TELEPHONE_NUMBER)));
    }

    // ---------------------------------------------------------------- incoming (11, 12, 36-40)

    @Test
    public void job11and36_anIncomingCallRingsAndIsAnsweredByAudio() throws Exception {
        // Bob calls from 0398765432 with audio only; the incoming screen shows his name and the
        // audio status text.
        ring(1);
        assertEquals(mMain.getString(R.string.talk_status_ingoing_audio), text(R.id.text_status));
        assertEquals("Bob", text(R.id.text_name));
        // The ring tone is the player whose source is RING_TONE. Answering must stop it.
        MediaPlayer ringTone = ringTone();
        assertTrue(ringTone.isPlaying());
        mHost.shot("call_incoming");

        tap(R.id.button_audio_connect);
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
        assertTrue(screen() instanceof AudioCallScreen);
        assertFalse(ringTone.isPlaying());
        mHost.shot("call_incoming_answered");
        hangUp();
    }

    @Test
    public void anIncomingCallOnlyVibratesOnceTheRingerIsSetToVibrate() throws Exception {
        // The ringer mode is changed on AudioManager and then broadcast. After that every player,
        // not only the ring tone, must be out of the STARTED state.
        ring(1);
        assertTrue(ringTone().isPlaying());
        ((AudioManager) mMain.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        mMain.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE));
        mHost.run();
        for (MediaPlayer player : mPlayers) {
            assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    @Test
    public void job37_anIncomingVideoCallIsAnsweredByVideo() throws Exception {
        // With media type 3 the video answer button is enabled, and answering with it leads to the
        // video call screen.
        ring(3);
        assertEquals(mMain.getString(R.string.talk_status_ingoing_video), text(R.id.text_status));
        assertTrue(mHost.top().findViewById(R.id.button_video_connect).isEnabled());
        mHost.shot("call_incoming_video");

        tap(R.id.button_video_connect);
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
        assertTrue(screen() instanceof VideoCallScreen);
        mHost.shot("call_incoming_video_answered");
        hangUp();
    }

    @Test
    public void job38and12_aRejectedCallGivesTheMissedCallNotificationWhoseTapOpensIncomingHistory() throws Exception {
        // Rejecting the ring records history type "3" for Bob's number. The missed-call
        // notification is looked up with R.string.app_name as its id.
        ring(1);
        tap(R.id.button_audio_disconnect);
        assertTrue(mHost.waitFor(() -> mHost.top() == mMain));
        assertEquals("3", history("0398765432", "type"));
        NotificationManager nm = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = shadowOf(nm).getNotification(R.string.app_name);
        assertEquals(mMain.getString(R.string.notification_missed_calls),
                missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap reaches the shown, single-top MainActivity as the system delivers it: paused, new intent, resumed.
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(mMain);
        // The intent saved in the notification's PendingIntent is the one delivered, so the test
        // follows what the tap really carries.
        system.callActivityOnNewIntent(mMain, shadowOf(missed.contentIntent).getSavedIntent());
        system.callActivityOnResume(mMain);
        mHost.run();
        // The incoming-history tab is selected once the new intent has been handled.
        assertTrue(mMain.getWindow().getDecorView().findViewWithTag(R.drawable.mim_history_in).isSelected());
        mHost.shot("missed_call_history");
    }

    @Test
    public void job39_autoAnswerAfterThreeSeconds() throws Exception {
        // With auto answer on, no tap is made. The call must still connect by itself and switch to
        // the loudspeaker.
        new SettingInfo(mMain).putBoolean("HIKARI_SETTINGS_AUTO_ANSWER", true);
        ring(1);
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
        assertEquals(AudioOutputDevice.OUT_SPEAKER, mMain.getCallController().getCurrentSpeakerDevice());
        mHost.shot("call_auto_answered");
        hangUp();
    }

    @Test
    public void job40_theAnsweringMachineGreetsAndRecordsTheCallersMessage() throws Exception {
        ring(1);
        // The message path comes from the call's connect date before answering, so it names the
        // file the answering machine will write.
        CallInfo info = ((CallActivity) mHost.top()).getCallInfo();
        File message = new File(info.makeFilePath(info.getStartConnectDate()));
        tap(R.id.button_answer);
        assertTrue(mHost.waitFor(() -> screen() instanceof AnsweringScreen));
        assertEquals(mMain.getString(R.string.talk_status_Answering), text(R.id.text_status));
        mHost.shot("call_answering_machine");
        // The greeting plays, then the caller speaks for a second.
        assertTrue(mHost.waitFor(message::exists));
        // Gives the greeting and the caller's speech time to be written before the far side hangs
        // up.
        mHost.run(10000);

        SupreeEmbedded.getInstance().farPartyHangUp();
        assertTrue(mHost.waitFor(() -> mHost.top() == mMain));
        // The recordings row of type "1" for Bob holds the message path. A length over 44 bytes
        // means the file has audio data past the standard WAV header.
        assertEquals(message.getPath(), record("0398765432", "1"));
        assertTrue(message.length() > 44);
    }

    // ---------------------------------------------------------------- in call (42-55)

    @Test
    public void job42to44_muteSpeakerAndVolumeKeys() throws Exception {
        answeredCall();
        CallController controller = mMain.getCallController();
        // Mic mute is checked on both the controller and the button. The speaker is toggled twice,
        // ending back on the ear speaker.
        tap(R.id.button_mic_mute);
        assertTrue(controller.isAudioMute());
        assertTrue(mHost.top().findViewById(R.id.button_mic_mute).isSelected());
        tap(R.id.button_change_speaker);
        assertEquals(AudioOutputDevice.OUT_SPEAKER, controller.getCurrentSpeakerDevice());
        tap(R.id.button_change_speaker);
        assertEquals(AudioOutputDevice.EAR_SPEAKER, controller.getCurrentSpeakerDevice());
        AudioManager audio = (AudioManager) mMain.getSystemService(Context.AUDIO_SERVICE);
        // From a voice-call volume of 2, one volume-up key press must reach that stream and give
        // 3.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        mHost.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        mHost.shot("call_muted");
        hangUp();
    }

    @Test
    public void job45_holdResumeAndHeldByTheFarParty() throws Exception {
        answeredCall();
        // A local hold shows the hold status. When the far party holds instead, the state is
        // ONHELD, the status text differs and the hold button is disabled until the far party
        // resumes.
        tap(R.id.button_hold);
        assertTrue(waitFor(CallState.ONHOLD));
        mHost.run();
        assertEquals(mMain.getString(R.string.conversation_hold), text(R.id.text_status));
        mHost.shot("call_on_hold");
        tap(R.id.button_hold);
        assertTrue(waitFor(CallState.CONNECTED));

        SupreeEmbedded.getInstance().farPartyHold(true);
        assertTrue(waitFor(CallState.ONHELD));
        mHost.run();
        assertEquals(mMain.getString(R.string.conversation_hold_waiting), text(R.id.text_status));
        assertFalse(mHost.top().findViewById(R.id.button_hold).isEnabled());
        mHost.shot("call_held");
        SupreeEmbedded.getInstance().farPartyHold(false);
        assertTrue(waitFor(CallState.CONNECTED));
        hangUp();
    }

    @Test
    public void job46_dtmfFromThePadReachesTheAudioEngine() throws Exception {
        answeredCall();
        tap(R.id.button_show_dial);
        // Each pad tap appends its digit to dial_input. The audio engine's sent tones are polled
        // until they end with the same "12#".
        for (int id : new int[] { R.id.button_di_1, R.id.button_di_2, R.id.button_di_pound }) {
            tap(id);
        }
        assertEquals("12#", text(R.id.dial_input));
        assertTrue(mHost.waitFor(() -> sentDtmf().endsWith("12#")));
        mHost.shot("call_dtmf");
        hangUp();
    }

    @Test
    public void job47_recordingTheCallWritesAWavFileAndARecordingsRow() throws Exception {
        answeredCall();
        // The first tap starts recording and changes the status. Running the host lets audio be
        // written, and the second tap stops it and adds the recordings row of type "0".
        tap(R.id.button_change_record);
        assertEquals(mMain.getString(R.string.talk_status_Recording), text(R.id.text_status));
        mHost.shot("call_recording");
        mHost.run(3000);
        tap(R.id.button_change_record);
        assertEquals(mMain.getString(R.string.talk_status_talking), text(R.id.text_status));
        String path = record("0398765432", "0");
        assertTrue(new File(path).length() > 44);
        hangUp();
    }

    @Test
    public void job48_blindTransferByKeypad() throws Exception {
        answeredCall();
        // Opening the transfer pad puts the call on hold first. Digits go to dial_transfer_input,
        // and the transfer ends the call in IDLE with a message dialog.
        tap(R.id.button_show_transfer);
        assertTrue(waitFor(CallState.ONHOLD));
        mHost.run();
        for (int id : new int[] { R.id.button_di_2, R.id.button_di_0, R.id.button_di_2 }) {
            tap(id);
        }
        assertEquals("202", text(R.id.dial_transfer_input));
        mHost.shot("call_transfer_dial");
        tap(R.id.button_transfer);
        assertTrue(waitFor(CallState.IDLE));
        mHost.run();
        assertEquals(mMain.getString(R.string.conversation_msg_transfer),
                ((TextView) mHost.dialog().findViewById(android.R.id.message)).getText().toString());
        mHost.shot("call_transferred");
        // The dialog's positive button closes it and leaves mMain on top.
        mHost.tap(mHost.dialog().findViewById(android.R.id.button1));
        assertEquals(mMain, mHost.top());
    }

    @Test
    public void job49_transferToANumberPickedFromHistory() throws Exception {
        // A rejected call from Carol first gives the incoming history at least one row to pick
        // during the transfer.
        SupreeEmbedded.getInstance().ringIncomingCall("0311112222", "Carol", 1);
        assertTrue(mHost.waitFor(() -> screen() instanceof IncomingScreen));
        tap(R.id.button_audio_disconnect);
        assertTrue(mHost.waitFor(() -> mHost.top() == mMain));
        answeredCall();
        tap(R.id.button_show_transfer);
        assertTrue(waitFor(CallState.ONHOLD));
        mHost.run();
        tap(R.id.history);
        assertTrue(mHost.top() instanceof TransMainActivity);
        mHost.tap(mHost.top().getWindow().getDecorView().findViewWithTag(R.drawable.mim_history_in));
        ListView rows = (ListView) mHost.top().findViewById(R.id.history_listview);
        mHost.shot("transfer_from_history");
        // Clicking the first row of the incoming history transfers the held call to that row's
        // number.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        assertTrue(waitFor(CallState.IDLE));
        mHost.run();
        assertEquals(mMain.getString(R.string.conversation_msg_transfer),
                ((TextView) mHost.dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void job50_switchingAudioToVideoAndBack() throws Exception {
        mHost.tap(mMain.getWindow().getDecorView().findViewWithTag(R.drawable.mim_dial));
        // The call starts as audio. The media button switches it to video and later back.
        synchronized (SupreeEmbedded.getInstance()) {
            dial(NUMBER, R.id.button_audio);
        }
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
        tap(R.id.button_change_media);
        assertTrue(mHost.waitFor(() -> screen() instanceof VideoCallScreen));
        mHost.run();
        mHost.shot("call_switched_to_video");
        // A hold after the switch keeps the video.
        tap(R.id.button_hold);
        assertTrue(waitFor(CallState.ONHOLD));
        assertEquals(MediaType.VIDEO_AUDIO, mMain.getCallController().getCallMediaType());
        tap(R.id.button_hold);
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
        tap(R.id.button_change_media);
        assertTrue(mHost.waitFor(() -> screen() instanceof AudioCallScreen));
        hangUp();
    }

    @Test
    public void job51_theFarPartysMediaChangeIsAcceptedOrRefusedAsTheSettingsSay() throws Exception {
        answeredCall();
        // The far side asks for video (3) and then audio (1). With the defaults, each change is
        // accepted and the screen follows it.
        SupreeEmbedded.getInstance().farPartyChangeMedia(3);
        assertTrue(mHost.waitFor(() -> screen() instanceof VideoCallScreen));
        mHost.run();
        mHost.shot("call_far_party_video");
        SupreeEmbedded.getInstance().farPartyChangeMedia(1);
        assertTrue(mHost.waitFor(() -> screen() instanceof AudioCallScreen));
        mHost.run();

        // With setting key_121 false, a far-side request for video is refused: the call stays
        // CONNECTED on the audio screen with AUDIO media.
        new SettingInfo(mMain).putBoolean("key_121", false);
        SupreeEmbedded.getInstance().farPartyChangeMedia(3);
        mHost.run();
        assertTrue(waitFor(CallState.CONNECTED));
        assertTrue(screen() instanceof AudioCallScreen);
        assertEquals(MediaType.AUDIO, mMain.getCallController().getCallMediaType());
        hangUp();
    }

    @Test
    public void job55_theProximityLockDuringAnAudioCall() throws Exception {
        // The proximity sensor is added before the call is answered, so it is already present when
        // the call screen starts.
        SensorManager sensors = (SensorManager) mMain.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        answeredCall();
        // The private wakeLock field of MainActivity is read by reflection. It must be held during
        // the audio call and released after hang-up.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(mMain, "wakeLock");
        assertTrue(lock.isHeld());

        // A proximity value of 0 reports the phone as near, which the call activity must register
        // as sensed.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0f }).build());
        assertTrue(((CallActivity) mHost.top()).isSensorSenced());
        mHost.shot("call_proximity_near");
        hangUp();
        assertFalse(lock.isHeld());
    }

    // ---------------------------------------------------------------- rules the calls rest on

    @Test
    public void aCallRefusesWhatItsStateDoesNotAllow_andTransfersOnlyWhileOnHold() throws Exception {
        // While CONNECTED, the controller must refuse connect, answer and transferBlind with
        // INVALID_STATE, and the state must stay unchanged.
        answeredCall();
        CallController controller = ((CallActivity) mHost.top()).getCallController();
        assertEquals(Result.INVALID_STATE, controller.connect(NUMBER, MediaType.AUDIO));
        assertEquals(Result.INVALID_STATE, controller.answer("/sdcard/x.wav"));
        assertEquals(Result.INVALID_STATE, controller.transferBlind("202"));
        mHost.run();
        assertEquals(CallState.CONNECTED, controller.getCallState());

        // The same blind transfer succeeds once the call is ONHOLD and ends in IDLE.
        tap(R.id.button_hold);
        assertTrue(waitFor(CallState.ONHOLD));
        assertEquals(Result.SUCCESSFUL, controller.transferBlind("202"));
        assertTrue(waitFor(CallState.IDLE));
    }

    @Test
    public void theDtmfPadShowsTheLast32DigitsSent() throws Exception {
        answeredCall();
        tap(R.id.button_show_dial);
        StringBuilder sent = new StringBuilder();
        int[] keys = { R.id.button_di_1, R.id.button_di_2, R.id.button_di_3 };
        // 33 taps cycle through 1, 2, 3. The pad keeps only the last 32 digits, so substring(1)
        // drops the first "1", while the engine must have sent all 33.
        for (int i = 0; i < 33; i++) {
            mHost.top().findViewById(keys[i % 3]).performClick();
            sent.append((char) ('1' + i % 3));
        }
        assertEquals(sent.substring(1), text(R.id.dial_input));
        assertTrue(mHost.waitFor(() -> sentDtmf().endsWith(sent.toString())));
        hangUp();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Types number on the dial pad and taps button; returns with the outgoing screen shown. The caller holds
     * the SIP stand-in's lock, so its thread, the far party's phone, can neither ring nor answer yet.
     */
    private void dial(String number, int button) throws Exception {
        ((EditText) mHost.top().findViewById(R.id.numberBox)).setText(number);
        // performClick is used here rather than tap(), so the button is not checked for visibility
        // or size.
        mHost.top().findViewById(button).performClick();
        assertTrue(mHost.waitFor(() -> screen() instanceof OutgoingScreen));
    }

    /** The far party Bob calls with mediaTypes (1 audio, 3 video); returns with the incoming screen shown. */
    private void ring(int mediaTypes) throws Exception {
        // mediaTypes is passed through unchanged; each call from Bob uses the number 0398765432,
        // which history and record look up later.
        SupreeEmbedded.getInstance().ringIncomingCall("0398765432", "Bob", mediaTypes);
        assertTrue(mHost.waitFor(() -> screen() instanceof IncomingScreen));
        mHost.run();
    }

    /**
     * Returns with an incoming audio call from Bob answered by audio and CONNECTED.
     */
    private void answeredCall() throws Exception {
        ring(1);
        tap(R.id.button_audio_connect);
        assertTrue(waitFor(CallState.CONNECTED));
        mHost.run();
    }

    /**
     * Waits for any MainActivity on top, not only mMain, to count as back from the call.
     */
    private void hangUp() throws Exception {
        tap(R.id.button_disconnect);
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof MainActivity));
    }

    /**
     * Polls the state of mMain's controller, the same one the call activities report to in these
     * tests.
     */
    private boolean waitFor(CallState state) throws Exception {
        return mHost.waitFor(() -> mMain.getCallController().getCallState() == state);
    }

    /** Taps the view as a finger can: wholly on the screen and at least 40 dp wide. */
    private void tap(int id) throws Exception {
        // Fails with the view named in the message unless the view is visible, not clipped in
        // width, and at least 40 dp wide; at density 2 that is 80 px.
        View view = mHost.top().findViewById(id);
        Rect shown = new Rect();
        assertTrue("no room to tap " + view, view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth()
                && view.getWidth() >= 40 * view.getResources().getDisplayMetrics().density);
        mHost.tap(view);
    }

    /**
     * Returns null when the top activity is not a CallActivity, so instanceof checks against a
     * screen type just fail.
     */
    private IScreen screen() {
        return mHost.top() instanceof CallActivity ? ((CallActivity) mHost.top()).mCurrentScreen : null;
    }

    private String text(int id) {
        return ((TextView) mHost.top().findViewById(id)).getText().toString();
    }

    /**
     * What the device's media player knows of a source: the ring tone the user picked, and the WAV files on
     * its storage, whose length it reads from their header (16-bit PCM: data bytes over bytes per second).
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The ring tone reports 30000 ms.
        if (source.equals(DataSource.toDataSource(RING_TONE))) {
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        }
        // Only files in the external-storage folder named after the app are known. A missing
        // folder gives null from listFiles and is treated as empty.
        File[] files = new File(Environment.getExternalStorageDirectory(), mHost.app.getString(R.string.app_name)).listFiles();
        for (File wav : files == null ? new File[0] : files) {
            if (source.equals(DataSource.toDataSource(mHost.app, Uri.fromFile(wav)))) {
                try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
                    // Offset 28 of a standard WAV header holds the byte rate in little-endian
                    // order. RandomAccessFile reads big-endian, hence reverseBytes.
                    in.seek(28);
                    int bytesPerSecond = Integer.reverseBytes(in.readInt());
                    // For example, 16000 bytes per second and a 16044-byte file give (16044 - 44)
                    // * 1000 / 16000 = 1000 ms. The product is computed as a long because length()
                    // is long.
                    return new ShadowMediaPlayer.MediaInfo((int) ((wav.length() - 44) * 1000 / bytesPerSecond), 0);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Any other source gets null.
        return null;
    }

    private MediaPlayer ringTone() {
        for (MediaPlayer player : mPlayers) {
            if (shadowOf(player).getDataSource().equals(DataSource.toDataSource(RING_TONE))) {
                return player;
            }
        }
        // Fails the test when no player was created for the ring tone.
        throw new AssertionError("no ring tone");
    }

    /** column of the newest history row of number. */
    private String history(String number, String column) {
        // Reads the first row the history provider returns for number, and fails the test if there
        // is none.
        try (Cursor c = mMain.getContentResolver().query(HistoryContentProvider.CONTENT_URI, null, "number = ?",
                new String[] { number }, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    /** file_path of the newest Recordings row of number and type. */
    private String record(String number, String type) {
        // Sorting by date descending makes the first row the newest match; none fails the test.
        try (Cursor c = mMain.getContentResolver().query(RecordContentProvider.CONTENT_URI, null,
                "number = ? AND type = ?", new String[] { number, type }, "date DESC")) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow("file_path"));
        }
    }

    /** What the app wrote to the system's call log last. */
    private android.content.ContentValues callLog() {
        android.content.ContentValues last = null;
        // Walks every insert the app made, keeping the last one aimed at the call log, and fails
        // if there was none.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(mMain.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(CallLog.Calls.CONTENT_URI)) {
                last = insert.getContentValues();
            }
        }
        assertNotNull(last);
        return last;
    }

    /** The tones the audio engine has sent on its conferences. */
    private String sentDtmf() {
        StringBuilder tones = new StringBuilder();
        // Reads the private mConferences map by reflection and joins each conference's dtmfSent
        // text in the map's iteration order.
        Map<Integer, Object> conferences = ReflectionHelpers.getField(SFAudioEngine.getInstance(), "mConferences");
        for (Object conference : conferences.values()) {
            tones.append(ReflectionHelpers.getField(conference, "dtmfSent").toString());
        }
        return tones.toString();
    }
}
