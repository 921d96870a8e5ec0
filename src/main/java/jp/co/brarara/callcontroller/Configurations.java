/*
 * Holds the call controller's settings, read from and written to one content-provider table, and
 * the class's debug logging. Construction fetches every known key once and caches it in one of
 * three maps, chosen by the setting's type (string, int or boolean). The set methods write the
 * provider first and then the cache, and the get methods read only the cache. The static helpers
 * can also be used without an instance. When LogTrace is on, trace output is also gathered in a
 * memory buffer that writeLogToFile appends to a file on external storage.
 */
package jp.co.brarara.callcontroller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Configurations {

    public static final int SIP_DEFAULT_EXPIRED_TIME = 3600;
    public static final int SIP_DEFAULT_EXPIRED_TIME_MIN = 60;
    public static final float TIME_DURATION_RATE_EXPIRED_REGISTRATION = 0.1f;
    public static final long TIME_DURATION_FIRST_RETRY_REGISTRATION = 10;

    /**
     * Per-type caches filled by load() and kept in step by the set methods. Each key lives in
     * exactly the map matching the put method load() used for it.
     */
    Map<String, String> mMapStr = new HashMap<String,String>();
    Map<String, Integer> mMapInt = new HashMap<String, Integer>();
    Map<String, Boolean> mMapBool = new HashMap<String, Boolean>();

    /**
     * Each key string serves both as the cache key and as the provider column name, so the column
     * name is the string's value, not the constant's name.
     */
    public static final String updateCodecFlag = "updateCodecFlag";
    public static final String isCheckedG722 = "isCheckedG722";
    public static final String isCheckedG729 = "isCheckedG729";
    public static final String updateDTMFFlag = "updateDTMFFlag";
    public static final String DTMFType = "DTMFType";
    public static final String EchoCancellerAvailable = "EchoCancellerAvailable";
    public static final String EchoCancellerType = "EchoCancellerType";
    public static final String EchoCancellerLevel = "EchoCancellerLevel";
    public static final String SipLocalPort = "SipLocalPort";
    public static final String SipServerPort = "SipServerPort";
    public static final String SipLocalPort2 = "SipLocalPort2";
    public static final String SipServerPort2 = "SipServerPort2";
    public static final String SipRegisterExpireTimer = "SipRegisterExpireTimer";
    public static final String TlsCertFormatType = "TlsCertFormatType";
    public static final String TlsCertFileName = "TlsCertFileName";
    public static final String TlsCertPass = "TlsCertPass";
    public static final String UseVideoCall = "UseVideoCall";
    public static final String bitrate = "bitrate";
    public static final String frameRate = "frameRate";
    public static final String resolution = "resolution";
    public static final String RingingTerm = "RingingTerm";
    public static final String AnsweringMode = "AnsweringMode";
    public static final String AnsweringRecordTerm = "AnsweringRecordTerm";
    public static final String MacAddress = "MacAddress";
    public static final String Udid = "Udid";
    public static final String RetryCountAfter3G = "RetryCountAfter3G";
    public static final String RetryIntervalAfter3G = "RetryIntervalAfter3G";
    public static final String BusyToneInterval = "BusyToneInterval";
    public static final String RingTonePath = "RingTonePath";
    public static final String VideoFilePath = "VideoFilePath";
    public static final String VideoResourceId = "VideoResourceId";
    public static final String AnsweringGuidanceAudioPath = "AnsweringGuidanceAudioPath";
    public static final String AnsweringSuccessAudioPath = "AnsweringSuccessAudioPath";
    public static final String AnsweringFailureAudioPath = "AnsweringFailureAudioPath";
    public static final String MediaCapability = "MediaCapability";

    public static final String DefaultNotificationName = "DefaultNotificationName";
    public static final String DefaultNotificationIconId = "DefaultNotificationIconId";

    public static final String PanaMprId = "PanaMprId";
    public static final String PanaHash = "PanaHash";
    public static final String VibrationCount = "VibrationCount";
    public static final String PromotionCode = "PromotionCode";

    public final static String WifiInterfaceNameList = "WifiInterfaceNameList";
    public final static boolean WIFI_DISABLE_REMOTE = false;

    public static final String IsQvgaOnly = "IsQvgaOnly";

    public static final String UriScheme = "UriScheme";
    public static final String ServiceType = "ServiceType";
    public static final String IsNgn = "IsNgn";
    public static final String NgnExtension = "NgnExtension";
    public static final String SipExtension = "SipExtension";
    public static final String SipDomain = "SipDomain";
    public static final String SipUser = "SipUser";
    public static final String SipPassword = "SipPassword";
    public static final String MediaTransport = "MediaTransport";
    public static final String MediaCrypto = "MediaCrypto";
    public static final String AuthenticationServerURL = "AuthenticationServerURL";
    public static final String PrivatePolicyServerURL = "PrivatePolicyServerURL";
    /**
     * The stored column name is the shorter value string, not the constant name.
     */
    public static final String IsPrivatePolicyAcceptedValueSent = "IsPpAcceptedValueSent";
    public static final String PrivatePolicyAcceptedTime = "PpAcceptedTime";
    public static final String UseMobileNetwork = "UseMobileNetwork";
    public static final String ServiceDomain = "ServiceDomain";

    /**
     * Column names are lowercase here, unlike most other keys.
     */
    public static final String Server = "server";
    public static final String Server2 = "server2";
    public static final String PushServerURL = "PushServerURL";
    public static final String ReinitializeInterval = "ReinitializeInterval";
    public static final String ReinitializeIntervalRange = "ReinitializeIntervalRange";

    public static final String ServiceState = "ServiceState";
    public static final String ClientKeepAliveInterval = "ClientKeepAliveInterval";
    public static final String MajorVersion = "MajorVersion";
    public static final String MinorVersion = "MinorVersion";
    public static final String ProductType = "ProductType";

    public static final String LastServer = "LastServer";
    public static final String LastServerPort = "LastServerPort";
    public static final String LastConnectivityType = "LastConnectivityType";
    public static final String LicenseDate = "LicenseDate";
    public static final String DeviceToken = "DeviceToken";

    public static final String AppVersion = "AppVersion";    public static final String PushNotifyOnOff = "PushNotifyOnOff";
    public static final String AppInForeground = "AppInForeground";
    public static final String StartAppByPushIncoming = "StartAppByPushIncoming";

    public static final String AuthServerMessage = "AuthServerMessage";
    public static final String SipLogCollect = "SipLogCollect";

    public final static String SPECIAL_BLUETOOTH[] = { "Jabra" };

    public static final String Lang = "Lang";
    public static final String PREF_LANGUAGES = "PREF_LANGUAGES";
    public static final String PREF_LANGUAGES_FILE = "PREF_LANGUAGES_FILE.txt";

    public static final Boolean REQUEST_AUTH_NEED_SHOW_ERROR_MESSAGE_FROM_SERVER = false;

    public static final int ProductTypeOffice = 1;
    public static final int ProductTypeTrial   = 2;

    private Context mContext = null;

    private static final String Tag = "Configurations";
    /**
     * Global switch that turns on debug logging and in-memory buffering in every trace method and
     * in logObject and refreshStorage.
     */
    public static boolean LogTrace = false;

    /**
     * Debug output goes to Logcat and the buffer only while LogTrace is on; otherwise the call
     * does nothing.
     */
    private static void trace(String message) {
        if (LogTrace) {
            Log.d(Tag, message);
            writeLogToBuf("D", Tag, message);
        }
    }

    public static void trace(String tag, String message) {
        if (LogTrace) {
            Log.d(tag, message);
            writeLogToBuf("D", tag, message);
        }
    }

    /**
     * Errors always reach Logcat, but they enter the file buffer only while LogTrace is on.
     */
    public static void errorTrace(String Tag, String message) {
        if (LogTrace) {
            Log.e(Tag, message);
            writeLogToBuf("E", Tag, message);
        } else {
            Log.e(Tag, message);
        }
    }

    /**
     * Reads each key with a default whose type picks both the cursor getter and the destination
     * map. A key must be listed here for the get methods to return it.
     */
    private void load() {

        trace("load() - start");

        puts(AppVersion);
        puts(Server);
        puts(Server2);
        puts(ServiceDomain);
        puti(ServiceType);
        puti(UriScheme);
        putb(IsNgn);
        puts(PushServerURL);
        puts(AuthenticationServerURL);
        puts(PrivatePolicyServerURL);
        putb(IsPrivatePolicyAcceptedValueSent);
        puts(PrivatePolicyAcceptedTime);
        puts(NgnExtension);
        putb(UseMobileNetwork);
        puts(SipExtension);
        puts(SipDomain);
        puts(SipUser);
        puts(SipPassword);
        puti(SipLocalPort);
        puti(SipLocalPort2);
        puti(SipServerPort);
        puti(SipServerPort2);
        puti(SipRegisterExpireTimer);
        puts(TlsCertFileName);
        puts(TlsCertPass);
        puti(TlsCertFormatType);
        putb(isCheckedG722);
        putb(isCheckedG729);
        putb(updateCodecFlag);
        putb(updateDTMFFlag);
        puti(DTMFType);
        putb(UseVideoCall);
        puti(bitrate);
        puti(frameRate);
        puts(resolution);
        puti(MediaTransport);
        puti(MediaCrypto);
        putb(IsQvgaOnly);
        puts(VideoFilePath);
        puti(VideoResourceId);
        puti(AnsweringRecordTerm);
        puti(RingingTerm);
        putb(EchoCancellerAvailable);
        puti(EchoCancellerType);
        puti(EchoCancellerLevel);
        putb(AnsweringMode);
        puts(MacAddress);
        puts(Udid);
        puti(RetryCountAfter3G);
        puti(RetryIntervalAfter3G);
        puti(BusyToneInterval);
        puti(ReinitializeInterval);
        puti(ReinitializeIntervalRange);
        puts(RingTonePath);
        puti(VibrationCount);
        puts(PromotionCode);
        puts(AnsweringGuidanceAudioPath);
        puts(AnsweringSuccessAudioPath);
        puts(AnsweringFailureAudioPath);
        puts(MediaCapability);

        puts(DefaultNotificationName);
        puti(DefaultNotificationIconId);
        puts(ServiceState);
        puti(ClientKeepAliveInterval);
        puts(PanaMprId);
        puts(PanaHash);
        putb(PushNotifyOnOff);
        putb(StartAppByPushIncoming);
        putb(AppInForeground);

        puts(LastServer);
        puti(LastServerPort);
        puts(LicenseDate);
        puts(LastConnectivityType);
        puts(Lang);
        puts(MajorVersion);
        puts(MinorVersion);
        puts(DeviceToken);
        puts(AuthServerMessage);

        puts(WifiInterfaceNameList);
        putb(SipLogCollect);

        puti(ProductType);

        trace("load() - end");
    }

    /**
     * Needs a Context that can reach the settings content provider, because load() queries it
     * right away.
     */
    Configurations(Context context ) {

        mContext = context;

        // A runtime failure part-way through leaves the maps holding only the keys read before it,
        // but the object is still built.
        try {
            load();
        } catch (java.lang.RuntimeException ex) {
            ex.printStackTrace();
        }

        trace("Configurations");
    }

    /**
     * Relies on loadSettingInfo returning a String whenever the default is a String, so the cast
     * holds even on the fallback path ("").
     */
    private void puts(String key) {
        Object obj = null;
        obj = loadSettingInfo(mContext, key, "");
        String value = (String)obj;
        trace("loadSettingInfo key=" + key + ": value=" + value);
        mMapStr.put(key, value);
    }

    /**
     * The Integer default makes loadSettingInfo use getInt, and its fallback is Integer 0, so the
     * unboxing cast holds.
     */
    private void puti(String key) {
        Object obj = null;
        obj = loadSettingInfo(mContext, key, 0);
        int value = (Integer)obj;
        trace("loadSettingInfo key=" + key + ": value=" + value);
        mMapInt.put(key, value);
    }

    /**
     * Booleans come back as stored int != 0, or false on fallback.
     */
    private void putb(String key) {
        Object obj = null;
        obj = loadSettingInfo(mContext, key, false);
        boolean value = (Boolean)obj;
        trace("loadSettingInfo key=" + key + ": value=" + value);
        mMapBool.put(key, value);
    }

    public static final Uri CALLCONTROLLER_URI = Uri.parse("content://com.zennolor.MobileSoftphone.callsettingcontentprovider/CallControllerTable");

    /**
     * Returns the first row's value of the column named by key, converted by the runtime type of
     * the type argument, not by its value. Any failure gives a fixed default for that type, so
     * callers can always cast the result. For example, (key "SipLocalPort", 0) on an empty table
     * returns Integer 0.
     */
    public static Object loadSettingInfo(Context context, String key, Object type) {
        try {
            ContentResolver contentResolver = null;
            contentResolver = context.getContentResolver();
            // Only the requested column is projected, with no selection or sort order, so the
            // first row the provider returns is used.
            Cursor cursor = contentResolver.query(CALLCONTROLLER_URI,
                                                  new String[] {key},
                                                  null,
                                                  null,
                                                  null);
            // A null cursor is logged here and then falls through to the default below.
            if (cursor == null) {
                errorTrace(Tag, "Cursor read error: key=" + key);
            }

            if (cursor != null) {
                try {
                    // An empty result skips every branch and, after the finally block closes the
                    // cursor, reaches the default path.
                    if (cursor.moveToFirst()) {
                        if (type instanceof Boolean) {
                            // Booleans are stored as integers: 0 is false and any other value is
                            // true, matching the 1/0 written by updateSettingInfo.
                            return cursor.getInt(cursor.getColumnIndex(key)) != 0;
                        } else if (type instanceof Integer) {
                            return cursor.getInt(cursor.getColumnIndex(key));
                        } else if (type instanceof Long) {
                            return cursor.getLong(cursor.getColumnIndex(key));
                        } else {
                            return cursor.getString(cursor.getColumnIndex(key));
                        }

                    }
                } finally {
                    // Runs even after a value has been returned from inside the try, so the cursor
                    // is closed on every path that opened one.
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached on a null cursor, no rows, or any exception from the query or read.
        errorTrace(Tag, "Has no data and use default for key=" + key);

        if (type instanceof Boolean) {
            return false;
        } else if (type instanceof Integer
                || type instanceof Long) {
            return 0;
        } else {
            return "";
        }
    }

    /**
     * Writes one column, converting the value by its runtime type: Boolean is stored as 1/0,
     * Integer as int, and anything else is cast to String. It reports SUCCESSFUL once update has
     * been called, without checking how many rows changed.
     */
    public static CallConstants.Result updateSettingInfo(Context context, String key, Object putValue) {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            errorTrace(Tag, "ContentResolver not found");

            return CallConstants.Result.PROGRAM_ERROR;
        }

        ContentValues contentValue = new ContentValues();

        if (putValue instanceof Boolean) {
            if ((Boolean)putValue) {
                contentValue.put(key, 1);
            } else {
                contentValue.put(key, 0);
            }
        } else if (putValue instanceof Integer) {
            contentValue.put(key, (Integer)putValue);
        } else {
            // putValue instanceof String
            contentValue.put(key, (String)putValue);
        }

        // With no selection, the update applies to every row the provider matches for this URI.
        contentResolver.update(CALLCONTROLLER_URI, contentValue, null, null);

        contentValue.clear();

        return CallConstants.Result.SUCCESSFUL;
    }

    /**
     * Returns true when PushNotifyOnOff is false or cannot be read, because loadSettingInfo's
     * fallback for a Boolean is false. It returns false when push notification is on.
     */
    public static boolean enableForegroundService(Context context) {
        boolean pushNotifyOnOff = (Boolean)Configurations.loadSettingInfo(context, Configurations.PushNotifyOnOff, false);

        if (pushNotifyOnOff == true) {
            return false;
        }
        return true;
    }

    /**
     * The provider is written before the cache, and synchronized keeps set and get calls on one
     * instance from interleaving.
     */
    synchronized void setBoolean(String key, boolean value) {
        trace("setBoolean(" + key + ", " + value + ")");
        updateSettingInfo(mContext, key, value);
        mMapBool.put(key, value);
    }

    synchronized void setInt(String key, int value) {
        trace("setInt(" + key + ", " + value + ")");
        updateSettingInfo(mContext, key, value);
        mMapInt.put(key, value);
    }

    synchronized void setString(String key, String value) {

         // the promotion code value is kept out of the log
         if (PromotionCode.equals(key)) {
             trace("setString(Id, Sample-Mobilephone)   [PromotionCode]");
         } else {
            trace("setString(" + key + ", " + value + ")");
         }

        updateSettingInfo(mContext, key, value);
        mMapStr.put(key, value);
    }

    /**
     * Reads only the cache. The unboxing needs the key to have been loaded by putb in load() or
     * stored by setBoolean.
     */
    synchronized boolean getBoolean(String key) {

        boolean value_map = (boolean)(mMapBool).get(key);
        trace("getBoolean " + key + ": " + value_map);

        return value_map;
    }


    /**
     * A key missing from the int map makes the unboxing throw, which is caught and traced, so 0 is
     * returned.
     */
    synchronized int getInt(String key) {

        int value_map = 0;
        try {
            value_map = (int)(mMapInt).get(key);
        } catch (Exception t) {
            trace("getInt" + t);
        }

        return value_map;
    }

    /**
     * Returns null for a key that was never loaded or set as a string.
     */
    synchronized String getString(String key) {

        String value_map = (mMapStr).get(key);
        trace("map(getString) " + key + ": " + value_map);

        return value_map;
    }

    /**
     * Debug dump of an object's field values, done only while LogTrace is on and only for a
     * non-null object.
     */
    public static final void logObject(Object o) {

        if (!Configurations.LogTrace || o == null) {
            return;
        }

        Field[] fields = null;
        // getDeclaredFields covers fields declared by this exact class, including private ones,
        // but not inherited fields.
        fields = o.getClass().getDeclaredFields();
        try {
            trace(">>> Log object " + o.getClass().toString() + " " + o.toString());
            for (Field field : fields) {
                // Needed so that private fields can be read by field.get.
                field.setAccessible(true);
                trace(field.getName() + "=" + field.get(o));
            }
            trace("<<< Log object " + o.getClass().toString() + " " + o.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the log file visible to media browsing. It runs only once writeLogToFile has found its
     * marker file and set sfControllerFile.
     */
    public static void refreshStorage(Context mContext) {
        if (LogTrace && sfController != null) {
            if (sfControllerFile == null) {
                return;
            }

            // API 19 and up use a scan of the single log file path. Older versions broadcast a
            // media-mounted intent for the whole external storage root.
            if (Build.VERSION.SDK_INT < 19) {
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } else {
                String[] filePath = {sfControllerFile.getAbsolutePath()};
                MediaScannerConnection.scanFile(mContext, filePath, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        trace("Scanned " + path + ":");
                    }
                });
            }
        }
    }

    //==== Log to Buffer ====
    static ByteArrayOutputStream baos = null;

    /**
     * Set by writeLogToFile: the marker file, and the log file chosen the first time a flush
     * succeeds in reaching that step.
     */
    static File sfController = null;
    public static File sfControllerFile = null;

    /**
     * Formats a line like Logcat's threadtime output, "MM-dd HH:mm:ss.SSS pid tid P tag: message",
     * and appends it to a buffer. The buffer grows until writeLogToFile drains it.
     */
    private static void writeLogToBuf(String priority, String tag, String message) {
        Date now = new Date();

        try {
            if (null == baos) {
                baos = new ByteArrayOutputStream();
            }
            int pid = android.os.Process.myPid();
            int tid = android.os.Process.myTid();
            String separate = " ";
            SimpleDateFormat date = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            String log = date.format(now) + separate + Integer.toString(pid) + separate + Integer.toString(tid) + separate + priority + separate + tag + ": " + message + "\n";
            // Encoded with the platform default charset.
            byte[] buf = log.getBytes();
            baos.write(buf);
        } catch (Exception e) {
            if (LogTrace) {
                Log.w(Tag, "writeLogToBuf error " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static FileOutputStream fileOutputStream = null;
    /**
     * Appends the buffered log to a file on external storage and then empties the buffer. Nothing
     * is written unless LogTrace is on, something has been buffered, and the marker file
     * SFController.conf exists in the external storage root.
     */
    public static void writeLogToFile() {
        if (LogTrace) {
            Log.w(Tag, "writeLogToFile >>");
        }
        if (!LogTrace || baos == null) {
            Log.w(Tag, "writeLogToFile error !LogTrace || baos == null");
            Log.w(Tag, "writeLogToFile <<");
            return;
        }
        String path = Environment.getExternalStorageDirectory() + File.separator
                + "SFController.conf";
        sfController = new File(path);
        // The marker file only acts as an opt-in switch; its contents are not read.
        if (!sfController.exists()) {
            Log.w(Tag, "writeLogToFile Error SFController.conf is not available for logging to file");
            Log.w(Tag, "writeLogToFile <<");
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_HHmm");
        Date curDate = new Date();

        // The name is "SFCallController" plus a yyMMdd_HHmm stamp plus ".log", but the stamp
        // matters only on the first flush, because the file is then kept.
        String fileName = "SFCallController" + formatter.format(curDate) + ".log";
        String folderPath = null;

        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            folderPath = Environment.getExternalStorageDirectory().getPath();
        }
        try {
            // The log file is fixed once per process in a static field, so later flushes append to
            // that same file under its original name.
            if (sfControllerFile == null) {
                sfControllerFile = new File(folderPath, fileName);
                if(!sfControllerFile.exists()) {
                    try {
                        sfControllerFile.createNewFile();
                    } catch (IOException e) {
                        Log.w(Tag, "writeLogToFile createNewFile error " + e.getMessage());
                        e.printStackTrace();
                    }
                }

            }

            // Opened in append mode so that successive flushes add to the file rather than replace
            // it.
            fileOutputStream = new FileOutputStream(sfControllerFile, true);
            if (null != baos) {
                baos.writeTo(fileOutputStream);
                // Reset only after writeTo succeeds, so an exception there keeps the buffered
                // lines for the next flush.
                baos.reset();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Log.w(Tag, "writeLogToFile writeTo error " + e.getMessage());
            e.printStackTrace();
        }
        Log.w(Tag, "writeLogToFile <<");
    }

    //==== Log to Buffer End ====
}
