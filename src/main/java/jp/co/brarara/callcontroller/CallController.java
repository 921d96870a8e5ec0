/*
 * Wraps the AIDL proxy of CallService for one named client, so that calls, registration,
 * licensing, settings and video all go through mController, and most methods convert the service's
 * int codes into CallConstants enums. onCreate starts and binds the service. onServiceConnected
 * then stores the proxy, registers the CallListener and MediaListener stubs, and initializes video
 * if media was requested earlier. Service callbacks arrive on binder threads; the stubs turn them
 * into Messages, and ListenerHandler dispatches them on the thread that built the controller,
 * where they drive VideoController and notify the registered ICallListener objects. A
 * RemoteException in most wrappers triggers reconnectService, which rebinds the service and
 * restores the media type.
 */
package jp.co.brarara.callcontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.brarara.audioengine.SFAudioEngine;
import jp.co.brarara.callcontroller.CallConstants.AudioCodecType;
import jp.co.brarara.callcontroller.CallConstants.AudioInputDevice;
import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.AudioVolume;
import jp.co.brarara.callcontroller.CallConstants.CallDirection;
import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.CameraDirection;
import jp.co.brarara.callcontroller.CallConstants.CertFormatType;
import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallConstants.EchoCancellerType;
import jp.co.brarara.callcontroller.CallConstants.GenericSipServiceType;
import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.Lifecycle;
import jp.co.brarara.callcontroller.CallConstants.MediaCrypto;
import jp.co.brarara.callcontroller.CallConstants.MediaTransport;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallConstants.UriScheme;
import jp.co.brarara.callcontroller.CallConstants.VideoCodecType;
import jp.co.brarara.callcontroller.CallConstants.VideoEngineSource;
import jp.co.brarara.callcontroller.CallConstants.VideoInputDevice;
import jp.co.brarara.callcontroller.CallConstants.VideoResolution;
import jp.co.brarara.callcontroller.VideoController.VideoCallbackListener;
import jp.co.brarara.videoengine.SFVideoEngine.StreamDirection;

/**
 * Implements HandlerCallback, whose handleMessage(Bundle) is defined near the end of the class,
 * and passes itself to the DTMFLooperThread it starts. An instance does useful work only between
 * onCreate and onDestroy or cleanup. Before onServiceConnected, mController is null, so wrappers
 * that do not check it end in their generic catch and return their fallback value.
 * mVideoController, mRequiredVideoSource, mRequiredCameraDirection and mLocalAddress are read both
 * by the public methods and by the handler dispatch in CallListener, so changes to one side must
 * keep the other consistent.
 */
public class CallController implements HandlerCallback {
    /*
     * Constants.
     */
    public static final String ACTION_INCOMING = "jp.co.brarara.callcontroller.INCOMING";
    public static final String ACTION_NOTIFICATION_CLICKED = "jp.co.brarara.callcontroller.NOTIFICATION";
    /**
     * Limit returned unchanged by getMaxTelephoneNumberDigits; nothing in this class checks
     * dialled numbers against it.
     */
    private static final int MaxTelephoneNumberDigits = 32;
    /**
     * Together with MaxVideoWidth, sets the divisors that setVideoFilePath and setVideoResourceId
     * use to pick a BitmapFactory sample size for the still image.
     */
    private static final int MaxVideoHeight = 480;
    private static final int MaxVideoWidth = 640;
    private static final String SCHEME = "callcontroller";
    /**
     * Image resource used whenever no configured still image can be applied: when setVideoFilePath
     * gets a null path, and when initializeVideoAtConnected hits any RuntimeException.
     */
    private static int DefaultImageResId = R.drawable.image_video_pause;
    private static final int ErrorUnexpected = R.string.error_callcontroller_unexpected;

    /*
     * Members.
     */
    private VideoInputDevice mAutoVideoSource;
    /**
     * Holds the still image shown instead of the camera preview. It is created by initializeVideo,
     * its background is set by setVideoFilePath and setVideoResourceId, and IdChangePreview swaps
     * it into the camera preview's parent.
     */
    private SurfaceView mLocalImageView;
    /**
     * Null until initializeVideo succeeds and again after cleanupVideo. Most video methods answer
     * INVALID_STATE or a neutral value while it is null.
     */
    private VideoController mVideoController;
    private int videoBandwidth;
    private IPCMediaCryptoInfo videoCryptoInfo;
    private int videoDirection;
    private IPCEncodingInfo videoInfo;
    private byte videoLocalPT;
    private String videoRtcpRemoteAddress;
    private int videoRtcpRemotePort;
    private String videoRtpRemoteAddress;
    private int videoRtpRemotePort;
    /**
     * Adds the instance hash code to the class name, so trace output from several controllers in
     * one process can be told apart.
     */
    private String Tag = getClass().getSimpleName() + " " + hashCode();

    /*
     * サービスとの接続状態を監視する。
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Turns the binder into the proxy, resets the service's NGN flag, and registers this
        // client's listeners under mName. Video initialization waits until this point because
        // initializeVideoAtConnected reads settings through mController. mBound becomes true even
        // when asInterface returns null, but in that case cleanup(null) has already started
        // tearing the binding down.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            trace("onServiceConnected >>");
            try {
                mController = IPCCallController.Stub.asInterface(binder);
                // Every new connection sends NGN off to the service before any listener is
                // registered.
                setNgn(false);
                try {
                    if (mController == null) {
                        Configurations.errorTrace(Tag, "asInterface failed.");
                        mCallListener.postError(Result.FATAL_ERROR_CALL_CONTROLLER_INIT);
                        cleanup(null);
                    } else {
                        // Registers the call stub under the client name. The same name is used
                        // later for removeCallListener and changeApplicationLifecycle, so the
                        // service can tell clients apart.
                        mController.addCallListener(mName == null ? "" : mName,
                            mCallListener);
                        // Registers the media listener here only if initializeMedia ran before the
                        // connection existed. If initializeMedia runs after binding, it registers
                        // the listener itself, so each path registers once.
                        if (mMediaType != MediaType.OTHER_MEDIA) {
                            mController.addMediaListener(mName == null ? "" : mName,
                                mMediaListener);
                        }
                        // AUDIO skips this step, yet initializeMedia creates a VideoController for
                        // every media type. Only VIDEO and VIDEO_AUDIO apply the capability string
                        // and pause image at connect time.
                        if (mMediaType == MediaType.VIDEO
                            || mMediaType == MediaType.VIDEO_AUDIO) {
                            Result result = initializeVideoAtConnected();
                            if (result != Result.SUCCESSFUL) {
                                mCallListener.postError(result);
                            }
                        }
                    }
                    mBound = true;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mCallListener.postError(Result.SERVICE_DISCONNECTED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // On an unexpected failure, listeners receive INIT with SERVICE_DISCONNECTED,
                    // and the registrations made so far are undone. Any failure in this cleanup is
                    // only printed.
                    mCallListener.postChangeCallControllerState(ControllerState.INIT,
                        Result.SERVICE_DISCONNECTED);
                    mController.removeCallListener(mName == null ? "" : mName,
                        mCallListener);
                    if (mMediaType != MediaType.OTHER_MEDIA) {
                        mController.removeMediaListener(mName == null ? "" : mName,
                            mMediaListener);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            trace("onServiceConnected <<");
        }

        // Called when the service process goes away. mController keeps the dead proxy, so the next
        // wrapper call fails with RemoteException and goes through reconnectService.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            trace("onServiceDisconnected >>");
            // Clearing mBound makes reconnectService skip its teardown branch and go straight to
            // onCreate.
            mBound = false;
            try {
                mCallListener.postChangeCallControllerState(ControllerState.INIT,
                    Result.SERVICE_DISCONNECTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
            trace("onServiceDisconnected <<");
        }
    };
    /**
     * Key for the listener and lifecycle registrations in the service. The constructor rejects
     * null, so the recurring `mName == null ? "" : mName` guards always pass mName itself.
     */
    private final String mName;
    /**
     * Filled from the service the first time the controller state reaches IDLE. onPrepareMedia
     * refuses video while it is null, and IdPrepareVideo binds the local video session to it.
     * Destroy and cleanup clear it.
     */
    private String mLocalAddress;
    /**
     * True from a successful startService (set by reconnectService) or onServiceConnected until
     * onServiceDisconnected, ON_DESTROY or the cleanup worker. It decides whether media listeners
     * are registered immediately and whether ON_CREATE binds again.
     */
    private boolean mBound;
    /**
     * AIDL proxy. It is null before the first connection and after ON_DESTROY or cleanup.
     */
    private IPCCallController mController;
    private final Context mContext;
    /**
     * Passed to the service as the call callback stub. It also serves as the in-process poster for
     * errors and preview changes, since every post goes through its handler.
     */
    private final CallListener mCallListener;
    /**
     * Video negotiation callbacks from the service. It is registered only while mMediaType is not
     * OTHER_MEDIA.
     */
    private final IPCMediaListener mMediaListener;
    /**
     * OTHER_MEDIA means no media has been initialized. The value decides whether the media
     * listener is registered on connect, whether reinitializeMedia is allowed, and what
     * reconnectService restores.
     */
    private MediaType mMediaType;
    /**
     * Video source the application asked for. It can differ from the engine's actual source, and
     * it is applied when the call becomes CONNECTED or on ON_RESUME during a connected video call.
     */
    private VideoInputDevice mRequiredVideoSource;
    /**
     * Camera facing the application asked for. It is applied after a source change to CAMERA, or
     * when the call connects with the camera facing the other way.
     */
    private CameraDirection mRequiredCameraDirection;
    /**
     * DTMF queue thread. ON_DESTROY quits it, reconnectService replaces it, and startHold,
     * changeMedia and the hold states clear its queue.
     */
    private DTMFLooperThread looperThread;

    /*
     * Constructors
     */
    public CallController(Context context, String name) {
		// The CallListener built below creates its Handler with the no-argument constructor, which
		// binds it to this thread's Looper. The controller must therefore be built on a Looper
		// thread, and all listener callbacks later run on that thread.
		trace("CallController");
        /*
         * Check args.
         */
        if (name == null) {
            throw new IllegalArgumentException("name");
        }

        /*
         * Initialize members.
         */
        mName = name;
        mLocalAddress = null;
        mBound = false;
        mController = null;
        mContext = context;
        mCallListener = new CallListener();
        mMediaListener = new MediaListener();
        mMediaType = MediaType.OTHER_MEDIA;
        mRequiredVideoSource = null;
        mRequiredCameraDirection = null;
        // The thread starts running right away, so the controller owns a live thread from
        // construction even if onCreate is never called.
        looperThread = new DTMFLooperThread(this, this);
        looperThread.start();
    }
	
	private void trace(String message) {
		Configurations.trace(Tag, message);
	}

    /*
     * Public methods.
     */

    /**
     * Controller インタフェースを取得する。
     *
     * @return Controller インタフェース。
     */
    public IPCCallController getController() {
        // Returns the raw proxy, or null before connection and after teardown. Calls made on it
        // bypass the reconnect handling of the wrappers.
        return mController;
    }

    /**
     * メディアを初期化する。 ビデオコントローラを初期化し、バインド済みであれば
     * メディアリスナーを登録する。
     *
     * @param mediaType
     *            メディアタイプ。
     * @return メディアの初期化結果。
     *
     * @see MediaType
     *
     */
    public CallConstants.Result initializeMedia(MediaType mediaType) {
		// Every media type, AUDIO included, creates and initializes a VideoController. mMediaType
		// is stored only on success, so a failed call leaves the controller in its previous media
		// state. A second call without cleanupMedia returns INVALID_STATE from initializeVideo.
		trace("initializeMedia");
        Result result = Result.PROGRAM_ERROR;
        /*
         * メディア毎の処理を実施する。
         */
        switch (mediaType) {
            case AUDIO:
            case VIDEO:
            case VIDEO_AUDIO:
            default:
                result = initializeVideo();
                if (result == Result.SUCCESSFUL) {
                    mMediaType = mediaType;
                    // When not yet bound, onServiceConnected registers the media listener later,
                    // because mMediaType is already set at that point.
                    if (mBound) {
                        try {
                            mController.addMediaListener(
                                mName == null ? "" : mName,
                                mMediaListener);
                        } catch (RemoteException e) {
							e.printStackTrace();
                            // A failed registration undoes the video setup and resets mMediaType
                            // to OTHER_MEDIA, so onServiceConnected will not register again
                            // either.
                            cleanupMedia();
                            result = Result.SYSTEM_ERROR;
                        }
                    }
                }
                break;
        }
        return result;
    }

    /**
     * オーディオエンジンが持つコーデックの名称を返す。
     *
     * @return コーデックの名称。
     */
    public String[] getCodecNames() {
        // Reads codec names straight from the local audio engine singleton, without the service.
        SFAudioEngine mAudioEngine = SFAudioEngine.getInstance();
        int CodecCounts = mAudioEngine.getCodecCapsCount();
        // The array has one more slot than the engine reports, and the last slot stays null. For
        // example, three codecs give a length-4 array with index 3 null.
        String[] codecNames = new String[CodecCounts + 1];
        for (int i = 0; i < CodecCounts; i++) {
            String[] codecName = new String[1];
            // The engine writes each name into a one-element array, which is unpacked on the next
            // line.
            mAudioEngine.getCodecName(i, codecName);
            codecNames[i] = codecName[0];
        }
        return codecNames;
    }

    /**
     * メディアの再初期化を行う。 ビデオストリームをクリンナップしてから初期化し直す。
     * initializeMedia が呼ばれていない場合は INVALID_STATE を返す。
     *
     * @param mediaType
     *            メディアの指定。
     *
     * @return 再初期化の実行結果。
     */
    public Result reinitializeMedia(MediaType mediaType) {
		// Valid only after initializeMedia, because OTHER_MEDIA is rejected with INVALID_STATE.
		// The media listener stays registered throughout, and only the VideoController is rebuilt.
		trace("reinitializeMedia");
        Result result = Result.PROGRAM_ERROR;
        switch (mMediaType) {
            case OTHER_MEDIA:
                Configurations.errorTrace(Tag,
                    "You can use initializaMedia instead");
                result = Result.INVALID_STATE;
                break;
            default:
                /*
                 * 以前のメディア固有の処理をクリンナップし、新しいメディア固有の処理を 初期化する。
                 */
                cleanupVideo();
                // Every case, including AUDIO, rebuilds video. If it fails, mMediaType keeps the
                // old value even though the old VideoController is already gone.
                switch (mediaType) {
                    case AUDIO:
                    case VIDEO:
                    case VIDEO_AUDIO:
                    default:
                        result = initializeVideo();
                        if (result == Result.SUCCESSFUL) {
                            mMediaType = mediaType;
                        }
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * メディアのクリンナップを行う。 ビデオストリームを解放し、バインド済みであれば
     * メディアリスナーを解除する。
     */
    public void cleanupMedia() {
		// Releases the video engine and then unregisters the media listener if bound. A failed
		// unregistration is only printed, and mMediaType is reset either way.
		trace("cleanupMedia");
        /*
         * メディア毎の処理を実施する。
         */
        switch (mMediaType) {
            case AUDIO:
            case VIDEO:
            case VIDEO_AUDIO:
            default:
                cleanupVideo();
                break;
        }
		
		
        // Reset before the unregister call, so a RemoteException there still leaves the controller
        // in the no-media state.
        mMediaType = MediaType.OTHER_MEDIA;

        try {
            // The listener is unregistered only when bound. When not bound, the service either
            // never saw it or is gone.
            if (mBound) {
                mController.removeMediaListener(mName == null ? "" : mName,
                    mMediaListener);
            }
        } catch (RemoteException e) {
			e.printStackTrace();
        }
		
    }

    /**
     * ビデオエンジンを初期化する。 VideoController を生成して初期化し、
     * 画像表示用の SurfaceView を用意する。 バインド済みであれば接続時の初期化も行う。
     *
     * @return 初期化の実行結果。
     *
     */
    public CallConstants.Result initializeVideo() {
		// Guarded so that only one VideoController exists at a time; a second call returns
		// INVALID_STATE. Engine errors reported by the controller reach ICallListener.onError
		// through the handler. SFVE_INVALID_STATE from initialize means the engine was already
		// initialized and is accepted like success, but that code is what gets returned unless the
		// bound path overwrites it.
		trace("initializeVideo >>");
        Result result;
        if (mVideoController != null) {
            Configurations.errorTrace(Tag,
                "mVideoController is initiated already -> skip");
			trace("initializeVideo <<");
            return Result.INVALID_STATE;
        }

        // Video errors raised inside the controller are posted like service errors, so listeners
        // see one onError stream.
        mVideoController = new VideoController(mContext,
            new VideoCallbackListener() {
                @Override
				public void onVideoError(Result reason) {
					trace("onVideoError >>reason=" + reason);
                    mCallListener.postError(reason);
					trace("onVideoError <<");
				}
            });
        // The result decides between the failure path, which leaves mVideoController null for a
        // retry, and the success path, which creates the image view.
        result = mVideoController.initialize(mContext);
		trace("initializeVideo mVideoController.initialize(mContext) " + result);
        if(result == Result.SFVE_INVALID_STATE) {
			trace("initializeVideo mVideoController is already initiated");
        }

        // Any result other than SUCCESSFUL or SFVE_INVALID_STATE is treated as failure.
        if (result != Result.SFVE_INVALID_STATE
            && result != Result.SUCCESSFUL) {
            Configurations.errorTrace(Tag,
                "initializeVideo mVideoController.initialize(mContext) error!");
            // Drops the half-initialized controller, so a later initializeVideo passes the null
            // guard again.
            cleanupVideo();
			trace("initializeVideo <<");
        } else {
            // The still-image view is created only once the engine is usable, so
            // setVideoLocalPreview and IdChangePreview can rely on it whenever mVideoController is
            // non-null.
            mLocalImageView = new SurfaceView(mContext);
			trace("initializeVideo init mLocalImageView");
            // The engine's current source and camera become the requested ones, so nothing is
            // switched until the application asks for a change.
            mRequiredVideoSource = mVideoController.getVideoSource();
            mRequiredCameraDirection = mVideoController.getCameraFacing();
            // When already bound, the pause image is applied now. Otherwise onServiceConnected
            // does it through initializeVideoAtConnected.
            if (mBound) {
				trace("initializeVideo mBound = true");
                result = initializeVideoAtConnected();
            }
			trace("initializeVideo <<");
        }
        return result;
    }

    /**
     * ビデオストリームの送受信方向を設定する。
     *
     * @param direction
     *            送受の状態。 0: 送受信、1: 送信、2: 受信、3: 停止
     * @return 処理結果。 それ以外の値は INVALID_PARAM。
     */
    private Result setMediaDirection(int direction) {
		// Maps the integer direction onto the video engine's stream direction. For example, 2
		// becomes SFVE_STREAM_DIRECTION_IN, and 4 or -1 return INVALID_PARAM without touching the
		// engine. It needs a non-null mVideoController.
		trace("setMediaDirection (" + direction + ")");
        StreamDirection dir;
        switch (direction) {
            case 0:
                dir = StreamDirection.SFVE_STREAM_DIRECTION_INOUT;
                break;
            case 1:
                dir = StreamDirection.SFVE_STREAM_DIRECTION_OUT;
                break;
            case 2:
                dir = StreamDirection.SFVE_STREAM_DIRECTION_IN;
                break;
            case 3:
                dir = StreamDirection.SFVE_STREAM_DIRECTION_INACTIVE;
                break;
            default:
                return Result.INVALID_PARAM;
        }
        return mVideoController.setDirection(dir);
    }

    /**
     * Passes the service's DTMF parameter call through. On RemoteException, the method returns the
     * outcome of reconnectService rather than retrying.
     */
    public Result setDtmfParam() {
        Result result = Result.PROGRAM_ERROR;
        try {
			trace("setDtmfParam");
            result = Result.valueOf(mController.setDtmfParam());
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * ビデオストリームの初期化とバインダが有効化された際の情報の 設定を行う。
     */
    private Result initializeVideoAtConnected() {
		// Needs both mController and mVideoController. It applies the service's video capability
		// string and then the still image used when the camera is not sent. A configured resource
		// id takes precedence over a file path. If neither is set, the result stays PROGRAM_ERROR,
		// which is turned into an exception below so that the default image is used. A
		// RemoteException from any service read returns SYSTEM_ERROR.
		trace("initializeVideoAtConnected >>");
        Result result = Result.PROGRAM_ERROR;
        try {
            String capability = mController.getVideoCapability();
            // A null or empty capability leaves the engine's own capability in place.
            if (capability != null && !capability.isEmpty()) {
                mVideoController.setVideoCapability(capability);
			}
            try {
                // Both sentinels mean "not configured". If the service reads throw a
                // RuntimeException, the values stay "" and -1, and the default image path is
                // taken.
                String pauseImagePath = "";
                int pauseImageResId = -1;
                try {
                    // A RemoteException here is not caught by the RuntimeException handlers around
                    // it and goes to the outer catch, which returns SYSTEM_ERROR without applying
                    // any image.
                    pauseImagePath = mController.getVideoFilePath();
                    pauseImageResId = mController.getVideoResourceId();
                } catch (RuntimeException e) {
					e.printStackTrace();
                }

                // Zero counts as a valid resource id. Only negative values fall through to the
                // path check.
                if (pauseImageResId >= 0) {
                    result = setVideoResourceId(pauseImageResId);
                } else if (pauseImagePath != null
                           && !pauseImagePath.isEmpty()) {
                    result = setVideoFilePath(pauseImagePath);
                }

                // Converts any failure, including the "nothing configured" case, into the
                // RuntimeException branch so that every failure ends in the same default-image
                // fallback.
                if (result != Result.SUCCESSFUL) {
                    // error unexpected
                    throw new RuntimeException(
                        "setVideoResourceId/setVideoFilePath error " + result);
                }
            } catch (RuntimeException e) {
                /*
                 * ファイルパスが存在しないか、無効な場合と例外処理が発生した場合は デフォルトイメージを適用する。
                 */
				e.printStackTrace();
				trace("uses default image.");
                // setVideoResourceId can itself throw if the default image fails to decode. That
                // exception is not caught here and propagates to the caller of this method.
                result = setVideoResourceId(DefaultImageResId);
            }
        } catch (RemoteException e) {
			e.printStackTrace();
            // The service became unreachable while reading the settings, and no image was applied.
            result = Result.SYSTEM_ERROR;
        }

		trace("initializeVideoAtConnected <<");
        return result;
    }

    /*
     * ビデオストリームのクリンナップを行う。
     */
    private void cleanupVideo() {
		// Idempotent: a second call finds mVideoController null and only clears the requested
		// source and camera.
		trace("cleanupVideo");
        if (mVideoController != null) {
            mVideoController.cleanup();
            mVideoController = null;
        }
        // Cleared together with the controller, so the next initializeVideo takes fresh values
        // from the new engine.
        mRequiredVideoSource = null;
        mRequiredCameraDirection = null;
    }

    /*
     * サービス再接続を行う。
     */
    private Result reconnectService() {
		// Called from wrappers after a RemoteException. When bound, it first runs the full
		// ON_DESTROY teardown, then starts a new DTMF thread, re-creates media of the previous
		// type, and finally binds again through onCreate. Even a successful rebind returns
		// SYSTEM_ERROR, so the wrapper's original request is reported as failed and is not
		// retried. If nothing was bound, only onCreate runs, and its result is returned.
		trace("reconnectService >>");
        Configurations.errorTrace(Tag, "service connection was lost");
        if (mBound) {
            // Captured before onDestroy, because ON_DESTROY calls cleanupMedia, which resets
            // mMediaType to OTHER_MEDIA.
            MediaType mediaType = mMediaType;
            try {
                // Quits the DTMF thread, unbinds the service and nulls mController. Any exception
                // is printed so that rebinding still proceeds.
                onDestroy();
            } catch (Exception e) {
				e.printStackTrace();
            }
            // onDestroy already clears mBound when it unbinds. This assignment also covers the
            // case where the teardown threw before reaching that point.
            mBound = false;
            // The thread quit by ON_DESTROY cannot be reused, so a new one replaces it.
            looperThread = new DTMFLooperThread(this, this);
            looperThread.start();
            // mBound is false at this point, so initializeMedia only builds video. The media
            // listener is registered later by onServiceConnected, because mMediaType is set again.
            if (mediaType != MediaType.OTHER_MEDIA) {
                initializeMedia(mediaType);
            }
        }
        // Stays SERVICE_DISCONNECTED if onCreate throws.
        Result result = Result.SERVICE_DISCONNECTED;
        try {
            // ON_CREATE calls startService because mBound is now false. The actual connection
            // arrives asynchronously in onServiceConnected.
            result = onCreate();
            if (result == Result.SUCCESSFUL) {
                mBound = true;
                // Marks the binding as live, but reports SYSTEM_ERROR so the caller does not treat
                // its failed call as done.
                result = Result.SYSTEM_ERROR;
            }
        } catch (Exception e) {
			e.printStackTrace();
        }

		trace("reconnectService <<result=" + result);
        return result;
    }

    /**
     * Adds to the local list that the handler notifies. The service is not involved, and adding
     * the same listener twice makes it receive every event twice.
     */
    public void addCallListener(ICallListener listener) {
		trace("addCallListener >> listener=" + listener);

		mCallListener.addCallListener(listener);
		trace("addCallListener ><<");
	}

	/**
	 * Removes one occurrence of the listener from the local list. Removing an unknown listener
	 * does nothing.
	 */
	public void removeCallListener(ICallListener listener) {
		trace("removeCallListener >> listener=" + listener);
		mCallListener.removeCallListener(listener);
		trace("removeCallListener <<");
	}

    /**
     * Number of locally registered ICallListener objects.
     */
    public int getCallListeners() {
		trace("getCallListeners");
        return mCallListener.getCallListeners();
    }

    /**
     * Returns the listener at the index in registration order. An index outside 0..size-1 throws
     * IndexOutOfBoundsException from the list.
     */
    public ICallListener getCallListener(int index) {
		trace("getCallListener");
        return mCallListener.getCallListener(index);
    }

    /**
     * サービスを開始してバインドする。
     *
     * @return 開始の結果。
     */
    private Result startService() {
		// Starts CallService explicitly inside this package, then binds to it with
		// BIND_AUTO_CREATE. The service is started as well as bound, so it keeps running after
		// unbindService until cleanup calls stopService. SUCCESSFUL means both requests were
		// accepted; the proxy itself arrives later in onServiceConnected. Each failure branch sets
		// its code before throwing, and the catch returns that code.
		trace("startService >> " + mContext.getPackageName());
        Result result = Result.PROGRAM_ERROR;
        try {
            /*
             * CallControllerのインスタンスは、クライアント名が必要。
             */
			trace("startService: mName=" + mName);
            // Cannot trigger after the constructor's null check. It returns INVALID_STATE if it
            // ever does.
            if (mName == null) {
                result = Result.INVALID_STATE;
                throw new RuntimeException("Client name is required.");
            }
            // Binding twice is refused with INVALID_STATE, so repeated ON_CREATE calls do not
            // create extra connections.
            if (mBound) {
                result = Result.INVALID_STATE;
                throw new RuntimeException("not bound");
            }
            /*
             * サービスのバインドを行う。
             */
            Intent intent = new Intent(
                "jp.co.brarara.callcontroller.CallService");
            // Replaces the action given to the constructor above, so the intent carries the
            // IPCCallController interface name as its action.
            intent.setAction(IPCCallController.class.getName());
            // The explicit component makes Android route the intent to this package's CallService,
            // independent of intent filters.
            ComponentName cn = 
                new ComponentName(
                    mContext.getPackageName(),
                    CallService.class.getName()
                );
            intent.setComponent(cn);
            // Uses the same Uri as the stop intent built in cleanup.
            intent.setData(Uri.parse(SCHEME + "://" + mContext.getPackageName()));
			trace("startService: start Service");
            // A null ComponentName means the service could not be started. The binding is then
            // never attempted, and SERVICE_DISCONNECTED is returned.
            ComponentName ret = mContext.startService(intent);
            if (ret != null) {
				trace("startService: bind Service");
                // If bindService returns false, no connection callbacks will come, so
                // SERVICE_DISCONNECTED is returned.
                boolean bind = mContext.bindService(intent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
                if (!bind) {
                    result = Result.SERVICE_DISCONNECTED;
                    throw new RuntimeException("bindService error ");
                }
            } else {
                result = Result.SERVICE_DISCONNECTED;
                throw new RuntimeException("startService error ");
            }

            // Reached only when both start and bind succeeded.
            result = Result.SUCCESSFUL;
        } catch (RuntimeException e) {
			e.printStackTrace();
        }
        
		trace("startService <<result=" + result);
        return result;
    }

    /**
     * Controller 層を初期化する。 内部では IPC のインタフェースを使用しライブラリ層を呼び出す。
     *
     * @return Controller 層の初期化結果。
     *
     * @see CallConstants.Result
     *
     */
    public CallConstants.Result initialize() {
		// Initializes the service-side controller layer. It must follow onServiceConnected; before
		// that it returns INVALID_STATE without calling the service. Listeners see the resulting
		// state change through onChangeCallControllerState when the service reports it.
		trace("initialize >>");
        Result result;
        // Unlike most wrappers, this one checks the proxy first, so an early call gets
        // INVALID_STATE instead of the generic PROGRAM_ERROR.
        if (mController == null) {
            result = Result.INVALID_STATE;
        } else {
            result = Result.PROGRAM_ERROR;
            try {
                // The service's int code is mapped to a Result. A RemoteException goes through
                // reconnectService, and any other exception leaves PROGRAM_ERROR.
                result = Result.valueOf(mController.initialize());
                if (result != Result.SUCCESSFUL) {
                    Configurations.errorTrace(Tag, "initialize error " + result);
                }
            } catch (RemoteException e) {
				e.printStackTrace();
                result = reconnectService();
            } catch (Exception e) {
				e.printStackTrace();
            }
			trace("initialize <<result=" + result);
        }
        return result;
    }

    /**
     * Controller 層をクリンナップする。 バインド済みの場合は別スレッドで通話を切断し、
     * サービスをアンバインドして停止する。 完了時に listener へ通知する。
     *
     */
    public void cleanup(final OnCallControllerCleanup listener) {
		// Full shutdown: ends any call, tears down the service-side controller, unbinds and stops
		// CallService, then clears the binding fields and calls the listener. When bound, this
		// runs on a new thread, because it waits for the call to reach IDLE. When not bound, the
		// listener is called synchronously on the caller's thread. Exceptions inside the worker
		// skip the remaining steps, but the fields are still cleared and the listener still runs.
		trace("cleanup >>");
        if (mBound) {
			trace("cleanup: start thread to cleaning...");
            // The callback in this branch runs on the worker thread, not on the thread that called
            // cleanup.
            new Thread(new Runnable() {
                public void run() {
					trace("cleanup run >>");
                    try {
                        // A disconnect is requested only when a call is active. The loop below
                        // then waits for the service to report IDLE.
                        if (mController != null) {
                            if (mController.getCallState() 
                                    != CallState.IDLE.toValue()) {
								trace("cleanup run: Controller.disconnect()");
                                mController.disconnect();
                            }
                        }

                        if (mController != null) {
                            int currentCallState = mController.getCallState();
                            // Re-reads the service state until it reports IDLE, with no delay
                            // between reads. If the service throws while being read, the loop ends
                            // through the outer catch.
                            while ( currentCallState != CallState.IDLE.toValue() ) {
                                trace("cleanup run: " +
                                    "Disconnecting when cleanup...");
                                currentCallState = mController.getCallState();
                            }
                            trace("cleanup run: Controller.cleanup()");
                            // The service-side teardown comes only after the call is idle,
                            // matching the order enforced by the loop above.
                            mController.cleanup();
                        }
                        
                        /*
                         * サービスをアンバインドする。
                         */
						trace("cleanup run: Context.unbindService()");
                        // Unbinds before stopping, so stopService can actually end the service
                        // once no bound client remains.
                        mContext.unbindService(mServiceConnection);
						
						// Rebuilds the same component and Uri that startService used, so the stop
						// request targets the same service.
						Intent intent = new Intent();
						intent.setAction(IPCCallController.class.getName());
						intent.setData(Uri.parse(SCHEME + "://"
							+ mContext.getPackageName()));
						ComponentName cn = new ComponentName(
							mContext.getPackageName(),
							CallService.class.getName());
						intent.setComponent(cn);
						
						trace("cleanup run: Context.stopService(CallService)");
						// false means no such service was running. The failure is reported to
						// listeners as SERVICE_DISCONNECTED.
						boolean result = mContext.stopService(intent);
						trace("cleanup run: Context.stopService(CallService) = " + result);
                        if (!result) {
                            Configurations.errorTrace(Tag, 
                                "cleanup run: stopService error");
							mCallListener.postError(
								Result.SERVICE_DISCONNECTED);
                        }

                        // The call listener is removed last. The listeners stayed registered
                        // during the disconnect wait, so they saw the call states change.
                        if (mController != null) {
							trace("cleanup run: Context.removeCallListener()");
                            mController.removeCallListener(mName == null ?
                                "" : mName, mCallListener);
                        }

                    } catch (Exception e) {
                        if (Configurations.LogTrace) {
                            e.printStackTrace();
                        }
                    }
                    // These resets run even when a step above threw, so afterwards the controller
                    // is unbound and onCreate can start the service again.
                    mLocalAddress = null;
                    mController = null;
                    mRequiredVideoSource = null;
                    mRequiredCameraDirection = null;
                    mBound = false;
                    
                    // Signals completion after all state has been cleared. A null listener is
                    // allowed.
                    if (listener != null) {
                        listener.onCleanupFinish();
                    }
					
					trace("cleanup run <<");
                }
            }).start();
			trace("cleanup <<");
		} else {
			// Nothing is bound, so there is nothing to tear down. The callback still fires, so
			// callers can rely on it in both branches.
			trace("cleanup: mBound=false -> skip");
            if (listener != null) {
                listener.onCleanupFinish();
            }
			trace("cleanup <<");
		}
    }

    /**
     * SIP サーバへのレジスタを行う。
     *
     * @return SIP サーバへのレジスタの結果。
     *
     * @see CallConstants.Result
     *
     */
    public CallConstants.Result startRegister() {
		// Asks the service to register with the SIP server. It returns INVALID_STATE before
		// connection. The registration outcome itself arrives later through listener callbacks.
		trace("startRegister >>");
        Result result;
		// Returns INVALID_STATE without calling the service while no proxy exists.
		if (mController == null) {
			result = Result.INVALID_STATE;
		} else {
			result = Result.PROGRAM_ERROR;
			try {
				result = Result.valueOf(mController.startRegister());
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "startRegister error "
						+ result);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				result = reconnectService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			trace("startRegister <<");
		}
        return result;
    }

    /**
     * SIP サーバからの登録解除を行う。
     *
     * @return SIP サーバからの登録解除の結果。
     *
     * @see CallConstants.Result
     */
    public CallConstants.Result stopRegister() {
		// Counterpart of startRegister, with the same null guard and reconnect handling.
		trace("stopRegister >>");
        Result result;
		if (mController == null) {
			result = Result.INVALID_STATE;
		} else {
			result = Result.PROGRAM_ERROR;
			try {
				result = Result.valueOf(mController.stopRegister());
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "startRegister error "
						+ result);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				result = reconnectService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			trace("stopRegister <<");
		}
        return result;
    }

    /**
     * Push 設定の変更をサービスへ通知する。
     */
    public void notifyChangePushSetting() {
		// Fire-and-forget notification to the service. A reconnect result is discarded here
		// instead of being posted.
		trace("notifyChangePushSetting >>");
        try {
            mController.notifyChangePushSetting();
        } catch (RemoteException e) {
			e.printStackTrace();
            reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
		trace("notifyChangePushSetting <<");
    }

    /*
     * アプリケーションのライフサイクルが変更された際にサービスへその旨を伝える。
     */
    private CallConstants.Result changeApplicationLifecycle(Lifecycle state) {
		// Central lifecycle dispatcher behind onCreate through onDestroy. ON_CREATE binds if
		// needed and returns before notifying the service. ON_RESUME and ON_PAUSE move a connected
		// video call between camera and still image. ON_DESTROY tears down the DTMF thread, media,
		// listener and binding. The other states are only forwarded. On RemoteException it
		// reconnects, except while being destroyed.
		trace("changeApplicationLifecycle >> Lifecycle state="
			+ state + ", mBound=" + mBound);
        // Remains SUCCESSFUL unless a branch below stores an engine result or an exception path
        // replaces it.
        Result result = Result.SUCCESSFUL;
        try {
            switch (state) {
                case ON_CREATE:
                    // When already bound, ON_CREATE does nothing and does not notify the service.
                    if (!mBound) {
                        result = startService();
                        return result;
                    }
                    break;
                case ON_RESUME:
					// Before anything else, this client becomes the service's pending notification
					// target. setActive checks for a missing proxy itself.
					setActive(true);
                    // Marks that the UI is visible again, so a call that connects from now on
                    // keeps the camera unless another source is requested.
                    mAutoVideoSource = VideoInputDevice.CAMERA;
                    if (mController == null || !mBound) {
                        break;
                    }
                    // Video restoration applies only to a connected call. All other states just
                    // forward the lifecycle change below.
                    switch (getCallState()) {
                        case CONNECTED:
                            /*
                             * サスペンド中に切り替えた映像ソースを、このタイミングで復元しておく。
                             */
                            switch (getCallMediaType()) {
                                case VIDEO_AUDIO:
                                case VIDEO:
                                    if (mVideoController != null) {
                                        // If the engine already uses the requested source, the
                                        // camera is reopened because it may have been released
                                        // while paused. Otherwise the engine switches to the
                                        // requested source and listeners get a preview change.
                                        if (mRequiredVideoSource == mVideoController.getVideoSource()) {
											/*
											 * 要求されたソースと同じ場合はカメラを開き直す。
											 */
											trace("changeApplicationLifecycle : " +
												"mVideoController.reopenCamera()");
                                            // Stores the engine's result. A failure is posted
                                            // below and the camera direction is not applied.
                                            result = mVideoController.reopenCamera();
                                        } else {
											trace("changeApplicationLifecycle : " +
												"mVideoController.changeSource(mRequiredVideoSource)");
											// The preview change is posted even when changeSource
											// fails; the error is posted right after it.
											result = mVideoController.changeSource(mRequiredVideoSource);
											trace("changeApplicationLifecycle : " +
												"mCallListener.postChangePreview(mRequiredVideoSource)");
                                            mCallListener.postChangePreview(
                                                mRequiredVideoSource);
                                        }
                                        if (result != Result.SUCCESSFUL) {
											trace("changeApplicationLifecycle : " +
												"mCallListener.postError(result="
												+result+")");
                                            mCallListener
											.postError(result);
										} else {
											trace("changeApplicationLifecycle : " +
												"mVideoController.changeCamera(mRequiredCameraDirection)");
											// Applies the requested facing only after the source
											// step succeeded. The result of this call is not
											// checked.
											mVideoController.changeCamera(
												mRequiredCameraDirection);
										}
                                    }
                                    break;
                                case AUDIO:
                                case OTHER_MEDIA:
                                default:
                                    break;
                            }
                            break;
                        case ONHOLD:
                        case ONHELD:
                        case INCOMING:
                        case INCOMING_EXPIRED:
                        case DISCONNECTED:
                        case DISCONNECTING:
                        case IDLE:
                        default:
                            break;
                    }
					// The service is told about ON_RESUME after the local video work, whatever its
					// outcome.
					mController.changeApplicationLifecycle(
						mName == null ? "" : mName, state.toValue());
                    break;
                case ON_PAUSE:
                    // Marks that the UI is hidden. A call that connects while paused switches to
                    // the still image in the CONNECTED handling of CallListener.
                    mAutoVideoSource = VideoInputDevice.IMAGE_FILE;
                    if (mController == null || !mBound) {
                        break;
                    }
                    switch (getCallState()) {
                        case CONNECTED:
                            switch (getCallMediaType()) {
                                case VIDEO_AUDIO:
                                case VIDEO:
                                    if (mVideoController != null) {
                                        // Only a camera source is switched. A still image already
                                        // being sent is left as it is.
                                        if (mVideoController.getVideoSource() 
                                                == VideoInputDevice.CAMERA) {
											trace("changeApplicationLifecycle : " +
												"mVideoController.changeSource(VideoInputDevice.IMAGE_FILE)");
                                            result = mVideoController
											.changeSource(VideoInputDevice
													.IMAGE_FILE);
                                            if (result != Result.SUCCESSFUL) {
                                                Configurations.errorTrace(Tag,
                                                    "changeSource error "
                                                    + result);
                                                mCallListener
												.postError(result);
                                                // If the engine cannot leave the camera while
                                                // paused, the call is ended instead of continuing
                                                // with camera video.
                                                mController.disconnect();
                                            }
                                        }
                                    }
                                    break;
                                case AUDIO:
                                case OTHER_MEDIA:
                                default:
                                    break;
                            }
                            break;
                        case ONHOLD:
                        case ONHELD:
                        case INCOMING:
                        case INCOMING_EXPIRED:
                        case DISCONNECTED:
                        case DISCONNECTING:
                        case IDLE:
                        default:
                            break;
                    }
					mController.changeApplicationLifecycle(
						mName == null ? "" : mName, state.toValue());
                    break;
                // Teardown order: quit the DTMF thread, tell the service this client is being
                // destroyed while the proxy is still valid, release media, remove the call
                // listener, unbind, then clear the binding fields. reconnectService relies on this
                // order and starts a new DTMF thread afterwards.
                case ON_DESTROY:
					// Stops the DTMF thread. The constructor starts it, and reconnectService
					// starts a new one after calling onDestroy.
					if (looperThread != null) {
						trace("changeApplicationLifecycle : Quit DTMF Thread");
						looperThread.quit();
					}
                    // The service must be told before the unbind below, because afterwards no
                    // proxy remains.
                    if (mController != null && mBound) {
                        mController.changeApplicationLifecycle(mName == null
						? "" : mName, state.toValue());
                    }
                    // Also resets mMediaType. This is why reconnectService saves the media type
                    // before calling onDestroy.
                    if (mMediaType != MediaType.OTHER_MEDIA) {
						trace("changeApplicationLifecycle : "
							+ "not MediaType.OTHER_MEDIA -> cleanupMedia()");
                        cleanupMedia();
                    }
                    // The listener removal and the unbind are guarded separately, so a
                    // RuntimeException in one does not skip the other.
                    if (mBound) {
                        try {
                            if (mController != null) {
								trace("changeApplicationLifecycle : "
									+ "removeCallListener");
                                mController.removeCallListener(mName == null ?
                                "" : mName, mCallListener);
                            }
                        } catch (RuntimeException e) {
							e.printStackTrace();
                        }

                        try {
							trace("changeApplicationLifecycle : "
								+ "unbind Service");
							// A RuntimeException here, such as unbinding a connection that is not
							// registered, is printed, and the fields are still cleared.
							mContext.unbindService(mServiceConnection);
                        } catch (RuntimeException e) {
							e.printStackTrace();
                        }
                        // The service is not stopped here, unlike cleanup, so the started service
                        // keeps running after the activity is destroyed.
                        mLocalAddress = null;
                        mController = null;
                        mBound = false;
                    }
                    break;
                // ON_START and ON_STOP are only forwarded, and only while connected.
                default:
                    if (mController != null && mBound) {
                        mController.changeApplicationLifecycle(
						mName == null ? "" : mName, state.toValue());
                    }
                    break;
            }
        } catch (RemoteException e) {
			e.printStackTrace();
            // Reconnecting here would rebind through onCreate during teardown, so ON_DESTROY
            // reports SERVICE_DISCONNECTED instead.
            if (state != Lifecycle.ON_DESTROY) {
                result = reconnectService();
            } else {
                result = Result.SERVICE_DISCONNECTED;
            }
        } catch (Exception e) {
			e.printStackTrace();
        }

		trace("changeApplicationLifecycle <<result=" + result);
        return result;
    }

	/*
     * Set mName as the pending notification target. If active is false, null is set.
     */
    private void setActive(boolean active) throws RemoteException {
        // Does nothing until connected. Passing false sends null, which clears the target instead
        // of naming this client.
        if (mController != null && mName != null) {
            trace("set notifier");

            mController.setPendingNotification(active ? mName : null);
        }
    }

    /**
     * Activity の OnCreate 処理。 バインドされていなければサービスを開始してバインドする。
     *
     * @return CallControllerの処理状態。
     *
     * @see CallConstants.Result
     *
     * @see CallController#cleanup
     *
     * @see CallController#initializeMedia
     *
     * @see CallController#initializeVideo
     *
     */
    public CallConstants.Result onCreate() {
		// Binds the service if it is not bound yet. SUCCESSFUL means the start and bind requests
		// were accepted; the proxy becomes usable only after onServiceConnected.
		trace("onCreate");
		return changeApplicationLifecycle(Lifecycle.ON_CREATE);
    }

    /**
     * Activity の OnStart 処理。
     *
     * @return CallControllerの処理状態。
     *
     * @see CallConstants.Result
     *
     * @see CallController#cleanup
     *
     * @see CallController#initializeMedia
     *
     * @see CallController#initializeVideo
     *
     */
    public CallConstants.Result onStart() {
		// Only forwarded to the service, and only while connected.
		trace("onStart");
		return changeApplicationLifecycle(Lifecycle.ON_START);
    }

    /**
     * Activity の OnResume 処理。
     *
     * @return CallControllerの処理状態。
     *
     * @see CallConstants.Result
     *
     * @see CallController#cleanup
     *
     * @see CallController#initializeMedia
     *
     * @see CallController#initializeVideo
     *
     */
    public CallConstants.Result onResume() {
		// Makes this client the notification target and restores camera video for a connected
		// call. See the ON_RESUME branch.
		trace("onResume");
		return changeApplicationLifecycle(Lifecycle.ON_RESUME);
    }

    /**
     * Activity の OnPause 処理。
     *
     * @return CallControllerの処理状態。
     *
     * @see CallConstants.Result
     *
     * @see CallController#cleanup
     *
     * @see CallController#initializeMedia
     *
     * @see CallController#initializeVideo
     *
     */
    public CallConstants.Result onPause() {
		// Switches a connected video call from camera to still image, and ends the call if that
		// fails. See the ON_PAUSE branch.
		trace("onPause");
		return changeApplicationLifecycle(Lifecycle.ON_PAUSE);
    }

    /**
     * Activity の OnStop 処理。
     *
     * @return CallControllerの処理状態。
     *
     * @see CallConstants.Result
     *
     * @see CallController#cleanup
     *
     * @see CallController#initializeMedia
     *
     * @see CallController#initializeVideo
     *
     */
    public CallConstants.Result onStop() {
		// Only forwarded to the service, and only while connected.
		trace("onStop");
		return changeApplicationLifecycle(Lifecycle.ON_STOP);
    }

    /**
     * Activity の OnDestroy 処理。 バインダが存在すればこの関数内でメディアのクリンナップと
     * アンバインドが行われる。
     *
     * @return CallControllerの処理状態。
     *
     * @see CallConstants.Result
     *
     * @see CallController#cleanup
     *
     * @see CallController#initializeMedia
     *
     * @see CallController#initialize
     *
     * @see CallController#initializeVideo
     *
     */
    public CallConstants.Result onDestroy() {
		// Unbinds without stopping the service. Use cleanup to also end calls and stop
		// CallService.
		trace("onDestroy");
		return changeApplicationLifecycle(Lifecycle.ON_DESTROY);
    }

    /**
     * Start authentication. This method requires a promotion code.
     *
     * @param promotionCode
     *            The promotion code of the service.
     *
     * @return The result of starting authentication.
     */
    public CallConstants.Result startAuthentication(String promotionCode) {
		// The promotion code is passed unchanged. Completion is reported later through
		// onCompleteAuthentication with a LicenseState.
		trace("startAuthentication");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController
				.startAuthentication(promotionCode));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * Start authentication. This method does not need promotion code.
     *
     * @return The result of starting authentication.
     */
    public CallConstants.Result startAuthentication() {
		// Same flow as the overload above, using the service entry point that takes no code.
		trace("startAuthentication");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController
				.startAuthenticationWithoutPromotionCode());
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * Abort authentication.
     *
     * @return The result of aborting authentication.
     */
    public CallConstants.Result abortAuthentication() {
		// Returns the service's code for the abort. Any pending onCompleteAuthentication depends
		// on the service.
		trace("abortAuthentication");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController.abortAuthentication());
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * Make an outgoing call.
     *
     * @param number
     *            A target telephone number.
     * @param mediaType
     *            A media type.
     *
     * @return The result of this method.
     *
     * @see CallConstants.Result
     */
    public CallConstants.Result connect(String number,
	MediaType mediaType) {
		// The media type is sent as its int value. A null mediaType throws inside the try and
		// returns PROGRAM_ERROR without contacting the service. Call progress is reported through
		// onChangeCallState.
		trace("connect");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController
				.connect(number, mediaType.toValue()));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * Disconnect the current call.
     */
    public void disconnect() {
		// Has no return value, so a reconnect outcome after RemoteException is delivered to
		// listeners as onError.
		trace("disconnect");
        try {
            mController.disconnect();
        } catch (RemoteException e) {
			e.printStackTrace();
            // reconnectService returns SYSTEM_ERROR even after a successful rebind, so listeners
            // are told the disconnect did not go through.
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
    }

    /**
     * Answer an incoming call.
     *
     * @return The result of answering.
     */
    public CallConstants.Result answer(String path) {
		// The path string is passed to the service unchanged.
		trace("answer");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController.answer(path));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * Queue a DTMF character to the DTMF thread.
     *
     * @param dtmf
     *            A character sending dtmf.
     *
     * @return The result of queuing dtmf.
     */
    public CallConstants.Result sendDtmf(char dtmf) {
		// Returns as soon as the character is queued, not when it is sent. Queued characters are
		// dropped by startHold, changeMedia and the ONHOLD/ONHELD handling, which clear the queue.
		trace("sendDtmf");
        Result result = Result.SUCCESSFUL;

        // The unqualified Message and send() belong to the DTMF thread's own messaging, not to
        // android.os.Message.
        Message l_msg = new Message();
        Bundle l_b = new Bundle();

        // The character travels under the key "handlerMsgBundle", the same key
        // handleMessage(Bundle) reads back.
        l_b.putString("handlerMsgBundle", String.valueOf(dtmf));
        l_msg.setData(l_b);

        try {
            // Any failure to queue, including a thread already quit by ON_DESTROY if send throws
            // in that case, is returned as PROGRAM_ERROR.
            looperThread.send(l_msg);
        } catch (Exception e) {
            result = Result.PROGRAM_ERROR;
        }

        return result;
    }

    /**
     * Mute Microphone.
     *
     * @param mute
     *            Enable flag.
     *
     * @return Result
     */
    public CallConstants.Result muteMic(boolean mute) {
		// Muting is done by the service. isAudioMute reads the state back.
		trace("muteMic");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController.muteMic(mute));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * Mute Speaker.
     *
     * @param mute
     *            Enable flag.
     *
     * @return Result
     */
    public CallConstants.Result muteSpeaker(boolean mute) {
		// Speaker muting is done by the service, with the same reconnect handling as muteMic.
		trace("muteSpeaker");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController.muteSpeaker(mute));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * Set audio output device.
     *
     * @param device
     *            Specify your using Speaker device.
     *
     * @return Result
     */
    public CallConstants.Result setSpeaker(AudioOutputDevice device) {
		// The device enum is sent as its int value. A null device fails inside the try and returns
		// PROGRAM_ERROR.
		trace("setSpeaker");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController.setSpeaker(device.toValue()));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * Mute RingTone.
     *
     * @param mute
     *            Enable flag.
     *
     * @return Result
     */
    public CallConstants.Result muteRingTone(boolean mute) {
		// isRingToneMute reads the resulting state back from the service.
		trace("muteRingTone");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController.muteRingTone(mute));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * StartRecordingAudio.
     *
     * @param path Path to save recording audio.
     * @param seconds Seconds to record.
     *
     * @return Result
     */
    public CallConstants.Result startRecordingAudio(String path,
		int seconds) {
		// Path and duration are passed unchanged. The end of recording is reported through
		// onCompleteRecordingAudio.
		trace("startRecordingAudio");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController.startRecordingAudio(path,
                seconds));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * StopRecordingAudio.
     */
    public void stopRecordingAudio() {
		// Void wrapper: a reconnect outcome reaches listeners as onError.
		trace("stopRecordingAudio");
        try {
            mController.stopRecordingAudio();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
    }

    /**
     * PlayAudioFile.
     *
     * @param path Path of AudioFile to play.
     * @param loop true for loop play.
     *
     * @return Result
     */
    public CallConstants.Result playAudioFile(String path, boolean loop) {
		// The end of playback is reported through onCompletePlayAudioFile. With loop set, the end
		// depends on stopPlayAudioFile.
		trace("playAudioFile");
        Result result = Result.PROGRAM_ERROR;
        try {
            result = Result.valueOf(mController.playAudioFile(path, loop));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }

    /**
     * StopPlayAudioFile.
     */
    public void stopPlayAudioFile() {
		// Void wrapper: a reconnect outcome reaches listeners as onError.
		trace("stopPlayAudioFile");
        try {
            mController.stopPlayAudioFile();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
    }

    /**
     * Modify a playing sound volume.
     *
     * @param control
     *            Mode of control for audio volume.
     *
     * @return Result
     */
    public CallConstants.Result changeAudioVolume(AudioVolume control) {
		// Adjusts the system stream volume locally, without the service. The stream depends on the
		// call state, and the adjustment is one step with the system volume panel shown. Example:
		// INCOMING with VOLUME_RAISE calls adjustStreamVolume(STREAM_RING, ADJUST_RAISE,
		// FLAG_SHOW_UI). Any exception, including from getSystemService, returns SYSTEM_ERROR.
		trace("changeAudioVolume");
        Result result;
        int AudioType = 0;
        int adjustDir = 0;

        try {
            // getCallState reports IDLE when no proxy exists, so without a connection the
            // voice-call stream is adjusted.
            switch (getCallState()) {
                case CONNECTED:
                case ANSWERING:
                case DISCONNECTED:
                case DISCONNECTING:
                case OUTGOING:
                case OUTGOING_RINGING:
                case ONHOLD:
                case ONHELD:
                case IDLE:
                    // Every non-ringing state, including IDLE, changes the in-call volume.
                    AudioType = AudioManager.STREAM_VOICE_CALL;
                    break;
                case INCOMING:
                case INCOMING_EXPIRED:
                    // While ringing, the ring stream is changed instead, so the ringtone volume
                    // follows the keys.
                    AudioType = AudioManager.STREAM_RING;
                    break;
                // During this state the volume is left to the system and the call returns
                // INVALID_STATE.
                case IN3GCALL:
                    trace("IN3GCALL");
                    return Result.INVALID_STATE;
                default:
                    /*
                     * 予期しないコール状態が有る場合、エラーを通知する。
                     */
                    Configurations.errorTrace(Tag, "Invalid CallState");
                    return Result.PROGRAM_ERROR;
            }

            // Only the two directions are accepted. Any other control returns PROGRAM_ERROR before
            // the AudioManager is looked up.
            switch (control) {
                case VOLUME_RAISE:
                    adjustDir = AudioManager.ADJUST_RAISE;
                    break;
                case VOLUME_LOWER:
                    adjustDir = AudioManager.ADJUST_LOWER;
                    break;
                default:
                    /*
                     * 予期しない音量制御モードが指定された場合、エラーを通知する。
                     */
                    return Result.PROGRAM_ERROR;
            }
            // Returns SYSTEM_ERROR if the audio service is unavailable.
            AudioManager audioManager = 
                    (AudioManager) mContext
                        .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                result = Result.SYSTEM_ERROR;
            } else {
				trace("AudioManager adjustStreamVolume");
                audioManager.adjustStreamVolume(AudioType, adjustDir,
                    AudioManager.FLAG_SHOW_UI);
                result = Result.SUCCESSFUL;
            }
        } catch (Exception e) {
			e.printStackTrace();
            result = Result.SYSTEM_ERROR;
        }
        return result;
    }

    /**
     * デフォルトのカメラをセットする。
     *
     * @return defaultCameraをセットしたときの SFVideoEngine
     *         の処理結果。Result#SFVE_INVALID_STATE 等
     *
     * @see Result
     */
    public CallConstants.Result setVideoDeviceDefaultCamera() {
		// The camera can be changed while the engine is idle or already sending the camera. With a
		// still image running, the request is refused with INVALID_STATE.
		trace("setVideoDeviceDefaultCamera");
        Result result;
        if (mVideoController == null) {
            result = Result.INVALID_STATE;
        } else if (!mVideoController.isIdle()
            && mVideoController.getVideoSource() != VideoInputDevice.CAMERA) {
            result = Result.INVALID_STATE;
        } else {
            // On success, the facing of the newly chosen camera becomes the requested direction
            // that the lifecycle and call-state handling apply later.
            result = mVideoController.setDefaultCamera();
            if (result == Result.SUCCESSFUL) {
                mRequiredCameraDirection = mVideoController.getCameraFacing();
            }
        }
        return result;
    }

    /**
     * IDを指定して動画に使用するカメラをセットする。
     *
     * @param id
     *            セットしたい入力カメラのID
     *
     * @return cameraのIDをセットしたときの SFVideoEngine
     *         の処理結果。 Result#SFVE_INVALID_STATE 等セットするときのエラー
     * @see Result
     */
    public CallConstants.Result setVideoDeviceCameraById(int id) {
		// Same guard as setVideoDeviceDefaultCamera, but the camera is chosen by id. The facing is
		// recorded only on success.
		trace("setVideoDeviceCameraById");
        Result result;
        if (mVideoController == null) {
            result = Result.INVALID_STATE;
        } else if (!mVideoController.isIdle()
            && mVideoController.getVideoSource() != VideoInputDevice.CAMERA) {
            result = Result.INVALID_STATE;
        } else {
            result = mVideoController.setCamera(id);
            if (result == Result.SUCCESSFUL) {
                mRequiredCameraDirection = mVideoController.getCameraFacing();
            }
        }
        return result;
    }

    /**
     * 前面/背面などカメラの向きで動画に使用するカメラをセットする。
     * ビデオエンジンがセットアップ済みの場合は向きの要求だけを保持する。
     *
     * @param facing
     *            セットしたい入力カメラの向き
     *
     * @return cameraカメラの向きをセットしたときの結果。
     * @see Result
     */
    public CallConstants.Result setVideoDeviceCameraByDirection(
        CameraDirection facing) {
		// Once the engine is set up, or is running the still image, only the wish is stored: the
		// direction is applied when the call connects, on ON_RESUME, or through
		// setVideoInputDevice(CAMERA). In other states the engine switches now, and the direction
		// is stored only if that works.
		trace("setVideoDeviceCameraByDirection");
        Result result;
        // Without a controller there is no place to store the request, so INVALID_STATE is
        // returned.
        if (mVideoController == null) {
            result = Result.INVALID_STATE;
        } else if (mVideoController.isSetuped()
            || (mVideoController.getVideoSource()
                == VideoInputDevice.IMAGE_FILE
                && mVideoController.isRunning())) {
            // Reported as SUCCESSFUL although the engine is unchanged. getCameraDirection returns
            // this stored value.
            mRequiredCameraDirection = facing;
            result = Result.SUCCESSFUL;
        } else {
            result = mVideoController.setCamera(facing);
            if (result == Result.SUCCESSFUL) {
                mRequiredCameraDirection = facing;
            }
        }
        return result;
    }

    /**
     * 未サポート。
     *
     * @return 常に Result#UNSUPPORTED
     *
     * @see Result
     */
    public CallConstants.Result prestartPreview() {
		// Both preview stubs return UNSUPPORTED without touching the engine.
		trace("prestartPreview");
		trace("prestartPreview is not supported yet.");
		return Result.UNSUPPORTED;
    }

    /**
     * 未サポート。
     *
     * @return 常に Result#UNSUPPORTED
     *
     * @see Result
     */
    public CallConstants.Result stopPreview() {
		trace("stopPreview");
		trace("stopPreview is not supported yet.");
		return Result.UNSUPPORTED;
    }

    /**
     * ローカルのプレビュー用SurfaceViewをセットする。 プレビューが変わった場合は
     * onChangePreview で通知する。 onChangePreview で渡された画像用のプレビューは指定できない。
     *
     * @param proxy
     *            ローカルプレビュー用の SurfaceView。
     *
     * @return ローカルビデオ用サーフェスの処理結果。
     *
     */
    public CallConstants.Result setVideoLocalPreview(SurfaceView proxy) {
		// Gives the engine a view for the camera preview. The still-image view handed out by
		// onChangePreview is refused. Listeners get onChangePreview only when the preview actually
		// changes. The image view is laid out over the same rectangle so that IdChangePreview can
		// swap the two views in place.
		trace("setVideoLocalPreview");
        Result result;
        boolean notify = true;
        if (mVideoController == null) {
            result = Result.INVALID_STATE;
        } else if (mLocalImageView.equals(proxy)) {
            Configurations.errorTrace(Tag,
                "The file-image preview passed by onChangePreview is invalid as local preview.");
            result = Result.INVALID_PARAM;
        } else {
            // Any source other than CAMERA is reported as IMAGE_FILE in the preview notification.
            boolean isCamera = mVideoController.getVideoSource()
                == VideoInputDevice.CAMERA;
            VideoInputDevice input = (isCamera) ?
                        VideoInputDevice.CAMERA :
                        VideoInputDevice.IMAGE_FILE;
            {
                // Decides whether to notify. Example: no current preview and a null proxy means no
                // change and no notification; the same view again means no notification; a
                // different view, or null replacing a view, does notify.
                SurfaceView current = mVideoController.getLocalPreview();
                if (current == null) {
                    notify = (proxy == null) ? false : true;
                } else {
                    notify = (current.equals(proxy)) ? false : true;
                }
            }
            // Copies the proxy's current bounds. A proxy not yet laid out gives a zero-sized
            // rectangle.
            if (proxy != null) {
                mLocalImageView.layout(proxy.getLeft(), proxy.getTop(),
                    proxy.getRight(), proxy.getBottom());
            }
            // The engine's result is returned, and the preview notification below is posted
            // whether or not it succeeded.
            result = mVideoController.setLocalPreview(proxy);
            if (notify) {
                mCallListener.postChangePreview(input);
            }
        }
        return result;
    }

    /**
     * 受信したストリームを表示するためのサーフェスをセットする。
     *
     * @param proxy
     *            リモートのビデオストリームを表示するためのSurfaceView。
     *
     * @return リモートビデオ用サーフェスセット処理結果。
     *
     */
    public CallConstants.Result setVideoRemoteView(SurfaceView proxy) {
		trace("setVideoRemoteView");
        // INVALID_STATE before initializeVideo. Otherwise the engine's own result is returned.
        return (mVideoController == null) ?
			 Result.INVALID_STATE :
			 mVideoController.setRemoteView(proxy);
    }

    /**
     * DecoderThread の再起動を行う。
     *
     */
    public void restartDecoder() {
		// Ignored while no VideoController exists.
		trace("restartDecoder");
        if (mVideoController != null) {
            mVideoController.restartDecoder();
        }
    }

    /**
     * 実行中の動画入力デバイスを変更する。
     * @param input
     * 変更したいデバイス
     *
     * @return 処理結果。
     */
    public CallConstants.Result setVideoInputDevice(VideoInputDevice input) {
		// During a connected call, the engine switches now, and the new source becomes the
		// requested one. In other states, only the request is stored; the CONNECTED handling in
		// CallListener applies it later. Listeners get a preview change in both cases, but outside
		// a call only if the request differs. A switch to CAMERA then also applies the requested
		// facing when the engine is idle or already on the camera.
		trace("setVideoInputDevice");
        Result result;
        if (mVideoController == null) {
            result = Result.INVALID_STATE;
        } else {
            // getCallState returns IDLE without a proxy, so in that case the request is always
            // stored instead of applied.
            switch (getCallState()) {
                case CONNECTED:
                    result = mVideoController.changeSource(input);
                    if (result == Result.SUCCESSFUL) {
                        mRequiredVideoSource = mVideoController.getVideoSource();
                        mCallListener.postChangePreview(mRequiredVideoSource);
                    }
                    break;
                default:
                    // Example: with IMAGE_FILE stored and CAMERA requested during IDLE, the
                    // request becomes CAMERA and one onChangePreview(CAMERA) is posted; asking for
                    // CAMERA again posts nothing.
                    if (mRequiredVideoSource != input) {
                        mRequiredVideoSource = input;
                        mCallListener.postChangePreview(mRequiredVideoSource);
                    }
                    result = Result.SUCCESSFUL;
                    break;
            }
            // The facing step can replace a SUCCESSFUL result with the engine's camera result.
            if ((mVideoController.isIdle()
                || mVideoController.getVideoSource()
                    == VideoInputDevice.CAMERA)
                && result == Result.SUCCESSFUL
                && input == VideoInputDevice.CAMERA) {
                result = mVideoController
					.changeCamera(mRequiredCameraDirection);
            }
        }
        return result;
    }

    /**
     * エラーコードに対する言語依存のエラーメッセージを文字列として 取得する。
     *
     * @param errno
     *            エラーコード。
     *
     * @return 言語依存のエラーメッセージ。
     *
     * @see CallConstants.Result
     */
    public String getErrorString(CallConstants.Result errno) {
		// Maps a Result to its localized text through the resource id carried by the enum. An id
		// of -1 means the code has no message and returns "". A missing resource or empty text
		// returns the English fallback below, so the method never returns null.
		trace("getErrorString");
        String str = null;
        try {
            int strId = errno.getStringResourceId();
            // -1 is the enum's marker for "no message". It is not an error.
            if (strId == -1) {
                str = "";
            } else {
                // Context.getString throws Resources.NotFoundException, a RuntimeException, for an
                // unknown id, which ends in the fallback text.
                str = mContext.getString(strId);
                if (str == null || str.isEmpty()) {
                    str = null;
                    throw new RuntimeException("Context#getString failed");
                }
            }
        } catch (RuntimeException e) {
			e.printStackTrace();
        }
        if (str == null) {
            str = "Unknown error occurred.";
        }
        return str;
    }

    /**
     * Controller の状態を取得する。
     *
     * @return Controller の状態。
     */
    public CallConstants.ControllerState getCallControllerState() {
		// INVALID means not connected. INIT is returned after a failed IPC, and a RemoteException
		// also reconnects and posts the reconnect result to listeners.
		trace("getCallControllerState");
        if (mController == null || !mBound) {
            return ControllerState.INVALID;
        }
        try {
            return ControllerState.valueOf(mController
				.getCallControllerState());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return ControllerState.INIT;
    }

    /**
     * ライセンスの試用状態を取得する。
     *
     * @return ライセンス状態。 取得できない場合は LicenseState.ERROR
     */
    public LicenseState getTrialState() {
		// Pattern shared by the getters from here on: a RemoteException runs reconnectService and
		// posts its outcome as onError, because the return type cannot carry it; any other
		// exception, including a null proxy before connection, returns the method's fixed
		// fallback. Here the fallback is LicenseState.ERROR.
		trace("getTrialState");
        try {
            return LicenseState.valueOf(mController.getTrialState());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return LicenseState.ERROR;
    }

    /**
     * Get Server URL
     *
     * @return Push Server URL
     */
    public String getPushServerURL() {
		// Falls back to "" when the service cannot be asked.
		trace("getPushServerURL");
        try {
            return mController.getPushServerURL();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return "";
    }

    /**
     * Get Server URL
     *
     * @return Auth Server Url
     */
    public String getAuthenticationServerURL() {
		// Falls back to "", the same as getPushServerURL.
		trace("getAuthenticationServerURL");
        try {
            return mController.getAuthenticationServerURL();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the service's value, or "" on failure. isEmptyMprId asks the service directly
     * instead of comparing with "".
     */
    public String getMprId() {
		trace("getMprId");
		try {
			return mController.getMprId();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
        return "";
    }

    /**
     * Falls back to "".
     */
    public String getHashKey() {
		trace("getHashKey");
        try {
            return mController.getHashKey();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return "";
    }

    /**
     * Makes two separate service calls, one for the trace and one for the result, so the traced
     * and returned strings can differ if the message changes in between.
     */
    public String getAuthServerMessage() {
		trace("getAuthServerMessage");
        try {
			trace("mController.getAuthServerMessage() : "
				+ mController.getAuthServerMessage());

            return mController.getAuthServerMessage();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return "";
    }

    /**
     * 試用期間の残りを取得する。
     *
     * @return 残りの試用期間。 取得できない場合は 0
     */
    public int getRemainingTrialTerm() {
		// The fallback 0 cannot be told apart from a real remaining term of zero. Check onError or
		// isNetworkAvailable to tell them apart.
		trace("getRemainingTrialTerm");
        try {
            return mController.getRemainingTrialTerm();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return 0;
    }

    /**
     * 試用期限を文字列で取得する。
     *
     * @return 試用期限。 取得できない場合は null
     */
    public String getTrialExpiredDate() {
		// Falls back to null, unlike most string getters here, which return "".
		trace("getTrialExpiredDate");
        try {
            return mController.getTrialExpiredDate();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return null;
    }

    /**
     * Get Connectivity.<br>
     * Online/Offline
     *
     * @return true(Online), false (Offline)
     */
    public boolean isNetworkAvailable() {
		// false covers both "offline" and "service unreachable".
		trace("isNetworkAvailable");
        try {
            return mController.isNetworkAvailable();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps the service's int to Network. It falls back to DOWN when the service cannot be asked.
     */
    public Network getCurrentNetwork() {
		trace("getCurrentNetwork");
        try {
            return Network.valueOf(mController.getCurrentNetwork());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return Network.DOWN;
    }

    /**
     * Falls back to false. changeAudioVolume refuses volume changes in the related IN3GCALL call
     * state.
     */
    public boolean isIn3GCall()
    {
		trace("isIn3GCall");
        try {
            return mController.isIn3GCall();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to false.
     */
    public boolean isVideoAvailable() {
		trace("isVideoAvailable");
        try {
            return mController.isVideoAvailable();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return false;
    }

    /**
     * Bluetooth Audio device is available or not.
     */
    public boolean isBluetoothAudioConnected() {
		// Falls back to false.
		trace("isBluetoothAudioConnected");
        try {
            return mController.isBluetoothAudioConnected();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return false;
    }

    /**
     * Check support any AudioOutput
     */
    public boolean isSpeakerAvailable(AudioOutputDevice device) {
		// The device is sent as its int value. A null device or an unreachable service returns
		// false.
		trace("isSpeakerAvailable");
        try {
            return mController.isSpeakerAvailable(device.toValue());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return false;
    }

    /**
     * 内線番号を返す。
     *
     * @return 内線番号。
     */
    public String getExtensionNumber() {
		// Falls back to null.
		trace("getExtensionNumber");
        try {
            return mController.getExtensionNumber();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return null;
    }

    /**
     * 外線電話番号を返す。
     *
     * @return 外線電話番号。
     */
    public String getExternalTelephoneNumber() {
		// Falls back to null.
		trace("getExternalTelephoneNumber");
        try {
            return mController.getExternalTelephoneNumber();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return null;
    }

    /**
     * リモートの電話番号を返す。
     *
     * @return リモートの電話番号。
     */
    public String getRemoteTelephoneNumber() {
		// Falls back to null.
		trace("getRemoteTelephoneNumber");
        try {
            return mController.getRemoteTelephoneNumber();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return null;
    }

    /**
     * Falls back to null, like the other current-call getters, whereas the getLastRemote* getters
     * return "".
     */
    public String getRemoteDisplayName() {
		trace("getRemoteDisplayName");
        try {
            return mController.getRemoteDisplayName();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return null;
    }

    /**
     * コールの状態を返す。
     *
     * @return コールの状態。
     *
     * @see CallState
     */
    public CallConstants.CallState getCallState() {
		// Used internally by the lifecycle, volume, camera and input-device logic, so its
		// fallbacks decide their behaviour too: with no proxy, or after a failed call, everything
		// acts as if the call were IDLE.
		trace("getCallState");
        // Checked explicitly, so the lifecycle code does not reach the generic catch while
        // unbound.
        if (mController == null) {
            return CallState.IDLE;
        }
        try {
            return CallState.valueOf(mController.getCallState());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return CallState.IDLE;
    }

    /**
     * コールのメディア種別を返す。
     *
     * @return メディア種別。
     *
     * @see MediaType
     */
    public CallConstants.MediaType getCallMediaType() {
		// OTHER_MEDIA is the fallback. The lifecycle branches then skip their video handling.
		trace("getCallMediaType");
        try {
            return MediaType.valueOf(mController.getCallMediaType());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
        return MediaType.OTHER_MEDIA;
    }

    /**
     * 直前のコールが接続されたかを取得する。
     * 
     * @return true（接続されている）/ false（接続されていない）
     */
    public boolean isLastCallConnected() {
		// Falls back to false.
		trace("isLastCallConnected");
        try {
            return mController.isLastCallConnected();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to "".
     */
    public String getNgnExtensionNumber() {
		trace("getNgnExtensionNumber");
        try {
            return mController.getNgnExtensionNumber();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to "".
     */
    public String getSipServer() {
		trace("getSipServer");
        try {
            return mController.getSipServer();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the value stored by setLastConnectivityType. It falls back to "".
     */
    public String getConnectivityType() {
		trace("getSipServer");
        try {
            return mController.getLastConnectivityType();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to GENERIC_SIP_UDP, a real setting value, so a failed read looks like a valid
     * configuration.
     */
    public GenericSipServiceType getServiceType() {
		trace("getServiceType");
        try {
            return GenericSipServiceType.valueOf(mController.getServiceType());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GenericSipServiceType.GENERIC_SIP_UDP;
    }

    /**
     * The fallback is a real enum value, like getServiceType's.
     */
    public UriScheme getUriScheme() {
		trace("getUriScheme");
        try {
            return UriScheme.valueOf(mController.getUriScheme());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UriScheme.SUPREE_SIPURISCHEME_BY_TRANSPORT;
    }

    /**
     * Falls back to "".
     */
    public String getCertFileName() {
		trace("getCertFileName");
        try {
            return mController.getCertFileName();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the stored password text from the service, or "" on failure.
     */
    public String getCertPass() {
		trace("getCertPass");
        try {
            return mController.getCertPass();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to NO_CHECK.
     */
    public CertFormatType getCertFormatType() {
		trace("getCertFormatType");
        try {
            return CertFormatType.valueOf(mController.getCertFormatType());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CertFormatType.NO_CHECK;
    }

    /**
     * false covers both "disabled" and "unreadable".
     */
    public boolean isAudioCodecG722Enabled() {
		trace("getIsCheckedG722");
        try {
            return mController.isAudioCodecG722Enabled();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same fallback as the G722 getter.
     */
    public boolean isAudioCodecG729Enabled() {
		trace("getIsCheckedG729");
        try {
            return mController.isAudioCodecG729Enabled();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * -1 signals a failed read. setSettingDtmfType is its writer.
     */
    public int getSettingDtmfType() {
		trace("getDTMFType");
        try {
            return mController.getSettingDtmfType();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Void setter: a reconnect outcome reaches listeners as onError.
     */
    public void setSettingDtmfType(int val) {
		trace("setSettingDtmfType");
        try {
            mController.setSettingDtmfType(val);
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
    }

    /**
     * Falls back to RTP.
     */
    public MediaTransport getMediaTransport() {
		trace("getMediaTransport");
        try {
            return MediaTransport.valueOf(mController.getMediaTransport());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return MediaTransport.RTP;
    }

    /**
     * Falls back to AES_CM_128_NULL_AUTH.
     */
    public MediaCrypto getMediaCrypto() {
		trace("getMediaCrypto");
        try {
            return MediaCrypto.valueOf(mController.getMediaCrypto());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return MediaCrypto.AES_CM_128_NULL_AUTH;
    }    

    /**
     * Falls back to "".
     */
    public String getSipNumber() {
		trace("getSipNumber");
        try {
            return mController.getSipNumber();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to "".
     */
    public String getSipDomain() {
		trace("getSipDomain");
        try {
            return mController.getSipDomain();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to "".
     */
    public String getSipUser() {
		trace("getSipUser");
        try {
            return mController.getSipUser();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to "".
     */
    public String getSipPassword() {
		trace("getSipPassword");
        try {
            return mController.getSipPassword();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * -1 signals a failed read. Real ports pass the range check in setSipLocalPort.
     */
    public int getSipLocalPort() {
		trace("getSipLocalPort");
        try {
            return mController.getSipLocalPort();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * -1 signals a failed read.
     */
    public int getSipServerPort() {
		trace("getSipServerPort");
        try {
            return mController.getSipServerPort();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * -1 signals a failed read.
     */
    public int getSipRegisterExpireTimer() {
		trace("getSipRegisterExpireTimer");
        try {
            return mController.getSipRegisterExpireTimer();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Falls back to REMOTE.
     */
    public CallDirection getLastCallConnectDirection() {
		trace("getLastCallConnectDirection");
        try {
            return CallDirection.valueOf(mController
				.getLastCallConnectDirection());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CallDirection.REMOTE;
    }

    /**
     * Falls back to REMOTE, like the connect-direction getter.
     */
    public CallDirection getLastCallDisconnectDirection() {
		trace("getLastCallDisconnectDirection");
        try {
            return CallDirection.valueOf(mController
				.getLastCallDisconnectDirection());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CallDirection.REMOTE;
    }

    /**
     * Falls back to "".
     */
    public String getLastRemoteTelephoneNumber() {
		trace("getLastRemoteTelephoneNumber");
        try {
            return mController.getLastRemoteTelephoneNumber();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to "".
     */
    public String getLastRemoteDisplayName() {
		trace("getLastRemoteDisplayName");
        try {
            return mController.getLastRemoteDisplayName();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to OTHER_MEDIA.
     */
    public MediaType getLastMediaType() {
		trace("getLastMediaType");
        try {
            return MediaType.valueOf(mController.getLastMediaType());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return MediaType.OTHER_MEDIA;
    }

    /**
     * Asks the service on every call and does not update mLocalAddress, which only
     * onChangeCallControllerState fills. It falls back to null.
     */
    public String getLocalAddress() {
		trace("getLocalAddress");
        try {
            return mController.getLocalAddress();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the audio codec of the call.
     *
     * @return The audio codec.
     */
    public CallConstants.AudioCodecType getAudioCodec() {
		// Falls back to OTHER_CODEC.
		trace("getAudioCodec");
        try {
            return AudioCodecType.valueOf(mController.getAudioCodec());
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AudioCodecType.OTHER_CODEC;
    }

    /**
     * Answered by the local engine, without IPC. It returns OTHER_CODEC before initializeVideo.
     */
    public VideoCodecType getVideoCodec() {
		trace("getVideoCodec");
        return mVideoController == null ? 
				VideoCodecType.OTHER_CODEC :
				mVideoController.getCodec();
    }

    /**
     * Local engine value. It returns OTHER_RESOLUTION before initializeVideo.
     */
    public VideoResolution getVideoResolution() {
		trace("getVideoResolution");
        return mVideoController == null ? 
				VideoResolution.OTHER_RESOLUTION :
				mVideoController.getResolution();
    }

    /**
     * Get the video bitrate setting.
     *
     * @return The bitrate setting.
     */
    public int getBitrateNum() {
		// The handler's IdPrepareVideo passes this value to setBitrate. A failed read gives -1,
		// which the engine then receives.
		trace("getBitrateNum");
        try {
            return mController.getBitrateNum();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Read by IdPrepareVideo for setFrameRate. The fallback is -1.
     */
    public int getFrameRateNum() {
		trace("getFrameRateNum");
        try {
            return mController.getFrameRateNum();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Read by IdPrepareVideo and matched against the labels in setupResolution. The fallback ""
     * matches none of them.
     */
    public String getResolutionNum() {
		trace("getResolutionNum");
        try {
            return mController.getResolutionNum();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * ビデオパラメータを設定する。 解像度は常に VGA が使われる。
     */
    public Result setVideoSetting(String resolution,int bitrateNum, int frameRateNum) {
        // Without a VideoController, the null dereference is caught and INVALID_STATE is returned.
        // Otherwise the engine's own result comes back.
        try {
            // The profile level comes from the engine's current configuration, not from any
            // argument.
            int levelId = mVideoController.getProfileLevelId();
            // The resolution argument is not read: VGA is always passed to the engine.
            VideoResolution res = VideoResolution.VGA;

            return mVideoController.setupVideoParameters(res, levelId, bitrateNum, frameRateNum);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }


    /*
     * setBitrate, setFrameRate, setupResolution はビデオエンジンへ直接設定する。
     */
    public Result setBitrate(int bitrate) {
        // Sets the engine directly; setBitrateNum stores the service setting instead. Any
        // RuntimeException, including a missing VideoController, runs reconnectService, posts its
        // result as onError, and returns INVALID_STATE.
        try {
            return mVideoController.setupBitrate(bitrate);
        } catch (RuntimeException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }

    /**
     * Same handling as setBitrate, for the engine's frame rate.
     */
    public Result setFrameRate(int framerate) {
        try {
            return mVideoController.setupFrameRate(framerate);
        } catch (RuntimeException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }

    /**
     * Package-private; used by IdPrepareVideo with the service's resolution label. Only the four
     * exact labels are recognized. For example, "VGA[640x480]" selects VideoResolution.VGA, while
     * "vga", "" or null return PROGRAM_ERROR without touching the engine.
     */
    Result setupResolution(String resolution) {
        try {
            Result retResult = Result.PROGRAM_ERROR;

            // A null label skips the switch, which would otherwise throw on null.
            if (resolution != null) {
                switch (resolution) {
                    case "QVGA[320x240]":
                        trace("setupResolution - " + resolution);
                        return mVideoController.setupResolution(VideoResolution.QVGA);

                    case "VGA[640x480]":
                        trace("setupResolution - " + resolution);
                        return mVideoController.setupResolution(VideoResolution.VGA);

                    case "CIF[352x288]":
                        trace("setupResolution - " + resolution);
                        return mVideoController.setupResolution(VideoResolution.CIF);

                    case "QCIF[176x144]":
                        trace("setupResolution - " + resolution);
                        return mVideoController.setupResolution(VideoResolution.QCIF);

                    // Unknown labels are traced and return PROGRAM_ERROR. IdPrepareVideo then only
                    // logs the failure.
                    default:
                        trace("setupResolution error - " + resolution);
                        return retResult;
                }
            }
            return retResult;
        } catch (RuntimeException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }


    /**
     * The handler calls this with 1 when a call goes on hold and with 0 when it connects. The
     * engine's int result is mapped through Result.valueOf, and any exception, such as a missing
     * VideoController, returns INVALID_STATE.
     */
    public Result videoPauseSendingNetworkStream(int iPauseSending) {

		trace("videoPauseSendingNetworkStream >>");
        Result result;

        try {
            result = Result.valueOf(mVideoController.pauseSendingNetworkStream(iPauseSending));
			trace("videoPauseSendingNetworkStream <<");
        } catch (Exception e) {
			e.printStackTrace();
			trace("videoPauseSendingNetworkStream <<");
            result = Result.INVALID_STATE;
        }
		return result;
    }

    /*
     * setBitrateNum, setFrameRateNum, setResolutionNum はサービス側の設定を変更する。
     */

    public Result setBitrateNum(int bitrateNum) {
		// Stores the bitrate in the service, to be read back by getBitrateNum at the next video
		// preparation. Only RuntimeException triggers reconnectService here; a RemoteException
		// goes to the generic branch and returns INVALID_STATE.
		trace("setBitrateNum");
        try {
            return Result.valueOf(mController.setBitrateNum(bitrateNum));
        } catch (RuntimeException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }

    /**
     * Service-side frame rate setting, with the same exception handling as setBitrateNum.
     */
    public Result setFrameRateNum(int framerateNum) {
		trace("setFrameRateNum");
        try {
            return Result.valueOf(mController.setFrameRateNum(framerateNum));
        } catch (RuntimeException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }

    /**
     * Stores the label that setupResolution will match. The text must be one of its four exact
     * labels to take effect.
     */
    public Result setResolutionNum(String resolutionNum) {
		trace("setResolutionNum");
        try {
            return Result.valueOf(mController.setResolutionNum(resolutionNum));
        } catch (RuntimeException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }

    /**
     * Falls back to 0.
     */
    public int getMissedCallCount() {
		trace("getMissedCallCount");
        try {
            return mController.getMissedCallCount();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * index picks one stored missed call, and the four string arrays are passed through to the
     * service call. Returns -1 if the call fails.
     */
    public int getMissedCall(int index, String[] strDateTime, String[] strUser,
		String[] strHost, String[] strDisplayName) {
		trace("getMissedCall");
        try {
            return mController.getMissedCall(index, strDateTime,
                strUser, strHost, strDisplayName);
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Void wrapper: a reconnect outcome reaches listeners as onError.
     */
    public void clearMissedCall() {
		trace("clearMissedCall");
        try {
            mController.clearMissedCall();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to false.
     */
    public boolean isAudioRecording() {
		trace("isAudioRecording");
        try {
            return mController.isAudioRecording();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to false.
     */
    public boolean isAudioFilePlaying() {
		trace("isAudioFilePlaying");
        try {
            return mController.isAudioFilePlaying();
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Mic状態（ミュートか非ミュートか）を取得する
     * 
     * @return (true:ミュート false:非ミュート)
     */
    public boolean isAudioMute()
    {
		// Falls back to false, i.e. "not muted", when the service cannot be asked.
		trace("isAudioMute");
    	try {
    		return mController.isAudioMute();
    	} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
        }
    	return false;
    }
    
    /**
     * RingTone状態（ミュートか非ミュートか）を取得する
     * 
     * @return (true:ミュート false:非ミュート)
     */
    public boolean isRingToneMute()
    {
		// Falls back to false.
		trace("isRingToneMute");
    	try {
    		return mController.isRingToneMute();
    	} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
        }
    	return false;
    }
    
    /**
     * Check if Echo Canceller is available or not
     * 
     * @return (true:エコーキャンセラが使用可能 false:エコーキャンセラが使用不可)
     */
    public boolean isEchoCancellerAvailable()
    {
		// Falls back to false.
		trace("isEchoCancellerAvailable");
    	try {
    		return mController.isEchoCancellerAvailable();
    	} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
        }
    	return false;
    }
    
    /**
     * Check if Ignorable Register Failure or not
     * 
     * @return (true:無視できるレジスタ失敗 false:それ以外)
     */
    public boolean isIgnorableRegisterFailure()
    {
		// Falls back to false.
		trace("isIgnorableRegisterFailure");
    	try {
    		return mController.isIgnorableRegisterFailure();
    	} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
        }
    	return false;
    }
    
    /**
     * ringTone
     * 
     * @return 着信音のパス
     */
    public String getRingTonePath()
    {
		// Falls back to "".
		trace("getRingTonePath");
    	try {
    		return mController.getRingTonePath();
    	} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
        }
    	return "";
    }
    
    /**
     * Current Speaker
     * 
     * @return 現在の出力デバイス
     */
    public AudioOutputDevice getCurrentSpeakerDevice()
    {
		// Falls back to OTHER_SPEAKER.
		trace("getCurrentSpeakerDevice");
    	try {
    		return AudioOutputDevice.valueOf(mController.getCurrentSpeakerDevice());
    	} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
        }
    	return AudioOutputDevice.OTHER_SPEAKER;
    }
    
    /**
     * Current Mic
     * 
     * @return 現在の入力デバイス
     */
    public AudioInputDevice getCurrentMicDevice()
    {
		// Falls back to OTHER_MIC.
		trace("getCurrentMicDevice");
    	try {
    		return AudioInputDevice.valueOf(mController.getCurrentMicDevice());
    	} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
        }
    	return AudioInputDevice.OTHER_MIC;
    }
    
    
    /**
     * Every exception, RemoteException included, is only printed. No reconnect takes place, and
     * the method returns the initial value -3.
     */
    public int sendReInvite()
    {
    	int ret = -3;
    	
        try {
        	ret = mController.sendReInvite();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
    /**
     * Clears queued DTMF first, so digits queued before the hold are not sent during it. The media
     * type is encoded as 1 or 3, or -1 for anything else, and the service's int result is
     * converted with getErrorCode instead of Result.valueOf. A RemoteException posts the reconnect
     * result and returns INVALID_STATE.
     */
    public Result startHold() {
		trace("startHold >>");
        Result result = Result.SUCCESSFUL;
		
		try {
            // Null only if no DTMF thread exists. The thread created in the constructor or
            // reconnectService normally exists.
            if (looperThread != null) {
				trace("Clear DTMF Buffer");
                looperThread.clearQueue();
            }

            int mediaType = -1;

            // Each getCurrentMediaType call is a separate IPC. This first result is discarded, and
            // the comparisons below ask again, up to twice.
            getCurrentMediaType();

            // 1: audio, 3: audio + video
            if (getCurrentMediaType() == MediaType.AUDIO.ordinal())
                mediaType = 1;
            else if (getCurrentMediaType() == MediaType.VIDEO_AUDIO.ordinal())
                mediaType = 3;

            // The second argument is 1 here and 0 in stopHold.
            result = Supree.getErrorCode(
                mController.startHold(mediaType, 1));

			trace("result = " + result);
			trace("startHold <<");

            return result;

		} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}

		trace("startHold <<");
        return Result.INVALID_STATE;
	}
	/**
	 * Mirror of startHold, without clearing the DTMF queue. The media type is encoded the same
	 * way.
	 */
	public Result stopHold() {
        Result result = Result.SUCCESSFUL;

		try {
            int mediaType = -1;

            // 1: audio, 3: audio + video
            if (getCurrentMediaType() == MediaType.AUDIO.ordinal())
                mediaType = 1;
            else if (getCurrentMediaType() == MediaType.VIDEO_AUDIO.ordinal())
                mediaType = 3;

            // Converted with the same getErrorCode mapping as startHold, not with Result.valueOf.
            result = Supree.getErrorCode(
                mController.stopHold(mediaType, 0));

            return result;
		} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}

        return Result.INVALID_STATE;
	}

    /**
     * Returns the service's raw int, which startHold and stopHold compare with enum ordinals. Any
     * failure returns OTHER_MEDIA's ordinal, without reconnecting.
     */
    public int getCurrentMediaType() {
        int mediaType = 0;
        try {
            mediaType = mController.getCurrentMediaType();
        } catch (Exception e) {
            e.printStackTrace();
            // The ordinal is returned, to match how callers compare the value.
            return MediaType.OTHER_MEDIA.ordinal();
        }

        return mediaType;
	}

    /**
     * Raw int from the service, with the same fallback as getCurrentMediaType.
     */
    public int getSetupMediaType() {
        int mediaType = 0;
        try {
            mediaType = mController.getSetupMediaType();
        } catch (Exception e) {
            e.printStackTrace();
            return MediaType.OTHER_MEDIA.ordinal();
        }

        return mediaType;
	}

    /**
     * Raw direction text from the service. Any failure returns "" without reconnecting.
     */
    public String getCurrentMediaDirection() {
        String strDir = "";
        try {
            strDir = mController.getCurrentMediaDirection();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strDir;
	}

    /**
     * Returns INVALID_STATE if the service cannot be asked.
     */
    public Result accept() {

        try {
            Result result = Result.valueOf(mController.accept());
            return result;
        } catch (RemoteException e) {
            e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result.INVALID_STATE;
    }

    /**
     * Same handling as accept.
     */
    public Result reject() {

        try {
            Result result = Result.valueOf(mController.reject());
            return result;
        } catch (RemoteException e) {
            e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result.INVALID_STATE;
    }

    /**
     * The number is passed unchanged. Returns INVALID_STATE on failure.
     */
    public Result transferBlind(String num) {
        try {
            Result result = Result.valueOf(mController.transferBlind(num));
            return result;
        } catch (RemoteException e) {
            e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }

    /**
     * Clears queued DTMF before asking the service to change media. Both ints are passed
     * unchanged.
     */
    public Result changeMedia(int media_type, int media_dir) {
        try {
            // Pending digits are dropped even if the media change itself then fails.
            if (looperThread != null) {
                trace("Clear DTMF Buffer");
                looperThread.clearQueue();
            }

            Result result = Result.valueOf(mController.changeMedia(media_type, media_dir));

            return result;
        } catch (RemoteException e) {
            e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.INVALID_STATE;
    }

    /**
     * Falls back to false.
     */
    public boolean getAnsweringMode(){
		trace("getAnsweringMode");
        try {
            return mController.getAnsweringMode();
		} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * -1 signals a failed read.
     */
    public int getRingingTerm(){
		trace("getRingingTerm");
        try {
            return mController.getRingingTerm();
		} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * -1 signals a failed read.
	 */
	public int getAnsweringRecordTerm(){
		trace("getAnsweringRecordTerm");
        try {
            return mController.getAnsweringRecordTerm();
		} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Local engine value. It returns -1 before initializeVideo.
	 */
	public int getCameraId() {
		trace("getCameraId");
        if (mVideoController == null) {
            Configurations.errorTrace(Tag, "vc is null at getCameraId.");
            return -1;
        }
        return mVideoController.getCameraId();
    }

    /**
     * Returns the requested facing, not necessarily the active camera. Only when nothing was
     * requested yet does it fall back to the engine's facing and store that as the request.
     */
    public CameraDirection getCameraDirection() {
		trace("getCameraDirection");
        if (mVideoController == null) {
            Configurations.errorTrace(Tag, "vc is null at getCameraDirection.");
            return CameraDirection.UNKNOWWN_CAMERA;
        } else
        if (mRequiredCameraDirection == null) {
			trace("getCameraFacing");
            // Storing the engine's facing here makes later calls return the same value without
            // asking the engine.
            mRequiredCameraDirection = mVideoController.getCameraFacing();
        }
        return mRequiredCameraDirection;
    }

    /**
     * During a connected call, this is the engine's actual source. In every other state, it is the
     * requested source that will apply on connect. It returns CAMERA before initializeVideo.
     */
    public VideoInputDevice getVideoDevice() {
		trace("getVideoDevice");
        if (mVideoController == null) {
            Configurations.errorTrace(Tag, "vc is null at getVideoDevice.");
            return VideoInputDevice.CAMERA;
        }
        // getCallState's IDLE fallback also selects the requested source when the service is
        // unreachable.
        switch (getCallState()) {
            case CONNECTED:
                return mVideoController.getVideoSource();
            case ONHELD:
            case ONHOLD:
            case INCOMING:
            case INCOMING_EXPIRED:
            case DISCONNECTED:
            default:
                // Can be null between cleanupVideo and the next initializeVideo. In normal use a
                // controller exists and the value is set.
                return mRequiredVideoSource;
        }
    }

    /**
     * Falls back to null.
     */
    public String getVideoFilePath() {
		trace("getVideoFilePath");
        try {
            return mController.getVideoFilePath();
		} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * -1 means no resource is configured, the same sentinel initializeVideoAtConnected checks.
     */
    public int getVideoResourceId() {
		trace("getVideoResourceId");
        try {
            return mController.getVideoResourceId();
		} catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
        return -1;
    }

    /**
     * Picks the view that currently shows the local side: the engine's camera preview for CAMERA,
     * or the still-image view for IMAGE_FILE. Any other source gives null.
     */
    public SurfaceView getCurrentLocalPreview() {
		trace("getCurrentLocalPreview");
        if (mVideoController == null) {
            Configurations.errorTrace(Tag,
                "vc is null at getCurrentLocalPreview.");
            return null;
        }
        SurfaceView view = null;
        // getVideoDevice decides between the actual source in a connected call and the requested
        // source otherwise.
        switch (getVideoDevice()) {
            case CAMERA:
                view = mVideoController.getLocalPreview();
                break;
            case IMAGE_FILE:
                view = mLocalImageView;
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Local engine value. It returns null before initializeVideo.
     */
    public SurfaceView getCurrentRemoteView() {
		trace("getCurrentRemoteView");
        if (mVideoController == null) {
            Configurations.errorTrace(Tag,
                "vc is null at getCurrentRemoteView.");
            return null;
        }
        return mVideoController.getRemoteView();
    }


    /**
     * Falls back to false.
     */
    public boolean useSettingMobileNetwork() {
		trace("isMobileNetworkAvailable");
		try {
			return mController.useSettingMobileNetwork();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Falls back to false.
     */
    public boolean isSipLogCollectOn() {
		trace("isSipLogCollectOn");
		try {
			return mController.isSipLogCollectOn();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Same service flag that IdStartVideo passes to the bandwidth calculation. It falls back to
     * false.
     */
    public boolean isNgnGateway() {
		trace("isVibratingAvailable");
		try {
			return mController.isNgn();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fixed at 32. The value does not depend on the service.
	 */
	public int getMaxTelephoneNumberDigits() {
		return MaxTelephoneNumberDigits;
	}

	/**
	 * onServiceConnected calls this with false on every connection, so a true value set earlier is
	 * reset on reconnect.
	 */
	public CallConstants.Result setNgn(boolean available) {
		trace("setNgn");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController.setNgn(available));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Stores the URL in the service. The URL is passed unchanged, null included.
	 */
	public CallConstants.Result setPushServerURL(String url) {
		trace("setPushServerURL");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController.setPushServerURL(url));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same flow as setPushServerURL.
	 */
	public CallConstants.Result setAuthenticationServerURL(String url) {
		trace("setAuthenticationServerURL");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setAuthenticationServerURL(url));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The URL is written to the trace log and then passed unchanged.
	 */
	public CallConstants.Result setPrivatePolicyServerURL( String url) {
		trace("setPrivatePolicyServerURL url=" + url);
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController .setPrivatePolicyServerURL(url));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Falls back to "".
	 */
	public String getPrivatePolicyServerUrl() {
		trace("getPrivatePolicyServerUrl");
		try {
			return mController.getPrivatePolicyServerUrl();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * The time string is passed unchanged and written to the trace log.
	 */
	public CallConstants.Result setPrivatePolicyAcceptedTime( String acceptedTime) {
		trace("setPrivatePolicyAcceptedTime acceptedTime=" + acceptedTime);
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController .setPrivatePolicyAcceptedTime(acceptedTime));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Falls back to "".
	 */
	public String getPrivatePolicyAcceptedTime() {
		trace("getPrivatePolicyAcceptedTime");
		try {
			return mController.getPrivatePolicyAcceptedTime();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Passes the version string unchanged.
	 */
	public CallConstants.Result setAppVersion( String version) {
		trace("setAppVersion version=" + version);
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController .setAppVersion(version));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Falls back to "".
	 */
	public String getAppVersion() {
		trace("getAppVersion");
		try {
			return mController.getAppVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Stores the flag in the service. The flag is read back by isPrivatePolicyAcceptedValueSent.
	 */
	public Result setIsPrivatePolicyAcceptedValueSent( boolean isSent) {
		trace("setIsPrivatePolicyAcceptedValueSent isSent=" + isSent);
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController .setIsPrivatePolicyAcceptedValueSent(isSent));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Falls back to false.
	 */
	public boolean isPrivatePolicyAcceptedValueSent() {
		trace("isPrivatePolicyAcceptedValueSent");
		try {
			return mController .isPrivatePolicyAcceptedValueSent();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Stores the flag that useSettingMobileNetwork reads back.
	 */
	public CallConstants.Result setUseSettingMobileNetwork( boolean available) {
		trace("setUseSettingMobileNetwork " + available);
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setUseSettingMobileNetwork(available));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * The flag is read back by isSipLogCollectOn.
     */
    public CallConstants.Result setSipLogCollect(
		boolean on) {
		trace("setSipLogCollect");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController.setSipLogCollect(on));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * null is sent as "", so the service never receives null from this setter. The same applies to
	 * the other string setters that use this pattern.
	 */
	public CallConstants.Result setNgnExtensionNumber(
		String extensionNumber) {
		trace("setNgnExtensionNumber");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = extensionNumber == null ? "" : extensionNumber;
			result = Result.valueOf(mController
				.setNgnExtensionNumber(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null host becomes "".
	 */
	public CallConstants.Result setSipServer(String hostName) {
		trace("setSipServer");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = hostName == null ? "" : hostName;
			result = Result.valueOf(mController.setSipServer(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null host becomes "". The value is read back by getSipServer2.
	 */
	public CallConstants.Result setSipServer2(String hostName) {
		trace("setSipServer2");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = hostName == null ? "" : hostName;
			result = Result.valueOf(mController.setSipServer2(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null domain becomes "".
	 */
	public CallConstants.Result setSipServiceDomain(
		String hostName) {
		trace("setSipServiceDomain");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = hostName == null ? "" : hostName;
			result = Result.valueOf(mController.setSipServiceDomain(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null value becomes "". getConnectivityType reads it back.
	 */
	public CallConstants.Result setLastConnectivityType(
		String connectivityType) {
		trace("setSipServer2");
		Result result = Result.PROGRAM_ERROR;
		try {
			String s = connectivityType == null ? "" : connectivityType;
			result = Result.valueOf(mController
				.setLastConnectivityType(s));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * メジャーバージョンの指定.
	 * @param majorVersion
	 * 文字列が null の場合は空の文字列が渡される
	 * @return 設定処理の実行結果。
	 *
	 * @see	CallConstants.Result
	 */
	public CallConstants.Result setMajorVersion(String majorVersion)
	{
		// Initialized to INVALID_PARAM rather than PROGRAM_ERROR, so a non-Remote exception is
		// reported as INVALID_PARAM.
		trace("setMajorVersion");
		Result	result = Result.INVALID_PARAM;
		try {
			String s = majorVersion  == null ? "" : majorVersion ;
			result = Result.valueOf(mController.setMajorVersion(s)) ;
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result ;
	}

	/**
	 * マイナーバージョンの指定.
	 * @param minorVersion
	 * 文字列が null の場合は空の文字列が渡される
	 * @return 設定処理の実行結果。
	 *
	 * @see	CallConstants.Result
	 */
	public CallConstants.Result setMinorVersion(String minorVersion)
	{
		// Same flow as setMajorVersion. A null version becomes "".
		trace("setMajorVersion");
		Result	result = Result.INVALID_PARAM;
		try {
			String s = minorVersion  == null ? "" : minorVersion ;
			result = Result.valueOf(mController.setMinorVersion(s)) ;
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result ;
	}

	/**
	 * Falls back to "".
	 */
	public String getSipServer2() {
		trace("getSipServer2");
		try {
			return mController.getSipServer2();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Falls back to "".
	 */
	public String getSipServiceDomain() {
		trace("getSipServiceDomain");
		try {
			return mController.getSipServiceDomain();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The enum is sent as its int value. A null argument throws inside the try and returns
	 * PROGRAM_ERROR.
	 */
	public CallConstants.Result setServiceType(
		GenericSipServiceType serviceType) {
		trace("setServiceType");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setServiceType(serviceType.toValue()));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same flow as setServiceType.
	 */
	public CallConstants.Result setUriScheme(
		UriScheme uriScheme) {
		trace("setUriScheme");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setUriScheme(uriScheme.toValue()));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null name becomes "". The name is also written to the trace log.
	 */
	public CallConstants.Result setTlsCertFileName(
		String tlsCertFileName) {
		trace("setTlsCertFileName(" + tlsCertFileName + ")");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = tlsCertFileName == null ? "" : tlsCertFileName;
			result = Result.valueOf(mController.setTlsCertFileName(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null value becomes "". The trace line carries only the method name.
	 */
	public CallConstants.Result setTlsCertPass(String tlsCertPass) {
		trace("setTlsCertPass");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = tlsCertPass == null ? "" : tlsCertPass;
			result = Result.valueOf(mController.setTlsCertPass(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The enum is sent as its int value, and its name is traced. Tracing a null argument prints
	 * "null", and the conversion then fails into PROGRAM_ERROR.
	 */
	public CallConstants.Result setTlsCertFormatType(
		CertFormatType tlsCertFormatType) {
		trace("setTlsCertFormatType(" + tlsCertFormatType + ")");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setTlsCertFormatType(tlsCertFormatType.toValue()));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * getter pair: isAudioCodecG722Enabled.
	 */
	public CallConstants.Result enableAudioCodecG722(
		boolean isAudioCodecG722Enabled) {
		trace("setIsCheckedG722");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.enableAudioCodecG722(isAudioCodecG722Enabled));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * getter pair: isAudioCodecG729Enabled.
	 */
	public CallConstants.Result enableAudioCodecG729(
		boolean isAudioCodecG729Enabled) {
		trace("setIsCheckedG729");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.enableAudioCodecG729(isAudioCodecG729Enabled));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The setting type int is passed unchanged.
	 */
	public CallConstants.Result updateDtmf(
		int settingType) {
		trace("updateDtmf");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController.updateDtmf(settingType));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends the DTMF type and both codec flags in a single service call.
	 */
	public CallConstants.Result updateAudioSetting(
		int settingType, boolean isAudioCodecG722Enabled,
		boolean isAudioCodecG729Enabled) {
		trace("updateAudioSetting");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.updateAudioSetting(settingType, isAudioCodecG722Enabled,
					isAudioCodecG729Enabled));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Passes the flag unchanged.
	 */
	public CallConstants.Result setUseVideoCall(boolean videoCall) {
		trace("setVideoCall");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController.setUseVideoCall(videoCall));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * toString in the trace runs before the try block, so a null argument throws to the caller
     * instead of returning PROGRAM_ERROR.
     */
    public CallConstants.Result setMediaTransport(
		MediaTransport transportType) {
		trace("setMediaTransport(" + transportType.toString() + ")");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setMediaTransport(transportType.toValue()));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
    
    /**
     * As in setMediaTransport, a null argument throws from the trace line before the try.
     */
    public CallConstants.Result setMediaCrypto(
		MediaCrypto mediaCrypto) {
		trace("setMediaCrypto(" + mediaCrypto.toString() + ")");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setMediaCrypto(mediaCrypto.toValue()));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null number becomes "".
	 */
	public CallConstants.Result setSipNumber(
		String number) {
		trace("setSipNumber");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = number == null ? "" : number;
			result = Result.valueOf(mController.setSipNumber(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null domain becomes "".
	 */
	public CallConstants.Result setSipDomain(
		String domain) {
		trace("setSipDomain");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = domain == null ? "" : domain;
			result = Result.valueOf(mController.setSipDomain(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null user becomes "".
	 */
	public CallConstants.Result setSipUser(
		String user) {
		trace("setSipUser");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = user == null ? "" : user;
			result = Result.valueOf(mController.setSipUser(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null password becomes "" before it is sent.
	 */
	public CallConstants.Result setSipPassword(
		String password) {
		trace("setSipPassword");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = password == null ? "" : password;
			result = Result.valueOf(mController.setSipPassword(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Ports are checked locally against the Capabilities bounds before any IPC. Example: a port
	 * below getMinPortNumber returns the local-port error without contacting the service.
	 */
	public CallConstants.Result setSipLocalPort(
		int localPort) {
		trace("setSipLocalPort");
		Result result = Result.PROGRAM_ERROR;
		// Both bounds are inclusive: the minimum and maximum themselves are accepted.
		if (localPort < Capabilities.getMinPortNumber()
			|| Capabilities.getMaxPortNumber() < localPort) {
			result = Result.SUPREE_INVALID_LOCAL_PORT;
			return result;
		}
		try {
			result = Result.valueOf(mController.setSipLocalPort(localPort));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same inclusive range check, with the SIP-server-port error code.
	 */
	public CallConstants.Result setSipServerPort(
		int serverPort) {
		trace("setSipServerPort");
		Result result = Result.PROGRAM_ERROR;
		if (serverPort < Capabilities.getMinPortNumber()
			|| Capabilities.getMaxPortNumber() < serverPort) {
			result = Result.SUPREE_INVALID_SIP_SERVER_PORT;
			return result;
		}
		try {
			result = Result.valueOf(mController
				.setSipServerPort(serverPort));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same check and error code as setSipServerPort, for the second server.
	 */
	public CallConstants.Result setSipServerPort2(
		int serverPort) {
		trace("setSipServerPort2");
		Result result = Result.PROGRAM_ERROR;
		if (serverPort < Capabilities.getMinPortNumber()
			|| Capabilities.getMaxPortNumber() < serverPort) {
			result = Result.SUPREE_INVALID_SIP_SERVER_PORT;
			return result;
		}
		try {
			result = Result.valueOf(mController
				.setSipServerPort2(serverPort));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * -1 signals a failed read.
	 */
	public int getSipServerPort2() {
		trace("getSipServerPort2");
		try {
			return mController.getSipServerPort2();
		} catch (RemoteException e) {
			e.printStackTrace();
			mCallListener.postError(reconnectService());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The timer value is passed without a local range check.
	 */
	public CallConstants.Result setSipRegisterExpireTimer(
		int registerExpireTimer) {
		trace("setSipRegisterExpireTimer");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setSipRegisterExpireTimer(registerExpireTimer));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null path becomes "".
	 */
	public CallConstants.Result setRingTonePath(String ringTonePath) {
		trace("setRingTonePath");
		Result result = Result.PROGRAM_ERROR;
		try {
			String arg = ringTonePath == null ? "" : ringTonePath;
			result = Result.valueOf(mController.setRingTonePath(arg));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The flag is read back by isEchoCancellerAvailable.
	 */
	public CallConstants.Result setEchoCancellerAvailable(
		boolean available) {
		trace("setEchoCancellerAvailable");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController.setEchoCancellerAvailable(available));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * The service's return value is not read; SUCCESSFUL means only that the call did not throw. A
     * null type fails in toValue and returns PROGRAM_ERROR.
     */
    public CallConstants.Result setEchoCancellerType(EchoCancellerType type) {
		trace("setEchoCancellerParameter");
        Result result = Result.PROGRAM_ERROR;
        try {
            // Any code returned by the service is dropped.
            mController.setEchoCancellerType(type.toValue());
            result = Result.SUCCESSFUL;
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result ;
	}

    /**
     * Forwards the int unchanged. Every failure is only printed, with no reconnect and no onError.
     */
    public void onSessionIdle( int result ) {

        try {
			trace("onSessionIdle");
            mController.onSessionIdle( result ) ;
        } catch (RemoteException e) {
			e.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
        }
	}

    /**
     * Falls back to OTHER. The reconnect outcome is discarded rather than posted to listeners.
     */
    public EchoCancellerType getEchoCancellerType() {
		trace("getEchoCancellerType");

        try {
            return EchoCancellerType.valueOf(mController.getEchoCancellerType()) ;
        } catch (RemoteException e) {
			e.printStackTrace();
            // Unlike most getters, the reconnect result is not sent to listeners.
            reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return EchoCancellerType.OTHER;
	}

    /**
     * As with setEchoCancellerType, success means only that the IPC did not throw.
     */
    public CallConstants.Result setEchoCancellerLevel(int level) {
		trace("setEchoCancellerLevel");
        Result result = Result.PROGRAM_ERROR;
        try {
            mController.setEchoCancellerLevel(level);
            result = Result.SUCCESSFUL;
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
	}

    /**
     * -1 signals a failed read. A reconnect outcome is dropped here.
     */
    public int getEchoCancellerLevel() {
		trace("getEchoCancellerLevel");

        try {
            return mController.getEchoCancellerLevel() ;
        } catch (RemoteException e) {
			e.printStackTrace();
            reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
        return -1 ;
	}

	/**
	 * Passes the flag unchanged. getAnsweringMode reads it back.
	 */
	public CallConstants.Result setAnsweringMode(
		boolean answeringMode) {
		trace("setAnsweringMode");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setAnsweringMode(answeringMode));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Passes the term unchanged. getRingingTerm reads it back.
	 */
	public CallConstants.Result setRingingTerm(int ringingTerm) {
		trace("setRingingTerm");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController.setRingingTerm(ringingTerm));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Passes the term unchanged. getAnsweringRecordTerm reads it back.
	 */
	public CallConstants.Result setAnsweringRecordTerm(
		int answeringRecordTerm) {
		trace("setAnsweringRecordTerm");
		Result result = Result.PROGRAM_ERROR;
		try {
			result = Result.valueOf(mController
				.setAnsweringRecordTerm(answeringRecordTerm));
		} catch (RemoteException e) {
			e.printStackTrace();
			result = reconnectService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * カメラの代わりに送信する画像をファイルパスで指定する。
     *
     * @param path
     *          enable : 利用可能な画像ファイルパス
     *          null   : デフォルト画像のリソースIDが使用される。
     *
     */
    public CallConstants.Result setVideoFilePath(String path) {
		// With a VideoController, decodes the image for the local still-image view, hands the path
		// to the engine, and then records it in the service with resource id -1. An unreadable
		// file throws a RuntimeException, which initializeVideoAtConnected turns into the default
		// image; other callers receive the exception. Without a controller, the image steps are
		// skipped, but the service is still updated.
		trace("setVideoFilePath >>");
        // Without a controller, the path, null included, goes straight to the service.
        if (mVideoController == null) {
            Configurations.errorTrace(Tag, "vc is null at setVideoFilePath.");
        } else {
            // A null path means "use the default image", which also records that resource id in
            // the service.
            if (path == null) {
                return setVideoResourceId(DefaultImageResId);
            }
            // The decode width limit is MaxVideoHeight (480) and the height limit MaxVideoWidth
            // (640). The sampling below uses these values.
            final int MaxWidth = MaxVideoHeight;
            final int MaxHeight = MaxVideoWidth;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass decodes only the dimensions, so a large file is never fully loaded
            // just to measure it.
            opts.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeFile(path, opts);
            // Example: a 1920x1080 file gives rw = 1920/480 = 4.0 and rh = 1080/640 = 1.6875.
            float rw = (float) opts.outWidth / (float) MaxWidth;
            float rh = (float) opts.outHeight / (float) MaxHeight;
            // Truncation of the larger ratio. The example gives 4, which decodes to 480x270. An
            // image within both limits gives 0, which BitmapFactory treats as full size.
            int ratio = (int) Math.max(rw, rh);
            opts.inJustDecodeBounds = false;
            // Power-of-two ratios such as 1, 2 or 4 shrink both dimensions by that factor.
            opts.inSampleSize = ratio;
            bm = BitmapFactory.decodeFile(path, opts);
            // A file that cannot be decoded leaves bm null, and the image is not applied anywhere.
            if (bm == null) {
                throw new RuntimeException("");
            }
			// The decoded bitmap becomes the background of the still-image view that
			// IdChangePreview shows in place of the camera preview.
			mLocalImageView.setBackgroundDrawable(new BitmapDrawable(bm));
            // An engine failure is returned before the service is told, so the service keeps its
            // previous source.
            Result result = mVideoController.setVideoImage(path);
            if (result != Result.SUCCESSFUL) {
				trace("setVideoFilePath <<");
                return result;
            }
        }
        // Reached after a successful engine update, or directly when no controller exists.
        Result result = Result.PROGRAM_ERROR;
        try {
            // -1 as the resource id means the path is the active source. setVideoResourceId sends
            // the opposite pair.
            result = Result.valueOf(mController.setVideoSource(path, -1));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
		trace("setVideoFilePath <<");
        return result;
    }

    /**
     * カメラの代わりに送信する画像をリソースIDで指定する。
     * 
     * @param resId
     *          0 以上のリソースID。 負の値は IllegalArgumentException。
     */
    public CallConstants.Result setVideoResourceId(int resId) {
		// Resource counterpart of setVideoFilePath, with the same decode-and-sample steps.
		// Negative ids throw IllegalArgumentException, matching the -1 sentinel used for "no
		// resource". A resource that cannot be decoded throws a RuntimeException, as a bad file
		// path does.
		trace("setVideoResourceId >>");
		// The check runs before the controller check, so even an unbound, video-less controller
		// rejects negative ids.
		if (resId < 0) {
			throw new IllegalArgumentException("");
		}
        if (mVideoController == null) {
            Configurations.errorTrace(Tag, "vc is null at setVideoFilePath.");
        } else {
            final int MaxWidth = MaxVideoHeight;
            final int MaxHeight = MaxVideoWidth;

            // Resources come from the application context, so the id is looked up in the
            // application's own package.
            Context ctx = mContext.getApplicationContext();
            final Resources res = ctx.getResources();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The first pass reads only the bounds. For example, a 960x1280 image gives rw = 2.0
            // and rh = 2.0, so the second pass decodes 480x640.
            Bitmap bm = BitmapFactory.decodeResource(res, resId, opts);
            float rw = (float) opts.outWidth / (float) MaxWidth;
            float rh = (float) opts.outHeight / (float) MaxHeight;
            // Same truncation as the file path variant, so an image within the limits is decoded
            // at full size.
            int ratio = (int) Math.max(rw, rh);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = ratio;
            bm = BitmapFactory.decodeResource(res, resId, opts);
            if (bm == null) {
                throw new RuntimeException("");
            }
			mLocalImageView.setBackgroundDrawable(new BitmapDrawable(bm));
            // The engine receives the id itself, not the decoded bitmap.
            Result result = mVideoController.setVideoImage(resId);
            if (result != Result.SUCCESSFUL) {
				trace("setVideoFilePath <<");
                return result;
            }
        }
        Result result = Result.PROGRAM_ERROR;
        try {
            // A null path with the id tells the service that the resource is the active source.
            result = Result.valueOf(mController.setVideoSource(null, resId));
        } catch (RemoteException e) {
			e.printStackTrace();
            result = reconnectService();
        } catch (Exception e) {
			e.printStackTrace();
        }
		trace("setVideoResourceId <<");
        return result;
    }

    /**
     * HandlerCallback method passed to the DTMF thread. It reads the character stored by sendDtmf
     * under the same Bundle key and writes it to the trace log.
     */
    @Override
    public void handleMessage(Bundle data) {
		trace("DTMF handleMessage"
            + String.format("%s\n", data.get("handlerMsgBundle")));
    }

    /**
     * Set Device Token
     *
     * @param token Device token.
     */
    public void setDeviceToken(String token) {
        // All failures, including a null proxy, are dropped silently, with no trace.
        try {
            mController.setDeviceToken(token);
        } catch (Exception e) {
        }
    }

    /**
     * Set Push Notify On-Off
     *
     * @param bOnOff
     *            On-Off.
     */
    public void setPushNotifyOnOff(boolean bOnOff) {
		// Sends the setting to the service when connected. If there is no proxy or the call fails,
		// the value is written to local settings as 1 or 0 instead, so it is not lost.
		trace("setPushNotifyOnOff >> bOnOff=" + bOnOff);
		boolean isSuccessed = false;
		if (mController != null) {
			try {
				mController.setPushNotifyOnOff(bOnOff);
				isSuccessed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The local setting is written only on failure. A successful call leaves the local value
		// as it was.
		if (!isSuccessed) {
			trace("setPushNotifyOnOff: not success -> force save");
			Configurations.updateSettingInfo(mContext, "PushNotifyOnOff", bOnOff
				? 1 : 0);
		}
		trace("setPushNotifyOnOff <<");
    }

	/**
	 * Writes 1 under "StartAppByPushIncoming" in local settings only. The service is not called.
	 */
	public void notifyStartAppByPushIncoming() {
		trace("notifyStartAppByPushIncoming");
		Configurations.updateSettingInfo(mContext, "StartAppByPushIncoming", 1);
    }
    /**
     * Notify whether the app is in foreground.
     */
    public void notifyAppInForeground(boolean isForeground) {
		// Always writes 1 or 0 under "AppInForeground" locally. The service is told only while
		// connected, and its failures are printed without reconnecting.
		trace("notifyAppInForeground >> isForeground=" + isForeground);
		Configurations.updateSettingInfo(
			mContext, "AppInForeground", isForeground ? 1 : 0);
        // The local setting is already written, whatever happens to the IPC.
        try {
			if (mController != null)
				mController.notifyAppInForeground(isForeground);
        } catch (Exception e) {
			e.printStackTrace();
        }
		trace("notifyAppInForeground <<");
    }

    /**
     * Notify Push URL
     * @param PushURL PUSH URL
    */
    public void setPushURL(final String PushURL) {
        // All failures are dropped silently.
        try {
            mController.setPushURL(PushURL);
        } catch (final Exception e) {
        }
    }

    /**
     * Notify Auth URL
     * @param AuthURL AUTH URL
    */
    public void setAuthURL(final String AuthURL) {
        // All failures are dropped silently.
        try {
            mController.setAuthURL(AuthURL);
        } catch (final Exception e) {
        }
    }

    /**
     * All failures are dropped silently after the trace.
     */
    public void refreshService() {
		trace("refreshService");
		try {
			mController.refreshService();
		} catch (Exception e) {
		}
	}

    /**
     * All failures are dropped silently after the trace.
     */
    public void refreshServiceWhenPushIncoming() {
		trace("refreshServiceWhenPushIncoming");
		try {
			mController.refreshServiceWhenPushIncoming();
		} catch (Exception e) {
		}
	}

    /**
     * Always stores the orientation in the engine. Frames are rotated only while the engine's
     * source is the camera. Any exception, such as a missing VideoController, is dropped.
     */
    public void changeVideotoVertical(int orientation) {
        try {
            mVideoController.setVideoOrientation(orientation);
            // A still-image source keeps the stored orientation without a rotation call.
            if ( mVideoController.getVideoEngineCurrentSource() == VideoEngineSource.SOURCE_CAMERA) {
                mVideoController.changeVideotoVertical(orientation);
            }
        } catch (Exception e) {
        }
    }

    /**
     * -1 signals a failed call.
     */
    public int setAuthServerMessage(final String message) {
		trace("setAuthServerMessage");
        try {
            return mController.setAuthServerMessage(message);
        } catch (RemoteException e) {
			e.printStackTrace();
            mCallListener.postError(reconnectService());
        } catch (Exception e) {
			e.printStackTrace();
        }
		return -1;
    }

	/**
	 * Completion callback for cleanup. When the controller was bound, it runs on cleanup's worker
	 * thread, after all fields have been cleared.
	 */
	public interface OnCallControllerCleanup {
        void onCleanupFinish();
    }

    /**
     * Every failure is only printed, without reconnecting.
     */
    public void checkLicenseTimer() {
		trace("checkLicenseTimer >>");
        try {
            mController.checkLicenseTimer();
        } catch (final Exception e) {
			e.printStackTrace();
        }
		trace("checkLicenseTimer <<");
    }

    /**
     * Returns the service's delay while connected. Without a proxy, or when the call fails, it
     * returns the fixed fallback below.
     */
    public long getCheckLicenseDelay() {
		try {
			if (mController != null) {
				return mController.getCheckLicenseDelay();
			}
		} catch (final Exception e) {
		}
		// Evaluates to 3,600,000.
		return 1000 * 60 * 60;
	}

	/**
	 * false without a proxy or on any failure, with nothing printed.
	 */
	public boolean isSipServerRemote() {
		try {
			if (mController != null) {
				return mController.isSipServerRemote();
			}
		} catch (final Exception e) {
		}
		return false;
	}

	/**
	 * On failure, the exception's text is returned instead of a fixed fallback, so the caller
	 * always gets a printable string.
	 */
	public String getSupreeServiceState() {
		trace("getSupreeServiceState");
		String retStr = "";
		try {
			retStr = mController.getSupreeServiceState();
		} catch (RemoteException e) {
			e.printStackTrace();
			retStr = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			retStr = e.toString();
		}
		return retStr;
	}

	/**
	 * Reads only local settings, the value setPushNotifyOnOff writes when the service cannot take
	 * it, with false as the default.
	 */
	public boolean getPushNotifyOnOff() {
		trace("getPushNotifyOnOff");
		return (Boolean) Configurations.loadSettingInfo(mContext,
			"PushNotifyOnOff", false);
	}

	/**
	 * 登録解除処理を停止する。
	 */
	public void stopSupreeUnregister() {
		// Every failure is only printed.
		trace("stopSupreeUnregister");
		try {
			mController.stopSupreeUnregister();
		} catch (Exception e) {
			e.printStackTrace();
        }
    }

	/**
	 * 登録解除処理を開始する。
	 */
	public void startSupreeUnregister() {
		// Every failure is only printed.
		trace("startSupreeUnregister");
		try {
			mController.startSupreeUnregister();
		} catch (Exception e) {
			e.printStackTrace();
        }
    }

	/**
	 * 現在のDTMFの送信種別を返す。
	 *
	 * @return DTMF送信種別を示す値。 取得できない場合は -1
	 */
	public int getCurrentDtmfType() {
		// -1 without a proxy. A RemoteException is printed, no reconnect happens, and the method
		// still returns -1.
		int cur = -1;
		if (mController != null) {
			try {
				cur = mController.getCurrentDtmfType();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return cur;
	}

	/**
	 * MprId が設定されていない場合は true を、設定されている場合は false を返す。
	 *
	 * @return 設定されていないなら true 、設定済みなら false
	 */
	public boolean isEmptyMprId() {
		// Only RemoteException is caught, and it is treated as "set". Any other exception,
		// including a null proxy before connection, propagates to the caller.
		trace("isEmptyMprId");
		boolean empty;
		try {
			empty = mController.isEmptyMprId();
		} catch (RemoteException e) {
			e.printStackTrace();
			// RemoteException発生時は設定済みとして扱う。
			empty = false;
		}
		return empty;
	}

    /**
     * Handler に送るメッセージの種別。
     */
    private enum NotifyId {
        /**
         * Message codes for the handler. toValue is the ordinal, and both posting and dispatch use
         * this enum, so reordering constants changes the codes consistently on both sides.
         * Argument layout: arg1 carries a Result value, arg2 carries a state or device.
         */
        IdChangeCallControllerState, /* ControllerState, Result */
        IdChangeCallState, /* CallState, Result */
        IdCompletePlayAudioFile, /* Result */
        IdCompleteRecordingAudio, /* Result */

        IdCompleteAuthentication, /* LicenseState, Result */
        IdChangePreview, /* VideoInputDevice */
        IdError, /* Result */
        /**
         * The constants from here on carry no Result. The video messages carry their data in arg1,
         * arg2, obj and the Bundle.
         */
        IdMediaUnregistered,
        IdPrepareVideo,
        IdStartVideo,
        IdStopVideo;

        /**
         * Maps a message code back to its constant. Codes outside the range become IdError:
         * valueOf(1) gives IdChangeCallState, and valueOf(99) or valueOf(-1) give IdError.
         */
        public static NotifyId valueOf(int value) {
            NotifyId values[] = values();
            return (value < 0 || value >= values.length) ?
						 IdError :
						 values[value];
        }

        /**
         * Same number that valueOf(int) reverses.
         */
        public int toValue() {
            return ordinal();
        }
    }

    /*
     * Nested classes.
     */

    private class CallListener extends IPCCallListener.Stub {
        /*
         * Constants.
         */
        private static final String Tag = "CallListener(Stub)";
        /**
         * Bundle key for the IPCEncodingInfo payload of IdPrepareVideo (an array) and IdStartVideo
         * (a single item).
         */
        private static final String InfoTag = "info";
        /*
         * Members.
         */
        private final Object mListenerLock = new Object();
        /**
         * Bridge from binder threads to the Looper thread that built the controller. Every stub
         * method only posts here, so listener callbacks and all VideoController work in
         * handleMessage run on that one thread, in posting order.
         */
        private android.os.Handler mHandler;
        private List<ICallListener> mLocalListenerList;

        /*
         * Constructors.
         */
        CallListener() {
            /*
             * Initialize lists and handler.
             */
            mHandler = new ListenerHandler(this);
            // Plain list guarded by mListenerLock. Duplicates are allowed, and each copy gets its
            // own callbacks.
            mLocalListenerList = new ArrayList<ICallListener>();
        }
		
		/**
		 * Logs under the listener's fixed tag instead of the outer instance tag.
		 */
		private void trace(String message) {
			Configurations.trace(Tag, message);
		}
        /*
         * Public methods.
         */
        void addCallListener(ICallListener listener) {
			// Appends under the lock, so the handler never sees a half-updated list.
			trace("addCallListener >> listener=" + listener);
            synchronized (mListenerLock) {
                // No duplicate check: adding the same listener twice gives two callbacks per event
                // until removeCallListener has been called twice.
                mLocalListenerList.add(listener);
            }
			printListeners();
			trace("addCallListener <<");
        }
		
		/**
		 * Lists the registrations only when trace logging is enabled.
		 */
		private void printListeners() {
			if (Configurations.LogTrace) {
				trace("printListeners: listeners {");
				for(ICallListener l: mLocalListenerList) {
					trace("addCallListener: " + l);
				}
				trace("printListeners: }");
			}
		}

        /**
         * Removes one occurrence, matching by equals.
         */
        void removeCallListener(ICallListener listener) {
			trace("removeCallListener >> listener=" + listener);
            synchronized (mListenerLock) {
                // A listener that is not in the list is ignored.
                mLocalListenerList.remove(listener);
            }
			printListeners();
			trace("removeCallListener <<");
        }

        /**
         * The null check covers a list that the constructor always sets.
         */
        int getCallListeners() {
            synchronized (mListenerLock) {
                return mLocalListenerList == null ?
						 0 : mLocalListenerList.size();
            }
        }

        /**
         * Reads under the same lock that add and remove take.
         */
        ICallListener getCallListener(int index) {
            synchronized (mListenerLock) {
                return mLocalListenerList.get(index);
            }
        }

        /*
         * Private methods.
         */
        private CallConstants.Result setMediaDirection(int direction) {
			// Copy of the outer direction mapping for handler use. IdStartVideo calls it with 0,
			// i.e. send and receive. Values outside 0..3 return INVALID_PARAM.
			trace("setMediaDirection >> (direction=" + direction  + ")");
            StreamDirection dir;
            switch (direction) {
                case 0:
                    dir = StreamDirection.SFVE_STREAM_DIRECTION_INOUT;
                    break;
                case 1:
                    dir = StreamDirection.SFVE_STREAM_DIRECTION_OUT;
                    break;
                case 2:
                    dir = StreamDirection.SFVE_STREAM_DIRECTION_IN;
                    break;
                case 3:
                    dir = StreamDirection.SFVE_STREAM_DIRECTION_INACTIVE;
                    break;
                default:
					trace("setMediaDirection << Unsupported direction."
						+ " Result.INVALID_PARAM");
                    return Result.INVALID_PARAM;
            }
			trace("setMediaDirection << StreamDirection=" + dir);
            return mVideoController.setDirection(dir);
        }

        /*
         * Handler messages processing.
         */
        boolean handleMessage(android.os.Message msg) {
			// Runs on the handler's Looper thread, holding mListenerLock for the whole dispatch,
			// so listener callbacks run while the lock is held. With no listener registered, every
			// message is dropped, including the video prepare/start/stop messages, so video
			// sessions are set up only while at least one ICallListener is registered. Returns
			// true when handled. Any exception ends the dispatch with false.
			trace("handleMessage >>");
            try {
                // The lock keeps add and remove calls from other threads out while the list is
                // being walked.
                synchronized (mListenerLock) {
                    if (mLocalListenerList == null 
                            || mLocalListenerList.size() == 0) {
							trace("No listener : " + msg.what);
							trace("handleMessage <<");
                        return false;
                    }
					trace("handleMessage msg.what=" + (msg.what));
                    // Unknown codes map to IdError. That case reads arg1 as a Result.
                    switch (NotifyId.valueOf(msg.what)) {
                        /******************************************************
                         *           CallControllerStateが変化した時に通知される。
                         ******************************************************/
                        case IdChangeCallControllerState: {
							trace("handleMessage msg.what=IdChangeCallControllerState");
                            // arg1 holds the Result and arg2 the ControllerState, as posted by
                            // postChangeCallControllerState.
                            final Result result = Result.valueOf(msg.arg1);
                            // 処理が成功していれば通知先を有効にする。
                            if (result == Result.SUCCESSFUL) {
                                // A successful state change makes this client the notification
                                // target again. A RemoteException here skips the listener loop,
                                // because the outer catch returns false.
                                setActive(true);
                            }
                            // Each callback is isolated, so a RuntimeException in one listener
                            // does not stop the others.
                            for (final ICallListener listener : mLocalListenerList) {
                                try {
                                    listener.onChangeCallControllerState(
                                        ControllerState.valueOf(msg.arg2),
                                        result);
                                } catch (RuntimeException e) {
									e.printStackTrace();
                                }
                            }
                            break;
                        }

                        /******************************************************
                         *           CallStateが変化した時に通知される。
                         ******************************************************/
                        case IdChangeCallState: {
							trace("handleMessage msg.what=IdChangeCallState");
                            // Before listeners hear of the new state, the video engine is aligned
                            // with it: resume sending and apply the requested source or camera on
                            // CONNECTED; clear DTMF and pause sending on hold; switch away from
                            // the camera on hold, answering or 3G call.
                            final CallState callState = CallState.valueOf(msg.arg2);
							trace("handleMessage callState=" + callState);
                            // コール状態に合わせて映像ソースを切り替える。
                            switch (callState) {
                                case CONNECTED:
                                    // Calls without video initialization skip all engine work and
                                    // only notify.
                                    if (mVideoController != null) {

                                        // Resumes outgoing video; ONHOLD and ONHELD below pause it
                                        // with 1.
                                        videoPauseSendingNetworkStream(0) ;

                                        // A source requested before connect, for example through
                                        // setVideoInputDevice while ringing, is applied now,
                                        // followed by the requested facing.
                                        if (mRequiredVideoSource !=
                                            mVideoController.getVideoSource())
                                        {
                                            final Result sourceResult = mVideoController.changeSource(
                                                            mRequiredVideoSource);
                                            if (sourceResult != Result.SUCCESSFUL) {
                                                mCallListener.postError(sourceResult);
                                            } else {
                                                mVideoController.changeCamera(
                                                    mRequiredCameraDirection);
                                            }
                                        }
                                        else
                                        {
                                            // Same source as requested, but the activity is
                                            // paused: the still image is forced, and if the engine
                                            // cannot switch, the call is disconnected.
                                            if (mAutoVideoSource ==
                                                VideoInputDevice.IMAGE_FILE)
                                            {
                                                final Result sourceResult = mVideoController.changeSource(
                                                                VideoInputDevice.IMAGE_FILE);
                                                if (sourceResult != Result.SUCCESSFUL) {
                                                    Configurations.errorTrace(Tag,
                                                        "changeSource error " + sourceResult);
                                                    mCallListener.postError(sourceResult);
                                                    mController.disconnect();
                                                }
                                            }
                                            else if ((mVideoController.getVideoSource()
														== VideoInputDevice.CAMERA)
                                                && (mRequiredCameraDirection !=
                                                    mVideoController.getCameraFacing())) {
                                                // A facing mismatch is applied only while the engine
                                                // reports that it is not set up. Otherwise
                                                // INVALID_STATE is posted and the call is
                                                // disconnected.
                                                if (!mVideoController.isSetuped()) {
                                                    final Result cameraResult =
														mVideoController.changeCamera(
                                                        mRequiredCameraDirection);
                                                    if (cameraResult != Result.SUCCESSFUL) {
                                                        mCallListener.postError(cameraResult);
                                                    }
                                                } else {    
                                                    Configurations.errorTrace(Tag,
                                                        "VideoEngine is not Running.");
                                                    mCallListener.postError(
														Result.INVALID_STATE);
                                                    mController.disconnect();
                                                }
                                            }
                                        }
                                    }

                                    break;

                                // Both hold states drop queued DTMF and pause outgoing video, then
                                // fall through to the camera-to-image switch below.
                                case ONHOLD:
                                case ONHELD:
                                    // Digits queued before the hold are not sent once the call
                                    // resumes.
                                    if (looperThread != null) {
										trace("Clear DTMF Buffer");
                                        looperThread.clearQueue();
                                    }

                                    if (mVideoController != null) {
                                        // Pauses outgoing video; the CONNECTED case resumes it
                                        // with 0.
                                        videoPauseSendingNetworkStream(1);

                                    }
                                    // Falls through.
								case ANSWERING:
                                // Reached directly for ANSWERING and IN3GCALL, and by fall-through
                                // for the hold states. Only a camera source is switched.
                                case IN3GCALL:
                                    if (mVideoController != null
                                        && mVideoController.getVideoSource()
                                            == VideoInputDevice.CAMERA) {
                                        // カメラのプレビューから画像ファイルに切り替える。
                                        final Result result = mVideoController.changeSource(
                                                        VideoInputDevice.IMAGE_FILE);
                                        if (result != Result.SUCCESSFUL) {
                                            Configurations.errorTrace(Tag,
                                                "changeSource error " + result);
                                            mCallListener.postError(result);
                                            mController.disconnect();
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                            // Listeners receive the raw state and reason after the engine work
                            // above. A listener that calls getVideoDevice here therefore already
                            // sees the new source.
                            for (final ICallListener listener : mLocalListenerList) {
                                try {
									listener.onChangeCallState(CallState.valueOf(
										msg.arg2), Result.valueOf(msg.arg1));
                                } catch (RuntimeException e) {
									e.printStackTrace();
                                }
                            }
                            break;
                        }

                        /******************************************************
                         *           PlayAudioが終了した時に通知される。
                         ******************************************************/
                        case IdCompletePlayAudioFile: {
							trace("handleMessage msg.what=IdCompletePlayAudioFile");
                            for (final ICallListener listener : mLocalListenerList) {
                                try {
                                    listener.onCompletePlayAudioFile(
										Result.valueOf(msg.arg1));
                                } catch (RuntimeException e) {
									e.printStackTrace();
                                }
                            }
                            break;
                        }

                        /******************************************************
                         *           RecordingAudioが終了した時に通知される。
                         ******************************************************/
                        case IdCompleteRecordingAudio: {
							trace("handleMessage msg.what=IdCompleteRecordingAudio");
                            for (final ICallListener listener : mLocalListenerList) {
                                try {
                                    listener.onCompleteRecordingAudio(
										Result.valueOf(msg.arg1));
                                } catch (RuntimeException e) {
									e.printStackTrace();
                                }
                            }
                            break;
                        }

                        /******************************************************
                         *             ユーザ認証に関わる通知を送る。
                         ******************************************************/
                        case IdCompleteAuthentication: {
							trace("handleMessage msg.what=IdCompleteAuthentication");
                            for (final ICallListener listener : mLocalListenerList) {
                                try {
                                    listener.onCompleteAuthentication(
                                        LicenseState.valueOf(msg.arg2),
                                        Result.valueOf(msg.arg1));
                                } catch (RuntimeException e) {
									e.printStackTrace();
                                }
                            }
                            break;
                        }

                        /******************************************************
                         *     onChangePreview
                         * カメラのプレビューと画像用のプレビューを入れ替えて通知する。
                         ******************************************************/
                        case IdChangePreview: {
							trace("handleMessage msg.what=IdChangePreview");
                            // Swaps the two local views inside the camera preview's parent. For
                            // CAMERA, the image view is removed and the preview shown. For
                            // IMAGE_FILE, the preview is hidden and the image view is inserted at
                            // index 0 with the preview's layout parameters. Listeners then get the
                            // view now showing, which is null for CAMERA when no preview was set.
                            if (mVideoController != null) {
								VideoInputDevice device =
                                    VideoInputDevice.valueOf(msg.arg2);
                                SurfaceView v;
                                SurfaceView preview =
									mVideoController.getLocalPreview();
                                // The device is decoded from arg2, the slot that postChangePreview
                                // fills.
                                if (VideoInputDevice.CAMERA.equals(device)) {
                                    v = preview;
                                    if (preview != null) {
                                        ViewGroup parent = (ViewGroup) preview
											.getParent();
                                        parent.removeView(mLocalImageView);
                                        v.setVisibility(View.VISIBLE);
                                        v.setZOrderMediaOverlay(true);
                                    }
                                } else {
                                    // The image view is handed to listeners even without a camera
                                    // preview, in which case it is not attached anywhere by this
                                    // code.
                                    v = mLocalImageView;
                                    if (preview != null) {
                                        ViewGroup parent = (ViewGroup) preview
											.getParent();
                                        preview.setVisibility(View.INVISIBLE);
                                        // Copying the preview's layout parameters puts the image
                                        // in the same slot of the preview's parent.
                                        v.setLayoutParams(
											preview.getLayoutParams());
                                        if (v.getParent() != null) {
                                            ((ViewGroup) v.getParent())
											.removeView(v);
                                        }
                                        // Detached from any previous parent first, because a View
                                        // can have only one parent. Index 0 puts it first in the
                                        // child order.
                                        parent.addView(v, 0);
                                    }
                                    v.setZOrderMediaOverlay(true);
                                }
                                // Each listener gets the view now used for the local side,
                                // together with the device it belongs to.
                                for (final ICallListener listener
										: mLocalListenerList) {
                                    try {
                                        listener.onChangePreview(v, device);
                                    } catch (final RuntimeException e) {
										e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }

                        /******************************************************
                         *         onError
                         ******************************************************/
                        case IdError: {
							trace("handleMessage msg.what=IdError");
                            for (final ICallListener listener : mLocalListenerList) {
                                try {
                                    listener.onError(Result.valueOf(msg.arg1));
                                } catch (final RuntimeException e) {
									e.printStackTrace();
                                }
                            }
                            break;
                        }
						case IdMediaUnregistered: {
							trace("handleMessage msg.what=IdMediaUnregistered");
							// Stops an active video session when the service reports the media
							// registration gone. An idle engine is left alone.
							if (mVideoController != null
									&& !mVideoController.isIdle()) {
								mVideoController.stopVideoSession();
							}
							break;
						}
                        case IdPrepareVideo:
                        {
                            trace("handleMessage msg.what=IdPrepareVideo");
                            trace("PrepareVideo");
                            // Prepares the local video endpoint from the first offered encoding:
                            // codec configuration, then the bitrate, frame rate and resolution
                            // settings read from the service, then the still image if requested,
                            // then the session on mLocalAddress and the given port. Failures of
                            // configuration, source change or session setup disconnect the call
                            // and rethrow, so dispatch ends with false. Failures of the three
                            // settings are only logged.
                            try {
                                IPCEncodingInfo[] info =
                                    (IPCEncodingInfo[]) msg
                                        .getData()
                                        .getParcelableArray(
                                            InfoTag
                                        );
                                // Only the first codec is used. onPrepareMedia traces when more
                                // are offered.
                                IPCEncodingInfo encoding =
                                    info[0];

                                // The port that onPrepareMedia reserved and returned to the
                                // service.
                                int videoPort = msg.arg1;

                                trace("EncodingName is " +
									encoding.encodingName);
                                // The configuration must be set before setupVideoSession, which
                                // reads it back through getConfiguration.
                                Result result =
                                    mVideoController
                                .setConfiguration(
                                    encoding.encodingName,
                                    encoding.formatParam);

                                if (result != Result.SUCCESSFUL) {
                                    throw new RuntimeException(
                                        "setConfiguration " + result
                                    );
                                }

                                // Service IPC from the handler thread. A failed read passes -1 to
                                // the engine, and the engine's error is only logged.
                                result =
                                    setBitrate(
                                       getBitrateNum()
                                    );
                                if (result != Result.SUCCESSFUL) {
                                    Configurations.errorTrace(Tag,
                                        "set bitrate error " + result
                                    );
                                }

                                result =
                                    setFrameRate(
                                        getFrameRateNum()
                                    );
                                if (result != Result.SUCCESSFUL) {
                                    Configurations.errorTrace(Tag,
                                        "set frameRate error " + result
                                    );
                                }

                                // The service label must match one of setupResolution's exact
                                // strings. Otherwise the engine keeps its resolution and only a
                                // log line is written.
                                result = setupResolution(
                                    getResolutionNum());
                                if (result
                                    != Result.SUCCESSFUL) {
                                    Configurations.errorTrace(
                                        Tag,
                                        "set resolution error "
                                            + result
                                    );
                                }

                                // If the still image was requested, the session starts with it
                                // instead of the camera.
                                if (mRequiredVideoSource
                                    == VideoInputDevice
                                        .IMAGE_FILE) {
                                    result =
                                        mVideoController
                                            .changeSource(
                                                VideoInputDevice.IMAGE_FILE
                                            );
                                    if (result
                                        != Result.SUCCESSFUL) {
                                        throw new RuntimeException(
                                            "changeSource error "
                                                + result
                                        );
                                    }
                                }
                                // Narrowed to byte; values 0 to 127 are unchanged.
                                byte localPT = (byte) info[0].defaultPayloadType;
                                // mLocalAddress is the address read when the controller became
                                // IDLE; onPrepareMedia refused to post this message while it was
                                // null.
                                result =
                                    mVideoController
                                .setupVideoSession(
                                    mLocalAddress,
                                    videoPort,
                                    localPT,
                                    mVideoController
                                    .getConfiguration()
                                );
                                if (result
                                    != Result.SUCCESSFUL) {
                                    throw new RuntimeException(
                                        "setupVideoSession error "
                                            + result
                                    );
                                }
                            } catch (Exception e) {
								// Ends the call, which the outer class's disconnect does through
								// the service, before rethrowing.
								disconnect();
                                throw e;
                            }
                            break;
                        }
                        case IdStartVideo:
                        {
							
                            trace("handleMessage msg.what=IdStartVideo");
                            try {
                                // Starts sending to the remote endpoint with the configuration
                                // built in IdPrepareVideo, then sets the stream to send and
                                // receive. Failures disconnect the call and rethrow, ending the
                                // dispatch with false.
                                final String config = 
									mVideoController.getConfiguration();
                                // The remote address travels in obj, the port in arg1 and the
                                // offered direction in arg2, as postStartVideo packs them.
                                String remoteAddress = (String) msg.obj;
                                int remotePort = msg.arg1;
								trace("handleMessage remotePort=msg.arg1" + msg.arg1);
                                // The offered direction is only traced. setMediaDirection(0) below
                                // always selects send and receive.
                                int mediaDirection = msg.arg2;
								trace("handleMessage direction=msg.arg2" + msg.arg2);
                                IPCEncodingInfo info =
                                    msg.getData()
                                        .getParcelable(
                                            InfoTag
                                        );
                                int levelId = mVideoController.getProfileLevelId();
                                VideoResolution res;
                                // Only the profile levels 0, 3 and 4 are handled. Any other level
                                // throws, which disconnects the call.
                                switch (levelId) {
                                    case 0:
                                        res = VideoResolution.HD720p;
                                        break;
                                    case 3:
                                        res = VideoResolution.QVGA;
                                        break;
                                    case 4:
                                        res = VideoResolution.VGA;
                                        break;
                                    default:
                                        throw new RuntimeException(
                                            "Unsupported " + levelId);
                                }
								trace("handleMessage resolution" + res);
                                // Bandwidth derives from the resolution, the offered bandwidth and
                                // frame rate, and the service's NGN flag, which is one more IPC on
                                // this thread.
                                final int bandwidth =
                                    Capabilities.getVideoBandwidth(
                                        res,
                                        info.bandwidth,
                                        info.frameRate,
                                        mController.isNgn());
                                // Narrowed to byte, as in IdPrepareVideo.
                                final byte localPT = (byte) info.defaultPayloadType;
                                // RTCP goes to the port after the RTP port. Example: a remote port
                                // of 5004 gives RTCP 5005.
                                final Result startResult =
                                    mVideoController
                                .startVideoSession(
                                    remoteAddress,
                                    remotePort,
                                    remotePort + 1,
                                    localPT,
                                    config,
                                    bandwidth
                                );
								trace("handleMessage startVideoSession result=" + startResult);
                                if (startResult
                                    != Result.SUCCESSFUL) {
                                    throw new RuntimeException(
                                        "handleMessage startVideoSession error "
                                            + startResult
                                    );
                                }
                                // Performed only after the session has started, because the engine
                                // applies the direction to a running session.
                                final Result result = setMediaDirection(0);
								trace("handleMessage setMediaDirection result=" + result);
                                if (result != Result.SUCCESSFUL) {
                                    throw new RuntimeException(
                                        "setMediaDirection error "
                                            + result
                                    );
                                }
                            } catch (Exception e) {
								// A failed video start ends the whole call instead of continuing
								// audio-only.
								disconnect();
                                throw e;
                            }
                            break;
                        }
                        case IdStopVideo:
                            trace("handleMessage msg.what=IdStopVideo");
                            try {
                                // Any engine exception propagates to the outer catch, and the
                                // dispatch returns false.
                                mVideoController.stopVideoSession();
                            } catch (Exception e) {
                                throw e;
                            }
                            break;
                        // Unhandled codes return false, so ListenerHandler passes them on to
                        // Handler's default handling.
                        default:
							trace("handleMessage msg.what default things");
							if (Configurations.LogTrace) {
								trace("handleMessage << (" + msg.what + ")");
							}
							trace("handleMessage <<");
							// Returning false leads ListenerHandler to log "Nothing to do" and
							// call super.handleMessage.
							return false;
                    }
                }
            } catch (final Exception e) {
				// Exceptions rethrown by the video cases end up here, after they have already
				// disconnected the call.
				e.printStackTrace();
				trace("handleMessage <<");
                return false;
            }
			trace("handleMessage <<");
            // true tells ListenerHandler the message was consumed.
            return true;
        }
        /*
         * IPC stub interface implementation.
         */
        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so the same object is registered with the service and
            // reached over IPC.
            return this;
        }

        /**
         * Runs on a binder thread. The first time the controller reaches IDLE, it also caches the
         * local address, which onPrepareMedia and IdPrepareVideo need for video. Dispatch to
         * listeners then goes through the handler.
         */
        @Override
        public void onChangeCallControllerState(int state, int reason)
            throws RemoteException {
			if (Configurations.LogTrace) {
				trace("onChangeCallControllerState (" + state + ", "
					+ reason + ")");
			}
            try {
                /*
                 * Get local address when the controller becomes IDLE.
                 */
				if (mLocalAddress == null
					&& (state == ControllerState.IDLE.toValue())) {
					// The address is read once: later IDLE transitions keep the cached value until
					// destroy or cleanup clears it.
					mLocalAddress = mController.getLocalAddress();
					// An empty string counts as "not known", so onPrepareMedia keeps refusing
					// video.
					if (mLocalAddress != null && mLocalAddress.isEmpty()) {
						mLocalAddress = null;
					}
				}
				// Posted even when reading the address fails: a RemoteException there is caught
				// after the post would have happened only on success, so in that case listeners do
				// not see this transition.
				postChangeCallControllerState(
					ControllerState.valueOf(state), Result.valueOf(reason));
			} catch (RemoteException e) {
				e.printStackTrace();
            } catch (Exception e) {
				e.printStackTrace();
            }
        }

        /**
         * Also used locally: the connection callbacks report INIT with SERVICE_DISCONNECTED
         * through it, so local events and service events share the handler path.
         */
        void postChangeCallControllerState(ControllerState state,
			Result result) {
			if (Configurations.LogTrace) {
				trace("postChangeCallControllerState (" + state + ", " + result + ")");
			}
            // The Result goes in arg1 and the state in arg2, matching what the
            // IdChangeCallControllerState case reads.
            final android.os.Message msg = new android.os.Message();

            msg.what = NotifyId.IdChangeCallControllerState.toValue();
            msg.arg1 = result.toValue();
            msg.arg2 = state.toValue();
            mHandler.sendMessage(msg);
        }

        /**
         * Raw ints are forwarded. Conversion to CallState and Result happens on the handler
         * thread.
         */
        @Override
        public void onChangeCallState(final int state, final int reason)
            throws RemoteException {
			if (Configurations.LogTrace) {
				trace("onChangeCallState (" + state + ", " + reason + ")");
			}
            final android.os.Message msg = new android.os.Message();
            msg.what = NotifyId.IdChangeCallState.toValue();
            // Reason in arg1 and state in arg2, the layout IdChangeCallState reads.
            msg.arg1 = reason;
            msg.arg2 = state;
            msg.arg2 = state;
            mHandler.sendMessage(msg);
        }

        /**
         * Only the Result is forwarded, in arg1.
         */
        @Override
        public void onCompletePlayAudioFile(final int result)
            throws RemoteException {
			if (Configurations.LogTrace) {
				trace("onCompletePlayAudioFile (" + result + ")");
			}
            final android.os.Message msg = new android.os.Message();
            msg.what = NotifyId.IdCompletePlayAudioFile.toValue();
            msg.arg1 = result;
            mHandler.sendMessage(msg);
        }

        /**
         * Only the Result is forwarded, in arg1.
         */
        @Override
        public void onCompleteRecordingAudio(final int result)
            throws RemoteException {
			if (Configurations.LogTrace) {
				trace("onCompleteRecordingAudio (" + result + ")");
			}
            final android.os.Message msg = new android.os.Message();
            msg.what = NotifyId.IdCompleteRecordingAudio.toValue();
            msg.arg1 = result;
            mHandler.sendMessage(msg);
        }

        /**
         * The Result goes in arg1 and the LicenseState in arg2.
         */
        @Override
        public void onCompleteAuthentication(final int state, final int result)
            throws RemoteException {
			if (Configurations.LogTrace) {
				trace("onCompleteAuthentication (" + state + ", " + result + ")");
			}
            final android.os.Message msg = new android.os.Message();

            msg.what = NotifyId.IdCompleteAuthentication.toValue();
            msg.arg1 = result;
            msg.arg2 = state;
            mHandler.sendMessage(msg);
        }

        /**
         * Local posting only. The device goes in arg2, which IdChangePreview decodes.
         */
        void postChangePreview(final VideoInputDevice device) {
			if (Configurations.LogTrace) {
				trace("postChangePreview (" + device +")");
			}
            final android.os.Message msg = new android.os.Message();
            msg.what = NotifyId.IdChangePreview.toValue();
            msg.arg2 = device.toValue();
            mHandler.sendMessage(msg);
        }

        /**
         * Service errors are converted to Result here and share postError with local errors.
         */
        @Override
        public void onError(int result) throws RemoteException {
			if (Configurations.LogTrace) {
				trace("onError (" + result + ")");
			}
            postError(Result.valueOf(result));
        }

        /**
         * Used throughout the outer class to report errors, most often the outcome of
         * reconnectService. The Result travels in arg1.
         */
        void postError(Result result) {
			if (Configurations.LogTrace) {
				trace("postError (" + result + ")");
			}
            final android.os.Message msg = new android.os.Message();
            msg.what = NotifyId.IdError.toValue();
            msg.arg1 = result.toValue();
            mHandler.sendMessage(msg);
        }

		/**
		 * An empty message is enough: the handler only checks the engine state.
		 */
		void postMediaUnregistered() {
			trace("postMediaUnregistered");
			mHandler.sendEmptyMessage(NotifyId.IdMediaUnregistered.toValue());
		}

        /**
         * The encoding array travels in the Bundle under InfoTag, and the reserved local port in
         * arg1.
         */
        void postPrepareVideo( IPCEncodingInfo[] info, int port )
        {
            trace("postPrepareVideo");
            final android.os.Message msg = new android.os.Message();
            msg.what = NotifyId.IdPrepareVideo.toValue();
            msg.arg1 = port;

            Bundle data = new Bundle();
            data.putParcelableArray(InfoTag, info);
            msg.setData(data);

            mHandler.sendMessage(msg);
        }

        /**
         * The Bundle carries the single negotiated encoding. The address, port and direction use
         * obj, arg1 and arg2.
         */
        void postStartVideo(
            final IPCEncodingInfo info,
            final String remoteAddress,
            int remotePort,
            int direction
        )
        {
            trace("postStartVideo(remoteAddress = "
									   + remoteAddress + ", remotePort = "
									   + remotePort + ", direction = "
									   + direction + ")");
            final android.os.Message msg = new android.os.Message();
            msg.what = NotifyId.IdStartVideo.toValue();
            msg.arg1 = remotePort;
            msg.arg2 = direction;
            // Handler messages within one process can carry any object in obj, so the String is
            // passed without parceling.
            msg.obj = remoteAddress;
            Bundle data = new Bundle();
            data.putParcelable(InfoTag, info);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        void postStopVideo()
        {
            trace("postStopVideo");
            mHandler.sendEmptyMessage(NotifyId.IdStopVideo.toValue());
        }
    }

    /**
     * Static, holding only a weak reference to the CallListener, so queued messages do not keep
     * the listener reachable. The CallListener owns this handler, so the handler is collected
     * together with it.
     */
    private static class ListenerHandler extends android.os.Handler {
        private static final String Tag = "ListenerHandler";
        /**
         * Cleared once the CallListener is collected. Messages still queued then go to Handler's
         * default handling.
         */
        private WeakReference<CallListener> mListener;
		
		private void trace(String message) {
			Configurations.trace(Tag, message);
		}

        /**
         * Uses the no-argument Handler constructor, so the handler binds to the Looper of the
         * thread creating the CallListener.
         */
        ListenerHandler(CallListener listener) {
            mListener = new WeakReference<CallListener>(listener);
        }

        /**
         * Forwards each message to CallListener.handleMessage. Messages that are not consumed, or
         * that arrive after the listener is gone, go to super.handleMessage.
         */
        @Override
        public void handleMessage(android.os.Message msg) {
			trace("handleMessage >>");
            // A weak get can return null after collection. That case is logged.
            final CallListener listener = mListener.get();
            if (listener == null) {
                Configurations.errorTrace(Tag, "no listener");
                // Default handling for a message whose listener no longer exists.
                super.handleMessage(msg);
            } else if (!listener.handleMessage(msg)) {
                trace("Nothing to do");
                super.handleMessage(msg);
            }
			trace("handleMessage <<");
        }
    }
	
    /**
     * Call back for CallService(IPCController).
     */
    private class MediaListener extends IPCMediaListener.Stub {
        /*
         * Constants.
         */
        private static final String Tag = "MediaListener";
        /*
         * Members.
         */
        public int[] vPort = {0};

        /**
         * Logs under the media listener's fixed tag.
         */
        private void trace(String message) {
			Configurations.trace(Tag, message);
		}

        /**
         * IPC stub interface implementation.
         */
        @Override
        public void onUnregistered() 
							throws RemoteException {
			// Runs on a binder thread and only posts. Stopping the video session happens in
			// IdMediaUnregistered on the handler thread.
			trace("onUnregistered >>");
			mCallListener.postMediaUnregistered();
			trace("onUnregistered <<");
		}

        /**
         * Answers the service synchronously on a binder thread. true accepts the offer. An offer
         * is rejected only when it contains video whose codec the local engine does not know.
         * Calls without a VideoController, or offers without the video bit, are accepted.
         */
        @Override
        public boolean onOfferedMedia( int sessionId,
            IPCEncodingInfo videoInfo) 
							throws RemoteException {
            trace("onOfferedMedia >>");
            if (mVideoController == null) {
                Configurations.errorTrace(Tag,
                    "onOfferedMedia: null mVideoController => true"
                );
				trace("onOfferedMedia <<");
                return true;
            }
            // mediaType のビット 2 が映像を示す。
            if((videoInfo.mediaType & 2) == 0) {
                Configurations.errorTrace(Tag,
                    "onOfferedMedia: Video type => true"
                );
				trace("onOfferedMedia <<");
                return true;
            }
			// Example: an offer with mediaType 3 has the video bit (3 & 2 = 2) and reaches this
			// codec check; mediaType 1 gives 0 and was accepted above without a check.
			VideoCodecType type =
                mVideoController.getCodec(videoInfo.encodingName);
            if (type == VideoCodecType.OTHER_CODEC) {
                Configurations.errorTrace(Tag, "onOfferedMedia: Error (OTHER_CODEC)");
				trace("onOfferedMedia <<");
                return false;
            } else {
				trace("onOfferedMedia << true");
                return true;
            }
        }

        /**
         * Reserves a local video port, writes it into port[0] for the service, and posts
         * IdPrepareVideo so that the engine is configured on the handler thread. It returns only
         * whether a positive port exists, before the engine has done anything. Non-video offers
         * are accepted untouched. Video is refused while the local address or the VideoController
         * is missing.
         */
        @Override
        public boolean onPrepareMedia(
            int sessionId,
            IPCEncodingInfo[] videoInfo,
            int[] port) 
                throws RemoteException
        {
					trace("onPrepareMedia >>");
            // The per-encoding dump is built only when trace logging is enabled.
            if (Configurations.LogTrace) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < videoInfo.length; i++)
                {
                    buf
                        .append("onPrepareMedia: [")
                        .append(i)
                        .append("] bandwidth=")
                        .append(videoInfo[i].bandwidth)
                        .append(" clockRate=")
                        .append(videoInfo[i].clockRate)
                        .append(" defaultPayloadType=")
                        .append(videoInfo[i].defaultPayloadType)
                        .append(" encodingName=")
                        .append(videoInfo[i].encodingName)
                        .append(" encodingParam=")
                        .append(videoInfo[i].encodingParam)
                        .append(" formatParam=")
                        .append(videoInfo[i].formatParam)
                        .append(" frameRate=")
                        .append(videoInfo[i].frameRate)
                        .append(" mediaType=")
                        .append(videoInfo[i].mediaType)
                        .append(" ptime=")
                        .append(videoInfo[i].ptime);
					trace(buf.toString());
                }
            }
            // mediaType のビット 2 が映像を示す。
            if((videoInfo[0].mediaType & 2) == 0)
            {
				if (Configurations.LogTrace) {
					trace("onPrepareMedia << (mediaType=" + videoInfo[0].mediaType + ") => true");
				}
                return true;
            }

            // mLocalAddress is set only after the controller reported IDLE, so video cannot be
            // prepared before the first IDLE state.
            if (mLocalAddress == null || mVideoController == null) {
                Configurations.errorTrace(Tag,
                    "onPrepareMedia: Video is not available : " +
                    "mVideoController=" + mVideoController +
                    " mLocalAddress=" + mLocalAddress);
				trace("onPrepareMedia << false");
                return false;
            } else {
                // Only the first encoding is used later. Extra entries are only traced.
                if (1 < videoInfo.length) {
					trace("onPrepareMedia: Multiple video codecs are required.");
                }
                // vPort is 0 until the first video preparation. After that, the same dynamic port
                // is reused for every later call handled by this listener.
                if (vPort[0] == 0)
                    vPort[0] = Capabilities.generateDynamicMediaPort();

                // The service reads the chosen port from the caller-supplied array.
                port[0] = vPort[0];
                // Posted before the return value is computed, so the handler prepares the engine
                // even when the port is not positive.
                mCallListener.postPrepareVideo(videoInfo, vPort[0]);
				trace("onPrepareMedia << (local port (vPort[0])="
					+ vPort[0] + ") " + (vPort[0] > 0));
                // Example: a generated port of 40000 returns true; 0 or a negative value returns
                // false.
                return (vPort[0] > 0);
            }
        }
        
        /**
         * Runs on a binder thread and returns true as soon as IdStartVideo is posted. Failures in
         * the actual start surface later, when the handler disconnects the call. Without a
         * VideoController, it returns false.
         */
        @Override
        public boolean onStartMedia( int sessionId,
            IPCEncodingInfo videoInfo, String remoteAddress, int remotePort, int direction)
            throws RemoteException {
			trace("onStartMedia >> "
				+ "(address=" + remoteAddress + " port=" + remotePort + " dir=" + direction + " pt=" + videoInfo.defaultPayloadType);

            // Without video initialization nothing is posted, and the service is told the media
            // did not start.
            if (mVideoController == null) {
                Configurations.errorTrace(Tag,
                    "onOfferedMedia: null mVideoController => false"
                );
				trace("onStartMedia <<");
                return false;
            }

            // The encoding, address, port and direction are handed to the handler unchanged.
            // Session work happens there.
            mCallListener.postStartVideo(videoInfo, remoteAddress, remotePort, direction);
			trace("onStartMedia << true");
			return true;
        }

        /**
         * Posts IdStopVideo unless video was never initialized. The mediaType argument is not
         * read.
         */
        @Override
        public void onStopMedia(int sessionId, int mediaType)
                throws RemoteException {
			trace("onStopMedia >>");
            if (mVideoController == null) {
                Configurations.errorTrace(Tag,
                    "onOfferedMedia: null mVideoController => Skip"
                );
				trace("onStopMedia <<");
                return;
            }
            // The actual stop runs on the handler thread, and only while a listener is registered.
            mCallListener.postStopVideo();
			trace("onStopMedia <<");
        }

		/**
		 * Answers every call with 1 directly on the binder thread, without touching any state.
		 */
		@Override
		public int stillAlive() throws RemoteException {
			return 1;
		}
    }

}
