/*
 * Wraps a native RTP video engine in a process-wide singleton that owns one native stream, the
 * camera, the preview and remote surfaces, and an optional Java MediaCodec path. Callers run
 * initialize, camera and surface setup, setupStream, startStream, stopStream and cleanup, and most
 * calls return SFVE result codes. Camera callbacks or a fixed-rate still-image timer produce
 * frames. Each frame is halved when needed, converted in place by a ConvertColor subclass and
 * passed to an SFVideoEngineRuntime, which writes it to the native stream directly or encodes it
 * first. Received frames come back through onDecoded to be drawn. The engine monitor and three
 * locks guard shared state.
 */
package jp.co.brarara.videoengine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SFVideoEngine {
	
	private static final String TAG = "panasonic-SFVideoEngineJava";
	
    /**
     * Result codes are ints shared with the native library. Zero means success and every other
     * code listed here is negative, so callers compare against SFVE_RESULT_SUCCESSFUL instead of
     * testing particular ranges.
     */
    public static final int SFVE_RESULT_SUCCESSFUL                            =     0;
    @Deprecated
    public static final int SFVE_RESULT_CODEC_ERROR                           =    -9;
    
    /**
     * SFVideoEngineJava.onReceiveFrame sends the HD, VGA and CIF variants below through
     * onErrorNotify when the decoder reports an orientation change. Listeners must therefore not
     * treat every negative code as a failure.
     */
    public static final int SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_LANDSCAPE          = -54;
    public static final int SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT           = -55;
    public static final int SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_LANDSCAPE_HD       = -60;
    public static final int SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT_HD        = -61;
    public static final int SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_LANDSCAPE_VGA      = -62;
    public static final int SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT_VGA       = -63;
    public static final int SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_LANDSCAPE_CIF      = -64;
    public static final int SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT_CIF       = -65;
    public static final int SFVE_RESULT_ENCRYPTION_ERROR                      =     -50;
    public static final int SFVE_RESULT_DECRYPTION_ERROR                      =     -51;
    public static final int SFVE_RESULT_DECODING                         =   -37;
    
    // Deprecated result codes
    @Deprecated
    public static final int SFVE_RESULT_PROGRAM_ERROR                         =    -1;
    @Deprecated
    public static final int SFVE_RESULT_SYSTEM_ERROR                          =    -2;
    @Deprecated 
    public static final int SFVE_RESULT_INVALID_PARAM                         =    -3;
    @Deprecated 
    public static final int SFVE_RESULT_INVALID_STATE                         =    -4;
    @Deprecated
    public static final int SFVE_RESULT_UNSUPPORTED                           =    -5;
    @Deprecated 
    public static final int SFVE_RESULT_INSUFFICIENT_MEMORY                   =    -6;
    @Deprecated 
    public static final int SFVE_RESULT_INSUFFICIENT_BUFFER                   =    -7;
    @Deprecated
    public static final int SFVE_RESULT_NETWORK_ERROR                         =    -8;
    @Deprecated
    public static final int SFVE_RESULT_DEVICE_ERROR                          =   -10;
    @Deprecated
    public static final int SFVE_RESULT_FORMAT_ERROR                          =   -11;
    @Deprecated
    public static final int SFVE_RESULT_LIMITED                               =   -31;
    @Deprecated
    public static final int SFVE_RESULT_TIMEOUT                               =   -32;
    @Deprecated
    public static final int SFVE_RESULT_OVERFLOW                              =   -33;
    @Deprecated
    public static final int SFVE_RESULT_FILE_NOT_FOUND                        =   -21;
    @Deprecated
    public static final int SFVE_RESULT_FILE_WRITE_ERROR                      =   -22;
    @Deprecated
    public static final int SFVE_RESULT_FILE_READ_ERROR                       =   -23;
    @Deprecated
    public static final int SFVE_RESULT_IMAGE_ERROR                           =   -24;
    @Deprecated
    public static final int SFVE_RESULT_DEVICE_NOT_FOUND                      =   -34;
    @Deprecated
    public static final int SFVE_RESULT_VIEW_ERROR                            =   -35;
    @Deprecated
    public static final int SFVE_RESULT_INCOMPATIBLE                          =   -36;
    @Deprecated
    public static final int SFVE_RESULT_FATAL_ERROR                           = -65535;
    
    /**
     * These are codec indexes as reported by SFVEGetCurrentCodec. setupStream picks the
     * packetization mode from them. Index 4 is the only one that turns on the Java MediaCodec
     * runtime and the camera/encoder color negotiation.
     */
    public static final int SFVE_CODEC_MP4V                                   =     0;
    public static final int SFVE_CODEC_H264                                   =     1;
    public static final int SFVE_CODEC_OpenH264                               =     2;
    public static final int SFVE_CODEC_HARDWARE_H264                          =     3;
    public static final int SFVE_CODEC_JAVA_HARDWARE                          =     4;
    public static final String SFVE_CODEC_NAME_MP4V                           = "MP4V";
    public static final String SFVE_CODEC_NAME_H264                           = "H264";
    public static final String SFVE_CODEC_NAME_OPENH264                       = "OpenH264";
    @Deprecated
	public static final int SFVE_HD1080P_WIDTH                                =   1920;
    @Deprecated
    public static final int SFVE_HD1080P_HEIGHT                               =   1080;
    @Deprecated	
	public static final int SFVE_HD720P_WIDTH                                =   1280;
    @Deprecated
    public static final int SFVE_HD720P_HEIGHT                               =    720;
    @Deprecated
    public static final int SFVE_QHD_WIDTH                                    =    640;
    @Deprecated
    public static final int SFVE_QHD_HEIGHT                                   =    360;
    @Deprecated
    public static final int SFVE_VGA_WIDTH                                    =    640;
    @Deprecated
    public static final int SFVE_VGA_HEIGHT                                   =    480;
    private static final int SFVE_SVGA_WIDTH                                   =    800;
    private static final int SFVE_SVGA_HEIGHT                                  =    600;
    @Deprecated
    public static final int SFVE_QVGA_WIDTH                                   =    320;
    @Deprecated
    public static final int SFVE_QVGA_HEIGHT                                  =    240;
    @Deprecated
    public static final int SFVE_CIF_WIDTH                                    =    352;
    @Deprecated
    public static final int SFVE_CIF_HEIGHT                                   =    288;
    @Deprecated
    public static final int SFVE_QCIF_WIDTH                                   =    176;
    @Deprecated
    public static final int SFVE_QCIF_HEIGHT                                  =    144;
    @Deprecated
    public static final int SFVE_QUALITY_BEST_EFFORT                          =      0;
    @Deprecated
    public static final int SFVE_QUALITY_HIGHEST                              =    184;
    @Deprecated
    public static final int SFVE_QUALITY_HIGHER                               =     32;
    @Deprecated
    public static final int SFVE_QUALITY_HIGH                                 =      8;
    @Deprecated
    public static final int SFVE_QUALITY_DEFAULT                              =    255;
    @Deprecated
    public static final int SFVE_BANDWIDTH_BEST_EFFORT                        =      0;
    @Deprecated
    public static final int SFVE_BASE_PROFILE                                 =     66;
    @Deprecated
    public static final int SFVE_MAIN_PROFILE                                 =     77;
    @Deprecated
    public static final int SFVE_HIGH_PROFILE                                 =    100;
    @Deprecated
    public static final int SFVE_PROFILE_LEVEL_ID_MP4VSP0                     =      8;
    @Deprecated
    public static final int SFVE_PROFILE_LEVEL_ID_MP4VSP3                     =      3;
    @Deprecated
    public static final int SFVE_PROFILE_LEVEL_ID_MP4VSP4A                    =      4;
	/**
	 * Static scratch bitmap that SetImage uses while scaling. It is recycled and set back to null
	 * once the NV21 frame is built, and every use happens under the engine monitor.
	 */
	private static Bitmap scaledBm = null;
	/**
	 * True from API level 21 upward. It decides three things: whether still images are scaled to
	 * the stream size or letterboxed sideways, whether camera frames keep their reported rotation,
	 * and whether MediaCodec formats keep width before height.
	 */
	private static boolean mApiGreaterThan21 = Build.VERSION.SDK_INT >= 21;
    
	/**
	 * getValue on this and the following enums returns the ordinal, and that number is what the
	 * native library receives. Reordering or inserting constants changes what native code sees.
	 */
	public enum CameraFacing {
		SFVE_INCAMERA,
		SFVE_OUTCAMERA;

	    int getValue() {
	        return ordinal();
	    };
	}
	
	public enum CryptoType {
		SFVE_CRYPTO_TYPE_NONE,
		SFVE_CRYPTO_TYPE_AES_CM_128_HMAC_SHA1_32,
		SFVE_CRYPTO_TYPE_AES_CM_128_HMAC_SHA1_80,
		SFVE_CRYPTO_TYPE_AES_CM_128_NULL_AUTH;

	    int getValue() {
	        return ordinal();
	    }
	}

	public enum Proto {
		SFVE_PROTO_ANY,
		SFVE_PROTO_IPV4,
		SFVE_PROTO_IPV6;
		
	    int getValue() {
	        return ordinal();
	    }
	}

	public enum Source {
		SFVE_SOURCE_CAMERA,
		SFVE_SOURCE_FILE;
	}

	public enum StreamDirection {
		SFVE_STREAM_DIRECTION_INACTIVE,
		SFVE_STREAM_DIRECTION_IN,
		SFVE_STREAM_DIRECTION_OUT,
		SFVE_STREAM_DIRECTION_INOUT;
		
		private static final StreamDirection enumArray[] = StreamDirection.values();
		
		/**
		 * Maps a native number back to a constant by array index. Any value outside 0..3, negative
		 * ones included, is logged and yields null, so callers must handle a null direction.
		 * Example: 4 raises ArrayIndexOutOfBoundsException internally and null is returned.
		 */
		public static StreamDirection getEnumFromValue(int value) {
			StreamDirection enumType = null;
			try {
				enumType = enumArray[value];
			}
			catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG, "StreamDirection - Exception: " + e.getMessage());
	        }
			return enumType;
		}

		int getValue() {
	    	return ordinal();
	    }
	}
	
	public enum IceComponentType {
		SFVE_ICE_COMP_TYPE_INVALID,
		SFVE_ICE_COMP_TYPE_RTP,
		SFVE_ICE_COMP_TYPE_RTCP;
		
		private static final IceComponentType enumArray[] = IceComponentType.values();
		
		/**
		 * Same lookup as StreamDirection: out-of-range values return null, and onIceCompleted
		 * passes that null unchanged to the listener.
		 */
		public static IceComponentType getEnumFromValue(int value) {
			IceComponentType enumType = null;
			try {
				enumType = enumArray[value];
			}
			catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG, "exception: " + e.getMessage());
	        }
			return enumType;
		}
		
		public int getValue() {
	        return ordinal();
	    }
	}
	
	public enum IceCandidateType {
		SFVE_ICE_CAND_TYPE_INVALID,
		SFVE_ICE_CAND_TYPE_HOST,
		SFVE_ICE_CAND_TYPE_SRFLX,
		SFVE_ICE_CAND_TYPE_PRFLX;
		
		private static final IceCandidateType enumArray[] = IceCandidateType.values();
		
		public static IceCandidateType getEnumFromValue(int value) {
			IceCandidateType enumType = null;
			try {
				enumType = enumArray[value];
			}
			catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG, "exception: " + e.getMessage());
	        }
			return enumType;
		}
		
		public int getValue() {
	        return ordinal();
	    }
	}
	
	/**
	 * The ordinal goes to SFVESetupStream as the packetization mode. setupStream picks single NAL
	 * unit only for the MP4V codec index.
	 */
	public enum SFVE_PACKETIZATION_MODE {
		SFVE_SINGLE_NAL_UNIT,
		SFVE_NON_INTERLEAVE,
		SFVE_INTERLEAVED; 
		
		int getValue() {
	        return ordinal();
	    }
	}

	/**
	 * Strategy object for sending and receiving frames. initialize installs the native one, and
	 * setupCodec replaces it with the Java one when the Java hardware index is chosen.
	 */
	private SFVideoEngineRuntime mEngineRuntime;
	
	/**
	 * Set true only by setupStream, when the current codec is the Java hardware one, and reset by
	 * initialize. It gates the avcCodec calls made on surface changes, source switches and
	 * stopStream.
	 */
	private boolean bUsingJavaCodec = false;
	
	private static final String SFVE_CONFIG_PATH = "/sdcard/sfve.conf";
	private static final int SFVE_DEFAULT_WIDTH = 640;
	private static final int SFVE_DEFAULT_HEIGHT = 480;
	private static final int SFVE_DEFAULT_FPS = 30;
	private static final int SFVE_INVALID_FPS = 0;
	private static final int SFVE_INVALID_ID = 0;
	/**
	 * Size of the decoded-bitmap ring, and the number of semaphore permits guarding it in the
	 * native receive path.
	 */
	private static final int MAX_DECODED_BITMAP_NUMS = 3;
	private static final int MAX_ENTRY_PREVIEW_BUFFER_QUEUE = 3;
	private static final String MIME_TYPE = "video/avc";

	/**
	 * Chosen in setupStream from the codec index before SFVESetupStream is called.
	 */
	public SFVE_PACKETIZATION_MODE pktMode;

	/**
	 * Shared one-element out array filled by getCurrentCodec. setupStream, setConfiguration and
	 * getConfiguration refresh it, and SFVideoEngineJava.writeFrame reads it on every frame, so it
	 * must hold the Java hardware index before the Java runtime will encode anything.
	 */
	private int[] pnCodecIndex = new int[1];
	
	private int[] encodedImageLength = new int[1];
	private byte[] encodedImage;
	
	private int[] encodedDataLength = new int[1];
	private byte[] encodedData;
	
	private boolean bIsEncodedImage = false;
	
	private InputStream is = null;
	/**
	 * Key-frame interval for the Java encoder format. setupStream reads it once, so a change made
	 * after setupStream waits for the next setupStream.
	 */
	private int nIFrame_Interval = 1;
	
	/**
	 * Stream size captured in setupStream. setupCamera passes it to camera.setup, and
	 * resizeToFitEncoder compares it with the encoder size.
	 */
	private int mCameraWidth;
	private int mCameraHeight;
	private int mCameraColorFormat = ImageFormat.NV21;
	/**
	 * Size the encoder expects. It equals the camera size after setupStream and is changed only by
	 * javaResetEncoder under ResizeLock. The frame path accepts either the same size or exactly
	 * half of it.
	 */
	private int mEncoderWidth;
	private int mEncoderHeight;
	/**
	 * Negotiated encoder color format: ImageFormat.NV21 for native codecs, or a MediaCodec YUV420
	 * constant for the Java path. Together with mCameraColorFormat it selects the ConvertColor
	 * subclass.
	 */
	private int mEncoderColorFormat;
	private String mEncoderName;
	private String mDecoderName;
	private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;
	private int isHWEncoder = -1; // none(-1), SW(0), HW(1)
	private int isHWDecoder = -1; // none(-1), SW(0), HW(1)
	/**
	 * Filled only by setDefaultCamera, from the camera's supported list, and read by
	 * getNegotiateCameraEncoderColor.
	 */
	private List<Integer> mCameraListColorFormat = new ArrayList<Integer>();
	/**
	 * isHWCodecEncoder replaces this with the encoder's own list. Negotiation scans its first five
	 * entries in index order.
	 */
	private int[] mEncoderListColorFormat = new int[5];	
	private ConvertColor mColorConvertor;
	private int mCameraId;
	
	// packetize size (byte) 
	private int mSliceSize = 1000; //(1K)
	// RTP header
	private int mRTPHeaderSize = 12; //(12 byte)
	// UDP header
	private int mUDPHeaderSize = 8;  //(8 byte)
	// IP header
	private int mIP4HeaderSize = 20; //(20 byte)
	// Ethernet header
	private int mEthernetHeaderSize = 14;  //(14 byte)
	
	/**
	 * isHWCodecDecoder switches this for certain hardware decoder names. Any value other than
	 * NormalCodec makes setupStream request AVC level 1.1 instead of 4, and the value is also
	 * passed on to VEIAvcCodec.
	 */
	private String mSpecialCodecType = "NormalCodec";
	private VEIAvcCodec avcCodec;
	
	/**
	 * LocalHolderLock guards the preview surface fields and ready flag, RemoteHolderLock guards
	 * the remote ones and the view size, and ResizeLock guards the convertor and encoder size used
	 * per frame. Where a lock is needed together with the engine monitor, the monitor is taken
	 * first.
	 */
	private Object LocalHolderLock = new Object();
	private Object RemoteHolderLock = new Object();
	private Object ResizeLock = new Object();
	
	private boolean tracing;
	private boolean initialized;
	
	private Context context;
	private Handler handler;
	/**
	 * Fair semaphore whose three permits guard mBitmapBuffer and mBitmapBufferCurIdx in the native
	 * receive path. setupStream recreates it along with the bitmaps.
	 */
	private Semaphore mBitmapBufferSem;
	/**
	 * Ring of ARGB_8888 bitmaps sized to the stream in setupStream. Each decoded frame is copied
	 * into the current slot and drawn, then the index advances modulo three.
	 */
	private Bitmap mBitmapBuffer[];
	private int mBitmapBufferCurIdx;
	/**
	 * Remote surface size recorded by surfaceChanged and used as the destination rectangle when
	 * drawing. It stays zero until a surface reports its size.
	 */
	private int nRemoteViewWidth;
	private int nRemoteViewHeight;
	
	private String imageFilePath;
	private int imageResourceId;
	
	// for camera and file source. 
	private int uStreamId;
	/**
	 * isImageReady and imageArray hold the converted still-image frame built by SetImage.
	 * WriteImage sends nothing until the flag is true.
	 */
	private boolean isImageReady;
	private byte imageArray[];
	private Source currentSource;
	
	private CallbackListener callbackListener;
	private FrameCapturedCallback previewCallback;
	private SurfaceView LocalPreviewSurface;
	private SurfaceHolder LocalPreviewSurfaceHolder;
	private boolean bLocalSurfaceHolderReady;
	private SurfaceView RemoteViewSurface;
	private SurfaceHolder RemoteViewSurfaceHolder;
	private boolean bRemoteSurfaceHolderReady;
	
	private VEICamera camera;
	private ScheduledExecutorService captureExecutor;
	private ExecutorService setImageExecutor;
	/**
	 * Created eagerly during class initialization, so the first use of the class loads both native
	 * libraries. If a library is absent, that initialization fails instead of returning an engine.
	 */
	private static SFVideoEngine theInstance = new SFVideoEngine();

	/**
	 * Tracks the remote surface lifecycle, so decoded frames are drawn or decoded only while a
	 * surface exists.
	 */
	private final SurfaceHolder.Callback RemoteViewCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			LogF("RemotePreviewSurfaceHolder - surfaceCreated");
			synchronized (RemoteHolderLock) {
				bRemoteSurfaceHolderReady = true;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// In Java-codec mode avcCodec.resetSPSPPS is called before the ready flag drops, so
			// the decoder starts fresh on the next surface.
			if (bUsingJavaCodec) {
				avcCodec.resetSPSPPS();
			}
			LogF("RemotePreviewSurfaceHolder - surfaceDestroyed");
			synchronized (RemoteHolderLock) {
				bRemoteSurfaceHolderReady = false;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			LogF("RemotePreviewSurfaceHolder - surfaceChanged");
			synchronized (RemoteHolderLock) {
				// A size change restarts the decoder before the new size is stored. The stored
				// size becomes the destination rectangle in the native draw path.
				if (avcCodec != null) {
					avcCodec.restartDecoder();
				}
				nRemoteViewWidth = width;
				nRemoteViewHeight = height;
			}
		}
	};

	/**
	 * Tracks the local preview surface. Destroying the surface stops the camera, and a size change
	 * while streaming from the camera restarts it.
	 */
	private final SurfaceHolder.Callback LocalPreviewCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			LogF("LocalPreviewSurfaceHolder - surfaceCreated");
			synchronized (LocalHolderLock) {
				bLocalSurfaceHolderReady = true;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			LogF("LocalPreviewSurfaceHolder - surfaceDestroyed");
			synchronized (LocalHolderLock) {
				if (camera != null) {
					camera.stop();
				}
				bLocalSurfaceHolderReady = false;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			LogF("LocalPreviewSurfaceHolder - surfaceChanged");
			// Only a running stream whose source is the camera restarts the camera; otherwise a
			// size change is ignored. localSurfaceReset also calls this method directly for a
			// surface that was already valid.
			if (isRunning() == true) {
				synchronized (LocalHolderLock) {
					if (currentSource == Source.SFVE_SOURCE_CAMERA) {
						int result = restartCamera();
						if (result != SFVE_RESULT_SUCCESSFUL) {
							Log.e(TAG, "surfaceChanged - Restart preview failed with error : " + result);
						}
					}
				}
			}
		}
	};
	
	/**
	 * LogIn and LogOut bracket public calls with verbose trace lines, and LogF marks internal
	 * steps. All three print nothing unless the constructor found the config file.
	 */
	private void LogIn(String method) {
		if (tracing == true) {
			Log.v(TAG, "\u250F\u2501 "+ method +"() \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2513");
		}
	}
	
	private void LogOut(String method) {
		if (tracing == true) {
			Log.v(TAG, "\u2517\u2501 "+ method +"() \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u251B");
		}				
	}
	
	private void LogF(String method) {
		if (tracing == true) {
			Log.v(TAG, "  ==> "+ method +"()");
		}		
	}
	
	/**
	 * Both libraries must load before any native method can run. tracing stays false unless the
	 * file check succeeds.
	 */
	private SFVideoEngine() throws UnsatisfiedLinkError, SecurityException {
		System.loadLibrary("openh264");
		System.loadLibrary("sfvideoengineemb");
		initialized = false;
		context = null;
		tracing = false;
		try {
			// Tracing is enabled when the config file is present
			File file = new File(SFVE_CONFIG_PATH);
			if (file.isFile() && file.exists()) {
				tracing = true;
			}
		}
		catch (Exception e) {
			// Bypass any exceptions
		}
	}
	
	/** 
	 * Get singleton instance of SFVideoEngine. 
	 * */
	public static SFVideoEngine getInstance() {
		return theInstance;
	}
	
	/**
	 * Receives camera frames on whatever thread VEICamera calls back on and pushes them into the
	 * native stream. It also counts frames to log the local frame rate about once per second.
	 */
	private class FrameCapturedCallback implements VEICamera.CameraCallBack {
		/**
		 * Logging window in milliseconds. timeStamp marks the start of the window and nFrameCount
		 * the frames seen since then.
		 */
		private static final int INTERVAL = 1000;
		private long timeStamp = System.currentTimeMillis();
		private long nFrameCount = 0;
		private long duration = 0;

		public FrameCapturedCallback() {
			
		}

		@Override
		public void onErrorNotify(int eResult) {
			// Any camera failure closes the camera and reaches the listener as
			// SFVE_RESULT_DEVICE_ERROR, whatever eResult was.
			camera.close();
			if (callbackListener != null) {
				callbackListener.onErrorNotify(SFVideoEngine.SFVE_RESULT_DEVICE_ERROR);
			} 
		}

		@Override
		public void onOrientationChanged(int Degrees) {
			
		}

		/**
		 * For a file source, a stray camera frame stops the camera and blackens the preview. For
		 * the camera source, the frame is resized, converted in place and written with the
		 * camera's rotation.
		 */
		@Override
		public void onCaptured(byte[] data, int degrees, VEICamera camera) {
			if (currentSource == Source.SFVE_SOURCE_FILE) {
				try {
					camera.stop();
					
					clearLocalPreview();
				}
				catch (RuntimeException e) {
					e.printStackTrace();
					Log.e(TAG, "onPreviewFrame failed with error.");
				}
			} 
			else {				
				// Example: 29 frames counted over 1003 ms log 29 / 1003 * 1000, about 28.9 fps,
				// and then the window restarts.
				duration = System.currentTimeMillis() - timeStamp;				
				if (duration >= INTERVAL)
				{
					Log.d(TAG , "*** LOCAL Average FPS (interval "+INTERVAL+" (msec)): "+ (float) nFrameCount / duration * 1000 + " ***");
					timeStamp = System.currentTimeMillis();
					nFrameCount = 0;
				}
				nFrameCount++;				
				
				// ResizeLock keeps the size check, the halving and the convertor consistent with
				// each other, because javaResetEncoder may swap them from another thread.
				synchronized (ResizeLock) {
					data = resizeToFitEncoder(data);
					// The convertColor return value is dropped, so this relies on the converters
					// writing into data itself, which holds for the zero-padding convertors
					// CreateColorConvertor builds here. Before API 21, frames reported at 0 or 180
					// degrees are still converted as 90.
					if (mApiGreaterThan21 == true  || ((degrees == 90) || (degrees == 270))) {
						mColorConvertor.convertColor(data, degrees, false);
					} else {
						mColorConvertor.convertColor(data, 90, false);
					}
				}

				// The native runtime writes the converted bytes with degrees attached. The Java
				// runtime encodes them first and does not pass degrees on.
				int result = mEngineRuntime.writeFrame(uStreamId, data, degrees);
				// Overflow, timeout and codec errors are not logged; only other failures are.
				if((result != SFVideoEngine.SFVE_RESULT_SUCCESSFUL) &&
						(result != SFVideoEngine.SFVE_RESULT_OVERFLOW) &&
						(result != SFVideoEngine.SFVE_RESULT_TIMEOUT) &&
						(result != SFVideoEngine.SFVE_RESULT_CODEC_ERROR) ) {
				    Log.e(TAG, "onPreviewFrame - SFVEWriteFrame failed with error: " + result);
				}				
			} /* CAM */
		} 

		private byte[] rotateYUV420Degree90(byte[] data, int imageWidth,
				int imageHeight) {
			byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

			int i = 0;
			for (int x = 0; x < imageWidth; x++) {
				for (int y = imageHeight - 1; y >= 0; y--) {
					yuv[i] = data[y * imageWidth + x];
					i++;
				}
			}
			i = imageWidth * imageHeight * 3 / 2 - 1;
			for (int x = imageWidth - 1; x > 0; x = x - 2) {
				for (int y = 0; y < imageHeight / 2; y++) {
					yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth)
							+ x];
					i--;
					yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth)
					              + (x - 1)];
					i--;
				}
			}
			return yuv;
		}
		
		private byte[] rotateYUV420DegreeMinus90(byte[] data, int imageWidth,
				int imageHeight) {
			byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

			int i = 0;
			for (int x = imageWidth - 1; x >= 0; x--) {
				for (int y = 0; y < imageHeight; y++) {
					yuv[i] = data[y * imageWidth + x];
					i++;
				}
			}
			i = imageWidth * imageHeight * 3 / 2 - 1;
			for (int x = imageWidth - 1; x > 0; x = x - 2) {
				for (int y = 0; y < imageHeight / 2; y++) {
					yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth)
							+ x];
					i--;
					yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth)
							+ (x - 1)];
					i--;
				}
			}
			return yuv;
		}

		/**
		 * Returns input unchanged when encoder and camera sizes match, returns a halved copy when
		 * the encoder is exactly half in both dimensions, and throws otherwise. Example: camera
		 * 640x480 with encoder 320x240 halves, while encoder 480x360 throws
		 * UnsupportedOperationException out of the camera callback.
		 */
		private byte[] resizeToFitEncoder(byte[] input) {
			if (mEncoderWidth != mCameraWidth
			        || mEncoderHeight != mCameraHeight) {
		        if (mEncoderWidth == mCameraWidth / 2
			            && mEncoderHeight == mCameraHeight / 2) {
			        input = halveYUV420(input, mCameraWidth, mCameraHeight);
		        } else {
		        	throw new UnsupportedOperationException(
		        	        "Not support yet, NV21 only scale by half!");
		        }
			}

			return input;
		}

		/**
		 * Keeps every second pixel of every second luma row, then copies interleaved chroma pairs
		 * using the row and column steps shown. Example: a 640x480 input gives 320*240 = 76800
		 * luma bytes plus 120 rows of 160 pairs = 38400 chroma bytes, exactly filling the
		 * 115200-byte output.
		 */
		private byte[] halveYUV420(byte[] data, int imageWidth, int imageHeight) {
			byte[] yuv = new byte[imageWidth / 2 * imageHeight / 2 * 3 / 2];
			int i = 0;
			for (int y = 0; y < imageHeight; y += 2) {
				for (int x = 0; x < imageWidth; x += 2) {
					yuv[i] = data[y * imageWidth + x];
					i++;
				}
			}

			int uvOffset = imageWidth * imageHeight;
			for (int y = 0; y < imageHeight / 2; y += 2) {
				for (int x = 0; x < imageWidth; x += 4) {
					yuv[i] = data[uvOffset + y * imageWidth + x];
					i++;
					yuv[i] = data[uvOffset + y * imageWidth + x + 1];
					i++;
				}
			}
			return yuv;
		}
	}
	
	/**
	 * Timer task that captureExecutor runs at the stream frame rate. Each tick sends the prepared
	 * still image in place of a camera frame.
	 */
	private class WriteImage implements Runnable {

		public WriteImage() {

		}

		/**
		 * Reads imageArray without the engine monitor, so it sends whichever frame SetImage last
		 * published once isImageReady is set. The frame is halved under ResizeLock when the
		 * encoder is half size, and a fixed degrees argument of 1 is passed.
		 */
		@Override
		public void run() {
			int degrees = 1;
			byte[] imageTempArray = null;
			byte[] data = imageArray;
			
			if (isImageReady == true) {
				synchronized (ResizeLock) 
				{
					imageTempArray = resizeToFitEncoder(imageArray);
				}
				// Same tolerated results as the camera path: overflow, timeout and codec errors
				// are not logged.
				int result = mEngineRuntime.writeFrame(uStreamId, imageTempArray, degrees);
				if((result != SFVideoEngine.SFVE_RESULT_SUCCESSFUL) &&
						(result != SFVideoEngine.SFVE_RESULT_OVERFLOW) &&
						(result != SFVideoEngine.SFVE_RESULT_TIMEOUT) &&
						(result != SFVideoEngine.SFVE_RESULT_CODEC_ERROR)
						) {
				    Log.e(TAG, "onPreviewFrame - SFVEWriteFrame failed with error: " + result);
				}
			}
		}

		private byte[] rotateYUV420Degree90(byte[] data, int imageWidth,
				int imageHeight) {
			byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

			int i = 0;
			for (int x = 0; x < imageWidth; x++) {
				for (int y = imageHeight - 1; y >= 0; y--) {
					yuv[i] = data[y * imageWidth + x];
					i++;
				}
			}
			i = imageWidth * imageHeight * 3 / 2 - 1;
			for (int x = imageWidth - 1; x > 0; x = x - 2) {
				for (int y = 0; y < imageHeight / 2; y++) {
					yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth)
							+ x];
					i--;
					yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth)
					              + (x - 1)];
					i--;
				}
			}
			return yuv;
		}

		/**
		 * Same size rule as the camera path: equal sizes pass through, exact halves are halved,
		 * and anything else throws. Here the exception leaves the scheduled task, and the executor
		 * then stops running it.
		 */
		private byte[] resizeToFitEncoder(byte[] input) {
			if (mEncoderWidth != mCameraWidth
			        || mEncoderHeight != mCameraHeight) {
		        if (mEncoderWidth == mCameraWidth / 2
			            && mEncoderHeight == mCameraHeight / 2) {
			        input = halveYUV420(input, mCameraWidth, mCameraHeight);
		        } else {
		        	throw new UnsupportedOperationException(
		        	        "Not support yet, NV21 only scale by half!");
		        }
			}
			return input;
		}
		/**
		 * Same sampling as the camera helper; the output holds width/2 * height/2 * 3/2 bytes.
		 */
		private byte[] halveYUV420(byte[] data, int imageWidth, int imageHeight) {
			byte[] yuv = new byte[imageWidth / 2 * imageHeight / 2 * 3 / 2];
			int i = 0;
			for (int y = 0; y < imageHeight; y += 2) {
				for (int x = 0; x < imageWidth; x += 2) {
					yuv[i] = data[y * imageWidth + x];
					i++;
				}
			}

			int uvOffset = imageWidth * imageHeight;
			for (int y = 0; y < imageHeight / 2; y += 2) {
				for (int x = 0; x < imageWidth; x += 4) {
					yuv[i] = data[uvOffset + y * imageWidth + x];
					i++;
					yuv[i] = data[uvOffset + y * imageWidth + x + 1];
					i++;
				}
			}
			return yuv;
		}		
	}
	
	/**
	 * Base for in-place NV21 frame converters. It records frame geometry and layout flags, and
	 * subclasses rotate, mirror and reorder chroma to suit the encoder color format. mBuffer is
	 * scratch space reused between frames and reallocated when the computed size changes.
	 */
	abstract class ConvertColor {
		protected int mStride;
		protected int mSliceHeight;
		protected int mHeight;
		protected int mWidth;
		protected int mSize;
		protected int mYPadding;
		protected boolean mPlanar;
		protected boolean mPanesReversed = false;
		protected byte[] mBuffer;

		/**
		 * Also resets stride and slice height to width and height, so setStride and setSliceHeigth
		 * must be called after it. mSize is the luma byte count, for example 640*480 = 307200.
		 */
		public void setSize(int width, int height) {
			mHeight = height;
			mWidth = width;
			mSliceHeight = height;
			mStride = width;
			mSize = mWidth * mHeight;
		}

		public void setStride(int width) {
			mStride = width;
		}

		public void setSliceHeigth(int height) {
			mSliceHeight = height;
		}

		public void setPlanar(boolean planar) {
			mPlanar = planar;
		}

		public void setYPadding(int padding) {
			mYPadding = padding;
		}

		/**
		 * @return The size of the output buffer needed to hold one converted
		 *         frame
		 */
		public int getBufferSize() {
			// Example: for 640x480, 307200 * 3 / 2 = 460800 bytes, which is one luma plane plus
			// two quarter-size chroma planes.
			return mSize * 3 / 2;
		}

		/**
		 * Each of the five listed YUV420 formats sets the planar flag to true; any other value
		 * leaves the flag unchanged.
		 */
		public void setEncoderColorFormat(int colorFormat) {
			switch (colorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				setPlanar(true);
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				setPlanar(true);
				break;
			default:
				break;
			}
		}

		public void setColorPanesReversed(boolean b) {
			mPanesReversed = b;
		}

		/**
		 * Converts data for the given rotation and optional horizontal mirror, and returns the
		 * buffer holding the result. That buffer is data itself unless a subclass copies into
		 * mBuffer.
		 */
		public abstract byte[] convertColor(byte[] data, int degrees, boolean flipX);
		
		public int getStride() {
			return mStride;
		}

		public int getSliceHeigth() {
			return mSliceHeight;
		}

		public int getYPadding() {
			return mYPadding;
		}

		public boolean getPlanar() {
			return mPlanar;
		}

		public boolean getUVPanesReversed() {
			return mPanesReversed;
		}
	}
	
	/**
	 * Turns NV21 (a Y plane, then interleaved V/U) into I420 order, which is a Y plane, then a
	 * full U plane, then a full V plane, optionally rotating on the way. It is chosen for the
	 * planar MediaCodec format and as the fallback.
	 */
	private class ConverterNV21ToY420 extends ConvertColor {
		private ConverterNV21ToY420() {
			super();
		}

		@Override
		public byte[] convertColor(byte[] data, int degrees, boolean flipX) {
			// Scratch size is sliceHeight*stride*3/2 plus padding. For unpadded 640x480 that is
			// 460800 bytes, which is enough for the rotated copies below.
			if (mBuffer == null
					|| mBuffer.length != mSliceHeight * 3 * mStride / 2
							+ mYPadding) {
				mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
			}
			// Only unpadded semi-planar frames are converted in place
			if ((mPlanar || mSliceHeight != mHeight || mStride != mWidth) == false) {
				// Degrees other than 90, 180 and 270 fall to the default case, which only mirrors
				// and splits chroma.
				switch (degrees) {
				// Rotated luma is built in mBuffer: output row k holds input column mWidth-1-k
				// read top to bottom, so a 640x480 frame becomes 480 wide and 640 tall. The whole
				// frame is then copied back into data.
				case 90: {
					if (mBuffer == null || mBuffer.length != mSliceHeight * 3
							* mStride / 2 + mYPadding) {
						mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
					}
					// Convert Y-only
					{
						int i = 0;
						for (int x = mWidth - 1; x >= 0; --x)
							for (int y = 0; y < mHeight; y++) {
								mBuffer[i] = data[mWidth * y + x];
								i++;
							}
					}
					// Convert UV plane
					{
						// Within each interleaved row, odd offsets are U and even offsets are V.
						// All U samples are written first, starting at mSize, then all V samples,
						// both walking the columns right to left.
						int i = mWidth * mHeight;
						// Copy U
						for (int x = mWidth - 1; x > 0; x = x - 2)
							for (int y = 0; y < mHeight / 2; y++) {
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
										+ x];
								i++;
							}
						// Copy V
						for (int x = mWidth - 1; x > 0; x = x - 2)
							for (int y = 0; y < mHeight / 2; y++) {
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
										+ (x - 1)];
								i++;
							}
					}

					System.arraycopy(mBuffer, 0, data, 0, mSize * 3 / 2);
					break;
				}
				// Luma rows are swapped top with bottom and reversed, unless flipX is set, which
				// leaves a plain vertical flip. Chroma goes through mBuffer, and only its U and V
				// region is copied back. Nothing happens when the panes are reversed.
				case 180: {
					if (!mPanesReversed) {
						// Rotate the Y plane in place
						int colInit = flipX ? 0 : mWidth - 1;
						int colStep = flipX ? 1 : -1;
						for (int rOld = 0, rNew = mHeight - 1; rOld < mHeight / 2; rOld++, rNew--) {
							int idx = rOld * mWidth;
							int idxNew = rNew * mWidth;
							for (int cOld = 0, cNew = colInit; cOld < mWidth; cOld++, cNew += colStep) {
								byte tmp = data[idx + cOld];
								data[idx + cOld] = data[idxNew + cNew];
								data[idxNew + cNew] = tmp;
							}
						}
						// Split the interleaved VU plane into rotated U and V planes
						colInit = flipX ? 0 : mWidth / 2 - 1;
						colStep = flipX ? 1 : -1;
						// Each interleaved chroma row of mWidth bytes yields mWidth/2 V and
						// mWidth/2 U samples, written into the mirrored row of separate planes.
						// The U plane starts at mSize and the V plane at mSize*5/4, for example
						// 307200 and 384000 at 640x480.
						for (int rOld = 0, rNew = mHeight / 2 - 1; rOld < mHeight / 2; rOld++, rNew--) {
							int idx = mSize + mWidth * rOld;
							int uIdxNew = mSize + mWidth * rNew / 2;
							int vIdxNew = mSize * 5 / 4 + mWidth * rNew / 2;
							for (int cOld = 0, cNew = colInit; cOld < mWidth; cOld += 2, cNew += colStep) {
								mBuffer[vIdxNew + cNew] = data[idx + cOld];
								mBuffer[uIdxNew + cNew] = data[idx + cOld + 1];
							}
						}
						System.arraycopy(mBuffer, mSize, data, mSize, mSize / 2);
					}
					break;
				}
				// Mirror of the 90 case: output row k holds input column k read bottom to top, and
				// each chroma plane is read from the bottom row upward.
				case 270: {
					if (mBuffer == null || mBuffer.length != mSliceHeight * 3
							* mStride / 2 + mYPadding) {
						mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
					}
					// Convert Y-only
					{
						int i = 0;
						for (int x = 0; x < mWidth; x++)
							for (int y = mHeight - 1; y >= 0; --y) {
								mBuffer[i] = data[mWidth * y + x];
								i++;
							}		
					}
					// Convert UV plane
					{
						// U comes from the odd byte of each pair (x + 1) and V from the even byte,
						// and again the U plane is written first.
						int i = mWidth * mHeight;
						// Copy U
						for (int x = 0; x <= mWidth-1 ; x += 2) 
							for (int y = (mHeight / 2)-1; y >= 0; --y) {
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
										+ x + 1];
								i++;
							}
						// Copy V
						for (int x = 0; x <= mWidth-1 ; x += 2) 
							for (int y = (mHeight / 2)-1; y >= 0; --y) {
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
										+ x];
								i++;
							}
					}

					System.arraycopy(mBuffer, 0, data, 0, mSize * 3 / 2);
					break;
				}
				// With no rotation the luma plane stays in place apart from an optional mirror.
				// Only chroma is split into planes through mBuffer and copied back.
				case 0:
				default: {
					// Mirror the Y rows in place
					if (flipX) {
						for (int r = 0; r < mHeight; r++) {
							int idx = r * mWidth;
							for (int cOld = 0, cNew = mWidth - 1; cOld < mWidth / 2; cOld++, cNew--) {
								byte tmp = data[idx + cOld];
								data[idx + cOld] = data[idx + cNew];
								data[idx + cNew] = tmp;
							}
						}
					}
					// Split the interleaved VU plane into U and V planes
					if (!mPanesReversed) {
						// Without flipX the columns run forward from 0. With flipX they start near
						// the end of the half-width row and run backward, so the split planes are
						// mirrored too.
						int colInit = flipX ? mWidth / 2 - 2 : 0;
						int colStep = flipX ? -1 : 1;
						for (int r = 0; r < mHeight / 2; r++) {
							int idx = mSize + mWidth * r;
							int uIdxNew = mSize + mWidth * r / 2;
							int vIdxNew = mSize * 5 / 4 + mWidth * r / 2;
							for (int cOld = 0, cNew = colInit; cOld < mWidth; cOld += 2, cNew += colStep) {
								mBuffer[vIdxNew + cNew] = data[idx + cOld];
								mBuffer[uIdxNew + cNew + 1] = data[idx + cOld + 1];
							}
						}
					}
					System.arraycopy(mBuffer, mSize, data, mSize, mSize / 2);
					break;
				}
				}
			}
			return data;
		}		
	}
	
	/**
	 * Turns NV21 into NV12, which keeps a single interleaved chroma plane but stores U before V.
	 * It is used for the semi-planar MediaCodec format.
	 */
	private class ConverterNV21ToNV12 extends ConvertColor {
		private ConverterNV21ToNV12() {
			super();
		}

		@Override
		public byte[] convertColor(byte[] data, int degrees, boolean flipX) {
			if (mBuffer == null
					|| mBuffer.length != mSliceHeight * 3 * mStride / 2
							+ mYPadding) {
				mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
			}

			// Only unpadded frames are converted in place
			if ((mSliceHeight != mHeight || mStride != mWidth) == false) {
				// Rotations of 90 and 270 go through mBuffer and are copied back. Rotations of 180
				// and 0 work in place, using at most one byte of mBuffer as a swap slot.
				switch (degrees) {
				// Same luma rotation as the I420 convertor. The chroma loop writes each pair as U
				// then V, so the output stays interleaved.
				case 90: {
					if (mBuffer == null || mBuffer.length != mSliceHeight * 3
							* mStride / 2 + mYPadding) {
						mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
					}
					// Convert Y-only
					{
						int i = 0;
						for (int x = mWidth - 1; x >= 0; --x)
							for (int y = 0; y < mHeight; y++) {
								mBuffer[i] = data[mWidth * y + x];
								i++;
							}
					}
					// Convert UV plane
					{
						int i = mWidth * mHeight;
						// Copy U & V
						for (int x = mWidth - 1; x > 0; x = x - 2)
							for (int y = 0; y < mHeight / 2; y++) {
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
										+ x];
								i++;
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
										+ (x - 1)];
								i++;
							}
					}

					System.arraycopy(mBuffer, 0, data, 0, mSize * 3 / 2);
					break;
				}
				// Chroma rows are swapped top with bottom, reversing pair order unless flipX is
				// set, and each swap also exchanges the two bytes so V/U becomes U/V. At 480 luma
				// rows there are 240 chroma rows and 120 row swaps.
				case 180: {
					if (!mPanesReversed) {
						// Rotate the Y plane in place
						int colInit = flipX ? 0 : mWidth - 1;
						int colStep = flipX ? 1 : -1;
						for (int rOld = 0, rNew = mHeight - 1; rOld < mHeight / 2; rOld++, rNew--) {
							int idx = rOld * mWidth;
							int idxNew = rNew * mWidth;
							for (int cOld = 0, cNew = colInit; cOld < mWidth; cOld++, cNew += colStep) {
								byte tmp = data[idx + cOld];
								data[idx + cOld] = data[idxNew + cNew];
								data[idxNew + cNew] = tmp;
							}
						}
						// Rotate the UV plane in place, swapping U and V
						colInit = flipX ? 0 : mWidth - 2;
						colStep = flipX ? 2 : -2;
						for (int rOld = 0, rNew = mHeight / 2 - 1; rOld < mHeight / 4; rOld++, rNew--) {
							int idx = mSize + mWidth * rOld;
							int idxNew = mSize + mWidth * rNew;
							for (int cOld = 0, cNew = colInit; cOld < mWidth; cOld += 2, cNew += colStep) {
								byte tmp = data[idx + cOld];
								data[idx + cOld] = data[idxNew + cNew + 1];
								data[idxNew + cNew + 1] = tmp;
								tmp = data[idx + cOld + 1];
								data[idx + cOld + 1] = data[idxNew + cNew];
								data[idxNew + cNew] = tmp;
							}
						}
					}
					break;
				}
				// Reads pairs from the bottom chroma row upward, writing U (x + 1) before V (x)
				// for each pair.
				case 270: {
					if (mBuffer == null || mBuffer.length != mSliceHeight * 3
							* mStride / 2 + mYPadding) {
						mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
					}
					// Convert Y-only
					{
						int i = 0;
						for (int x = 0; x < mWidth; x++)
							for (int y = mHeight - 1; y >= 0; --y) {
								mBuffer[i] = data[mWidth * y + x];
								i++;
							}
					}
					// Convert UV plane
					{
						int i = mWidth * mHeight;
						// Copy U & V
						for (int x = 0; x <= mWidth-1 ; x += 2) 
							for (int y = (mHeight / 2)-1; y >= 0; --y) {
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
								                  + x + 1];
								i++;
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
								                  + x];		
								i++;
							}
					}

					System.arraycopy(mBuffer, 0, data, 0, mSize * 3 / 2);
					break;
				}
				// Without rotation, only the byte order inside each chroma pair changes, plus the
				// optional mirror of luma rows and chroma pairs. mBuffer[0] serves as the swap
				// temporary.
				case 0:
				default: {
					if (!mPanesReversed) {
						// Mirror the Y rows in place
						if (flipX) {
							for (int r = 0; r < mHeight; r++) {
								int idx = r * mWidth;
								for (int cOld = 0, cNew = mWidth - 1; cOld < mWidth / 2; cOld++, cNew--) {
									byte tmp = data[idx + cOld];
									data[idx + cOld] = data[idx + cNew];
									data[idx + cNew] = tmp;
								}
							}
						}
						// Swap V and U of each pair
						for (int r = 0; r < mHeight / 2; r++) {
							int idx = mSize + mWidth * r;
							for (int c = 0; c < mWidth; c += 2) {
								mBuffer[0] = data[idx + c + 1];
								data[idx + c + 1] = data[idx + c];
								data[idx + c] = mBuffer[0];
							}
						}
						// Mirror the UV pairs in place
						if (flipX) {
							for (int r = 0; r < mHeight / 2; r++) {
								int idx = mSize + mWidth * r;
								for (int c = 0; c < mWidth / 2; c += 2) {
									int cNew = mWidth - 2 - c;
									byte tmp = data[idx + c];
									data[idx + c] = data[idx + cNew];
									data[idx + cNew] = tmp;
									tmp = data[idx + c + 1];
									data[idx + c + 1] = data[idx + cNew + 1];
									data[idx + cNew + 1] = tmp;
								}
							}
						}
					}
					break;
				}
				}
				// With padding, luma is copied into mBuffer and chroma is placed mYPadding bytes
				// later, and mBuffer is returned instead of data. The convertors built in this
				// class use padding 0, so data itself comes back.
				if (mYPadding > 0) {
					System.arraycopy(data, 0, mBuffer, 0, mSize);
					System.arraycopy(data, mSize, mBuffer, mSize + mYPadding,
							mSize / 2);
					data = mBuffer;
				}
			}
			return data;
		}
	}
	
	/**
	 * Leaves the NV21 byte order alone and only rotates. It is chosen when both camera and encoder
	 * use NV21, which is the native codec path.
	 */
	private class ConverterKeepFormat extends ConvertColor {
		private ConverterKeepFormat() {
			super();
		}

		@Override
		public byte[] convertColor(byte[] data, int degrees, boolean flipX) {
			
			if (mBuffer == null
					|| mBuffer.length != mSliceHeight * 3 * mStride / 2
							+ mYPadding) {
				mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
			}
			
			// Only unpadded frames are rotated in place
			if ((mSliceHeight != mHeight || mStride != mWidth) == false) {
				// Only 90, 180 and 270 change the frame; 0 and any other value return data
				// untouched.
				switch (degrees) {
				case 90: {
					if (mBuffer == null || mBuffer.length != mSliceHeight * 3
							* mStride / 2 + mYPadding) {
						mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
					}
					// Convert Y-only
					{
						int i = 0;
						for (int x = mWidth - 1; x >= 0; --x)
							for (int y = 0; y < mHeight; y++) {
								mBuffer[i] = data[mWidth * y + x];
								i++;
							}
					}
					// Convert UV plane
					{
						// Chroma pairs are copied in their original V-then-U order while walking
						// the columns right to left, so the rotated frame is still NV21.
						int i = mWidth * mHeight;
						// Copy U & V
						for (int x = mWidth - 1; x > 0; x = x - 2) {
							for (int y = 0; y < mHeight / 2; y++) {
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
										+ x - 1];
								i++;
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
										+ x];
								i++;
							}
						}
					}

					System.arraycopy(mBuffer, 0, data, 0, mSize * 3 / 2);
					break;
				}
				// Same in-place luma flip as the other convertors. Chroma rows and pairs are
				// swapped without exchanging the bytes inside a pair.
				case 180: {
					if (!mPanesReversed) {
						// Rotate the Y plane in place
						int colInit = flipX ? 0 : mWidth - 1;
						int colStep = flipX ? 1 : -1;
						for (int rOld = 0, rNew = mHeight - 1; rOld < mHeight / 2; rOld++, rNew--) {
							int idx = rOld * mWidth;
							int idxNew = rNew * mWidth;
							for (int cOld = 0, cNew = colInit; cOld < mWidth; cOld++, cNew += colStep) {
								byte tmp = data[idx + cOld];
								data[idx + cOld] = data[idxNew + cNew];
								data[idxNew + cNew] = tmp;
							}
						}
						// Rotate the UV plane in place, keeping the pair order
						colInit = flipX ? 0 : mWidth - 2;
						colStep = flipX ? 2 : -2;
						for (int rOld = 0, rNew = mHeight / 2 - 1; rOld < mHeight / 4; rOld++, rNew--) {
							int idx = mSize + mWidth * rOld;
							int idxNew = mSize + mWidth * rNew;
							for (int cOld = 0, cNew = colInit; cOld < mWidth; cOld += 2, cNew += colStep) {
								byte tmp = data[idx + cOld];
								data[idx + cOld] = data[idxNew + cNew];
								data[idxNew + cNew] = tmp;
								tmp = data[idx + cOld + 1];
								data[idx + cOld + 1] = data[idxNew + cNew + 1];
								data[idxNew + cNew + 1] = tmp;
							}
						}
					}
					break;
				}
				case 270: {
					if (mBuffer == null || mBuffer.length != mSliceHeight * 3
							* mStride / 2 + mYPadding) {
						mBuffer = new byte[mSliceHeight * 3 * mStride / 2 + mYPadding];
					}
					// Convert Y-only
					{
						int i = 0;
						for (int x = 0; x < mWidth; x++)
							for (int y = mHeight - 1; y >= 0; --y) {
								mBuffer[i] = data[mWidth * y + x];
								i++;
							}		
					}
					// Convert UV plane
					{
						// Pairs are read from the bottom chroma row upward and written as V (x)
						// then U (x + 1), which keeps NV21 order.
						int i = mWidth * mHeight;
						// Copy U & V
						for (int x = 0; x <= mWidth-1 ; x += 2) 
							for (int y = (mHeight / 2)-1; y >= 0; --y) {
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
								                  + x];
								i++;
								mBuffer[i] = data[mWidth * mHeight + mWidth * y
								                  + (x + 1)];
								i++;
							}
					}

					System.arraycopy(mBuffer, 0, data, 0, mSize * 3 / 2);
					break;
				}
				default:
					break;
				}
			}
			return data;
		}
	}
	
	/**
	 * Requires both an encoder and a decoder for video/avc before any state is touched. Then,
	 * under the engine monitor, it resets every surface, buffer and executor field and creates a
	 * camera object from the current context. Finally it asks the native library to initialize and
	 * create the single stream whose id every later call uses. A second call without cleanup
	 * returns SFVE_RESULT_INVALID_STATE.
	 */
	public int initialize(CallbackListener listener) {
		LogIn("initialize");
				
		int ret = SFVE_RESULT_SUCCESSFUL;
		 
		// Check Java MediaCodec support
		if ((isHWCodecEncoder() == -1) || (isHWCodecDecoder() == -1)) {
		    Log.e(TAG, "Device unsupports AVC codec (both SW and HW)");
		    return SFVE_RESULT_UNSUPPORTED;
		}
		
		// The flag is set before the native calls so a concurrent initialize is rejected. Each
		// failure path below clears it again, so a later attempt can retry.
		synchronized (this) {
			if (initialized == true) {
				return SFVE_RESULT_INVALID_STATE;
			}
			
			initialized = true;
			
			uStreamId = SFVE_INVALID_ID;
			
			camera = null;
			
			LocalPreviewSurface = null;
			LocalPreviewSurfaceHolder = null;
			bLocalSurfaceHolderReady = false;
			
			RemoteViewSurface = null;
			RemoteViewSurfaceHolder = null;
			bRemoteSurfaceHolderReady = false;
			nRemoteViewWidth = SFVE_INVALID_ID;
			nRemoteViewHeight = SFVE_INVALID_ID;
			
			mBitmapBufferCurIdx = 0;
			mBitmapBuffer = new Bitmap[MAX_DECODED_BITMAP_NUMS];
			for (int i = 0; i < MAX_DECODED_BITMAP_NUMS; ++i) {
				mBitmapBuffer[i] = null;
			}
			
			// new Handler() binds to the calling thread's Looper, so initialize must run on a
			// thread that has one. clearLocalPreview, clearRemoteView and the native receive path
			// post their UI work through this handler.
			handler = new Handler();
			
			imageFilePath = null;
			imageResourceId = -1;
			isImageReady = false;
			
			captureExecutor = null;
			// Single worker that runs SetImage jobs one at a time, so image decodes never overlap.
			setImageExecutor = Executors.newFixedThreadPool(1);
			
			currentSource = Source.SFVE_SOURCE_CAMERA;
			
			// The camera object is built from whatever context setContext stored, so setContext
			// has to come before initialize for the camera to get one.
			camera =  new VEICamera(context,tracing);
			
			mCameraId = -1;
			
			// The native runtime stays the default until setupCodec chooses the Java hardware
			// index.
			mEngineRuntime = new SFVideoEngineNative();
			bUsingJavaCodec = false;

			try {
				callbackListener = listener;
				
				// Initialize from native library
				ret = SFVEInitialize();
				if (ret != SFVE_RESULT_SUCCESSFUL) {
					initialized = false;
					return ret;
				}
				
				int[] puStreamId = new int[1];
				
				// Allocate a new stream in native library
				ret = SFVECreateStream(puStreamId);
				if (ret != SFVE_RESULT_SUCCESSFUL) {
					initialized = false;
					return ret;
				}
				
				// Every later native call passes this id. SFVE_INVALID_ID (0) marks that no stream
				// exists.
				uStreamId = puStreamId[0];
			}
			catch (Exception e) {
				ret = SFVE_RESULT_SYSTEM_ERROR;
				initialized = false;
			}
		}
		
		LogOut("initialize");

		return ret;
	}
	
	/**
	 * Cleanup
	 * */
	public void cleanup() {
		// Tears down in order: the camera, then surfaces and bitmaps, then executors; it then
		// stops a non-idle native stream, deletes it and calls SFVECleanup. The context is also
		// dropped, so setContext is needed again before the next initialize if the camera or
		// resource images should have a context.
		LogIn("cleanup");
		
		synchronized (this) {
			if (initialized == false) {
				return;
			}
			
			initialized = false;
			
			//close camera.
			camera.close();
			camera = null;
			
			callbackListener = null;
			
			LocalPreviewSurface = null;
			LocalPreviewSurfaceHolder = null;
			bLocalSurfaceHolderReady = false;
			
			RemoteViewSurface = null;
			RemoteViewSurfaceHolder = null;
			bRemoteSurfaceHolderReady = false;
			nRemoteViewWidth = SFVE_INVALID_ID;
			nRemoteViewHeight = SFVE_INVALID_ID;
			
			mBitmapBufferCurIdx = 0;
			for (int i = 0; i < MAX_DECODED_BITMAP_NUMS; ++i) {
				if (mBitmapBuffer[i] != null) {
					mBitmapBuffer[i].recycle();
					mBitmapBuffer[i] = null;
				}
			}
			
			handler = null;
			previewCallback = null;
			
			imageFilePath = null;
			imageResourceId = -1;
			isImageReady = false;
			
			context = null;
			// stopCaptureFromFile already sets captureExecutor to null. shutdownNow interrupts a
			// running task but does not wait for it to finish.
			if (captureExecutor != null) {
				stopCaptureFromFile();
				captureExecutor = null;
			}
			
			if (setImageExecutor != null) {
				Log.i(TAG, "setImageExecutor.shutdownNow()");
				setImageExecutor.shutdownNow();
				setImageExecutor = null;
			}
			
			currentSource = Source.SFVE_SOURCE_CAMERA;
			
			// A stream is stopped only while not idle, but deleted whenever one exists. Both
			// happen before SFVECleanup releases the library.
			if ((uStreamId != SFVE_INVALID_ID) && (isIdle() == false)) {
				SFVEStopStream(uStreamId);
			}
			
			if (uStreamId != SFVE_INVALID_ID) {
				SFVEDeleteStream(uStreamId);
				uStreamId = SFVE_INVALID_ID;
			}
			
			SFVECleanup();
		}
		
		LogOut("cleanup");
	}
	
	public String getVersion() {
		LogIn("getVersion");
		
		LogOut("getVersion");
		return SFVEGetVersion();
	}
	
	public Source getSource() {
		LogIn("getSource");
		
		LogOut("getSource");
		return currentSource;
	}
	
	/**
	 * Before initialize this returns SFVE_INCAMERA, the same value a real answer could give.
	 */
	public CameraFacing getCameraFacing() {
		LogIn("getCameraFacing");
		
		CameraFacing direction = CameraFacing.SFVE_INCAMERA;
		
		synchronized (this) {
			if (initialized == false) {
				return direction;
			}
			
			direction = (camera.getDirection() == VEICamera.CameraFacing.SFVE_INCAMERA) ? CameraFacing.SFVE_INCAMERA : CameraFacing.SFVE_OUTCAMERA;
		}
		
		LogOut("getCameraFacing");
		return direction;
	}
	
	public int getCameraId() {
		LogIn("getCameraId");
		
		int id = -1;
		
		synchronized (this) {
			if (initialized == false) {
				return id;
			}
			
			id = camera.getId();
		}
		
		LogOut("getCameraId");
		return id;
	}
	
	/**
	 * Opens the camera with id -1, leaving the choice to VEICamera. On success it copies the
	 * camera's supported color formats into mCameraListColorFormat, which is the only place that
	 * list is filled; codec negotiation reads it.
	 */
	public int setDefaultCamera() {
		LogIn("setDefaultCamera");
		
		// Unspecified camera ID to use
		int ret = setCamera(-1);
		if (ret == SFVE_RESULT_SUCCESSFUL) {
			mCameraListColorFormat = VEICamera.mListSupportColorFormat;
		}
		
		LogOut("setDefaultCamera");
		return ret;
	}
	
	/**
	 * Looks up a camera id by direction. If nothing matches, it returns
	 * SFVE_RESULT_DEVICE_NOT_FOUND without touching the current camera.
	 */
	public int setCamera(CameraFacing direction) {
		LogIn("setCamera");
		
		VEICamera.CameraFacing dir = (direction == CameraFacing.SFVE_INCAMERA) ? VEICamera.CameraFacing.SFVE_INCAMERA : VEICamera.CameraFacing.SFVE_OUTCAMERA;
	
		// Find camera by direction
		int id = VEICamera.findCamera(dir);
		
		int ret = SFVE_RESULT_DEVICE_NOT_FOUND;
		if (id != -1) {
			ret = setCamera(id);	
		}
		
		LogOut("setCamera");
		return ret;
	}	
	
	/**
	 * Always closes the current camera first. While no stream runs, the new camera is just opened.
	 * While a camera-sourced stream runs, it is opened, configured and its preview restarted.
	 * While a file-sourced stream runs, the camera is left closed. mCameraId keeps the id used by
	 * later reopen and restart calls.
	 */
	public int setCamera(int id) {
		LogIn("setCamera");
		
		int ret = SFVE_RESULT_SUCCESSFUL;
		
		synchronized (this) {
			if (initialized == false) {
				return SFVE_RESULT_INVALID_STATE;
			}
			
			// Release the previous used camera if need
			camera.close();
			
			if (isRunning() == false) {
				Log.v(TAG, "setCamera() - Select camera for first time");
				
				// Select camera for first time
				ret = camera.open(id);
			}
			else {
				if (currentSource == Source.SFVE_SOURCE_CAMERA) {
					Log.v(TAG, "setCamera() - Change camera direction");
					
					// Change camera direction
					ret = startCamera(id);
				}
			}
			
			if (ret == SFVE_RESULT_SUCCESSFUL) {
				mCameraId = camera.getId();
			}
		}
		
		LogOut("setCamera");
		return ret;
	}
	
	/**
	 * Opens, configures, then restarts the preview, and each step runs only if the previous one
	 * succeeded. A preview failure is logged and also returned.
	 */
	private int startCamera(int id) {
		int ret = camera.open(id);
		if (ret == SFVE_RESULT_SUCCESSFUL) {
			ret = setupCamera();
			if (ret == SFVE_RESULT_SUCCESSFUL) {
				ret = localSurfaceReset();
				if (ret != SFVE_RESULT_SUCCESSFUL) {
					Log.e(TAG, "localSurfaceReset - failed with error: " + ret);
				}
			}
		}	
		return ret;
	}
	
	/**
	 * Closes and fully restarts the camera last chosen. It is used after surface size changes,
	 * frame-rate changes and source switches.
	 */
	private int restartCamera() {
		camera.close();
		return startCamera(mCameraId);
	}
	
	/**
	 * Opens the last chosen camera and reapplies stream settings through setupCamera only when the
	 * stream is not idle, since setupCamera reads the native stream's size and frame rate.
	 */
	private int reopenCamera() {
		int ret = camera.open(mCameraId);
		if (ret != SFVE_RESULT_SUCCESSFUL) {
			Log.e(TAG, "changeCamera - openCamera failed with error: " + ret);
		}
		else {
			// Configure camera again
			if (isIdle() == true) {
				// Just open camera, don't apply stream settings 
			}
			else {
				ret = setupCamera();
			}
		}
		return ret;
	}
	
	/**
	 * Paints the preview view black on the main thread, running directly when already there and
	 * posting through handler otherwise.
	 */
	private void clearLocalPreview() {
		Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (LocalHolderLock) {
							if (LocalPreviewSurface != null) {
								LocalPreviewSurface.setBackgroundColor(Color.BLACK);
							}
						}
					} 
					catch (RuntimeException e) {
						e.printStackTrace();
						Log.e(TAG, "clearLocalPreview is failed.");
					}
				}
		};
		
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			r.run();
		} 
		else {
			handler.post(r);
		}		
	}
	
	/**
	 * Reopens the last camera first, so a failure there is returned before the surface is touched.
	 * A null surface detaches and clears the preview yet still returns SFVE_RESULT_INVALID_PARAM.
	 * A surface whose reset fails throws RuntimeException instead of returning a code.
	 */
	public int setLocalPreview(SurfaceView surface) {
		LogIn("setLocalPreview");
		
		int result = SFVE_RESULT_SUCCESSFUL;
		
		synchronized (this) {
			if (initialized == false) {
				return SFVE_RESULT_INVALID_STATE;
			}
			result = reopenCamera();
			if( result != SFVE_RESULT_SUCCESSFUL )
				return result;

			// Null surface means the caller wants to close the local preview
			if (surface == null) {
				Log.e(TAG, "setLocalPreview - null");
				
				synchronized (LocalHolderLock) {
					bLocalSurfaceHolderReady = false;
					// Clear callback before de-assigning the surface
					if (LocalPreviewSurfaceHolder != null) {
						LocalPreviewSurfaceHolder.removeCallback(LocalPreviewCallback);
					}
					LocalPreviewSurfaceHolder = null;
					LocalPreviewSurface = null;
				}				
					
				LogOut("setLocalPreview - null");
				return SFVE_RESULT_INVALID_PARAM;
			} 
			else 
			{
				LocalPreviewSurface = surface;
				LocalPreviewSurfaceHolder = LocalPreviewSurface.getHolder();
				if (LocalPreviewSurfaceHolder == null) {
					Log.e(TAG, "setLocalPreview - Invalid surface holder");
					return SFVE_RESULT_INVALID_PARAM;
				}
				
				LocalPreviewSurfaceHolder.setKeepScreenOn(true);
				LocalPreviewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				
				// Assign callback
				LocalPreviewSurfaceHolder.addCallback(LocalPreviewCallback);

				// Starts the preview at once if the holder is already ready and the stream active,
				// or replays the surface callbacks for a surface that is already valid.
				result = localSurfaceReset();
				if (result != SFVE_RESULT_SUCCESSFUL) {
					throw new  RuntimeException("localSurfaceReset failed" + " with error: "  + result);
				}
			}
		}
		
		LogOut("setLocalPreview");
		return result;
	}	
	
	/**
	 * Same null handling as setLocalPreview. A non-null surface gets the callback and, if already
	 * valid, replayed callbacks; in Java-codec mode it also becomes the decoder's output, with a
	 * decoder restart.
	 */
	public int setRemoteView(SurfaceView surface) {
		LogIn("setRemoteView()");
		
		int ret = SFVE_RESULT_SUCCESSFUL;
		
		synchronized (this) {
			if (initialized == false) {
				return SFVE_RESULT_INVALID_STATE;
			}
			
			// Null surface means the caller wants to close the remote preview
			if (surface == null) {
				Log.e(TAG, "setRemoteView - null");
				
				synchronized (RemoteHolderLock) {
					bRemoteSurfaceHolderReady = false;
					if (RemoteViewSurfaceHolder != null) {
						RemoteViewSurfaceHolder.removeCallback(RemoteViewCallback);
					}
					RemoteViewSurfaceHolder = null;
					RemoteViewSurface = null;
				}

				LogOut("setRemoteView");
				return SFVE_RESULT_INVALID_PARAM;
			} 
			else {
				RemoteViewSurface = surface;
				RemoteViewSurfaceHolder = RemoteViewSurface.getHolder();
				RemoteViewSurfaceHolder.setKeepScreenOn(true);
				
				// Assign callback
				RemoteViewSurfaceHolder.addCallback(RemoteViewCallback);
				
				remoteSurfaceReset();
				
				if( bUsingJavaCodec && avcCodec != null )
				{
					avcCodec.setSurfaceView( RemoteViewSurface );
					avcCodec.restartDecoder();
				}
			}
		}
		
		LogOut("setRemoteView");
		return ret;
	}
	
	/**
	 * This method is used to set an image source.
	 * */
	public int setImage(String filePath) {
		// Only records a readable file path; the image is decoded later, when setImage(int) or
		// setupStream queues SetImage. A null or empty path clears the selection, so SetImage
		// sends a gray frame. An absent or unreadable file keeps the previous selection and still
		// returns SFVE_RESULT_SUCCESSFUL.
		LogIn("setImage");
		
		int ret = SFVE_RESULT_SUCCESSFUL;
		if(filePath == null || filePath.isEmpty())
		{
		    synchronized (this) {
		        imageFilePath = null;
		        imageResourceId = -1;
		    }
		}
		else
		{
	        File fImage = new File(filePath);
	         if (fImage.isFile() &&
	                fImage.exists() &&
	                fImage.canRead()) {
	            synchronized (this) {
	                imageFilePath = filePath;
	                imageResourceId = -1;
	            }
	            LogOut("setImage");
	    	}
		}
		return ret;
	}
	
	/**
	 * This method is used to set an image source from a resource id.
	 * */
	public int setImage(int resId) {
		// Requires initialize and a context and rejects negative ids. It then clears any file path
		// and immediately queues SetImage on setImageExecutor.
		LogIn("setImage");
		
		int ret = SFVE_RESULT_SUCCESSFUL;
		
		synchronized (this) {
			if (initialized == false) {
				return SFVE_RESULT_INVALID_STATE;
			}
			
	        if (context == null) {
	        	Log.i(TAG, "Context is null");
	        	return SFVE_RESULT_INVALID_STATE;
	        }
	        
			if (resId < 0) {
			    return SFVE_RESULT_INVALID_PARAM;
			}
			
			imageFilePath = null;
			imageResourceId = resId;
			
			setImageExecutor.execute(new SetImage());
		}
		
		LogOut("setImage");
		return ret;
	}
	
	/**
	 * Builds imageArray, the converted still frame that WriteImage sends, at the native stream
	 * size from the selected file, the selected resource or a gray fill. It holds the engine
	 * monitor for the whole decode, so it cannot run while setupStream still holds it. Any failure
	 * reaches the listener as SFVE_RESULT_IMAGE_ERROR.
	 */
	private class SetImage implements Runnable {
		public SetImage() {
			
		}
		@Override
		public void run() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The first decode reads only the bounds into outWidth and outHeight, so the sample
			// size can be chosen before any pixels are allocated.
			options.inJustDecodeBounds = true;
			
			// Enable Purgable
			options.inPurgeable = true;
			
			// Enable Input Shareable
			options.inInputShareable = true;
			
			synchronized (SFVideoEngine.this) {			
				try {
					int[] piWidth = new int[1];
					int[] piHeight = new int[1];
					// setupStream creates the convertor, so calling setImage(int) before
					// setupStream reports an image error instead of building a frame.
					if (mColorConvertor == null) {
						Log.w(TAG, "SetImage - Convertor is not ready!");
						if (callbackListener != null) {
							callbackListener.onErrorNotify(SFVE_RESULT_IMAGE_ERROR);
						}
						return;
					}

					// If the native size query fails, the size falls back to 640x480.
					if (SFVEGetWidth(uStreamId, piWidth) != SFVE_RESULT_SUCCESSFUL) {
						piWidth[0] = SFVE_DEFAULT_WIDTH;
					}
					
					if (SFVEGetHeight(uStreamId, piHeight) != SFVE_RESULT_SUCCESSFUL) {
						piHeight[0] = SFVE_DEFAULT_HEIGHT;
					}

					// No image selected: send a plain gray frame
					if (imageFilePath == null && imageResourceId < 0) {	
						// With nothing selected, a gray ARGB bitmap of the stream size is encoded
						// to NV21 and converted with 90 degrees. Example: Color.GRAY has R = G = B
						// = 136, giving Y = ((220 * 136 + 128) >> 8) + 16 = 133 and U = V = 128.
						Bitmap image = Bitmap.createBitmap(piWidth[0], piHeight[0], Bitmap.Config.ARGB_8888);
						image.eraseColor(Color.GRAY);
						
						int size = piWidth[0] * piHeight[0];
						
						imageArray = new byte[size * 3 / 2];
						
						imageArray = getNV21(image.getWidth(), image.getHeight(), image);
						
						imageArray = mColorConvertor.convertColor(imageArray, 90, false);

						isImageReady = true;
						Log.e(TAG, "SetImage - Set Image File Gray Color");
						return;
					}			

					Bitmap bm;
	                
	                // Resource ids need the context; the file path branch does not.
	                if (imageFilePath == null) {
	                	if (context == null) {
	                		Log.e(TAG, "SetImage - Context is null");
	                		if (callbackListener != null) {
	                			callbackListener.onErrorNotify(SFVE_RESULT_IMAGE_ERROR);
	                		}
	                		return;
	                	}

	                    BitmapFactory.decodeResource(context.getResources(), imageResourceId, options);
	                    
	                    // The resource branch adds one to each ratio and the file branch does not.
	                    // Example: 1920x1080 against 640x480 gives max(4, 3) = 4 here, but max(3,
	                    // 2) = 3 for a file. A file smaller than the stream gives 0, which
	                    // BitmapFactory treats as 1.
	                    int scaleW = (options.outWidth / piWidth[0]) + 1;
	                    int scaleH = (options.outHeight / piHeight[0]) + 1;
	                    
	                    options.inSampleSize = Math.max(scaleW, scaleH);
	                    options.inJustDecodeBounds = false;            
	                    bm = BitmapFactory.decodeResource(context.getResources(), imageResourceId, options);
	                }
	                else {
	                    BitmapFactory.decodeFile(imageFilePath, options);
	                    
	                    int scaleW = (options.outWidth / piWidth[0]);
	                    int scaleH = (options.outHeight / piHeight[0]);
	                    
	                    options.inSampleSize = Math.max(scaleW, scaleH);
	                    options.inJustDecodeBounds = false;
	                    bm = BitmapFactory.decodeFile(imageFilePath, options);
	                }
	                
	                if (bm != null) {		                 
						// From API 21 up, images are scaled straight to the stream size. Older
						// devices scale to the stream height as width and height*height/width as
						// height, rounded down to a multiple of 4, for a sideways letterbox.
						// Example: a 640x480 stream gives a 480x360 bitmap.
						if (mApiGreaterThan21 == true) {
							scaledBm = Bitmap.createScaledBitmap(bm, piWidth[0], piHeight[0], false);
		                } else {
		                	int scaleHeight = piHeight[0]*piHeight[0]/piWidth[0];
		                	if (scaleHeight % 4 != 0) {
		                		scaleHeight = scaleHeight - (scaleHeight%4);
		                	}
		                	scaledBm = Bitmap.createScaledBitmap(bm, piHeight[0], scaleHeight, false);
		                }
	                }
	                
	                if (scaledBm == null) {
	                    Log.e(TAG, "SetImage - Create Bitmap Failed");
	                    
	    				if (callbackListener != null) {
	    					callbackListener.onErrorNotify(SFVE_RESULT_IMAGE_ERROR);
	    				}
	                    return;                  
	                }
	        
					// getNV21 recycles the bitmap it converts, so scaledBm's pixels cannot be used
					// after this call.
					if (mApiGreaterThan21 == true) {
						imageArray = new byte[scaledBm.getWidth()*scaledBm.getHeight()*3/2];
						imageArray = getNV21(scaledBm.getWidth(), scaledBm.getHeight(), scaledBm);
						imageArray = mColorConvertor.convertColor(imageArray, 0, false);
		            } else {
		    			imageArray = new byte[scaledBm.getWidth()*scaledBm.getHeight()*3/2];
		    			imageArray = getNV21(scaledBm.getWidth(), scaledBm.getHeight(), scaledBm);
		    			
		    			// A black bitmap of height by width (480x640 for a 640x480 stream) serves
		    			// as the sideways frame, and the scaled image's luma and chroma are copied
		    			// into its middle rows.
		    			Bitmap margin = null;
		                margin = Bitmap.createBitmap(piHeight[0], piWidth[0], Bitmap.Config.ARGB_8888);
		                margin.eraseColor(Color.BLACK);
		                int size = piWidth[0] * piHeight[0];
						byte[] buff1 = new byte[size * 3 / 2];
						buff1 = getNV21(margin.getWidth(), margin.getHeight(), margin);
						//set origin image to mid of the margin
						System.arraycopy(imageArray,0,buff1,scaledBm.getWidth()*(piWidth[0]-scaledBm.getHeight())/2,
								scaledBm.getWidth()*scaledBm.getHeight());
						// Example for 640x480: luma starts at 480 * (640 - 360) / 2 = 67200,
						// leaving 140 rows above and below. Chroma starts at 307200 + 480 * 280 /
						// 4 = 340800 and spans 86400 bytes, centred the same way.
						System.arraycopy(imageArray,scaledBm.getWidth()*scaledBm.getHeight(),
								buff1,piWidth[0]*piHeight[0]+scaledBm.getWidth()*(piWidth[0]-scaledBm.getHeight())/4,
								scaledBm.getWidth()*scaledBm.getHeight()/2);							
	        			imageArray = mColorConvertor.convertColor(buff1, 0, false);
		            }
	                
	                if (scaledBm != null) {
	                	scaledBm.recycle();
	                	scaledBm = null;
	                }
	                	            	
	                // Set only after imageArray holds the new converted frame.
	                isImageReady = true;
	            }
				catch (RuntimeException e) {
					e.printStackTrace();
					if (callbackListener != null) {
						callbackListener.onErrorNotify(SFVE_RESULT_IMAGE_ERROR);
					}
				}
			}
		}
		
	    private byte[] halveYUV420(byte[] data, int imageWidth, int imageHeight) {
	        byte[] yuv = new byte[imageWidth/2*imageHeight/2* 3/2];
	        int i = 0;
	        for (int y = 0; y < imageHeight; y+=2) {
	            for (int x = 0; x < imageWidth; x+=2) {
	                yuv[i] = data[y*imageWidth+x];
	                i++;
	            }
	        }

	        int uvOffset = imageWidth * imageHeight;
	        for (int y = 0; y < imageHeight/2; y+=2) {
	            for (int x = 0; x < imageWidth; x+=4) {
	                yuv[i] = data[uvOffset+y*imageWidth+x];
	                i++;
	                yuv[i] = data[uvOffset+y*imageWidth+x+1];
	                i++;
	            }
	        }
	        return yuv;
	    }
	}
	
	/**
	 * Passes straight through to the camera object, so one must exist: setContext or initialize
	 * creates it.
	 */
	public void setCapabilityString(String capabilityString) {
		LogIn("setCapabilityString");

		camera.setCapabilityString(capabilityString);
		
		LogOut("setCapabilityString");
	}
	
	/**
	 * Switches between the camera and the still image while keeping the stream; asking for the
	 * current source returns success at once. When streaming, each branch undoes a failed switch
	 * by restarting the old source, and reports SFVE_RESULT_FATAL_ERROR if that also fails.
	 */
	public int switchSource(Source src) {
		LogIn("switchSource");
		
		int ret = SFVE_RESULT_SUCCESSFUL;
		
		synchronized (this) {
			if (initialized == false) {
				return SFVE_RESULT_INVALID_STATE;
			}
			
			if (currentSource == src) {
				return SFVE_RESULT_SUCCESSFUL;
			}
			
			int result = SFVE_RESULT_SUCCESSFUL;
			
			switch (src) {
			case SFVE_SOURCE_CAMERA:
				try {
					stopCaptureFromFile();

					// From API 21 up, the Java encoder is restarted before camera frames replace
					// image frames.
					if (bUsingJavaCodec && (Build.VERSION.SDK_INT >= 21)) {
						avcCodec.restartEncoder();
					}
						
					// With a ready preview surface, a running stream reopens and configures the
					// camera here, and the preview itself starts in localSurfaceReset below.
					// Without a ready surface, a running stream restarts the camera completely.
					if ((bLocalSurfaceHolderReady == true)) {					
						if (isRunning() == false) {
							// Just prepare camera
						}
						else {
							result = camera.open((camera.getId()));
							if (result != SFVE_RESULT_SUCCESSFUL) {
								throw new  RuntimeException("openCamera failed" + " with error: "  + result);
							}
							
							result = setupCamera();
							if (result != SFVE_RESULT_SUCCESSFUL) {
								camera.close();
								throw new  RuntimeException("setCameraParameters failed" + " with error: "  + result);
							}
						}
					}
					else {
						if (isRunning() == true) {
							result = restartCamera();
							if (result != SFVE_RESULT_SUCCESSFUL) {
								throw new  RuntimeException("changeCamera failed" + " with error: " + result);
							}
						}
					}
					
					result = localSurfaceReset();
					if (result != SFVE_RESULT_SUCCESSFUL) {
						throw new  RuntimeException("localSurfaceReset failed" + " with error: " + result);
					}
					
					currentSource = Source.SFVE_SOURCE_CAMERA;
					break;
				}
				catch (RuntimeException e) {
					// After a failure, the file timer is restarted only if the stream is running.
					// The returned result keeps the failing step's code, or becomes fatal if the
					// timer cannot start.
					Log.e(TAG, "switchSource(SFVE_SOURCE_CAMERA) failed");
					// Go back to capturing from the file source
					if (isRunning() == true) {
						stopCaptureFromFile();
						int tempResult = startCaptureFromFile();
						if (tempResult != SFVE_RESULT_SUCCESSFUL) {
							result = SFVE_RESULT_FATAL_ERROR;
						}
					}
					return result;
				}
			case SFVE_SOURCE_FILE:
				try {
					// The camera is stopped and closed even when not streaming, so the next switch
					// back must reopen it. The timer starts only while running.
					camera.stop();
					
					camera.close();
					
					if (isRunning() == false) {
						// Don't start capture from file
					}
					else {
						result = startCaptureFromFile();
						if (result != SFVE_RESULT_SUCCESSFUL) {
							throw new  RuntimeException("startCaptureFromFile failed" + " with error: " + result);
						}
					}
					
					synchronized (LocalHolderLock) {
						if (LocalPreviewSurface != null) {
							LocalPreviewSurface.setBackgroundColor(Color.BLACK);
						}
					}
				
					currentSource = Source.SFVE_SOURCE_FILE;
					break;
				}
				catch (RuntimeException e) {
					Log.e(TAG, "switchSource(SFVE_SOURCE_FILE) failed");
					// When not streaming, the failure is only logged, and the method returns
					// success with the source unchanged. When streaming, the camera preview starts
					// again with a fresh callback, and a failure there yields
					// SFVE_RESULT_FATAL_ERROR.
					if (isRunning() == false) {
						// don't restart
					}
					else {
						// Go back to the camera preview
						previewCallback = new FrameCapturedCallback();
						int tempResult = camera.start(LocalPreviewSurface, previewCallback);
						if (tempResult != SFVE_RESULT_SUCCESSFUL) {
							result = SFVE_RESULT_FATAL_ERROR;
						}
						return result;
					}
					break;
				}
			default:
				this.bIsEncodedImage = false;
				return SFVE_RESULT_INVALID_PARAM;
			}
		}
		
		LogOut("switchSource");
		return ret;
	}
	
	/**
	 * Replaces any running timer with a new single-thread scheduler that fires WriteImage at the
	 * stream frame rate, starting immediately. It always returns SFVE_RESULT_SUCCESSFUL.
	 */
	private int startCaptureFromFile() {
		if (captureExecutor != null) {
			Log.i(TAG, "captureExecutor.shutdownNow()");
			captureExecutor.shutdownNow();
			captureExecutor = null;
		}
		
		LogF("startCaptureFromFile");
		
		int[] puFramerate = new int[1];
		if ((getFramerate(puFramerate) != SFVE_RESULT_SUCCESSFUL) || (puFramerate[0] <= SFVE_INVALID_FPS)) {
			puFramerate[0] = SFVE_DEFAULT_FPS;
		}
		
		// Period in whole milliseconds: 30 fps gives 1000 / 30 = 33.3, truncated to 33. A failed
		// query or a rate of zero or below falls back to 30. A rate above 1000 would truncate to
		// 0, which scheduleAtFixedRate rejects with IllegalArgumentException.
		int nPeriod =  (int) (1000.0f / puFramerate[0]);
		captureExecutor = Executors.newSingleThreadScheduledExecutor();				
		captureExecutor.scheduleAtFixedRate(new WriteImage(), 0, nPeriod, TimeUnit.MILLISECONDS);
			
		return SFVE_RESULT_SUCCESSFUL;
	}
	
	/**
	 * With no timer running, this does nothing.
	 */
	private void stopCaptureFromFile() {
		LogF("stopCaptureFromFile");
		if (captureExecutor != null) {
			captureExecutor.shutdownNow();
			captureExecutor = null;
		}
	}
	
	/**
	 * Reads size and frame rate from the native stream with 640x480 and 30 fps as defaults,
	 * negotiates the camera and encoder color formats, then configures the camera. camera.setup
	 * receives mCameraWidth and mCameraHeight, which setupStream sets, together with the frame
	 * rate found here.
	 */
	private int setupCamera() {
		int[] puWidth = new int[1];
		int[] puHeight = new int[1];
		int[] puFramerate = new int[1];

		LogF("setCameraParameters");
		
		// Get image's width
		int ret = SFVEGetWidth(uStreamId, puWidth);
		if (ret != SFVE_RESULT_SUCCESSFUL) {
			puWidth[0] = SFVE_DEFAULT_WIDTH;
		}
		
		// Get image's height
		ret = SFVEGetHeight(uStreamId, puHeight);
		if (ret != SFVE_RESULT_SUCCESSFUL) {
			puHeight[0] = SFVE_DEFAULT_HEIGHT;
		}
		
		// Get framerate
		ret = getFramerate(puFramerate);
		if (ret != SFVE_RESULT_SUCCESSFUL || (puFramerate[0] <= SFVE_INVALID_FPS)) {
			puFramerate[0] = SFVE_DEFAULT_FPS;
		}
		
		// Negotiation also tells the camera which preview format to use.
		ret = getNegotiateCameraEncoderColor();
		
		// Further setup camera
		return camera.setup(mCameraWidth, mCameraHeight, puFramerate[0]);
	}

	/**
	 * A public probe with side effects. Besides returning -1 (none), 0 (software) or 1 (hardware),
	 * it stores the encoder name and color format list that setupStream and negotiation later use.
	 * initialize calls it first.
	 */
	public int isHWCodecEncoder() {
		isHWEncoder = -1;
		MediaCodecInfo codecInfo = VEIAvcCodec.selectVideoCodec(MIME_TYPE, true);
		if (codecInfo == null) {
			Log.e(TAG, "Unable to find an appropriate encoder for " + MIME_TYPE);
			return isHWEncoder;
		}
		
		mEncoderName = codecInfo.getName();
		if (VEIAvcCodec.isHardwareCodec(mEncoderName)) {
			Log.i(TAG, "HW Encoder name " + mEncoderName);
			isHWEncoder = 1;
		}
		else {
			Log.i(TAG, "SW Encoder name " + mEncoderName);
			isHWEncoder = 0;
		}
		mEncoderListColorFormat = VEIAvcCodec.selectListColorFormat(codecInfo, MIME_TYPE);
		return isHWEncoder;
	}

	/**
	 * Like isHWCodecEncoder, but for the decoder, and it stores the decoder name. A hardware
	 * decoder whose name contains "MT" also switches mSpecialCodecType.
	 */
	public int isHWCodecDecoder() {
		isHWDecoder = -1;
		MediaCodecInfo codecInfo = VEIAvcCodec.selectVideoCodec(MIME_TYPE, false);
		if (codecInfo == null) {
			Log.e(TAG, "Unable to find an appropriate decoder for " + MIME_TYPE);
			return isHWDecoder;
		}
		
		mDecoderName = codecInfo.getName();
		if (VEIAvcCodec.isHardwareCodec(mDecoderName)) {
			if (mDecoderName.contains("MT")) {
				mSpecialCodecType = "MTK_Codec";
			}
			Log.i(TAG, "HW Decoder name " + mDecoderName);
			isHWDecoder = 1;
		}
		else {
			Log.i(TAG, "SW Decoder name " + mDecoderName);
			isHWDecoder = 0;
		}
		return isHWDecoder;
	}
	
	/**
	 * For the Java hardware codec, scans the encoder formats in index order, and for each one the
	 * camera formats. The first pairing of a planar or semi-planar YUV420 encoder format with an
	 * NV21-capable camera wins. Example: an encoder list of [semi-planar, planar] with a camera
	 * offering NV21 picks semi-planar. Native codecs use NV21 on both sides.
	 */
	private int getNegotiateCameraEncoderColor() {
		int[] puCodecIndex = new int[1];
		int ret = SFVEGetCurrentCodec(uStreamId, puCodecIndex);

		if (puCodecIndex[0] == SFVE_CODEC_JAVA_HARDWARE) {
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < mCameraListColorFormat.size(); j++) {
					if((mEncoderListColorFormat[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) && 
							(mCameraListColorFormat.get(j) == ImageFormat.NV21)) {
						mEncoderColorFormat = mEncoderListColorFormat[i];
						mCameraColorFormat = ImageFormat.NV21;
						camera.setCameraPreviewColorFormat(mCameraColorFormat);
						return SFVE_RESULT_SUCCESSFUL;
					} else if((mEncoderListColorFormat[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) && 
							(mCameraListColorFormat.get(j) == ImageFormat.NV21)) {
						mEncoderColorFormat = mEncoderListColorFormat[i];
						mCameraColorFormat = ImageFormat.NV21;				
						camera.setCameraPreviewColorFormat(mCameraColorFormat);
						return SFVE_RESULT_SUCCESSFUL;
					}
				}
			}
			// Fallback when no pairing matches: take the first encoder format, keep the camera on
			// NV21, and leave mCameraColorFormat as it was.
			if (mEncoderListColorFormat[0] > 0 && mCameraListColorFormat.get(0) > 0) {
				// return the color format that lower index of encoder supported ColorFormat.
				mEncoderColorFormat = mEncoderListColorFormat[0];
				camera.setCameraPreviewColorFormat(ImageFormat.NV21);
				return SFVE_RESULT_SUCCESSFUL;
			}
		} else {
			// H264 
			mEncoderColorFormat = ImageFormat.NV21; // 17
			mCameraColorFormat = mEncoderColorFormat;
			camera.setCameraPreviewColorFormat(mCameraColorFormat);		
			return SFVE_RESULT_SUCCESSFUL;
		}
		// Reached only for the Java codec with no usable formats, and it returns the native codec
		// query result.
		return ret;
	}

	/**
	 * Reads ARGB pixels from the bitmap, converts them into an NV21 buffer of width*height*3/2
	 * bytes, and recycles the bitmap, so callers must not draw from it afterwards.
	 */
	byte[] getNV21(int inputWidth, int inputHeight, Bitmap scaled) {
		int[] argb = new int[inputWidth * inputHeight];
		scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
		
		byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
		encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
		
		scaled.recycle();
		return yuv;
	}

	// ARGB to NV21 (Y plane followed by interleaved V/U)
	void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
		// Uses the integer BT.601 formulas. Each pixel writes one Y. One V-then-U pair is written
		// for pixels on even rows whose running index is even, which matches even columns when the
		// width is even. Example: white (255, 255, 255) gives Y = 235 and U = V = 128.
		int frameSize = width * height;
		int yIndex = 0;
		int uvIndex = frameSize;
		int index = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int alpha = (argb[index] & 0xff000000) >> 24;
				int R = (argb[index] & 0xff0000) >> 16;
				int G = (argb[index] & 0xff00) >> 8;
				int B = (argb[index] & 0xff) >> 0;
				
				int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
				
				// Each result is clamped to 0..255 before narrowing to a byte.
				yuv420sp[yIndex] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
				yIndex++;
				if (j % 2 == 0 && index % 2 == 0) {
					yuv420sp[uvIndex] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
					uvIndex++;
					yuv420sp[uvIndex] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
					uvIndex++;
				}
				index++;
			}
		}
	}
	
	/**
	 * Posts a clear of the remote surface through handler; after cleanup handler is null and
	 * nothing is posted. Drawing with CLEAR erases every pixel, and failures while locking or
	 * posting the canvas are only printed.
	 */
	private void clearRemoteView() {
		LogF("clearRemoteView");
		
		if(handler != null)
		{	
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(RemoteViewSurfaceHolder != null) {
						try {
							Canvas canvas = RemoteViewSurfaceHolder.lockCanvas();
							if(canvas != null) {
								Paint paint = new Paint();
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
								canvas.drawPaint(paint);
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
								RemoteViewSurfaceHolder.unlockCanvasAndPost(canvas);
							}
						}catch(Exception e) {				
							e.printStackTrace();
						}
				   }
				}
			});
		}
	}
	
	/**
	 * Prepares the native stream and everything frames need before startStream: stream size,
	 * camera and color formats, the bitmap ring, packetization, the convertor, the first still
	 * image and, for the Java codec, the MediaCodec formats. It runs under the engine monitor. A
	 * failure in the frame rate, bitrate or profile query also clears initialized.
	 */
	public int setupStream(Proto eProtocol,
                           String pszLocalAddress,
                           int usRtpPort,
                           byte ubPayloadType) {
		LogIn("setupStream");
		
		synchronized (this) {
			if (initialized == false) {
				return SFVE_RESULT_INVALID_STATE;			
			}
			
			int[] puWidth = new int[1];
			// A failed query or a size of zero or below falls back to 640x480.
			if (SFVEGetWidth(uStreamId, puWidth) != SFVE_RESULT_SUCCESSFUL || puWidth[0] <= 0) {
				puWidth[0] = SFVE_DEFAULT_WIDTH;
			}
	
			int[] puHeight = new int[1];
			if (SFVEGetHeight(uStreamId, puHeight) != SFVE_RESULT_SUCCESSFUL || puHeight[0] <= 0) {
				puHeight[0] = SFVE_DEFAULT_HEIGHT;
			}
			
			mCameraWidth = puWidth[0];
			mCameraHeight = puHeight[0];
			
			// The camera is opened and configured only when it is the source. For a file source
			// only the color formats are negotiated, so the convertor still matches the encoder.
			if (currentSource == Source.SFVE_SOURCE_CAMERA) {
				int ret = camera.open(mCameraId);
				if (ret != SFVE_RESULT_SUCCESSFUL) {
					return ret;
				}
				ret = setupCamera();
				if (ret != SFVE_RESULT_SUCCESSFUL) {
					Log.e(TAG, "setupStream - setCameraParameters failed");
					return ret;
				}
			} else {
				getNegotiateCameraEncoderColor();
			}
	
			// Reallocate memory for image buffer
			mBitmapBufferSem = new Semaphore(MAX_DECODED_BITMAP_NUMS, true);
			mBitmapBufferCurIdx = 0;
			for (int i = 0; i < MAX_DECODED_BITMAP_NUMS; ++i) {
				if (mBitmapBuffer[i] != null) {
					mBitmapBuffer[i].recycle();
					mBitmapBuffer[i] = null;
				}
				mBitmapBuffer[i] = Bitmap.createBitmap(puWidth[0], puHeight[0], Bitmap.Config.ARGB_8888);
			}
			
			// Refreshes the shared pnCodecIndex, which SFVideoEngineJava.writeFrame checks on
			// every frame.
			getCurrentCodec(pnCodecIndex);
			
			switch (pnCodecIndex[0]) {
			case SFVE_CODEC_MP4V:
				pktMode = SFVE_PACKETIZATION_MODE.SFVE_SINGLE_NAL_UNIT;
				break;
			case SFVE_CODEC_OpenH264:
				pktMode = SFVE_PACKETIZATION_MODE.SFVE_NON_INTERLEAVE;
				break;
			case SFVE_CODEC_JAVA_HARDWARE:
				// This is the only place the engine enters Java-codec mode. MP4V uses single NAL
				// unit mode, and every other index uses non-interleaved mode.
				bUsingJavaCodec = true;
				pktMode = SFVE_PACKETIZATION_MODE.SFVE_NON_INTERLEAVE;
				break;
			default:
				pktMode = SFVE_PACKETIZATION_MODE.SFVE_NON_INTERLEAVE;
			}	
				
			// Setup native stream
			int ret = SFVESetupStream(uStreamId, eProtocol.getValue(), pszLocalAddress, usRtpPort, ubPayloadType, pktMode.getValue());
			if (ret != SFVE_RESULT_SUCCESSFUL) {
				return ret;
			}
			
			// Setup convertor			
			int[] puFrameRate = new int[1];
			int[] puBitrate = new int[1];
			int[] puProfileId = new int[1];
			ret = getFramerate(puFrameRate);
			if (ret != SFVE_RESULT_SUCCESSFUL)
			{
				initialized = false;
				return ret;
			}
			ret = getBitrate(puBitrate);
			if (ret != SFVE_RESULT_SUCCESSFUL)
			{
				initialized = false;
				return ret;
			}
			ret = getProfileLevel(puProfileId);
			if (ret != SFVE_RESULT_SUCCESSFUL)
			{
				initialized = false;
				return ret;
			}
			
			// The convertor follows the negotiated formats: NV21 to NV21 keeps the format, planar
			// YUV420 gives I420, and semi-planar gives NV12. Zero padding and the non-planar flag
			// mean frames are converted in place.
			mColorConvertor = CreateColorConvertor(mCameraColorFormat, 
					mEncoderColorFormat, puWidth[0], puHeight[0], 0, false, false);
			
			// Queued now, but SetImage needs the engine monitor held here, so it runs after
			// setupStream returns, when the convertor is already in place.
			setImageExecutor.execute(new SetImage());
			
			// Share of the bandwidth left for payload after RTP/UDP/IP/Ethernet headers
			double usageRate = (double)mSliceSize * 0.9 / (mSliceSize + mRTPHeaderSize + mUDPHeaderSize + mIP4HeaderSize + mEthernetHeaderSize);
			// Example: with 1000-byte slices and 12 + 8 + 20 + 14 = 54 header bytes, usageRate =
			// 900 / 1054 ≈ 0.854, so a native bitrate of 512 becomes 512 * 1000 * 0.854 ≈ 437191
			// for the Java encoder.
			puBitrate[0] = (int)(puBitrate[0] * 1000.0 * usageRate);
			
			// Configure MediaCodec for Java
			if (bUsingJavaCodec) {
				MediaFormat mEncoderFormat;
				MediaFormat mDecoderFormat;
				// Before API 21 the formats swap width and height, matching the sideways frames
				// that the camera and still-image paths produce on those devices.
				if (mApiGreaterThan21 == true) {
					mEncoderFormat = MediaFormat.createVideoFormat(MIME_TYPE, puWidth[0], puHeight[0]);
					mDecoderFormat = MediaFormat.createVideoFormat(MIME_TYPE, puWidth[0], puHeight[0]);
	            } else {
	            	mEncoderFormat = MediaFormat.createVideoFormat(MIME_TYPE, puHeight[0], puWidth[0]);
	            	mDecoderFormat = MediaFormat.createVideoFormat(MIME_TYPE, puHeight[0], puWidth[0]);
	            }		

				mEncoderFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
				
				// The profile is always Baseline. The level is 4 unless the decoder probe set a
				// special codec type, in which case it is 1.1.
				if (mSpecialCodecType.equals("NormalCodec")) {
					mEncoderFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
				} else {
					mEncoderFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel11);
				}
				
	            mEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, puBitrate[0]);
	            mEncoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, puFrameRate[0]);
	            mEncoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, getIFrameInterval());
	            mEncoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mEncoderColorFormat);
	            avcCodec = new VEIAvcCodec(mEncoderFormat, mDecoderFormat, mEncoderName, mDecoderName, mSpecialCodecType);
			}
			
			// From here on the encoder size equals the camera size, so resizeToFitEncoder passes
			// frames through until javaResetEncoder halves it.
			mEncoderWidth = puWidth[0];
			mEncoderHeight = puHeight[0];
		}
		
		LogOut("setupStream");
		return SFVE_RESULT_SUCCESSFUL;
	}
	
	/**
	 * Needs a prior setupStream. It starts the native stream toward the remote address, then the
	 * frame source: the camera preview plus a remote surface replay, or the still-image timer. It
	 * holds LocalHolderLock rather than the engine monitor. A preview reset failure throws
	 * RuntimeException after the native stream has already started.
	 */
	public int startStream(String pszRemoteAddress,
                           int usRtpPort,
                           int usRtcpPort,
                           byte ubPayloadType) {
		LogIn("startStream");
		
		int result = SFVE_RESULT_SUCCESSFUL;
		
		if (isSetuped() == false) {
			return SFVE_RESULT_INVALID_STATE;			
		}
		
		synchronized (LocalHolderLock) {
			// Start native stream
			result = SFVEStartStream(uStreamId, pszRemoteAddress, usRtpPort, usRtcpPort, ubPayloadType);
			if (result != SFVE_RESULT_SUCCESSFUL) {
				return result;			
			}
			
			switch (currentSource) {
			case SFVE_SOURCE_CAMERA:
				result = localSurfaceReset();
				if (result != SFVE_RESULT_SUCCESSFUL) {
					throw new  RuntimeException("localSurfaceReset failed" + " with error: "  + result);
				}
				
				remoteSurfaceReset();
				break;
			case SFVE_SOURCE_FILE:
				result = startCaptureFromFile();
				if (result != SFVE_RESULT_SUCCESSFUL) {
					return result;
				}
				break;
			default:
				break;
			}

		}
		
		LogOut("startStream");
		return SFVE_RESULT_SUCCESSFUL;
	}
	
	private boolean isSurfaceValid(SurfaceHolder sh) {
		if (sh != null) {
			Surface s = sh.getSurface();
			if (s != null) {
				return s.isValid();
			}
		}
		return false;
	}
	
	/**
	 * Starts the camera preview when the holder is ready and the stream is active. A failed start
	 * closes the camera when not running, or reopens it when running, and the failure is returned.
	 * Otherwise, if the holder's surface is already valid, the create and change callbacks are
	 * replayed so it is handled like a new surface.
	 */
	private int localSurfaceReset() {
		LogIn("localSurfaceReset");
		
		int result = SFVE_RESULT_SUCCESSFUL;
		
		if ((bLocalSurfaceHolderReady == true) && (isIdle() == false)) {			
			LogF("Start Preview");
			
			previewCallback = new FrameCapturedCallback();
			result = camera.start(LocalPreviewSurface, previewCallback);
			if (result != SFVE_RESULT_SUCCESSFUL) {
				if (isRunning() == false) {
					camera.close();
				}
				else {
					reopenCamera();
				}			
			}		
		} else if (isSurfaceValid(LocalPreviewSurfaceHolder)) {
			LogF("isSurfaceValid(LocalPreviewSurfaceHolder)");

			// surfaceCreated sets the ready flag before surfaceChanged runs, and surfaceChanged
			// may restart the camera and reenter this method.
			LocalPreviewCallback.surfaceCreated(LocalPreviewSurfaceHolder);
			Rect rect = LocalPreviewSurfaceHolder.getSurfaceFrame();
			LocalPreviewCallback.surfaceChanged(LocalPreviewSurfaceHolder, mCameraColorFormat, rect.width(), rect.height());
		}
		
		LogOut("localSurfaceReset");
		return result;
	}
	
	/**
	 * Does nothing without a remote view. Otherwise, unless the holder is already ready on an
	 * active stream, a valid surface gets replayed callbacks, which mark it ready, restart the
	 * decoder and record its size.
	 */
	private void remoteSurfaceReset() {
		LogIn("remoteSurfaceReset");
		
		if (RemoteViewSurface == null) {
			Log.i(TAG, "RemoteViewSurface is null");
			return;
		}
		
		if ((bRemoteSurfaceHolderReady == true) && (isIdle() == false)) {
			// Remote surface holder is already ready
		}
		else {
			if (isSurfaceValid(RemoteViewSurfaceHolder))
			{
				LogF("isSurfaceValid(RemoteViewSurfaceHolder)");
				
				RemoteViewCallback.surfaceCreated(RemoteViewSurfaceHolder);
				Rect rect = RemoteViewSurfaceHolder.getSurfaceFrame();
				RemoteViewCallback.surfaceChanged(RemoteViewSurfaceHolder, mCameraColorFormat, rect
						.width(), rect.height());
			}
		}
		
		LogOut("remoteSurfaceReset");
	}

	/**
	 * Set pause state for the current stream.
	 */
	public void pauseSendingStream(int streamPause) {
	    // Forwards the pause value to the native stream only when a stream id exists.
	    LogIn("pauseSendingStream");
	    synchronized (this) {   
	            if (uStreamId != SFVE_INVALID_ID) {
	            	pauseSendingNetworkStream(streamPause);
	            }
	    }
	    LogOut("pauseSendingStream");
	}
	
	/**
	 * Stops both sources, the native stream if it is active and the Java codec, then clears the
	 * remote view. The stream id is kept until cleanup deletes the stream.
	 */
	public void stopStream() {
		LogIn("stopStream");
		
		synchronized (this) {
			camera.stop();
			
			camera.close();
			
			if (currentSource == Source.SFVE_SOURCE_FILE) {
				stopCaptureFromFile();
			}
			
			// Stop the native stream
			if ((uStreamId != SFVE_INVALID_ID) && (isIdle() == false)) {
				SFVEStopStream(uStreamId);
			}
			
			if (bUsingJavaCodec)
			{
				if (avcCodec != null) {
					avcCodec.close();
				}
			}
			
			clearRemoteView();
		}
		
		LogOut("stopStream");
	}
	
	/**
	 * This and the crypto, direction, address, payload type, DSCP and bandwidth accessors below
	 * forward to native calls on the current stream without checking initialized. The getters fill
	 * element 0 of caller-supplied arrays.
	 */
	public int setCrytoType(CryptoType uCrytoType) {
		LogIn("setCrytoType");
		
		int result = SFVESetCryptoType(uStreamId, uCrytoType.getValue());
		
		LogOut("setCrytoType");
		return result;
	}
	
	public int getCrytoType(int[] puCrytoType) {
		LogIn("getCrytoType");

		int ret = SFVEGetCryptoType(uStreamId, puCrytoType);

		LogOut("getCrytoType");
		return ret;
	}
	
	public int getEncryptKey(String[] pcEncryptKey) {
		LogIn("getEncryptKey");
		
		int ret = SFVEGetEncryptKey(uStreamId, pcEncryptKey);

		LogOut("getEncryptKey");
		return ret;
	}
	
	public int setDecryptKey(String cDecryptKey) {
		LogIn("setDecryptKey");
		
		int ret = SFVESetDecryptKey(uStreamId, cDecryptKey);
		
		LogOut("setDecryptKey");
		return ret;
	}
	
	public int getDecryptKey(String[] pcDecryptKey) {
		LogIn("getDecryptKey");
		
		int ret = SFVEGetDecryptKey(uStreamId, pcDecryptKey);
		
		LogOut("getDecryptKey");
		return ret;
	}
	
	public int setStreamDirection(StreamDirection eStreamDirection) {
		LogIn("setStreamDirection");
		
		int ret = SFVESetStreamDirection(uStreamId, eStreamDirection.getValue());
		
		LogOut("setStreamDirection");
		return ret;
	}
	
	/**
	 * Returns null when the native value is outside the enum range.
	 */
	public StreamDirection getStreamDirection() {
		LogIn("getStreamDirection");
		
		StreamDirection direction = StreamDirection.getEnumFromValue(SFVEGetStreamDirection(uStreamId));		
		
		LogOut("getStreamDirection");
		return direction;
	}
	
	/**
	 * Allowed only while idle; any other state returns SFVE_RESULT_UNSUPPORTED. An unchanged width
	 * succeeds at once. Otherwise the camera is opened if needed, and the width must be a
	 * supported preview width or the default 640.
	 */
	public int setWidth(int uWidth) {
		LogIn("setWidth");
		
		int result = SFVE_RESULT_UNSUPPORTED;
		
		synchronized (this) {
			if (isIdle() == false) {			
				return result;
			}
			
			int[] puWidth = new int[1];
			if ((SFVEGetWidth(uStreamId, puWidth) == SFVE_RESULT_SUCCESSFUL)
					&& (puWidth[0] == uWidth)) {
				return SFVE_RESULT_SUCCESSFUL;
			}
			
			if (camera.isOpened() == false) {
				camera.open(mCameraId);
			}
			if (!(camera.isPreviewWidthSupported(uWidth) == true || uWidth == SFVE_DEFAULT_WIDTH)) {
				Log.e(TAG, "Camera does not support this preview size" + "(width = " + uWidth + ")");
				return result;
			}
			
			result = SFVESetWidth(uStreamId, uWidth);
		}
		
		LogOut("setWidth");
		return result;
	}
	
	public int getWidth(int[] puWidth) {
		LogIn("getWidth");
		
		int ret = SFVEGetWidth(uStreamId, puWidth);
		LogOut("getWidth");
		return ret;
	}
	
	/**
	 * Same rules as setWidth, except that the height accepted without camera support is 360.
	 */
	public int setHeight(int uHeight) {
		LogIn("setHeight");
		
		int result = SFVE_RESULT_UNSUPPORTED;
		
		synchronized (this) {
			if (isIdle() == false) {
			    return result;
			}
			
			int[] puHeight = new int[1];
			if ((SFVEGetHeight(uStreamId, puHeight) == SFVE_RESULT_SUCCESSFUL) && (puHeight[0] == uHeight)) {
				return SFVE_RESULT_SUCCESSFUL;
			}
			
			if (camera.isOpened() == false) {
				camera.open(mCameraId);
			}
			if (!(camera.isPreviewHeightSupported(uHeight) == true || uHeight == 360)) {
				Log.e(TAG, "Camera does not support this preview size" + "(height = " + uHeight + ")");
				return result;
			}

			result = SFVESetHeight(uStreamId, uHeight);
		}
		
		LogOut("setHeight");
		return result;
	}
	
	public int getHeight(int[] puHeight) {
		LogIn("getHeight");
		
		int ret = SFVEGetHeight(uStreamId, puHeight);
		LogOut("getHeight");
		return ret;
	}
	
	/**
	 * Stores the context and replaces the camera object in any state; the busy-state check only
	 * logs. initialize builds its own camera from this context, so calling this first is what
	 * gives that camera a context.
	 */
	public void setContext(Context context) {
		if (initialized == true && (isIdle() == false)) {
			Log.e(TAG, "setContext()-Invalid State");
		}
		
		this.context = context;
		camera = new VEICamera(context,tracing);
	}
	
	/**
	 * Accepted only after initialize and while the stream is idle.
	 */
	public int setOrientationAdjustment(boolean bEnabled) {
		LogIn("setOrientationAdjustment");
		
		synchronized (this) {
			if ((initialized == false) || (isIdle() == false)) {
				Log.e(TAG, "setOrientationAdjustment()-Invalid State");
				return SFVE_RESULT_INVALID_STATE;			
			}
			
			camera.setOrientationAdjustment(bEnabled);
		}
		
		LogOut("setOrientationAdjustment");
		return SFVE_RESULT_SUCCESSFUL;
	}
	
	/**
	 * isIdle, isSetuped and isRunning query the native stream state by id and take no lock.
	 */
	public boolean isIdle()
	{
		return SFVEIsIdle(uStreamId);
	}

	public boolean isSetuped() {
		return SFVEIsSetuped(uStreamId);
	}
	
	public boolean isRunning() {
		return SFVEIsRunning(uStreamId);
	}
	
	public int getCodecCount() {
		LogIn("getCodecCount");
		
		int ret = SFVEGetCodecCount();
				
		LogOut("getCodecCount");
		return ret;
	}
	
	public int getCodecName(int nCodecIndex, String[] ppcszCodecName) {
		LogIn("getCodecName");
		
		int ret = SFVEGetCodecName(nCodecIndex, ppcszCodecName);
				
		LogOut("getCodecName");
		return ret;
	}
	
	/**
	 * Returns the native codec index for a name, which is the value setupCodec expects.
	 */
	public int findCodec(String pcszCodecName) {
		LogIn("findCodec");
		
		int ret = SFVE_RESULT_UNSUPPORTED;

		// "JavaHW" is looked up as "NULL" in the native library
		if (pcszCodecName.equalsIgnoreCase("JavaHW"))
		{
			pcszCodecName = "NULL";
		}
		
		ret = SFVEFindCodec(pcszCodecName);
		
		LogOut("findCodec");
		return ret;
	}
	
	/**
	 * The runtime is swapped whatever the native result: the Java hardware index installs
	 * SFVideoEngineJava, and any other index SFVideoEngineNative. setupStream must follow to
	 * create avcCodec, which the Java runtime needs.
	 */
	public int setupCodec(int nCodecIndex) {
		LogIn("setupCodec");
		
		int ret = SFVESetupCodec(uStreamId, nCodecIndex);
		
		if (nCodecIndex == SFVE_CODEC_JAVA_HARDWARE)
		{
			mEngineRuntime = new SFVideoEngineJava();
		}
		else
		{
			mEngineRuntime = new SFVideoEngineNative();
		}
		
		LogOut("setupCodec");
		return ret;
	}
	
	public int getCurrentCodec(int[] pnCodecIndex) {
		LogIn("getCurrentCodec");
		
		int ret = SFVEGetCurrentCodec(uStreamId, pnCodecIndex);
				
		LogOut("getCurrentCodec");
		return ret;
	}

	public int setBitrate(int uBitrate) {
		LogIn("setBitrate");
		
		int ret = SFVESetBitrate(uStreamId, uBitrate);
				
		LogOut("setBitrate");
		return ret;
	}

	public int getBitrate(int[] puBitrate) {
		LogIn("getBitrate");
		
		int ret = SFVEGetBitrate(uStreamId, puBitrate);
				
		LogOut("getBitrate");
		return ret;
	}
	
	public int setProfileLevel(int uProfileLevel) {
		LogIn("setProfileLevel");
		
		int ret = SFVESetProfileLevel(uStreamId, uProfileLevel);
				
		LogOut("setProfileLevel");
		return ret;
	}
	
	public int getProfileLevel(int[] puProfileLevel) {
		LogIn("getProfileLevel");
		
		int ret = SFVEGetProfileLevel(uStreamId, puProfileLevel);
				
		LogOut("getProfileLevel");
		return ret;
	}
	
	/**
	 * Only stored here; setupStream applies it to the next encoder format.
	 */
	public void setIFrameInterval(int uIFrameInterval) {
		LogF("setIFrameInterval");
		this.nIFrame_Interval = uIFrameInterval;
	}
	
	public void restartDecoder()
	{
		Log.v(TAG, "restartDecoder()1" );
		if( avcCodec != null )
		{
		    avcCodec.restartDecoder();
		}
	}	

	public int getIFrameInterval() {
		LogF("getIFrameInterval");
		return this.nIFrame_Interval;
	}
	
	/**
	 * The Java hardware codec has no native configuration, so set and get report success without
	 * touching the native side or the caller's buffer.
	 */
	public int setConfiguration(String cpConfiguration) {
		LogIn("setConfiguration");
		
		int ret = getCurrentCodec(pnCodecIndex);
		if (ret != SFVE_RESULT_SUCCESSFUL) {
			return ret;
		}
		
		if (pnCodecIndex[0] == SFVE_CODEC_JAVA_HARDWARE) {
			ret = SFVE_RESULT_SUCCESSFUL;
		}
		else {
			ret = SFVESetConfiguration(uStreamId, cpConfiguration);
		}
		
		LogOut("setConfiguration");
		return ret;
	}	

	public int getConfiguration(String[] pConfigurationBuf) {
		LogIn("getConfiguration");
		
		int ret = getCurrentCodec(pnCodecIndex);
		if (ret != SFVE_RESULT_SUCCESSFUL) {
			return ret;
		}
		if (pnCodecIndex[0] == SFVE_CODEC_JAVA_HARDWARE) {
			ret = SFVE_RESULT_SUCCESSFUL;
		}
		else {
			ret = SFVEGetConfiguration(uStreamId, pConfigurationBuf);
		}
		
		LogOut("getConfiguration");
		return ret;
	}		
	
	/**
	 * An unchanged rate on a running stream is a no-op. Otherwise the native rate is set, and
	 * while running the source is restarted so the new rate takes effect: the camera is
	 * reconfigured, or the timer is rescheduled (15 fps gives a 66 ms period). Camera restart
	 * errors are not returned.
	 */
	public int setFramerate(int uFramerate) {
		LogIn("setFramerate");
		
		int[] puFramerate = new int[1];
		
		if (isRunning() == true) {
			int ret = getFramerate(puFramerate);
			if (ret != SFVE_RESULT_SUCCESSFUL) {
				return ret;
			}
			if (puFramerate[0] == uFramerate) {
			    return SFVE_RESULT_SUCCESSFUL;
			}
		}

		int ret = SFVESetFramerate(uStreamId, uFramerate);
		if (ret != SFVE_RESULT_SUCCESSFUL) {
			return ret;
		}

		if (isRunning() == true) {
			if (currentSource == Source.SFVE_SOURCE_CAMERA) {
				restartCamera();
			}
			else {
				stopCaptureFromFile();
				
				ret = startCaptureFromFile();
				if (ret != SFVE_RESULT_SUCCESSFUL) {
					return ret;
				}			
			}
		}
		
		LogOut("setFramerate");
		return SFVE_RESULT_SUCCESSFUL;
	}

	public int getFramerate(int[] puFramerate) {
		LogIn("getFramerate");
		
		int ret = SFVEGetFramerate(uStreamId, puFramerate);
				
		LogOut("getFramerate");
		return ret;
	}
	
	public int getLocalAddress(String[] pszAddressBuf, int[] pusRtpPort) {
		LogIn("getLocalAddress");
		
		int ret = SFVEGetLocalAddress(uStreamId, pszAddressBuf, pusRtpPort); 
		
		LogOut("getLocalAddress");
		return ret;
	}
	
	public int getRemoteAddress(String[] pszAddressBuf, int[] pusRtpPort) {
		LogIn("getRemoteAddress");
		
		int ret = SFVEGetRemoteAddress(uStreamId, pszAddressBuf, pusRtpPort); 
		
		LogOut("getRemoteAddress");
		return ret;
	}
	
	public int setLocalPayloadType(byte ubLocalPayloadType) {
		LogIn("setLocalPayloadType");
		
		int ret = SFVESetLocalPayloadType(uStreamId, ubLocalPayloadType);
				
		LogOut("setLocalPayloadType");
		return ret;
	}
	
	public int getLocalPayloadType(byte[] pubLocalPayloadType) {
		LogIn("getLocalPayloadType");
		
		int ret = SFVEGetLocalPayloadType(uStreamId, pubLocalPayloadType); 
				
		LogOut("getLocalPayloadType");
		return ret;
	}
	
	public int setRemotePayloadType(byte ubRemotePayloadType) {
		LogIn("setRemotePayloadType");
		
		int ret = SFVESetRemotePayloadType(uStreamId, ubRemotePayloadType);
				
		LogOut("setRemotePayloadType");
		return ret;
	}
	
	public int getRemotePayloadType(byte[] pubRemotePayloadType) {
		LogIn("getRemotePayloadType");
		
		int ret = SFVEGetRemotePayloadType(uStreamId, pubRemotePayloadType); 
				
		LogOut("getRemotePayloadType");
		return ret;
	}
	
	public int setRtpDscp(byte uRtpDscp) {
		LogIn("setRtpDscp");
		
		int ret = SFVESetRtpDscp(uStreamId, uRtpDscp);
				
		LogOut("setRtpDscp");
		return ret;
	}
	
	public int getRtpDscp(byte[] puRtpDscp) {
		LogIn("getRtpDscp");
		
		int ret = SFVEGetRtpDscp(uStreamId, puRtpDscp); 
				
		LogOut("getRtpDscp");
		return ret;
	}

	public int setRtcpDscp(byte uRtcpDscp) {
		LogIn("setRtcpDscp");
		
		int ret = SFVESetRtcpDscp(uStreamId, uRtcpDscp);
				
		LogOut("setRtcpDscp");
		return ret;
	}
	
	public int getRtcpDscp(byte[] puRtcpDscp) {
		LogIn("getRtcpDscp");
		
		int ret = SFVEGetRtcpDscp(uStreamId, puRtcpDscp); 
				
		LogOut("getRtcpDscp");
		return ret;
	}

	public int setBandwidth(int uBandwidth) {
		LogIn("setBandwidth");
		
		int ret = SFVESetBandwidth(uStreamId, uBandwidth);
				
		LogOut("setBandwidth");
		return ret;
	}
	
	public int getBandwidth(int[] puBandwidth) {
		LogIn("getBandwidth");
		
		int ret = SFVEGetBandwidth(uStreamId, puBandwidth);
				
		LogOut("getBandwidth");
		return ret;
	}
	
	public int iceSetEnable(boolean bEnabled) {
		return SFVEIceSetEnable(uStreamId, bEnabled);
	}

	public int iceSetStunServer(String pcszServerAddress, int usServerPort) {
		return SFVEIceSetStunServer(uStreamId, pcszServerAddress, usServerPort);

	}
	
	public int iceGetLocalCandidate(IceComponentType eComponent,
                                    IceCandidateType eCandidateType,
                                    String[] pszFoundation,
                                    int[] puPriority,
                                    String[] pszAddress,
                                    int[] pusPort) {
		return SFVEIceGetLocalCandidate(uStreamId, eComponent.getValue(), eCandidateType.getValue(), pszFoundation, puPriority, pszAddress, pusPort);
	}
	
	public int iceAddRemoteCandidate(IceComponentType eComponent,
                                     IceCandidateType eCandidateType,
                                     String pcszFoundation,
                                     int uPriority,
                                     String pcszAddress,
                                     int usPort) {
		return SFVEIceAddRemoteCandidate(uStreamId, eComponent.getValue(), eCandidateType.getValue(), pcszFoundation, uPriority, pcszAddress, usPort);
	}
	
	public int iceStartCheck() {
		return SFVEIceStartCheck(uStreamId);
	}

	public int screamSetEnable(boolean bEnabled) {
		return SFVEScreamSetEnable(uStreamId, bEnabled);
	}
	
	/**
	 * Portrait swaps the encoder dimensions passed to avcCodec. Nothing happens before setupStream
	 * creates avcCodec, and mEncoderWidth and mEncoderHeight themselves stay unchanged.
	 */
	public void changeVideotoVertical(int screenOrientation)
	{
		if ( avcCodec != null ) {
			mScreenOrientation = screenOrientation;
			if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
					avcCodec.resetEncoderOrientation(mEncoderHeight, mEncoderWidth);
			} else {
					avcCodec.resetEncoderOrientation(mEncoderWidth, mEncoderHeight);
			}
		}			
	}
	
	/**
	 * Native pause for the outgoing stream; the value is passed as given.
	 */
	public int pauseSendingNetworkStream(int streamPause){
		Log.d(TAG, "Pause-----------------------------------------------1:"+streamPause);
		return SFVEPauseSendingNetworkStream(uStreamId, streamPause);
	}	
	
	// ========= Callback functions from native =========
	@SuppressWarnings("unused")
	private void onError(int uStreamID, int nErrorCode)
	{
		// Overflow and codec errors are logged at info level and all others at error level. Every
		// code is forwarded when a listener is set.
		switch( nErrorCode )
		{
		case SFVideoEngine.SFVE_RESULT_OVERFLOW:
		case SFVideoEngine.SFVE_RESULT_CODEC_ERROR:
			Log.i(TAG, "onError with error code: " + nErrorCode );
			break;
		default:
			Log.e(TAG, "onError with error code: " + nErrorCode );
		}
		
		if (callbackListener != null) {
			callbackListener.onErrorNotify(nErrorCode);
		} 
	}
	
	/**
	 * Hands each received frame to the active runtime. The Java runtime decodes on the calling
	 * thread, while the native runtime posts the drawing to handler.
	 */
	@SuppressWarnings("unused")
	private void onDecoded(byte[] frame, int length, final int uStreamID) {
		mEngineRuntime.onReceiveFrame(frame, length, uStreamID);
	}
	
	/**
	 * Converts the component and candidate numbers to enums, which may be null when out of range,
	 * before notifying the listener.
	 */
	public void onIceCompleted(int uStreamId,
                               int eResult,
                               int eComponent,
                               int eRemoteCandType,
                               String pcszAddress,
                               int usPort)
	{
		if (callbackListener != null) {
			callbackListener.onIceCompleted(eResult, IceComponentType.getEnumFromValue(eComponent), IceCandidateType.getEnumFromValue(eRemoteCandType), pcszAddress, usPort);
		}	
	}
	
	/**
	 * Contract shared by both runtimes: writeFrame sends one converted frame and returns an SFVE
	 * result, and onReceiveFrame displays one received frame.
	 */
	private interface SFVideoEngineRuntime
	{
		int writeFrame(int uStreamId, byte[] data, int adjustDegrees);
		void onReceiveFrame(byte[] frame, int length, final int uStreamID);
	}
	
	/**
	 * Java MediaCodec runtime. It encodes frames locally with avcCodec before handing the bytes to
	 * the native stream, and decodes received bytes with avcCodec onto the remote surface.
	 */
	private class SFVideoEngineJava implements SFVideoEngineRuntime
	{
		public SFVideoEngineJava()
		{											
			
		}
		
		@Override
		public int writeFrame(int uStreamId, byte[] data, int adjustDegrees) {
			int result = SFVE_RESULT_CODEC_ERROR;
			// Frames are encoded only when pnCodecIndex holds the Java hardware index. Otherwise
			// SFVE_RESULT_CODEC_ERROR is returned, and the frame sources do not log it.
			if (pnCodecIndex[0] == SFVE_CODEC_JAVA_HARDWARE)
			{
				// A new output buffer as large as the raw frame is allocated for every frame.
				// encode returns 0 on success, and the length left in encodedDataLength[0] is what
				// gets written.
				encodedData = new byte[data.length];
				if (avcCodec.encode(data, encodedData, encodedDataLength, System.nanoTime()/1000) == 0)
				{
					// The timestamp is the microsecond clock cast to int, and degrees are passed
					// as 0.
					result = SFVEWriteFrame(uStreamId, encodedData, encodedDataLength[0], (int)(System.nanoTime()/1000), 0);
					if( result != 0 )
			    		Log.v(TAG, "SFVEWriteFrame return: " + result );
				}				
			}
			return result;
		}

		/**
		 * Runs on the thread that delivered onDecoded. Frames are dropped while the remote surface
		 * is not ready. Otherwise the decoder may be switched and restarted, orientation changes
		 * are reported, and the frame is decoded if a view and holder are still set.
		 */
		@Override
		public void onReceiveFrame(final byte[] frame, int length, final int uStreamID) {
			synchronized (RemoteHolderLock) {
				if (bRemoteSurfaceHolderReady == false) {
					return;
				}
			}
			
			if (avcCodec.bUseDecoderGreaterThan21() == true) {
				avcCodec.switchDecoder();
				avcCodec.restartDecoder();
			}
			
			// The change flag is cleared before notifying, so each change is reported once. The
			// resolution picks the HD, VGA or CIF code, and unknown values report CIF.
			if (avcCodec.bChangedOrientation() == true) {
				avcCodec.resetChangedOrientation();
				
				// Decoder resolution: 0 = HD, 1 = VGA, 2 = CIF
				if (callbackListener != null) {
					if (avcCodec.bOrientationPortrait() == true) {
						switch (avcCodec.getDecoderResolution()) {
							case 0: {
								callbackListener.onErrorNotify(SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT_HD);				
						        break;
							}
							case 1: {
								callbackListener.onErrorNotify(SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT_VGA);				
						        break;
							}
							case 2: {
								callbackListener.onErrorNotify(SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT_CIF);				
						        break;
							}
							default: {
								callbackListener.onErrorNotify(SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_PORTRAIT_CIF);				
						        break;
							}
						}
					}
					else {
						switch (avcCodec.getDecoderResolution()) {
							case 0: {
								callbackListener.onErrorNotify(SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_LANDSCAPE_HD);						
						        break;
							}
							case 1: {
								callbackListener.onErrorNotify(SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_LANDSCAPE_VGA);						
						        break;
							}
							case 2: {
								callbackListener.onErrorNotify(SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_LANDSCAPE_CIF);						
						        break;
							}
							default: {
								callbackListener.onErrorNotify(SFVE_RESULT_DECODER_VIDEO_CHANGE_ORIENTATION_LANDSCAPE_CIF);						
						        break;
							}
						}
					}
				}
			}
			
			if (RemoteViewSurface == null) {
				return;
			} else if (RemoteViewSurfaceHolder == null) {
				return;
			} else {
				avcCodec.decode(frame);
				return;
			}
		}
	}
	
	/**
	 * Native runtime: the native library does the encoding and decoding. Writes pass raw frames
	 * together with their rotation, and received frames arrive as pixel data drawn through the
	 * bitmap ring.
	 */
	private class SFVideoEngineNative implements SFVideoEngineRuntime
	{
		public SFVideoEngineNative()
		{
			
		}
		@Override
		public int writeFrame(int uStreamId, byte[] data, int adjustDegrees) {
			// The timestamp is the microsecond clock cast to int, and the whole array length is
			// sent.
			return SFVEWriteFrame(uStreamId, data, data.length, (int)(System.nanoTime()/1000), adjustDegrees);
		}

		@Override
		public void onReceiveFrame(final byte[] frame, int length,
				final int uStreamID) {
			// Drawing runs on handler's thread. The frame must hold at least width * height * 4
			// bytes for the ARGB_8888 slot, because copyPixelsFromBuffer throws when the buffer is
			// too small; for 640x480 that is 1228800 bytes.
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					synchronized (RemoteHolderLock) {
						if (bRemoteSurfaceHolderReady == false) {
							return;
						}
					}
					
					// A permit is held around the copy and draw so the slot index is advanced
					// under it. An interrupt drops the frame.
					try {
						// Enter critical section
						mBitmapBufferSem.acquire();
					} catch (InterruptedException e) {
						LogF("onDecoded - Semaphore.acquire failed");
						return;
					}
					
					ByteBuffer bb = ByteBuffer.wrap(frame);
					Bitmap bm = mBitmapBuffer[mBitmapBufferCurIdx];
					bm.copyPixelsFromBuffer(bb);
					
					Rect srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
					// The bitmap is stretched to the size surfaceChanged recorded. Before any size
					// is known, the destination is 0 by 0.
					Rect dscRect = new Rect(0, 0, nRemoteViewWidth, nRemoteViewHeight);
					
					Canvas canvas = RemoteViewSurfaceHolder.lockCanvas();
					if (canvas == null) {
						Log.e(TAG, "onDecoded - RemoteViewSurfaceHolder.lockCanvas failed");
					}
					else {
						canvas.drawBitmap(bm, srcRect, dscRect, null);
						RemoteViewSurfaceHolder.unlockCanvasAndPost(canvas);
					}
					
					// Leave critical section
					mBitmapBufferCurIdx++;
					// Example: after slot 2 the index becomes 3 % 3 = 0.
					mBitmapBufferCurIdx = mBitmapBufferCurIdx % MAX_DECODED_BITMAP_NUMS;
					
					mBitmapBufferSem.release();
				}
			});
		}
	}
	// ==========================
	
	ConvertColor CreateColorConvertor(int inputFormat, int outputFormat,
			int width, int height, int yPadding, boolean planar,
			boolean colorPanesReversed) {
		// Picks the subclass from the camera and encoder formats, with NV21 input: the same format
		// keeps NV21, planar YUV420 gives I420, semi-planar gives NV12, and anything else falls
		// back to I420. Geometry and flags are set after construction, with setSize first.
		ConvertColor mConvertColor;
	     if (inputFormat == ImageFormat.NV21 && outputFormat == ImageFormat.NV21) {
	         mConvertColor = new ConverterKeepFormat();
	     } else if (inputFormat == ImageFormat.NV21 && outputFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
	         mConvertColor = new ConverterNV21ToY420();
	     } else if (inputFormat == ImageFormat.NV21 && outputFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
	    	 mConvertColor = new ConverterNV21ToNV12();
	     } else {
	    	 mConvertColor = new ConverterNV21ToY420();
	     }
	     mConvertColor.setSize(width, height);
	     mConvertColor.setYPadding(yPadding);
	     mConvertColor.setPlanar(planar);
	     mConvertColor.setColorPanesReversed(colorPanesReversed);
	     return mConvertColor;
	}
	
	/**
	 * Microseconds from the monotonic clock, the same unit the runtimes use for frame timestamps.
	 */
	public static long getPTSUs() {
	    long result = System.nanoTime() / 1000L;
	    return result;
	}

	/**
	 * Ignored until setupStream has created avcCodec.
	 */
	public void javaSetBitrate(int targetBitarate) {
		if (avcCodec != null) {
			avcCodec.setBitrate(targetBitarate);
		}
	}	
	
	public void javaResetEncoder(int targetBitarate, int width, int height, int frameRate) {
		synchronized (ResizeLock) {

			// Under ResizeLock, the convertor, the encoder and the encoder size change together,
			// so no frame pairs a convertor of one size with an encoder size of another. The new
			// size must equal the camera size or exactly half of it, or the next frame throws in
			// resizeToFitEncoder. This needs avcCodec from setupStream.
			mColorConvertor = CreateColorConvertor(mCameraColorFormat, 
					mEncoderColorFormat, width, height, 0, false, false);
			
			avcCodec.resetEncoder(targetBitarate, width, height, frameRate);
			
			mEncoderWidth = width;
			mEncoderHeight = height;
		}
	}
	
	/* Private Native interface */
	private native String SFVEGetVersion();
	/**
	 * Native entry points implemented in the loaded libraries. Methods taking a one-element array
	 * write their result into element 0 and return an SFVE result code.
	 */
	private native int SFVEInitialize();
	private native void SFVECleanup();
	private native int SFVECreateStream(int[] puStreamId);
	private native void SFVEDeleteStream(int uStreamId);
	private native boolean SFVEIsSetuped(int uStreamId);
	private native boolean SFVEIsRunning(int uStreamId);
	private native int SFVESetCryptoType(int uStreamId, int uCrytoType);
	private native int SFVEGetCryptoType(int uStreamId, int[] puCrytoType);
	private native int SFVEGetEncryptKey(int uStreamId, String[] pcEncryptKey);
	private native int SFVESetDecryptKey(int uStreamId, String cDecryptKey);
	private native int SFVEGetDecryptKey(int uStreamId, String[] pcDecryptKey);
	private native int SFVESetStreamDirection(int uStreamId, int eStreamDirection);
	private native int SFVEGetStreamDirection(int uStreamId);
	private native int SFVESetWidth(int uStreamId, int uWidth);
	private native int SFVEGetWidth(int uStreamId, int[] puWidth);
	private native int SFVESetHeight(int uStreamId, int uHeight);
	private native int SFVEGetHeight(int uStreamId, int[] puHeight);
	private native boolean SFVEIsIdle(int uStreamId);
	private native int SFVEGetCodecCount();
	private native int SFVEGetCodecName(int nCodecIndex, String[] ppcszCodecName);
	private native int SFVEFindCodec(String pcszCodecName);
	private native int SFVESetupCodec(int uStreamId, int nCodecIndex);
	private native int SFVEGetCurrentCodec(int uStreamId, int[] pnCodecIndex);
	private native int SFVESetBitrate(int uStreamId, int uBitrate);
	private native int SFVEGetBitrate(int uStreamId, int[] puBitrate);
	private native int SFVESetProfileLevel(int uStreamId, int uProfileLevelId);
	private native int SFVEGetProfileLevel(int uStreamId, int[] puProfileLevelId);
	private native int SFVESetConfiguration(int uStreamId, String cpConfiguration);
	private native int SFVEGetConfiguration(int uStreamId, String[] pConfigurationBuf);
    private native int SFVESetFramerate(int uStreamId, int uFramerate);
	private native int SFVEGetFramerate(int uStreamId, int[] puFramerate);
	private native int SFVESetupStream(int uStreamId, int eProtocol, String pszLocalAddress, int usRtpPort, byte ubPayloadType, int uPacketizationMode);
	private native int SFVEStartStream(int uStreamId, String pszRemoteAddress, int usRtpPort, int usRtcpPort, byte ubPayloadType);
	private native void SFVEStopStream(int uStreamId);
	/**
	 * length says how many bytes of data to send; it differs from data.length when the Java
	 * encoder produced the frame.
	 */
	private native int SFVEWriteFrame(int uStreamId, byte[] data, int length, int timeStamp, int adjustDegrees);
	private native int SFVEGetLocalAddress(int uStreamId, String[] pszAddressBuf, int[] pusRtpPort); 
	private native int SFVEGetRemoteAddress(int uStreamId, String[] pszAddressBuf, int[] pusRtpPort); 
	private native int SFVESetLocalPayloadType(int uStreamId, byte ubLocalPayloadType);
	private native int SFVEGetLocalPayloadType(int uStreamId, byte[] pubLocalPayloadType);
	private native int SFVESetRemotePayloadType(int uStreamId, byte ubRemotePayloadType);
	private native int SFVEGetRemotePayloadType(int uStreamId, byte[] pubRemotePayloadType);
	private native int SFVESetRtpDscp(int uStreamId, byte uRtpDscp);
	private native int SFVEGetRtpDscp(int uStreamId, byte[] puRtpDscp);
	private native int SFVESetRtcpDscp(int uStreamId, byte uRtcpDscp);
	private native int SFVEGetRtcpDscp(int uStreamId, byte[] puRtcpDscp);
	private native int SFVESetBandwidth(int uStreamId, int uBandwidth);
	private native int SFVEGetBandwidth(int uStreamId, int[] puBandwidth);
	private native int SFVEIceSetEnable(int uStreamId, boolean bEnabled);
	private native int SFVEIceSetStunServer(int uStreamId, String pcszServerAddress, int usServerPort);
	private native int SFVEIceGetLocalCandidate(int uStreamId, int eComponent, int eCandidateType, String[] pszFoundation, int[] puPriority, String[] pszAddress, int[] pusPort);
	private native int SFVEIceAddRemoteCandidate(int uStreamId, int eComponent, int eCandidateType, String pcszFoundation, int uPriority, String pcszAddress, int usPort);
	private native int SFVEIceStartCheck(int uStreamId);
	private native int SFVEScreamSetEnable(int uStreamId, boolean bEnabled);
	private native int SFVEPauseSendingNetworkStream(int uStreamId, int pause);

	/* Public Callback interface */
	public interface CallbackListener {
		/**
		 * Receives both failures and the decoder orientation notifications, which share the
		 * negative code space. It can be called from the camera callback, the image executor and
		 * the threads that deliver native callbacks.
		 */
		void onErrorNotify(int Event);
		/**
		 * Component and candidate type may be null when the native numbers fall outside the enums.
		 */
		void onIceCompleted(int Result, IceComponentType eComponent, IceCandidateType eRemoteCandidateType, String pcszAddress, int usPort);
	}
}
