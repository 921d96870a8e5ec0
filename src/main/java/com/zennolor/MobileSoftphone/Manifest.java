/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.zennolor.MobileSoftphone;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.zennolor.MobileSoftphone.permission.C2D_MESSAGE";
   };

}
