/*
 * Wraps one H.264 encoder and one decoder, each built with MediaCodec from a codec name. Each has
 * two code paths: one for API levels below 21, which uses buffer arrays, and one for 21 and above,
 * which fetches buffers by index. Each encode call queues at most one raw frame and drains at most
 * one output buffer. It saves the SPS and PPS the codec emits as config data and puts them in
 * front of every sync frame, so each key frame returned in outData carries its own parameter sets.
 * Decoding takes start-code-delimited access units; an input whose first NAL is an SPS has its SPS
 * and PPS split off and queued ahead of the frame body, and the first such input recreates the
 * decoder onto the surface. Decoded frames render straight to that surface, and each output format
 * change updates orientation and an aspect-ratio class that callers poll.
 */
package jp.co.brarara.videoengine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The inner Encoder and Decoder subclasses read and write these fields directly. encode and the
 * two reset methods serialize on mEncoder, while decode runs without any lock.
 */
class VEIAvcCodec {

    private static final String			TAG = "panasonic-VEIAvcCodec";


    /**
     * Strategy objects picked in the constructor by API level; mDecoder is the only one that can
     * be replaced later, by switchDecoder.
     */
    private	Decoder							mDecoder;
    private	Encoder							mEncoder;

    /**
     * Both codecs are created in the constructor, but only the encoder is configured and started
     * there; the decoder is recreated, configured and started on the first decode that carries SPS
     * and PPS.
     */
    private MediaCodec						mEncodeCodec;
    private MediaCodec						mDecodeCodec;
    private int								mBitRate;
    private int								mFrameRate;

    private static final String				MIME_TYPE = "video/avc";		// H.264 Advanced Video

    /**
     * H.264 profile_idc byte values accepted by getProfileIdc.
     */
    private static final int				SFVE_BASE_PROFILE = 0x42;
    private static final int				SFVE_MAIN_PROFILE = 0x4d;
    private static final int				SFVE_HIGH_PROFILE = 0x64;

    private int								mWidth;
    private int								mHeight;

    /**
     * SPS and PPS copied from the encoder's codec-config output, each with its 4-byte start code;
     * encode copies both in front of every sync frame it returns.
     */
    private byte[]							mSPSEncoder;
    private byte[]							mPPSEncoder;

    /**
     * Decoder-side parameter sets parsed from inputs that begin with an SPS. mSPSPPSDecoder joins
     * them so they can be queued as one buffer, and its length is also the number of leading bytes
     * stripped from such an input to reach the frame body.
     */
    private byte[]							mSPSDecoder;
    private byte[]							mPPSDecoder;
    private byte[]							mSPSPPSDecoder;
    /**
     * Frame body left after stripping the joined SPS and PPS from the current input; rebuilt for
     * each input that begins with an SPS.
     */
    private byte[]							mTempDecoderInput;

    /**
     * Buffer arrays used below API 21, indexed by the values the dequeue calls return; they are
     * fetched again after each codec start.
     */
    private ByteBuffer[]					mEncodeInputBuffers21;
    private ByteBuffer[]					mEncodeOutputBuffers21;
    private ByteBuffer[]					mDecodeInputBuffers21;
    private ByteBuffer[]					mDecodeOutputBuffers21;

    /**
     * Single buffers fetched by index on API 21 and above; each is only valid until its index is
     * queued or released back to the codec.
     */
    private ByteBuffer						mEncodeInputBuffers;
    private ByteBuffer						mEncodeOutputBuffers;
    private ByteBuffer						mDecodeInputBuffers;
    private ByteBuffer						mDecodeOutputBuffers;

    /**
     * Return values of encode. ENCODE_RESULT_OK_SPS_PPS means the output held only configuration
     * data, which was saved, and outsize[0] is 0.
     */
    public static final int					ENCODE_RESULT_FAIL		= -1;
    public static final int					ENCODE_RESULT_OK		= 0;
    public static final int					ENCODE_RESULT_OK_SPS_PPS = 1;

    /**
     * Zero means no parameter sets are saved, and sync frames then get no SPS/PPS prefix.
     */
    private int								mSPSEncoderLength = 0;
    private int								mPPSEncoderLength = 0;

    private int								mSPSDecoderLength = 0;
    private int								mPPSDecoderLength = 0;
    private int								mSPSPPSDecoderLength = 0;

    /**
     * True once getSPSandPPSDecoder found a PPS. Every input starting with an SPS clears it first,
     * so the parameter sets are parsed again from each such input.
     */
    private boolean							hasSPSPPSDecoder = false;
    /**
     * True until the decoder has been recreated onto the surface; restartDecoder sets it again.
     */
    private boolean							isFirstDecode = true;
    /**
     * Gates all feeding of the decoder and every drain loop; close and restartDecoder clear it.
     */
    private boolean							isStartDecoder = false;
    /**
     * While true, encode returns ENCODE_RESULT_FAIL for every frame; it clears only when a sync
     * frame arrives and a PPS is saved.
     */
    private boolean							isWaitForKeyFrameEncoder = true;
    /**
     * While true, inputs that do not start with an SPS are not fed to the decoder, so a new
     * decoder never sees a frame before its parameter sets.
     */
    private boolean							isWaitForKeyFrameDecoder = true;

    /**
     * Offset in the current encoder output where frame data begins, after any SPS and PPS at its
     * front; reset to 0 at the start of each encode.
     */
    private int								mNalCurrentPosition = 0;//keep latest nal start position.

    private Surface							surface;
    private SurfaceView						surfaceView;

    /**
     * 33333 microseconds is about 1/30 s per dequeue on the encoder side.
     */
    private static final int				TIMEOUT_OUTPUT_ENCODER = 33333;	//in microseconds
    private static final int				TIMEOUT_INPUT_ENCODER = 33333;	//in microseconds

    /**
     * The decoder waits about 3.3 ms per dequeue, so a decode call returns quickly when no output
     * is ready.
     */
    private static final int				TIMEOUT_OUTPUT_DECODER = 3333;	//in microseconds
    private static final int				TIMEOUT_INPUT_DECODER = 3333;	//in microseconds

    /**
     * Only used to give this value a readable label in getColorString.
     */
    private static final int				OMX_QCOM_COLOR_FormatYVU420SemiPlanarInterlace = 0x7FA30C04;

    /**
     * True when the last reported output format had width smaller than height.
     */
    private boolean							mDecoderOrientationPortrait = false;
    /**
     * Set when an output format change flips orientation; bChangedOrientation returns it and
     * clears it.
     */
    private boolean							mChangedOrientation = false;
    /**
     * Once true, the API 21+ path stops counting null output buffers and bUseDecoderGreaterThan21
     * returns false. It is set at construction below API 21, by switchDecoder, or by the first
     * non-null output buffer.
     */
    private boolean							mDecidedDecoder = false;
    /**
     * -1 until the first output format change, then 0, 1 or 2 as set by
     * getOrientationAndResolutionDecoder.
     */
    private int								mDecoderResolution = -1;
    /**
     * Null output buffers seen on the API 21+ path before the decoder choice was settled.
     */
    private int								mCountDecoderTimeOut = 0;

    /**
     * Size from the previous format change on the API 21+ path; zero means none was seen yet,
     * which forces the first change to be reported as an orientation change.
     */
    private	int								mLastDecodeWidth = 0;
    private	int								mLastDecodeHeight = 0;

    /**
     * Count INFO_TRY_AGAIN_LATER results within one drain. When a count reaches its limit of 2,
     * the decoder drain ends and the encoder call fails.
     */
    private int								mRetryDecoderCount = 0;
    private int								mRetryEncoderCount = 0;
    private final int						ENCODER_DEQUEUE_OUTPUT_BUFFER_RETRY = 2;
    private final int						DECODER_DEQUEUE_OUTPUT_BUFFER_RETRY = 2;

    /**
     * False means the pre-21 encoder must fetch its buffer arrays on its next call; the
     * constructor leaves it false and both restart methods set it false again.
     */
    private	boolean							isFirstEncode = false;
    /**
     * Set true on the first pre-21 encode; the pre-21 drain loop runs only while it is true.
     */
    private	boolean							isStartedEncoder = false;

    /**
     * Format the encoder was last configured with; restartEncoder reuses it and the reset methods
     * edit it in place before reconfiguring.
     */
    private MediaFormat						mEncoderFormat;
    /**
     * Applied each time the decoder is recreated onto the surface.
     */
    private MediaFormat						mDecoderFormat;

    /**
     * Codecs are always created by these names, including when the encoder or decoder is rebuilt.
     */
    private	String							mEncoderName;

    private	String							mDecoderName;

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setSurface(Surface _surface) {
        if (_surface != null) {
            surface = _surface;
        } else {
            Log.e(TAG, "_surface is null");
        }
    }

    /**
     * Takes the surface from the view's holder. Decoder setup also reads surfaceView, so this
     * setter must have been called before the first decode that carries SPS and PPS.
     */
    public void setSurfaceView(SurfaceView _surfaceView) {
        if (_surfaceView != null) {
            surfaceView = _surfaceView;
            surface =  surfaceView.getHolder().getSurface();
        } else {
            Log.e(TAG, "_surfaceView is null");

        }
    }

    /**
     * Forces the pre-21 array-based decode path and marks the choice final, so
     * bUseDecoderGreaterThan21 then returns false. That path fetches its buffer arrays only while
     * setting up the codec on a first decode, which restartDecoder re-arms.
     */
    public void switchDecoder() {
        mDecidedDecoder = true;
        mDecoder = new decodeForAPILessThan21();
    }

    /**
     * The encoder is configured from encoderFormat. If configure throws, the level on that same
     * format is set to AVCLevel31 and configure is tried once more. Any exception ends setup early
     * and is only printed, so codecs created after the failing step stay null.
     */
    public VEIAvcCodec(MediaFormat encoderFormat, MediaFormat decoderFormat, String encoderName, String decoderName, String specialCodecType) {

        mDecoderFormat      = decoderFormat;
        mEncoderName		= encoderName;
        mDecoderName        = decoderName;

        try {

            mEncodeCodec = MediaCodec.createByCodecName(mEncoderName);
            // getCodecInfo needs API 18, so the hardware check is only logged from there on.
            if (Build.VERSION.SDK_INT >= 18) {
                MediaCodecInfo encoderInfo = mEncodeCodec.getCodecInfo();
                Log.i(TAG, "Encoder type: " + encoderInfo.getName());
                boolean isEncoderHardwareCodec = isHardwareCodec(encoderInfo.getName());
                Log.i(TAG, "Encoder is hardware codec: " + isEncoderHardwareCodec);
            }
            try {
                mEncodeCodec.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                encoderFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
                mEncodeCodec.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            mEncoderFormat = encoderFormat;
            mEncodeCodec.start();

            mDecodeCodec = MediaCodec.createByCodecName(mDecoderName);
            if (Build.VERSION.SDK_INT >= 18) {
                MediaCodecInfo decoderInfo = mDecodeCodec.getCodecInfo();
                Log.i(TAG, "Decoder type: " + decoderInfo.getName());
                boolean isDecoderHardwareCodec = isHardwareCodec(decoderInfo.getName());
                Log.i(TAG, "Decoder is hardware codec: " + isDecoderHardwareCodec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On API 21 and above the index-based decoder starts undecided and can report through
        // bUseDecoderGreaterThan21 that the caller should switch; below 21 the array path is fixed
        // at once.
        if (Build.VERSION.SDK_INT >= 21) {
            mDecoder = new decodeForAPIGreaterThan21();
        } else {
            mDecidedDecoder = true;
            mDecoder = new decodeForAPILessThan21();
        }

        if (Build.VERSION.SDK_INT >= 21) {
            mEncoder = new encodeForAPIGreaterThan21();
        } else {
            mEncoder = new encodeForAPILessThan21();
        }
    }

    /**
     * Takes no lock; runs on the caller's thread through whichever Decoder is current.
     */
    public void decode(byte[] input) {
        mDecoder.decode(input);
    }

    /**
     * Serialized on mEncoder, the lock resetEncoder and resetEncoderOrientation also take, so they
     * cannot reconfigure the codec in the middle of an encode. timeoutUsec is passed through and
     * becomes the queued frame's presentation time.
     */
    public int encode(byte[] input, byte[] output, int [] outputLength, long timeoutUsec) {

        int result = 0;
        synchronized (mEncoder) {
            result = mEncoder.encode(input, output, outputLength, timeoutUsec);
        }
        return result;
    }

    /**
     * isStartDecoder is cleared first so any drain loop still running exits. Both codecs are then
     * stopped, released and set to null, so later encode or decode calls find no codec.
     */
    public void close() {

        try {
            isStartDecoder = false;
            mEncodeCodec.stop();
            mEncodeCodec.release();
            mEncodeCodec = null;

            mDecodeCodec.stop();
            mDecodeCodec.release();
            mDecodeCodec = null;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps an H.264 profile_idc byte to MediaCodec's profile constant; for example 0x4d gives
     * AVCProfileMain, and any unlisted value such as 0 falls back to AVCProfileBaseline.
     */
    public int getProfileIdc(int gSetBaseProfile)
    {
        int pProiflelv = 0;
        switch (gSetBaseProfile) {
            case SFVE_BASE_PROFILE:
                pProiflelv = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; // 1
                break;
            case SFVE_MAIN_PROFILE:
                pProiflelv = MediaCodecInfo.CodecProfileLevel.AVCProfileMain; // 2
                break;
            case SFVE_HIGH_PROFILE:
                pProiflelv = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; //8
                break;
            default:
                pProiflelv = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; // 1
                break;
        }
        return pProiflelv;
    }


    /**
     * Logs every profile/level pair the codec advertises for mime; a null codecInfo logs nothing.
     */
    public static void dumpProfileLevel(String mime, MediaCodecInfo codecInfo) {
        if (codecInfo == null)
            return;

        MediaCodecInfo.CodecCapabilities capabilities =
                codecInfo.getCapabilitiesForType(mime);

        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
        for (int i = 0; i < profileLevels.length; ++i) {
            Log.i(TAG, "getProfileLevelString: " + getProfileLevelString(mime, profileLevels[i]));
        }
    }

    /**
     * Builds a "profile_level" label for logging. Values not in the switches print as decimal plus
     * hex, so a value of 300 shows as "300(0x12c)".
     */
    private static String getProfileLevelString(
            String mime, MediaCodecInfo.CodecProfileLevel profileLevel) {
        String profile, level;

        switch (profileLevel.profile) {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                profile = "AVCProfileBaseline";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                profile = "AVCProfileMain";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                profile = "AVCProfileExtended";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                profile = "AVCProfileHigh";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                profile = "AVCProfileHigh10";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                profile = "AVCProfileHigh422";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                profile = "AVCProfileHigh444";
                break;
            default:
                profile = Integer.toString(profileLevel.profile)
                        + "(0x" + Integer.toHexString(profileLevel.profile) + ")";
        }

        switch (profileLevel.level) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                level = "AVCLevel1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                level = "AVCLevel1b";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                level = "AVCLevel11";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                level = "AVCLevel12";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                level = "AVCLevel13";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                level = "AVCLevel2";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                level = "AVCLevel21";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                level = "AVCLevel22";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                level = "AVCLevel3";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                level = "AVCLevel31";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                level = "AVCLevel32";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                level = "AVCLevel4";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                level = "AVCLevel41";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                level = "AVCLevel42";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                level = "AVCLevel5";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                level = "AVCLevel51";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
                level = "AVCLevel52";
                break;
            default:
                level = Integer.toString(profileLevel.level)
                        + "(0x" + Integer.toHexString(profileLevel.level) + ")";
        }

        return profile + "_" + level;
    }

    /**
     * True only when the name contains "OMX." and not "OMX.google."; for example
     * "OMX.google.h264.encoder" gives false, and so does any name without "OMX.".
     */
    public static boolean isHardwareCodec(String codecName) {
        boolean isHardwareCodec = true;

        if (codecName.contains("OMX.google."))
            isHardwareCodec = false;

        if (codecName.contains("OMX.") == false)
            isHardwareCodec = false;

        return isHardwareCodec;
    }

    /**
     * Stops feeding and draining and arms a decoder recreate. hasSPSPPSDecoder is left as it is,
     * so the recreate happens on the very next decode if parameter sets were already parsed,
     * otherwise on the next input starting with an SPS.
     */
    public void restartDecoder()
    {
        isFirstDecode = true;
        isStartDecoder = false;
    }

    /**
     * reset(), or stop() below API 21, returns the codec to the uninitialized state, so the saved
     * format can be applied again.
     */
    public void restartEncoder() {
        if (null == mEncodeCodec) {
            Log.e(TAG, "Restart encoder failed! Encoder is not created.");
        } else {

            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    mEncodeCodec.reset();
                } else {
                    mEncodeCodec.stop();
                }
                mEncodeCodec.configure(mEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mEncodeCodec.start();
                // Makes the pre-21 encoder fetch its buffer arrays again from the restarted codec
                // on its next call.
                isFirstEncode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Changes the bit rate of the running encoder only; mEncoderFormat keeps its old KEY_BIT_RATE,
     * so a later restartEncoder goes back to that value.
     */
    public void setBitrate(int bitrate) {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        mEncodeCodec.setParameters(params);

        Log.d(TAG, "Setbitrate: " + bitrate);
    }

    /**
     * Full rebuild under the encode lock, so it waits for any running encode. The old codec is
     * reset or stopped, then released, and a new one is created by name. The saved format gets the
     * four new values before configure and start. Any exception is only printed, and the encoder
     * may then be left unconfigured.
     */
    public void resetEncoder(int bitRate, int width, int height, int frameRate) {
        synchronized (mEncoder) {
            if (null == mEncodeCodec) {
                Log.e(TAG, "Restart encoder failed! Encoder is not created.");
            } else {
                try {

                    Log.i(TAG, "----------------------------------------------");
                    Log.i(TAG, "Reset encoder..");

                    if(Build.VERSION.SDK_INT >= 21) {
                        mEncodeCodec.reset();
                    }else {
                        mEncodeCodec.stop();
                    }

                    mEncodeCodec.release();
                    mEncodeCodec = MediaCodec.createByCodecName(mEncoderName);
                    Log.i(TAG, "Stop encoder..");
                    mEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                    Log.i(TAG, "Set bitRate: " + bitRate);

                    mEncoderFormat.setInteger(MediaFormat.KEY_WIDTH, width);
                    Log.i(TAG, "Set width: " + width);

                    mEncoderFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
                    Log.i(TAG, "Set height: " + height);

                    mEncoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                    Log.i(TAG, "Set frame rate: " + frameRate);

                    mEncodeCodec.configure(mEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    Log.i(TAG, "Encoder format config... ");

                    mEncodeCodec.start();
                    isFirstEncode = false;
                    Log.i(TAG, "Encoder start!");
                    Log.i(TAG, "----------------------------------------------");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the same codec instance and returns it to the uninitialized state. It then
     * reconfigures with only width and height changed in the saved format. Below API 21 it sleeps
     * one second after stop before configuring.
     */
    public void resetEncoderOrientation(int width,int height) {
        synchronized (mEncoder) {
            if (null == mEncodeCodec) {
                Log.e(TAG, "Restart encoder failed! Encoder is not created.");
            } else {
                try {

                    Log.i(TAG, "----------------------------------------------");
                    Log.i(TAG, "Reset encoder..");

                    if(Build.VERSION.SDK_INT >= 21) {
                        mEncodeCodec.reset();
                    }else {
                        mEncodeCodec.stop();
                        try{
                            Thread.sleep(1000);
                        }catch (Exception e)
                        {
                            mEncodeCodec.release();
                        }
                    }

                    mEncoderFormat.setInteger(MediaFormat.KEY_WIDTH, width);
                    mEncoderFormat.setInteger(MediaFormat.KEY_HEIGHT, height);

                    mEncodeCodec.configure(mEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mEncodeCodec.start();
                    isFirstEncode = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes two passes over MediaCodecList. The first only logs every codec of the requested
     * direction. The second returns the first codec that lists mimeType, ignoring case, and offers
     * a recognized color format. Below API 18 the return condition never holds, so the result is
     * null there, as it is when nothing matches.
     */
    public static MediaCodecInfo selectVideoCodec(String mimeType, boolean isEncoder) {
        int numCodecs = MediaCodecList.getCodecCount();

        String codecStr = "Encoder";
        if (!isEncoder)
            codecStr = "Decoder";

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (isEncoder && !codecInfo.isEncoder()) {
                continue;
            }

            if (!isEncoder && codecInfo.isEncoder()) {
                continue;
            }

            if (Build.VERSION.SDK_INT >= 18) {
                Log.i(TAG, codecStr + " name (" + i + "):" + codecInfo.getName());
            }

        }

        // The list's own order decides which match wins; hardware or software is only logged, not
        // preferred.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (isEncoder && !codecInfo.isEncoder()) {
                continue;
            }

            if (!isEncoder && codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();

            for (int j = 0; j < types.length; j++)
            {
                if (types[j].equalsIgnoreCase(mimeType))
                {
                    int format = selectColorFormat(codecInfo, mimeType);
                    // selectColorFormat returns 0 when no recognized format exists, so a positive
                    // value means at least one was found.
                    if (format > 0 && Build.VERSION.SDK_INT >= 18) {

                        boolean isHardware = isHardwareCodec(codecInfo.getName());
                        if (!isHardware) {
                            Log.i(TAG, codecStr + " name (RecognizedSW codec): " + codecInfo.getName());
                        } else {
                            Log.i(TAG, codecStr + " name (RecognizedHW codec): " + codecInfo.getName());
                        }

                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Accepts only the five listed YUV 4:2:0 layouts; for example COLOR_FormatSurface and
     * COLOR_FormatYUV420Flexible are rejected.
     */
    private static boolean isRecognizedFormat(int co)
    {
        boolean isRecognized = true;

        switch(co)
        {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                isRecognized = true;
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                isRecognized = true;
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                isRecognized = true;
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                isRecognized = true;
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                isRecognized = true;
                break;

            default:
                isRecognized = false;
                break;
        }

        return isRecognized;
    }

    /**
     * Logs every format the codec offers, then returns the first recognized one in the codec's own
     * order, or 0 if there is none.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int format = 0;
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

        for (int i = 0; i < capabilities.colorFormats.length; ++i) {
            Log.i(TAG, "Supported color: " + getColorString(capabilities.colorFormats[i]));
        }

        for (int i = 0; i < capabilities.colorFormats.length; ++i) {
            if (isRecognizedFormat(capabilities.colorFormats[i])) {
                format = capabilities.colorFormats[i];
                break;
            }
        }

        return format;
    }

    /**
     * Same scan, but collects the recognized formats into a five-slot array in the codec's order;
     * slots left unfilled stay 0, so a 0 marks the end of the list.
     */
    public  static int []  selectListColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int [] format = new int[5];
        int x = 0;
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

        for (int i = 0; i < capabilities.colorFormats.length; ++i) {
            Log.i(TAG, "Supported color: " + getColorString(capabilities.colorFormats[i]));
        }

        for (int i = 0; i < capabilities.colorFormats.length; ++i) {
            if (isRecognizedFormat(capabilities.colorFormats[i])) {
                format[x] = capabilities.colorFormats[i];
                x++;
            }
        }

        return format;
    }



    /**
     * Logging label for a color format; values not listed print as decimal plus hex.
     */
    private static String getColorString( int colorFormat ) {
        String colorstr = "UNKNOWN";
        switch(colorFormat)
        {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                colorstr = "COLOR_FormatYUV420Planar";
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                colorstr = "COLOR_FormatYUV420PackedPlanar";
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                colorstr = "COLOR_FormatYUV420SemiPlanar";
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                colorstr = "COLOR_FormatYUV420PackedSemiPlanar";
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                colorstr = "COLOR_TI_FormatYUV420PackedSemiPlanar";
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                colorstr = "COLOR_FormatSurface";
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                colorstr = "COLOR_FormatYUV420Flexible";
                break;

            case OMX_QCOM_COLOR_FormatYVU420SemiPlanarInterlace:
                colorstr = "OMX_QCOM_COLOR_FormatYVU420SemiPlanarInterlace (OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m)";
                break;

            default:
                colorstr = Integer.toString(colorFormat) + "(0x" + Integer.toHexString(colorFormat) + ")";
                break;
        }

        return colorstr;
    }

    /**
     * Splits the SPS and PPS off an encoder config buffer and returns their combined length, or 0
     * with both lengths zeroed. Example: a 15-byte SPS unit followed by an 8-byte PPS unit, 23
     * bytes in all. The PPS header byte sits at 19, so the SPS is bytes 0 to 14. The PPS scan
     * finds no further start code before the buffer end, so the PPS is the remaining 8 bytes and
     * 23 is returned.
     */
    private int getSPSandPPSEncoder(byte[] byFirstFrmae) {
        int gSPSandPPSEncoderSize = 0;
        int nlength = byFirstFrmae.length;
        // Buffers shorter than 8 bytes are not scanned at all.
        if (nlength >= 8) {
            // currentPosition points at the byte after a candidate start code; only the 4-byte
            // form 00 00 00 01 is matched.
            int currentPosition = 4;
            boolean bBreak = false;
            int search_interval = 128;
            do
            {
                // A NAL type of 8 in the low five bits marks the PPS; everything before its start
                // code, including the first start code, is taken as the SPS.
                if (byFirstFrmae[currentPosition-4] == 0x00 &&	byFirstFrmae[currentPosition-3] == 0x00 &&
                        byFirstFrmae[currentPosition-2] == 0x00 && byFirstFrmae[currentPosition-1] == 0x01 &&
                        (byFirstFrmae[currentPosition] & 0x1f) == 8) {
                    // Saved at once; if the PPS end is not found, the 128-byte cap below zeroes
                    // the lengths again.
                    mSPSEncoderLength = currentPosition - 4;
                    mSPSEncoder = new byte[mSPSEncoderLength];
                    System.arraycopy(byFirstFrmae, 0, mSPSEncoder, 0, mSPSEncoderLength);
                    int ppscount = 0;
                    do {//to figure out the end of pps.
                        // The bounds check comes first so reading four bytes never runs past the
                        // buffer.
                        if (currentPosition + ppscount + 3 < nlength &&
                                byFirstFrmae[currentPosition + ppscount + 0] == 0x00 && byFirstFrmae[currentPosition + ppscount + 1] == 0x00 &&
                                byFirstFrmae[currentPosition + ppscount + 2] == 0x00 && byFirstFrmae[currentPosition + ppscount + 3] == 0x01) {
                            // The PPS ends where the next start code begins; the copy starts at
                            // the PPS start code, so it is kept.
                            mPPSEncoderLength = ppscount + 4;
                            mPPSEncoder = new byte[mPPSEncoderLength];
                            System.arraycopy(byFirstFrmae, currentPosition - 4, mPPSEncoder, 0, mPPSEncoderLength);
                            gSPSandPPSEncoderSize = mSPSEncoderLength + mPPSEncoderLength;
                            //sps+pps meet, break to return
                            bBreak = true;
                            break;
                        }
                        ppscount++;
                        // The whole scan is capped at 128 bytes from the buffer start; past that
                        // nothing is saved and 0 is returned, which encode treats as missing
                        // parameter sets.
                        if (currentPosition + ppscount >= search_interval) {
                            gSPSandPPSEncoderSize = 0;
                            mSPSEncoderLength = 0;
                            mPPSEncoderLength = 0;
                            //search limit reached, must break out of do-while!
                            bBreak = true;
                            break;
                        }
                        if (currentPosition + ppscount < (nlength - 4)) {
                            continue;
                        }
                        //to cover pps not having a following start code.
                        mPPSEncoderLength = nlength - mSPSEncoderLength;
                        mPPSEncoder = new byte[mPPSEncoderLength];
                        System.arraycopy(byFirstFrmae, currentPosition - 4, mPPSEncoder, 0, mPPSEncoderLength);
                        gSPSandPPSEncoderSize = mSPSEncoderLength + mPPSEncoderLength;
                        bBreak = true;
                        break;
                    }while(true);
                }else {
                    currentPosition++;
                }

                if (bBreak)
                {
                    break;
                }
            } while ((currentPosition <= search_interval) && (currentPosition < (nlength-1)));

            // The outer scan ran out, at 128 bytes or the buffer end, without finding a PPS start
            // code.
            if (!bBreak)
            {
                mSPSEncoderLength = 0;
                mPPSEncoderLength = 0;
            }
        } else {
            mSPSEncoderLength = 0;
            mPPSEncoderLength = 0;
        }
        return gSPSandPPSEncoderSize;
    }

    /**
     * Same scan rules as the encoder parser, but it returns whether a PPS was found and also joins
     * the two units. Example: a 15-byte SPS unit, an 8-byte PPS unit, then 00 00 00 01 65 and an
     * IDR body. The PPS header sits at 19 and the next start code is found with ppscount 4, so the
     * PPS is 8 bytes. The joined header is 23 bytes, which decode strips to reach the IDR unit.
     */
    private boolean getSPSandPPSDecoder(byte[] byFirstFrmae) {

        boolean gSPSandPPSDecoder = false;
        int nlength = byFirstFrmae.length;
        if (nlength >= 8) {
            int currentPosition = 4;
            boolean bBreak = false;
            int search_interval = 128;
            do
            {
                //look for the start code of the pps.
                if (byFirstFrmae[currentPosition-4] == 0x00 && byFirstFrmae[currentPosition-3] == 0x00 &&
                        byFirstFrmae[currentPosition-2] == 0x00 && byFirstFrmae[currentPosition-1] == 0x01 &&
                        (byFirstFrmae[currentPosition] & 0x1f) == 8)
                {
                    mSPSDecoderLength = currentPosition - 4;
                    mSPSDecoder = new byte[mSPSDecoderLength];
                    System.arraycopy(byFirstFrmae, 0, mSPSDecoder, 0, mSPSDecoderLength);
                    int ppscount = 0;
                    //to figure out the end of pps.
                    do
                    {
                        if (currentPosition + ppscount + 3 < nlength &&
                                byFirstFrmae[currentPosition + ppscount + 0] == 0x00 && byFirstFrmae[currentPosition + ppscount + 1] == 0x00 &&
                                byFirstFrmae[currentPosition + ppscount + 2] == 0x00 && byFirstFrmae[currentPosition + ppscount + 3] == 0x01) {
                            mPPSDecoderLength = ppscount + 4;
                            mPPSDecoder = new byte[mPPSDecoderLength];
                            System.arraycopy(byFirstFrmae, currentPosition - 4, mPPSDecoder, 0, mPPSDecoderLength);
                            //sps+pps meet, break to return
                            bBreak = true;
                            gSPSandPPSDecoder = true;
                            // The joined buffer is built only in this branch, where a start code
                            // follows the PPS.
                            mSPSPPSDecoderLength = mSPSDecoderLength + mPPSDecoderLength;
                            mSPSPPSDecoder = new byte[mSPSPPSDecoderLength];
                            System.arraycopy(mSPSDecoder, 0, mSPSPPSDecoder,0, mSPSDecoderLength);
                            System.arraycopy(mPPSDecoder, 0, mSPSPPSDecoder,mSPSDecoderLength, mPPSDecoderLength);
                            break;
                        }
                        ppscount++;
                        // Reaching the 128-byte cap ends the search with a false result.
                        if (currentPosition + ppscount >= search_interval) {
                            //search limit reached, must break out of do-while!
                            bBreak = true;
                            break;
                        }
                        if (currentPosition + ppscount < (nlength - 4)) {
                            //seek next to find the 0001 after pps;
                            continue;
                        }
                        //to cover pps not having a following start code.
                        mPPSDecoderLength = nlength - mSPSDecoderLength;
                        mPPSDecoder = new byte[mPPSDecoderLength];
                        System.arraycopy(byFirstFrmae, currentPosition - 4, mPPSDecoder, 0, mPPSDecoderLength);
                        gSPSandPPSDecoder = true;
                        bBreak = true;
                        break;
                    } while (true);
                }else
                {
                    currentPosition++;
                }
                // Loop exits mirror the encoder parser: a result, the 128-byte cap, or the buffer
                // end.
                if (bBreak || (currentPosition > search_interval) || (currentPosition >= (nlength-1)))
                {
                    break;
                }
            } while (true);

        }
        return gSPSandPPSDecoder;
    }

    /**
     * Read-and-clear: tells whether orientation flipped since the previous call.
     */
    public boolean bChangedOrientation() {
        boolean bTempChangeOrientation = mChangedOrientation;
        mChangedOrientation = false;
        return bTempChangeOrientation;
    }

    public void resetChangedOrientation () {
        mChangedOrientation = false;
    }

    /**
     * Reflects the last output format change; false before any change has been seen.
     */
    public boolean bOrientationPortrait () {
        return mDecoderOrientationPortrait;
    }

    /**
     * -1 before the first output format change.
     */
    public int getDecoderResolution() {
        return mDecoderResolution;
    }

    /**
     * True only while the API 21+ path is still undecided and has seen at least one null output
     * buffer, the condition under which a caller can move to the array path with switchDecoder.
     */
    public boolean bUseDecoderGreaterThan21() {
        if (mDecidedDecoder) {
            return false;
        }

        if (mCountDecoderTimeOut >= 1) {
            return true;
        }

        return false;
    }

    /**
     * With the flag cleared, a pending first-decode recreate waits until an input starting with an
     * SPS is parsed again.
     */
    public void resetSPSPPS() {
        hasSPSPPSDecoder = false;
    }

    /**
     * Makes encode return ENCODE_RESULT_FAIL for each frame until a sync frame arrives while a PPS
     * is saved.
     */
    public  void  waitForKeyFrame()
    {
        isWaitForKeyFrameEncoder = true;
    }

    /**
     * Array-based decode path. The joined SPS/PPS and the frame body are queued as separate
     * inputs, and each is followed by its own drain of output to the surface.
     */
    private class decodeForAPILessThan21 extends  Decoder
    {

        @Override
        public void decode(byte[] input) {

            // One BufferInfo serves both drains of this call.
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            if (input != null && input.length >= 5)
            {
                //a stream starting with sps+pps+frame makes the sps+pps be parsed again
                if (input[0] == 0x00 && input[1] == 0x00 && input[2] == 0x00 && input[3] == 0x01 && (input[4] & 0x1f) == 7)
                {
                    hasSPSPPSDecoder = false;

                }
            }


            if (!hasSPSPPSDecoder && input != null && input.length >= 5)
            {
                //passing in sps+pps+frame to look for sps+pps.
                if (input[0] == 0x00 && input[1] == 0x00 && input[2] == 0x00 && input[3] == 0x01 && (input[4] & 0x1f) == 7)
                {
                    hasSPSPPSDecoder = getSPSandPPSDecoder(input);
                }
            }

            if (isFirstDecode && hasSPSPPSDecoder) {

                // recreate the decoder and attach it to the surface.
                mDecodeCodec.stop();
                mDecodeCodec.release();
                mDecodeCodec = null;
                // Cleared before the codec is created, so this setup runs once per restartDecoder.
                isFirstDecode = false;

                try {
                    mDecodeCodec = MediaCodec.createByCodecName(mDecoderName);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Configuring needs the surface from setSurfaceView. Without it the codec is never
                // started and isStartDecoder stays false, so nothing is fed until restartDecoder
                // re-arms this setup.
                if (surface != null && surfaceView.getHolder().getSurface() != null) {
                    mDecodeCodec.configure(mDecoderFormat, surface, null, 0x00000002);
                    mDecodeCodec.start();
                    isStartDecoder = true;
                    // The new decoder must get parameter sets first, so inputs not led by an SPS
                    // are skipped until one arrives.
                    isWaitForKeyFrameDecoder = true;
                    // Fetched after start; buffer indexes from this codec index into these arrays.
                    mDecodeInputBuffers21 = mDecodeCodec.getInputBuffers();
                    mDecodeOutputBuffers21 = mDecodeCodec.getOutputBuffers();
                }
            }

            //once sps+pps+frame comes, sps+pps is fed separately from the frame body.
            if (isStartDecoder && input != null && input.length >= 5) {
                // Only byte 4 is checked here. For an input led by an SPS, the body is what
                // follows the joined header: a 1023-byte input with a 23-byte header gives a
                // 1000-byte body.
                if ((input[4] & 0x1f) == 7)
                {
                    // An input shorter than the saved header is dropped entirely.
                    if (mSPSPPSDecoderLength > input.length)
                        return;
                    int tmpLength = input.length - mSPSPPSDecoderLength;
                    mTempDecoderInput = new byte[tmpLength];
                    System.arraycopy(input,  mSPSPPSDecoderLength, mTempDecoderInput, 0, tmpLength);

                    //feed SPS + PPS first
                    isWaitForKeyFrameDecoder = false;
                    // Clearing the wait flag first lets getOutputDecoderForSPSPPS set it back when
                    // it finds no input buffer, which makes the body below be skipped.
                    getOutputDecoderForSPSPPS(mSPSPPSDecoder,mSPSPPSDecoderLength,info);

                    if (!isWaitForKeyFrameDecoder)
                        getOutputDecoder(mTempDecoderInput,mTempDecoderInput.length,info);//do body
                }else
                {
                    if (!isWaitForKeyFrameDecoder)
                        getOutputDecoder(input,input.length,info);//do body.
                }
            }

        }


        /**
         * Queues one input with a wall-clock presentation time in microseconds, then drains
         * output. Buffers are released with rendering when non-empty, and the drain ends on a
         * format change, a try-again or any exception. If no input buffer is free, the input is
         * dropped but the drain still runs.
         */
        public void getOutputDecoder(byte[] input , int length ,final MediaCodec.BufferInfo info)
        {
            try{
                long presentationTimeUs = System.nanoTime() / 1000;
                int inputBufIndex = mDecodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_DECODER);
                if (inputBufIndex >= 0)
                {
                    ByteBuffer inputBuffer = mDecodeInputBuffers21[inputBufIndex];
                    ((Buffer) inputBuffer).clear();
                    // put copies the whole array, so length must equal input.length, as both
                    // callers pass.
                    inputBuffer.put(input);
                    ((Buffer) inputBuffer).clear();
                    mDecodeCodec.queueInputBuffer(inputBufIndex, 0, length, presentationTimeUs, 0);

                }else {
                    Log.v(TAG, "DECODER GET INPUT INDEX TIMEOUT");
                }

                while (isStartDecoder)
                {
                    try
                    {

                        int outputBufIndex = mDecodeCodec.dequeueOutputBuffer(info, TIMEOUT_OUTPUT_DECODER);
                        // A buffers-changed result refreshes the array and loops, so the next
                        // dequeue uses the new buffers.
                        if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {//renewed buffer, loop to get the output index again.
                            mDecodeOutputBuffers21 = mDecodeCodec.getOutputBuffers();
                        }else if(outputBufIndex ==  MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat oformat = mDecodeCodec.getOutputFormat();
                            int newWidth = oformat.getInteger(MediaFormat.KEY_WIDTH);
                            int newHeight = oformat.getInteger(MediaFormat.KEY_HEIGHT);
                            // Width below height counts as portrait; mChangedOrientation is set
                            // only when this differs from the previous format.
                            if (newWidth < newHeight) {
                                if (!(mDecoderOrientationPortrait)) {
                                    mChangedOrientation = true;
                                }else {
                                    mChangedOrientation = false;
                                }
                                getOrientationAndResolutionDecoder(newWidth,newHeight);
                                mDecoderOrientationPortrait = true;

                            } else{
                                if (mDecoderOrientationPortrait) {
                                    mChangedOrientation = true;
                                }else {
                                    mChangedOrientation = false;
                                }
                                getOrientationAndResolutionDecoder(newWidth,newHeight);
                                mDecoderOrientationPortrait = false;

                            }
                            break;
                        } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER){

                            break;
                        }else
                        {
                            // An empty buffer is released without rendering.
                            boolean doRender = (info.size != 0);
                            mDecodeCodec.releaseOutputBuffer(outputBufIndex, doRender);//true: render to the surface
                        }

                    }catch(Exception e)
                    {
                        Log.e(TAG,"Decode Exception:"+e.getMessage());
                        break;
                    }
                }

            }catch(Exception ex)
            {
                Log.v(TAG,"ERROR1: "+ex.getMessage());
            }


        }


        /**
         * Queues the joined SPS/PPS like getOutputDecoder, but tries up to three input dequeues,
         * about 10 ms in all. If every try fails it sets isWaitForKeyFrameDecoder, so decode skips
         * the frame body that follows.
         */
        public void getOutputDecoderForSPSPPS(byte[] input , int length ,final MediaCodec.BufferInfo info)
        {
            try{
                long presentationTimeUs = System.nanoTime() / 1000;
                int inputBufIndex = mDecodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_DECODER);
                if (inputBufIndex >= 0)
                {
                    ByteBuffer inputBuffer = mDecodeInputBuffers21[inputBufIndex];
                    ((Buffer) inputBuffer).clear();
                    inputBuffer.put(input);
                    ((Buffer) inputBuffer).clear();
                    mDecodeCodec.queueInputBuffer(inputBufIndex, 0, length, presentationTimeUs, 0);

                }else {
                    //retry once more
                    int inputBufIndex1 = mDecodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_DECODER);
                    if (inputBufIndex1 >= 0) {
                        ByteBuffer inputBuffer = mDecodeInputBuffers21[inputBufIndex1];
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(input);
                        ((Buffer) inputBuffer).clear();
                        mDecodeCodec.queueInputBuffer(inputBufIndex1, 0, length, presentationTimeUs, 0);
                    }else {
                        //retry once more
                        int inputBufIndex2 = mDecodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_DECODER);
                        if (inputBufIndex2 >= 0) {
                            ByteBuffer inputBuffer = mDecodeInputBuffers21[inputBufIndex2];
                            ((Buffer) inputBuffer).clear();
                            inputBuffer.put(input);
                            ((Buffer) inputBuffer).clear();
                            mDecodeCodec.queueInputBuffer(inputBufIndex2, 0, length, presentationTimeUs, 0);
                        }else {
                            isWaitForKeyFrameDecoder = true;
                            Log.i(TAG, "DECODER GET INPUT INDEX TIMEOUT");
                        }
                    }

                }

                while (isStartDecoder)
                {
                    try
                    {

                        int outputBufIndex = mDecodeCodec.dequeueOutputBuffer(info, TIMEOUT_OUTPUT_DECODER);
                        if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {//renewed buffer, loop to get the output index again.
                            mDecodeOutputBuffers21= mDecodeCodec.getOutputBuffers();
                        }else if(outputBufIndex ==  MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat oformat = mDecodeCodec.getOutputFormat();
                            int newWidth = oformat.getInteger(MediaFormat.KEY_WIDTH);
                            int newHeight = oformat.getInteger(MediaFormat.KEY_HEIGHT);
                            if (newWidth < newHeight) {
                                if (!(mDecoderOrientationPortrait)) {
                                    mChangedOrientation = true;
                                }else {
                                    mChangedOrientation = false;
                                }
                                getOrientationAndResolutionDecoder(newWidth,newHeight);
                                mDecoderOrientationPortrait = true;

                            } else {
                                if (mDecoderOrientationPortrait) {
                                    mChangedOrientation = true;
                                }else {
                                    mChangedOrientation = false;
                                }
                                getOrientationAndResolutionDecoder(newWidth,newHeight);
                                mDecoderOrientationPortrait = false;

                            }
                            break;
                        } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER){

                            break;
                        }else
                        {
                            boolean doRender = (info.size != 0);
                            mDecodeCodec.releaseOutputBuffer(outputBufIndex, doRender);//true: render to the surface
                        }

                    }catch(Exception e)
                    {
                        Log.e(TAG,"Decode Exception:"+e.getMessage());
                        break;
                    }
                }

            }catch(Exception ex)
            {
                Log.i(TAG,"ERROR: "+ex.getMessage());
            }


        }

        /**
         * Classifies the aspect ratio as the long side over the short side: 1.70 or more gives 0,
         * 1.30 or more gives 1, and anything else gives 2, as does a zero side. For example
         * 1920x1080 and 1080x1920 give 1.78, so 0; 640x480 gives 1.33, so 1; 720x720 gives 2.
         */
        private void getOrientationAndResolutionDecoder(int width, int height) {

            if (height != 0 && width != 0) {

                if (width > height) {

                    if ((float) width / height >= 1.70) {

                        mDecoderResolution = 0;
                    } else if ((float) width / height >= 1.30) { // 1024x768 = 133%

                        mDecoderResolution = 1;
                    } else {

                        mDecoderResolution = 2;
                    }

                } else {

                    if ((float) height / width >= 1.70) {

                        mDecoderResolution = 0;
                    } else if ((float) height / width >= 1.30) { // 1024x768 = 133%

                        mDecoderResolution = 1;
                    } else {

                        mDecoderResolution = 2;
                    }
                }

            } else {

                mDecoderResolution = 2;
            }
        }

    }




    /**
     * Index-based decode path for API 21 and above. It feeds SPS/PPS and body separately like the
     * array path, and it settles through mDecidedDecoder whether this path works, based on whether
     * output buffers come back null.
     */
    private class decodeForAPIGreaterThan21 extends  Decoder
    {


        @Override
        public void decode(byte[] input) {

            // Every exception in decoding is swallowed by the outer catch, so decode never throws
            // to the caller.
            try {
                if (input != null && input.length >= 5)
                {
                    if (input[0] == 0x00 && input[1] == 0x00 && input[2] == 0x00 && input[3] == 0x01 && (input[4] & 0x1f) == 7)
                    {
                        hasSPSPPSDecoder = false;

                    }
                }

                if (!hasSPSPPSDecoder && input != null && input.length >= 5)
                {
                    if (input[0] == 0x00 && input[1] == 0x00 && input[2] == 0x00 && input[3] == 0x01 && (input[4] & 0x1f) == 7)
                    {
                        hasSPSPPSDecoder = getSPSandPPSDecoder(input);
                    }
                }

                if (isFirstDecode && hasSPSPPSDecoder) {

                    // recreate the decoder and attach it to the surface.
                    mDecodeCodec.stop();
                    mDecodeCodec.release();
                    mDecodeCodec = null;
                    isFirstDecode = false;

                    try {
                        mDecodeCodec = MediaCodec.createByCodecName(mDecoderName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Same precondition as the array path: setSurfaceView must have supplied the
                    // surface, or the decoder stays unstarted.
                    if (surface != null && surfaceView.getHolder().getSurface() != null) {
                        mDecodeCodec.configure(mDecoderFormat, surface, null, 0x00000002);
                        mDecodeCodec.getOutputFormat();
                        mDecodeCodec.start();
                        isStartDecoder = true;
                        isWaitForKeyFrameDecoder = true;
                    }
                }


                if (isStartDecoder && input != null && input.length >= 5)
                {
                    // The split here also relies on mSPSPPSDecoderLength from the most recent
                    // successful parse.
                    if ((input[4] & 0x1f) == 7)
                    {
                        //SPS + PPS and Video
                        if (mSPSPPSDecoderLength > input.length)
                            return;

                        int tmpLength = input.length - mSPSPPSDecoderLength;
                        mTempDecoderInput = new byte[tmpLength];
                        System.arraycopy(input,  mSPSPPSDecoderLength, mTempDecoderInput, 0, tmpLength);

                        // input SPS + PPS Data
                        try{
                            int inputBufIndex = mDecodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_DECODER);
                            // With no input buffer free for the parameter sets, the whole input is
                            // dropped, frame body included, and the wait flag keeps its value.
                            if (inputBufIndex < 0) {
                                Log.e(TAG, "DECODER GET INPUT INDEX TIMEOUT");
                                return;
                            }
                            mDecodeInputBuffers = mDecodeCodec.getInputBuffer(inputBufIndex);
                            if (mDecodeInputBuffers == null) {
                                Log.e(TAG, "[DECODER] mDecodeCodec.getInputBuffers NO available input buffer");
                                return;
                            }
                            ((Buffer) mDecodeInputBuffers).clear();
                            mDecodeInputBuffers.put(mSPSPPSDecoder);
                            ((Buffer) mDecodeInputBuffers).clear();
                            // Presentation times come from the wall clock, not from the stream.
                            mDecodeCodec.queueInputBuffer(inputBufIndex, 0, mSPSPPSDecoderLength, System.nanoTime() / 1000, 0);

                            // Draining between the two inputs frees output buffers before the body
                            // is queued.
                            getOutputDecoder();
                        }catch(Exception e)
                        {
                            Log.e(TAG,"ERROR: "+e.getMessage());
                        }


                        // deal with Video Input Data
                        isWaitForKeyFrameDecoder = false;

                        // now send the compressed temp data frame to the video decoder input
                        try {

                            int inputBufIndex = mDecodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_DECODER);
                            if (inputBufIndex >= 0) {
                                mDecodeInputBuffers = mDecodeCodec.getInputBuffer(inputBufIndex);
                                if (mDecodeInputBuffers == null) {
                                    Log.e(TAG, "[DECODER] mDecodeCodec.getOutputBuffers NO available output buffer");
                                    return;
                                }
                                ((Buffer) mDecodeInputBuffers).clear();
                                mDecodeInputBuffers.put(mTempDecoderInput);
                                ((Buffer) mDecodeInputBuffers).clear();
                                // tmpLength equals mTempDecoderInput.length, matching what put
                                // copied.
                                mDecodeCodec.queueInputBuffer(inputBufIndex, 0, tmpLength, System.nanoTime() / 1000, 0);
                            } else {
                                Log.e(TAG, "DECODER GET INPUT INDEX TIMEOUT");
                            }

                            getOutputDecoder();

                        } catch (Exception e)

                        {
                            Log.e(TAG, "ERROR: " + e.getMessage());
                        }

                    }else
                    {

                        // Frames not led by an SPS are fed only after a parameter-set input has
                        // cleared the wait flag.
                        if (!isWaitForKeyFrameDecoder)
                        {
                            try {
                                int inputBufIndex = mDecodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_DECODER);
                                if (inputBufIndex >= 0) {
                                    mDecodeInputBuffers = mDecodeCodec.getInputBuffer(inputBufIndex);
                                    if (mDecodeInputBuffers == null) {
                                        Log.e(TAG, "[DECODER] mDecodeCodec.getOutputBuffers NO available output buffer");
                                        return;
                                    }
                                    ((Buffer) mDecodeInputBuffers).clear();
                                    mDecodeInputBuffers.put(input);
                                    ((Buffer) mDecodeInputBuffers).clear();
                                    mDecodeCodec.queueInputBuffer(inputBufIndex, 0, input.length, System.nanoTime() / 1000, 0);
                                } else {
                                    Log.e(TAG, "DECODER GET INPUT INDEX TIMEOUT");
                                }

                                getOutputDecoder();
                            } catch (Exception e) {
                                Log.e(TAG, "ERROR: " + e.getMessage());
                            }
                        }//if waiforkeyframe
                    }
                }
            }catch (Exception ex)
            {
                // decoding errors are ignored
            }
        }


        /**
         * Drains output for the API 21+ path, rendering each non-empty buffer. It ends on
         * buffers-changed, format change, a null buffer, an exception or the second try-again, so
         * idle waiting per call is about 2 × 3333 µs, roughly 6.7 ms.
         */
        public void getOutputDecoder()
        {

            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            mRetryDecoderCount= 0;
            while (isStartDecoder)
            {
                try
                {

                    int outputBufIndex = mDecodeCodec.dequeueOutputBuffer(info, TIMEOUT_OUTPUT_DECODER);
                    if (outputBufIndex  >= 0) {

                        mDecodeOutputBuffers = mDecodeCodec.getOutputBuffer(outputBufIndex);
                        // A null buffer counts toward bUseDecoderGreaterThan21 only while the
                        // choice is still open.
                        if (mDecodeOutputBuffers == null) {
                            Log.e(TAG,"[DECODER] mDecodeCodec.getOutputBuffer NO available output buffer");
                            if (!mDecidedDecoder)
                            {
                                mCountDecoderTimeOut++;
                            }
                            break;
                        }
                        // The first real output buffer proves this path works and fixes the choice
                        // for good.
                        mDecidedDecoder = true;
                        mCountDecoderTimeOut = 0;

                        mDecodeCodec.getOutputFormat(outputBufIndex);
                        boolean doRender = (info.size != 0);
                        mDecodeCodec.releaseOutputBuffer(outputBufIndex, doRender);

                    }else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.i(TAG,"[DECODER]mDecodeCodec.getOutputBuffers MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                        break;

                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat oformat = mDecodeCodec.getOutputFormat();
                        int newWidth = oformat.getInteger(MediaFormat.KEY_WIDTH);
                        int newHeight = oformat.getInteger(MediaFormat.KEY_HEIGHT);

                        if (newWidth < newHeight) {
                            if (!(mDecoderOrientationPortrait)) {
                                mChangedOrientation = true;
                            }else {
                                mChangedOrientation = false;
                            }
                            getOrientationAndResolutionDecoder(newWidth,newHeight);
                            mDecoderOrientationPortrait = true;

                        } else {
                            if (mDecoderOrientationPortrait) {
                                mChangedOrientation = true;
                            }else {
                                mChangedOrientation = false;
                            }
                            getOrientationAndResolutionDecoder(newWidth,newHeight);
                            mDecoderOrientationPortrait = false;
                        }

                        // The first format change after construction is always reported as an
                        // orientation change.
                        if (mLastDecodeWidth == 0 || mLastDecodeHeight == 0) {
                            mChangedOrientation = true;
                        }

                        mLastDecodeHeight = newHeight;
                        mLastDecodeWidth = newWidth;

                        break;
                    } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        //Detect frequently timed out
                        mRetryDecoderCount++;
                        if (mRetryDecoderCount == DECODER_DEQUEUE_OUTPUT_BUFFER_RETRY)
                            break;
                    }
                }catch(Exception e) {
                    Log.e(TAG,"Decode Exception:"+e.getMessage());
                    break;

                }
            }
        }

        /**
         * Same aspect-ratio classification as the array path: 1.70 or more gives 0, 1.30 or more
         * gives 1, else 2.
         */
        private void getOrientationAndResolutionDecoder(int width, int height) {

            if (height != 0 && width != 0) {

                if (width > height) {

                    if ((float) width / height >= 1.70) {

                        mDecoderResolution = 0;
                    } else if ((float) width / height >= 1.30) { // 1024x768 = 133%

                        mDecoderResolution = 1;
                    } else {

                        mDecoderResolution = 2;
                    }

                } else {

                    if ((float) height / width >= 1.70) {

                        mDecoderResolution = 0;
                    } else if ((float) height / width >= 1.30) { // 1024x768 = 133%

                        mDecoderResolution = 1;
                    } else {

                        mDecoderResolution = 2;
                    }
                }

            } else {

                mDecoderResolution = 2;
            }
        }

    }

    /**
     * Implementations write encoded bytes into outData from index 0 and the byte count into
     * outsize[0]; outData must hold SPS, PPS and one full encoder output.
     */
    abstract class  Encoder {

        abstract public int encode(byte[] input, byte[] outData, int[] outsize,  long timeoutUsec);

    }

    /**
     * Implementations take one start-code-delimited access unit per call and render decoded frames
     * to the surface.
     */
    abstract class  Decoder {

        abstract public void decode(byte[] input);

    }

    /**
     * Array-based encode path for API levels below 21; every Throwable is caught and printed, so
     * this encode never throws.
     */
    private class encodeForAPILessThan21 extends Encoder
    {
        @Override
        public int encode(byte[] input, byte[] outData, int []outsize, long timeoutUsec) {

            // Each call starts with no parameter-set bytes skipped in the output.
            mNalCurrentPosition = 0;
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // isFirstEncode turns true on the first call after each codec start, so the buffer
            // arrays are fetched once per start.
            // After that only the output array is refreshed, on INFO_OUTPUT_BUFFERS_CHANGED.
            if (!isFirstEncode) {
                isFirstEncode = true;
                isStartedEncoder = true;

                mEncodeInputBuffers21 = mEncodeCodec.getInputBuffers();
                mEncodeOutputBuffers21 = mEncodeCodec.getOutputBuffers();
            }

            try {
                int inputBufIndex = mEncodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_ENCODER);
                if (inputBufIndex >= 0) {
                    // Buffer indexes from the codec index into the arrays fetched after the last
                    // start.
                    ByteBuffer inputBuffer = mEncodeInputBuffers21[inputBufIndex];
                    ((Buffer) inputBuffer).clear();
                    inputBuffer.put(input);
                    // timeoutUsec is used as the presentation time of the queued frame.
                    mEncodeCodec.queueInputBuffer(inputBufIndex, 0, input.length, timeoutUsec, 0);

                }else {
                    Log.v(TAG, "ENCODER GET INPUT INDEX TIMEOUT");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {

                do {
                    if (isStartedEncoder == false)
                        break;

                    int outputBufIndex = mEncodeCodec.dequeueOutputBuffer(info, TIMEOUT_OUTPUT_ENCODER);

                    // Buffers-changed and format-changed results loop for another dequeue; only a
                    // try-again or a real buffer ends the loop.
                    if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Subsequent data will conform to new format.
                        mEncodeOutputBuffers21 = mEncodeCodec.getOutputBuffers();
                        continue;

                    }else if(outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                        mEncodeCodec.getOutputFormat();
                        continue;

                    }else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        break;
                    }else
                    {
                        ByteBuffer outputBuffer = mEncodeOutputBuffers21[outputBufIndex];
                        ((Buffer) outputBuffer).position(info.offset);
                        ((Buffer) outputBuffer).limit(info.offset + info.size);

                        // Copied out before release, because the buffer goes back to the codec
                        // afterwards.
                        byte[] mEncodeOutput = new byte[info.size];
                        outputBuffer.get(mEncodeOutput);
                        ((Buffer) outputBuffer).position(info.offset);
                        mEncodeCodec.releaseOutputBuffer(outputBufIndex, false);

                        // Reset here so the prefix and frame copies below start at index 0 of
                        // outData.
                        outsize[0] = 0;

                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;      // out of while
                        }

                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                            // A config buffer that yields no parameter sets leaves encode waiting
                            // for a key frame, since decoders would need them.
                            int length = getSPSandPPSEncoder(mEncodeOutput);
                            if (length == 0)
                            {
                                //Missed to save SPS + PPS, it will cause Decorder abnormal.
                                isWaitForKeyFrameEncoder=true;
                            }
                            mNalCurrentPosition += length;//keep latest nal start position.

                            // A buffer holding only SPS and PPS produces nothing to send; the sets
                            // are saved for the next sync frame.
                            if (length == info.size)
                            {
                                Log.i(TAG, "[ENCODER] Save configuration information");

                                return ENCODE_RESULT_OK_SPS_PPS;
                            }

                        }

                        // Each sync frame gets the saved SPS and PPS in front. With a 15-byte SPS,
                        // an 8-byte PPS and a 5000-byte frame, outsize[0] ends at 5023.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {

                            //sps+pps+ IDR'
                            if (mPPSEncoderLength > 0) {
                                isWaitForKeyFrameEncoder = false;

                                //prepare sps+pps header for IDR frames.
                                System.arraycopy(mSPSEncoder, 0, outData, outsize[0], mSPSEncoderLength);
                                //to support multi-slice NAL, keep pointer for latest position.
                                outsize[0] += mSPSEncoderLength;
                                System.arraycopy(mPPSEncoder, 0, outData, outsize[0], mPPSEncoderLength);
                                //to support multi-slice NAL, keep pointer for latest position.
                                outsize[0] += mPPSEncoderLength;
                            }
                        }

                        // Non-key frames are dropped until the first sync frame with saved
                        // parameter sets, so the receiver never starts mid-stream.
                        if (isWaitForKeyFrameEncoder)
                            return ENCODE_RESULT_FAIL;

                        // Skips any parameter sets at the front of this buffer. A buffer of 5023
                        // bytes that began with 23 bytes of SPS/PPS copies its last 5000 bytes
                        // after the prefix, giving 5023 again.
                        System.arraycopy(mEncodeOutput, mNalCurrentPosition, outData, outsize[0] , info.size - mNalCurrentPosition);
                        //to support multi-slice NAL, keep pointer for latest position.
                        outsize[0] = outsize[0] + info.size - mNalCurrentPosition;

                        return ENCODE_RESULT_OK;
                    }

                } while (isStartedEncoder);

            } catch (Throwable t) {
                Log.e(TAG,"Java MediaCodec Encode Exception");
                t.printStackTrace();
            }

            // Returns 0, the same value as ENCODE_RESULT_OK. When no output buffer arrived,
            // outsize[0] is never written.
            return 0;

        }
    }



    /**
     * Index-based encode path for API 21 and above. Unlike the array path, exceptions are not
     * caught here and reach the caller of encode.
     */
    private class encodeForAPIGreaterThan21  extends  Encoder
    {
        @Override
        public int encode(byte[] input, byte[] outData, int []outsize, long timeoutUsec) {

            mNalCurrentPosition = 0;
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // When no input buffer is free, the frame is dropped but output is still drained.
            int inputBufIndex = mEncodeCodec.dequeueInputBuffer(TIMEOUT_INPUT_ENCODER);
            if (inputBufIndex >= 0) {
                mEncodeInputBuffers = mEncodeCodec.getInputBuffer(inputBufIndex);
                if (mEncodeInputBuffers == null) {
                    Log.e(TAG,"[ENCODER] mEncodeCodec.getInputBuffer NO available input buffer");
                    return ENCODE_RESULT_FAIL;
                }
                ((Buffer) mEncodeInputBuffers).clear();
                mEncodeInputBuffers.put(input);
                ((Buffer) mEncodeInputBuffers).clear();
                mEncodeCodec.queueInputBuffer(inputBufIndex, 0, input.length, timeoutUsec, 0);

            }else {
                Log.e(TAG, "ENCODER GET INPUT INDEX TIMEOUT");
            }

            // Reset per call, so the two-timeout limit applies to each encode separately.
            mRetryEncoderCount = 0;
            while (true) {

                int outputBufIndex = mEncodeCodec.dequeueOutputBuffer(info, TIMEOUT_OUTPUT_ENCODER);
                if (outputBufIndex >= 0) {

                    mEncodeOutputBuffers = mEncodeCodec.getOutputBuffer(outputBufIndex);
                    if (mEncodeOutputBuffers == null) {
                        Log.e(TAG,"[ENCODER] mEncodeCodec.getOutputBuffer NO available output buffer");
                        return ENCODE_RESULT_FAIL;
                    }
                    mEncodeCodec.getOutputFormat(outputBufIndex);

                    byte[] mEncodeOutput = new byte[info.size];
                    ((Buffer) mEncodeOutputBuffers).position(info.offset);
                    ((Buffer) mEncodeOutputBuffers).limit(info.offset + info.size);

                    mEncodeOutputBuffers.get(mEncodeOutput);
                    mEncodeCodec.releaseOutputBuffer(outputBufIndex, false);
                    // Reset here so the prefix and frame copies below start at index 0 of outData.
                    outsize[0] = 0;

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;      // out of while
                    }

                    // Same parameter-set handling as the array path: a config-only buffer is saved
                    // and reported as ENCODE_RESULT_OK_SPS_PPS.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                        int length = getSPSandPPSEncoder(mEncodeOutput);
                        if (length == 0)
                        {
                            //Missed to save SPS + PPS, it will cause Decorder abnormal.
                            isWaitForKeyFrameEncoder=true;
                        }
                        mNalCurrentPosition += length;//keep latest nal start position.

                        if (length == info.size)
                        {
                            Log.i(TAG, "[ENCODER] Save configuration information");
                            return ENCODE_RESULT_OK_SPS_PPS;
                        }

                    }

                    // Sync frames get the saved SPS and PPS prepended, as on the array path.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {

                        //sps+pps+ IDR'
                        if (mPPSEncoderLength > 0) {
                            isWaitForKeyFrameEncoder = false;

                            //prepare sps+pps header for IDR frames.
                            System.arraycopy(mSPSEncoder, 0, outData, outsize[0], mSPSEncoderLength);
                            //to support multi-slice NAL, keep pointer for latest position.
                            outsize[0] += mSPSEncoderLength;
                            System.arraycopy(mPPSEncoder, 0, outData, outsize[0], mPPSEncoderLength);
                            //to support multi-slice NAL, keep pointer for latest position.
                            outsize[0] += mPPSEncoderLength;
                        }
                    }

                    // Frames before the first sync frame with saved parameter sets are reported as
                    // failures.
                    if (isWaitForKeyFrameEncoder)
                        return ENCODE_RESULT_FAIL;

                    System.arraycopy(mEncodeOutput, mNalCurrentPosition, outData, outsize[0] , info.size - mNalCurrentPosition);
                    //to support multi-slice NAL, keep pointer for latest position.
                    outsize[0] = outsize[0] + info.size - mNalCurrentPosition;

                    return ENCODE_RESULT_OK;

                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    mEncodeOutputBuffers = mEncodeCodec.getOutputBuffer(outputBufIndex);
                    Log.i(TAG,"[ENCODER]mEncodeCodec.getOutputBuffers MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");

                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mEncodeCodec.getOutputFormat();
                    Log.i(TAG,"[ENCODER]mEncodeCodec.getOutputFormat MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");

                } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                    //Detect frequently timed out
                    Log.e(TAG, "Encoder dequeue buffer timed out");

                    mRetryEncoderCount++;
                    // Two consecutive try-agains of 33333 µs each, about 66.7 ms, make the call
                    // fail.
                    if (mRetryEncoderCount == ENCODER_DEQUEUE_OUTPUT_BUFFER_RETRY) {
                        return ENCODE_RESULT_FAIL;
                    }
                }

            }
            // Reached only through end of stream; returns 0, equal to ENCODE_RESULT_OK, with
            // outsize[0] set to 0.
            return 0;

        }
    }


}
