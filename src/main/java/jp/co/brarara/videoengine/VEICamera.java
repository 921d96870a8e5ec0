package jp.co.brarara.videoengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class VEICamera {

	public static final int SFVE_INVALID_CAMERA_ID = -1;

	public static List<Integer> mListSupportColorFormat;

	private static final String TAG = "panasonic-VEICamera";
	/**
	 * This is the number of preview buffers queued at each preview start.
	 */
	private static final int MAX_ENTRY_PREVIEW_BUFFER_QUEUE = 3;
	// invalid fps
	private static final int SFVE_INVALID_FPS = 0;

	private static final String PARAM_PARAM_DELIMITER = "[;]";
	private static final String KEY_VALUE_DELIMITER = "[=]";
	private static final String SUBVALUE_SUBVALUE_DELIMITER = "[\\[\\]]";
	private static final String SUB_SUBVALUE_SUB_SUBVALUE_DELIMITER = "[,]";

	private static final int SFVE_SVGA_WIDTH = 800;
	private static final int SFVE_SVGA_HEIGHT = 600;

	private static final String FPS_KEY = "fps";

	private int mCameraColorFormat = ImageFormat.UNKNOWN;

	public enum CameraFacing {
		SFVE_INCAMERA,
		SFVE_OUTCAMERA;

		/**
		 * The value is the declaration order (SFVE_INCAMERA 0, SFVE_OUTCAMERA 1), so reordering
		 * the constants changes it.
		 */
		int getValue() {
			return ordinal();
		}
	}

	private class SupportedFrameRate {
		private int cameraId;
		private List<Integer> supportedFrameRates;
	}

    private Context mContext;
	private boolean mTracing;
	private int mCameraId;
	private CameraFacing mCameraFacing;
	private int mAdjustDegrees;
	private boolean mAdjustOrientation;
	private Camera mCamera;
	private Camera.Parameters mCameraParams;
	private int mWidth;
	private int mHeight;
	private int mOptimalFps;
	private int mDownSamplingRate;
	private ArrayList<SupportedFrameRate> mRealSupportedFps;
	private FrameCapturedCallback mPreviewCallback;
	private SurfaceView mSurfaceView;
	private CameraCallBack mCallback;

	/**
	 * This callback will be called when a frame of camera image data is captured.
	 * <p>
	 * <pre>
	 * // On Capturing a Frame of Image
	 * public void onCaptured(byte[] framebuf, int degree, VEICamera camera) {
	 *     ...
	 * }
	 * </pre>
	 */
	public interface CameraCallBack {
		/**
		 * This method will be called when a frame of camera image data is captured.
		 * @param framebuf the frame buffer of image data
		 * @param degree rotation angle of the frame buffer image on display
		 * @param camera the camera that has captured the frame
		 */
		void onCaptured(byte[] framebuf, int degree, VEICamera camera);

		/**
		 * This method will be called when the display orientation of the local preview was changed.
		 * @param degrees clockwise angle through which the local preview image 
		 *                needs to be rotated to be shown in its correct orientation
		 */
		void onOrientationChanged(int degrees);
		
		void onErrorNotify(int errorCode);
	}

	private VEICamera() {
	}

	/**
	 * Constructor
	 *
	 * @param context context
	 * @param tracing enable or disable tracing
	 */
	public VEICamera(Context context, Boolean tracing) {
        mContext = context;
		mTracing = tracing;
		mCamera = null;
		mCameraParams = null;
		mCameraId = SFVE_INVALID_CAMERA_ID;
		mCameraFacing = CameraFacing.SFVE_INCAMERA;
		mAdjustDegrees = 0;
		mRealSupportedFps = null;
		mSurfaceView = null;
		
		// Orientation adjustment needs a Context to read the display rotation.
		if(context == null) {
			mAdjustOrientation = false;
		} else {
			mAdjustOrientation = true;
		}
	}

	public boolean bIsCameraFacingOut() {
		return mCameraFacing == CameraFacing.SFVE_OUTCAMERA;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// A camera still open when the object is collected is released here.
			close();
		} catch (Throwable t) {
			throw t;
		} finally {
			super.finalize();
		}
	}

	/**
	 *  Opens a camera device specified by the internal cameraId.
	 *  If camera device has already been opened, the camera is closed before
	 * re-opening the requested camera device.
	 * 
	 *  @param cameraId id of the camera to be opened. Setting 
	 *   this value to SFVE_INVALID_CAMERA_ID would open any
	 *   camera on the device
	 *   @return 0 if successful; any other value for failure
	 */
	public int open(int cameraId) {
		try {
			int nCameraId = SFVE_INVALID_CAMERA_ID;
			int nBackCameraId = SFVE_INVALID_CAMERA_ID;
			int nFrontCameraId = SFVE_INVALID_CAMERA_ID;
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

			// A negative id selects the first front camera. Failing that, it selects the first
			// other camera seen before any front one. -34 means no camera exists or the id is out
			// of range.
			if (cameraId < 0) {
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						nFrontCameraId = i;
						break;
					}
                    if (nBackCameraId < 0 ) {
						nBackCameraId = i;
                    }
				}
				if (nFrontCameraId >= 0) {
					nCameraId = nFrontCameraId;
				} else {
					if(nBackCameraId >= 0) {
						nCameraId = nBackCameraId;
					} else {
						return -34;
					}
				}
			} else if(cameraId >= Camera.getNumberOfCameras()) {
				return -34;
			} else {
                nCameraId = cameraId;
            }

			// Any camera already held is released first, because a second open of the same device
			// would fail.
			close();

			mCamera = Camera.open(nCameraId);
			if (mCamera == null) {
				throw new RuntimeException("camera.getParameters returns null");
			}

			mCameraParams = mCamera.getParameters();
			if (mCameraParams == null) {
				throw new RuntimeException("camera.getParameters returns null");
			}

			// This list is static, so every open on any instance overwrites it for all instances.
			mListSupportColorFormat = getCameraListColorFormat(mCameraParams);
			if(mListSupportColorFormat == null) {
				throw new RuntimeException("getCameraListColorFormat returns null");
			}
            // mCameraId must be set before getAdjustDegrees, which reads it to look up the sensor
            // orientation.
            mCameraFacing = getFacingFromId(nCameraId);
			mCameraId = nCameraId;
			Log.i(TAG, "********** cameraId : " + mCameraId + " **********");
			Log.i(TAG, "********** cameraFacing : " + mCameraFacing + " **********");

			if (mAdjustOrientation) {
                int nAdjustDegrees = getAdjustDegrees();
				mCamera.setDisplayOrientation(nAdjustDegrees);
                mAdjustDegrees = nAdjustDegrees;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			close();
			return -1;
		}
		
		// The error callback is registered only after a successful open. An open that fails
		// returns -1 with no camera held.
		mCamera.setErrorCallback(cameraErrorCallback);

		return 0;
	}

	public List<Integer> getCameraListColorFormat(Camera.Parameters cameraPara ) {
		List<Integer> listFormat = null;

		if(cameraPara != null) {
			listFormat = cameraPara.getSupportedPreviewFormats();
		}
		return listFormat;
	}

	/**
	 * The format is checked only against UNKNOWN (-3), not against the supported list. It takes
	 * effect at the next setup.
	 */
	public int setCameraPreviewColorFormat(int colorFormat){
		if(colorFormat == ImageFormat.UNKNOWN) {
			return -3;
		}
		else {
			mCameraColorFormat = colorFormat;
			return 0;
		}
	}

	public int getCameraPreviewColorFormat(){
		return mCameraColorFormat;
	}

	/**
	 * Opens the camera device specified by the direction.
	 * If camera device has already been opened, the camera is closed
	 * before re-opening the requested camera device.
	 * 
	 * @param cameraFacing the facing direction of the camera to be
	 *                     opened. The constant <code>SFVE_INCAMERA</code> 
	 *                     opens the inward-facing camera, the camera device facing in 
	 *                     the same direction as the screen. The constant 
	 *                     <code>SFVE_OUTCAMERA</code> opens the outward-facing 
	 *                     camera, the camera device facing in the opposite direction 
	 *                     as the screen
	 *  @return 0 if successful; any other value for failure
	 */
	public int open(CameraFacing cameraFacing) {
			int cameraId = findCamera(cameraFacing);
			if(cameraId < 0) {
				return -34;
			}

			return open(cameraId);
    }

	/**
	 *  Closes the camera instance if one was open
	 */
	public void close() {
		if (mCamera != null) {
			// The preview is stopped before release. The id and facing go back to their defaults,
			// while the callback and surface are kept.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mCameraId = VEICamera.SFVE_INVALID_CAMERA_ID;
			mCameraFacing = CameraFacing.SFVE_INCAMERA;
			mCameraParams = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	public int setup(int width, int height, int fps) {
		Log.i(TAG, "setCameraParameters");

		int optimalFps[] = new int[2];
		int nError = 0;
		if (mCamera == null || mCameraParams == null) {
			nError = -4;
		} else {
			// The format set through setCameraPreviewColorFormat is applied here, including
			// UNKNOWN if none was set. A rejected format is only logged and does not fail setup.
			Log.w(TAG, "mCameraColorFormat: " + mCameraColorFormat);
			try {
				mCameraParams.setPreviewFormat(mCameraColorFormat);
				mCamera.setParameters(mCameraParams);
			} catch(RuntimeException e) {
				e.printStackTrace();
				dumpCameraParams(mCameraParams);
				Log.w(TAG, "Camera cannot set preview frame format: " + mCameraColorFormat);
			}

			Camera.Size optimalSize;
			Iterator<Camera.Size> iterator = mCameraParams.getSupportedPreviewSizes().iterator();
			boolean bPreviewSizeSupported = false;
			while(iterator.hasNext()) {
				optimalSize = (Camera.Size) iterator.next();
				if (optimalSize.width == width && optimalSize.height == height) {
					mCameraParams.setPreviewSize(width, height);
					mWidth = width;
					mHeight = height;
					bPreviewSizeSupported = true;
				}
			}
			if(bPreviewSizeSupported == false) {
				// For 640x480 and 320x240 only, 800x600 is accepted instead when the camera
				// supports it. mWidth and mHeight then report 800x600, not the requested size.
				if ((width == 640 && height == 480) ||
						(width == 320 && height == 240)) {
					iterator = mCameraParams.getSupportedPreviewSizes().iterator();
					while (iterator.hasNext()) {
						optimalSize = (Camera.Size) iterator.next();
						if (optimalSize.width == SFVE_SVGA_WIDTH && optimalSize.height == SFVE_SVGA_HEIGHT) {
							mCameraParams.setPreviewSize(SFVE_SVGA_WIDTH, SFVE_SVGA_HEIGHT);
							mWidth = SFVE_SVGA_WIDTH;
							mHeight = SFVE_SVGA_HEIGHT;
							bPreviewSizeSupported = true;
						}
					}
				}
			}

			if (!bPreviewSizeSupported) {
				Log.w(TAG, "Camera cannot set preview size: (" + width + "x" + height + ")");
				nError = -5;
			}else {
				try {
					mCamera.setParameters(mCameraParams);
				} catch (RuntimeException e) {
					e.printStackTrace();
					dumpCameraParams(mCameraParams);
					Log.w(TAG, "Camera cannot set preview size: (" + width + "x" + height + ")");
					return -5;
				}
				// This is reset so that a directly supported rate delivers every frame.
				// findOptimalFpsAndDownSamplingRate overwrites both values when the rate is not
				// supported.
				mOptimalFps = fps;
				mDownSamplingRate = 1;
				boolean bRealFps = false;
				// Rates from the capability string for the open camera take precedence over the
				// rates the device reports. If several entries name the same camera, the last one
				// processed decides the rate. The device list is used only when no entry with a
				// rate list matched.
				if (mRealSupportedFps != null) {
					for (SupportedFrameRate supportedFrameRate : mRealSupportedFps) {
						if (supportedFrameRate.cameraId == mCameraId) {
							if (supportedFrameRate.supportedFrameRates != null) {
								if (supportedFrameRate.supportedFrameRates.contains(fps)) {
									mCameraParams.setPreviewFrameRate(fps);
									mCamera.setParameters(mCameraParams);
								} else {
									Log.w(TAG, "Camera does not support preview frame rate: " + fps + "fps");
									findOptimalFpsAndDownSamplingRate(fps, supportedFrameRate.supportedFrameRates);
									mCameraParams.setPreviewFrameRate(mOptimalFps);
									fps = mOptimalFps;
									mCamera.setParameters(mCameraParams);
								}
								bRealFps = true;
							}
						}
					}
				}
				// On the device list path, the rate is reapplied only if the chosen rate differs
				// from the requested one.
				if (!bRealFps) {
					if(mCameraParams.getSupportedPreviewFrameRates().contains(fps)) {
						mCameraParams.setPreviewFrameRate(fps);
						mCamera.setParameters(mCameraParams);
					} else {
						Log.w(TAG, "Camera does not support preview frame rate: " + fps + "fps");
						findOptimalFpsAndDownSamplingRate(fps, mCameraParams.getSupportedPreviewFrameRates());
						if(mOptimalFps != fps) {
							mCameraParams.setPreviewFrameRate(mOptimalFps);
							fps = mOptimalFps;
							mCamera.setParameters(mCameraParams);
						}
					}
				}

				// Fps ranges are in thousandths of a frame per second. For example, 30 fps gives a
				// fixed range of 30000-30000.
				optimalFps[0] = fps*1000;
				optimalFps[1] = fps*1000;
				mCameraParams.setPreviewFpsRange(optimalFps[0], optimalFps[1]);
				try {
					mCamera.setParameters(mCameraParams);
				} catch (RuntimeException e) {
					Log.w(TAG, "Camera cannot set preview frame rate range: " + optimalFps[0] + "-" + optimalFps[1]);
					// If no range fits, the range the camera currently holds is kept.
					if (findOptimalFpsRange(fps, mCameraParams.getSupportedPreviewFpsRange(), optimalFps) != 0) {
						mCamera.getParameters().getPreviewFpsRange(optimalFps);
					}
					mCameraParams.setPreviewFpsRange(optimalFps[0], optimalFps[1]);
					mCamera.setParameters(mCameraParams);
				}
				Log.d(TAG, "*** Set camera parameters: (" + width + "x" + height + "@" + fps + "fps) ***");
				dumpCameraParams(mCameraParams);
			}
		}

		return nError;
	}

	/**
	 * Starts the camera preview capture.
	 * If frames of camera image data have been captured, the callback will be
	 * called with the frame buffer, the orientation of the camera on 
	 * the device, and the camera itself. If the callback has been null,
	 * the onCaptured method will not be called
	 * 
	 * @param surfaceView the surface used for the on-device preview of the camera device
	 * @param callback will be called for frame image data. If callback is null, 
	 *        the <code>onCaptured</code> method will not be called
	 * @return 0 if successful; any other value for failure
	 */
	public int start(SurfaceView surfaceView, CameraCallBack callback) {
		int nError = 0;
		if (mCamera == null || surfaceView == null) {
			nError = -4;
		} else {
			mSurfaceView = surfaceView;
			mCallback = callback;
			// The consumer learns the preview rotation before the first frame arrives.
			if (mAdjustOrientation && mCallback != null) {
				mCallback.onOrientationChanged(mAdjustDegrees);
			}
			nError = startPreview();
		}
		return nError;
	}

	
	/**
	 * Stops the camera preview and the frame capture. <code>CameraCallBack</code> class
	 * will no longer receive frames if they have been registered. This method can also
	 * be used to stop only the preview display
	 */
	public void stop() {
		// The camera stays open, so start can be called again without reopening.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallbackWithBuffer(null);
			mSurfaceView = null;
		}
	}

	/**
	 * Sets the orientation adjustment of the local preview from camera
	 * 
	 * @param bOn specify if the orientation adjustment of the local preview from camera
	 *        is needed
	 * @return 0 if successful; any other value for failure
	 */
	public int setOrientationAdjustment(boolean bOn) {
		mAdjustOrientation = bOn;
		return 0;
	}

	/**
	 * The expected form is "fps=[id,rate,rate...][id,rate...]", with several key=value parts
	 * separated by ';'. For example, "fps=[1,15,30][0,24]" gives camera 1 the rates 15 and 30, and
	 * camera 0 the rate 24. Null or empty input keeps the current list.
	 */
	public void setCapabilityString(String params) {
		if((params == null) || (params.isEmpty() == true)) {
			return;
		}

		if(mRealSupportedFps != null) {
			mRealSupportedFps.clear();
			mRealSupportedFps = null;
		}

		// Any non-empty string replaces the stored list, even one without an fps key. In that case
		// setup falls back to the rates the device reports.
		mRealSupportedFps = new ArrayList<SupportedFrameRate>();

		String[] param = params.split(PARAM_PARAM_DELIMITER);
		for (String s : param) {
			Log.i(TAG, "Param: " + s);
			String[] keyvalue = s.split(KEY_VALUE_DELIMITER);
			if(keyvalue.length != 2) {
				// not a key=value pair; skip it
				continue;
			}
			String key = keyvalue[0];
			String value = keyvalue[1];
			Log.i(TAG, "\tKey: " + key);
			Log.i(TAG, "\tValue: " + value);
			if (key.equals(FPS_KEY)) {
				parseRealSupportedFramerate(value);
			}
		}
	}

	/**
	 * The width is checked on its own, regardless of height. 640 and 320 also pass if any 800-wide
	 * size exists, which mirrors the fallback in setup. Returns false when no camera is open.
	 */
	public boolean isPreviewWidthSupported(int previewWidth) {
		Camera.Size optimalSize;
		boolean bPreviewSizeSupported = false;

		if (mCameraParams != null) {
			Iterator<Camera.Size> iterator = mCameraParams.getSupportedPreviewSizes().iterator();
			while(iterator.hasNext()) {
				optimalSize = (Camera.Size) iterator.next();
				if (optimalSize.width == previewWidth) {
					bPreviewSizeSupported = true;
				}
			}
			if (bPreviewSizeSupported == false) {
				if ((previewWidth == 640) ||
						(previewWidth == 320)) {
					iterator = mCameraParams.getSupportedPreviewSizes().iterator();
					while (iterator.hasNext()) {
						optimalSize = (Camera.Size) iterator.next();
						if (optimalSize.width == SFVE_SVGA_WIDTH) {
							bPreviewSizeSupported = true;
						}
					}
				}
			}
		}

		return bPreviewSizeSupported;
	}

	public boolean isPreviewHeightSupported(int previewHeight) {
		Camera.Size optimalSize;
		boolean bPreviewSizeSupported = false;

		if (mCameraParams != null) {
			Iterator<Camera.Size> iterator = mCameraParams.getSupportedPreviewSizes().iterator();
			while(iterator.hasNext()) {
				optimalSize = (Camera.Size) iterator.next();
				if (optimalSize.height == previewHeight) {
					bPreviewSizeSupported = true;
				}
			}
			if (bPreviewSizeSupported == false) {
				if ((previewHeight == 480) ||
						(previewHeight == 240)) {
					iterator = mCameraParams.getSupportedPreviewSizes().iterator();
					while (iterator.hasNext()) {
						optimalSize = (Camera.Size) iterator.next();
						if (optimalSize.height == SFVE_SVGA_HEIGHT) {
							bPreviewSizeSupported = true;
						}
					}
				}
			}
		}

		return bPreviewSizeSupported;
	}
	
	/**
	 *  This is a static method to find the cameraId of a camera device
	 *  facing a certain direction
	 *  
	 * @param cameraFacing the facing direction of the camera to be
	 *                     opened. The constant <code>SFVE_INCAMERA</code> 
	 *                     opens the inward-facing camera, the camera device facing 
	 *                     in the same direction as the screen. The constant 
	 *                     <code>SFVE_OUTCAMERA</code> opens the outward-facing 
	 *                     camera, the camera device facing in the opposite direction as
	 *                     the screen
	 * @return id ID of the camera facing the specified direction, or
	 *            SFVE_INVALID_CAMERA_ID if no camera was found facing the specified direction
	 */
	public static int findCamera(CameraFacing cameraFacing) {
		// Returns the lowest id with the requested facing.
		int id = SFVE_INVALID_CAMERA_ID;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int facing = cameraFacing == CameraFacing.SFVE_INCAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				id = i;
				break;
			}
		}

		return id;
	}
	
	/**
	 *  This is a static method to find the facing of a camera device with
	 *  a particular Id
	 *  
	 * @param id ID of the camera to be queried for its camera facing
	 * @return cameraFacing the camera facing of the camera with the specified ID
	 */
	public static CameraFacing getFacingFromId(int id) {
		CameraFacing cameraFacing = CameraFacing.SFVE_INCAMERA;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(id, cameraInfo);
		// Any facing other than front, including an external camera, is reported as
		// SFVE_OUTCAMERA.
		cameraFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraFacing.SFVE_INCAMERA
						: CameraFacing.SFVE_OUTCAMERA;	
		return cameraFacing;
	}

	/**
	 *  Method for querying whether a camera device has been opened
	 *  
	 * @return true if a camera device is currently open
	 */
	public boolean isOpened() {
		return mCamera != null;
	}
	
	/**
	 *  Method for querying the cameraId of the open camera device.
	 *  
	 * @return id ID of currently open camera device;
	 *         <code>SFVE_INVALID_CAMERA_ID</code> if no camera device is open
	 */
	public int getId() {
		return mCameraId;
	}
	
	/**
	 *  Method for querying the direction of currently opened camera device
	 *  
	 * @return cameraFacing direction of the open camera device;
	 *         returns default camera facing if no camera is open
	 */
	public CameraFacing getDirection() {
		return mCameraFacing;
	}
	
	/**
	 *  Method for querying the width of camera capture frames
	 *  
	 * @return width width in pixels of the frames captured from the camera
	 */
	public int getWidth() {
		return mWidth;
	}
	
	/**
	 *  Method for querying the height of camera capture frames
	 *  
	 * @return height height in pixels of the frames captured from the camera
	 */
	public int getHeight() {
		return mHeight;
	}

	private int startPreview() {
		if(mSurfaceView == null) {
			return -1;
		}
		SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
		// Each preview start gets a fresh callback, which restarts the down-sampling frame count.
		mPreviewCallback = new FrameCapturedCallback(this);
		try {
			mCamera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
			close();
			return -1;
		}

		// One frame is width * height * bits-per-pixel / 8 bytes. For example, 640x480 at 12 bits
		// per pixel is 460800 bytes. The size is read back from the camera, so it matches the size
		// and format that setup actually applied.
		int size = mCamera.getParameters().getPreviewSize().width * mCamera.getParameters().getPreviewSize().height
						* ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat()) / 8;
		// Three buffers are queued. Each returns to the queue only after onPreviewFrame re-adds
		// it.
		int count = MAX_ENTRY_PREVIEW_BUFFER_QUEUE;
		byte[][] previewBufferQueue = new byte[count][size];	
        // Any earlier callback is detached before the new one is attached, so frames from the
        // previous preview do not reach a stale callback.
        mCamera.setPreviewCallbackWithBuffer(null);
		mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
		for (int i = 0; i < count; i++) {
			mCamera.addCallbackBuffer(previewBufferQueue[i]);
		}
		try {
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "camera.startPreview() failed");
			close();
			return -1;
		}

		// The background is cleared only after the preview started, so the view is not see-through
		// over an empty surface.
		mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
		return 0;
	}

	/**
	 * Picks a capture rate from the supported set, and a down-sampling rate (deliver every Nth
	 * frame) so that the delivered rate is close to targetFps. The results go to mOptimalFps and
	 * mDownSamplingRate; the return value is always 0. An empty supportedFpsSet throws
	 * IndexOutOfBoundsException. Worked example: target 25 from [15, 30, 60] gives capture 60 with
	 * factor 3, which delivers 20 fps. Target 10 from [15, 30] gives capture 30 with factor 3,
	 * which delivers 10 fps.
	 */
	private int findOptimalFpsAndDownSamplingRate(int targetFps, List<Integer> supportedFpsSet) {
		/* Finds optimal fps and down sampling rate. Optimal fps
		   represents the fps at which camera will be set to capture.
		   Down sampling rate is the ratio for the frames that will
		   end up being used. Example is camera set to optimal
		   fps 60 with down sampling rate 2. This means camera
		   captures images at 60 fps, and provides 30 fps by only
		   using every other frame 
		   Note: mDownSamplingRate corresponds to down sampling factor
		   yet mDownSamplingRate = 1 -> no down sampling*/

		int nCurrentOptimalFps = 0, nCurrentDownSamplingRate = 1;
		int nHighOptimalFps, nHighDownSamplingRate, nLowOptimalFps, nLowDownSamplingRate;
		int nFloorCurrentMaxDownSamplingFactor = 0, nFloorNewMaxDownSamplingFactor;
		int nDownFactor;

		mOptimalFps = SFVE_INVALID_FPS;
		mDownSamplingRate = 1;
		// default return value

		if (mTracing) {
			Log.d(TAG, "findOptimalFpsAndDownSamplingRate from supported fps set before sort: " + supportedFpsSet);
		}
		// The sort is in place, so the caller's list (the camera parameters list or a stored
		// capability list) is left sorted. Every band search below depends on ascending order.
		Collections.sort(supportedFpsSet);

		if (mTracing) {
			Log.d(TAG, "findOptimalFpsAndDownSamplingRate with target fps: " + targetFps + " from supported fps set after sort: " + supportedFpsSet);
		}

		// A target above the fastest supported rate cannot be reached by down-sampling. The
		// fastest rate is used as is, for example target 60 from [15, 30] gives 30 with factor 1.
		if (targetFps > supportedFpsSet.get(supportedFpsSet.size() - 1)) {
			// if maximum supported is less than target, do not use down sampling. Just return maximum
			mOptimalFps = supportedFpsSet.get(supportedFpsSet.size() - 1);
			mDownSamplingRate = 1;
		} else if (targetFps < supportedFpsSet.get(0)) {
			/* Low target.
			   Set high band for best quality and low band for closest less than out of pure optimal 
			   Take highest frame rate which minimizes diff between its value and its value down sampled 
			   (get best quality out of it)
			   Increase the down sampling factor and keep the best frame rate whose down sampled
			   value is not higher than target. This will be our low output.

			   If the final values (nLowOptimalFps & nHighOptimalFps) do not equal the target value pick 
			   the one which minimizes the diff from target. Assign it to mOptimalFps
			   If they do equal targetFps assign nHighOptimalFps to mOptimalFps */

			// High band
			nCurrentOptimalFps = findNearestMoreThanFpsWithDownSamplingRate(targetFps, 1, supportedFpsSet);
			nHighOptimalFps = nCurrentOptimalFps;
			nHighDownSamplingRate = nCurrentDownSamplingRate;

			if (mTracing) {
				Log.d(TAG, "HIGH BAND findOptimalFpsAndDownSamplingRate - First try. Optimal Fps: " + nHighOptimalFps + " Down sampling rate: " + nHighDownSamplingRate);
			}

			nFloorCurrentMaxDownSamplingFactor = findMaxDownFactorFloor(targetFps, 1, supportedFpsSet);
			// start at 2 due to first try above

			for (nDownFactor = 2; nDownFactor <= nFloorCurrentMaxDownSamplingFactor; nDownFactor++) {
				nCurrentOptimalFps = findNearestMoreThanFpsWithDownSamplingRate(targetFps, nDownFactor, supportedFpsSet);
				if (nCurrentOptimalFps != -1) {
					if (divf(nCurrentOptimalFps, nDownFactor) < divf(nHighOptimalFps, nHighDownSamplingRate)) {
						nHighOptimalFps = nCurrentOptimalFps;
						nHighDownSamplingRate = nDownFactor;
					}
				}
			}

			// Low Band
			nLowOptimalFps = targetFps;
			// start with top so that when iterate to first possible it replaces
			nLowDownSamplingRate = 1;
			// no low band candidate found yet

			nFloorCurrentMaxDownSamplingFactor = 2;

			// The loop keeps running until the first low-band candidate is found, that is, until
			// some supported rate divided by the factor is at or below the target. With a positive
			// target, a large enough factor always gets there. After that, the upper bound follows
			// findMaxDownFactorFloor of the current candidate.
			for (nDownFactor = 2; (nLowDownSamplingRate == 1) || (nDownFactor <= nFloorCurrentMaxDownSamplingFactor); nDownFactor++) {
				// iterates until there are no more supported frame rates that are possibilities
				nCurrentOptimalFps = findNearestLessThanFpsWithDownSamplingRate(targetFps, nDownFactor, supportedFpsSet);
				if (nCurrentOptimalFps != -1) {
					// else there was no point there 
					if (((divf(nCurrentOptimalFps, nDownFactor) > divf(nLowOptimalFps, nLowDownSamplingRate)) && (nLowDownSamplingRate != 1)) || 
							((divf(nCurrentOptimalFps, nDownFactor) <= divf(targetFps, 1)) && (nLowDownSamplingRate == 1))) {
						nLowOptimalFps = nCurrentOptimalFps;
						nLowDownSamplingRate = nDownFactor;
						nFloorNewMaxDownSamplingFactor = findMaxDownFactorFloor(nLowOptimalFps, nLowDownSamplingRate, supportedFpsSet);
						nFloorCurrentMaxDownSamplingFactor = nFloorNewMaxDownSamplingFactor;
					}					
				}
			}

			// The low band wins by default. The high band replaces it only if its delivered rate
			// is at most 1 fps above the target and closer than the low band's rate.
			if (nLowOptimalFps != targetFps) {
				// saturated
				mOptimalFps = nLowOptimalFps;
				mDownSamplingRate = nLowDownSamplingRate;

				if ((divf(nHighOptimalFps, nHighDownSamplingRate) - targetFps <= 1) && 
						(divf(nHighOptimalFps, nHighDownSamplingRate) - targetFps < targetFps - divf(nLowOptimalFps, nLowDownSamplingRate))) {
					// diff small (<= 1 fps) and minimal among two optimal Fps
					mOptimalFps = nHighOptimalFps;
					mDownSamplingRate = nHighDownSamplingRate;
				}

			} else {
				// exact
				mOptimalFps = nHighOptimalFps;
				mDownSamplingRate = nHighDownSamplingRate;
			}

		}  else {
			// Used in either High target or within range. Both bands are searched here:
			// the high band looks for the nearest more than, the low band for the
			// nearest less than, starting without down sampling
			nCurrentOptimalFps = findNearestMoreThanFpsWithDownSamplingRate(targetFps, 1, supportedFpsSet);
			nHighOptimalFps = nCurrentOptimalFps;
			nHighDownSamplingRate = nCurrentDownSamplingRate;

			if (mTracing) {
				Log.d(TAG, "HIGH BAND findOptimalFpsAndDownSamplingRate - First try. Optimal Fps: " + nHighOptimalFps + " Down sampling rate: " + nHighDownSamplingRate);
			}

			nFloorCurrentMaxDownSamplingFactor = findMaxDownFactorFloor(targetFps, 1, supportedFpsSet);
			// start at 2 due to first try above

			for (nDownFactor = 2; nDownFactor <= nFloorCurrentMaxDownSamplingFactor; nDownFactor++) {
				nCurrentOptimalFps = findNearestMoreThanFpsWithDownSamplingRate(targetFps, nDownFactor, supportedFpsSet);
				if (nCurrentOptimalFps != -1) {
					if (divf(nCurrentOptimalFps, nDownFactor) < divf(nHighOptimalFps, nHighDownSamplingRate)) {
						nHighOptimalFps = nCurrentOptimalFps;
						nHighDownSamplingRate = nDownFactor;
					}
				}
			}

			// The target is within the supported range here, so a rate at or below the target
			// exists with factor 1. This first try is therefore never -1.
			nCurrentOptimalFps = findNearestLessThanFpsWithDownSamplingRate(targetFps, 1, supportedFpsSet);
			nLowOptimalFps = nCurrentOptimalFps;
			nLowDownSamplingRate = nCurrentDownSamplingRate;

			if (mTracing) {
				Log.d(TAG, "LOW BAND findOptimalFpsAndDownSamplingRate - First try. Optimal Fps: " + nLowOptimalFps + " Down sampling rate: " + nLowDownSamplingRate);
			}

			nFloorCurrentMaxDownSamplingFactor = findMaxDownFactorFloor(nLowOptimalFps, nLowDownSamplingRate, supportedFpsSet);

			for (nDownFactor = 2; nDownFactor <= nFloorCurrentMaxDownSamplingFactor; nDownFactor++) {
				nCurrentOptimalFps = findNearestLessThanFpsWithDownSamplingRate(targetFps, nDownFactor, supportedFpsSet);
				if (nCurrentOptimalFps != -1) {
					// else there was no point there 
					if (divf(nCurrentOptimalFps, nDownFactor) > divf(nLowOptimalFps, nLowDownSamplingRate)) {
						nLowOptimalFps = nCurrentOptimalFps;
						nLowDownSamplingRate = nDownFactor;
						nFloorNewMaxDownSamplingFactor = findMaxDownFactorFloor(nLowOptimalFps, nLowDownSamplingRate, supportedFpsSet);
						nFloorCurrentMaxDownSamplingFactor = nFloorNewMaxDownSamplingFactor;
					}					
				}
			}

			// now set optimal fps and down sampling rate
			mOptimalFps = nLowOptimalFps;
			mDownSamplingRate = nLowDownSamplingRate;

			// This is the same tie-break as the low-target case. The high band is taken only if it
			// overshoots by at most 1 fps and is closer than the low band, and only if its capture
			// rate is not exactly the target.
			if ((nHighOptimalFps != targetFps) && (divf(nHighOptimalFps, nHighDownSamplingRate) - targetFps <= 1) && 
					(divf(nHighOptimalFps, nHighDownSamplingRate) - targetFps < targetFps - divf(nLowOptimalFps, nLowDownSamplingRate))) {
				mOptimalFps = nHighOptimalFps;
				mDownSamplingRate = nHighDownSamplingRate;
			}

		}

		if (mTracing) {
			Log.d(TAG, "findOptimalFpsAndDownSamplingRate - Final result. Optimal fps: " + mOptimalFps + ". Down sampling rate: " + mDownSamplingRate +
					". Diff: " + (targetFps - divf(mOptimalFps, mDownSamplingRate)));
		}

		return 0;
	}

	private int findNearestLessThanFpsWithDownSamplingRate(int nTargetFps, int nFactor, List<Integer> supportedFpsSet) {
		// Goes from high to low, return first supported frame rate whose down sampled value
		// is not higher than target. This is to enforce down sampling rate

		float fTempFilter;
		// Temporarily hold frame rate divided by filter

		if (nFactor > 0) {
			for (int i = supportedFpsSet.size() - 1; i >= 0; i--) {
				fTempFilter = divf(supportedFpsSet.get(i), nFactor);
				if (fTempFilter <= nTargetFps) {
					return supportedFpsSet.get(i);
				}
			}

			return -1;
			// no supported frame rates lower than desired, with this down sampling rate

		} else {
			return -1;
			// invalid non-positive factor
		}
	}

	private int findNearestMoreThanFpsWithDownSamplingRate(int nTargetFps, int nFactor, List<Integer> supportedFpsSet) {
		// Goes from low to high, return first supported frame rate whose down sampled value
		// is not lower than target. This is to enforce down sampling rate

		float fTempFilter;
		// Temporarily hold frame rate divided by filter

		if (nFactor > 0) {
			for (int i = 0; i < supportedFpsSet.size(); i++) {
				fTempFilter = divf(supportedFpsSet.get(i), nFactor);
				if (fTempFilter >= nTargetFps) {
					return supportedFpsSet.get(i);
				}
			}

			return -1;
			// no supported frame rates higher than desired, with this down sampling rate

		} else {
			return -1;
			// invalid non-positive factor
		}
	}

	/**
	 * Integer floor of maxSupported * rate / fps, for example 60 * 1 / 25 = 2.4, which gives 2. A
	 * zero fps gives a float infinity, which is cast to Integer.MAX_VALUE.
	 */
	private int findMaxDownFactorFloor(int nCurrentOptimalFps, int nCurrentDownSamplingRate, List<Integer> supportedFpsSet) {
		// returns floor of max down sampling factor
		// MAX = highest supported fps * current down sampling rate / current optimal fps

		return diviFloor(supportedFpsSet.get(supportedFpsSet.size() - 1) * nCurrentDownSamplingRate, nCurrentOptimalFps);
	}

	private int findMaxDownFactorCeil(int nCurrentOptimalFps, int nCurrentDownSamplingRate, List<Integer> supportedFpsSet) {
		// returns ceil of max down sampling factor
		// MAX = highest supported fps * current down sampling rate / current optimal fps

		return diviCeil(supportedFpsSet.get(supportedFpsSet.size() - 1) * nCurrentDownSamplingRate, nCurrentOptimalFps);
	}

	private int diviFloor(int nA, int nB) {
		float divi = (float) nA/nB;
		return (int)Math.floor(divi);
	}

	private int diviCeil(int nA, int nB) {
		float divi = (float) nA/nB;
		return (int)Math.ceil(divi);
	}

	private float divf(int nA, int nB) {
		float divf = (float) nA/nB;
		return divf;
	}

	private int getAdjustDegrees() {
		int adjustDegrees;
		if (mCameraId >= 0) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, cameraInfo);
            int degrees = 0;
			if (mContext != null) {
			    WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

			    switch (windowManager.getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                    default:
                        degrees = 0;
                        break;
	            }
            // This follows the usual Camera display-orientation rule, with mirroring taken into
            // account for the front camera. Front camera, sensor 270, display rotation 0: (270 +
            // 0) % 360 = 270, then (360 - 270) % 360 = 90. Back camera, sensor 90, rotation 90:
            // (90 - 90 + 360) % 360 = 0.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			        // FRONT FACING CAMERA
			        int angleTmp = (cameraInfo.orientation + degrees) % 360;
			        adjustDegrees = (360 - angleTmp) % 360;
		        } else {
			        // BACK FACING CAMERA
			        adjustDegrees = (cameraInfo.orientation - degrees + 360) % 360;
		        }
            } else {
                adjustDegrees = 0;
			    Log.e(TAG, "Context is null.getAdjustDegrees Failed.");
			}
		}
		else {
            adjustDegrees = 0;
			Log.e(TAG, "Camera not found.getAdjustDegrees Failed.");
		}
		return adjustDegrees;
	}

	private void dumpCameraParams(Camera.Parameters cameraParams) {
		if (mTracing == false) {
			return;
		}

		Log.i(TAG, ">> dumpCameraParams >>");
		Camera.Size size;
		List<Integer> listInt;
		List<int[]> listInt2d;
		int[] fpsRange = new int[2];
		int index = 1;
		listInt = cameraParams.getSupportedPreviewFormats();
		for (int n : listInt) {
			Log.i(TAG, "** params - supported preview format[" + index + "]: " + n);
			index++;
		}
		index = 1;
		List<Camera.Size> listSupportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
		for (Camera.Size s : listSupportedPreviewSizes) {
			Log.i(TAG, "** params - supported preview size[" + index + "]: " + s.width + "x" + s.height);
			index++;
		}
		index = 1;
		listInt = cameraParams.getSupportedPreviewFrameRates();
		for (int n : listInt) {
			Log.i(TAG, "** params - supported fps[" + index + "]: " + n);
			index++;
		}
		index = 1;
		listInt2d = cameraParams.getSupportedPreviewFpsRange();
		for (int[] fps : listInt2d) {
			Log.i(TAG, "** params - supported fps range[" + index + "]: " + fps[0] + "-" + fps[1]);
			index++;
		}

		Log.i(TAG, "** params - current preview format: " + cameraParams.getPreviewFormat());
		size = cameraParams.getPreviewSize();
		Log.i(TAG, "** params - current preview size: " + size.width + "x" + size.height);
		Log.i(TAG, "** params - current fps: " + cameraParams.getPreviewFrameRate());
		cameraParams.getPreviewFpsRange(fpsRange);
		Log.i(TAG, "** params - current fps range: " + fpsRange[0] + "-" + fpsRange[1]);

		Log.i(TAG, "<< dumpCameraParams <<");
	}

	/* Supported fps ranges are given as fps multiplied by 1000. Looks for a
	 * supported range which contains the target frame rate and copies it to
	 * optimalFpsRange. */ 

	private int findOptimalFpsRange(int nTargetPreviewFrameRate, final List<int[]> cameraSupportedPreviewFramerate, int optimalFpsRange[]) {

		int[] nTemp = null;
		int nDeterminedRange = 0;
		LogF("findOptimalFpsRange");
		int i;

		// first, find the range which includes desired frame rate
		for (i = 0; i < cameraSupportedPreviewFramerate.size(); i++) {
			if (cameraSupportedPreviewFramerate.get(i)[0] <= nTargetPreviewFrameRate * 1000 && 
					nTargetPreviewFrameRate * 1000 <= cameraSupportedPreviewFramerate.get(i)[1]) {

				nTemp = cameraSupportedPreviewFramerate.get(i);
				nDeterminedRange = cameraSupportedPreviewFramerate.get(i)[1] - cameraSupportedPreviewFramerate.get(i)[0];
				break;
			}
		}

		// A containing range of zero width, such as 30000-30000, leaves nDeterminedRange at 0 and
		// counts as no match.
		if (nDeterminedRange != 0) {
			// look for a narrower range among the entries before the first match
			for (int j = 0; j < cameraSupportedPreviewFramerate.size() && j != i; j++) {
				if (cameraSupportedPreviewFramerate.get(j)[0] <= nTargetPreviewFrameRate * 1000 && 
						nTargetPreviewFrameRate * 1000 <= cameraSupportedPreviewFramerate.get(j)[1]) {
					if ((cameraSupportedPreviewFramerate.get(j)[1] - cameraSupportedPreviewFramerate.get(j)[0]) < nDeterminedRange) {
						nTemp =  cameraSupportedPreviewFramerate.get(j);
					}
				}
			}

			// copy over to actual output 
			optimalFpsRange[0] = nTemp[0];
			optimalFpsRange[1] = nTemp[1];
			if (mTracing) {
				Log.d(TAG, "findOptimalFpsRange - Optimal Fps range: " + optimalFpsRange[0] + "-" + optimalFpsRange[1]);
			}

		} else {
			// no usable range contains the target frame rate
			return -1;
		}
		return 0;
	}

	/**
	 * This is called from onPreviewFrame. The preview is restarted only when the display rotation
	 * changed the required angle. The consumer is told the new angle before frames resume.
	 */
	private void orientateLocalPreview() {
		int nError = 0;
		int nTmpAdjustDegrees = getAdjustDegrees();
		if(mAdjustDegrees != nTmpAdjustDegrees) {
			if (mCamera != null) {
				mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.setDisplayOrientation(nTmpAdjustDegrees);
				mAdjustDegrees = nTmpAdjustDegrees;
				if (mCallback != null) {
					mCallback.onOrientationChanged(mAdjustDegrees);
				}
				startPreview();
			}
			if (nError != 0) {
				Log.e(TAG, "orientateLocalPreview failed with error: " + nError);
			}
		}
	}

	/**
	 * A bracket group needs an id and at least one rate. Groups with only an id, and the empty
	 * pieces between brackets, are skipped.
	 */
	private void parseRealSupportedFramerate(String param){
		String[] subvalue = param.split(SUBVALUE_SUBVALUE_DELIMITER);
		for (String s : subvalue) {
			if (s.isEmpty() == true) {
				continue;
			}
			Log.i(TAG, "\t\tSubvalue: " + s);

			String[] subsubvalue = s.split(SUB_SUBVALUE_SUB_SUBVALUE_DELIMITER);
			if(subsubvalue.length < 2) {
				continue;
			}

			// first entry is the camera id, the rest are its frame rates
			SupportedFrameRate supportedFrameRate = new SupportedFrameRate();
			supportedFrameRate.supportedFrameRates = new ArrayList<Integer>();
			String cameraId = subsubvalue[0];
			Log.i(TAG, "\t\t\tSubsubvalue: " + cameraId);
			// A field that is not a number throws NumberFormatException out of
			// setCapabilityString.
			supportedFrameRate.cameraId = Integer.parseInt(cameraId);

			for (int i=1; i < subsubvalue.length ; i++ ) {
				Log.i(TAG, "\t\t\tSubsubvalue: " + subsubvalue[i]);
				supportedFrameRate.supportedFrameRates.add(i-1, Integer.parseInt(subsubvalue[i]));
			}
			mRealSupportedFps.add(supportedFrameRate);
		}
	}

	private class FrameCapturedCallback implements Camera.PreviewCallback {
		private VEICamera owner;
		int nCount = 0;

		public FrameCapturedCallback(VEICamera owner) {
			this.owner = owner;
			nCount = 0;
		}

		@Override
		public void onPreviewFrame(byte[] framebuf, Camera camera) {
			// Only every mDownSamplingRate-th frame reaches onCaptured. With a rate of 3, frames
			// 0, 3, 6 and so on are delivered. A new FrameCapturedCallback starts counting from 0
			// again.
			if(nCount % mDownSamplingRate == 0) {
				int nDegrees;
				if (mAdjustOrientation) {
					orientateLocalPreview();
					// For the outward camera in portrait (90 or 270), the reported angle is
					// flipped by 180, for example 90 becomes 270. The display orientation itself
					// stays mAdjustDegrees.
					boolean bVertical = mAdjustDegrees == 90 || mAdjustDegrees == 270;
					nDegrees = (mCameraFacing == CameraFacing.SFVE_OUTCAMERA && bVertical) ? 
							(mAdjustDegrees + 180) % 360 : mAdjustDegrees;
				} else {
                    nDegrees = 0;
                }

				if (mCallback != null) {
					mCallback.onCaptured(framebuf, nDegrees, owner);
				}
			}
			
			nCount++;
			if (camera != null) {
				// The buffer is handed back to the camera only after onCaptured returns. A
				// consumer must copy framebuf if it needs the data later, because the camera
				// refills this same array.
				camera.addCallbackBuffer(framebuf);
			}
		}
	}
	
	private void LogF(String s) {
		if (mTracing == true) {
			Log.v(TAG, "  ==> " + s + "()");
		}
	}
	
	private Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback () {
		@Override
		public void onError(int error, Camera camera) {
			// On a camera error the device is released and reported as -10. After this, start
			// needs a new open.
			close();

			if(mCallback != null) {
				mCallback.onErrorNotify(-10);
			}
		}
	};
}
