/*
 * Builds the media capability sets offered for calls and answers related questions about video,
 * bandwidth and ports. getMediaCapability picks a builder from the license state and a CPU NEON
 * check. Each builder orders audio codecs by the G722 and G729 flags and pairs them with a crypto
 * list derived from the transport, and the two full builders add H264 audio-video sets.
 * onOfferedMedia checks and edits an offered EncodingInfo, while the other static helpers return
 * bitrates, bandwidths, a random even media port and fixed SIP ports.
 */
package jp.co.brarara.callcontroller;

import java.util.Locale;
import java.util.Random;

import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.MediaCrypto;
import jp.co.brarara.callcontroller.CallConstants.MediaTransport;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallConstants.VideoResolution;
import jp.co.brarara.supree.SupreeEmbedded.AudioEncodingSet;
import jp.co.brarara.supree.SupreeEmbedded.AudioVideoEncodingSet;
import jp.co.brarara.supree.SupreeEmbedded.EncodingInfo;
import jp.co.brarara.supree.SupreeEmbedded.MediaCapabilities;
import jp.co.brarara.supree.SupreeEmbedded.MediaCryptoInfo;

class Capabilities {
	private static final String Tag = "Capabilities";
	/**
	 * Shared audio codec descriptors. The same instances are placed in every capability array
	 * built below.
	 */
	private static final EncodingInfo Pcmu = new EncodingInfo(1, "PCMU", 0x00, 8000, 0, null, null, 20, 0);
	private static final EncodingInfo Pcma = new EncodingInfo(1, "PCMA", 0x08, 8000, 0, null, null, 20, 0);
	private static final EncodingInfo G729 = new EncodingInfo(1, "G729", 0x12, 8000, 0, null, null, 20, 0);
	private static final EncodingInfo G722 = new EncodingInfo(1, "G722", 0x09, 8000, 0, null, null, 20, 0);

	/**
	 * Key method string set in every MediaCryptoInfo that createMediaCryptoList builds.
	 */
	public static final String CRYPTO_KEY_METHOD = "inline";

	/**
	 * MPEG4 format parameters for QVGA
	 */
	private static final String Mp4vQvgaParam = "profile-level-id=3; config=000001B003000001B50900000100000001200086C4003E85020F0A21";
	/**
	 * MPEG4 format parameters for VGA
	 */
	private static final String Mp4vVgaParam = "profile-level-id=4; config=000001b004000001b50900000100000001200086c4003e8a021e0a21";

	/**
	 * H264 profile level ids
	 */
	public static final String ProfileLevelIdH264Baseline = "42e01f";
	public static final String ProfileLevelIdH264High = "64001f";
	
	/**
	 * Format parameters of the single H264 entry. getProfileLevelId would read "4" from it, the
	 * first character after the prefix.
	 */
	private static final String H264Param = "profile-level-id=42e01f;packetization-mode=1";

	// QVGA video
	private final static int VideoBitrateQvga = 384;
	/**
	 * Returned by getVideoBandwidth for QVGA when the bandwidth is above the narrow-band threshold
	 * and the network is NGN.
	 */
	private static final int VideoBandwidthQvga = 1100;
	private final static String ProfileLevelIdQvga = "3";

	// VGA video
	private final static int VideoBitrateVga = 600;
	private static final int VideoBandwidthVga = 1100;
	private final static String ProfileLevelIdVga = "4";

	// HD 720p video
	public final static int VideoBitrateHD720 = 2000;
	private static final int VideoBandwidthHD720 = 2000;
	
	// Narrow band video
	private static final int NallowBand = 384;
	/**
	 * Bandwidth values from 1 up to NallowBand (384) select this narrow-band bitrate and the
	 * narrow-band bandwidth below, whatever the resolution.
	 */
	private static final int VideoBitrateQvgaNb = 120;
	private static final int VideoBandwidthQvgaNb = 200;

	private static final String ProfileLevelPrefix = "profile-level-id=";
	
	/**
	 * Upper bound that onOfferedMedia applies to an offered frame rate; it is also the frame rate
	 * of the H264 entry.
	 */
	public final static int VideoFrameRate = 30;

	/**
	 * The only video encoding. Every audio-video set built here uses this instance, with the HD720
	 * bitrate and H264Param.
	 */
	private static final EncodingInfo H264 = new EncodingInfo(2, "H264", -1, 90000, VideoBitrateHD720, null, H264Param, 0, VideoFrameRate);
	
	/**
	 * One shared generator that every call to generateDynamicMediaPort draws from.
	 */
	private static final Random mRandomizer = new Random();
	
	/**
	 * 0 and 65535 span the full 16-bit port range; the getters below return these values
	 * unchanged.
	 */
	private final static int MaxPortNumber = 65535;
	private final static int MinPortNumber = 0;
	/**
	 * Fixed SIP ports returned as they are by getSipUdpPort and getSipTlsPort.
	 */
	private static final int SipUdpPort = 5060;
	private static final int SipTlsPort = 5061;

	private static void trace(final String message) {
		Configurations.trace(Tag, message);
	}

	/**
	 * Returns null for any license state other than TRIAL_EXPIRED, IN_TRIAL and BOUGHT. An expired
	 * trial gets a single audio-only set. Active licenses get video sets only when the CPU
	 * supports NEON, and qvgaOnly then selects the variant whose two audio-video sets both carry
	 * the full audio list.
	 */
	static MediaCapabilities getMediaCapability(final LicenseState licensingState
			, final boolean qvgaOnly
			, final MediaTransport transport
			, final MediaCrypto mediaCrypto
			, final boolean isG722
			, final boolean isG729
			, final boolean useVideoCall) {
		trace("getMediaCapability");
	
		MediaCapabilities caps = null;
		
		switch (licensingState) {
		case TRIAL_EXPIRED:
			caps = createLimitedCapability(transport, mediaCrypto, isG722, isG729);
			break;
		case IN_TRIAL:
		case BOUGHT:
			if (isNeonAvailable() == false) {
				caps = createVideolessFreeCapability(transport, mediaCrypto, isG722, isG729);
			} else {
				if (qvgaOnly == true) {
					caps = createQvgaFullFreeCapability(transport, mediaCrypto, isG722, isG729);
				} else {
					caps = createFullFreeCapability(transport, mediaCrypto, isG722, isG729);
				}
			}
			break;
		default:
			break;
		}
		
		return caps;
	}

	/**
	 * Mutates the caller's object: a frame rate above 30 is lowered to 30 in place, so an offer of
	 * 60 becomes 30. The method returns false only when formatParam has no profile-level-id value,
	 * and true otherwise.
	 */
	static boolean onOfferedMedia(final EncodingInfo info, final boolean qvgaOnly) {
		trace("onOfferedMedia >> info=" + info + ", qvgaOnly=" + qvgaOnly);
		Configurations.logObject(info);
		
		Boolean result = true;
		
		// Cap the offered frame rate
		if (info.frameRate > VideoFrameRate) {
			trace("onOfferedMedia Edit info.frameRate " + info.frameRate + " to " + VideoFrameRate);
			info.frameRate = VideoFrameRate;
			trace("onOfferedMedia << true");
			result = true;
		}
		
		// Only checks that a value is present; which level it names is not checked.
		String profileLevelId = getProfileLevelId(info.formatParam);
		if (profileLevelId == null || profileLevelId.isEmpty() == true) {
			Configurations.errorTrace(Tag, "onOfferedMedia: profileLevelId empty => stop");
			trace("onOfferedMedia << false");
			return false;
		}

		trace("onOfferedMedia << result=" + result);
		return result;
	}

	/**
	 * Returns the single character after "profile-level-id=", or null for a null or empty
	 * parameter, a missing prefix or nothing after the prefix. For H264Param the prefix sits at
	 * index 0 and is 17 characters long, so substring(17, 18) gives "4". The bare string
	 * "profile-level-id=" has length 17 and returns null.
	 */
	private static String getProfileLevelId(final String formatParam) {
		trace("getProfileLevelId >> formatParam=" + formatParam);
		
		String profileLevelId = null;

		if (formatParam == null || formatParam.isEmpty() == true) {
			Configurations.errorTrace(Tag, "getProfileLevelId invalid formatParam");
			trace("getProfileLevelId << return null");
			return profileLevelId;
		}

		// The search is case-insensitive. The index found in the lowercased copy is then used on
		// the original string.
		int index = formatParam.toLowerCase(Locale.ENGLISH).indexOf(ProfileLevelPrefix.toLowerCase(Locale.ENGLISH));
		if (index < 0) {
			Configurations.errorTrace(Tag, "getProfileLevelId invalid profile level prefix");
			trace("getProfileLevelId << return null");
			return profileLevelId;
		}

		// Rejects the case where the prefix ends the string, so the substring below always has one
		// character to take.
		if (index + ProfileLevelPrefix.length() >= formatParam.length()) {
			Configurations.errorTrace(Tag, "getProfileLevelId missing profile level value");
			trace("getProfileLevelId << return null");
			return profileLevelId;
		}

		// Only the first character after the prefix is taken
		profileLevelId = formatParam.substring(index + ProfileLevelPrefix.length(), index + ProfileLevelPrefix.length() + 1);
		trace("getProfileLevelId << return profileLevelId=" + profileLevelId);

		return profileLevelId;
	}

	// checks if video is available -> Neon + license (in trial or bought)
	static boolean isVideoAvailable(final LicenseState licensingState) {
		// Uses the same license and NEON condition that getMediaCapability uses to include video
		// sets. Each call repeats the CPU check.
		trace("isVideoAvailable");
		
		boolean ret;

		switch (licensingState) {
		case IN_TRIAL:
		case BOUGHT:
			ret = isNeonAvailable();
			break;

		default:
			ret = false;
			break;
		}

		return ret;
	}

	// checks if audio is available -> license (in trial or bought)
	static boolean isAudioAvailable(final LicenseState licensingState) {
		// True for IN_TRIAL and BOUGHT and false for every other state; no CPU check is involved.
		trace("isAudioAvailable");
		
		boolean ret;

		switch (licensingState) {
		case IN_TRIAL:
		case BOUGHT:
			ret = true;
			break;

		default:
			ret = false;
			break;
		}

		return ret;
	}

	// checks whether the CPU supports NEON
	private static boolean isNeonAvailable() {
		// A new CpuChecker is created on each call. If initialize does not return SUCCESSFUL's
		// value, NEON is treated as unavailable.
		CpuChecker checker = new CpuChecker();
		if (checker.initialize() != Result.SUCCESSFUL.toValue()) {
			return false;
		}
		boolean neon = checker.isNeonSupported();
		checker.cleanup();
		return neon;
	}

	/**
	 * A bandwidth from 1 to 384 overrides the resolution and gives 120. Otherwise VGA gives 600,
	 * QVGA 384 and HD720p 2000, and any other resolution gives -1. A bandwidth of 0 or less does
	 * not count as narrow, so bandwidth 0 with QVGA gives 384.
	 */
	public static int getVideoBitrate(final VideoResolution resolution, final int bandwidth, final int framerate) {
		trace("getVideoBitrate");
		
		int bitrate = -1;
		
		if(bandwidth > 0 && bandwidth <= NallowBand) {
			bitrate = VideoBitrateQvgaNb;
		} else {
			switch (resolution) {
			case VGA:
				bitrate = VideoBitrateVga;
				break;
			case QVGA:
				bitrate = VideoBitrateQvga;
				break;
			case HD720p:
				bitrate = VideoBitrateHD720;
				break;
			default:
				break;
			}
		}
		
		return bitrate;
	}
	
	/**
	 * Gives 0 unless the bandwidth is positive and isNGN is true. In that case 1 to 384 gives 200,
	 * VGA and QVGA give 1100, and any other resolution stays -1. For example, bandwidth 1000 on
	 * NGN with HD720p returns -1.
	 */
	public static int getVideoBandwidth(final VideoResolution resolution, final int bandwidth, final int framerate, boolean isNGN) {
		trace("getVideoBandwidth");
		
		int band = -1;
		
		if(bandwidth > 0 && isNGN == true) {
			if(bandwidth <= NallowBand) {
				band = VideoBandwidthQvgaNb;
			} else {
				switch (resolution) {
				case VGA:
					band = VideoBandwidthVga;
					break;
				case QVGA:
					band = VideoBandwidthQvga;
					break;
				default:
					break;
				}
			}
		} else {
			band = 0;
		}
		
		return band;
	}
	
	/**
	 * This media port select specification is as follows.
	 * .It targets specific media port.
	 * .It uses even number less than 65536.
	 *
	 * @return generated media port
	 */
	public static int generateDynamicMediaPort() {
		trace("generateDynamicMediaPort");
		
		/* the range is taken from the dynamic port range */
		final int MINREG = 24576;
		final int MAXREG = 32767;
		// nextInt(8191) yields 0 to 8190, so the sum is 24576 to 32766. Doubling it gives an even
		// port from 49152 to 65532.
		int mport;
		/* a media port must be an even number */
		mport = (mRandomizer.nextInt(MAXREG-MINREG) + MINREG) * 2;
		return mport;
	}
	
	public static int getSipUdpPort() {
		trace("getSipUdpPort");
		return SipUdpPort;
	}

	public static int getSipTlsPort() {
		trace("getSipTlsPort");
		return SipTlsPort;
	}

	/**
	 * Returns the upper bound of the port range.
	 */
	public static int getMaxPortNumber() {
		trace("getMaxPortNumber");
		return MaxPortNumber;
	}
	
	public static int getMinPortNumber() {
		trace("getMinPortNumber");
		return MinPortNumber;
	}

	private static final MediaCapabilities createFullFreeCapability(final MediaTransport transport
			, final MediaCrypto cryptoType, final boolean isG722, final boolean isG729) {
		trace("createFullFreeCapability");
		// The value 1 stands for SRTP, and the crypto choice below depends on it.
		int mediaTransport = convertSupreeMediaTransport(transport);
		boolean useSecure = ((mediaTransport == 1) ? true : false);
		
		// SRTP uses the requested crypto suite, RTP uses null auth
		MediaCryptoInfo[] crypto = (useSecure == true ? createMediaCryptoList(cryptoType)
				: createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH));
		
		// audio codecs in order of preference
		EncodingInfo[] audioEncodings;
		EncodingInfo[] videoEncodings;
		// For example, isG722 false and isG729 true gives G729, PCMU, PCMA.
		if(isG722 == true) {
			if(isG729 == true) {
				audioEncodings= new EncodingInfo[] {G722, G729, Pcmu, Pcma};
			} else {
				audioEncodings= new EncodingInfo[] {G722, Pcmu, Pcma};
			}
		} else {
			if(isG729 == true) {
				audioEncodings= new EncodingInfo[] {G729, Pcmu, Pcma};
			} else {
				audioEncodings= new EncodingInfo[] {Pcmu, Pcma};
			}
		}
		videoEncodings= new EncodingInfo[] {H264};
		// Both audio sets share the same crypto array instance.
		AudioEncodingSet[] audioEncodingSets = new AudioEncodingSet[] {
				// full codec list
				new AudioEncodingSet(mediaTransport, audioEncodings, crypto),
				// PCMU only
				new AudioEncodingSet(mediaTransport, new EncodingInfo[] { Pcmu }, crypto) };

		// Video always gets its own null-auth crypto list, whatever transport or suite the audio
		// uses.
		AudioVideoEncodingSet[] audioVideoEncodingSets = new AudioVideoEncodingSet[] {
				// full codec list
				new AudioVideoEncodingSet(mediaTransport, audioEncodings, crypto, 0, videoEncodings, 
						createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH)),
				// PCMU only
				new AudioVideoEncodingSet(mediaTransport, new EncodingInfo[] { Pcmu }, crypto, 0, videoEncodings, 
						createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH)) };
		
		MediaCapabilities mediaCapabilities = new MediaCapabilities(audioEncodingSets, null, audioVideoEncodingSets);
		return mediaCapabilities;
	}

	/**
	 * Same as createFullFreeCapability, except that both audio-video sets carry the full audio
	 * list instead of the second one being PCMU only. They still use the shared H264 entry.
	 */
	private static final MediaCapabilities createQvgaFullFreeCapability(final MediaTransport transport
			, final MediaCrypto cryptoType, final boolean isG722, final boolean isG729) {
		int mediaTransport = convertSupreeMediaTransport(transport);
		boolean useSecure = ((mediaTransport == 1) ? true : false);
		
		// SRTP uses the requested crypto suite, RTP uses null auth
		MediaCryptoInfo[] crypto = (useSecure == true ? createMediaCryptoList(cryptoType)
				: createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH));

		// audio codecs in order of preference
		EncodingInfo[] audioEncodings;
		EncodingInfo[] videoEncodings;
		if(isG722 == true) {
			if(isG729 == true) {
				audioEncodings= new EncodingInfo[] {G722, G729, Pcmu, Pcma};
			} else {
				audioEncodings= new EncodingInfo[] {G722, Pcmu, Pcma};
			}
		} else {
			if(isG729 == true) {
				audioEncodings= new EncodingInfo[] {G729, Pcmu, Pcma};
			} else {
				audioEncodings= new EncodingInfo[] {Pcmu, Pcma};
			}
		}
		videoEncodings= new EncodingInfo[] {H264};
		AudioEncodingSet[] audioEncodingSets = new AudioEncodingSet[] {
				// full codec list
				new AudioEncodingSet(mediaTransport, audioEncodings, crypto),
				// PCMU only
				new AudioEncodingSet(mediaTransport, new EncodingInfo[] { Pcmu }, crypto) };

		AudioVideoEncodingSet[] audioVideoEncodingSets = new AudioVideoEncodingSet[] {
				new AudioVideoEncodingSet(mediaTransport, audioEncodings, crypto, 0, videoEncodings, 
						createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH)),
				new AudioVideoEncodingSet(mediaTransport, audioEncodings, crypto, 0, videoEncodings, 
						createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH)) };
		
		MediaCapabilities mediaCapabilities = new MediaCapabilities(audioEncodingSets, null, audioVideoEncodingSets);
		return mediaCapabilities;
	}

	// audio-only capabilities, without video encoding sets
	private static final MediaCapabilities createVideolessFreeCapability(final MediaTransport transport
			, final MediaCrypto cryptoType, final boolean isG722, final boolean isG729) {
		// Chosen for active licenses when the CPU lacks NEON.
		int mediaTransport = convertSupreeMediaTransport(transport);
		boolean useSecure = ((mediaTransport == 1) ? true : false);

		// SRTP uses the requested crypto suite, RTP uses null auth
		MediaCryptoInfo[] crypto = (useSecure == true ? createMediaCryptoList(cryptoType)
				: createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH));

		// audio codecs in order of preference
		EncodingInfo[] audioEncodings;
		if (isG722 == true) {
			if (isG729 == true) {
				audioEncodings = new EncodingInfo[] { G722, G729, Pcmu, Pcma };

			} else {
				audioEncodings = new EncodingInfo[] { G722, Pcmu, Pcma };
			}
		} else {
			if (isG729 == true) {
				audioEncodings = new EncodingInfo[] { G729, Pcmu, Pcma };
			} else {
				audioEncodings = new EncodingInfo[] { Pcmu, Pcma };
			}
		}
		AudioEncodingSet[] audioEncodingSets = new AudioEncodingSet[] {
				// full codec list
				new AudioEncodingSet(mediaTransport, audioEncodings, crypto),
				// PCMU only
				new AudioEncodingSet(mediaTransport, new EncodingInfo[] { Pcmu }, crypto) };

		// Passing null as the third argument leaves out audio-video sets entirely.
		MediaCapabilities mediaCapabilities = new MediaCapabilities(audioEncodingSets, null, null);
		return mediaCapabilities;
	}

	/**
	 * Chosen once a trial has expired. It builds one audio set whose transport is fixed at 0 and
	 * whose crypto is a null-auth list, with no PCMU-only alternative and no video.
	 */
	private static final MediaCapabilities createLimitedCapability(final MediaTransport transport
			, final MediaCrypto cryptoType, final boolean isG722, final boolean isG729) {
		int mediaTransport = convertSupreeMediaTransport(transport);
		boolean useSecure = ((mediaTransport == 1) ? true : false);

		MediaCryptoInfo[] crypto = (useSecure == true ? createMediaCryptoList(cryptoType)
				: createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH));

		// audio codecs in order of preference
		EncodingInfo[] audioEncodings;
		if (isG722 == true) {
			if (isG729 == true) {
				audioEncodings = new EncodingInfo[] { G722, G729, Pcmu, Pcma};

			} else {
				audioEncodings = new EncodingInfo[] { G722, Pcmu, Pcma};
			}
		} else {
			if (isG729 == true) {
				audioEncodings = new EncodingInfo[] { G729, Pcmu, Pcma};
			} else {
				audioEncodings = new EncodingInfo[] { Pcmu, Pcma};
			}
		}
		// limited capability: plain RTP with null auth only
		AudioEncodingSet[] audioEncodingSets = new AudioEncodingSet[] {
				new AudioEncodingSet(0, audioEncodings,
						createMediaCryptoList(MediaCrypto.AES_CM_128_NULL_AUTH))
				};

		MediaCapabilities mediaCapabilities = new MediaCapabilities(audioEncodingSets, null, null);
		return mediaCapabilities;
	}

	/**
	 * Maps the suite to 0, 1 or 2, with 2 also the default for any other value.
	 */
	private static MediaCryptoInfo[] createMediaCryptoList(final MediaCrypto cryptoType) {
		int type = 2;
		switch (cryptoType) {
		case AES_CM_128_HMAC_SHA1_32:
			type = 0;
			break;
		case AES_CM_128_HMAC_SHA1_80:
			type = 1;
			break;
		case AES_CM_128_NULL_AUTH:
			type = 2;
			break;
		default:
			break;
		}

		// Wraps the type in a one-element array that carries the "inline" key method and nulls in
		// its other fields.
		MediaCryptoInfo info = new MediaCryptoInfo(type, null, CRYPTO_KEY_METHOD, null, null);
		MediaCryptoInfo[] cryptoInfos = new MediaCryptoInfo[] { info };
		return cryptoInfos;
	}

	// SRTP -> 1, anything else -> 0 (RTP)
	private static int convertSupreeMediaTransport(final MediaTransport transport) {
		int mediaTransport = 0;
		switch (transport) {
		case SRTP:
			mediaTransport = 1;
			break;
		default:
			break;
		}
		return mediaTransport;
	}
}
