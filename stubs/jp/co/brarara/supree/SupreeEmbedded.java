// Stand-in for jp.co.brarara.supree.SupreeEmbedded, the native SIP user-agent SDK, which cannot be
// had. A plain-Java SIP stack together with the SIP server and the far party behind it, written from
// its callers (callcontroller Supree, Capabilities, CallControllerStub). It keeps what is set on it,
// registers, calls, holds, changes media and transfers on its own state, and reports through the
// SupreeCallbackListener on one SDK thread, as the native library does. Its server takes a REGISTER
// only with the X-Hash header that the licence's authentication gives. The far-party entry points
// ringIncomingCall, farPartyHangUp, farPartyHold and farPartyChangeMedia let a run or a test have the
// far party act; nothing in the app calls them.
package jp.co.brarara.supree;

import android.content.Context;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SupreeEmbedded {

    /** SDK result codes (0 = success). */
    private static final int SUCCESSFUL = 0;
    private static final int INVALID_PARAM = -3;
    private static final int NOT_INITIALIZED = -4;
    private static final int INVALID_SERVICESTATE = -5;
    private static final int INVALID_SESSIONSTATE = -6;
    private static final int INVALID_CHANGEMEDIASTATE = -7;
    private static final int NOT_SET_LOCAL_ID = -101;
    private static final int INVALID_LOCAL_PORT = -103;
    private static final int NOT_SET_SIP_SERVER_ADDRESS = -104;
    private static final int INVALID_SIP_SERVER_PORT = -105;
    private static final int NETWORK_IF_NOT_FOUND = -106;
    private static final int UNSUPPORTED_ADDRESSFAMILY = -107;
    private static final int UNSUPPORTED_SIPURISCHEME = -108;
    private static final int INVALID_SIP_REGISTER_EXPIRE_TIME = -109;
    private static final int INVALID_SIP_MIN_SESSION_EXPIRE_TIME = -110;
    private static final int INVALID_TLS_PARAM = -112;
    private static final int REGISTER_TIMEOUT = -202;
    private static final int REGISTER_FAILED = -203;
    private static final int INVALID_REMOTE_ID = -205;
    private static final int BUSY = -206;
    private static final int NOT_ACCEPTABLE = -208;
    private static final int INVALID_AUDIO_ENCODING_LIST = -302;
    private static final int INVALID_AUDIO_ENCODING_INFO = -303;
    private static final int INVALID_AUDIO_CRYPTO_LIST = -304;
    private static final int INVALID_VIDEO_ENCODING_LIST = -305;
    private static final int INVALID_USER_CRYPTO_NAME = -308;
    private static final int MEDIA_CALLBACK_FAILED = -323;
    private static final int INCOMPATIBLE_CRYPTO_TYPE = -404;
    private static final int MEDIA_TYPE_NOT_AVAILABLE = -405;
    private static final int INCOMPATIBLE_MEDIA_FORMAT = -406;

    /** Service states. */
    private static final int SERVICE_INIT = 0;
    private static final int SERVICE_STARTING = 1;
    private static final int SERVICE_IDLE = 2;
    private static final int SERVICE_INACTIVE = 3;
    private static final int SERVICE_STOPPING = 4;

    /** Session states. */
    private static final int SESSION_IDLE = 0;
    private static final int SESSION_OUTGOING = 1;
    private static final int SESSION_OUTGOING_RINGING = 2;
    private static final int SESSION_INCOMING = 3;
    private static final int SESSION_CONNECTED = 4;
    private static final int SESSION_DISCONNECTING = 5;
    private static final int SESSION_TRANSFERING = 6;

    /** Media-change states. */
    private static final int CHANGEMEDIA_IDLE = 0;
    private static final int CHANGEMEDIA_REQUESTING = 1;
    private static final int CHANGEMEDIA_ACCEPTING = 2;

    /** Media of EncodingInfo.mediaType and of the media callbacks. */
    private static final int AUDIO = 1;
    private static final int VIDEO = 2;

    /** Connect / disconnect direction. */
    private static final int LOCAL = 0;
    private static final int REMOTE = 1;

    /** One SIP transaction over the stand-in network, the far party's ringing time, and how long
     *  a REGISTER to an unspecified address waits for an answer that never comes. */
    private static final long SIGNALLING_MS = 30;
    private static final long RING_MS = 500;
    private static final long REGISTER_TIMEOUT_MS = 2000;

    /** Codecs the far party's phone can use; it answers with the first of ours it knows. */
    private static final List<String> FAR_PARTY_CODECS = Arrays.asList("G722", "G729", "PCMU", "PCMA", "H264");
    /** RFC 4733 telephone-event payload type both sides offer for out-of-band DTMF. */
    private static final int TELEPHONE_EVENT_PT = 101;
    /** First dynamic RTP payload type. */
    private static final int FIRST_DYNAMIC_PT = 96;

    private static final String[] SERVICE_STATE_NAMES = { "INIT", "STARTING", "IDLE", "INACTIVE", "STOPPING" };
    private static final String[] SESSION_STATE_NAMES = { "IDLE", "OUTGOING", "OUTGOING_RINGING", "INCOMING",
            "CONNECTED", "DISCONNECTING", "TRANSFERING" };
    private static final String[] SERVICE_TYPE_NAMES = { "UDP", "TCP", "TLS", "TCP_TLS" };
    private static final String[] CERT_FORMAT_NAMES = { "NO_CHECK", "SYSTEM", "PEM", "ASN1", "PKCS7_ASN1",
            "PKCS7_PEM", "PKCS12" };
    private static final String[] MEDIA_TRANSPORT_NAMES = { "RTP", "SRTP" };
    private static final String[] MEDIA_CRYPTO_NAMES = { "AES_CM_128_HMAC_SHA1_32", "AES_CM_128_HMAC_SHA1_80",
            "AES_CM_128_NULL_AUTH" };
    private static final String[] MEDIA_DIRECTION_NAMES = { "SENDRECV", "SENDONLY", "RECVONLY", "INACTIVE" };
    private static final String[] DTMF_TYPE_NAMES = { "INBAND", "OUTBAND" };
    private static final Object[][] RESULT_NAMES = {
            { 0, "SUCCESSFUL" }, { -1, "PROGRAM_ERROR" }, { -2, "SYSTEM_ERROR" }, { -3, "INVALID_PARAM" },
            { -4, "NOT_INITIALIZED" }, { -5, "INVALID_SERVICESTATE" }, { -6, "INVALID_SESSIONSTATE" },
            { -7, "INVALID_CHANGEMEDIASTATE" }, { -8, "INSUFFICIENT_RESOURCE" },
            { -101, "NOT_SET_LOCAL_ID" }, { -102, "INVALID_LOCAL_ID" }, { -103, "INVALID_LOCAL_PORT" },
            { -104, "NOT_SET_SIP_SERVER_ADDRESS" }, { -105, "INVALID_SIP_SERVER_PORT" },
            { -106, "NETWORK_IF_NOT_FOUND" }, { -107, "UNSUPPORTED_ADDRESSFAMILY" },
            { -108, "UNSUPPORTED_SIPURISCHEME" }, { -109, "INVALID_SIP_REGISTER_EXPIRE_TIME" },
            { -110, "INVALID_SIP_MIN_SESSION_EXPIRE_TIME" }, { -111, "INVALID_SIP_SESSION_EXPIRE_TIME" },
            { -112, "INVALID_TLS_PARAM" }, { -113, "HGW_NOT_FOUND" }, { -114, "HGW_TEL_NUM_WAS_ALREADY_USING" },
            { -115, "NETWORK_LINKDOWN" }, { -201, "SIP_PORT_IN_USE" }, { -202, "REGISTER_TIMEOUT" },
            { -203, "REGISTER_FAILED" }, { -204, "SIP_AUTH_FAILED" }, { -205, "INVALID_REMOTE_ID" },
            { -206, "BUSY" }, { -207, "NO_ANSWER" }, { -208, "NOT_ACCEPTABLE" }, { -209, "BAD_REQUEST" },
            { -210, "FORBIDDEN" }, { -211, "SERVICE_CONGESTION" }, { -212, "RESTRICTED" },
            { -301, "NOT_IN_CAPABILITIES" }, { -302, "INVALID_AUDIO_ENCODING_LIST" },
            { -303, "INVALID_AUDIO_ENCODING_INFO" }, { -304, "INVALID_AUDIO_CRYPTO_LIST" },
            { -305, "INVALID_VIDEO_ENCODING_LIST" }, { -306, "INVALID_VIDEO_ENCODING_INFO" },
            { -307, "INVALID_VIDEO_CRYPTO_LIST" }, { -308, "INVALID_USER_CRYPTO_NAME" },
            { -309, "DUPLICATED_PAYLOAD_TYPE" }, { -310, "NO_AVAILABLE_DYNAMIC_PAYLOAD_TYPE" },
            { -323, "MEDIA_CALLBACK_FAILED" }, { -401, "INCOMPATIBLE_NETWORK_PROTOCOL" },
            { -402, "INCOMPATIBLE_NETWORK_ADDRESS_FORMATS" }, { -403, "INCOMPATIBLE_TRANSPORT_PROTOCOL" },
            { -404, "INCOMPATIBLE_CRYPTO_TYPE" }, { -405, "MEDIA_TYPE_NOT_AVAILABLE" },
            { -406, "INCOMPATIBLE_MEDIA_FORMAT" }, { -407, "INSUFFICIENT_BANDWIDTH" },
            { -501, "APPLICATION_MEDIA_PORT_IN_USE" }, { -502, "APPLICATION_MEDIA_DISCONNECTED" },
            { -503, "APPLICATION_MEDIA_ABORTED" } };

    private static final SupreeEmbedded theInstance = new SupreeEmbedded();

    /** The SDK thread: every callback is made on it, in order. */
    private final ScheduledExecutorService mThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SupreeEmbedded");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom mRandom = new SecureRandom();

    private Context mContext;
    private boolean mInitialized;
    private SupreeCallbackListener mCallback;
    private int mLogLevel;
    private int mLogMode;
    /** Raised by cleanup, so work queued before it is dropped. */
    private int mEpoch;
    private int mNextServiceId = 1;
    private int mNextSessionId = 0;
    private long mNextCryptoContext = 1;
    private int mNextLocalRtpPort = 0;
    private int mNextRemoteRtpPort = 0;
    private final Map<Integer, Service> mServices = new HashMap<>();
    private final Map<Integer, Session> mSessions = new HashMap<>();
    private final Map<Long, CryptoContext> mCryptoContexts = new HashMap<>();

    private SupreeEmbedded() {
    }

    public static SupreeEmbedded getInstance() {
        return theInstance;
    }

    // ---------------------------------------------------------------- nested types

    /** Events of the SDK, made on the SDK thread (never while the SDK object is locked). */
    public interface SupreeCallbackListener {
        /** Service state now 0 INIT, 1 STARTING, 2 IDLE (registered), 3 INACTIVE or 4 STOPPING. */
        void onServiceStateChanged(int serviceId, int state, int reason);

        /** Session state now 0 IDLE .. 6 TRANSFERING; reason is an SDK code. */
        void onSessionStateChanged(int sessionId, int state, int reason);

        /** The far party describes its video; the receiver may edit it; false drops the video. */
        boolean onOfferedMedia(int sessionId, EncodingInfo offered);

        /** Media 1 audio / 2 video is about to be negotiated; localPort[0] holds the proposed local
         *  RTP port and may be replaced. false refuses the call. */
        boolean onPrepareMedia(int sessionId, int mediaType, EncodingInfo[] supported, int[] localPort);

        /** Negotiated media starts; the crypto infos are null for RTP. false ends the call. */
        boolean onStartMedia(int sessionId, int mediaType, EncodingInfo negotiated, String remoteAddress,
                int remotePort, int direction, MediaCryptoInfo local, MediaCryptoInfo remote);

        void onStopMedia(int sessionId, int mediaType);

        /** SRTP: answer through setMediaCryptoInfo(cryptoContext, ...) before returning true. */
        boolean onSetupMediaCrypto(int sessionId, EncodingInfo[] supported, long cryptoContext, String remoteKey);

        void onClearMediaCrypto(int sessionId, String cryptoName);

        /** Answer to optionsService; headerValues[i] belongs to headerNames[i] (null when absent). */
        void onOptionsResponse(int serviceId, int result, String[] headerNames, String[] headerValues);

        /** Media-change state now 0 IDLE, 1 REQUESTING or 2 ACCEPTING; reason is an SDK code. */
        void onChangeMediaStateChanged(int sessionId, int changeMediaState, int reason);
    }

    public static class EncodingInfo {
        public int mediaType;
        public String encodingName;
        public int defaultPayloadType;
        public int clockRate;
        public int bandwidth;
        public String encodingParam;
        public String formatParam;
        public int ptime;
        public int frameRate;

        public EncodingInfo(int mediaType, String encodingName, int defaultPayloadType, int clockRate, int bandwidth,
                String encodingParam, String formatParam, int ptime, int frameRate) {
            this.mediaType = mediaType;
            this.encodingName = encodingName;
            this.defaultPayloadType = defaultPayloadType;
            this.clockRate = clockRate;
            this.bandwidth = bandwidth;
            this.encodingParam = encodingParam;
            this.formatParam = formatParam;
            this.ptime = ptime;
            this.frameRate = frameRate;
        }
    }

    public static class MediaCryptoInfo {
        public int cryptoSuite;
        public String userCryptoName;
        public String keyMethod;
        public String keyInfo;
        public String sessionParams;

        public MediaCryptoInfo(int cryptoSuite, String userCryptoName, String keyMethod, String keyInfo,
                String sessionParams) {
            this.cryptoSuite = cryptoSuite;
            this.userCryptoName = userCryptoName;
            this.keyMethod = keyMethod;
            this.keyInfo = keyInfo;
            this.sessionParams = sessionParams;
        }
    }

    public static class AudioEncodingSet {
        public int mediaTransport;
        public EncodingInfo[] audioEncodings;
        public MediaCryptoInfo[] audioCryptos;

        public AudioEncodingSet(int mediaTransport, EncodingInfo[] audioEncodings, MediaCryptoInfo[] audioCryptos) {
            this.mediaTransport = mediaTransport;
            this.audioEncodings = audioEncodings;
            this.audioCryptos = audioCryptos;
        }
    }

    /** Video-only sets: the app passes none (null), so the type has no members. */
    public static class VideoEncodingSet {
    }

    public static class AudioVideoEncodingSet {
        public int audioTransport;
        public EncodingInfo[] audioEncodings;
        public MediaCryptoInfo[] audioCryptos;
        public int videoTransport;
        public EncodingInfo[] videoEncodings;
        public MediaCryptoInfo[] videoCryptos;

        public AudioVideoEncodingSet(int audioTransport, EncodingInfo[] audioEncodings, MediaCryptoInfo[] audioCryptos,
                int videoTransport, EncodingInfo[] videoEncodings, MediaCryptoInfo[] videoCryptos) {
            this.audioTransport = audioTransport;
            this.audioEncodings = audioEncodings;
            this.audioCryptos = audioCryptos;
            this.videoTransport = videoTransport;
            this.videoEncodings = videoEncodings;
            this.videoCryptos = videoCryptos;
        }
    }

    public static class MediaCapabilities {
        public AudioEncodingSet[] audioEncodingSets;
        public VideoEncodingSet[] videoEncodingSets;
        public AudioVideoEncodingSet[] audioVideoEncodingSets;

        public MediaCapabilities(AudioEncodingSet[] audioEncodingSets, VideoEncodingSet[] videoEncodingSets,
                AudioVideoEncodingSet[] audioVideoEncodingSets) {
            this.audioEncodingSets = audioEncodingSets;
            this.videoEncodingSets = videoEncodingSets;
            this.audioVideoEncodingSets = audioVideoEncodingSets;
        }
    }

    private static final class Service {
        final int id;
        final int type;
        int state = SERVICE_INIT;
        /** Raised by every start and stop, so a late REGISTER answer is dropped. */
        int registration;
        String serverAddress = "";
        int serverPort;
        String domain = "";
        String localId = "";
        String contactUserPart = "";
        String localAddress = "";
        int localPort = 5060;
        String userId = "";
        String password = "";
        int uriScheme;
        int tlsCaCertFormat;
        byte[] tlsCaCert;
        String tlsCaCertPassword = "";
        int addressFamily = 1;
        int registerExpireTimer = 3600;
        int unregisterAtStart = 1;
        int unregisterAtStop = 1;
        int minSessionTimer = 90;
        int viaRPort;
        int reInvite;
        int dtmfCapability = 1;
        String[] headerNames = new String[0];
        String[] headerFields = new String[0];
        MediaCapabilities capabilities;
        /** Identities the server gives the registered user (P-Associated-URI). */
        final List<String> externalIds = new ArrayList<>();
        String remoteDisplayName = "";
        /** date time, user, host, display name of calls refused as busy. */
        final List<String[]> missedCalls = new ArrayList<>();

        Service(int id, int type) {
            this.id = id;
            this.type = type;
            this.serverPort = (type == 2 || type == 3) ? 5061 : 5060;
        }
    }

    private static final class Session {
        final int id;
        final Service service;
        int state = SESSION_IDLE;
        /** Raised by every new call on the session, so work of an earlier call is dropped. */
        int call;
        String remoteId = "";
        int setupMediaTypes = -1;
        int currentMediaTypes = -1;
        /** What the far party's phone can do in this call. */
        int farMediaTypes;
        int setupDirection = -1;
        int localDirection;
        boolean heldByFarParty;
        int changeMediaState = CHANGEMEDIA_IDLE;
        int requestedMediaTypes;
        int dtmfType = -1;
        int dtmfLocalPt = -1;
        int dtmfRemotePt = -1;
        boolean lastConnected;
        int connectDirection = LOCAL;
        int disconnectDirection = LOCAL;
        int applicationMediaUserPort;
        /** Index 1 audio, 2 video. */
        final boolean[] prepared = new boolean[3];
        final int[] localPorts = new int[3];
        final List<Long> cryptoContexts = new ArrayList<>();

        Session(int id, Service service) {
            this.id = id;
            this.service = service;
        }

        int currentDirection() {
            if (!heldByFarParty)
                return localDirection;
            return localDirection == 0 ? 2 : 3;
        }
    }

    private static final class CryptoContext {
        final int sessionId;
        final int suite;
        String localKey;

        CryptoContext(int sessionId, int suite) {
            this.sessionId = sessionId;
            this.suite = suite;
        }
    }

    /** The outcome of matching our capabilities with the far party for one call. */
    private static final class Negotiation {
        int mediaTypes;
        EncodingInfo[][] supported = new EncodingInfo[3][];
        EncodingInfo[] negotiated = new EncodingInfo[3];
        int[] transport = new int[3];
        MediaCryptoInfo[] crypto = new MediaCryptoInfo[3];
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized void setContext(Context context) {
        mContext = context;
    }

    public synchronized int initialize() {
        if (mContext == null)
            return INVALID_PARAM;
        mInitialized = true;
        return SUCCESSFUL;
    }

    public synchronized void setCallback(SupreeCallbackListener callback) {
        mCallback = callback;
    }

    public synchronized void setLogLevel(int level) {
        mLogLevel = level;
    }

    public synchronized int setLogMode(int mode) {
        if (!mInitialized)
            return NOT_INITIALIZED;
        if (mode != 0 && mode != 1)
            return INVALID_PARAM;
        mLogMode = mode;
        return SUCCESSFUL;
    }

    /** Drops every service and session without signalling; initialize may be called again. */
    public synchronized void cleanup() {
        mEpoch++;
        mServices.clear();
        mSessions.clear();
        mCryptoContexts.clear();
        mCallback = null;
        mInitialized = false;
    }

    public String getVersion() {
        return "SupreeEmbedded stand-in";
    }

    // ---------------------------------------------------------------- names for traces

    public String getString_SUPREE_RESULT(int code) {
        for (Object[] entry : RESULT_NAMES) {
            if ((Integer) entry[0] == code)
                return (String) entry[1];
        }
        return "UNKNOWN(" + code + ")";
    }

    public String getString_SUPREE_SERVICESTATE(int state) {
        return name(SERVICE_STATE_NAMES, state);
    }

    public String getString_SUPREE_SESSIONSTATE(int state) {
        return name(SESSION_STATE_NAMES, state);
    }

    public String getString_SUPREE_SERVICETYPE(int type) {
        return type == 100 ? "NGN" : name(SERVICE_TYPE_NAMES, type);
    }

    public String getString_SUPREE_CERTFORMAT(int format) {
        return name(CERT_FORMAT_NAMES, format);
    }

    public String getString_SUPREE_MEDIATRANSPORT(int transport) {
        return name(MEDIA_TRANSPORT_NAMES, transport);
    }

    public String getString_SUPREE_MEDIACRYPTO(int crypto) {
        return name(MEDIA_CRYPTO_NAMES, crypto);
    }

    public String getString_SUPREE_MEDIADIRECTION(int direction) {
        return name(MEDIA_DIRECTION_NAMES, direction);
    }

    public String getString_SUPREE_DTMFTYPE(int type) {
        return name(DTMF_TYPE_NAMES, type);
    }

    private static String name(String[] names, int value) {
        return (value >= 0 && value < names.length) ? names[value] : "INVALID";
    }

    // ---------------------------------------------------------------- service

    public synchronized int createService(int[] serviceIdOut, int serviceType) {
        if (!mInitialized)
            return NOT_INITIALIZED;
        if (serviceIdOut == null || serviceIdOut.length < 1 || !((serviceType >= 0 && serviceType <= 3) || serviceType == 100))
            return INVALID_PARAM;
        Service service = new Service(mNextServiceId++, serviceType);
        mServices.put(service.id, service);
        serviceIdOut[0] = service.id;
        return SUCCESSFUL;
    }

    public synchronized void deleteService(int serviceId) {
        Service service = mServices.remove(serviceId);
        if (service == null)
            return;
        service.registration++;
        mSessions.values().removeIf(s -> s.service == service);
    }

    public synchronized int getServiceState(int serviceId) {
        Service service = mServices.get(serviceId);
        return service == null ? -1 : service.state;
    }

    public synchronized int startService(int serviceId) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (service.state == SERVICE_STARTING || service.state == SERVICE_STOPPING)
            return INVALID_SERVICESTATE;
        if (service.localId == null || service.localId.isEmpty())
            return NOT_SET_LOCAL_ID;
        if (service.type != 100 && (service.serverAddress == null || service.serverAddress.isEmpty()))
            return NOT_SET_SIP_SERVER_ADDRESS;
        if (service.localAddress == null || service.localAddress.isEmpty())
            return NETWORK_IF_NOT_FOUND;
        register(service);
        return SUCCESSFUL;
    }

    public synchronized int refreshService(int serviceId) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (service.state == SERVICE_IDLE) {
            // Re-REGISTER of a registered service: the binding is renewed, the state stays; without
            // the hash the server refuses it and the binding is lost.
            final int registration = ++service.registration;
            final int epoch = mEpoch;
            final boolean hashed = hasHash(service);
            mThread.schedule(() -> {
                synchronized (this) {
                    if (epoch != mEpoch || registration != service.registration)
                        return;
                    if (!hashed) {
                        service.state = SERVICE_INACTIVE;
                        service.externalIds.clear();
                    }
                }
                reportService(service, hashed ? SERVICE_IDLE : SERVICE_INACTIVE, hashed ? SUCCESSFUL : REGISTER_FAILED);
            }, SIGNALLING_MS, TimeUnit.MILLISECONDS);
            return SUCCESSFUL;
        }
        if (service.state == SERVICE_INACTIVE) {
            register(service);
            return SUCCESSFUL;
        }
        return INVALID_SERVICESTATE;
    }

    public synchronized void stopService(int serviceId) {
        final Service service = mServices.get(serviceId);
        if (service == null || service.state == SERVICE_INIT || service.state == SERVICE_STOPPING)
            return;
        final int registration = ++service.registration;
        final int epoch = mEpoch;
        service.state = SERVICE_STOPPING;
        List<Session> calls = new ArrayList<>();
        for (Session session : mSessions.values()) {
            if (session.service == service && session.state != SESSION_IDLE && session.state != SESSION_DISCONNECTING) {
                session.state = SESSION_DISCONNECTING;
                session.disconnectDirection = LOCAL;
                calls.add(session);
            }
        }
        mThread.execute(() -> reportService(service, SERVICE_STOPPING, SUCCESSFUL));
        for (Session session : calls)
            endCall(session, session.call, SUCCESSFUL);
        mThread.schedule(() -> {
            synchronized (this) {
                if (epoch != mEpoch || registration != service.registration)
                    return;
                service.state = SERVICE_INIT;
                service.externalIds.clear();
            }
            reportService(service, SERVICE_INIT, SUCCESSFUL);
        }, SIGNALLING_MS, TimeUnit.MILLISECONDS);
    }

    /** REGISTER: 1 STARTING, then 2 IDLE when the server accepts it, or 3 INACTIVE on timeout or
     *  when the server refuses it (no X-Hash header). */
    private void register(final Service service) {
        final int registration = ++service.registration;
        final int epoch = mEpoch;
        final boolean reachable = service.type == 100 || !isUnspecifiedAddress(service.serverAddress);
        final boolean accepted = reachable && hasHash(service);
        service.state = SERVICE_STARTING;
        mThread.execute(() -> reportService(service, SERVICE_STARTING, SUCCESSFUL));
        mThread.schedule(() -> {
            synchronized (this) {
                if (epoch != mEpoch || registration != service.registration)
                    return;
                service.state = accepted ? SERVICE_IDLE : SERVICE_INACTIVE;
                service.externalIds.clear();
                if (accepted)
                    service.externalIds.add(service.localId);
            }
            reportService(service, accepted ? SERVICE_IDLE : SERVICE_INACTIVE,
                    accepted ? SUCCESSFUL : reachable ? REGISTER_FAILED : REGISTER_TIMEOUT);
        }, reachable ? SIGNALLING_MS : REGISTER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** Whether the general headers carry the X-Hash of the licence's authentication (any value but ""). */
    private static boolean hasHash(Service service) {
        for (int i = 0; i < service.headerNames.length; i++) {
            if ("X-Hash".equalsIgnoreCase(service.headerNames[i]) && service.headerFields[i] != null
                    && !service.headerFields[i].isEmpty())
                return true;
        }
        return false;
    }

    /** "0.0.0.0" and its spellings: a REGISTER sent there is never answered. */
    private static boolean isUnspecifiedAddress(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4)
            return false;
        for (String part : parts) {
            if (!part.matches("0+"))
                return false;
        }
        return true;
    }

    private void reportService(Service service, int state, int reason) {
        SupreeCallbackListener callback = callback();
        if (callback != null)
            callback.onServiceStateChanged(service.id, state, reason);
    }

    public synchronized int optionsService(final int serviceId, final String[] headerNames) {
        final Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (headerNames == null)
            return INVALID_PARAM;
        if (service.type != 100 && (service.serverAddress == null || service.serverAddress.isEmpty()))
            return NOT_SET_SIP_SERVER_ADDRESS;
        final String[] names = headerNames.clone();
        final boolean reachable = service.type == 100 || !isUnspecifiedAddress(service.serverAddress);
        final String server = service.serverAddress + ":" + service.serverPort;
        final int epoch = mEpoch;
        mThread.schedule(() -> {
            synchronized (this) {
                if (epoch != mEpoch)
                    return;
            }
            String[] values = new String[names.length];
            if (reachable) {
                for (int i = 0; i < names.length; i++) {
                    if ("X-MPR-ID".equalsIgnoreCase(names[i]))
                        values[i] = String.format("%016X", UUID.nameUUIDFromBytes(server.getBytes()).getMostSignificantBits());
                    else if ("Server".equalsIgnoreCase(names[i]))
                        values[i] = "SupreeEmbedded stand-in server " + server;
                }
            }
            SupreeCallbackListener callback = callback();
            if (callback != null)
                callback.onOptionsResponse(serviceId, reachable ? SUCCESSFUL : REGISTER_TIMEOUT, names, values);
        }, reachable ? SIGNALLING_MS : REGISTER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return SUCCESSFUL;
    }

    public synchronized int setMediaCapabilities(int serviceId, MediaCapabilities capabilities) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (capabilities == null || capabilities.audioEncodingSets == null || capabilities.audioEncodingSets.length == 0)
            return INVALID_AUDIO_ENCODING_LIST;
        for (AudioEncodingSet set : capabilities.audioEncodingSets) {
            int c = checkSet(set == null ? null : set.audioEncodings, set == null ? 0 : set.mediaTransport,
                    set == null ? null : set.audioCryptos, INVALID_AUDIO_ENCODING_LIST, INVALID_AUDIO_CRYPTO_LIST);
            if (c != SUCCESSFUL)
                return c;
        }
        if (capabilities.audioVideoEncodingSets != null) {
            for (AudioVideoEncodingSet set : capabilities.audioVideoEncodingSets) {
                if (set == null)
                    return INVALID_VIDEO_ENCODING_LIST;
                int c = checkSet(set.audioEncodings, set.audioTransport, set.audioCryptos,
                        INVALID_AUDIO_ENCODING_LIST, INVALID_AUDIO_CRYPTO_LIST);
                if (c == SUCCESSFUL)
                    c = checkSet(set.videoEncodings, set.videoTransport, set.videoCryptos,
                            INVALID_VIDEO_ENCODING_LIST, INVALID_VIDEO_ENCODING_LIST);
                if (c != SUCCESSFUL)
                    return c;
            }
        }
        service.capabilities = capabilities;
        return SUCCESSFUL;
    }

    private static int checkSet(EncodingInfo[] encodings, int transport, MediaCryptoInfo[] cryptos, int badList, int badCrypto) {
        if (encodings == null || encodings.length == 0)
            return badList;
        for (EncodingInfo info : encodings) {
            if (info == null || info.encodingName == null || info.encodingName.isEmpty() || info.clockRate <= 0)
                return INVALID_AUDIO_ENCODING_INFO;
        }
        if (transport != 0 && transport != 1)
            return INVALID_PARAM;
        if (transport == 1 && (cryptos == null || cryptos.length == 0 || cryptos[0] == null))
            return badCrypto;
        return SUCCESSFUL;
    }

    // ---------------------------------------------------------------- service settings

    public synchronized int setSipServerAddress(int serviceId, String address) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (address == null)
            return INVALID_PARAM;
        service.serverAddress = address;
        return SUCCESSFUL;
    }

    public synchronized int getSipServerAddress(int serviceId, String[] out) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        return put(out, service.serverAddress);
    }

    public synchronized int setSipServerPort(int serviceId, int port) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (port <= 0 || port > 65535)
            return INVALID_SIP_SERVER_PORT;
        service.serverPort = port;
        return SUCCESSFUL;
    }

    /** Returns the port itself (or an error code). */
    public synchronized int getSipServerPort(int serviceId) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        return check != SUCCESSFUL ? check : service.serverPort;
    }

    public synchronized int setSipDomain(int serviceId, String domain) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (domain == null)
            return INVALID_PARAM;
        service.domain = domain;
        return SUCCESSFUL;
    }

    public synchronized int setLocalId(int serviceId, String localId) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (localId == null)
            return INVALID_PARAM;
        service.localId = localId;
        return SUCCESSFUL;
    }

    public synchronized int getLocalId(int serviceId, String[] out) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        return put(out, service.localId);
    }

    public synchronized int getExternalId(int serviceId, int index, String[] out) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (service.state != SERVICE_IDLE)
            return INVALID_SERVICESTATE;
        if (index < 0 || index >= service.externalIds.size())
            return INVALID_PARAM;
        return put(out, service.externalIds.get(index));
    }

    public synchronized int setSipUriScheme(int serviceId, int scheme) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (scheme < 0 || scheme > 2 || (scheme == 2 && service.type != 2 && service.type != 3))
            return UNSUPPORTED_SIPURISCHEME;
        service.uriScheme = scheme;
        return SUCCESSFUL;
    }

    public synchronized int setTlsCaCertFormat(int serviceId, int format) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (format < 0 || format >= CERT_FORMAT_NAMES.length)
            return INVALID_TLS_PARAM;
        service.tlsCaCertFormat = format;
        return SUCCESSFUL;
    }

    public synchronized int setTlsCaCert(int serviceId, byte[] data, int length) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (data == null || length <= 0 || length > data.length)
            return INVALID_TLS_PARAM;
        service.tlsCaCert = Arrays.copyOf(data, length);
        return SUCCESSFUL;
    }

    public synchronized int setTlsCaCertPassword(int serviceId, String password) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        service.tlsCaCertPassword = password == null ? "" : password;
        return SUCCESSFUL;
    }

    public synchronized int setSipAddressFamily(int serviceId, int family) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (family != 1)
            return UNSUPPORTED_ADDRESSFAMILY;
        service.addressFamily = family;
        return SUCCESSFUL;
    }

    public synchronized int setSipContactUserPart(int serviceId, String userPart) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (userPart == null)
            return INVALID_PARAM;
        service.contactUserPart = userPart;
        return SUCCESSFUL;
    }

    public synchronized int setSipLocalPort(int serviceId, int port) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (port <= 0 || port > 65535)
            return INVALID_LOCAL_PORT;
        service.localPort = port;
        return SUCCESSFUL;
    }

    public synchronized int setSipLocalAddress(int serviceId, String address) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (address == null)
            return INVALID_PARAM;
        service.localAddress = address;
        return SUCCESSFUL;
    }

    public synchronized int getSipLocalAddress(int serviceId, String[] out) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        return put(out, service.localAddress);
    }

    public synchronized int setSipUserId(int serviceId, String userId) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (userId == null)
            return INVALID_PARAM;
        service.userId = userId;
        return SUCCESSFUL;
    }

    public synchronized int setSipPassword(int serviceId, String password) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (password == null)
            return INVALID_PARAM;
        service.password = password;
        return SUCCESSFUL;
    }

    public synchronized int setSipRegisterExpireTimer(int serviceId, int seconds) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (seconds <= 0)
            return INVALID_SIP_REGISTER_EXPIRE_TIME;
        service.registerExpireTimer = seconds;
        return SUCCESSFUL;
    }

    public synchronized int setSipUnregisterAtStart(int serviceId, int unregister) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        service.unregisterAtStart = unregister;
        return SUCCESSFUL;
    }

    public synchronized int setSipUnregisterAtStop(int serviceId, int unregister) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        service.unregisterAtStop = unregister;
        return SUCCESSFUL;
    }

    public synchronized int setSipMinSessionTimer(int serviceId, int seconds) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        // RFC 4028: Min-SE is at least 90 seconds.
        if (seconds < 90)
            return INVALID_SIP_MIN_SESSION_EXPIRE_TIME;
        service.minSessionTimer = seconds;
        return SUCCESSFUL;
    }

    /** Returns the timer itself (or an error code). */
    public synchronized int getSipMinSessionTimer(int serviceId) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        return check != SUCCESSFUL ? check : service.minSessionTimer;
    }

    public synchronized int setSipViaRPort(int serviceId, int rport) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        service.viaRPort = rport;
        return SUCCESSFUL;
    }

    public synchronized int setSipReInvite(int serviceId, int reInvite) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        service.reInvite = reInvite;
        return SUCCESSFUL;
    }

    public synchronized int setDtmfCapability(int serviceId, int dtmfType) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (dtmfType != 0 && dtmfType != 1)
            return INVALID_PARAM;
        service.dtmfCapability = dtmfType;
        return SUCCESSFUL;
    }

    public synchronized int setSipGeneralHeader(int serviceId, String[] names, String[] fields) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (names == null || fields == null || names.length != fields.length)
            return INVALID_PARAM;
        service.headerNames = names.clone();
        service.headerFields = fields.clone();
        return SUCCESSFUL;
    }

    public synchronized int getSipGeneralHeader(int serviceId, String[] names, String[] fields) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (names == null || fields == null)
            return INVALID_PARAM;
        for (int i = 0; i < service.headerNames.length && i < names.length && i < fields.length; i++) {
            names[i] = service.headerNames[i];
            fields[i] = service.headerFields[i];
        }
        return SUCCESSFUL;
    }

    /** Display name of the party of the current or last call on the service. */
    public synchronized int getRemoteDisplayName(int serviceId, String[] out) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        return put(out, service.remoteDisplayName);
    }

    public synchronized int getMissedCallCount(int serviceId) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        return check != SUCCESSFUL ? check : service.missedCalls.size();
    }

    public synchronized int getMissedCall(int serviceId, int index, String[] dateTime, String[] user, String[] host,
            String[] displayName) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (index < 0 || index >= service.missedCalls.size())
            return INVALID_PARAM;
        String[] entry = service.missedCalls.get(index);
        put(dateTime, entry[0]);
        put(user, entry[1]);
        put(host, entry[2]);
        return put(displayName, entry[3]);
    }

    public synchronized void clearMissedCall(int serviceId) {
        Service service = mServices.get(serviceId);
        if (service != null)
            service.missedCalls.clear();
    }

    private int checkService(Service service) {
        if (!mInitialized)
            return NOT_INITIALIZED;
        return service == null ? INVALID_PARAM : SUCCESSFUL;
    }

    private static int put(String[] out, String value) {
        if (out == null || out.length < 1)
            return INVALID_PARAM;
        out[0] = value;
        return SUCCESSFUL;
    }

    // ---------------------------------------------------------------- session

    public synchronized int createSession(int[] sessionIdOut, int serviceId) {
        Service service = mServices.get(serviceId);
        int check = checkService(service);
        if (check != SUCCESSFUL)
            return check;
        if (sessionIdOut == null || sessionIdOut.length < 1)
            return INVALID_PARAM;
        Session session = new Session(mNextSessionId++, service);
        mSessions.put(session.id, session);
        sessionIdOut[0] = session.id;
        return SUCCESSFUL;
    }

    public synchronized void deleteSession(int sessionId) {
        Session session = mSessions.remove(sessionId);
        if (session != null)
            session.call++;
    }

    public synchronized int getSessionState(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? -1 : session.state;
    }

    /**
     * In IDLE: INVITE to number (outgoing call). In INCOMING: answers the ringing call with
     * mediaTypes (0 basic, 1 audio, 3 video and audio); the number is not used then.
     */
    public synchronized int connect(int sessionId, String number, int mediaTypes, int reserved1, int reserved2) {
        final Session session = mSessions.get(sessionId);
        int check = checkService(session == null ? null : session.service);
        if (check != SUCCESSFUL)
            return check;
        if (mediaTypes < 0 || mediaTypes > 3)
            return INVALID_PARAM;
        if (session.service.state != SERVICE_IDLE)
            return INVALID_SERVICESTATE;
        if (session.state == SESSION_INCOMING) {
            if (hasVideo(mediaTypes) && !hasVideo(session.setupMediaTypes))
                return MEDIA_TYPE_NOT_AVAILABLE;
            check = checkCapabilities(session.service, mediaTypes);
            if (check != SUCCESSFUL)
                return check;
            final int call = session.call;
            session.currentMediaTypes = mediaTypes;
            session.localDirection = 0;
            mThread.execute(() -> {
                if (!prepare(session, call, mediaTypes))
                    fail(session, call, MEDIA_CALLBACK_FAILED);
                else if (start(session, call, mediaTypes))
                    connected(session, call);
            });
            return SUCCESSFUL;
        }
        if (session.state != SESSION_IDLE)
            return INVALID_SESSIONSTATE;
        if (number == null || number.isEmpty())
            return INVALID_REMOTE_ID;
        check = checkCapabilities(session.service, mediaTypes);
        if (check != SUCCESSFUL)
            return check;

        final int call = ++session.call;
        newCall(session, number, "", mediaTypes, LOCAL);
        session.farMediaTypes = 3;
        session.state = SESSION_OUTGOING;
        final int epoch = mEpoch;
        mThread.execute(() -> {
            reportSession(session, SESSION_OUTGOING, SUCCESSFUL);
            // The INVITE carries our offer, so the media is prepared before it goes out.
            if (!prepare(session, call, mediaTypes)) {
                fail(session, call, MEDIA_CALLBACK_FAILED);
                return;
            }
            synchronized (this) {
                if (epoch != mEpoch || call != session.call || session.state != SESSION_OUTGOING)
                    return;
                session.state = SESSION_OUTGOING_RINGING;
            }
            reportSession(session, SESSION_OUTGOING_RINGING, SUCCESSFUL);
            // The far party lets it ring, then answers.
            mThread.schedule(() -> {
                synchronized (this) {
                    if (epoch != mEpoch || call != session.call || session.state != SESSION_OUTGOING_RINGING)
                        return;
                }
                if (start(session, call, mediaTypes))
                    connected(session, call);
            }, RING_MS, TimeUnit.MILLISECONDS);
        });
        return SUCCESSFUL;
    }

    /** BYE / CANCEL / decline, whichever fits the state; the far party's answer ends the session. */
    public synchronized void disconnect(int sessionId) {
        Session session = mSessions.get(sessionId);
        if (session == null || session.state == SESSION_IDLE || session.state == SESSION_DISCONNECTING)
            return;
        session.state = SESSION_DISCONNECTING;
        session.disconnectDirection = LOCAL;
        endCall(session, session.call, SUCCESSFUL);
    }

    /** Accepts the far party's pending media-change request. */
    public synchronized int acceptMediaTypesApplication(int sessionId, int applicationMediaUserPort) {
        final Session session = mSessions.get(sessionId);
        int check = checkService(session == null ? null : session.service);
        if (check != SUCCESSFUL)
            return check;
        if (applicationMediaUserPort <= 0 || applicationMediaUserPort > 65535)
            return INVALID_PARAM;
        if (session.state != SESSION_CONNECTED)
            return INVALID_SESSIONSTATE;
        if (session.changeMediaState != CHANGEMEDIA_ACCEPTING)
            return INVALID_CHANGEMEDIASTATE;
        final int mediaTypes = hasVideo(session.requestedMediaTypes)
                && checkCapabilities(session.service, session.requestedMediaTypes) != SUCCESSFUL
                ? 1 : session.requestedMediaTypes;
        session.applicationMediaUserPort = applicationMediaUserPort;
        final int call = session.call;
        mThread.execute(() -> renegotiate(session, call, mediaTypes, SUCCESSFUL));
        return SUCCESSFUL;
    }

    /** Refuses the far party's pending media-change request; the media stays as it is. */
    public synchronized void rejectMediaTypes(int sessionId) {
        final Session session = mSessions.get(sessionId);
        if (session == null || session.changeMediaState != CHANGEMEDIA_ACCEPTING)
            return;
        session.changeMediaState = CHANGEMEDIA_IDLE;
        session.setupMediaTypes = session.currentMediaTypes;
        mThread.execute(() -> reportChangeMedia(session, CHANGEMEDIA_IDLE, SUCCESSFUL));
    }

    /**
     * re-INVITE: mediaTypes 1 audio / 3 video and audio, mediaDirection as seen from here
     * (0 sendrecv, 1 sendonly = hold, 2 recvonly, 3 inactive).
     */
    public synchronized int changeMediaTypes(int sessionId, final int mediaTypes, int mediaDirection) {
        final Session session = mSessions.get(sessionId);
        int check = checkService(session == null ? null : session.service);
        if (check != SUCCESSFUL)
            return check;
        if (mediaTypes < 0 || mediaTypes > 3 || mediaDirection < 0 || mediaDirection > 3)
            return INVALID_PARAM;
        if (session.state != SESSION_CONNECTED)
            return INVALID_SESSIONSTATE;
        if (session.changeMediaState != CHANGEMEDIA_IDLE)
            return INVALID_CHANGEMEDIASTATE;
        check = checkCapabilities(session.service, mediaTypes);
        if (check != SUCCESSFUL)
            return check;
        final int call = session.call;
        session.changeMediaState = CHANGEMEDIA_REQUESTING;
        session.requestedMediaTypes = mediaTypes;
        final int previousDirection = session.localDirection;
        session.localDirection = mediaDirection;
        final boolean acceptable = !hasVideo(mediaTypes) || hasVideo(session.farMediaTypes);
        mThread.execute(() -> reportChangeMedia(session, CHANGEMEDIA_REQUESTING, SUCCESSFUL));
        mThread.schedule(() -> {
            if (acceptable) {
                renegotiate(session, call, mediaTypes, SUCCESSFUL);
                return;
            }
            // 488: the far party's phone cannot take the video; nothing changes.
            synchronized (this) {
                if (call != session.call || session.changeMediaState != CHANGEMEDIA_REQUESTING)
                    return;
                session.changeMediaState = CHANGEMEDIA_IDLE;
                session.localDirection = previousDirection;
            }
            reportChangeMedia(session, CHANGEMEDIA_IDLE, NOT_ACCEPTABLE);
        }, SIGNALLING_MS, TimeUnit.MILLISECONDS);
        return SUCCESSFUL;
    }

    /** REFER: the far party is sent to number, then this side hangs up. */
    public synchronized int transferBlind(int sessionId, String number) {
        final Session session = mSessions.get(sessionId);
        int check = checkService(session == null ? null : session.service);
        if (check != SUCCESSFUL)
            return check;
        if (session.state != SESSION_CONNECTED)
            return INVALID_SESSIONSTATE;
        if (number == null || number.isEmpty())
            return INVALID_REMOTE_ID;
        final int call = session.call;
        session.state = SESSION_TRANSFERING;
        mThread.execute(() -> reportSession(session, SESSION_TRANSFERING, SUCCESSFUL));
        mThread.schedule(() -> {
            synchronized (this) {
                if (call != session.call || session.state != SESSION_TRANSFERING)
                    return;
                session.state = SESSION_DISCONNECTING;
                session.disconnectDirection = LOCAL;
                endCall(session, call, SUCCESSFUL);
            }
        }, SIGNALLING_MS, TimeUnit.MILLISECONDS);
        return SUCCESSFUL;
    }

    public synchronized int getRemoteId(int sessionId, String[] out) {
        Session session = mSessions.get(sessionId);
        if (session == null)
            return INVALID_PARAM;
        if (session.remoteId.isEmpty())
            return INVALID_SESSIONSTATE;
        return put(out, session.remoteId);
    }

    public synchronized boolean isLastSessionConnected(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session != null && session.lastConnected;
    }

    public synchronized int getLastSessionConnectDirection(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? INVALID_PARAM : session.connectDirection;
    }

    public synchronized int getLastSessionDisconnectDirection(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? INVALID_PARAM : session.disconnectDirection;
    }

    public synchronized int getSetupMediaType(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? -1 : session.setupMediaTypes;
    }

    public synchronized int getCurrentMediaType(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? -1 : session.currentMediaTypes;
    }

    public synchronized int getSetupMediaDirection(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? -1 : session.setupDirection;
    }

    public synchronized int getCurrentMediaDirection(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null || session.state == SESSION_IDLE ? -1 : session.currentDirection();
    }

    public synchronized int getChangeMediaState(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? -1 : session.changeMediaState;
    }

    public synchronized int getCurrentDtmfType(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? -1 : session.dtmfType;
    }

    public synchronized int getCurrentDtmfLocalPayloadType(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? -1 : session.dtmfLocalPt;
    }

    public synchronized int getCurrentDtmfRemotePayloadType(int sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? -1 : session.dtmfRemotePt;
    }

    /** The answer to onSetupMediaCrypto: our key for the SRTP context the SDK handed out. */
    public synchronized int setMediaCryptoInfo(long cryptoContext, String userCryptoName, String keyParams,
            String sessionParams) {
        if (!mInitialized)
            return NOT_INITIALIZED;
        CryptoContext context = mCryptoContexts.get(cryptoContext);
        if (context == null)
            return INVALID_PARAM;
        if (userCryptoName == null || userCryptoName.isEmpty())
            return INVALID_USER_CRYPTO_NAME;
        if (keyParams == null || keyParams.isEmpty())
            return INVALID_PARAM;
        context.localKey = keyParams;
        return SUCCESSFUL;
    }

    // ---------------------------------------------------------------- far party (tests and runs)

    /**
     * The far party remoteId (shown as displayName) calls this user with mediaTypes (1 audio,
     * 3 video and audio) through the server of the newest registered service. Returns the session
     * id that rings, INVALID_SERVICESTATE when nothing is registered, or BUSY when the session is
     * in a call (the call then goes to the missed-call list).
     */
    public synchronized int ringIncomingCall(String remoteId, String displayName, int mediaTypes) {
        if (!mInitialized)
            return NOT_INITIALIZED;
        if (remoteId == null || remoteId.isEmpty() || (mediaTypes != 1 && mediaTypes != 3))
            return INVALID_PARAM;
        Session session = null;
        for (Session s : mSessions.values()) {
            if (s.service.state == SERVICE_IDLE && (session == null || s.id > session.id))
                session = s;
        }
        if (session == null)
            return INVALID_SERVICESTATE;
        final String name = displayName == null ? "" : displayName;
        if (session.state != SESSION_IDLE) {
            Service service = session.service;
            String host = service.domain.isEmpty() ? service.serverAddress : service.domain;
            String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
            service.missedCalls.add(new String[] { now, remoteId, host, name });
            return BUSY;
        }
        final Session ringing = session;
        final int call = ++ringing.call;
        // Video we cannot take is refused in the answer to the offer.
        int offered = mediaTypes;
        if (hasVideo(offered) && checkCapabilities(ringing.service, offered) != SUCCESSFUL)
            offered = 1;
        newCall(ringing, remoteId, name, offered, REMOTE);
        ringing.farMediaTypes = mediaTypes;
        ringing.state = SESSION_INCOMING;
        final boolean video = hasVideo(offered);
        mThread.execute(() -> {
            if (video) {
                Negotiation n = negotiation(ringing, call, 3);
                if (n != null && !offerVideo(ringing, n)) {
                    synchronized (this) {
                        if (call == ringing.call)
                            ringing.setupMediaTypes = 1;
                    }
                }
            }
            synchronized (this) {
                if (call != ringing.call || ringing.state != SESSION_INCOMING)
                    return;
            }
            reportSession(ringing, SESSION_INCOMING, SUCCESSFUL);
        });
        return ringing.id;
    }

    /** The far party hangs up (BYE), cancels its ringing call, or declines ours (486). */
    public synchronized int farPartyHangUp() {
        Session session = farPartySession();
        if (session == null)
            return INVALID_SESSIONSTATE;
        int reason = (session.state == SESSION_OUTGOING || session.state == SESSION_OUTGOING_RINGING) ? BUSY : SUCCESSFUL;
        session.state = SESSION_DISCONNECTING;
        session.disconnectDirection = REMOTE;
        endCall(session, session.call, reason);
        return SUCCESSFUL;
    }

    /** The far party puts the call on hold (true) or takes it off hold (false): a re-INVITE. */
    public synchronized int farPartyHold(final boolean hold) {
        final Session session = farPartySession();
        if (session == null || session.state != SESSION_CONNECTED)
            return INVALID_SESSIONSTATE;
        if (session.changeMediaState != CHANGEMEDIA_IDLE)
            return INVALID_CHANGEMEDIASTATE;
        session.heldByFarParty = hold;
        final int call = session.call;
        final int mediaTypes = session.currentMediaTypes;
        mThread.execute(() -> renegotiate(session, call, mediaTypes, SUCCESSFUL));
        return SUCCESSFUL;
    }

    /** The far party asks to change the call to mediaTypes (1 audio, 3 video and audio). */
    public synchronized int farPartyChangeMedia(int mediaTypes) {
        final Session session = farPartySession();
        if (mediaTypes != 1 && mediaTypes != 3)
            return INVALID_PARAM;
        if (session == null || session.state != SESSION_CONNECTED)
            return INVALID_SESSIONSTATE;
        if (session.changeMediaState != CHANGEMEDIA_IDLE)
            return INVALID_CHANGEMEDIASTATE;
        session.farMediaTypes |= mediaTypes;
        session.changeMediaState = CHANGEMEDIA_ACCEPTING;
        session.requestedMediaTypes = mediaTypes;
        session.setupMediaTypes = mediaTypes;
        mThread.execute(() -> reportChangeMedia(session, CHANGEMEDIA_ACCEPTING, SUCCESSFUL));
        return SUCCESSFUL;
    }

    /** The session in a call (the newest if several). */
    private Session farPartySession() {
        Session found = null;
        for (Session s : mSessions.values()) {
            if (s.state != SESSION_IDLE && s.state != SESSION_DISCONNECTING && (found == null || s.id > found.id))
                found = s;
        }
        return found;
    }

    // ---------------------------------------------------------------- call flow (SDK thread)

    private void newCall(Session session, String remoteId, String displayName, int mediaTypes, int direction) {
        session.remoteId = remoteId;
        session.service.remoteDisplayName = displayName;
        session.setupMediaTypes = mediaTypes;
        session.currentMediaTypes = mediaTypes;
        session.setupDirection = 0;
        session.localDirection = 0;
        session.heldByFarParty = false;
        session.changeMediaState = CHANGEMEDIA_IDLE;
        session.lastConnected = false;
        session.connectDirection = direction;
        session.disconnectDirection = LOCAL;
        session.dtmfType = -1;
        session.dtmfLocalPt = -1;
        session.dtmfRemotePt = -1;
        Arrays.fill(session.prepared, false);
    }

    private static boolean hasVideo(int mediaTypes) {
        return mediaTypes == 2 || mediaTypes == 3;
    }

    /** Whether the capabilities set on the service can make a call of mediaTypes at all. */
    private int checkCapabilities(Service service, int mediaTypes) {
        MediaCapabilities caps = service.capabilities;
        if (caps == null)
            return MEDIA_TYPE_NOT_AVAILABLE;
        if (mediaTypes == 2)
            return caps.videoEncodingSets == null || caps.videoEncodingSets.length == 0 ? MEDIA_TYPE_NOT_AVAILABLE : INCOMPATIBLE_MEDIA_FORMAT;
        if (hasVideo(mediaTypes))
            return caps.audioVideoEncodingSets == null || caps.audioVideoEncodingSets.length == 0 ? MEDIA_TYPE_NOT_AVAILABLE : SUCCESSFUL;
        return SUCCESSFUL;
    }

    /** Matches our capability sets with the far party's codecs; null when nothing fits. */
    private synchronized Negotiation negotiation(Session session, int call, int mediaTypes) {
        if (call != session.call)
            return null;
        MediaCapabilities caps = session.service.capabilities;
        if (caps == null)
            return null;
        if (hasVideo(mediaTypes)) {
            if (caps.audioVideoEncodingSets == null)
                return null;
            for (AudioVideoEncodingSet set : caps.audioVideoEncodingSets) {
                EncodingInfo audio = match(set.audioEncodings);
                EncodingInfo video = match(set.videoEncodings);
                if (audio == null || video == null)
                    continue;
                Negotiation n = new Negotiation();
                n.mediaTypes = mediaTypes;
                fill(n, AUDIO, set.audioEncodings, audio, set.audioTransport, set.audioCryptos);
                fill(n, VIDEO, set.videoEncodings, video, set.videoTransport, set.videoCryptos);
                return n;
            }
            return null;
        }
        for (AudioEncodingSet set : caps.audioEncodingSets) {
            EncodingInfo audio = match(set.audioEncodings);
            if (audio == null)
                continue;
            Negotiation n = new Negotiation();
            n.mediaTypes = mediaTypes;
            fill(n, AUDIO, set.audioEncodings, audio, set.mediaTransport, set.audioCryptos);
            return n;
        }
        return null;
    }

    private static EncodingInfo match(EncodingInfo[] ours) {
        for (EncodingInfo info : ours) {
            if (FAR_PARTY_CODECS.contains(info.encodingName.toUpperCase(Locale.US)))
                return info;
        }
        return null;
    }

    private static void fill(Negotiation n, int media, EncodingInfo[] supported, EncodingInfo chosen, int transport,
            MediaCryptoInfo[] cryptos) {
        n.supported[media] = supported;
        EncodingInfo negotiated = copy(chosen);
        if (negotiated.defaultPayloadType < 0)
            negotiated.defaultPayloadType = FIRST_DYNAMIC_PT;
        n.negotiated[media] = negotiated;
        n.transport[media] = transport;
        n.crypto[media] = transport == 1 ? cryptos[0] : null;
    }

    private static EncodingInfo copy(EncodingInfo i) {
        return new EncodingInfo(i.mediaType, i.encodingName, i.defaultPayloadType, i.clockRate, i.bandwidth,
                i.encodingParam, i.formatParam, i.ptime, i.frameRate);
    }

    private static EncodingInfo[] copies(EncodingInfo[] infos) {
        EncodingInfo[] out = new EncodingInfo[infos.length];
        for (int i = 0; i < infos.length; i++)
            out[i] = copy(infos[i]);
        return out;
    }

    /** onPrepareMedia for every medium of the call; false when one is refused or nothing fits. */
    private boolean prepare(Session session, int call, int mediaTypes) {
        Negotiation n = negotiation(session, call, mediaTypes);
        if (n == null)
            return false;
        SupreeCallbackListener callback = callback();
        for (int media = AUDIO; media <= VIDEO; media++) {
            if (n.supported[media] == null)
                continue;
            int[] port = { nextLocalRtpPort() };
            if (callback == null || !callback.onPrepareMedia(session.id, media, copies(n.supported[media]), port))
                return false;
            synchronized (this) {
                if (call != session.call)
                    return false;
                session.prepared[media] = true;
                session.localPorts[media] = port[0];
            }
        }
        return true;
    }

    /** The far party's answer: video offered to the app, SRTP keys, onStartMedia. */
    private boolean start(Session session, int call, int mediaTypes) {
        Negotiation n = negotiation(session, call, mediaTypes);
        if (n == null) {
            fail(session, call, INCOMPATIBLE_MEDIA_FORMAT);
            return false;
        }
        if (n.supported[VIDEO] != null && !offerVideo(session, n)) {
            // The app refuses the far party's video: the call goes on with audio alone.
            stopMedia(session, call, VIDEO);
            n.supported[VIDEO] = null;
            synchronized (this) {
                if (call == session.call)
                    session.currentMediaTypes = 1;
            }
        }
        SupreeCallbackListener callback = callback();
        String remoteAddress;
        int direction;
        synchronized (this) {
            Service service = session.service;
            remoteAddress = service.serverAddress.isEmpty() ? service.localAddress : service.serverAddress;
            direction = session.currentDirection();
        }
        for (int media = AUDIO; media <= VIDEO; media++) {
            if (n.supported[media] == null)
                continue;
            MediaCryptoInfo local = null;
            MediaCryptoInfo remote = null;
            if (n.transport[media] == 1) {
                MediaCryptoInfo ours = n.crypto[media];
                long contextId;
                CryptoContext context;
                synchronized (this) {
                    contextId = mNextCryptoContext++;
                    context = new CryptoContext(session.id, ours.cryptoSuite);
                    mCryptoContexts.put(contextId, context);
                    session.cryptoContexts.add(contextId);
                }
                String farKey = newSrtpKey();
                if (callback == null || !callback.onSetupMediaCrypto(session.id, copies(n.supported[media]), contextId, farKey)) {
                    fail(session, call, MEDIA_CALLBACK_FAILED);
                    return false;
                }
                String localKey;
                synchronized (this) {
                    localKey = context.localKey;
                }
                if (localKey == null) {
                    fail(session, call, INCOMPATIBLE_CRYPTO_TYPE);
                    return false;
                }
                local = new MediaCryptoInfo(ours.cryptoSuite, ours.userCryptoName, ours.keyMethod, localKey, ours.sessionParams);
                remote = new MediaCryptoInfo(ours.cryptoSuite, ours.userCryptoName, ours.keyMethod, farKey, ours.sessionParams);
            }
            if (callback == null || !callback.onStartMedia(session.id, media, copy(n.negotiated[media]), remoteAddress,
                    nextRemoteRtpPort(), direction, local, remote)) {
                fail(session, call, MEDIA_CALLBACK_FAILED);
                return false;
            }
        }
        synchronized (this) {
            if (call != session.call)
                return false;
            session.dtmfType = session.service.dtmfCapability;
            session.dtmfLocalPt = session.dtmfType == 1 ? TELEPHONE_EVENT_PT : -1;
            session.dtmfRemotePt = session.dtmfType == 1 ? TELEPHONE_EVENT_PT : -1;
        }
        return true;
    }

    /** Hands the far party's video description to the app, which may edit or refuse it. */
    private boolean offerVideo(Session session, Negotiation n) {
        SupreeCallbackListener callback = callback();
        EncodingInfo offered = copy(n.negotiated[VIDEO]);
        if (callback == null || !callback.onOfferedMedia(session.id, offered))
            return false;
        n.negotiated[VIDEO] = offered;
        return true;
    }

    /** The callee answers (200 OK / ACK): the session is connected. */
    private void connected(Session session, int call) {
        synchronized (this) {
            if (call != session.call || (session.state != SESSION_OUTGOING_RINGING && session.state != SESSION_INCOMING))
                return;
            session.state = SESSION_CONNECTED;
            session.lastConnected = true;
        }
        reportSession(session, SESSION_CONNECTED, SUCCESSFUL);
    }

    /** A re-INVITE (either side): the media stops and starts again with the new types/direction. */
    private void renegotiate(Session session, int call, int mediaTypes, int reason) {
        int changeState;
        synchronized (this) {
            if (call != session.call || session.state != SESSION_CONNECTED)
                return;
            changeState = session.changeMediaState;
            session.currentMediaTypes = mediaTypes;
        }
        stopMedia(session, call, AUDIO);
        stopMedia(session, call, VIDEO);
        clearCrypto(session);
        if (!prepare(session, call, mediaTypes)) {
            fail(session, call, MEDIA_CALLBACK_FAILED);
            return;
        }
        if (!start(session, call, mediaTypes))
            return;
        if (changeState == CHANGEMEDIA_IDLE)
            return;
        synchronized (this) {
            if (call != session.call)
                return;
            session.changeMediaState = CHANGEMEDIA_IDLE;
            session.setupMediaTypes = session.currentMediaTypes;
        }
        reportChangeMedia(session, CHANGEMEDIA_IDLE, reason);
    }

    /** Our side gives up on a call whose media failed: BYE / CANCEL with reason. */
    private void fail(Session session, int call, int reason) {
        synchronized (this) {
            if (call != session.call || session.state == SESSION_IDLE || session.state == SESSION_DISCONNECTING)
                return;
            session.state = SESSION_DISCONNECTING;
            session.disconnectDirection = LOCAL;
            endCall(session, call, reason);
        }
    }

    /** Queues the end of a call already marked DISCONNECTING: media stops, then IDLE. */
    private void endCall(final Session session, final int call, final int reason) {
        mThread.execute(() -> {
            synchronized (this) {
                if (call != session.call || session.state != SESSION_DISCONNECTING)
                    return;
            }
            reportSession(session, SESSION_DISCONNECTING, reason);
            stopMedia(session, call, AUDIO);
            stopMedia(session, call, VIDEO);
            clearCrypto(session);
            synchronized (this) {
                if (call != session.call || session.state != SESSION_DISCONNECTING)
                    return;
                session.state = SESSION_IDLE;
                session.changeMediaState = CHANGEMEDIA_IDLE;
                session.dtmfType = -1;
                session.dtmfLocalPt = -1;
                session.dtmfRemotePt = -1;
            }
            reportSession(session, SESSION_IDLE, reason);
        });
    }

    private void stopMedia(Session session, int call, int media) {
        synchronized (this) {
            if (call != session.call || !session.prepared[media])
                return;
            session.prepared[media] = false;
        }
        SupreeCallbackListener callback = callback();
        if (callback != null)
            callback.onStopMedia(session.id, media);
    }

    private void clearCrypto(Session session) {
        List<Integer> suites = new ArrayList<>();
        synchronized (this) {
            for (Long contextId : session.cryptoContexts) {
                CryptoContext context = mCryptoContexts.remove(contextId);
                if (context != null)
                    suites.add(context.suite);
            }
            session.cryptoContexts.clear();
        }
        SupreeCallbackListener callback = callback();
        for (int suite : suites) {
            if (callback != null)
                callback.onClearMediaCrypto(session.id, getString_SUPREE_MEDIACRYPTO(suite));
        }
    }

    private void reportSession(Session session, int state, int reason) {
        SupreeCallbackListener callback = callback();
        if (callback != null)
            callback.onSessionStateChanged(session.id, state, reason);
    }

    private void reportChangeMedia(Session session, int state, int reason) {
        SupreeCallbackListener callback = callback();
        if (callback != null)
            callback.onChangeMediaStateChanged(session.id, state, reason);
    }

    private synchronized SupreeCallbackListener callback() {
        return mCallback;
    }

    /** Even RTP ports from 16384 up, as a stack hands them out; RTCP takes the odd one above. */
    private synchronized int nextLocalRtpPort() {
        int port = 16384 + 2 * mNextLocalRtpPort;
        mNextLocalRtpPort = (mNextLocalRtpPort + 1) % 8192;
        return port;
    }

    /** The far party's RTP ports, handed out by the server's media relay. */
    private synchronized int nextRemoteRtpPort() {
        int port = 40000 + 2 * mNextRemoteRtpPort;
        mNextRemoteRtpPort = (mNextRemoteRtpPort + 1) % 8192;
        return port;
    }

    /** An SDES inline key: 16 bytes of master key and 14 of salt, base64. */
    private String newSrtpKey() {
        byte[] key = new byte[30];
        mRandom.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}
