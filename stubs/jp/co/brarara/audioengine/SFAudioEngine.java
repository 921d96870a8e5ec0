// Stand-in for jp.co.brarara.audioengine.SFAudioEngine, the native audio engine (a device), which
// cannot be had. A plain-Java engine written from its callers (callcontroller AudioController,
// EstablishedStateHandler, CallController): conferences and streams by id with their
// idle / set up / running states, codecs, SRTP keys, mute, speaker and DTMF on its own state. A file
// play stream reads its WAV file and reports completion after the file's length; a file record
// stream writes a valid WAV file of silence as long as the recording ran. Callbacks come on the
// engine's own thread, as the native engine's do.
package jp.co.brarara.audioengine;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SFAudioEngine {

    private static final int SFAE_SUCCESSFUL = 0;
    private static final int SFAE_INVALID_PARAM = -3;
    private static final int SFAE_INVALID_STATE = -4;
    private static final int SFAE_UNSUPPORTED = -5;
    private static final int SFAE_CODEC_ERROR = -9;
    private static final int SFAE_DEVICE_ERROR = -10;
    private static final int SFAE_FORMAT_ERROR = -11;
    private static final int SFAE_FILE_NOT_FOUND = -21;
    private static final int SFAE_FILE_WRITE_ERROR = -22;
    private static final int SFAE_FILE_READ_ERROR = -23;

    /** Audio devices: microphone, loudspeaker, earpiece. */
    private static final int DEVICE_MIC = 1;
    private static final int DEVICE_LOUDSPEAKER = 3;
    private static final int DEVICE_EARPIECE = 5;

    /** Codecs the engine can run, by index. */
    private static final String[] CODECS = { "PCMU", "PCMA", "G729", "G722" };

    /** Recordings: 16-bit mono PCM at 8 kHz. */
    private static final int RECORD_SAMPLE_RATE = 8000;
    /** SRTP master key and salt (AES_CM_128): 16 + 14 bytes. */
    private static final int SRTP_KEY_LENGTH = 30;
    private static final String DTMF_TONES = "0123456789*#ABCD";

    public enum AudioMode { SFAE_AUDIOMODE_JAVA }

    public enum StreamDirection { SFAE_STREAM_DIRECTION_INOUT, SFAE_STREAM_DIRECTION_IN, SFAE_STREAM_DIRECTION_OUT }

    public enum Profile { SFAE_PROFILE_RTP }

    public enum Proto { SFAE_PROTO_IPV4 }

    public enum Play { SFAE_PLAY_INVALID, SFAE_PLAY_CONTINUE, SFAE_PLAY_ONE_SHOT }

    public enum CryptoType { SFAE_CRYPTO_TYPE_NONE }

    public enum Dtmf { SFAE_DTMF_PLAY_LOCAL, SFAE_DTMF_INBAND, SFAE_DTMF_OUTBAND }

    /** ICE is never run by this engine, so no component is ever named. */
    public enum IceComponentType { }

    /** ICE is never run by this engine, so no candidate type is ever named. */
    public enum IceCandidateType { }

    /** Events of the engine, made on the engine's thread. */
    public interface CallbackListener {
        void onErrorNotify(int conferenceId, int streamId, int result);

        void onNetworkStreamConnected(int conferenceId, int streamId, Profile profile, int result);

        void onNetworkStreamDisconnected(int conferenceId, int streamId, Profile profile, int result);

        void onIceCompleted(int conferenceId, int streamId, int result, IceComponentType component,
                IceCandidateType type, String address, int port);

        void onPlayFileComplete(int conferenceId, int streamId);

        void onRecvDtmf(int conferenceId, int streamId, String dtmf);
    }

    private enum Kind { NONE, NETWORK, DEVICE, FILE_PLAY, FILE_RECORD }

    private static final class Stream {
        final int id;
        Kind kind = Kind.NONE;
        boolean setuped;
        boolean running;
        StreamDirection direction;
        int mute;
        boolean echoCanceller;
        final Map<Integer, byte[]> echoCancellerConfig = new HashMap<>();
        // network
        Profile profile;
        String localAddress;
        int localPort;
        String remoteAddress;
        int remoteRtpPort;
        int remoteRtcpPort;
        int codec = -1;
        int localPayloadType;
        int remotePayloadType;
        String encryptKey;
        String decryptKey;
        int pauseSending;
        Dtmf dtmf = Dtmf.SFAE_DTMF_PLAY_LOCAL;
        int dtmfLocalPayloadType;
        int dtmfRemotePayloadType;
        // device
        int deviceId;
        // file
        String path;
        byte[] data;
        Play play;
        int volume;
        long playMillis;
        long recordStart;
        ScheduledFuture<?> completion;

        Stream(int id) {
            this.id = id;
        }
    }

    private static final class Conference {
        final int id;
        final Map<Integer, Stream> streams = new HashMap<>();
        /** Tones put on the conference, in order. */
        final StringBuilder dtmfSent = new StringBuilder();

        Conference(int id) {
            this.id = id;
        }
    }

    private static final SFAudioEngine theInstance = new SFAudioEngine();

    private final ScheduledExecutorService mThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SFAudioEngine");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom mRandom = new SecureRandom();

    private Context mContext;
    private AudioMode mAudioMode;
    private ArrayList<String> mSpecialBluetoothDevices = new ArrayList<>();
    private String mCapability;
    private CallbackListener mListener;
    private int mNextConferenceId = 1;
    private int mNextStreamId = 1;
    private final Map<Integer, Conference> mConferences = new HashMap<>();
    private String mTone;

    private SFAudioEngine() {
    }

    public static SFAudioEngine getInstance() {
        return theInstance;
    }

    // ---------------------------------------------------------------- engine

    public synchronized void setContext(Context context) {
        mContext = context;
    }

    public synchronized int setAudioMode(AudioMode mode) {
        if (mode == null)
            return SFAE_INVALID_PARAM;
        mAudioMode = mode;
        return SFAE_SUCCESSFUL;
    }

    public synchronized void setSpecialBluetoothDeviceList(ArrayList<String> devices) {
        mSpecialBluetoothDevices = devices == null ? new ArrayList<>() : new ArrayList<>(devices);
    }

    public synchronized void setCapabilityString(String capability) {
        mCapability = capability;
    }

    public synchronized int initialize(CallbackListener listener) {
        if (listener == null || mContext == null)
            return SFAE_INVALID_PARAM;
        mListener = listener;
        return SFAE_SUCCESSFUL;
    }

    public synchronized void cleanup() {
        for (Conference conference : new ArrayList<>(mConferences.values()))
            deleteConference(conference.id);
        mTone = null;
        mListener = null;
    }

    public String getVersion() {
        return "SFAudioEngine stand-in";
    }

    public synchronized int createConference(int[] out) {
        if (out == null || out.length < 1)
            return SFAE_INVALID_PARAM;
        Conference conference = new Conference(mNextConferenceId++);
        mConferences.put(conference.id, conference);
        out[0] = conference.id;
        return SFAE_SUCCESSFUL;
    }

    public synchronized void deleteConference(int conferenceId) {
        Conference conference = mConferences.get(conferenceId);
        if (conference == null)
            return;
        for (Stream stream : new ArrayList<>(conference.streams.values()))
            stop(conference, stream);
        mConferences.remove(conferenceId);
    }

    public synchronized int createStream(int conferenceId, int[] out) {
        Conference conference = mConferences.get(conferenceId);
        if (conference == null || out == null || out.length < 1)
            return SFAE_INVALID_PARAM;
        Stream stream = new Stream(mNextStreamId++);
        conference.streams.put(stream.id, stream);
        out[0] = stream.id;
        return SFAE_SUCCESSFUL;
    }

    public synchronized void deleteStream(int conferenceId, int streamId) {
        Conference conference = mConferences.get(conferenceId);
        Stream stream = stream(conferenceId, streamId);
        if (stream == null)
            return;
        stop(conference, stream);
        conference.streams.remove(streamId);
    }

    public synchronized boolean isIdle(int conferenceId, int streamId) {
        Stream stream = stream(conferenceId, streamId);
        return stream != null && !stream.setuped && !stream.running;
    }

    public synchronized boolean isSetuped(int conferenceId, int streamId) {
        Stream stream = stream(conferenceId, streamId);
        return stream != null && stream.setuped && !stream.running;
    }

    public synchronized boolean isRunning(int conferenceId, int streamId) {
        Stream stream = stream(conferenceId, streamId);
        return stream != null && stream.running;
    }

    public synchronized void stopStream(int conferenceId, int streamId) {
        Stream stream = stream(conferenceId, streamId);
        if (stream != null)
            stop(mConferences.get(conferenceId), stream);
    }

    /** Back to idle; a recording is closed into its WAV file, a play is cancelled. */
    private void stop(Conference conference, final Stream stream) {
        boolean wasRunning = stream.running;
        if (stream.completion != null) {
            stream.completion.cancel(false);
            stream.completion = null;
        }
        if (stream.kind == Kind.FILE_RECORD && wasRunning) {
            long millis = System.currentTimeMillis() - stream.recordStart;
            final int result = writeSilenceWav(stream.path, millis);
            if (result != SFAE_SUCCESSFUL)
                report(l -> l.onErrorNotify(conference.id, stream.id, result));
        }
        if (stream.kind == Kind.NETWORK && wasRunning) {
            final Profile profile = stream.profile;
            report(l -> l.onNetworkStreamDisconnected(conference.id, stream.id, profile, SFAE_SUCCESSFUL));
        }
        stream.setuped = false;
        stream.running = false;
        stream.kind = Kind.NONE;
        stream.data = null;
    }

    private Stream stream(int conferenceId, int streamId) {
        Conference conference = mConferences.get(conferenceId);
        return conference == null ? null : conference.streams.get(streamId);
    }

    private interface Event {
        void send(CallbackListener listener);
    }

    private void report(final Event event) {
        final CallbackListener listener = mListener;
        if (listener != null)
            mThread.execute(() -> event.send(listener));
    }

    // ---------------------------------------------------------------- network stream (RTP)

    public synchronized int setupNetworkStream(int conferenceId, int streamId, StreamDirection direction,
            Profile profile, Proto proto, String localAddress, int localPort) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || direction == null || profile == null || proto == null || localPort < 0 || localPort > 65535)
            return SFAE_INVALID_PARAM;
        if (stream.setuped || stream.running)
            return SFAE_INVALID_STATE;
        stream.kind = Kind.NETWORK;
        stream.direction = direction;
        stream.profile = profile;
        stream.localAddress = localAddress == null ? "" : localAddress;
        stream.localPort = localPort;
        stream.codec = -1;
        stream.pauseSending = 0;
        stream.decryptKey = null;
        byte[] key = new byte[SRTP_KEY_LENGTH];
        mRandom.nextBytes(key);
        stream.encryptKey = Base64.getEncoder().encodeToString(key);
        stream.setuped = true;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int startNetworkStream(final int conferenceId, int streamId, String remoteAddress, int rtpPort,
            int rtcpPort) {
        final Stream stream = stream(conferenceId, streamId);
        if (stream == null || remoteAddress == null || remoteAddress.isEmpty() || rtpPort <= 0 || rtpPort > 65535
                || rtcpPort <= 0 || rtcpPort > 65535)
            return SFAE_INVALID_PARAM;
        if (stream.kind != Kind.NETWORK || !stream.setuped || stream.running)
            return SFAE_INVALID_STATE;
        if (stream.codec < 0)
            return SFAE_CODEC_ERROR;
        stream.remoteAddress = remoteAddress;
        stream.remoteRtpPort = rtpPort;
        stream.remoteRtcpPort = rtcpPort;
        stream.running = true;
        final Profile profile = stream.profile;
        report(l -> l.onNetworkStreamConnected(conferenceId, stream.id, profile, SFAE_SUCCESSFUL));
        return SFAE_SUCCESSFUL;
    }

    public synchronized int getLocalAddress(int conferenceId, int streamId, Profile profile, String[] addressOut,
            int[] portOut) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || addressOut == null || portOut == null || addressOut.length < 1 || portOut.length < 1)
            return SFAE_INVALID_PARAM;
        if (stream.kind != Kind.NETWORK || stream.profile != profile)
            return SFAE_INVALID_STATE;
        addressOut[0] = stream.localAddress;
        portOut[0] = stream.localPort;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int pauseSendingNetworkStream(int conferenceId, int streamId, int pause) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || (pause != 0 && pause != 1))
            return SFAE_INVALID_PARAM;
        if (stream.kind != Kind.NETWORK || !stream.running)
            return SFAE_INVALID_STATE;
        stream.pauseSending = pause;
        return SFAE_SUCCESSFUL;
    }

    public int getCodecCapsCount() {
        return CODECS.length;
    }

    public int getCodecName(int codecIndex, String[] nameOut) {
        if (codecIndex < 0 || codecIndex >= CODECS.length || nameOut == null || nameOut.length < 1)
            return SFAE_INVALID_PARAM;
        nameOut[0] = CODECS[codecIndex];
        return SFAE_SUCCESSFUL;
    }

    public int findCodec(String name) {
        int index = Arrays.asList(CODECS).indexOf(name);
        return index >= 0 ? index : SFAE_UNSUPPORTED;
    }

    public synchronized int setupCodec(int conferenceId, int streamId, int codecIndex, int localPayloadType,
            int remotePayloadType) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || codecIndex < 0 || codecIndex >= CODECS.length || localPayloadType < 0
                || localPayloadType > 127 || remotePayloadType < 0 || remotePayloadType > 127)
            return SFAE_INVALID_PARAM;
        if (stream.kind != Kind.NETWORK || stream.running)
            return SFAE_INVALID_STATE;
        stream.codec = codecIndex;
        stream.localPayloadType = localPayloadType;
        stream.remotePayloadType = remotePayloadType;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int getCurrentCodec(int conferenceId, int streamId, int[] codecOut, int[] localPayloadTypeOut,
            int[] remotePayloadTypeOut) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || codecOut == null || codecOut.length < 1)
            return SFAE_INVALID_PARAM;
        if (stream.kind != Kind.NETWORK || stream.codec < 0)
            return SFAE_INVALID_STATE;
        codecOut[0] = stream.codec;
        if (localPayloadTypeOut != null && localPayloadTypeOut.length > 0)
            localPayloadTypeOut[0] = stream.localPayloadType;
        if (remotePayloadTypeOut != null && remotePayloadTypeOut.length > 0)
            remotePayloadTypeOut[0] = stream.remotePayloadType;
        return SFAE_SUCCESSFUL;
    }

    /** Our SRTP key, made when the network stream was set up. */
    public synchronized int getEncryptKey(int conferenceId, int streamId, String[] keyOut) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || keyOut == null || keyOut.length < 1)
            return SFAE_INVALID_PARAM;
        if (stream.kind != Kind.NETWORK || stream.encryptKey == null)
            return SFAE_INVALID_STATE;
        keyOut[0] = stream.encryptKey;
        return SFAE_SUCCESSFUL;
    }

    /** The far end's SRTP key: base64 of master key and salt. */
    public synchronized int setDecryptKey(int conferenceId, int streamId, String key) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || key == null)
            return SFAE_INVALID_PARAM;
        if (stream.kind != Kind.NETWORK)
            return SFAE_INVALID_STATE;
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(key);
        } catch (IllegalArgumentException e) {
            return SFAE_INVALID_PARAM;
        }
        if (raw.length != SRTP_KEY_LENGTH)
            return SFAE_INVALID_PARAM;
        stream.decryptKey = key;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int setDtmfParam(int conferenceId, int streamId, Dtmf dtmf, int localPayloadType,
            int remotePayloadType) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || dtmf == null)
            return SFAE_INVALID_PARAM;
        if (dtmf == Dtmf.SFAE_DTMF_OUTBAND && (localPayloadType < 96 || localPayloadType > 127
                || remotePayloadType < 96 || remotePayloadType > 127))
            return SFAE_INVALID_PARAM;
        stream.dtmf = dtmf;
        stream.dtmfLocalPayloadType = localPayloadType;
        stream.dtmfRemotePayloadType = remotePayloadType;
        return SFAE_SUCCESSFUL;
    }

    /** One tone on the conference: played locally, and sent on a running network stream. */
    public synchronized int putDtmf(int conferenceId, String tone) {
        Conference conference = mConferences.get(conferenceId);
        if (conference == null || tone == null || tone.length() != 1 || DTMF_TONES.indexOf(tone.charAt(0)) < 0)
            return SFAE_INVALID_PARAM;
        conference.dtmfSent.append(tone);
        return SFAE_SUCCESSFUL;
    }

    // ---------------------------------------------------------------- device streams

    public synchronized int setupDeviceStream(int conferenceId, int streamId, StreamDirection direction, int deviceId) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || direction == null)
            return SFAE_INVALID_PARAM;
        if (stream.setuped || stream.running)
            return SFAE_INVALID_STATE;
        boolean input = direction == StreamDirection.SFAE_STREAM_DIRECTION_IN;
        boolean output = direction == StreamDirection.SFAE_STREAM_DIRECTION_OUT;
        if ((deviceId == DEVICE_MIC && !input) || ((deviceId == DEVICE_LOUDSPEAKER || deviceId == DEVICE_EARPIECE) && !output))
            return SFAE_INVALID_PARAM;
        if (deviceId != DEVICE_MIC && deviceId != DEVICE_LOUDSPEAKER && deviceId != DEVICE_EARPIECE)
            return SFAE_DEVICE_ERROR;
        stream.kind = Kind.DEVICE;
        stream.direction = direction;
        stream.deviceId = deviceId;
        stream.setuped = true;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int startDeviceStream(int conferenceId, int streamId) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null)
            return SFAE_INVALID_PARAM;
        if (stream.kind != Kind.DEVICE || !stream.setuped || stream.running)
            return SFAE_INVALID_STATE;
        stream.running = true;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int getMute(int conferenceId, int streamId, int[] muteOut) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || muteOut == null || muteOut.length < 1)
            return SFAE_INVALID_PARAM;
        muteOut[0] = stream.mute;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int setMute(int conferenceId, int streamId, int mute) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || (mute != 0 && mute != 1))
            return SFAE_INVALID_PARAM;
        stream.mute = mute;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int enableEchoCanceller(int conferenceId, int streamId, boolean enable) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null)
            return SFAE_INVALID_PARAM;
        stream.echoCanceller = enable;
        return SFAE_SUCCESSFUL;
    }

    /** kind 384: "type-level" parameter bytes; kind 0: the path bytes of a tuning file. */
    public synchronized int setEchoCancellerConfig(int conferenceId, int streamId, int kind, byte[] data) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || data == null || (kind != 0 && kind != 384))
            return SFAE_INVALID_PARAM;
        if (kind == 0 && !new File(new String(data)).isFile())
            return SFAE_FILE_NOT_FOUND;
        stream.echoCancellerConfig.put(kind, data.clone());
        return SFAE_SUCCESSFUL;
    }

    /** Call-progress tone: fileName names a tone file, "" the tone the engine generates. */
    public synchronized int startPlayTone(Context context, String fileName, int type) {
        if (context == null || fileName == null || type != 0)
            return SFAE_INVALID_PARAM;
        mTone = fileName;
        return SFAE_SUCCESSFUL;
    }

    public synchronized void stopPlayTone() {
        mTone = null;
    }

    // ---------------------------------------------------------------- file streams

    /**
     * IN: plays the WAV file at path (or the WAV bytes in data) ONE_SHOT or CONTINUE.
     * OUT: records to path (play SFAE_PLAY_INVALID).
     */
    public synchronized int setupFileStream(int conferenceId, int streamId, StreamDirection direction, String path,
            byte[] data, Play play, int volume) {
        Stream stream = stream(conferenceId, streamId);
        if (stream == null || direction == null || play == null || volume < 0 || volume > 100)
            return SFAE_INVALID_PARAM;
        if (stream.setuped || stream.running)
            return SFAE_INVALID_STATE;
        if (direction == StreamDirection.SFAE_STREAM_DIRECTION_IN) {
            if (play == Play.SFAE_PLAY_INVALID || (path == null) == (data == null))
                return SFAE_INVALID_PARAM;
            byte[] wav = data;
            if (wav == null) {
                try {
                    wav = readFile(path);
                } catch (FileNotFoundException e) {
                    return SFAE_FILE_NOT_FOUND;
                } catch (IOException e) {
                    return SFAE_FILE_READ_ERROR;
                }
            }
            long millis = wavMillis(wav);
            if (millis < 0)
                return SFAE_FORMAT_ERROR;
            stream.kind = Kind.FILE_PLAY;
            stream.data = wav;
            stream.playMillis = millis;
        } else if (direction == StreamDirection.SFAE_STREAM_DIRECTION_OUT) {
            if (path == null || path.isEmpty() || data != null || play != Play.SFAE_PLAY_INVALID)
                return SFAE_INVALID_PARAM;
            // The file is made now, so an unwritable place is told at setup.
            int result = writeSilenceWav(path, 0);
            if (result != SFAE_SUCCESSFUL)
                return result;
            stream.kind = Kind.FILE_RECORD;
        } else {
            return SFAE_INVALID_PARAM;
        }
        stream.direction = direction;
        stream.path = path;
        stream.play = play;
        stream.volume = volume;
        stream.setuped = true;
        return SFAE_SUCCESSFUL;
    }

    public synchronized int startFileStream(final int conferenceId, final int streamId) {
        final Stream stream = stream(conferenceId, streamId);
        if (stream == null)
            return SFAE_INVALID_PARAM;
        if ((stream.kind != Kind.FILE_PLAY && stream.kind != Kind.FILE_RECORD) || !stream.setuped || stream.running)
            return SFAE_INVALID_STATE;
        stream.running = true;
        if (stream.kind == Kind.FILE_RECORD) {
            stream.recordStart = System.currentTimeMillis();
        } else if (stream.play == Play.SFAE_PLAY_ONE_SHOT) {
            stream.completion = mThread.schedule(() -> {
                CallbackListener listener;
                synchronized (this) {
                    if (stream.completion == null || !stream.running)
                        return;
                    stream.completion = null;
                    stream.running = false;
                    stream.setuped = false;
                    stream.kind = Kind.NONE;
                    stream.data = null;
                    listener = mListener;
                }
                if (listener != null)
                    listener.onPlayFileComplete(conferenceId, streamId);
            }, stream.playMillis, TimeUnit.MILLISECONDS);
        }
        return SFAE_SUCCESSFUL;
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile())
            throw new FileNotFoundException(path);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0)
                    throw new IOException("short read " + path);
                read += n;
            }
            return buffer;
        }
    }

    /** Length of a RIFF/WAVE file in milliseconds, or -1 when it is not one. */
    private static long wavMillis(byte[] wav) {
        if (wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4)) || !"WAVE".equals(new String(wav, 8, 4)))
            return -1;
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = -1;
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4);
            long size = b.getInt(pos + 4) & 0xffffffffL;
            if ("fmt ".equals(id) && size >= 16 && pos + 20 <= wav.length) {
                byteRate = b.getInt(pos + 8 + 8) & 0xffffffffL;
            } else if ("data".equals(id)) {
                if (byteRate <= 0)
                    return -1;
                long dataSize = Math.min(size, wav.length - (pos + 8));
                return dataSize * 1000 / byteRate;
            }
            pos += 8 + size + (size & 1);
        }
        return -1;
    }

    /** A 16-bit mono PCM WAV of silence, millis long. */
    private static int writeSilenceWav(String path, long millis) {
        long samples = Math.max(0, millis) * RECORD_SAMPLE_RATE / 1000;
        long dataSize = samples * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RECORD_SAMPLE_RATE).putInt(RECORD_SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataSize);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            out.write(header.array());
            byte[] zeros = new byte[8192];
            for (long left = dataSize; left > 0; left -= zeros.length)
                out.write(zeros, 0, (int) Math.min(zeros.length, left));
        } catch (IOException e) {
            return SFAE_FILE_WRITE_ERROR;
        }
        return SFAE_SUCCESSFUL;
    }
}
