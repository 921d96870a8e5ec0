package com.zennolor.MobileSoftphone.gcm;

/**
 * Keys shared by the registration service and its receivers; PREF_TOKEN_ID holds the last saved
 * token.
 */
public final class GcmConstants {
	
	/** Setting File name */
	public static final String PREF_GCM = "PREF_GCM";
	
	/** Key used to take Token ID */
	public static final String PREF_TOKEN_ID = "PREF_TOKEN_ID";	
	/** Broadcast action sent when registration is complete */
	public static final String BROADCAST_REGISTRATION_COMPLETE = "BROADCAST_REGISTRATION_COMPLETE";
	/** Extra flag telling whether a new Token ID was saved */
	public static final String EXTRA_HAS_TOKEN_NEW = "EXTRA_HAS_TOKEN_NEW";
}
