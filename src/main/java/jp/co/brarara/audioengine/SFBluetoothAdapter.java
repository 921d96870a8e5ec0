/*
 * Routes call audio between the speakerphone, a wired headset and a Bluetooth SCO link. start()
 * saves the AudioManager mode, speakerphone and SCO settings, switches the mode, registers a
 * receiver for headset-plug, SCO-state and ACL-connect broadcasts on the main looper, requests a
 * headset profile proxy once, and starts SCO when a suitable bonded device exists. The broadcasts
 * update shared flags and toggle the speakerphone, and a headset ACL connect posts a stop, wait
 * and start cycle onto a dedicated handler thread. For headsets whose names contain an entry from
 * the supplied list, a countdown keeps requesting voice recognition until headset audio connects.
 * stop() releases the registrations and restores the settings saved by the latest start().
 */
package jp.co.brarara.audioengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SFBluetoothAdapter {
    
    private Context mContext = null; //! The Context is required in case of Android parts.
    private AudioManager mAudioManager = null;
    /**
     * One receiver instance is reused across start/stop cycles; whether it is currently registered
     * is tracked in mAudioReceiverIsRegistered.
     */
    private SFBluetoothAdapterReceiver mAudioReceiver = new SFBluetoothAdapterReceiver(); //! Audio receiver  Bluetooth event.
    /**
     * Built on the main looper in the constructor, so mAudioReceiver's onReceive runs there.
     */
    private Handler mReceiverHandler = null; //! Handler for Bluetooth event.
    /**
     * Runs on mDeviceHandlerThread and is used only to run restartAudioAdapter away from the
     * broadcast thread.
     */
    private Handler mDeviceHandler = null; //! for BT device connection
    private HandlerThread mDeviceHandlerThread = null;;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothHeadset mBluetoothHeadset = null;
    /**
     * Set by ACL, profile and headset connection events; the profile and headset paths clear it
     * again unless the device name matched mSpecialBLTList.
     */
    private BluetoothDevice mConnectedHeadset;
    private boolean mHeadsetPlugged = false;
    private boolean mBluetoothScoStarted = false;
    /**
     * Becomes true once a connected headset's name matches the list; only onServiceConnected
     * resets it to false.
     */
    private boolean mIsOtherBluetoothHeadset = false;
    /**
     * True once getProfileProxy has been requested; stop() clears it only when the proxy has
     * arrived, so the proxy is requested at most once per cycle.
     */
    private boolean mIsFirstTime = false;


    /**
     * Lets the disconnect and audio-connected paths cancel the countdown only while it is running.
     */
    private boolean mIsCountDownOn;;
    private boolean mHeadsetBroadcastReceiverIsRegistered = false;
    private boolean mAudioReceiverIsRegistered = false;
    /**
     * Filled in start() from the DeviceID callback with session type 2.
     */
    private int mWaveOutDeviceId = 0;
    /**
     * Starts as DISCONNECTED, so a first DISCONNECTED broadcast is dropped as a duplicate; start()
     * seeds it from the sticky SCO broadcast.
     */
    private int mPreScoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    /**
     * These three values are captured in each start() and written back in stop().
     */
    private int nOldAudioMode; 
    private boolean bIsOldSpeakerPhoneOn; 
    private boolean bIsOldBluetoothScoOn;
    /**
     * Name substrings, copied from the constructor argument.
     */
    private ArrayList<String> mSpecialBLTList = new ArrayList<String>();
    private boolean mIsOnHeadsetSco;
    
    /*! 
     * @class SFBluetoothAdapterReceiver
     */
    public class SFBluetoothAdapterReceiver extends BroadcastReceiver {
        private static final String TAG = "SFBluetoothAdapterReceiver";
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.v(TAG, "onReceive action="+ action);
            // Headset plug is a sticky broadcast, so registering in start() delivers the current
            // plug state here straight away.
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                String name = intent.getStringExtra("name");
                int mic = intent.getIntExtra("microphone", 0);

                Log.i(TAG, "HEADSET_PLUG: "+"state="+state+",name="+name+",mic="+mic);
                
                // Only state 1 counts as plugged; 0, the default when the extra is missing, counts
                // as unplugged.
                mHeadsetPlugged = (state == 1) ? true : false;
                // wave out device 1 is the speakerphone
                if ( mWaveOutDeviceId == 1 ) {
                    // Speaker stays on only with nothing plugged and no SCO; for example state 0
                    // with SCO not started gives true, state 1 gives false.
                    mAudioManager.setSpeakerphoneOn((state == 1 || mBluetoothScoStarted) ? false : true);
                }

            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                Log.d(TAG, "SCO_AUDIO_STATE_CHANGED: SCO_AUDIO_STATE="+state);
                /*!
                 * Ignore repeated notifications of the same state.
                 */
                if (mPreScoState == state)
                    return;
                // Stored before acting so that the next identical notification returns early.
                mPreScoState = state;
                
                if ( state == AudioManager.SCO_AUDIO_STATE_CONNECTED ) {
                    Log.i(TAG, "State CONNECTED BlueToothScoStarted:"
                            + ( mBluetoothScoStarted ? "true" : "false"));
                    mBluetoothScoStarted = true;

                    // SCO link is up: take audio off the speaker and onto Bluetooth.
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setBluetoothScoOn(true);

                } else if ( state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED 
                        || state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                    Log.i(TAG, "State DISCONNECTED or ERROR BlueToothScoStarted:"
                            + ( mBluetoothScoStarted ? "true" : "false"));
                    // Clears the SCO flag and reapplies the wired-headset and speaker choice.
                    onBluetoothDisconnect();
                    Log.v(TAG, "Speaker phone is " + mAudioManager.isSpeakerphoneOn());
                }
                
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // ACL connect arrives for any device type; the device is stored even if its class
                // is unknown or not audio.
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothClass btClass = btDevice.getBluetoothClass();
                mConnectedHeadset = btDevice;

                if (btClass == null) {
                    return;
                }
                int deviceClass = btClass.getDeviceClass();
                Log.i(TAG, "Bluetooth device connected class="+deviceClass);
                // Only wearable headsets and handsfree units trigger a restart here, while the
                // bonded-device scan in start() also accepts car audio.
                if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                    Log.v(TAG, "mDeviceHandler.post restartAudioAdapter()");
                    Log.i(TAG, "mIsOtherBluetoothHeadset=" + mIsOtherBluetoothHeadset + "with "
                            + btDevice.getName());
                    // restartAudioAdapter holds the monitor and waits a second, so it is posted to
                    // the device thread to keep the main looper free.
                    mDeviceHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            restartAudioAdapter();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Registered by getProfileProxy in start(); onServiceConnected runs once the headset proxy is
     * ready.
     */
    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        String TAG = "SFBluetoothAdapter#mHeadsetProfileListener";

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "Profile listener onServiceDisconnected");
        }

        // This API is called by the system when a reference to the requested
        // BluetoothHeadset
        // proxy object is successfully retrieved.
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "Profile listener onServiceConnected");
            // Re-evaluated from scratch for the devices connected now.
            mIsOtherBluetoothHeadset = false;

            // After we obtain a reference to the proxy object,
            // we can call APIs to communicate with the headset.
            mBluetoothHeadset = (BluetoothHeadset) proxy;

            List<BluetoothDevice> devicesList = mBluetoothHeadset.getConnectedDevices();
            if ( devicesList.size() > 0 ) {
                // Only the first connected headset is considered.
                mConnectedHeadset = devicesList.get(0);
                // Headsets named in the special list get voice recognition started
                // to bring up their audio connection.
                if ( mSpecialBLTList.size() > 0 ) {
                    // A substring match is enough: an entry "ABC" matches a device named
                    // "ABC-100".
                    for ( String deviceName : mSpecialBLTList) {
                        if ( mConnectedHeadset.getName() != null && mConnectedHeadset.getName().contains(deviceName)) {
                            mIsCountDownOn = true;
                            mCountDown.start();
                            mIsOtherBluetoothHeadset = true;
                            Log.d(TAG, "Start count down with BLT " + deviceName);
                            break;
                        }
                    }
                }
                // Clearing a non-matching device keeps stop() from calling stopVoiceRecognition on
                // it.
                if (!mIsOtherBluetoothHeadset) {
                    mConnectedHeadset = null;
                }
            }

            // The service can connect again after a new proxy request, so the old registration is
            // dropped first to avoid double delivery.
            if (mHeadsetBroadcastReceiverIsRegistered) {
                mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
            }
            mHeadsetBroadcastReceiverIsRegistered = true;
            // The same receiver is registered twice with different filters; one unregisterReceiver
            // call removes both.
            mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
                    BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        }
    };

    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {

        String TAG = "SFBluetoothAdapter#mHeadsetBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int asr = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                Log.d(TAG, "action=" + action + " state=" + asr);

                if (asr == BluetoothHeadset.STATE_CONNECTED) {
                    // The device comes from the broadcast extra and is checked against the list as
                    // in onServiceConnected.
                    mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if ( mSpecialBLTList.size() > 0) {
                        for (String deviceName : mSpecialBLTList) {
                            if (mConnectedHeadset.getName() != null && mConnectedHeadset.getName().contains(deviceName)) {
                                mIsCountDownOn = true;
                                mCountDown.start();
                                mIsOtherBluetoothHeadset = true;
                                Log.d(TAG, "Start count down with BLT " + deviceName);
                                break;
                            }
                        }
                    }
                    if (!mIsOtherBluetoothHeadset) {
                        mConnectedHeadset = null;
                    }
                } else if (asr == BluetoothHeadset.STATE_DISCONNECTED) {
                    // Headset gone, so further voice recognition attempts are pointless.
                    if (mIsCountDownOn) {
                        mIsCountDownOn = false;
                        mCountDown.cancel();
                    }
                    mConnectedHeadset = null;
                    Log.d(TAG, "Headset disconnected");
                }
            } else {
                // Any other action here is the audio state change, the only other one registered;
                // a missing extra reads as audio disconnected.
                int astate = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                Log.d(TAG, "action=" + action + " state=" + astate);
                if (astate == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Log.d(TAG, "Headset audio connected");
                    mIsOnHeadsetSco = true;

                    // Headset audio is up, which is what the countdown was trying to bring about.
                    if (mIsCountDownOn) {
                        mIsCountDownOn = false;
                        mCountDown.cancel();
                    }
                } else if (astate == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    mIsOnHeadsetSco = false;
                    // Ends the voice recognition session that was used to open the headset audio
                    // link.
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                    Log.d(TAG, "Headset audio disconnected");
                }
            }
        }
    };

    /**
     * Runs for 30000 ms with 1000 ms ticks, so about 30 attempts; onTick calls
     * startVoiceRecognition each time until cancelled.
     */
    private CountDownTimer mCountDown = new CountDownTimer(30000, 1000) {
        public void onTick(long millisUntilFinished) {
            if (Build.VERSION.SDK_INT >= 11) {
                if (mBluetoothHeadset != null) {
                    mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
                }
                Log.d(TAG, "onTick startVoiceRecognition");
            }
        }

        // Clears the flag so a later disconnect does not cancel a timer that has already ended.
        public void onFinish() {
            if (Build.VERSION.SDK_INT >= 11) {
                mIsCountDownOn = false;
                Log.d(TAG, "onFinish fail to connect to headset audio");
            }
        }
    };
    private static final String TAG = "SFBluetoothAdapter";
    private DeviceID mDeviceID;
    
    /**
     * Supplied by the owner; start() calls it with session type 2 to pick the output device.
     */
    public interface DeviceID {
        public int getCurrentDeviceID(int sessionType);
    }

    /*!
     * @brief Constructer of SFBluetoothAdapter class.
     */
    public SFBluetoothAdapter(Context context,
                              AudioManager audioManager,
                              ArrayList<String> list,
                              DeviceID deviceID) {
        // initialize all parameter
        mContext = context;
        mAudioManager = audioManager;
        mDeviceID = deviceID;
        // Elements are copied, so later changes to the caller's list have no effect; a null list
        // throws.
        mSpecialBLTList.clear();
        mSpecialBLTList.addAll(list);

        // BluetoothManager exists from API 18; on a device without Bluetooth mBluetoothAdapter can
        // be null, which start() checks.
        if (Build.VERSION.SDK_INT >= 18) {
            mBluetoothManager =  (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        
        mReceiverHandler = new Handler(context.getMainLooper());
        // The handler thread is started here so mDeviceHandler has a looper before any broadcast
        // can post to it.
        mDeviceHandlerThread = new HandlerThread("HandlerThread");
        mDeviceHandlerThread.start();
        mDeviceHandler = new Handler(mDeviceHandlerThread.getLooper());
    }
    
    /*! 
     * @brief Start audio adapter.
     * To catch Android Bluetooth event should be started
     * when audio context is created.
     * @return boolean Success or faile.
     */
    public synchronized boolean start() {
        Log.v(TAG, "start()");

        // These values are read again on every start(), including the one inside
        // restartAudioAdapter, and stop() sets them back.
        nOldAudioMode = mAudioManager.getMode();
        bIsOldSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn();
        bIsOldBluetoothScoOn = mAudioManager.isBluetoothScoOn();
        Log.i(TAG, "Mode: " + nOldAudioMode
                + ", Old speaker phone on: " + bIsOldSpeakerPhoneOn
                + ", Old Bluetooth sco on " + bIsOldBluetoothScoOn);
        
        // Communication mode needs API 11; older releases fall back to normal mode.
        if (Build.VERSION.SDK_INT >= 11) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        
        mWaveOutDeviceId = mDeviceID.getCurrentDeviceID(2);

        // Register for headset and Bluetooth audio events
        IntentFilter filter = new IntentFilter();

        // Check for permission to use Bluetooth
        boolean hasBTPermission = false;
        // SCO and ACL broadcasts need the BLUETOOTH permission, so they are filtered only when it
        // is granted.
        int result = mContext.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH,
                mContext.getPackageName());

        if (result == PackageManager.PERMISSION_GRANTED) {
            hasBTPermission = true;
        }

        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        if (hasBTPermission) {
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        }

        // start() runs again inside restartAudioAdapter, so the old registration is removed to
        // avoid receiving each broadcast twice.
        if (mAudioReceiverIsRegistered) {
            mContext.unregisterReceiver(mAudioReceiver);
        }
        mAudioReceiverIsRegistered = true;

        // Passing mReceiverHandler makes onReceive run on the main looper; the return value is one
        // matching sticky intent, if any.
        Intent ret = mContext.registerReceiver(mAudioReceiver, filter, 
                null/*Permission*/, mReceiverHandler);
        if (ret == null) {
            // no sticky broadcast matched the filter
            Log.v(TAG, "No sticky broadcast for the audio receiver.");
        }
        // Check bluetooth permission
        if (!hasBTPermission) {
            Log.e(TAG, "No bluetooth permission");
            // Returns false after registering, so wired-headset plug events are still tracked
            // without Bluetooth.
            return false;
        }
        // The sticky intent may be the headset plug one; only an SCO state intent is acted on
        // here.
        String action = (ret != null) ? ret.getAction() : null;
        if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
            int state = ret.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
            Log.v(TAG, "SCO_AUDIO_STATE="+state);
            
            mPreScoState = state;
            // SCO is already connected: route to it and return without requesting the proxy or
            // calling startBluetoothSco.
            if ( state == AudioManager.SCO_AUDIO_STATE_CONNECTED ) {
                mBluetoothScoStarted = true;
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setBluetoothScoOn(true);
                return true;
            }
        }

        if (mBluetoothAdapter == null) {
            Log.v(TAG, "Bluetooth is not supported on this device ");
            return false;
        }
        
        // The proxy is requested only while none is outstanding and only if SCO can be used
        // outside calls.
        if (!mIsFirstTime && mAudioManager.isBluetoothScoAvailableOffCall()) {
            if (Build.VERSION.SDK_INT >= 11) {
                mBluetoothAdapter.getProfileProxy(mContext,
                        mHeadsetProfileListener, BluetoothProfile.HEADSET);
                mIsFirstTime = true;
            }
        }
        
        // Bonded devices are paired, not necessarily connected; startBluetoothSco is tried for the
        // first headset, car or handsfree class found, and a NullPointerException from it is
        // logged instead of thrown.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            BluetoothClass btClass = device.getBluetoothClass();
            if (btClass == null)
                continue;
            int deviceClass = btClass.getDeviceClass();
            if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                try {
                    mAudioManager.startBluetoothSco();
                } catch (NullPointerException e) {
                    Log.d(TAG, "startBluetoothSco() failed. no bluetooth device connected.");
                }
                break;
            }
        }
        
        // True even when no suitable bonded device was found.
        return true;
    }

    /*!
     * @brief Stop audio adpter.
     */
    public synchronized void stop() {
        Log.v(TAG, "stop()");

        // Clears the SCO flag and sets the speaker before the saved settings are restored below.
        onBluetoothDisconnect();

        if (mAudioReceiverIsRegistered) {
            mContext.unregisterReceiver(mAudioReceiver);
            mAudioReceiverIsRegistered = false;
        }

        // Proxy cleanup happens only after onServiceConnected delivered the proxy; otherwise
        // mIsFirstTime stays set.
        if (mIsFirstTime) {
            if (mBluetoothHeadset != null) {
                if (mConnectedHeadset != null) {
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                }

                if (mHeadsetBroadcastReceiverIsRegistered) {
                    mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
                    mHeadsetBroadcastReceiverIsRegistered = false;
                }

                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
                        mBluetoothHeadset);
                mBluetoothHeadset = null;

                mIsFirstTime = false;
            }
        }
        
        mHeadsetPlugged = false;
        mBluetoothScoStarted = false;
        // Restores values from the latest start(); without a prior start these are the field
        // defaults, mode 0 and both flags false.
        mAudioManager.setMode(nOldAudioMode);
        mAudioManager.setSpeakerphoneOn(bIsOldSpeakerPhoneOn);
        mAudioManager.setBluetoothScoOn(bIsOldBluetoothScoOn);
    }
    
    /**
     * Restart audio adapter.
     */
    private synchronized void restartAudioAdapter() {
        Log.v(TAG, "restartAudioAdapter()");
        
        // wait(1000) releases this object's monitor, so synchronized calls from other threads can
        // run during the pause; nothing in this class notifies, so it lasts the full second unless
        // interrupted.
        stop();
        try {
            this.wait(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The result of start() is not checked here.
        start();
    }

    /**
     * Handle if bluetooth(headset/handsfree) disconnected
     */
    private void onBluetoothDisconnect() {
        // Called from synchronized stop() and from the receiver on the main looper.
        Log.v(TAG, "onBluetoothDisconnect()");

        mBluetoothScoStarted = false;

        // For example, with no wired headset and output device 1 the speaker turns on; with a
        // headset plugged in it turns off.
        mAudioManager.setSpeakerphoneOn(
                !mHeadsetPlugged && (mWaveOutDeviceId == 1));
    }
}
