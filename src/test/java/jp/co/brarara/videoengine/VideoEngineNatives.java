// Stand-in for the video engine's native libraries (sfvideoengineemb, openh264), which cannot be had:
// the natives of SFVideoEngine, written from its Java layer. Robolectric instruments the package and
// would make every native return 0/null; this shadow keeps the stream the Java layer drives instead:
// its idle / set up / running state and what is set on it, for the calls the app makes.
package jp.co.brarara.videoengine;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric keeps one shadow instance per SFVideoEngine object, so each engine object has its
 * own copy of these fields. Only one stream exists at a time: mStreamId is 0 when there is none.
 * The stream is idle, set up or running according to mSetuped and mRunning, which are never both
 * true.
 */
@Implements(SFVideoEngine.class)
public class VideoEngineNatives {

    /**
     * Most calls return INVALID_PARAM for an unknown stream or a bad argument. They return
     * INVALID_STATE when the stream is in the wrong state, or when a second stream or
     * initialization is refused.
     */
    private static final int SUCCESSFUL = 0;
    private static final int INVALID_PARAM = -3;
    private static final int INVALID_STATE = -4;

    /** Codecs by the index setupCodec takes; the Java hardware codec is known here as "NULL". */
    private static final List<String> CODECS = Arrays.asList("MP4V", "H264", "OpenH264", "", "NULL");

    private boolean mInitialized;
    /**
     * Starts at 1 and is never reset, not even by SFVECleanup, so ids run 1, 2, 3 onward and a
     * deleted stream's id is not handed out again.
     */
    private int mNextStreamId = 1;
    private int mStreamId;
    private boolean mSetuped;
    private boolean mRunning;
    /**
     * 640 by 480 until set; these and the other settings below survive SFVEDeleteStream and
     * SFVECleanup, so a new stream starts with the previous one's values.
     */
    private int mWidth = 640;
    private int mHeight = 480;
    /**
     * -1 means no codec has been chosen yet: SFVEGetCurrentCodec refuses until SFVESetupCodec
     * succeeds.
     */
    private int mCodec = -1;
    private int mBitrate;
    private int mFramerate;
    private int mProfileLevel;
    private int mBandwidth;
    private int mDirection;
    private int mCryptoType;
    private String mDecryptKey;
    private String mConfiguration = "";
    private byte mLocalPayloadType;
    private byte mRemotePayloadType;
    private byte mRtpDscp;
    private byte mRtcpDscp;
    private String mLocalAddress;
    private int mLocalPort;
    private String mRemoteAddress;
    private int mRemotePort;
    private int mPaused;

    private boolean isStream(int streamId) {
        // True only for the one live stream after initialization. For example, create returns 1,
        // then delete, then create returns 2: calls with 1 now fail, and 0 always fails.
        return mInitialized && streamId == mStreamId && streamId != 0;
    }

    private static int put(int[] out, int value) {
        // Writes the value into the one-element out array the caller passes and returns
        // SUCCESSFUL, so getters can return its result directly.
        out[0] = value;
        return SUCCESSFUL;
    }

    @Implementation
    protected String SFVEGetVersion() {
        return "stand-in";
    }

    @Implementation
    protected int SFVEInitialize() {
        // A second initialization without SFVECleanup in between is refused.
        if (mInitialized) {
            return INVALID_STATE;
        }
        mInitialized = true;
        return SUCCESSFUL;
    }

    @Implementation
    protected void SFVECleanup() {
        // Also drops the live stream, so its id becomes invalid, and the next SFVECreateStream
        // needs SFVEInitialize first.
        mInitialized = false;
        mStreamId = 0;
        mSetuped = false;
        mRunning = false;
    }

    @Implementation
    protected int SFVECreateStream(int[] puStreamId) {
        // A second stream before SFVEDeleteStream, or any stream before SFVEInitialize, gives
        // INVALID_STATE.
        if (!mInitialized || mStreamId != 0) {
            return INVALID_STATE;
        }
        mStreamId = mNextStreamId++;
        return put(puStreamId, mStreamId);
    }

    @Implementation
    protected void SFVEDeleteStream(int uStreamId) {
        // An unknown id is ignored and gives no result, so deleting twice does nothing the second
        // time.
        if (isStream(uStreamId)) {
            mStreamId = 0;
            mSetuped = false;
            mRunning = false;
        }
    }

    @Implementation
    protected boolean SFVEIsIdle(int uStreamId) {
        // An unknown id reads false from all three state queries, so it counts as neither idle,
        // set up nor running.
        return isStream(uStreamId) && !mSetuped && !mRunning;
    }

    @Implementation
    protected boolean SFVEIsSetuped(int uStreamId) {
        return isStream(uStreamId) && mSetuped;
    }

    @Implementation
    protected boolean SFVEIsRunning(int uStreamId) {
        return isStream(uStreamId) && mRunning;
    }

    @Implementation
    protected int SFVESetWidth(int uStreamId, int uWidth) {
        // Width must be positive; an unknown stream and a zero or negative width both give
        // INVALID_PARAM and keep the old value.
        if (!isStream(uStreamId) || uWidth <= 0) {
            return INVALID_PARAM;
        }
        mWidth = uWidth;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetWidth(int uStreamId, int[] puWidth) {
        return isStream(uStreamId) ? put(puWidth, mWidth) : INVALID_PARAM;
    }

    @Implementation
    protected int SFVESetHeight(int uStreamId, int uHeight) {
        if (!isStream(uStreamId) || uHeight <= 0) {
            return INVALID_PARAM;
        }
        mHeight = uHeight;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetHeight(int uStreamId, int[] puHeight) {
        return isStream(uStreamId) ? put(puHeight, mHeight) : INVALID_PARAM;
    }

    @Implementation
    protected int SFVEGetCodecCount() {
        return CODECS.size();
    }

    @Implementation
    protected int SFVEGetCodecName(int nCodecIndex, String[] ppcszCodecName) {
        // Bounds are checked first, then the empty entry: index 3 gives INVALID_PARAM, index 4
        // gives "NULL", and index 5 gives INVALID_PARAM.
        if (nCodecIndex < 0 || nCodecIndex >= CODECS.size() || CODECS.get(nCodecIndex).isEmpty()) {
            return INVALID_PARAM;
        }
        ppcszCodecName[0] = CODECS.get(nCodecIndex);
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEFindCodec(String pcszCodecName) {
        // indexOf gives -1 for a name not in the list, so an unknown name returns -1 while a null
        // or empty name returns INVALID_PARAM (-3); "H264" returns 1.
        return pcszCodecName == null || pcszCodecName.isEmpty() ? INVALID_PARAM : CODECS.indexOf(pcszCodecName);
    }

    @Implementation
    protected int SFVESetupCodec(int uStreamId, int nCodecIndex) {
        // Same index rules as SFVEGetCodecName; no stream state is checked, so the codec can be
        // changed on a set-up or running stream.
        if (!isStream(uStreamId) || nCodecIndex < 0 || nCodecIndex >= CODECS.size() || CODECS.get(nCodecIndex).isEmpty()) {
            return INVALID_PARAM;
        }
        mCodec = nCodecIndex;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetCurrentCodec(int uStreamId, int[] pnCodecIndex) {
        // INVALID_STATE covers both an unknown stream and a stream with no codec set.
        return isStream(uStreamId) && mCodec >= 0 ? put(pnCodecIndex, mCodec) : INVALID_STATE;
    }

    @Implementation
    protected int SFVESetBitrate(int uStreamId, int uBitrate) {
        // Bitrate takes any value, zero or negative included, unlike width, height and framerate.
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mBitrate = uBitrate;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetBitrate(int uStreamId, int[] puBitrate) {
        return isStream(uStreamId) ? put(puBitrate, mBitrate) : INVALID_PARAM;
    }

    @Implementation
    protected int SFVESetProfileLevel(int uStreamId, int uProfileLevelId) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mProfileLevel = uProfileLevelId;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetProfileLevel(int uStreamId, int[] puProfileLevelId) {
        return isStream(uStreamId) ? put(puProfileLevelId, mProfileLevel) : INVALID_PARAM;
    }

    @Implementation
    protected int SFVESetConfiguration(int uStreamId, String cpConfiguration) {
        // A null configuration is refused, so SFVEGetConfiguration never hands back null.
        if (!isStream(uStreamId) || cpConfiguration == null) {
            return INVALID_PARAM;
        }
        mConfiguration = cpConfiguration;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetConfiguration(int uStreamId, String[] pConfigurationBuf) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        pConfigurationBuf[0] = mConfiguration;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVESetFramerate(int uStreamId, int uFramerate) {
        if (!isStream(uStreamId) || uFramerate <= 0) {
            return INVALID_PARAM;
        }
        mFramerate = uFramerate;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetFramerate(int uStreamId, int[] puFramerate) {
        return isStream(uStreamId) ? put(puFramerate, mFramerate) : INVALID_PARAM;
    }

    @Implementation
    protected int SFVESetBandwidth(int uStreamId, int uBandwidth) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mBandwidth = uBandwidth;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetBandwidth(int uStreamId, int[] puBandwidth) {
        return isStream(uStreamId) ? put(puBandwidth, mBandwidth) : INVALID_PARAM;
    }

    @Implementation
    protected int SFVESetStreamDirection(int uStreamId, int eStreamDirection) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mDirection = eStreamDirection;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetStreamDirection(int uStreamId) {
        // The direction itself is the return value here rather than being written to an out array;
        // an unknown stream returns INVALID_PARAM instead.
        return isStream(uStreamId) ? mDirection : INVALID_PARAM;
    }

    @Implementation
    protected int SFVESetCryptoType(int uStreamId, int uCrytoType) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mCryptoType = uCrytoType;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetCryptoType(int uStreamId, int[] puCrytoType) {
        return isStream(uStreamId) ? put(puCrytoType, mCryptoType) : INVALID_PARAM;
    }

    @Implementation
    protected int SFVESetDecryptKey(int uStreamId, String cDecryptKey) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        // Any key is kept, null included; SFVEGetDecryptKey returns null until one is set.
        mDecryptKey = cDecryptKey;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetDecryptKey(int uStreamId, String[] pcDecryptKey) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        pcDecryptKey[0] = mDecryptKey;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVESetLocalPayloadType(int uStreamId, byte ubLocalPayloadType) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mLocalPayloadType = ubLocalPayloadType;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetLocalPayloadType(int uStreamId, byte[] pubLocalPayloadType) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        pubLocalPayloadType[0] = mLocalPayloadType;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVESetRemotePayloadType(int uStreamId, byte ubRemotePayloadType) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mRemotePayloadType = ubRemotePayloadType;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetRemotePayloadType(int uStreamId, byte[] pubRemotePayloadType) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        pubRemotePayloadType[0] = mRemotePayloadType;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVESetRtpDscp(int uStreamId, byte uRtpDscp) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mRtpDscp = uRtpDscp;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetRtpDscp(int uStreamId, byte[] puRtpDscp) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        puRtpDscp[0] = mRtpDscp;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVESetRtcpDscp(int uStreamId, byte uRtcpDscp) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mRtcpDscp = uRtcpDscp;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEGetRtcpDscp(int uStreamId, byte[] puRtcpDscp) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        puRtcpDscp[0] = mRtcpDscp;
        return SUCCESSFUL;
    }

    /** RTP over the local address and port; packets go out once the stream starts. */
    @Implementation
    protected int SFVESetupStream(int uStreamId, int eProtocol, String pszLocalAddress, int usRtpPort, byte ubPayloadType,
            int uPacketizationMode) {
        // Argument checks run before the state check, so a port of 0 or above 65535 gives
        // INVALID_PARAM even on a running stream.
        if (!isStream(uStreamId) || pszLocalAddress == null || usRtpPort <= 0 || usRtpPort > 65535) {
            return INVALID_PARAM;
        }
        // Setup works only from idle: a second setup, or a setup while running, gives
        // INVALID_STATE until SFVEStopStream.
        if (mSetuped || mRunning) {
            return INVALID_STATE;
        }
        mLocalAddress = pszLocalAddress;
        mLocalPort = usRtpPort;
        // The payload type given here replaces any earlier SFVESetLocalPayloadType value.
        mLocalPayloadType = ubPayloadType;
        mSetuped = true;
        return SUCCESSFUL;
    }

    @Implementation
    protected int SFVEStartStream(int uStreamId, String pszRemoteAddress, int usRtpPort, int usRtcpPort, byte ubPayloadType) {
        // The RTCP port is neither checked nor kept; only the RTP port must lie in 1 to 65535.
        if (!isStream(uStreamId) || pszRemoteAddress == null || usRtpPort <= 0 || usRtpPort > 65535) {
            return INVALID_PARAM;
        }
        if (!mSetuped) {
            return INVALID_STATE;
        }
        mRemoteAddress = pszRemoteAddress;
        mRemotePort = usRtpPort;
        // Likewise replaces any earlier SFVESetRemotePayloadType value.
        mRemotePayloadType = ubPayloadType;
        // Set up and not yet running, or running: the engine reads the two states apart.
        mSetuped = false;
        mRunning = true;
        return SUCCESSFUL;
    }

    @Implementation
    protected void SFVEStopStream(int uStreamId) {
        // Returns a set-up or running stream to idle; the addresses stay stored, though the
        // address getters refuse while idle.
        if (isStream(uStreamId)) {
            mSetuped = false;
            mRunning = false;
        }
    }

    /** One encoded frame: sent while the stream runs. */
    @Implementation
    protected int SFVEWriteFrame(int uStreamId, byte[] data, int length, int timeStamp, int adjustDegrees) {
        // A length of 0 is allowed, but it must not exceed the array, and nothing from the frame
        // or the other arguments is kept.
        if (!isStream(uStreamId) || data == null || length < 0 || length > data.length) {
            return INVALID_PARAM;
        }
        // A stream that is set up but not started gets INVALID_STATE.
        return mRunning ? SUCCESSFUL : INVALID_STATE;
    }

    @Implementation
    protected int SFVEGetLocalAddress(int uStreamId, String[] pszAddressBuf, int[] pusRtpPort) {
        // The local address exists from setup on, so it can be read while set up or running; the
        // remote address below can be read only while running.
        if (!isStream(uStreamId) || (!mSetuped && !mRunning)) {
            return INVALID_STATE;
        }
        pszAddressBuf[0] = mLocalAddress;
        return put(pusRtpPort, mLocalPort);
    }

    @Implementation
    protected int SFVEGetRemoteAddress(int uStreamId, String[] pszAddressBuf, int[] pusRtpPort) {
        if (!isStream(uStreamId) || !mRunning) {
            return INVALID_STATE;
        }
        pszAddressBuf[0] = mRemoteAddress;
        return put(pusRtpPort, mRemotePort);
    }

    @Implementation
    protected int SFVEPauseSendingNetworkStream(int uStreamId, int pause) {
        if (!isStream(uStreamId)) {
            return INVALID_PARAM;
        }
        mPaused = pause;
        return SUCCESSFUL;
    }
}
