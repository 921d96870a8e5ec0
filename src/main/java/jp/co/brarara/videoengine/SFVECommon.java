/*
 * Constants shared with the native video engine: frame sizes, codec profile identifiers, bandwidth
 * and quality settings, and the result codes its calls return. SFVEResult.toString turns a result
 * code into a readable message.
 */
package jp.co.brarara.videoengine;

/**
 * Definition of parameter/return value
 */
public class SFVECommon
{
	/* Parameter type */
	public static final int SFVE_QVGA_WIDTH		    = 320;
	/**
	 * Sizes come in width/height pairs; for example, VGA is 640 by 480.
	 */
	public static final int SFVE_QVGA_HEIGHT 	    = 240;
	public static final int SFVE_VGA_WIDTH 			= 640;
	public static final int SFVE_VGA_HEIGHT 		= 480;
	public static final int SFVE_QHD_WIDTH 			= 640;
	public static final int SFVE_QHD_HEIGHT 		= 360;
	public static final int SFVE_QCIF_WIDTH 		= 176;
	public static final int SFVE_QCIF_HEIGHT        = 144;
	public static final int SFVE_CIF_WIDTH 			= 352;
	public static final int SFVE_CIF_HEIGHT 		= 288;
	public static final int SFVE_HD720P_WIDTH 		= 1280;
	public static final int SFVE_HD720P_HEIGHT 		= 720;
	public static final int SFVE_HD1080P_WIDTH 		= 1920;
	public static final int SFVE_HD1080P_HEIGHT 	= 1080;
	
	/**
	 * These are the H.264 profile_idc byte values: 0x42 is 66 (Baseline), 0x4d is 77 (Main) and
	 * 0x64 is 100 (High).
	 */
	public static final int SFVE_BASE_PROFILE 		= 0x42;	// Base Profile[H.264/MPEG-4 AVC]
	public static final int SFVE_MAIN_PROFILE 		= 0x4d;	// Main Profile[H.264/MPEG-4 AVC]
	public static final int SFVE_HIGH_PROFILE		= 0x64;	// High Profile[H.264/MPEG-4 AVC]
	
	/**
	 * These constants are the profile-and-level identifier values for MPEG-4 Visual, which is a
	 * separate set of values from the H.264 profile bytes above.
	 */
	public static final int SFVE_PROFILE_LEVEL_ID_MP4VSP3 = 0x03;	// Simple Profile Level3[MPEG-4 Visual]
	public static final int SFVE_PROFILE_LEVEL_ID_MP4VSP0 = 0x08;	// Simple Profile Level0[MPEG-4 Visual]
	public static final int SFVE_PROFILE_LEVEL_ID_MP4VSP4A	= 0x04;	// Simple Profile Level4a[MPEG-4 Visual]
	
	/**
	 * A bandwidth of zero means best effort and sets no fixed rate.
	 */
	public static final int SFVE_BANDWIDTH_BEST_EFFORT 	= 0;
	
	/**
	 * Quality values run from 0 (best effort) up to 255 (default), with named steps at 8, 32 and
	 * 184.
	 */
	public static final int SFVE_QUALITY_BEST_EFFORT 	= 0;
	public static final int SFVE_QUALITY_HIGH 			= 8;
	public static final int SFVE_QUALITY_HIGHER 		= 32;
	public static final int SFVE_QUALITY_HIGHEST 		= 184;
	public static final int SFVE_QUALITY_DEFAULT 		= 255;
	
	/*
	 * Return code
	 */
	public static class SFVEResult
	{
		/**
		 * SUCCESSFUL is zero, and every error code is negative when read as a signed int; for
		 * example, 0xFFFFFFFF is -1 and INVALID_PARAM (0xFFFFFFFD) is -3.
		 */
		public static final int SUCCESSFUL 		    = 0x00000000;
		public static final int PROGRAM_ERROR 		= 0xFFFFFFFF;
		public static final int SYSTEM_ERROR 		= 0xFFFFFFFE;
		public static final int INVALID_PARAM 		= 0xFFFFFFFD;
		public static final int INVALID_STATE 		= 0xFFFFFFFC;
		public static final int UNSUPPORTED 		= 0xFFFFFFFB;
		public static final int INSUFFICIENT_MEMORY = 0xFFFFFFFA;
		public static final int INSUFFICIENT_BUFFER = 0xFFFFFFF9;
		public static final int NETWORK_ERROR 		= 0xFFFFFFF8;
		public static final int CODEC_ERROR 		= 0xFFFFFFF7;
		public static final int DEVICE_ERROR 		= 0xFFFFFFF6;
		public static final int FORMAT_ERROR 		= 0xFFFFFFF5;
		
		/**
		 * The file and image codes are a separate block starting at -21 (0xFFFFFFEB), so the
		 * values between -12 and -21 are unused.
		 */
		public static final int FILE_NOT_FOUND 		= 0xFFFFFFEB;
		public static final int FILE_WRITE_ERROR 	= 0xFFFFFFEA;
		public static final int FILE_READ_ERROR 	= 0xFFFFFFE9;
		public static final int IMAGE_ERROR 		= 0xFFFFFFE8;
		
		/**
		 * This block starts at -31 (0xFFFFFFE1) and ends at -39 for ICE_NO_CANDIDATE.
		 */
		public static final int LIMITED 		    = 0xFFFFFFE1;
		public static final int TIMEOUT 		    = 0xFFFFFFE0;
		public static final int OVERFLOW 		    = 0xFFFFFFDF;
		public static final int DEVICE_NOT_FOUND    = 0xFFFFFFDE;
		public static final int VIEW_ERROR 		    = 0xFFFFFFDD;
		public static final int INCOMPATIBLE 		= 0xFFFFFFDC;
		public static final int DECODING_ERROR 		= 0xFFFFFFDB;
		public static final int ICE_ERROR 			= 0xFFFFFFDA;
		public static final int ICE_NO_CANDIDATE 	= 0xFFFFFFD9;
		
		/**
		 * 0xFFFF0001 is -65535, far from the other codes.
		 */
		public static final int FATAL_ERROR 		= 0xFFFF0001;
		
		/**
		 * Return string of result code
		 */
		public static String toString(int result)
		{
			// Every branch assigns strRes, so the method never returns null.
			String strRes = null;
			// Switching on these constants works because they are compile-time int constants.
			switch (result)
			{
			case SUCCESSFUL:
				strRes = "Successful";
				break;
			case PROGRAM_ERROR:
				strRes = "Program error";
				break;
			case SYSTEM_ERROR:
				strRes = "System error";
				break;
			case INVALID_PARAM:
				strRes = "Invalid parameter";
				break;
			case INVALID_STATE:
				strRes = "Invalid state";
				break;
			case UNSUPPORTED:
				strRes = "Unsupported";
				break;
			case INSUFFICIENT_MEMORY:
				strRes = "Insufficient memory";
				break;
			case INSUFFICIENT_BUFFER:
				strRes = "Insufficient buffer";
				break;
			case NETWORK_ERROR:
				strRes = "Network error";
				break;
			case CODEC_ERROR:
				strRes = "Codec error";
				break;
			case DEVICE_ERROR:
				strRes = "Device error";
				break;
			case LIMITED:
				strRes = "Limited";
				break;
			case FORMAT_ERROR:
				strRes = "Format error";
				break;
			case FILE_NOT_FOUND:
				strRes = "File isn't found";
				break;
			case FILE_WRITE_ERROR:
				strRes = "Write file error";
				break;
			case FILE_READ_ERROR:
				strRes = "Read file error";
				break;
			case IMAGE_ERROR:
				strRes = "Image error";
				break;
			case TIMEOUT:
				strRes = "Timeout";
				break;
			case OVERFLOW:
				strRes = "Overflow";
				break;
			case DEVICE_NOT_FOUND:
				strRes = "Device isn't found";
				break;
			case VIEW_ERROR:
				strRes = "View error";
				break;
			case INCOMPATIBLE:
				strRes = "Incompatible";
				break;
			case FATAL_ERROR:
				strRes = "Fatal error";
				break;
			// A value with no case gets the number appended to the text as it stands; for example,
			// 5 yields "Unkown 5".
			default:
				strRes = "Unkown " + result;
			}			
			return strRes;			
		}		
	}
}
