/*
 * Wraps the shared SFVideoEngine instance for one call. It turns the engine's integer return codes
 * into CallConstants.Result values through getErrorCode, and forwards asynchronous engine errors
 * to a VideoCallbackListener. A caller constructs it, may set the capability string, then calls
 * initialize with a context, which registers this object as the engine callback; configuration,
 * session setup, session start and view, camera and source changes then all go through the same
 * engine field. Multi-step setters run engine calls in order and stop at the first nonzero code by
 * throwing and catching a RuntimeException, then return that step's mapped code. cleanup releases
 * the engine and clears the field, so it has to be the last call; the other state kept here is the
 * last accepted preview and remote views and an orientation value read when the source changes.
 */
package jp.co.brarara.callcontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.SurfaceView;

import jp.co.brarara.videoengine.SFVideoEngine;

/**
 * Video controller
 */
class VideoController implements SFVideoEngine.CallbackListener {

    /**
     * Video error callback
     */
    interface VideoCallbackListener {

        /**
         * @param errorNo error result
         */
        void onVideoError(CallConstants.Result errorNo);

    }

    /**
     * Receives onVideoError from onErrorNotify; when it is null, engine errors are only traced and
     * nobody is told.
     */
    private VideoCallbackListener mListener;
    /**
     * Appends the instance hashCode to the simple class name so trace lines from two controllers
     * can be told apart.
     */
    private String Tag = this.getClass().getSimpleName() + " " + hashCode();
    /**
     * Milliseconds that setupVideoSession sleeps after setupStream has succeeded.
     */
    private static final int SETUP_WAIT_TIME = 100;
    /**
     * Starts as portrait; written by changeVideotoVertical and setVideoOrientation, and read only
     * by changeSource to decide whether a vertical adjustment is pushed to the engine after a
     * source switch.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Constructor
     *
     * @param context  Activity
     * @param listener callback
     */
    VideoController(Context context, VideoCallbackListener listener) {
        trace("VideoController >>");
        mListener = listener;
        // Only fetches the engine singleton; the context argument is handed to the engine later by
        // initialize through setContext.
        mVideoEngine = SFVideoEngine.getInstance();
        trace("VideoController <<");
    }

    private void trace(String arg) {
        Configurations.trace(this.Tag, arg);
    }

    /**
     * Setup video profile level
     *
     * @param profile_level
     */
    void setVideoCapability(String profile_level) {
        trace("setVideoCapability >> capability=" + profile_level);
        // A null string is skipped, leaving whatever capability the engine already holds.
        if (profile_level != null) {
            mVideoEngine.setCapabilityString(profile_level);
        }
        trace("setVideoCapability <<");
    }

    /**
     * Initialize Video engine
     *
     * @param context Activity
     * @return Result
     */
    CallConstants.Result initialize(Context context) {
        trace("initialize >>");

        int err = 0;
        // The context goes to the engine before its initialize, and this object is passed as the
        // callback so engine errors arrive in onErrorNotify.
        mVideoEngine.setContext(context);

        //  Initalize video engine.
        err = mVideoEngine.initialize(this);
        trace("initialize mVideoEngine.initialize(this) " + err);
        if (err != 0) {
            Configurations.errorTrace(Tag, "initialize mVideoEngine.initialize(this) error");
            trace("initialize <<");
            return getErrorCode(err);
        }

        // Orientation adjustment is enabled only after engine initialization returned 0; the first
        // nonzero code is returned mapped, for example -4 becomes SFVE_INVALID_STATE.
        err = mVideoEngine.setOrientationAdjustment(true);
        trace("initialize mVideoEngine.setOrientationAdjustment(true) " + err);
        if ( err!= 0 ) {
            Configurations. errorTrace(Tag, "initialize mVideoEngine.setOrientationAdjustment(true) error") ;
            trace("initialize <<");
            return getErrorCode(err);
        }

        trace("initialize << SUCCESSFUL");
        return CallConstants.Result.SUCCESSFUL;
    }

    /**
     * Finalize Video engine
     */
    void cleanup() {
        trace("cleanup >>");
        // The null check lets cleanup be called twice; after the first call the field is null, so
        // the other methods here that dereference it throw NullPointerException.
        if (mVideoEngine != null) {
            mVideoEngine.cleanup();
            mVideoEngine = null;
        }
        trace("cleanup <<");
    }

    /**
     * Get Video engine version
     * @return SFVideoEngine version
     */
    String getVersion() {
        return mVideoEngine.getVersion();
    }

    /**
     * Set stream direction
     * @param direction direction
     * @return Result
     */
    CallConstants.Result setDirection(SFVideoEngine.StreamDirection direction) {
        trace("setDirection");
        // The direction is passed straight through and only the mapped code is returned.
        int err = mVideoEngine.setStreamDirection(direction);
        return getErrorCode(err);
    }

    /**
     * Setup Video parameters
     * @param resolution resolution
     * @param profileLevelId profileLevelId
     * @param bps bps
     * @param framerate framerate
     */
    CallConstants.Result setupVideoParameters(CallConstants.VideoResolution resolution, int profileLevelId, int bps, int framerate){
        trace("setupVideoParameters >>");
        // -65535 maps to SFVE_FATAL_ERROR; it survives only if an engine call throws a
        // RuntimeException itself, because every step assigns err before its check.
        int err = -65535;
        // Steps run as bitrate, framerate, profile level, resolution; a nonzero code throws,
        // skipping the rest, and err keeps that code. For example setFramerate returning -3 leaves
        // profile level and resolution untouched and yields SFVE_INVALID_PARAM.
        try {
            err = mVideoEngine.setBitrate(bps);
            if (err != 0) {
                throw new RuntimeException("setBitrate error" + err);
            }

            err = mVideoEngine.setFramerate(framerate);
            if (err != 0) {
                throw new RuntimeException("setFramerate error" + err);
            }

            err = mVideoEngine.setProfileLevel(profileLevelId);
            if (err != 0) {
                throw new RuntimeException("setProfileLevel error" + err);
            }

            // setResolution may already have restored the old width when setting the height
            // failed; its raw code is mapped below.
            err = setResolution(resolution);
            if (err != 0) {
                throw new RuntimeException("setResolution error" + err);
            }

        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        trace("setupVideoParameters <<");
        return getErrorCode(err);
    }

    /**
     * Unlike the other setters, this returns the engine's raw integer without passing it through
     * getErrorCode.
     */
    int pauseSendingNetworkStream(int pauseSending){
        int err = mVideoEngine.pauseSendingNetworkStream(pauseSending);
        return err;
    }

    public  void restartDecoder(){
        mVideoEngine.restartDecoder();
    }

    /**
     * Setup Video parameters
     *
     * @return Result
     */
    CallConstants.Result setupVideoParameters() {
        trace("setupVideoParameters >>");

        int err = -65535;
        try {
            // Fixed values: bitrate 2000, 30 fps and QVGA (320x240); this overload does not set a
            // profile level.
            err = mVideoEngine.setBitrate(2000);
            if (err != 0) {
                throw new RuntimeException("setBitrate error" + err);
            }

            err = mVideoEngine.setFramerate(30);
            if (err != 0) {
                throw new RuntimeException("setFramerate error" + err);
            }

            err = setResolution(CallConstants.VideoResolution.QVGA);
            if (err != 0) {
                throw new RuntimeException("setResolution error" + err);
            }

            // The code from setIFrameInterval is not checked, so the returned result reflects the
            // setResolution step.
            mVideoEngine.setIFrameInterval(1);

        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        trace("setupVideoParameters <<");
        return getErrorCode(err);
    }

    /**
     * Setup Video bitrate
     *
     * @param bps bitrate bps
     * @return Result
     */
    CallConstants.Result setupBitrate(int bps) {
        trace("setupBitrate >>");
        int err = -65535;
        try {
            // A single engine call; the try block only serves to print the failure, and err
            // carries its code out.
            err = mVideoEngine.setBitrate(bps);
            if (err != 0) {
                throw new RuntimeException("setBitrate error" + err);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        trace("setupBitrate <<");
        return getErrorCode(err);
    }

    /**
     * Setup Video frame rate
     *
     * @param framerate fps
     * @return Result
     */
    CallConstants.Result setupFrameRate(int framerate) {
        trace("setupFrameRate >>");
        int err = -65535;
        try {
            // Same pattern as setupBitrate, applied to the frame rate.
            err = mVideoEngine.setFramerate(framerate);
            if (err != 0) {
                throw new RuntimeException("setFrameRate error" + err);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        trace("setupFrameRrate <<");
        return getErrorCode(err);
    }


    /**
     * Setup Video resolution
     *
     * @param resolution enum Video resolution type
     * @return Result
     */
    CallConstants.Result setupResolution(CallConstants.VideoResolution resolution) {
        trace("setupResolution >>");
        int err = -65535;
        try {
            // Delegates to the private setResolution, so an unlisted resolution returns -3, mapped
            // to SFVE_INVALID_PARAM.
            err = setResolution(resolution);
            if (err != 0) {
                throw new RuntimeException("setupResolution error" + err);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        trace("setupResolution <<");
        return getErrorCode(err);
    }

    /**
     *
     * @param codec "H264"
     * @param configuration SDP configuration
     * @return Result
     */
    CallConstants.Result setConfiguration(String codec, String configuration){
        trace("setConfiguration >>");
        int codecType = -1;

        // The test is a case-sensitive contains, so any string holding "H264", such as
        // "H264/90000", selects the codec, while "h264" does not.
        if (codec.contains("H264")){
            // H264 codec index of the video engine
            codecType = 4;
        }

        // Unlike the other methods, an unsupported codec or a setupCodec failure is thrown to the
        // caller rather than returned as a Result.
        if (codecType < 0){
            throw new RuntimeException("Unsupported codec type");
        }

        int err = mVideoEngine.setupCodec(codecType);
        if (err != 0){
            throw new RuntimeException("setupCodec error" + err);
        }

        // A configuration failure is only traced; its mapped code is returned.
        err = mVideoEngine.setConfiguration(configuration);
        if (err != 0) {
            trace("getConfiguration error " + err);
        }
        trace("setConfiguration <<");
        return getErrorCode(err);
    }

    /**
     * Get profile level ID
     *
     * @return profile level
     */
    int getProfileLevelId() {
        trace("getProfileLevelId >>");
        // The single slot starts at -1 and is returned as is if the engine does not write it;
        // whatever it holds is returned even when the engine reported an error.
        int[] pLevel = {-1};

        int err = mVideoEngine.getProfileLevel(pLevel);
        trace("getProfileLevelId mVideoEngine.getProfileLevel " + err);
        if (err != 0) {
            trace("getConfiguration error " + err);
        }
        trace("getProfileLevelId << profileLevelId[0]=" + pLevel[0]);
        return pLevel[0];
    }

    /**
     * Get Video stream status
     * @return true idle, false otherwise
     */
    boolean isIdle() {
        trace("isIdle");
        return mVideoEngine.isIdle();
    }

    /**
     * Video stream status
     * @return stream setuped status
     */
    boolean isSetuped() {
        return mVideoEngine.isSetuped();
    }

    /**
     * Video stream status
     * @return stream running status
     */
    boolean isRunning() {
        return mVideoEngine.isRunning();
    }

    /**
     * Get SDP configuration
     * @return Video configuration
     */
    String getConfiguration() {
        trace("getConfiguration >>");
        // A one-element array serves as the out-parameter; any nonzero code yields null, so
        // callers cannot tell which error occurred.
        String[] conf = new String[1];
        int err = mVideoEngine.getConfiguration(conf);
        if (err != 0) {
            trace("getConfiguration <<");
            return null;
        }
        trace("getConfiguration <<");
        return conf[0];
    }

    /**
     * Setup Video session
     * @param localAddress Local Address
     * @param localPort local Port
     * @param localPt RTP payload type
     * @param conf Video configuration
     * @return Result
     */
    CallConstants.Result setupVideoSession(String localAddress, int localPort, byte localPt, String conf) {
        trace("setupVideoSession >>");
        int err = -1;
        try {
            // Set SDP Configuration.
            err = mVideoEngine.setConfiguration(conf);
            if (err != 0) {
                throw new RuntimeException("setConfiguration error" + err);
            }
            err = mVideoEngine.setupStream(SFVideoEngine.Proto.SFVE_PROTO_IPV4,
                    localAddress,
                    localPort, localPt);
            if (err != 0) {
                throw new RuntimeException("setupStream error" + err);
            }

            // The pause runs only after both calls succeeded; an interruption is printed and
            // leaves err at 0.
            try {
                Configurations.errorTrace(Tag, "Video sleep 100ms");
                Thread.sleep(SETUP_WAIT_TIME);   // Sleep 100ms.
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        trace("setupVideoSession <<");
        return getErrorCode(err);
    }

    /**
     * Request Video session start
     * @param remoteAddress Remote Address
     * @param remotePort Remote Port
     * @param remoteRtcpPort Remote RTCP Port
     * @param peerPt RTP payload type
     * @param conf Video configuration
     * @param bandwidth bandwidth
     * @return Result
     */
    CallConstants.Result startVideoSession(String remoteAddress, int remotePort, int remoteRtcpPort, byte peerPt, String conf, int bandwidth) {
        trace("startVideoSession >> remoteAddress=" + remoteAddress + ", remotePort=" + remotePort + ", remoteRtcpPort=" + remoteRtcpPort + ", localPt=" + peerPt + ", configuration=" + conf + ", bandWidth=" + bandwidth);
        int err = -1;
        try {
            // Reused for two reads of the profile level, one before and one after the remote
            // configuration is applied.
            int[] profile_level = {-1};
            err = mVideoEngine.getProfileLevel(profile_level);
            trace("setBandwidth getProfileLevel=" + err);
            if (err != 0) {
                trace("getprofileLevel error");
                throw new RuntimeException("getProfileLevel error " + err);
            }

            int profileLevel = profile_level[0];//profile level before applying the configuration
            err = mVideoEngine.setConfiguration(conf);
            trace("setBandwidth setConfiguration=" + err);
            if (err != 0) {
                trace("setConfiguration error");
                throw new RuntimeException("setConfiguration error " + err);
            }

            err = mVideoEngine.getProfileLevel(profile_level);
            trace("setBandwidth getProfileLevel=" + err);
            if (err != 0) {
                trace("getprofileLevel error");
                throw new RuntimeException("getProfileLevel error " + err);
            }

            int remoteProfileLevel = profile_level[0];//profile level after applying the configuration
            // Applying the remote configuration must leave the profile level unchanged; for
            // example 42 before and 77 after sets err to -36, which maps to SFVE_INCOMPATIBLE.
            if (remoteProfileLevel != profileLevel) {
                trace("incompatible profile level error");
                err = -36;
                throw new RuntimeException("incompatible profile level " + remoteProfileLevel);
            }

            // Bandwidth is set only once the profile levels agree, and the stream starts only
            // after bandwidth is accepted.
            err = mVideoEngine.setBandwidth(bandwidth);
            trace("setBandwidth result=" + err);
            if (err != 0) {
                trace("setBandwidth error");
                throw new RuntimeException("setBandwidth() error " + err);
            }

            err = mVideoEngine.startStream(remoteAddress,
                    remotePort,
                    remoteRtcpPort,
                    peerPt);
            trace("startVideoStream result=" + err);
            if (err != 0) {
                trace("startStream error");
                // The message shows the mapped code, and the same err is mapped again for the
                // return value.
                throw new RuntimeException("startSession(" + remoteAddress + ", " + remotePort + ") error " + getErrorCode(err));
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            // Every failed step, including the profile mismatch and steps before startStream,
            // calls stopStream before the mapped code is returned.
            mVideoEngine.stopStream();
        }
        trace("startVideoSession <<");
        return getErrorCode(err);
    }

    /**
     * Stop Video session
     */
    void stopVideoSession() {
        trace("stopVideoSession >>");
        mVideoEngine.stopStream();
        trace("stopVideoSession <<");
    }

    /**
     * Setup Video local preview
     * @param localView local preview
     * @return Result
     */
    CallConstants.Result setLocalPreview(SurfaceView localView) {
        trace("setLocalPreview >>");

        // The view is remembered only when the engine accepts it, so getLocalPreview returns the
        // last accepted view, or null before any.
        int err = mVideoEngine.setLocalPreview(localView);
        if (err == 0) {
            mLocalPreview = localView;
        }
        trace("setLocalPreview <<");
        return getErrorCode(err);
    }

    /**
     * @return local
     */
    SurfaceView getLocalPreview() {
        return mLocalPreview;
    }


    /**
     * Setup Video remote view
     * @param surface remote view
     * @return Result
     */
    CallConstants.Result setRemoteView(SurfaceView surface) {
        trace("setRemoteView >>");
        // Same rule as the local preview: mRemoteView changes only on a 0 result.
        int err = mVideoEngine.setRemoteView(surface);
        if (err == 0) {
            mRemoteView = surface;
        }
        trace("setRemoteView <<");
        return getErrorCode(err);
    }

    /**
     * @return remote
     */
    SurfaceView getRemoteView() {
        return mRemoteView;
    }

    /**
     * Set default camera
     * @return Result
     */
    CallConstants.Result setDefaultCamera() {
        trace("setDefaultCamera >>");
        int err = mVideoEngine.setDefaultCamera();
        trace("setDefaultCamera <<");
        return getErrorCode(err);
    }

    /**
     * Setup Video camera id
     * @param camera_id camera id
     * @return Result
     */
    CallConstants.Result setCamera(int camera_id) {
        trace("setCamera >>");
        int err = mVideoEngine.setCamera(camera_id);
        trace("setCamera <<");
        return getErrorCode(err);
    }

    /**
     * Setup Video camera type
     * @param type camera type
     * @return Result
     */
    CallConstants.Result setCamera(CallConstants.CameraDirection type) {
        trace("setCamera >>");
        SFVideoEngine.CameraFacing cameraType = null;
        // Any value other than front or rear, such as UNKNOWWN_CAMERA, returns SFVE_INVALID_PARAM
        // through code -3 without touching the engine; a null type throws NullPointerException at
        // the switch.
        switch (type) {
            case FRONT_CAMERA:
                cameraType = SFVideoEngine.CameraFacing.SFVE_INCAMERA;
                break;
            case REAR_CAMERA:
                cameraType = SFVideoEngine.CameraFacing.SFVE_OUTCAMERA;
                break;
            default:
                return getErrorCode(-3);
        }
        int err = mVideoEngine.setCamera(cameraType);
        trace("setCamera <<");
        return getErrorCode(err);
    }

    /**
     * Change Video camera type
     * @param type camera type
     * @return Result
     */
    CallConstants.Result changeCamera(CallConstants.CameraDirection type) {
        trace("changeCamera >>");
        SFVideoEngine.CameraFacing cameraType;
        switch (type) {
            case FRONT_CAMERA:
                cameraType = SFVideoEngine.CameraFacing.SFVE_INCAMERA;
                break;
            case REAR_CAMERA:
                cameraType = SFVideoEngine.CameraFacing.SFVE_OUTCAMERA;
                break;
            default:
                return CallConstants.Result.SFVE_INVALID_PARAM;
        }

        // When the engine already faces the requested way, SUCCESSFUL is returned without calling
        // setCamera and without the closing trace.
        if (mVideoEngine.getCameraFacing() == cameraType) {
            return CallConstants.Result.SUCCESSFUL;
        } else {
            int err = mVideoEngine.setCamera(cameraType);
            trace("changeCamera <<");
            return getErrorCode(err);
        }
    }

    /**
     * Change Video source type
     * @param type source type
     * @return Result
     */
    CallConstants.Result changeSource(CallConstants.VideoInputDevice type) {
        trace("changeSource >>");
        SFVideoEngine.Source ConVertType;
        switch (type) {
            case CAMERA:
                ConVertType = SFVideoEngine.Source.SFVE_SOURCE_CAMERA;
                break;
            case IMAGE_FILE:
                ConVertType = SFVideoEngine.Source.SFVE_SOURCE_FILE;
                break;
            default:
                return CallConstants.Result.SFVE_INVALID_PARAM;
        }
        trace("changesource, mVideoEngine.getSource(): " + mVideoEngine.getSource() + ", newSource: " + ConVertType + ", mOrientation: " + mOrientation);
        // A request for the current source returns SUCCESSFUL with no switch and no orientation
        // call.
        if (mVideoEngine.getSource() == ConVertType) {
            return CallConstants.Result.SUCCESSFUL;
        } else{
            // The orientation steps below run whether or not switchSource succeeded; only
            // switchSource's code is returned.
            int err = mVideoEngine.switchSource(ConVertType);
            // Only in portrait on API 21 or higher: switching to the file source calls the engine
            // directly with 0 and keeps mOrientation at portrait, ignoring any exception.
            if ((ConVertType == SFVideoEngine.Source.SFVE_SOURCE_FILE) && (mOrientation == Configuration.ORIENTATION_PORTRAIT) && (Build.VERSION.SDK_INT >= 21)) {
                try {
                    mOrientation = Configuration.ORIENTATION_PORTRAIT;
                    mVideoEngine.changeVideotoVertical(0);
                } catch (Exception ex) {
                }
            } else if ((ConVertType == SFVideoEngine.Source.SFVE_SOURCE_CAMERA) && (mOrientation == Configuration.ORIENTATION_PORTRAIT) && (Build.VERSION.SDK_INT >= 21)) {
                // Switching back to the camera in portrait passes the stored portrait value
                // through changeVideotoVertical; in landscape or below API 21 neither branch runs.
                changeVideotoVertical(mOrientation);
            }
            trace("changeSource <<");
            return getErrorCode(err);
        }
    }

    /**
     * Re-open Video camera
     *
     * @return Result
     */
    CallConstants.Result reopenCamera() {
        trace("reopenCamera >>");
        // The engine's current camera id is applied again through setCamera.
        int cameraID = mVideoEngine.getCameraId();
        int err = mVideoEngine.setCamera(cameraID);
        trace("reopenCamera <<");
        return getErrorCode(err);
    }

    /**
     * Get Video source
     *
     * @return source
     */
    CallConstants.VideoInputDevice getVideoSource() {
        trace("getVideoSource >>");
        SFVideoEngine.Source currentSource = mVideoEngine.getSource();
        CallConstants.VideoInputDevice type;
        // Any engine source other than camera or file is reported as CAMERA.
        switch (currentSource) {
            case SFVE_SOURCE_CAMERA:
                type = CallConstants.VideoInputDevice.CAMERA;
                break;
            case SFVE_SOURCE_FILE:
                type = CallConstants.VideoInputDevice.IMAGE_FILE;
                break;
            default:
                type = CallConstants.VideoInputDevice.CAMERA;
                break;
        }
        trace("getVideoSource <<");
        return type;
    }

    /**
     * Get Video codec
     *
     * @return Video codec
     */
    CallConstants.VideoCodecType getCodec() {
        trace("getCodec");
        int[] codecID = {-1};
        // Two lookups: the current codec id, then its name; an error in either, or a name other
        // than exactly "H264", gives OTHER_CODEC.
        int err = mVideoEngine.getCurrentCodec(codecID);
        if (err != 0) {
            return CallConstants.VideoCodecType.OTHER_CODEC;
        }
        String codecName[] = {""};
        err = mVideoEngine.getCodecName(codecID[0], codecName);
        if (err != 0) {
            return CallConstants.VideoCodecType.OTHER_CODEC;
        }
        if ("H264".equals(codecName[0])) {
            return CallConstants.VideoCodecType.H264;
        } else {
            return CallConstants.VideoCodecType.OTHER_CODEC;
        }
    }

    /**
     * Get Video resolution
     *
     * @return Video resolution
     */
    CallConstants.VideoResolution getResolution() {
        trace("getResolution");
        int[] width = {-1};
        int[] height = {-1};
        int err = mVideoEngine.getWidth(width);
        if (err != 0) {
            return CallConstants.VideoResolution.OTHER_RESOLUTION;
        }
        err = mVideoEngine.getHeight(height);
        if (err != 0) {
            return CallConstants.VideoResolution.OTHER_RESOLUTION;
        }

        // Only two sizes are recognized, so CIF's 352x288 or 1280x720 both yield OTHER_RESOLUTION,
        // as does an error reading either dimension.
        if (width[0] == 640 && height[0] == 480) {
            return CallConstants.VideoResolution.VGA;
        } else if (width[0] == 320 && height[0] == 240) {
            return CallConstants.VideoResolution.QVGA;
        } else {
            trace("Not impl");
        }

        return CallConstants.VideoResolution.OTHER_RESOLUTION;
    }

    /**
     * Find Video codec by name
     *
     * @param codecName is codec name
     * @return Video codec
     */
    CallConstants.VideoCodecType getCodec(String codecName) {
        trace("findCodec");
        if (codecName == null) {
            return CallConstants.VideoCodecType.OTHER_CODEC;
        }

        // The engine has to know the name; a negative index gives OTHER_CODEC. The following match
        // ignores case, so "h264" yields H264 while any other known codec yields OTHER_CODEC.
        int idx = mVideoEngine.findCodec(codecName);
        if (idx < 0) {
            trace("Unsupported : " + codecName);
            return CallConstants.VideoCodecType.OTHER_CODEC;
        }

        if (codecName.compareToIgnoreCase("H264") == 0) {
            return CallConstants.VideoCodecType.H264;
        }


        return CallConstants.VideoCodecType.OTHER_CODEC;
    }

    /**
     * Get Video camera id
     *
     * @return camera id
     */
    int getCameraId() {
        trace("getCameraId >>");
        int cameraId = mVideoEngine.getCameraId();
        trace("getCameraId <<");
        return cameraId;
    }

    /**
     * Get Video camera type
     *
     * @return camera type
     */
    CallConstants.CameraDirection getCameraFacing() {
        trace("getCameraFacing >>");
        SFVideoEngine.CameraFacing direction = mVideoEngine.getCameraFacing();
        CallConstants.CameraDirection type;
        // Maps engine facing to CameraDirection; any other facing becomes UNKNOWWN_CAMERA.
        switch (direction) {
            case SFVE_INCAMERA:
                type = CallConstants.CameraDirection.FRONT_CAMERA;
                break;
            case SFVE_OUTCAMERA:
                type = CallConstants.CameraDirection.REAR_CAMERA;
                break;
            default:
                type = CallConstants.CameraDirection.UNKNOWWN_CAMERA;
                break;
        }

        trace("getCameraFacing <<Direction=" + type);
        return type;
    }

    /**
     * Setup Video resource
     * @param resource resource path
     * @return Result
     */
    CallConstants.Result setVideoImage(String resource) {
        trace("setVideoImage >>");
        // Takes a path string; the overload below takes a resource id, and both return the mapped
        // engine code.
        int err = mVideoEngine.setImage(resource);
        trace("setVideoImage <<");
        return getErrorCode(err);
    }

    /**
     * Setup Video resource
     * @param resource resource id
     * @return Result
     */
    CallConstants.Result setVideoImage(int resource) {
        trace("setVideoImage >>");
        int err = mVideoEngine.setImage(resource);
        trace("setVideoImage <<");
        return getErrorCode(err);
    }

    /**
     * Setup Video resolution
     *
     * @param resolution Video resolution type
     * @return Result
     */
    private int setResolution(CallConstants.VideoResolution resolution) {
        trace("setResolution >>");
        // The defaults are 352x288, which is why the CIF case changes nothing.
        int width = 352;
        int height = 288;
        int err = -1;

        switch (resolution) {
            case QCIF:
                width = 176;
                height = 144;
                break;
            case CIF:
                // 352x288
                break;
            case QVGA:
                width = 320;
                height = 240;
                break;
            case VGA:
                width = 640;
                height = 480;
                break;
            case HD720p:
                width = 1280;
                height = 720;
                break;
            case HD1080i:
                width = 1920;
                height = 1080;
                break;
            default:
                // Any value not listed, such as OTHER_RESOLUTION, returns -3 before the engine is
                // touched.
                err = -3;
                return err;
        }

        // oldWidth stays -1 until setWidth succeeds, so the width is restored only when setHeight
        // fails; a failure in getWidth or setWidth triggers no restore.
        int oldWidth = -1;
        try {
            int[] cWidth = {-1};
            err = mVideoEngine.getWidth(cWidth);
            if (err != 0) {
                throw new RuntimeException("getWidth error " + err);
            }

            err = mVideoEngine.setWidth(width);
            if (err != 0) {
                throw new RuntimeException("setWidth error " + err);
            }
            oldWidth = cWidth[0];

            err = mVideoEngine.setHeight(height);
            if (err != 0) {
                throw new RuntimeException("setWidth error " + err);
            }


        } catch (RuntimeException ex) {
            ex.printStackTrace();
            // Roll back the width when a later step failed
            if (oldWidth >= 0) {
                // If restoring succeeds, err keeps setHeight's code; if it fails, err becomes
                // -65535, which callers map to SFVE_FATAL_ERROR.
                int tmp = mVideoEngine.setWidth(oldWidth);
                if (tmp != 0) {
                    err = -65535;
                }
            }
        }

        trace("setResolution <<");
        // Returns the raw engine integer; the public setters map it with getErrorCode.
        return err;
    }

    public void changeVideotoVertical(int orientation) {
        trace("changeVideotoVertical");
        try {
            // The value is stored before the engine call, so mOrientation changes even if that
            // call throws; exceptions are discarded.
            mOrientation = orientation;
            mVideoEngine.changeVideotoVertical(orientation);
        } catch (Exception ex) {
        }
    }

    public void setVideoOrientation(int orientation) {
        trace("setVideoOrientation");
        try {
            // Only records the orientation; the engine sees it later, when changeSource switches
            // back to the camera in portrait.
            mOrientation = orientation;
        } catch (Exception ex) {
        }
    }

    public CallConstants.VideoEngineSource getVideoEngineCurrentSource() {
        trace("getVideoEngineCurrentSource >>");
        SFVideoEngine.Source currentSource = mVideoEngine.getSource();
        CallConstants.VideoEngineSource videoEngineSource;
        // Same mapping as getVideoSource but into VideoEngineSource; any unknown source becomes
        // SOURCE_CAMERA.
        switch(currentSource) {
            case SFVE_SOURCE_CAMERA:
                videoEngineSource = CallConstants.VideoEngineSource.SOURCE_CAMERA;
                break;
            case SFVE_SOURCE_FILE:
                videoEngineSource = CallConstants.VideoEngineSource.SOURCE_IMAGE;
                break;
            default:
                videoEngineSource = CallConstants.VideoEngineSource.SOURCE_CAMERA;
                break;
        }
        trace("getVideoEngineCurrentSource <<");
        return videoEngineSource;
    }

    // members.
    private SFVideoEngine mVideoEngine = null;
    private SurfaceView mLocalPreview = null;
    private SurfaceView mRemoteView = null;


    /**
     * Called by the engine once initialize registered this object; the reason is mapped before
     * forwarding, for example -8 reaches the listener as SFVE_NETWORK_ERROR.
     */
    @Override
    public void onErrorNotify(int reason) {
        trace("onErrorNotify >> reason=" + reason);
        if (mListener != null) {
            mListener.onVideoError(getErrorCode(reason));
        }
        trace("onErrorNotify <<");
    }

    /**
     * ICE completion events are received and ignored.
     */
    @Override
    public void onIceCompleted(int streamID, SFVideoEngine.IceComponentType component, SFVideoEngine.IceCandidateType type, String address, int port) {
        // Do nothing.
    }

    /**
     * Maps engine codes to results: 0 is success and the listed negatives have named results. Any
     * other code, such as -12 or a positive value, becomes SFVE_OTHER; -36 is also produced by
     * startVideoSession's own profile check.
     */
    private CallConstants.Result getErrorCode(int err) {
        switch (err) {
            case 0:
                return CallConstants.Result.SUCCESSFUL;
            case -1:
                return CallConstants.Result.SFVE_PROGRAM_ERROR;
            case -2:
                return CallConstants.Result.SFVE_SYSTEM_ERROR;
            case -3:
                return CallConstants.Result.SFVE_INVALID_PARAM;
            case -4:
                return CallConstants.Result.SFVE_INVALID_STATE;
            case -5:
                return CallConstants.Result.SFVE_UNSUPPORTED;
            case -6:
                return CallConstants.Result.SFVE_INSUFFICIENT_MEMORY;
            case -7:
                return CallConstants.Result.SFVE_INSUFFICIENT_BUFFER;
            case -8:
                return CallConstants.Result.SFVE_NETWORK_ERROR;
            case -9:
                return CallConstants.Result.SFVE_CODEC_ERROR;
            case -10:
                return CallConstants.Result.SFVE_DEVICE_ERROR;
            case -11:
                return CallConstants.Result.SFVE_FORMAT_ERROR;
            case -21:
                return CallConstants.Result.SFVE_FILE_NOT_FOUND;
            case -22:
                return CallConstants.Result.SFVE_FILE_WRITE_ERROR;
            case -23:
                return CallConstants.Result.SFVE_FILE_READ_ERROR;
            case -31:
                return CallConstants.Result.SFVE_LIMITED;
            case -32:
                return CallConstants.Result.SFVE_TIMEOUT;
            case -33:
                return CallConstants.Result.SFVE_OVERFLOW;
            case -34:
                return CallConstants.Result.SFVE_DEVICE_NOT_FOUND;
            case -35:
                return CallConstants.Result.SFVE_VIEW_ERROR;
            case -36:
                return CallConstants.Result.SFVE_INCOMPATIBLE;
            case -60:
                return CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_HD;
            case -61:
                return CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_HD;
            case -62:
                return CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_VGA;
            case -63:
                return CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_VGA;
            case -64:
                return CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_CIF;
            case -65:
                return CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_CIF;
            case -54:
                return CallConstants.Result.SFVE_RECEIVE_VIDEO_LANSCAPE;
            case -55:
                return CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT;
            case -65535:
                return CallConstants.Result.SFVE_FATAL_ERROR;
            default:
                return CallConstants.Result.SFVE_OTHER;
        }
    }
}
