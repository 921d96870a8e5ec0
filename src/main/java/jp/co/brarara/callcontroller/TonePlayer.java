/*
 * Plays one call tone at a time: the ringing tone through MediaPlayer plus vibration chosen by the
 * current ringer mode, and every other tone by handing its asset name to AudioController. play
 * stops whatever is running and starts the new tone. Only on success does it record the tone in
 * mTone and mAudioOutputDevice and register for ringer-mode broadcasts; stop undoes all of that.
 * While the ringing tone is active, a ringer-mode change releases the player and vibrator and
 * restarts them for the new mode without clearing mTone. play, both stop methods, getCurrentTone
 * and the ringer-mode callback lock the same instance monitor.
 */
package jp.co.brarara.callcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.Result;

import static jp.co.brarara.callcontroller.CallConstants.RINGER_MODE_SILENT;
import static jp.co.brarara.callcontroller.Configurations.errorTrace;

/**
 * Class which manages the playback of system tones.
 */
class TonePlayer {
    private static final String Tag = "TonePlayer";
    /** Ringer mode returned when the audio service is not available */
    private static final int RINGER_MODE_UNKNOWN = -1;
    /** Pattern for vibrator: 1 s off / 1 s on; config VibrationCount (10) is the index it repeats from */
    private static final long[] VibrationPattern = {0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
    /** Context */
    private final Context mContext;
    /** Configurations */
    private Configurations mConfig;
    /** Vibrator */
    private Vibrator mVibrator;
    /** MediaPlayer */
    private MediaPlayer mPlayer;
    /** Tone */
    private Tone mTone;
    /** Audio Output device **/
    private AudioOutputDevice mAudioOutputDevice;
    /** Broadcast receiver */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the same monitor as the synchronized methods, so the restart below cannot run
            // in the middle of play or stop on another thread.
            synchronized (TonePlayer.this) {
                if (Configurations.LogTrace) TonePlayer.trace("onReceiver ("+mTone+", "+intent.toString()+")");
                // Only the ringing tone depends on the ringer mode, so intents are ignored for any
                // other tone and for broadcasts without the new mode in their extras.
                if (mTone == Tone.RT &&
                        AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction()) &&
                        intent.hasExtra(AudioManager.EXTRA_RINGER_MODE)) {
                    // Cancels vibration and releases the player but keeps mTone at RT, so this
                    // guard still matches on the next change. It also resets mAudioOutputDevice to
                    // OTHER_SPEAKER, so a later play(RT, OUT_SPEAKER) sees a different device and
                    // restarts.
                    stopInternalHoldTone();
                    // The mode is read again from AudioManager on each call. Example: switching to
                    // vibrate mode gives play true, and playRT takes its vibrate branch; switching
                    // to silent gives false, and playRT returns SUCCESSFUL with nothing started.
                    boolean play = getRingerMode() != AudioManager.RINGER_MODE_SILENT && getRingerMode() != RINGER_MODE_UNKNOWN;
                    // Uses the configuration saved by registerRingerModeListener. A failure is
                    // only logged: mTone stays RT and the receiver stays registered.
                    Result result = playRT(mConfig, getRingerMode(), play);
                    if (result != Result.SUCCESSFUL) {
                        errorTrace(Tag, "playRT error " + result);
                    }
                }
            }
        }
    };
    private BroadcastReceiver mHeadsetReceiver;

    // Interface between Audio HAL and Application
    private AudioController mAudioController;

    /**
     * Constructor
     *
     * @param context Context
     */
    TonePlayer(final Context context, AudioController audioController) {
        trace("TonePlayer");
        mVibrator = null;
        mPlayer = null;
        mContext = context;
        mConfig = null;
        // Starts idle, with no receiver registered until play succeeds. mConfig stays null, which
        // is the state unregisterRingerModeListener checks.
        mTone = Tone.NONE;
        mAudioOutputDevice = AudioOutputDevice.OTHER_SPEAKER;
        mAudioController = audioController;
        mHeadsetReceiver = null;
    }

    /**
     * Registers a listener that receives ringer mode change.
     *
     * @param config
     * @return Intent for sticky broadcast receivers
     */
    private synchronized Intent registerRingerModeListener(final Configurations config) {
        trace("registerRingerModeListener");
        // unregisterRingerModeListener only unregisters while mConfig is non-null, and the
        // receiver passes it to playRT when restarting the ringing tone.
        mConfig = config;
        IntentFilter iFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // The ringer-mode change action is a sticky broadcast, so the return value is the last
        // such intent, or null; play ignores it.
        return mContext.registerReceiver(mReceiver, iFilter);
    }

    /**
     * Unregisters the listener registered by "registerRingerModeListener".
     */
    private synchronized void unregisterRingerModeListener() {
        trace("unregisterRingerModeListener");
        if (mConfig != null) {
            // Clearing mConfig after unregistering makes a second stop skip unregisterReceiver,
            // which throws IllegalArgumentException for a receiver that is not registered.
            mContext.unregisterReceiver(mReceiver);
            mConfig = null;
        }
    }

    /**
     * Method for registering device plugging/unplugging
     *
     * @return Intent for sticky broadcast receivers
     */
    private synchronized Intent registerHeadsetPlugListener() {
        trace("registerHeadsetPlugListener");

        IntentFilter iFilterHeadsetPlug = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        mHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                trace("ACTION_HEADSET_PLUG");
                if (mTone == Tone.NONE) return;

                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", 0);
                    boolean mHeadsetPlugged = state == 1;
                    trace("mHeadsetPlugged = "+ mHeadsetPlugged +", mAudioOutputDevice = " +mAudioOutputDevice   );
                    boolean speakerPhoneOn = !mHeadsetPlugged && mAudioOutputDevice == AudioOutputDevice.OUT_SPEAKER? true : false;
                    trace("speakerPhoneOn : " + speakerPhoneOn);
                    // Do not change speaker, when unnecessary (disable Speaker)
                    AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager.isSpeakerphoneOn() != speakerPhoneOn) {
                        mAudioController.setSpeakerphoneOn(audioManager, speakerPhoneOn);
                    } else {
                        trace("Speaker change is not needed.");
                    }
                }
            }
        };
        return mContext.registerReceiver(mHeadsetReceiver, iFilterHeadsetPlug);
    }


    /**
     * method to unregister Headset Plug/Unplug receiver
     */
    private synchronized void unregisterHeadsetPlugListener() {
        trace("unregisterHeadsetPlugListener");
        if (mHeadsetReceiver != null) {
            mContext.unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }
    }

    /**
     * Plays a specific tone.
     * <p>
     * This method registers a broadcast receiver.
     *
     * @param tone Tone to be played
     * @param speaker Audio Output device
     * @param config Configurations
     * @return Result of playing
     */
    synchronized Result play(final Tone tone, final AudioOutputDevice speaker,
                             final Configurations config) {
        trace("play >>");

        // The same tone on the same device returns SUCCESSFUL without restarting; the same tone on
        // another device falls through and restarts. Example: with HET on OUT_SPEAKER, play(HET,
        // OTHER_SPEAKER) stops and starts HET again.
        if(mTone == tone) {
            if(mAudioOutputDevice == speaker) {
                return Result.SUCCESSFUL;
            } else {
                // Stop before start playback, when tone is already played and audio output device has been changed
                trace("" + mAudioOutputDevice + " => " + speaker);
            }
        }
        // This runs before the new tone is examined. Every path past this point, including the
        // failures below, therefore leaves the previous tone stopped, its listeners unregistered
        // and mTone at NONE.
        stop();

        Result result;
        if (tone != Tone.RT) {
            result = mAudioController.startPlayTone(mContext, getToneFileName(tone), 0);
            // The AudioAdapter headset receiver is registered only after AudioController starts
            // successfully, and stop() unregisters it.
            if(result == Result.SUCCESSFUL) {
                AudioAdapter adapter = AudioAdapter.getInstance();
                adapter.setOnReceiverListener(mAudioController);
                adapter.registerHeadsetPluggedReceiver(mContext);
            }
        } else {
            // If the ringer mode is unknown, the calling application should stop playback.
            if(getRingerMode() == RINGER_MODE_UNKNOWN) {
                result = Result.SYSTEM_ERROR;
                return result;
            }

            // Only silent mode is excluded here, since the unknown mode was rejected above.
            boolean play = getRingerMode() != AudioManager.RINGER_MODE_SILENT;
            result = playRT(config, getRingerMode(), play);
        }
        /* Adding if clause here so that if ringertone is not present
        * then neither receiver will be registered nor set  */
        if( result == Result.SUCCESSFUL) {
            // register the ringer mode changed receiver
            registerRingerModeListener(config);
            // The tone and device are recorded only on success, so the check at the top never
            // matches a tone that failed to start. The ringer-mode receiver is registered for
            // every tone but acts only for RT.
            mTone = tone;
            mAudioOutputDevice = speaker;
        }

        trace("play <<");

        return result;
    }

    /**
     * Plays ringer tone.
     * @param config Configurations. Must not be null.
     * @param ringerMode ringer mode
     * @param play Whether to play system ringer tone. If this is false, vibration is still enabled
     * (if it is set), but ringertone is disabled.
     * @return Result of playing.
     */
    private synchronized Result playRT(final Configurations config, final int ringerMode, final boolean play) {
        trace("playRT >>");
        Result result;

        // A null config gives INVALID_STATE before the ringer mode is examined, because both the
        // vibration count and the ringtone path come from it.
        if (config == null) {
            errorTrace(Tag, "Config is null");
            result = Result.INVALID_STATE;
        } else {

            trace(" ringerMode=" + ringerMode);
            // A mode outside the three AudioManager values, including RINGER_MODE_UNKNOWN from the
            // receiver, reaches default and returns SUCCESSFUL with nothing started.
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    result = Result.SUCCESSFUL;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    // In vibrate mode only the vibrator starts, and its result becomes the
                    // method's result.
                    result = vibrate(config.getInt("VibrationCount"));
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    // In normal mode a vibration failure is logged, and the ringtone is still
                    // attempted.
                    if (play) {
                        Result vibrationResult =
                                vibrate(config.getInt("VibrationCount"));
                        if (vibrationResult != Result.SUCCESSFUL) {
                            errorTrace(Tag, "Vibration error: " + vibrationResult);
                        }
                    }
                    String ringerPath = config.getString("RingTonePath");
                    // A configured path equal to the RINGER_MODE_SILENT constant returns
                    // SUCCESSFUL with no player created.
                    if(ringerPath.compareTo(RINGER_MODE_SILENT) == 0) {
                        result = Result.SUCCESSFUL;
                        break;
                    }
                    // Without a headset, the speakerphone is forced on before the player starts.
                    if (!mAudioController.isHeadsetPluggedOn()) {
                        AudioManager audioManager =
                                (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                        mAudioController.setSpeakerphoneOn(audioManager, true);
                    }

                    // An empty path selects the bundled asset. A non-empty path is tried first,
                    // and any failure retries with the asset, so an unreadable file still rings if
                    // the asset loads.
                    if (ringerPath.isEmpty()) {
                        result = play(getToneAssert(Tone.RT), AudioManager.STREAM_RING);
                    } else {
                        result = play(ringerPath, AudioManager.STREAM_RING);
                        if (result != Result.SUCCESSFUL) {
                            trace("use default ringer tone");
                            result = play(getToneAssert(Tone.RT), AudioManager.STREAM_RING);
                        }
                    }

                    if (result != Result.SUCCESSFUL) {
                        errorTrace(Tag, "Ringing error: " + result);
                        // Returns early after logging, skipping the generic error log and trace
                        // below.
                        return result;
                    }
                    break;
                default:
                    result = Result.SUCCESSFUL;
                    break;
            }

            if (result != Result.SUCCESSFUL) {
                errorTrace(Tag, "playRT error " + result);
            }

            trace("playRT <<");
        }

        return result;
    }

    /**
     * Stops the tone.
     * <p>
     * If the tone is not same as the played tone, the player does not take any action.
     * It returns immediately if no tone is played.
     *
     * @param tone Tone to be stopped
     */
    synchronized void stop(final Tone tone) {
        trace("stop (" + tone + ")");
        // Stops only when the requested tone is the one recorded. For example, stop(BT) while HET
        // plays does nothing.
        if (mTone == tone) {
            stop();
        }
    }

    /**
     * Stops tone.
     * <p>
     * It returns immediately if no tone is played.
     */
    synchronized void stop() {
        trace("stop >>");
        // Local player and vibrator go first, then AudioController playback, then both broadcast
        // registrations. stopInternal and unregisterRingerModeListener check their own state, so
        // stop while idle only repeats the resets.
        stopInternal();
        mAudioController.stopPlayTone();
        unregisterRingerModeListener();
        AudioAdapter adapter = AudioAdapter.getInstance();
        adapter.unregisterHeadsetPluggedReceiver(mContext);

        trace("stop << OK");
    }

    /**
     * Stops all tone.
     * <p>
     * It returns immediately if no tone is played.
     */
    private synchronized void stopInternal() {
        trace("stopInternal (" + mTone + ")");
        mTone = Tone.NONE;
        mAudioOutputDevice = AudioOutputDevice.OTHER_SPEAKER;
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        // stop and reset run only for a playing player, while release runs for any non-null one,
        // including a player whose prepare or start threw.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.reset();
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        // Nulling after release lets stopInternal run twice without touching a released player.
        mPlayer = null;
    }

    /**
     * Stops all tone internal for Holdtone. Same as stopInternal but does not reset the
     * current tone.
     */
    private synchronized void stopInternalHoldTone() {
        trace("stopInternal (" + mTone + ")");
        // Unlike stopInternal, this keeps mTone, so the ringer-mode receiver can restart the
        // ringing tone in place.
        mAudioOutputDevice = AudioOutputDevice.OTHER_SPEAKER;
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.reset();
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
    }

    /**
     * Gets the current playing tone.
     * @return Current playing tone. NONE is returned if no tone is played.
     */
    synchronized Tone getCurrentTone() {
        return mTone;
    }

    /**
     * Queries AudioManager on every call without caching. Returns RINGER_MODE_UNKNOWN (-1) when
     * the service lookup gives null. It reads only the final mContext, so it takes no lock.
     */
    int getRingerMode() {
        AudioManager manager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            errorTrace(Tag, "Audio is null");
            return RINGER_MODE_UNKNOWN;
        }
        return manager.getRingerMode();
    }

    /**
     * Stores the vibrator in mVibrator so stopInternal can cancel it. vibrationCount is the repeat
     * index into VibrationPattern, where -1 plays the pattern once. The pattern starts with a 0 ms
     * wait, then alternates 1 s on and 1 s off. Example: index 10 loops from the off entry at 10
     * through the on entry at 11, giving 1 s off and 1 s on until cancelled.
     */
    private Result vibrate(int vibrationCount) {
        trace("vibrate");
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator == null) {
            errorTrace(Tag, "vibrator is null");
            return Result.SYSTEM_ERROR;
        }

        mVibrator.vibrate(VibrationPattern, vibrationCount);

        return Result.SUCCESSFUL;
    }

    /**
     * Setup follows the order MediaPlayer requires: data source and stream type before prepare,
     * and prepare before start. Looping keeps the tone going until stopInternal. SUCCESSFUL
     * requires isPlaying to be true right after start.
     */
    private Result play(String path, int stream) {
        trace("play >> ("+path+")");
        if (path == null || path.isEmpty()) return Result.INVALID_PARAM;

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(path);
            mPlayer.setAudioStreamType(stream);
            mPlayer.prepare();
            mPlayer.setLooping(true);
            mPlayer.start();
            trace("play <<");
            return (mPlayer.isPlaying()) ? Result.SUCCESSFUL : Result.SYSTEM_ERROR;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return Result.INVALID_PARAM;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return Result.INVALID_STATE;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return Result.SYSTEM_ERROR;
    }

    /**
     * Same sequence as the path version, but it plays only the asset's region of the descriptor
     * via its start offset and length. A null descriptor, as getToneAssert returns when opening
     * fails, gives INVALID_PARAM.
     */
    private Result play(AssetFileDescriptor fd, int stream) {
        trace("play >> ("+fd+")");
        if (fd == null) return Result.INVALID_PARAM;

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mPlayer.setAudioStreamType(stream);
            mPlayer.prepare();
            mPlayer.setLooping(true);
            mPlayer.start();
            trace("play <<");
            return (mPlayer.isPlaying()) ? Result.SUCCESSFUL : Result.SYSTEM_ERROR;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return Result.INVALID_PARAM;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return Result.INVALID_STATE;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return Result.SYSTEM_ERROR;
    }

    /**
     * HET opens Hold_Tone.mp3. An IOException from openFd is printed and null returned, and NONE
     * also returns null; play(AssetFileDescriptor) turns null into INVALID_PARAM.
     */
    private AssetFileDescriptor getToneAssert(Tone tone) {
        AssetFileDescriptor fd = null;
        try {
            switch (tone) {
                case SDT:
                    trace("getToneAssert (sdt)");
                    fd = mContext.getApplicationContext().getAssets().openFd("");
                    break;
                case BT:
                    trace("getToneAssert (BT)");
                    fd = mContext.getApplicationContext().getAssets().openFd("");
                    break;
                case HET:
                    trace("getToneAssert (HET)");
                    fd = mContext.getApplicationContext().getAssets().openFd("Hold_Tone.mp3");
                    break;
                case RBT:
                    trace("getToneAssert (RBT)");
                    fd = mContext.getApplicationContext().getAssets().openFd("");
                    break;
                case RT:
                    trace("getToneAssert (RT)");
                    fd = mContext.getApplicationContext().getAssets().openFd("");
                    break;
                default:
                    trace("getToneAssert (NONE)");
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fd;
    }

    /**
     * Maps a tone to the asset name passed to AudioController.startPlayTone, and NONE leaves the
     * result null. The trace text reuses the getToneAssert labels.
     */
    private String getToneFileName(Tone tone) {
        String path = null;
        switch (tone) {
            case SDT:
                trace("getToneAssert (sdt)");
                path = "";
                break;
            case BT:
                trace("getToneAssert (BT)");
                path = "";
                break;
            case HET:
                trace("getToneAssert (HET)");
                path = "Hold_Tone.mp3";
                break;
            case RBT:
                trace("getToneAssert (RBT)");
                path = "";
                break;
            case RT:
                trace("getToneAssert (RT)");
                path = "";
                break;
            default:
                trace("getToneAssert (NONE)");
                break;
        }
        return path;
    }

    /**
     * Tone
     */
    enum Tone {
        /** Send Dial Tone */
        SDT,
        /** BusyTone */
        BT,
        /** Ring Tone */
        RT,
        /** Ring Back Tone */
        RBT,
        /** Hold Tone */
        HET,
        /** None */
        NONE,
    }

    /**
     * Callers build the message string before this check, so only the write is skipped when
     * LogTrace is false.
     */
    private static void trace(String msg) {
        if (Configurations.LogTrace) Configurations.trace(Tag, msg);
    }
}
