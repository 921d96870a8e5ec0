/*
 * Holds the call controller's shared string constants and a set of enums, each of which converts
 * to and from a plain int through its ordinal. Every enum pairs toValue(), which returns the
 * ordinal, with a static valueOf(int) that indexes values() and treats an out-of-range number in
 * its own way: most return a fixed fallback constant, five return null, and ControllerState relies
 * on an assert. Because the ints are ordinals, inserting or reordering constants shifts every
 * later value on both sides of a conversion. Result adds two lookups of its own, a numeric error
 * code and a string id from R.string, each chosen by a switch rather than by position.
 */
package jp.co.brarara.callcontroller;

/**
 * Class CallConstants
 * This class defines the constants and enums used by the call controller.
 */
public class CallConstants {

	/**
	 * Ringer mode value for silent mode.
	 */
	public static String RINGER_MODE_SILENT = "RINGER_MODE_SILENT";

	/**
	 * Each resolution label joins a name with its pixel size in brackets, e.g. "VGA[640x480]"; no
	 * shown code ties these strings to the VideoResolution enum further down.
	 */
	public static final String VIDEO_RESOLUTION_VGA = "VGA[640x480]";
	public static final String VIDEO_RESOLUTION_QVGA = "QVGA[320x240]";
	public static final String VIDEO_RESOLUTION_CIF = "CIF[352x288]";
	public static final String VIDEO_RESOLUTION_QCIF = "QCIF[176x144]";
	/**
	 * The private constructor stops instantiation; everything here is reached statically or as a
	 * nested enum.
	 */
	private CallConstants() {
	}

	/**
	 * Declared protected, so code outside the package can reach it only from a subclass; any int
	 * outside 0..5 decodes to ON_DESTROY.
	 */
	protected enum Lifecycle {
		ON_CREATE, ON_START, ON_STOP, ON_PAUSE, ON_RESUME, ON_DESTROY;
		/**
		 * The int is the position in the declaration, so ON_CREATE is 0 and ON_START is 1;
		 * valueOf(1) gives ON_START back, and the two only round-trip while the declaration order
		 * is unchanged.
		 */
		public int toValue() {
			return ordinal();
		}
		/**
		 * This overload takes an int, so it sits beside the compiler-generated valueOf(String)
		 * rather than replacing it; passing an int literal selects this one.
		 */
		public static Lifecycle valueOf(int value) {
			Lifecycle[] data = Lifecycle.values();
			// The bounds check turns a bad number into a fallback instead of an
			// ArrayIndexOutOfBoundsException: valueOf(6) and valueOf(-1) both give ON_DESTROY.
			return (value >= 0 && value < data.length) ? data[value] : ON_DESTROY;
		}
	}

	/**
	 * An unknown number decodes to REMOTE, so valueOf(2) is treated as a remote call.
	 */
	public enum CallDirection {
		LOCAL, REMOTE;
		public int toValue() {
			return ordinal();
		}
		public static CallDirection valueOf(int value) {
			CallDirection[] data = CallDirection.values();
			return (value >= 0 && value < data.length) ? data[value] : REMOTE;
		}
	}
	/**
	 * The fallback OTHER_MEDIA is also ordinal 0, so valueOf(0) and valueOf(9) both return it and
	 * the caller cannot tell a real 0 from a bad value.
	 */
	public enum MediaType {
		OTHER_MEDIA, BASIC, AUDIO, VIDEO, VIDEO_AUDIO;
		public int toValue() {
			return ordinal();
		}
		public static MediaType valueOf(int value) {
			MediaType[] data = MediaType.values();
			return (value >= 0 && value < data.length) ? data[value] : OTHER_MEDIA;
		}
	}

	/**
	 * DOWN is ordinal 0 and also the fallback, so any number outside 0..4 reads as no network.
	 */
	public enum Network {
		DOWN, WIFI, WIMAX, MOBILE, ETHERNET;
		public int toValue() {
			return ordinal();
		}
		public static Network valueOf(int value) {
			Network[] data = Network.values();
			return (value >= 0 && value < data.length) ? data[value] : DOWN;
		}
	}
	/**
	 * Fifteen states give ordinals 0..14; valueOf(15) or any negative number falls back to IDLE,
	 * the same as valueOf(0).
	 */
	public enum CallState {
		IDLE, OUTGOING, OUTGOING_RINGING, INCOMING, INCOMING_EXPIRED, ANSWERING, CONNECTED, DISCONNECTING, DISCONNECTED, TRANSFERING, ONHOLD, ONHELD, ACCEPTING, REQUESTING, IN3GCALL;
		public int toValue() {
			return ordinal();
		}
		public static CallState valueOf(int value) {
			CallState[] data = CallState.values();
			return (value >= 0 && value < data.length) ? data[value] : IDLE;
		}
	}

	/**
	 * Unlike the other enums, this one has no fallback value for a bad int.
	 */
	public enum ControllerState {
		INIT, STARTING, IDLE, FAILED, STOPPED, INVALID;
		public int toValue() {
			return ordinal();
		}
		public static ControllerState valueOf(int value) {
			ControllerState data[] = ControllerState.values();
			// With assertions enabled an out-of-range value raises AssertionError here; with them
			// disabled the assert is skipped and data[value] throws
			// ArrayIndexOutOfBoundsException, e.g. for valueOf(6).
			assert (value >= 0 && value < data.length);

			return data[value];
		}
	}

	/**
	 * Each Result has two unrelated numbers: the ordinal used by toValue and valueOf, and the code
	 * from getErrorCode. INVALID_TELEPHONE_NUMBER has ordinal 4 but error code 5, while
	 * VIDEO_UNAVAILABLE has ordinal 19 but error code 4, so the two must never be mixed.
	 */
	public enum Result {
		SUCCESSFUL,

		// Call Controller
		PROGRAM_ERROR, INVALID_PARAM, INVALID_STATE, INVALID_TELEPHONE_NUMBER, UNSUPPORTED, SYSTEM_ERROR, PERMISSION_DENIED, FATAL_ERROR_LICENSE_CHECKER, FATAL_ERROR_CALL_CONTROLLER_INIT, FATAL_ERROR_SUPREE_SERVICE_INIT, FATAL_ERROR_RECORDING_SAVE, SERVICE_DISCONNECTED, WIFI_DISCONNECTED, UNKNOWN, TIMEOUT, ABORTED, CANCELLED, CANCELLED_SIM_CALL_IN_USE, VIDEO_UNAVAILABLE, MANNER_MODE, MAC_NOT_FOUND, CERT_FILE_NOT_FOUND, CERT_FILE_READ_ERROR,

		// AuthServer
		AUTH_SERVER_ERROR_TIMEOUT, AUTH_SERVER_ERROR_NG, AUTH_SERVER_RESPONS, AUTH_EXPIRED_CHANGE,

		// Supree
		SUPREE_PROGRAM_ERROR, SUPREE_SYSTEM_ERROR, SUPREE_INVALID_PARAM, SUPREE_NOT_INITIALIZED, SUPREE_INVALID_SERVICESTATE, SUPREE_INVALID_SESSIONSTATE, SUPREE_INVALID_CHANGEMEDIASTATE, SUPREE_INSUFFICIENT_RESOURCE, SUPREE_NOT_SET_LOCAL_ID, SUPREE_INVALID_LOCAL_ID, SUPREE_INVALID_LOCAL_PORT, SUPREE_NOT_SET_SIP_SERVER_ADDRESS, SUPREE_INVALID_SIP_SERVER_PORT, SUPREE_NETWORK_IF_NOT_FOUND, SUPREE_OPTIONS_TIMEOUT, SUPREE_OPTIONS_FAILED, SUPREE_DIALOG_NOT_EXIST, SUPREE_METHOD_NOT_ALLOWED, SUPREE_UNSUPPORTED_ADDRESSFAMILY, SUPREE_UNSUPPORTED_SIPURISCHEME, SUPREE_INVALID_SIP_REGISTER_EXPIRE_TIME, SUPREE_INVALID_SIP_MIN_SESSION_EXPIRE_TIME, SUPREE_INVALID_SIP_SESSION_EXPIRE_TIME, SUPREE_INVALID_TLS_PARAM, SUPREE_HGW_NOT_FOUND, SUPREE_HGW_TEL_NUM_WAS_ALREADY_USING, SUPREE_NETWORK_LINKDOWN, SUPREE_SIP_PORT_IN_USE, SUPREE_REGISTER_TIMEOUT, SUPREE_REGISTER_FAILED, SUPREE_SIP_AUTH_FAILED, SUPREE_INVALID_REMOTE_ID, SUPREE_BUSY, SUPREE_NO_ANSWER, SUPREE_NOT_ACCEPTABLE, SUPREE_BAD_REQUEST, SUPREE_FORBIDDEN, SUPREE_SERVICE_CONGESTION, SUPREE_RESTRICTED, SUPREE_NOT_IN_CAPABILITIES, SUPREE_INVALID_AUDIO_ENCODING_LIST, SUPREE_INVALID_AUDIO_ENCODING_INFO, SUPREE_INVALID_AUDIO_CRYPTO_LIST, SUPREE_INVALID_VIDEO_ENCODING_LIST, SUPREE_INVALID_VIDEO_ENCODING_INFO, SUPREE_INVALID_VIDEO_CRYPTO_LIST, SUPREE_INVALID_USER_CRYPTO_NAME, SUPREE_DUPLICATED_PAYLOAD_TYPE, SUPREE_NO_AVAILABLE_DYNAMIC_PAYLOAD_TYPE, SUPREE_INVALID_APPLICATION_FORMAT, SUPREE_INVALID_APPLICATION_TRANSPORT, SUPREE_INVALID_APPLICATION_BANDWIDTH, SUPREE_INVALID_APPLICATION_USER_PORT, SUPREE_INVALID_AUDIO_FALLBACK_LIST_HIKARIDENWAUNI2, SUPREE_INVALID_VIDEO_FALLBACK_LIST_HIKARIDENWAUNI2, SUPREE_INVALID_AUDIO_VIDEO_FALLBACK_LIST_HIKARIDENWAUNI2, SUPREE_INVALID_AUDIO_FALLBACK_LIST_PCMU_HIKARIDENWAUNI2, SUPREE_UNSUPPORTED_MEDIA_HIKARIDENWAUNI2, SUPREE_UNSUPPORTED_BANDWIDTH_HIKARIDENWAUNI2, SUPREE_INVALID_MEDIATYPE_IN_EMERGENCY_CALL, SUPREE_TOO_MANY_MEDIA_LINES, SUPREE_MEDIA_CALLBACK_FAILED, SUPREE_INCOMPATIBLE_NETWORK_PROTOCOL, SUPREE_INCOMPATIBLE_NETWORK_ADDRESS_FORMATS, SUPREE_INCOMPATIBLE_TRANSPORT_PROTOCOL, SUPREE_INCOMPATIBLE_CRYPTO_TYPE, SUPREE_MEDIA_TYPE_NOT_AVAILABLE, SUPREE_INCOMPATIBLE_MEDIA_FORMAT, SUPREE_INSUFFICIENT_BANDWIDTH, SUPREE_APPLICATION_MEDIA_PORT_IN_USE, SUPREE_APPLICATION_MEDIA_DISCONNECTED, SUPREE_APPLICATION_MEDIA_ABORTED, SUPREE_UNKNOWN,

		// AudioEngine
		SFAE_PROGRAM_ERROR, SFAE_SYSTEM_ERROR, SFAE_INVALID_PARAM, SFAE_INVALID_STATE, SFAE_UNSUPPORTED, SFAE_INSUFFICIENT_MEMORY, SFAE_INSUFFICIENT_BUFFER, SFAE_NETWORK_ERROR, SFAE_CODEC_ERROR, SFAE_DEVICE_ERROR, SFAE_FORMAT_ERROR, SFAE_FILE_NOT_FOUND, SFAE_FILE_WRITE_ERROR, SFAE_FILE_READ_ERROR, SFAE_LIMITED, SFAE_FATAL_ERROR, SFAE_OTHER,

		// VideoEngine
		SFVE_PROGRAM_ERROR, SFVE_SYSTEM_ERROR, SFVE_INVALID_PARAM, SFVE_INVALID_STATE, SFVE_UNSUPPORTED, SFVE_INSUFFICIENT_MEMORY, SFVE_INSUFFICIENT_BUFFER, SFVE_NETWORK_ERROR, SFVE_CODEC_ERROR, SFVE_DEVICE_ERROR, SFVE_FORMAT_ERROR, SFVE_FILE_NOT_FOUND, SFVE_FILE_WRITE_ERROR, SFVE_FILE_READ_ERROR, SFVE_LIMITED, SFVE_TIMEOUT, SFVE_OVERFLOW, SFVE_DEVICE_NOT_FOUND, SFVE_VIEW_ERROR, SFVE_INCOMPATIBLE, SFVE_FATAL_ERROR, SFVE_RECEIVE_VIDEO_PORTTRAIT, SFVE_RECEIVE_VIDEO_LANSCAPE, SFVE_RECEIVE_VIDEO_PORTTRAIT_HD, SFVE_RECEIVE_VIDEO_LANDSCAPE_HD, SFVE_RECEIVE_VIDEO_PORTTRAIT_VGA, SFVE_RECEIVE_VIDEO_LANDSCAPE_VGA, SFVE_RECEIVE_VIDEO_PORTTRAIT_CIF, SFVE_RECEIVE_VIDEO_LANDSCAPE_CIF, SFVE_OTHER,

		// LicenseChecker Client
		SFLC_TRIAL, SFLC_TEMPORARY_TRIAL, SFLC_TRIAL_EXPIRED, SFLC_NEED_VERSION_UP, SFLC_AUTH_ERROR, SFLC_PROGRAM_ERROR, SFLC_INVALID_PARAM, SFLC_INVALID_STATE, SFLC_INSUFFICIENT_RESOURCE, SFLC_UNSUPPORTED, SFLC_ABORTED, SFLC_IN_PROGRESS, SFLC_NOT_FOUND, SFLC_SYSTEM_ERROR, SFLC_NETWORK_ERROR, SFLC_REQUEST_TIMEOUT, SFLC_SYNTAX_ERROR, SFLC_SERVER_ERROR, SFLC_BAD_REQUEST, SFLC_BAD_APIKEY, SFLC_BAD_WEBKEY, SFLC_ILLEGAL_GUID, SFLC_FORBIDDEN, SFLC_PAYMENT_REQUIRED, SFLC_SERVER_UNSUPPORTED, SFLC_DB_ERROR, SFLC_ILLEGAL_VERSION, SFLC_OLD_VERSION, SFLC_INVALID_PROMOTION_CODE, SFLC_PROMOTION_CODE_ALREADY_USED, SFLC_UNKNOWN,

		/**
		 * SFLC_OTHER is the last constant, so a new one placed before it moves its ordinal; new
		 * constants also need a case in both switches below or they get the defaults.
		 */
		SFLC_OTHER;

		/**
		 * Codes are grouped in hundreds: 0 to 99 for the controller, 101 to 199 for SUPREE_, 201
		 * to 299 for SFAE_, 301 to 399 for SFVE_ and 401 to 499 for SFLC_, with the fatal and
		 * catch-all entries at the top of each band, such as 290 and 299.
		 */
		public int getErrorCode() {
			switch (this) {

			case SUCCESSFUL:
				return 0;

			case PROGRAM_ERROR:
				return 1;

			case INVALID_PARAM:
				return 2;

			case INVALID_STATE:
				return 3;

			// VIDEO_UNAVAILABLE takes code 4 although it is declared after
			// INVALID_TELEPHONE_NUMBER, which takes 5; codes follow this switch, not declaration
			// order.
			case VIDEO_UNAVAILABLE:
				return 4;

			case INVALID_TELEPHONE_NUMBER:
				return 5;

			case UNSUPPORTED:
				return 6;

			case SYSTEM_ERROR:
				return 7;

			case PERMISSION_DENIED:
				return 8;

			case FATAL_ERROR_LICENSE_CHECKER:
				return 9;

			case SERVICE_DISCONNECTED:
				return 10;

			case WIFI_DISCONNECTED:
				return 11;

			case TIMEOUT:
				return 12;

			case ABORTED:
				return 13;

			case CANCELLED:
				return 14;

			case MANNER_MODE:
				return 15;

			case MAC_NOT_FOUND:
				return 16;

			case CERT_FILE_NOT_FOUND:
				return 17;

			case CERT_FILE_READ_ERROR:
				return 18;

			// This code lies outside the 0 to 18 run used by the other controller cases, as do 87
			// to 89 and 99 below; they are fixed numbers, not derived from position.
			case CANCELLED_SIM_CALL_IN_USE:
				return 61;

			case FATAL_ERROR_CALL_CONTROLLER_INIT:
				return 87;

			case FATAL_ERROR_SUPREE_SERVICE_INIT:
				return 88;

			case FATAL_ERROR_RECORDING_SAVE:
				return 89;

			// UNKNOWN is also what Result.valueOf returns for a bad int, so such a value reports
			// code 99.
			case UNKNOWN:
				return 99;

			case SUPREE_PROGRAM_ERROR:
				return 101;

			case SUPREE_SYSTEM_ERROR:
				return 102;

			case SUPREE_INVALID_PARAM:
				return 103;

			case SUPREE_NOT_INITIALIZED:
				return 104;

			case SUPREE_INVALID_SERVICESTATE:
				return 105;

			case SUPREE_INVALID_SESSIONSTATE:
				return 106;

			case SUPREE_INVALID_CHANGEMEDIASTATE:
				return 107;

			case SUPREE_INSUFFICIENT_RESOURCE:
				return 108;

			case SUPREE_NOT_SET_LOCAL_ID:
				return 109;

			case SUPREE_INVALID_LOCAL_ID:
				return 110;

			case SUPREE_INVALID_LOCAL_PORT:
				return 111;

			case SUPREE_NOT_SET_SIP_SERVER_ADDRESS:
				return 112;

			case SUPREE_INVALID_SIP_SERVER_PORT:
				return 113;

			case SUPREE_NETWORK_IF_NOT_FOUND:
				return 114;

			// SUPREE_OPTIONS_TIMEOUT, SUPREE_OPTIONS_FAILED, SUPREE_DIALOG_NOT_EXIST and
			// SUPREE_METHOD_NOT_ALLOWED are declared between 114 and 115 but have no case, so they
			// reach the default and return 999.
			case SUPREE_UNSUPPORTED_ADDRESSFAMILY:
				return 115;

			case SUPREE_UNSUPPORTED_SIPURISCHEME:
				return 116;

			case SUPREE_INVALID_SIP_REGISTER_EXPIRE_TIME:
				return 117;

			case SUPREE_INVALID_SIP_MIN_SESSION_EXPIRE_TIME:
				return 118;

			case SUPREE_INVALID_SIP_SESSION_EXPIRE_TIME:
				return 119;

			case SUPREE_INVALID_TLS_PARAM:
				return 120;

			case SUPREE_HGW_NOT_FOUND:
				return 121;

			case SUPREE_HGW_TEL_NUM_WAS_ALREADY_USING:
				return 122;

			case SUPREE_NETWORK_LINKDOWN:
				return 123;

			case SUPREE_SIP_PORT_IN_USE:
				return 124;

			case SUPREE_REGISTER_TIMEOUT:
				return 125;

			case SUPREE_REGISTER_FAILED:
				return 126;

			case SUPREE_SIP_AUTH_FAILED:
				return 127;

			case SUPREE_INVALID_REMOTE_ID:
				return 128;

			case SUPREE_BUSY:
				return 129;

			case SUPREE_NO_ANSWER:
				return 130;

			case SUPREE_NOT_ACCEPTABLE:
				return 131;

			case SUPREE_BAD_REQUEST:
				return 132;

			case SUPREE_FORBIDDEN:
				return 133;

			case SUPREE_SERVICE_CONGESTION:
				return 134;

			case SUPREE_RESTRICTED:
				return 135;

			case SUPREE_NOT_IN_CAPABILITIES:
				return 136;

			case SUPREE_INVALID_AUDIO_ENCODING_LIST:
				return 137;

			case SUPREE_INVALID_AUDIO_ENCODING_INFO:
				return 138;

			case SUPREE_INVALID_AUDIO_CRYPTO_LIST:
				return 139;

			case SUPREE_INVALID_VIDEO_ENCODING_LIST:
				return 140;

			case SUPREE_INVALID_VIDEO_ENCODING_INFO:
				return 141;

			case SUPREE_INVALID_VIDEO_CRYPTO_LIST:
				return 142;

			case SUPREE_INVALID_USER_CRYPTO_NAME:
				return 143;

			case SUPREE_DUPLICATED_PAYLOAD_TYPE:
				return 144;

			case SUPREE_NO_AVAILABLE_DYNAMIC_PAYLOAD_TYPE:
				return 145;

			case SUPREE_INVALID_APPLICATION_FORMAT:
				return 146;

			case SUPREE_INVALID_APPLICATION_TRANSPORT:
				return 147;

			case SUPREE_INVALID_APPLICATION_BANDWIDTH:
				return 148;

			case SUPREE_INVALID_APPLICATION_USER_PORT:
				return 149;

			case SUPREE_INVALID_AUDIO_FALLBACK_LIST_HIKARIDENWAUNI2:
				return 150;

			case SUPREE_INVALID_VIDEO_FALLBACK_LIST_HIKARIDENWAUNI2:
				return 151;

			case SUPREE_INVALID_AUDIO_VIDEO_FALLBACK_LIST_HIKARIDENWAUNI2:
				return 152;

			case SUPREE_INVALID_AUDIO_FALLBACK_LIST_PCMU_HIKARIDENWAUNI2:
				return 153;

			case SUPREE_UNSUPPORTED_MEDIA_HIKARIDENWAUNI2:
				return 154;

			case SUPREE_UNSUPPORTED_BANDWIDTH_HIKARIDENWAUNI2:
				return 155;

			case SUPREE_INVALID_MEDIATYPE_IN_EMERGENCY_CALL:
				return 156;

			case SUPREE_TOO_MANY_MEDIA_LINES:
				return 157;

			case SUPREE_MEDIA_CALLBACK_FAILED:
				return 158;

			case SUPREE_INCOMPATIBLE_NETWORK_PROTOCOL:
				return 159;

			case SUPREE_INCOMPATIBLE_NETWORK_ADDRESS_FORMATS:
				return 160;

			case SUPREE_INCOMPATIBLE_TRANSPORT_PROTOCOL:
				return 161;

			case SUPREE_INCOMPATIBLE_CRYPTO_TYPE:
				return 162;

			case SUPREE_MEDIA_TYPE_NOT_AVAILABLE:
				return 163;

			case SUPREE_INCOMPATIBLE_MEDIA_FORMAT:
				return 164;

			case SUPREE_INSUFFICIENT_BANDWIDTH:
				return 165;

			case SUPREE_APPLICATION_MEDIA_PORT_IN_USE:
				return 166;

			case SUPREE_APPLICATION_MEDIA_DISCONNECTED:
				return 167;

			case SUPREE_APPLICATION_MEDIA_ABORTED:
				return 168;

			// 199 closes the Supree band; numbers from 169 to 198 are not assigned by any case.
			case SUPREE_UNKNOWN:
				return 199;

			case SFAE_PROGRAM_ERROR:
				return 201;

			case SFAE_SYSTEM_ERROR:
				return 202;

			case SFAE_INVALID_PARAM:
				return 203;

			case SFAE_INVALID_STATE:
				return 204;

			case SFAE_UNSUPPORTED:
				return 205;

			case SFAE_INSUFFICIENT_MEMORY:
				return 206;

			case SFAE_INSUFFICIENT_BUFFER:
				return 207;

			case SFAE_NETWORK_ERROR:
				return 208;

			case SFAE_CODEC_ERROR:
				return 209;

			case SFAE_DEVICE_ERROR:
				return 210;

			case SFAE_FORMAT_ERROR:
				return 211;

			case SFAE_FILE_NOT_FOUND:
				return 212;

			case SFAE_FILE_WRITE_ERROR:
				return 213;

			case SFAE_FILE_READ_ERROR:
				return 214;

			case SFAE_LIMITED:
				return 215;

			// The audio engine codes jump from 215 straight to 290, leaving 216 to 289 unassigned.
			case SFAE_FATAL_ERROR:
				return 290;

			case SFAE_OTHER:
				return 299;

			case SFVE_PROGRAM_ERROR:
				return 301;

			case SFVE_SYSTEM_ERROR:
				return 302;

			case SFVE_INVALID_PARAM:
				return 303;

			case SFVE_INVALID_STATE:
				return 304;

			case SFVE_UNSUPPORTED:
				return 305;

			case SFVE_INSUFFICIENT_MEMORY:
				return 306;

			case SFVE_INSUFFICIENT_BUFFER:
				return 307;

			case SFVE_NETWORK_ERROR:
				return 308;

			case SFVE_CODEC_ERROR:
				return 309;

			case SFVE_DEVICE_ERROR:
				return 310;

			case SFVE_FORMAT_ERROR:
				return 311;

			case SFVE_FILE_NOT_FOUND:
				return 312;

			case SFVE_FILE_WRITE_ERROR:
				return 313;

			case SFVE_FILE_READ_ERROR:
				return 314;

			case SFVE_LIMITED:
				return 315;

			case SFVE_TIMEOUT:
				return 316;

			case SFVE_OVERFLOW:
				return 317;

			case SFVE_DEVICE_NOT_FOUND:
				return 318;

			case SFVE_VIEW_ERROR:
				return 319;

			case SFVE_INCOMPATIBLE:
				return 320;

			// Code 390 is followed by the eight received-video constants at 391 to 398, which fill
			// the band up to SFVE_OTHER at 399.
			case SFVE_FATAL_ERROR:
				return 390;
			case SFVE_RECEIVE_VIDEO_PORTTRAIT:
				return 391;
			case SFVE_RECEIVE_VIDEO_LANSCAPE:
				return 392;
			case SFVE_RECEIVE_VIDEO_PORTTRAIT_HD:
				return 393;
			case SFVE_RECEIVE_VIDEO_LANDSCAPE_HD:
				return 394;
			case SFVE_RECEIVE_VIDEO_PORTTRAIT_VGA:
				return 395;
			case SFVE_RECEIVE_VIDEO_LANDSCAPE_VGA:
				return 396;
			case SFVE_RECEIVE_VIDEO_PORTTRAIT_CIF:
				return 397;
			case SFVE_RECEIVE_VIDEO_LANDSCAPE_CIF:
				return 398;
			case SFVE_OTHER:
				return 399;

			case SFLC_TRIAL:
				return 401;

			case SFLC_TEMPORARY_TRIAL:
				return 402;

			case SFLC_TRIAL_EXPIRED:
				return 403;

			case SFLC_NEED_VERSION_UP:
				return 404;

			case SFLC_AUTH_ERROR:
				return 405;

			case SFLC_PROGRAM_ERROR:
				return 406;

			case SFLC_INVALID_PARAM:
				return 407;

			case SFLC_INVALID_STATE:
				return 408;

			case SFLC_INSUFFICIENT_RESOURCE:
				return 409;

			case SFLC_UNSUPPORTED:
				return 410;

			case SFLC_ABORTED:
				return 411;

			case SFLC_IN_PROGRESS:
				return 412;

			case SFLC_NOT_FOUND:
				return 413;

			case SFLC_SYSTEM_ERROR:
				return 414;

			case SFLC_NETWORK_ERROR:
				return 415;

			case SFLC_REQUEST_TIMEOUT:
				return 416;

			case SFLC_SYNTAX_ERROR:
				return 417;

			case SFLC_SERVER_ERROR:
				return 418;

			case SFLC_BAD_REQUEST:
				return 419;

			case SFLC_BAD_APIKEY:
				return 420;

			case SFLC_BAD_WEBKEY:
				return 421;

			case SFLC_ILLEGAL_GUID:
				return 422;

			case SFLC_FORBIDDEN:
				return 423;

			case SFLC_PAYMENT_REQUIRED:
				return 424;

			case SFLC_SERVER_UNSUPPORTED:
				return 425;

			case SFLC_DB_ERROR:
				return 426;

			case SFLC_ILLEGAL_VERSION:
				return 427;

			case SFLC_OLD_VERSION:
				return 428;
			case SFLC_INVALID_PROMOTION_CODE:
				return 429;
			case SFLC_PROMOTION_CODE_ALREADY_USED:
				return 430;

			// The license band ends with 490 and 499, leaving 431 to 489 unassigned.
			case SFLC_UNKNOWN:
				return 490;

			case SFLC_OTHER:
				return 499;

			// Reached by the four AuthServer constants and the four Supree constants noted above;
			// 999 lies outside every band, so it marks a Result with no code of its own.
			default:
				return 999; // 定義されていない Result に対するデフォルト値を返す.

			}
		}

		/**
		 * Package-private, so only code in this package can ask for the message id. SUCCESSFUL
		 * returns -1, which is not an R.string value and means there is no message to show; every
		 * other constant yields an R.string id, and many share one.
		 */
		int getStringResourceId() {
			switch (this) {

			case SUCCESSFUL:
				return -1;

			case VIDEO_UNAVAILABLE:
				return R.string.error_callcontroller_video_unavailable;

			case INVALID_TELEPHONE_NUMBER:
				return R.string.error__invalid_telephone_number;

			case FATAL_ERROR_LICENSE_CHECKER:
				// This case returns the same id as the default, so removing it would not change
				// the result.
				return R.string.error__unexpected;

			case FATAL_ERROR_CALL_CONTROLLER_INIT:
				return R.string.error__cc_unexpected;
			case FATAL_ERROR_SUPREE_SERVICE_INIT:
				return R.string.error__supree_unexpected;
			case FATAL_ERROR_RECORDING_SAVE:
				return R.string.error__save_unexpected;

			case WIFI_DISCONNECTED:
				return R.string.error_callcontroller_network_disconnected;

			// ABORTED and CANCELLED fall through to a single shared message.
			case ABORTED:
			case CANCELLED:
				return R.string.error_callcontroller_cancelled;

			case MANNER_MODE:
				return R.string.error_callcontroller_manner_mode;

			// MAC_NOT_FOUND is grouped with the network failures below and shows the same message
			// as them.
			case MAC_NOT_FOUND:
				return R.string.error_supree_network_error;

			case CERT_FILE_NOT_FOUND:
				return R.string.error_callcontroller_cert_file_not_found;

			case CERT_FILE_READ_ERROR:
				return R.string.error_callcontroller_cert_file_read_error;

			// Errors from three sources, Supree and the license client, are folded into one
			// network message here.
			case SUPREE_NETWORK_IF_NOT_FOUND:
			case SUPREE_NETWORK_LINKDOWN:
			case SUPREE_INCOMPATIBLE_NETWORK_PROTOCOL:
			case SUPREE_INCOMPATIBLE_NETWORK_ADDRESS_FORMATS:
			case SFLC_NETWORK_ERROR:
				return R.string.error_supree_network_error;

			// Memory and resource shortages from four subsystems share one message, e.g.
			// SFAE_INSUFFICIENT_MEMORY and SFLC_INSUFFICIENT_RESOURCE.
			case SUPREE_INSUFFICIENT_RESOURCE:
			case SFAE_INSUFFICIENT_MEMORY:
			case SFVE_INSUFFICIENT_MEMORY:
			case SFLC_INSUFFICIENT_RESOURCE:
				return R.string.error_insufficient_resource;

			case SUPREE_NOT_SET_LOCAL_ID:
				return R.string.error_supree_not_set_local_id;

			case SUPREE_INVALID_LOCAL_ID:
				return R.string.error_supree_invalid_local_id;

			// A bad local port and a bad SIP server port produce the same text.
			case SUPREE_INVALID_LOCAL_PORT:
			case SUPREE_INVALID_SIP_SERVER_PORT:
				return R.string.error_supree_invalid_port_number;

			case SUPREE_NOT_SET_SIP_SERVER_ADDRESS:
				return R.string.error_supree_not_set_sip_server_address;

			case SUPREE_INVALID_TLS_PARAM:
				return R.string.error_supree_invalid_tls_param;

			case SUPREE_HGW_NOT_FOUND:
				return R.string.error_supree_hgw_not_found;

			case SUPREE_HGW_TEL_NUM_WAS_ALREADY_USING:
				return R.string.error_supree_ext_num_was_already_using;

			case SUPREE_SIP_PORT_IN_USE:
				return R.string.error_supree_sip_port_in_use;

			case SUPREE_REGISTER_TIMEOUT:
				return R.string.error_supree_register_timeout;

			case SUPREE_REGISTER_FAILED:
				return R.string.error_supree_register_failed;

			case SUPREE_SIP_AUTH_FAILED:
				return R.string.error_supree_sip_auth_failed;

			case SUPREE_INVALID_REMOTE_ID:
				return R.string.error_supree_invalid_remote_id;

			case SUPREE_BUSY:
				return R.string.error_supree_busy;

			case SUPREE_NO_ANSWER:
				return R.string.error_supree_no_answer;

			case SUPREE_NOT_ACCEPTABLE:
				return R.string.error_supree_not_acceptable;

			case SUPREE_BAD_REQUEST:
				return R.string.error_supree_bad_request;

			case SUPREE_FORBIDDEN:
				return R.string.error_supree_forbidden;

			case SUPREE_SERVICE_CONGESTION:
				return R.string.error_supree_service_congestion;

			case SUPREE_RESTRICTED:
				return R.string.error_supree_restricted;

			case SUPREE_INCOMPATIBLE_TRANSPORT_PROTOCOL:
				return R.string.error_supree_incompatible_transport_protocol;

			case SUPREE_INCOMPATIBLE_CRYPTO_TYPE:
				return R.string.error_supree_incompatible_crypt_type;

			// Both media mismatches share one id, so the user cannot tell them apart.
			case SUPREE_MEDIA_TYPE_NOT_AVAILABLE:
			case SUPREE_INCOMPATIBLE_MEDIA_FORMAT:
				return R.string.error_supree_unsupoorted_mediatype;

			// Unlike the Supree network group above, the audio and video engine network errors use
			// a separate id.
			case SFAE_NETWORK_ERROR:
			case SFVE_NETWORK_ERROR:
				return R.string.error_network_error;

			case SFAE_DEVICE_ERROR:
				return R.string.error_sfae_device_error;

			case SFAE_FILE_WRITE_ERROR:
				return R.string.error_sfae_file_write_error;

			case SFAE_FILE_READ_ERROR:
				return R.string.error_sfae_file_read_error;

			case SFVE_DEVICE_ERROR:
				return R.string.error_sfve_device_error;

			case SFVE_DEVICE_NOT_FOUND:
				return R.string.error_sfve_device_not_found;

			case SFVE_INCOMPATIBLE:
				return R.string.error_sfve_incompatible;

			case SFLC_TRIAL_EXPIRED:
				return R.string.error_sflc_trial_expired;

			// Error codes 404 and 428 differ, yet both results show the same update message.
			case SFLC_NEED_VERSION_UP:
			case SFLC_OLD_VERSION:
				return R.string.error_sflc_need_version_up;

			case SFLC_AUTH_ERROR:
				return R.string.error_sflc_auth_error;
				
			case SFLC_SERVER_UNSUPPORTED:
				return R.string.error_sflc_server_unsupported;
			case SFLC_INVALID_PROMOTION_CODE:
				return R.string.error_sflc_invalid_promotion_code;
			case SFLC_PROMOTION_CODE_ALREADY_USED:
				return R.string.error_sflc_promotion_code_already_used;

			// Every constant without a case, such as PROGRAM_ERROR or TIMEOUT, gets the generic
			// unexpected-error id.
			default:
				return R.string.error__unexpected; // 定義されていない Result に対するデフォルト値を返す.

			}
		}

		/**
		 * The argument is an ordinal, not an error code: valueOf(4) returns
		 * INVALID_TELEPHONE_NUMBER, not VIDEO_UNAVAILABLE, and anything out of range returns
		 * UNKNOWN.
		 */
		public static Result valueOf(int value) {
			Result[] data = Result.values();
			return (value >= 0 && value < data.length) ? data[value] : UNKNOWN;
		}
		/**
		 * Returns the ordinal for round-tripping through valueOf; use getErrorCode for the
		 * numbered code.
		 */
		public int toValue() {
			return ordinal();
		}
	}

	/**
	 * An out-of-range int decodes to null here, so callers must check before using the result.
	 */
	public enum CertFormatType {
		NO_CHECK, SYSTEM, PEM, ASN1, PKCS7_ASN1, PKCS7_PEM, PKCS12;
		public int toValue() {
			return ordinal();
		}
		public static CertFormatType valueOf(int value) {
			CertFormatType[] data = CertFormatType.values();
			return (value >= 0 && value < data.length) ? data[value] : null;
		}
	}

	public enum MediaTransport {
		RTP, SRTP;
		/**
		 * Same pattern as the others with the methods in reverse order; a value other than 0 or 1
		 * yields null.
		 */
		public static MediaTransport valueOf(int value) {
			MediaTransport[] data = MediaTransport.values();
			return (value >= 0 && value < data.length) ? data[value] : null;
		}
		public int toValue() {
			return ordinal();
		}
	}

	/**
	 * SOURCE_CAMERA is both ordinal 0 and the fallback for any other bad number.
	 */
	public enum VideoEngineSource {
		SOURCE_CAMERA, SOURCE_IMAGE;
		public int toValue() {
			return ordinal();
		}
		public static VideoEngineSource valueOf(int value) {
			VideoEngineSource[] data = VideoEngineSource.values();
			return (value >= 0 && value < data.length) ? data[value] : SOURCE_CAMERA;
		}
	}

	/**
	 * Here the fallback is the second constant, VOLUME_LOWER, so valueOf(7) lowers rather than
	 * raises the volume.
	 */
	public enum AudioVolume {
		VOLUME_RAISE, VOLUME_LOWER;
		public int toValue() {
			return ordinal();
		}
		public static AudioVolume valueOf(int value) {
			AudioVolume[] data = AudioVolume.values();
			return (value >= 0 && value < data.length) ? data[value] : VOLUME_LOWER;
		}
	}

	/**
	 * A number outside 0..2 decodes to null rather than to a default crypto suite.
	 */
	public enum MediaCrypto {
		AES_CM_128_HMAC_SHA1_32, AES_CM_128_HMAC_SHA1_80, AES_CM_128_NULL_AUTH;
		public int toValue() {
			return ordinal();
		}
		public static MediaCrypto valueOf(int value) {
			MediaCrypto[] data = MediaCrypto.values();
			return (value >= 0 && value < data.length) ? data[value] : null;
		}
	}

	/**
	 * OTHER_MIC, ordinal 0, doubles as the fallback.
	 */
	public enum AudioInputDevice {
		OTHER_MIC, BLUETOOTH_MIC, OUT_MIC;
		public int toValue() {
			return ordinal();
		}
		public static AudioInputDevice valueOf(int value) {
			AudioInputDevice[] data = AudioInputDevice.values();
			return (value >= 0 && value < data.length) ? data[value] : OTHER_MIC;
		}
	}

	/**
	 * OTHER_SPEAKER, ordinal 0, doubles as the fallback for numbers outside 0..3.
	 */
	public enum AudioOutputDevice {
		OTHER_SPEAKER, BLUETOOTH_SPEAKER, OUT_SPEAKER, EAR_SPEAKER;
		public int toValue() {
			return ordinal();
		}
		public static AudioOutputDevice valueOf(int value) {
			AudioOutputDevice[] data = AudioOutputDevice.values();
			return (value >= 0 && value < data.length) ? data[value] : OTHER_SPEAKER;
		}
	}

	/**
	 * CAMERA, ordinal 0, doubles as the fallback.
	 */
	public enum VideoInputDevice {
		CAMERA, IMAGE_FILE;
		public int toValue() {
			return ordinal();
		}
		public static VideoInputDevice valueOf(int value) {
			VideoInputDevice[] data = VideoInputDevice.values();
			return (value >= 0 && value < data.length) ? data[value] : CAMERA;
		}
	}

	/**
	 * OTHER_RESOLUTION occupies 0, so QVGA is 1 and VGA is 2; a bad int also yields
	 * OTHER_RESOLUTION.
	 */
	public enum VideoResolution {
		OTHER_RESOLUTION, QVGA, VGA, QCIF, CIF, HD720p, HD1080i;
		public int toValue() {
			return ordinal();
		}
		public static VideoResolution valueOf(int value) {
			VideoResolution[] data = VideoResolution.values();
			return (value >= 0 && value < data.length) ? data[value] : OTHER_RESOLUTION;
		}
	}

	/**
	 * OTHER_CODEC is ordinal 0 and the fallback; it is a separate constant from
	 * VideoCodecType.OTHER_CODEC despite the shared name.
	 */
	public enum AudioCodecType {
		OTHER_CODEC, G711a_law, G711u_law, G729a, G722;
		public int toValue() {
			return ordinal();
		}
		public static AudioCodecType valueOf(int value) {
			AudioCodecType[] data = AudioCodecType.values();
			return (value >= 0 && value < data.length) ? data[value] : OTHER_CODEC;
		}
	}

	/**
	 * The fallback is the last constant, OFF at ordinal 4, so valueOf(5) switches echo cancelling
	 * off.
	 */
	public enum EchoCancellerType {
		HANDSET, HANDSFREE, AGC_ONLY, OTHER, OFF;
		public int toValue() {
			return ordinal();
		}
		public static EchoCancellerType valueOf(int value) {
			EchoCancellerType[] data = EchoCancellerType.values();
			return (value >= 0 && value < data.length) ? data[value] : OFF;
		}
	}

	/**
	 * OTHER_CODEC is ordinal 0, so MP4V is 1 and H264 is 2, and any bad int decodes to
	 * OTHER_CODEC.
	 */
	public enum VideoCodecType {
		OTHER_CODEC, MP4V, H264;
		public int toValue() {
			return ordinal();
		}
		public static VideoCodecType valueOf(int value) {
			VideoCodecType[] data = VideoCodecType.values();
			return (value >= 0 && value < data.length) ? data[value] : OTHER_CODEC;
		}
	}

	/**
	 * UNKNOWWN_CAMERA is spelled as declared and serves as both ordinal 0 and the fallback.
	 */
	public enum CameraDirection {
		UNKNOWWN_CAMERA, FRONT_CAMERA, REAR_CAMERA;
		public int toValue() {
			return ordinal();
		}
		public static CameraDirection valueOf(int value) {
			CameraDirection[] data = CameraDirection.values();
			return (value >= 0 && value < data.length) ? data[value] : UNKNOWWN_CAMERA;
		}
	}

	/**
	 * An out-of-range number decodes to IN_TRIAL, the same as valueOf(0), not to ERROR.
	 */
	public enum LicenseState {
		IN_TRIAL, BOUGHT, TRIAL_EXPIRED, IN_PROGRESS, ERROR;
		public int toValue() {
			return ordinal();
		}
		public static LicenseState valueOf(int value) {
			LicenseState[] data = LicenseState.values();
			return (value >= 0 && value < data.length) ? data[value] : IN_TRIAL;
		}
	}

	/**
	 * Unknown numbers decode to null, so a caller cannot get a default transport from this method.
	 */
	public enum GenericSipServiceType {
		GENERIC_SIP_UDP, GENERIC_SIP_TCP, GENERIC_SIP_TLS, GENERIC_SIP_TCP_TLS;
		public int toValue() {
			return ordinal();
		}
		public static GenericSipServiceType valueOf(int value) {
			GenericSipServiceType[] data = GenericSipServiceType.values();
			return (value >= 0 && value < data.length) ? data[value] : null;
		}
	}

	/**
	 * Ordinal 0 is SUPREE_SIPURISCHEME_BY_TRANSPORT; any value outside 0..2 returns null.
	 */
	public enum UriScheme {
		SUPREE_SIPURISCHEME_BY_TRANSPORT, SUPREE_SIPURISCHEME_SIP, SUPREE_SIPURISCHEME_SIPS;
		public int toValue() {
			return ordinal();
		}
		public static UriScheme valueOf(int value) {
			UriScheme[] data = UriScheme.values();
			return (value >= 0 && value < data.length) ? data[value] : null;
		}
	}
}
