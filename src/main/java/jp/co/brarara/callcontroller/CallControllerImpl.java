/*
 * Sits between the SIP layer, the audio layer, the network, phone and Bluetooth receivers and the
 * state handlers. Events reach a handler in three ways: those already on the main thread just take
 * the CallService monitor; SIP events are posted to the main thread in arrival order and then take
 * it; onSetupMediaCrypto blocks the SDK's thread until the main thread answers. Video media and
 * OPTIONS answers are handled on the SDK's thread without the monitor. initialize brings the parts
 * up, cleanupService takes them down, and the handlers share the pending call, mute mode, audio
 * direction and recording path through the getters here.
 */
package jp.co.brarara.callcontroller;

import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jp.co.brarara.audioengine.SFAudioEngine;
import jp.co.brarara.callcontroller.CallConstants.MediaCrypto;
import jp.co.brarara.callcontroller.CallConstants.MediaTransport;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.supree.SupreeEmbedded;
import jp.co.brarara.supree.SupreeEmbedded.EncodingInfo;
import jp.co.brarara.supree.SupreeEmbedded.MediaCryptoInfo;

/**
 * Owns the parts of the call service (settings, SIP, audio, tones, licence, notifier, receivers,
 * timers and the state handlers) and turns their events into calls of the current state's
 * handler. Built by CallService on its main thread. SIP events come on the SDK's thread and are
 * handed to the main thread; every handler call holds the CallService monitor, so the handlers see
 * one event at a time.
 */
class CallControllerImpl implements SupreeEmbedded.SupreeCallbackListener,
        AudioController.AudioCallbackListener, NetManager.NetStateListener,
        BluetoothController.BluetoothDeviceConnectListener, RegisterThread.OnRegisterCallback {

    private static final String Tag = "CallControllerImpl";
    /**
     * The name given to the receivers and to the wake lock.
     */
    private static final String ServiceName = "CallService";
    /** SDK media type of a video stream (1 is audio). */
    private static final int VideoMediaType = 2;

    private static void trace(String message) {
        Configurations.trace(Tag, message);
    }

    /**
     * A call requested by connect, kept while the licence is checked before dialling.
     */
    static class CallInfo {
        private String mNumber;
        private MediaType mMediaType;

        /**
         * A new CallInfo has no number and OTHER_MEDIA until the setters run.
         */
        CallInfo() {
            mNumber = null;
            mMediaType = MediaType.OTHER_MEDIA;
        }

        void setNumber(String number) {
            mNumber = number;
        }

        String getNumber() {
            return mNumber;
        }

        void setMediaType(MediaType mediaType) {
            mMediaType = mediaType;
        }

        MediaType getMediaType() {
            return mMediaType;
        }
    }

    private final CallService mService;
    /**
     * Bound to the main looper, so every runnable posted below runs on the main thread, where the
     * receiver and audio callbacks already arrive.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Configurations mConfig;
    private final Supree mSupree;
    private final AudioController mAudio;
    private final TonePlayer mTone;
    private final Licensee mLicensee;
    private final CallNotifier mNotifier;
    private final Receivers mReceivers;
    private final TimerHandler mTimer;
    private final BluetoothController mBluetooth;
    private final StateHandlerFactory mFactory;
    /**
     * Used only for the random part of getReinitializationInterval.
     */
    private final Random mRandom = new Random();

    /**
     * The registration run now current; onRegisterDone ignores the end of any other run.
     */
    private RegisterThread mRegisterThread;
    /** Set by cleanupService, cleared by the next initialize. */
    private volatile boolean mCleaningUp;
    /**
     * Set by the handlers through setPendingCall; cleanupService drops it.
     */
    private CallInfo mPendingCall;
    private String mAudioRecordingFilePath;
    private boolean mMicMuteMode;
    /** Direction of the running audio as the SDK gave it: 0 both ways, 1 we hold, 2 held, 3 both hold. */
    private int mAudioDirection;

    /**
     * Created with this object on the main thread, so its callbacks come there; off-hook, ringing
     * and idle go to the current handler's 3G methods, any other state is only traced.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            trace("onCallStateChanged >> state=" + state);
            synchronized (mService) {
                IStateHandler handler = getCurrentStateHandler();
                switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    handler.on3GOffHook();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    handler.on3GRinging();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    handler.on3GIdle();
                    break;
                default:
                    break;
                }
            }
            trace("onCallStateChanged <<");
        }
    };

    /**
     * The parts come up in dependency order: TonePlayer is given the AudioController, which takes
     * this object as both its listeners, and the factory, which takes this object too, is made
     * last when every part exists.
     */
    CallControllerImpl(CallService service) {
        trace("CallControllerImpl >>");
        mService = service;
        mConfig = new Configurations(service);
        mSupree = new Supree();
        mAudio = new AudioController(this, this);
        mTone = new TonePlayer(service, mAudio);
        mLicensee = new Licensee();
        mNotifier = new CallNotifier();
        mReceivers = new Receivers();
        mTimer = new TimerHandler(service);
        mBluetooth = new BluetoothController(service);
        mCleaningUp = false;
        mPendingCall = null;
        mAudioRecordingFilePath = null;
        mMicMuteMode = false;
        mAudioDirection = 0;
        mFactory = new StateHandlerFactory(this);
        trace("CallControllerImpl <<");
    }

    /**
     * Brings the parts up and moves to NETWORK_DOWN; the receivers come last, so the network
     * state they report drives the licence check and the registration. A failing part cleans up
     * again, so a later initialize can start over.
     */
    Result initialize() {
        trace("initialize >>");
        // Cleared first, so a restart after cleanupService is no longer seen as cleaning up.
        mCleaningUp = false;
        Result result = mSupree.initialize(mService, this);
        if (result != Result.SUCCESSFUL) {
            Configurations.errorTrace(Tag, "initialize: Supree error " + result);
            // Each failing step calls cleanupService, which stops the parts and sets SERVICE_DOWN
            // with this result before it is returned.
            cleanupService(result);
            return result;
        }
        result = mAudio.initialize(mService);
        if (result != Result.SUCCESSFUL) {
            Configurations.errorTrace(Tag, "initialize: audio error " + result);
            cleanupService(result);
            return result;
        }
        mTimer.initialize();
        mBluetooth.addDeviceConnectListener(this);
        mBluetooth.bluetoothEnableRegisterListener();
        // NETWORK_DOWN is set before the receivers start, so their first network report goes to
        // that state's handler.
        mService.setServiceState(ServiceState.NETWORK_DOWN, Result.SUCCESSFUL);
        result = mReceivers.initialize(mService, ServiceName, mPhoneStateListener, this);
        if (result != Result.SUCCESSFUL) {
            Configurations.errorTrace(Tag, "initialize: receivers error " + result);
            cleanupService(result);
        }
        trace("initialize << " + result);
        return result;
    }

    IStateHandler getStateHandler(ServiceState state) {
        return mFactory.getStateHandler(state);
    }

    private IStateHandler getCurrentStateHandler() {
        // The handler is looked up at each event, so a state change between two events switches
        // handler.
        return mFactory.getStateHandler(mService.getServiceState());
    }

    CallService getService() {
        return mService;
    }

    Configurations getConfig() {
        return mConfig;
    }

    Supree getSupree() {
        return mSupree;
    }

    AudioController getAudio() {
        return mAudio;
    }

    TonePlayer getTone() {
        return mTone;
    }

    Licensee getLicensee() {
        return mLicensee;
    }

    CallNotifier getNotifier() {
        return mNotifier;
    }

    Receivers getReceivers() {
        return mReceivers;
    }

    TimerHandler getTimer() {
        return mTimer;
    }

    BluetoothController getBluetoothController() {
        return mBluetooth;
    }

    CallInfo getPendingCall() {
        return mPendingCall;
    }

    void setPendingCall(CallInfo call) {
        mPendingCall = call;
    }

    String getAudioRecordingFilePath() {
        return mAudioRecordingFilePath;
    }

    void setAudioRecordingFilePath(String path) {
        mAudioRecordingFilePath = path;
    }

    boolean getMicMuteMode() {
        return mMicMuteMode;
    }

    int getAudioDirection() {
        return mAudioDirection;
    }

    void setMicMuteMode(boolean mute) {
        mMicMuteMode = mute;
    }

    /**
     * These three are written to the provider by other code, so they are read from there and not
     * from the settings map.
     */
    boolean getPushNotifyOnOff() {
        return (Boolean) Configurations.loadSettingInfo(mService, Configurations.PushNotifyOnOff, false);
    }

    boolean getAppInForeground() {
        return (Boolean) Configurations.loadSettingInfo(mService, Configurations.AppInForeground, false);
    }

    boolean getStartAppByPushIncoming() {
        return (Boolean) Configurations.loadSettingInfo(mService, Configurations.StartAppByPushIncoming, false);
    }

    int getConfigDTMFType() {
        return mConfig.getInt(Configurations.DTMFType);
    }

    int getCurrentDtmfType() {
        return mSupree.getCurrentDtmfType();
    }

    int getCurrentDtmfLocalPayloadType() {
        return mSupree.getCurrentDtmfLocalPayloadType();
    }

    int getCurrentDtmfRemotePayloadType() {
        return mSupree.getCurrentDtmfRemotePayloadType();
    }

    Result setDtmfParam(SFAudioEngine.Dtmf dtmf, int localPayloadType, int remotePayloadType) {
        return mAudio.setDtmfParam(dtmf, localPayloadType, remotePayloadType);
    }

    String getLocalAddress() {
        return mReceivers.getCurrentLocalAddress();
    }

    boolean isNetworkAvailable() {
        return mReceivers.isNetworkAvailable();
    }

    boolean isCleaningUp() {
        return mCleaningUp;
    }

    int changeMediaTypes(int mediaTypes, int direction) {
        return mSupree.changeMediaTypes(mediaTypes, direction);
    }

    int transferBlind(String number) {
        return mSupree.transferBlind(number);
    }

    int sendReInvite() {
        return mSupree.setSipReInvite();
    }

    int setSipUnregisterAtStart(int unregister) {
        return mSupree.setSipUnregisterAtStart(unregister);
    }

    int setSipUnregisterAtStop(int unregister) {
        return mSupree.setSipUnregisterAtStop(unregister);
    }

    int pauseSendingNetworkStream(int pause) {
        return mAudio.pauseSendingNetworkStream(pause);
    }

    /**
     * A video call keeps the screen bright, an audio call dim; both wake the device up.
     */
    Result lockWakeupCall(MediaType mediaType) {
        trace("lockWakeupCall >> " + mediaType);
        // AUDIO and OTHER_MEDIA take the dim lock.
        final int level = (mediaType == MediaType.VIDEO || mediaType == MediaType.VIDEO_AUDIO)
                ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK;
        return mReceivers.lockWakeupCallImpl(ServiceName, level);
    }

    /**
     * ReinitializeInterval plus a random part below ReinitializeIntervalRange, in milliseconds.
     */
    int getReinitializationInterval() {
        // For example ReinitializeInterval 30000 with range 10000 gives a value from 30000 to
        // 39999.
        int interval = mConfig.getInt(Configurations.ReinitializeInterval);
        final int range = mConfig.getInt(Configurations.ReinitializeIntervalRange);
        // nextInt needs a positive bound, hence the check; a range of 0 or less gives the plain
        // interval.
        if (range > 0) {
            interval += mRandom.nextInt(range);
        }
        return interval;
    }

    /**
     * Reads an asset of the package; null when it cannot be read.
     */
    byte[] readAudioAsset(String assetPath) {
        trace("readAudioAsset >> " + assetPath);
        InputStream is = null;
        try {
            is = mService.getAssets().open(assetPath);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies the asset in reads of up to 10240 bytes until read gives no more bytes.
            final byte[] buff = new byte[10240];
            int n;
            while ((n = is.read(buff)) > 0) {
                baos.write(buff, 0, n);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset gives null; the stream is closed either way.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void setAuthServerMessage(String message) {
        mService.setAuthServerMessage(message);
    }

    void showDenyReasonIfExists() {
        // Only traced; a null or empty reason logs nothing.
        final String reason = mLicensee.getDenyReason();
        if (reason != null && !reason.isEmpty()) {
            Configurations.errorTrace(Tag, "licence denied: " + reason);
        }
    }

    void cleanAuthSavedServer() {
        trace("cleanAuthSavedServer");
        // Both the saved server and its port are overwritten.
        mConfig.setString(Configurations.LastServer, "");
        mConfig.setInt(Configurations.LastServerPort, 0);
    }

    /**
     * Headers sent with OPTIONS and REGISTER: the push mode and, once known, the hash key.
     */
    Result setSipGeneralHeader(boolean pushOn, String hashKey) {
        trace("setSipGeneralHeader >> pushOn=" + pushOn);
        final String[] names;
        final String[] fields;
        // For example pushOn true with no hash key sends only X-Push: on; with a key, X-Hash
        // follows with the key as its value.
        if (hashKey == null || hashKey.isEmpty()) {
            names = new String[] { "X-Push" };
            fields = new String[] { pushOn ? "on" : "off" };
        } else {
            names = new String[] { "X-Push", "X-Hash" };
            fields = new String[] { pushOn ? "on" : "off", hashKey };
        }
        // Names and values go as parallel arrays, matched by index.
        return mSupree.setSipGeneralHeader(names, fields);
    }

    void startKeepAliveClient() {
        // Start and stop share OnClientKeepAliveId; the interval comes from
        // ClientKeepAliveInterval.
        mTimer.start(TimerHandler.OnClientKeepAliveId, mConfig.getInt(Configurations.ClientKeepAliveInterval));
    }

    void stopKeepAliveClient() {
        mTimer.cancel(TimerHandler.OnClientKeepAliveId);
    }

    Result createAndSetupSupreeService() {
        trace("createAndSetupSupreeService >>");
        // Each step runs only if the one before succeeded; the first error is returned.
        Result result = mSupree.createService(mConfig);
        if (result != Result.SUCCESSFUL) {
            Configurations.errorTrace(Tag, "createService error " + result);
            return result;
        }
        result = mSupree.setupParameters(mConfig);
        if (result != Result.SUCCESSFUL) {
            Configurations.errorTrace(Tag, "setupParameters error " + result);
            return result;
        }
        // The capabilities depend on the licence state and on the QVGA, media transport, media
        // crypto, G.722, G.729 and video settings.
        result = mSupree.setMediaCapabilities(Capabilities.getMediaCapability(mLicensee.getLicensingState(),
                mConfig.getBoolean(Configurations.IsQvgaOnly),
                MediaTransport.valueOf(mConfig.getInt(Configurations.MediaTransport)),
                MediaCrypto.valueOf(mConfig.getInt(Configurations.MediaCrypto)),
                mConfig.getBoolean(Configurations.isCheckedG722),
                mConfig.getBoolean(Configurations.isCheckedG729),
                mConfig.getBoolean(Configurations.UseVideoCall)));
        trace("createAndSetupSupreeService << " + result);
        return result;
    }

    void deleteSupreeService() {
        mSupree.deleteService();
    }

    /**
     * Runs the registration (OPTIONS, authentication, push, REGISTER) on a new RegisterThread; a
     * thread still running is told to quit first.
     */
    Result startupSupree(int registerFlag) {
        trace("startupSupree >> flag=" + registerFlag);
        // The old run is told to quit but not waited for; its late onRegisterDone is dropped
        // because it is no longer mRegisterThread.
        if (mRegisterThread != null) {
            mRegisterThread.quit();
        }
        mRegisterThread = new RegisterThread(this, registerFlag, this);
        mRegisterThread.start();
        trace("startupSupree <<");
        // SUCCESSFUL means only that the thread started; the outcome comes through onRegisterDone.
        return Result.SUCCESSFUL;
    }

    Result stopSupree() {
        trace("stopSupree");
        // The run is stopped and forgotten before the SIP service unregisters, so its end is not
        // reported.
        if (mRegisterThread != null) {
            mRegisterThread.quit();
            mRegisterThread = null;
        }
        return mSupree.stopServiceUnregister();
    }

    /**
     * Stops everything and leaves the service in SERVICE_DOWN with the given reason. Safe to call
     * again.
     */
    void cleanupService(Result reason) {
        trace("cleanupService >> reason=" + reason);
        // Set first, so anything asking isCleaningUp during the teardown sees it.
        mCleaningUp = true;
        if (mRegisterThread != null) {
            mRegisterThread.quit();
            mRegisterThread = null;
        }
        mPendingCall = null;
        // Tones stop before the receivers, Bluetooth, timers, audio, SIP and licence; SERVICE_DOWN
        // is set last, once every part has stopped.
        mTone.stop();
        mReceivers.cleanup();
        mBluetooth.bluetoothEnableUnregisterListener();
        mBluetooth.removeDeviceConnectListener(this);
        mTimer.cleanup();
        mAudio.cleanup();
        mSupree.cleanup();
        mLicensee.cleanup();
        mService.setServiceState(ServiceState.SERVICE_DOWN, reason);
        trace("cleanupService <<");
    }

    // ---------------------------------------------------------------------------------------
    // RegisterThread.OnRegisterCallback (on the register thread)

    @Override
    public void onRegisterDone(final Result result) {
        trace("onRegisterDone >> " + result);
        // The calling thread is captured here and compared with mRegisterThread later on the main
        // thread.
        final Thread thread = Thread.currentThread();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mService) {
                    // A run replaced or stopped since then reports nothing.
                    if (thread != mRegisterThread) {
                        return;
                    }
                    mRegisterThread = null;
                    // A run that failed before the SIP service started gets no service state from
                    // the SDK, so the failure is reported here as the end of the service.
                    final ServiceState state = mService.getServiceState();
                    // For example a failed run while CONFIGURING, before the SIP service started,
                    // goes to the CONFIGURING handler's onSupreeInit with the error; a success, or
                    // a failure after the service started, is left to the SDK's own state events.
                    if (result != Result.SUCCESSFUL && !mSupree.isServiceStarted()
                            && (state == ServiceState.AUTHENTICATING_AT_INITIALIZATION
                                || state == ServiceState.CONFIGURING)) {
                        getCurrentStateHandler().onSupreeInit(result);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // AudioController.AudioCallbackListener (on the main thread)

    @Override
    public void onAudioError(Result result) {
        trace("onAudioError " + result);
        // Audio callbacks come on the main thread, so only the monitor is taken.
        synchronized (mService) {
            getCurrentStateHandler().onAudioError(result);
        }
    }

    @Override
    public void onCompletePlayAudioFile(int playingId) {
        trace("onCompletePlayAudioFile " + playingId);
        synchronized (mService) {
            // The id AudioController gives back is turned into AudioPlaying; an unknown id gives
            // NotPlaying.
            getCurrentStateHandler().onCompletePlayAudio(AudioPlaying.valueOf(playingId));
        }
    }

    // ---------------------------------------------------------------------------------------
    // NetManager.NetStateListener (on the main thread)

    @Override
    public Network onNetworkConnected(Network oldType, Network newType) {
        trace("onNetworkConnected " + oldType + " -> " + newType);
        synchronized (mService) {
            // The handler's Network is returned to NetManager as the answer.
            return getCurrentStateHandler().onNetworkConnected(oldType, newType);
        }
    }

    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected");
        synchronized (mService) {
            getCurrentStateHandler().onNetworkDisconnected();
        }
    }

    // ---------------------------------------------------------------------------------------
    // BluetoothController.BluetoothDeviceConnectListener (on the main thread)

    @Override
    public void onDeviceConnected() {
        trace("onDeviceConnected");
        synchronized (mService) {
            getCurrentStateHandler().onBluetoothDeviceConnected();
        }
    }

    @Override
    public void onDeviceDisconnected() {
        trace("onDeviceDisconnected");
        synchronized (mService) {
            getCurrentStateHandler().onBluetoothDeviceDisconnected();
        }
    }

    // ---------------------------------------------------------------------------------------
    // SupreeEmbedded.SupreeCallbackListener (on the SDK's thread)

    @Override
    public void onServiceStateChanged(final int serviceId, final int state, final int reason) {
        trace("onServiceStateChanged >> state=" + state + " reason=" + reason);
        // Posts run in the order given, so the handler sees the SDK's states in the order the SDK
        // reported them.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The reason becomes a Result before the monitor is taken; state codes 0 to 4 go
                // in order to init, starting, idle, inactive and stopping, and any other code is
                // dropped.
                final Result result = Supree.getErrorCode(reason);
                synchronized (mService) {
                    final IStateHandler handler = getCurrentStateHandler();
                    switch (state) {
                    case 0:
                        handler.onSupreeInit(result);
                        break;
                    case 1:
                        handler.onSupreeStarting(result);
                        break;
                    case 2:
                        handler.onSupreeIdle(result);
                        break;
                    case 3:
                        handler.onSupreeInactive(result);
                        break;
                    case 4:
                        handler.onSupreeStopping(result);
                        break;
                    default:
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onSessionStateChanged(final int sessionId, final int state, final int reason) {
        trace("onSessionStateChanged >> state=" + state + " reason=" + reason);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Result result = Supree.getErrorCode(reason);
                synchronized (mService) {
                    final IStateHandler handler = getCurrentStateHandler();
                    switch (state) {
                    case 0:
                        // The ended call's number, name and media type stay readable afterwards.
                        mSupree.setLastRemoteTelephoneNumber(mSupree.getRemoteTelephoneNumber());
                        mSupree.setLastRemoteDisplayName(mSupree.getRemoteDisplayName());
                        mSupree.setLastMediaType(mSupree.getCurrentMediaType());
                        handler.onSessionIdle(result);
                        break;
                    case 1:
                        handler.onSessionCalling(result);
                        break;
                    case 2:
                        handler.onSessionCallingRingback(result);
                        break;
                    case 3:
                        // The ringing call's number and setup media type are stored before the
                        // handler runs, so it can read them.
                        mSupree.setCurrentRemoteTelephoneNumber(mSupree.getRemoteTelephoneNumber());
                        mSupree.setCurrentMediaType(mSupree.getSetupMediaType());
                        handler.onSessionRinging(result);
                        break;
                    case 4:
                        // On connect the media type is taken from what the SDK reports as current.
                        mSupree.setCurrentMediaType(mSupree.getSupreeCurrentMediaType());
                        handler.onSessionConnected(result);
                        break;
                    case 5:
                        handler.onSessionDisconnecting(result);
                        break;
                    default:
                        break;
                    }
                }
            }
        });
    }

    /**
     * Video offers go to the client's media listener after the local limits are applied.
     */
    @Override
    public boolean onOfferedMedia(int sessionId, EncodingInfo offered) {
        trace("onOfferedMedia >>");
        // An offer the local limits refuse is answered false without reaching the notifier.
        if (!Capabilities.onOfferedMedia(offered, mConfig.getBoolean(Configurations.IsQvgaOnly))) {
            return false;
        }
        return mNotifier.notifyOfferedMedia(sessionId, toIPCEncodingInfo(offered));
    }

    @Override
    public boolean onPrepareMedia(final int sessionId, int mediaType, EncodingInfo[] supported, final int[] localPort) {
        trace("onPrepareMedia >> mediaType=" + mediaType);
        final IPCEncodingInfo[] infos = toIPCEncodingInfo(supported);
        // Video goes straight to the notifier on the SDK's thread and its answer is returned;
        // every other media type takes the audio path.
        if (mediaType == VideoMediaType) {
            return mNotifier.notifyPrepareMedia(sessionId, infos, localPort);
        }
        // The port is read now on the SDK's thread; the audio handler runs later, and the SDK gets
        // true at once.
        final int port = localPort[0];
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mService) {
                    getCurrentStateHandler().onPrepareAudio(sessionId, infos, port);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStartMedia(int sessionId, int mediaType, EncodingInfo negotiated, final String remoteAddress,
            final int remotePort, final int direction, MediaCryptoInfo local, MediaCryptoInfo remote) {
        trace("onStartMedia >> mediaType=" + mediaType);
        final IPCEncodingInfo info = toIPCEncodingInfo(negotiated);
        if (mediaType == VideoMediaType) {
            return mNotifier.notifyStartMedia(sessionId, info, remoteAddress, remotePort, direction);
        }
        // The crypto data is converted before posting, on the SDK's thread.
        final IPCMediaCryptoInfo localCrypto = toIPCMediaCryptoInfo(local);
        final IPCMediaCryptoInfo remoteCrypto = toIPCMediaCryptoInfo(remote);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mService) {
                    // Stored for onChangeMediaStateChanged, which works out the call state from it
                    // when a media change ends.
                    mAudioDirection = direction;
                    getCurrentStateHandler().onStartAudio(info, remoteAddress, remotePort, direction,
                            localCrypto, remoteCrypto);
                    // A hold by the far party comes only as a new direction of the audio.
                    final ServiceState state = mService.getServiceState();
                    if (state == ServiceState.ONCALL || state == ServiceState.ONHOLD || state == ServiceState.ONHELD) {
                        // For example ONCALL with direction 2 becomes ONHELD, and ONHOLD with
                        // direction 0 becomes ONCALL; when the state stays the same nothing is
                        // set.
                        final ServiceState next = getEstablishedState(direction, state);
                        if (next != state) {
                            mService.setServiceState(next, Result.SUCCESSFUL);
                        }
                    }
                }
            }
        });
        return true;
    }

    @Override
    public void onStopMedia(int sessionId, int mediaType) {
        trace("onStopMedia >> mediaType=" + mediaType);
        if (mediaType == VideoMediaType) {
            // Stopped video only goes to the notifier, as VIDEO.
            mNotifier.notifyStopMedia(sessionId, MediaType.VIDEO);
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mService) {
                    // Posted like the start, so the handler gets the stop after a start posted
                    // before it.
                    getCurrentStateHandler().onStopAudio();
                }
            }
        });
    }

    /**
     * The handler's answer is needed here, so the SDK's thread waits for the main thread.
     */
    @Override
    public boolean onSetupMediaCrypto(int sessionId, EncodingInfo[] supported, final long cryptoContext,
            final String remoteKey) {
        trace("onSetupMediaCrypto >>");
        final IPCEncodingInfo[] infos = toIPCEncodingInfo(supported);
        // Runs on the main thread with the monitor like the other handler calls, while the SDK's
        // thread waits on get.
        final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (mService) {
                    return getCurrentStateHandler().onSetupAudioCrypto(infos, cryptoContext, remoteKey);
                }
            }
        });
        mMainHandler.post(task);
        try {
            final Boolean result = task.get();
            // A null answer, an interrupt or an exception from the handler all give false.
            return result != null && result;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClearMediaCrypto(final int sessionId, final String cryptoName) {
        trace("onClearMediaCrypto >>");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mService) {
                    getCurrentStateHandler().onClearAudioCrypto(sessionId, cryptoName);
                }
            }
        });
    }

    /**
     * A media change (hold, resume, video on or off) asked by this side goes through REQUESTING,
     * one asked by the far party through ACCEPTING; when it is over the audio direction tells the
     * state of the call.
     */
    @Override
    public void onChangeMediaStateChanged(int sessionId, final int changeMediaState, final int reason) {
        trace("onChangeMediaStateChanged >> state=" + changeMediaState + " reason=" + reason);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Result result = Supree.getErrorCode(reason);
                synchronized (mService) {
                    final ServiceState state = mService.getServiceState();
                    // Media changes are handled only during a call or a media change in progress;
                    // in any other state they are dropped.
                    if (state != ServiceState.ONCALL && state != ServiceState.ONHOLD && state != ServiceState.ONHELD
                            && state != ServiceState.REQUESTING && state != ServiceState.ACCEPTING) {
                        return;
                    }
                    // Code 0 ends the change: the media type is refreshed and the state follows
                    // the last audio direction, e.g. direction 1 gives ONHOLD; codes 1 and 2 set
                    // REQUESTING and ACCEPTING; other codes are dropped.
                    switch (changeMediaState) {
                    case 0:
                        mSupree.setCurrentMediaType(mSupree.getSupreeCurrentMediaType());
                        mService.setServiceState(getEstablishedState(mAudioDirection, state), result);
                        break;
                    case 1:
                        mService.setServiceState(ServiceState.REQUESTING, result);
                        break;
                    case 2:
                        mService.setServiceState(ServiceState.ACCEPTING, result);
                        break;
                    default:
                        break;
                    }
                }
            }
        });
    }

    /**
     * When both sides hold, the call stays held by the far party only if it was so before.
     */
    static ServiceState getEstablishedState(int direction, ServiceState current) {
        // Direction 3 from ONHELD stays ONHELD, from ONCALL, ONHOLD, REQUESTING or ACCEPTING it
        // gives ONHOLD; 0 and any unknown value give ONCALL.
        switch (direction) {
        case 1:
            return ServiceState.ONHOLD;
        case 2:
            return ServiceState.ONHELD;
        case 3:
            return (current == ServiceState.ONHELD ? ServiceState.ONHELD : ServiceState.ONHOLD);
        default:
            return ServiceState.ONCALL;
        }
    }

    /**
     * The MPR id of the answer is what RegisterThread waits for; null when the OPTIONS failed.
     */
    @Override
    public void onOptionsResponse(int serviceId, int result, String[] headerNames, String[] headerValues) {
        // Runs on the SDK's thread without posting or the monitor.
        trace("onOptionsResponse >> result=" + result);
        String mprId = null;
        // Only a result of 0 with both header arrays is searched; the first X-MPR-ID, matched
        // without regard to case, wins, and the shorter array ends the search.
        if (result == 0 && headerNames != null && headerValues != null) {
            for (int i = 0; i < headerNames.length && i < headerValues.length; i++) {
                if ("X-MPR-ID".equalsIgnoreCase(headerNames[i])) {
                    mprId = headerValues[i];
                    break;
                }
            }
        }
        // Handed on even when null, so the side waiting for it learns of a failed OPTIONS too.
        mService.setOptionsRespondMprId(mprId);
    }

    private static IPCEncodingInfo toIPCEncodingInfo(EncodingInfo info) {
        // null passes through as null; arrays are converted element by element, keeping null
        // elements.
        if (info == null) {
            return null;
        }
        return new IPCEncodingInfo(info.mediaType, info.encodingName, info.defaultPayloadType, info.clockRate,
                info.bandwidth, info.encodingParam, info.formatParam, info.ptime, info.frameRate);
    }

    private static IPCEncodingInfo[] toIPCEncodingInfo(EncodingInfo[] infos) {
        if (infos == null) {
            return null;
        }
        final IPCEncodingInfo[] result = new IPCEncodingInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            result[i] = toIPCEncodingInfo(infos[i]);
        }
        return result;
    }

    private static IPCMediaCryptoInfo toIPCMediaCryptoInfo(MediaCryptoInfo info) {
        return (info == null ? null : new IPCMediaCryptoInfo(info.keyInfo));
    }
}
