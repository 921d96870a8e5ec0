/*
 * Tracks which network the device is on and the local IP address on it, and tells a listener when
 * either changes. initialize obtains the Wi-Fi and connectivity services, creates a Wi-Fi lock and
 * loads saved Wi-Fi interface names. register then attaches mConnReceiver, whose connectivity
 * broadcasts run loadLocalAddress. That method works out the current address, compares it with the
 * cached address for that network type, notifies the listener, and takes or releases the Wi-Fi
 * lock when the network moves onto or off Wi-Fi. cleanup undoes all of this and saves the
 * interface names. A non-null mWifiLock is the marker that initialize succeeded, and register,
 * unregister, lock and release check it.
 */
package jp.co.brarara.callcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseArray;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class NetManager {

    /**
     * The hash code is part of the log tag so that trace lines from two instances can be told
     * apart.
     */
    private String Tag = this.getClass().getSimpleName() + " " + this.hashCode();

    private static final String NetManagerPreferencesFile = "net_manager_preferences";

    /**
     * Seeded into the Wi-Fi interface name list by initialize when nothing has been saved yet, so
     * Wi-Fi filtering works before any Wi-Fi address has been resolved.
     */
    private static final String WIFI_INTERFACE_NAME_DEFAULT = "wlan0";

    /**
     * The constant's name() string is used as the SharedPreferences key in getStringSet and
     * setStringSet.
     */
    enum NetManagerKey {
        WifiInterfaceNameList
    }

    private Context mContext;
    private ConnectivityManager mConnManager;
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;
    private NetStateListener mListener;
    private boolean mRegistered;
    private CallConstants.Network mActiveType = CallConstants.Network.DOWN;
    /**
     * Maps Network.toValue() to the last local address found on that network type;
     * loadLocalAddress fills it, and unregister, cleanup and disconnects clear it.
     */
    private SparseArray<String> mLocalAddressArray;
    /**
     * Chooses IPv4 or IPv6 results in getInterfaceAddress; the constructor and cleanup set it to
     * true.
     */
    private boolean mUseIPv4;
    private SharedPreferences mPreferences;
    /**
     * Null until initialize and again after cleanup, so the methods that read it
     * (isWifiInterfaceName, saveWifiInterfaceName) depend on initialize having run.
     */
    private ArrayList<String> mWifiInterfaceNameList;
    /**
     * Stays -1 until loadLocalAddress sees a connected network, then becomes 1 for Wi-Fi and 0 for
     * any other connected type.
     */
    private int currentConnectionType = -1;

    private void trace(String log) {
        Configurations.trace(Tag, log);
    }

    /**
     * Only stores the context and resets state; no system service is touched until initialize,
     * which lets construction succeed without permissions.
     */
    NetManager(Context context) {
        trace("NetManager >>");

        if (context == null) {
            throw new NullPointerException();
        }

        mContext = context;
        mConnManager = null;
        mWifiLock = null;
        mListener = null;
        mRegistered = false;

        mActiveType = CallConstants.Network.DOWN;
        mLocalAddressArray = new SparseArray<>();
        mUseIPv4 = true;
        trace("NetManager: mActiveType = Network.DOWN");
        trace("NetManager: mWifiInterfaceNameList = null");
        mWifiInterfaceNameList = null;
        trace("NetManager <<");
    }


    /**
     * Returns null when initialize has not run or after cleanup, and also when the Wi-Fi
     * connection info reports an empty address.
     */
    String getMacAddress() {

        trace("getMacAddress");

        String address;

        if (mWifiManager == null) {
            Configurations.errorTrace(Tag, "Wi-Fi manager is null");
            address = null;
        } else {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            address = wifiInfo.getMacAddress();
            if (address == null || address.isEmpty()) {
                Configurations.errorTrace(Tag, "address not found");
                address = null;
            }
        }

        return address;
    }

    /**
     * Loads the address on demand when nothing is cached, which needs mConnManager from initialize
     * because loadLocalAddress reads it directly.
     */
    public String getCurrentLocalAddress() {
        trace("getCurrentLocalAddress >>");

        if (mLocalAddressArray.size() <= 0) {
            Configurations.errorTrace(Tag,
                    "getCurrentLocalAddress: mLocalAddressArray is empty -> Try to load local address again");
            loadLocalAddress();

            if (mLocalAddressArray.size() <= 0) {
                Configurations.errorTrace(Tag,
                        "getCurrentLocalAddress: mLocalAddressArray is empty -> Skip");

                trace("getCurrentLocalAddress <<");

                return null;
            }
        }

        // Looks up the slot for the current active type, so when mActiveType is DOWN or that type
        // has no entry, the result is null even though the array is not empty.
        String result = mLocalAddressArray.get(mActiveType.toValue());

        trace("getCurrentLocalAddress << (type:" + mActiveType + ", address:" + result + ")");

        return result;
    }

    /**
     * Reflects only the last loadLocalAddress run that saw a connected network; a later disconnect
     * does not reset it.
     */
    public int getCurrentConnectionType(){
        return currentConnectionType;
    }


    /**
     * Records the name of the interface that owns a resolved Wi-Fi address, so getInterfaceAddress
     * can later skip it while on mobile data.
     */
    private void saveWifiInterfaceName(InetAddress inetAddr)
    {
        trace("saveWifiInterfaceName >>");

        NetworkInterface    inetWiFi;
        String              strWifiInterfaceName;

        try {
            inetWiFi = NetworkInterface.getByInetAddress( inetAddr );
            if( inetWiFi == null ) {
                Configurations.errorTrace(Tag, "NetworkInterface getByInetAddress failed");
                return;
            }
            strWifiInterfaceName = inetWiFi.getName();
            if (strWifiInterfaceName == null || strWifiInterfaceName.isEmpty()) {
                trace("strWifiInterfaceName == null");
                return;
            }
            else
                trace("strWifiInterfaceName:" + strWifiInterfaceName);

            // Keeps the list free of duplicates, because each Wi-Fi address lookup calls this
            // again.
            if (mWifiInterfaceNameList.contains(strWifiInterfaceName))
            {
                trace("strWifiInterfaceName existed.");
            }
            else
            {
                // new data
                mWifiInterfaceNameList.add(strWifiInterfaceName);
                trace("mWifiInterfaceNameList.add:" + strWifiInterfaceName);
            }

        } catch (SocketException socketEx)
        {
            Configurations.errorTrace(Tag, "get NetworkInterface SocketException:" + socketEx);
        }

        trace("saveWifiInterfaceName <<");
    }

    /**
     * Null or empty names give false, and any listed name gives true, including the wlan0 default.
     */
    private boolean isWifiInterfaceName(String strName)
    {
        boolean bResult = false;
        trace("isWifiInterfaceName strName="+strName);
        if (strName != null && !strName.isEmpty()) {
            if( mWifiInterfaceNameList.contains( strName) ) {
                bResult = true;
            }
        }
        else {
            Configurations.errorTrace(Tag, "strName was empty.");
        }

        return bResult;
    }

    /**
     * Reads the IPv4 address from WifiInfo, whose int form is used only when it is non-zero; a
     * zero result makes the caller fall back to scanning interfaces.
     */
    @SuppressWarnings("deprecation")
    private String getWifiIpAddress(WifiManager wifiManager) {
        trace("getWifiIpAddress >>");

        String hostAddress = null;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if(wifiInfo == null) {
            Configurations.errorTrace(Tag, "WifiManager getConnectionInfo() null");
            return null;
        }

        Configurations.logObject(wifiInfo);

        int ipAddress = wifiInfo.getIpAddress();
        trace("getWifiIpAddress ipAddress=" + ipAddress);
        // Zero means WifiInfo has no IPv4 address to give, so null is returned and
        // loadLocalAddress falls back to getInterfaceAddress.
        if (ipAddress == 0) {
            Configurations.errorTrace(Tag, "getWifiIpAddress failed, not IPv4");
            return null;
        }

        // On a little-endian device the int is byte-reversed before conversion; for example
        // 0x0500000A becomes 0x0A000005, which gives the bytes 10, 0, 0, 5 and the text 10.0.0.5.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        // getByAddress accepts only 4- or 16-byte arrays and throws UnknownHostException for any
        // other length; the catch below turns that into a null result.
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
        InetAddress inetAddr = null;
        try {
            inetAddr = InetAddress.getByAddress(ipByteArray);
            if(inetAddr == null) {
                Configurations.errorTrace(Tag, "getWifiIpAddress failed, InetAddress.getByAddress(ipByteArray) return null");
                return null;
            }
            hostAddress = inetAddr.getHostAddress();
            trace("getWifiIpAddress return "+hostAddress);
            if( hostAddress == null || hostAddress.isEmpty() ) {
                Configurations.errorTrace(Tag, "getWifiIpAddress failed, inetAddr.getHostAddress() return null");
                return null;
            }

            // Called only after a valid host address is found, so the list gains only names of
            // interfaces that really carried a Wi-Fi address.
            saveWifiInterfaceName(inetAddr);

        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            Configurations.errorTrace(Tag, "getHostAddress UnknownHostException");
            return null;
        }

        trace("getWifiIpAddress <<");

        return hostAddress;
    }

    /**
     * Scans every interface and returns the first address in enumeration order that is usable, not
     * already recorded for another network type, and of the requested family; it returns null if
     * none matches or if any exception is thrown.
     */
    private String getInterfaceAddress(boolean useIPv4, CallConstants.Network network) {

        trace("getInterfaceAddress >>");

        trace("useIPv4:"+useIPv4+", Network: "+network);

        try {
            Enumeration<NetworkInterface> tempInfs = NetworkInterface.getNetworkInterfaces();

            if(tempInfs == null) {
                Configurations.errorTrace(Tag, "getNetworkInterfaces failed, NetworkInterface.getNetworkInterfaces() return null");
                return null;
            }

            List<NetworkInterface> interfaces = Collections.list(tempInfs);
            trace("NetworkInterface interfaces.size=" + interfaces.size());

            for (NetworkInterface netInterface : interfaces) {
                trace("NetworkInterface Name: " + netInterface.getName());

                // On a mobile network, skip interfaces known to belong to Wi-Fi
                if( isWifiInterfaceName( netInterface.getName() ) && ( network == CallConstants.Network.MOBILE ) ){
                    Configurations.errorTrace(Tag, "getInterfaceAddress: This is a Wifi Interface => Skip this netInterface");
                    continue;
                }

                List<InetAddress> addresses = Collections.list(netInterface.getInetAddresses());
                trace("NetworkInterface " + netInterface.getName() + ": addresses.size()=" + addresses.size());

                for (InetAddress address : addresses) {

                    String localAddressString = address.getHostAddress();
                    trace("NetworkInterface "+netInterface.getName()+": address.getHostAddress()="+localAddressString);

                    if (!isValidInterfaceAddress(address)) {
                        trace("NetworkInterface "+netInterface.getName()+":!isValidInterfaceAddress() continue");
                        continue;
                    }

                    // Stops an address cached under one network type from being reported for
                    // another, for example a Wi-Fi address still present while the active type is
                    // MOBILE.
                    if (isAddressGotInOtherInterfaces(address, network)) {
                        trace("NetworkInterface "+netInterface.getName()+":!isAddressGotInOtherInterfaces() continue");
                        continue;
                    }

                    // When IPv4 is requested, IPv6 addresses are passed over rather than returned,
                    // and the reverse holds for IPv6.
                    if (useIPv4) {
                        if (address instanceof Inet4Address) {
                            trace("getInterfaceAddress << return IPv4 Address: " + localAddressString);
                            return localAddressString;
                        }
                    } else {
                        if (address instanceof Inet6Address) {
                            // Strips the scope suffix, so "2001:db8::1%rmnet0" is returned as
                            // "2001:db8::1".
                            int delimIndex = localAddressString.indexOf('%');
                            if (delimIndex >= 0) {
                                localAddressString = localAddressString.substring(0, delimIndex);
                            }
                            trace("getInterfaceAddress << return IPv6 Address: " + localAddressString);
                            return localAddressString;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while scanning, such as a SocketException from the interface listing,
            // ends the scan with a null result.
            e.printStackTrace();
        }
        trace("getInterfaceAddress << return null");
        return null;
    }
    /**
     * Rejects loopback, link-local, wildcard and multicast addresses, which leaves only addresses
     * reachable from other hosts.
     */
    private boolean isValidInterfaceAddress(InetAddress address){

        boolean result = false;

        if (address.isLoopbackAddress()) {
            trace("isValidInterfaceAddress: Loopback address");
        } else if (address.isLinkLocalAddress()) {
            trace("isValidInterfaceAddress: Link local address");
        } else if (address.isAnyLocalAddress()) {
            trace("isValidInterfaceAddress: Wildcard address");
        } else if (address.isMulticastAddress()) {
            trace("isValidInterfaceAddress: Multicast address");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Compares text forms against every cached entry whose key maps to a different network type
     * than interface_type, and ignores the entry for the same type.
     */
    private boolean isAddressGotInOtherInterfaces(InetAddress address, CallConstants.Network interface_type) {
        // Check this address except the active address.

        String localAddressString = address.getHostAddress();

        for (int i = 0; i < mLocalAddressArray.size(); i++) {
            int key = mLocalAddressArray.keyAt(i);
            // Turns the SparseArray's int key back into the Network constant that stored it, which
            // depends on Network.valueOf matching toValue.
            CallConstants.Network savedNetwork = CallConstants.Network.valueOf(key);
            if (savedNetwork != interface_type) {
                String savedLocalAddress = mLocalAddressArray.get(key);
                if (savedLocalAddress.equals(localAddressString)) {
                    trace("This Address is got in " + savedNetwork);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Callbacks are made from loadLocalAddress outside this object's monitor, so an implementation
     * may call back into the synchronized methods.
     */
    public interface NetStateListener {

        void onNetworkDisconnected();

        /**
         * The returned type is what gets recorded: it becomes mActiveType, keys the stored address
         * and decides whether the Wi-Fi lock is taken or released.
         */
        CallConstants.Network onNetworkConnected(
                CallConstants.Network oldType, CallConstants.Network newType);
    }

    /**
     * Fails with INVALID_STATE if any service, the lock or the receiver registration is left over
     * from an earlier call, so cleanup must come before a second initialize.
     */
    synchronized CallConstants.Result initialize(String tag, NetStateListener listener) {

        trace("initialize >>");

        trace("initialize: mWifiLock=" + mWifiLock);
        trace("initialize: mWifiManager=" + mWifiManager);
        trace("initialize: mConnManager=" + mConnManager);
        trace("initialize: mRegistered=" + mRegistered);

        CallConstants.Result result;

        // Any one leftover field is enough to refuse, which stops a second lock and service set
        // from replacing the first.
        if (mWifiLock != null || mWifiManager != null || mConnManager != null || mRegistered) {
            Configurations.errorTrace(Tag,
                    "initialize: mWifiLock != null || mWifiManager != null || mConnManager != null || mRegistered");
            trace("initialize << Result.INVALID_STATE");
            result = CallConstants.Result.INVALID_STATE;
        } else {
            try {

                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager == null) {
                    throw new RuntimeException(
                            "initialize: Wi-Fi manager cannnot be connected.");
                }

                mConnManager = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (mConnManager == null) {
                    throw new RuntimeException(
                            "initialize: Connectivity manager cannnot be connected.");
                }

                // The lock is only created here, and lock() acquires it later when the network
                // turns to Wi-Fi; the tag argument becomes the lock's name.
                mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
                if (mWifiLock == null) {
                    throw new RuntimeException(
                            "initialize: mWifiLock cannnot be created.");
                }

                mListener = listener;

                // Load WifiInterfaceName from storage.
                mPreferences = this.mContext.getSharedPreferences(NetManagerPreferencesFile,0);
                // A null set means nothing was saved yet, in which case an empty list is made and
                // then seeded with the default name.
                Set<String> stringSet = getStringSet(NetManagerKey.WifiInterfaceNameList);
                if (stringSet!= null)
                    mWifiInterfaceNameList = new ArrayList<>(stringSet);
                else
                    mWifiInterfaceNameList = new ArrayList<>();

                // Also covers a saved set that exists but is empty.
                if(mWifiInterfaceNameList.size() == 0){
                    mWifiInterfaceNameList.add(WIFI_INTERFACE_NAME_DEFAULT);
                }
                trace("initialize << Result.SUCCESSFUL");
                result = CallConstants.Result.SUCCESSFUL;
                // End load WifiInterfaceName from storage.

            } catch (SecurityException e) {
                if (Configurations.LogTrace) {
                    e.printStackTrace();
                }
                // Rolls back whatever was set before the failure; mWifiInterfaceNameList is still
                // null at this point unless the failure came after it was built, so no saving is
                // attempted.
                cleanup();
                Configurations.errorTrace(Tag, "initialize: " + e.getMessage());
                trace("initialize << Result.PERMISSION_DENIED");
                result = CallConstants.Result.PERMISSION_DENIED;
            } catch (Exception e) {
                if (Configurations.LogTrace) {
                    e.printStackTrace();
                }
                cleanup();
                Configurations.errorTrace(Tag, "initialize: " + e.getMessage());
                trace("initialize << Result.SYSTEM_ERROR");
                result = CallConstants.Result.SYSTEM_ERROR;
            }
        }

        return result;
    }

    /**
     * Safe to call after a partly failed initialize, because each resource is checked before it is
     * released.
     */
    synchronized void cleanup() {

        trace("cleanup >>");

        trace("cleanup: mRegistered=" + mRegistered);

        // Does the same teardown as unregister, and also puts mUseIPv4 back to true.
        if (mRegistered) {
            trace("cleanup: Context.unregisterReceiver(mConnReceiver)");
            mContext.unregisterReceiver(mConnReceiver);
            mRegistered = false;
            mActiveType = CallConstants.Network.DOWN;
            mLocalAddressArray.clear();
            mUseIPv4 = true;
        }

        // Releases only when held, because releasing a Wi-Fi lock that is not held throws.
        if (mWifiLock != null) {
            if (mWifiLock.isHeld()) {
                trace("cleanup: WifiLock.release()");
                mWifiLock.release();
            }
            trace("cleanup: mWifiLock = null");
            mWifiLock = null;
        }

        mConnManager = null;

        mWifiManager = null;

        trace("cleanup: mWifiInterfaceNameList=" + mWifiInterfaceNameList);
        // The names are saved as a set, which drops order, before the list is cleared; this runs
        // only when the list exists, which means mPreferences was set by the same initialize.
        if (mWifiInterfaceNameList != null) {
            if (mWifiInterfaceNameList.size() > 0) {

                trace("cleanup: mWifiInterfaceNameList.clear()");
                Set<String> stringSet = new HashSet<>(mWifiInterfaceNameList);

                setStringSet(NetManagerKey.WifiInterfaceNameList, stringSet);

                mWifiInterfaceNameList.clear();
            }

            trace("cleanup: mWifiInterfaceNameList = null");
            mWifiInterfaceNameList = null;
        }

        trace("cleanup <<");
    }

    /**
     * Registering twice is a no-op that still reports SUCCESSFUL, so callers need not track
     * registration themselves.
     */
    synchronized CallConstants.Result register() {

        trace("register >>");

        CallConstants.Result result;

        // A null lock means initialize has not succeeded, so there is nothing to attach to yet.
        if (mWifiLock == null) {

            trace("register: mWifiLock == null -> Not initialized -> skip");
            trace("register <<Result.INVALID_STATE");

            result = CallConstants.Result.INVALID_STATE;

        } else if (mRegistered) {

            trace("register: mRegistered=true -> Skip");

            trace("register <<Result.SUCCESSFUL");

            result = CallConstants.Result.SUCCESSFUL;

        } else {

            IntentFilter filter = new IntentFilter();

            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // From here on each connectivity broadcast runs loadLocalAddress on the receiver's
            // thread.
            mContext.registerReceiver(mConnReceiver, filter);

            trace("register: Context.registerReceiver(mConnReceiver)");

            mRegistered = true;

            trace("register <<Result.SUCCESSFUL");

            result = CallConstants.Result.SUCCESSFUL;
        }

        return result;
    }

    /**
     * Clears the cached addresses and active type along with the receiver, so the next register
     * starts from DOWN and the first broadcast counts as a change.
     */
    synchronized void unregister() {

        trace("unregister >>");

        if (mWifiLock == null) {

            trace("unregister: mWifiLock == null -> Not initialized -> Skip");
            trace("unregister <<");

        } else {

            trace("unregister: mRegistered=" + mRegistered);

            if (mRegistered) {

                trace("unregister: Context.unregisterReceiver(mConnReceiver)");

                mContext.unregisterReceiver(mConnReceiver);
                mRegistered = false;
                mActiveType = CallConstants.Network.DOWN;
                mLocalAddressArray.clear();
            }

            trace("unregister <<");
        }
    }

    /**
     * Returns INVALID_STATE before initialize or after cleanup.
     */
    synchronized CallConstants.Result lock() {

        trace("lock");

        CallConstants.Result result;

        if (mWifiLock == null) {
            trace("Not initialized");

            result = CallConstants.Result.INVALID_STATE;

        } else {

            // The isHeld check keeps at most one hold, so repeated calls on Wi-Fi do not stack up
            // holds that one release would leave behind.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
            result = CallConstants.Result.SUCCESSFUL;
        }
        return result;
    }

    /**
     * Gives false before initialize, after cleanup, or when there is no active network.
     */
    synchronized boolean isConnected(){

        boolean result = false;

        if (mConnManager != null) {
            NetworkInfo info = mConnManager.getActiveNetworkInfo();
            if (info != null) {
                trace("isConnected(" + info.getTypeName() + ", " + info.isConnected()
                        + ")");

                result = info.isConnected();
            }
        }

        return result;
    }

    synchronized CallConstants.Network getCurrentNetwork() {
        return mActiveType;
    }

    /**
     * Does nothing if the lock is not held, which matches the single hold taken by lock().
     */
    synchronized void release() {

        trace("release");

        if (mWifiLock == null) {
            trace("Not initialized");

        } else if (mWifiLock.isHeld()) {

            mWifiLock.release();
        }
    }

    /**
     * Maps the legacy ConnectivityManager type constants; all mobile subtypes fold into MOBILE.
     */
    private static CallConstants.Network getType(int type) {

        CallConstants.Network network;
        switch (type) {

            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                network = CallConstants.Network.MOBILE;
                break;

            case ConnectivityManager.TYPE_WIFI:
                network = CallConstants.Network.WIFI;
                break;

            case ConnectivityManager.TYPE_WIMAX:
                network = CallConstants.Network.WIMAX;
                break;

            case ConnectivityManager.TYPE_ETHERNET:
                network = CallConstants.Network.ETHERNET;
                break;

            // Any other type, for example TYPE_BLUETOOTH, is treated as DOWN.
            default:
                network = CallConstants.Network.DOWN;
                break;
        }

        return network;
    }


    /**
     * Works out the active network and its address, compares them with mActiveType and the cached
     * address, and notifies the listener only when something changed; nothing is updated when no
     * listener is set.
     */
    private void loadLocalAddress() {

        trace("loadLocalAddress >>");

        String localAddress = null;
        boolean isConnected = false;
        CallConstants.Network activeType = CallConstants.Network.DOWN;

        // Dereferences mConnManager without a null check, so this must run only between initialize
        // and cleanup.
        NetworkInfo info = mConnManager.getActiveNetworkInfo();
        if (info == null) {
            Configurations.errorTrace(Tag, "loadLocalAddress No Active Network.");
        } else {
            isConnected = info.isConnected();
            activeType = getType(info.getType());
            trace("loadLocalAddress "+activeType+" : "+isConnected);

        }

        Configurations.logObject(info);

        // Wi-Fi first tries WifiInfo, which also records the interface name, and falls back to
        // scanning interfaces; other types scan and skip known Wi-Fi interfaces.
        if (isConnected) {
            if(activeType == CallConstants.Network.WIFI) {
                localAddress = getWifiIpAddress(mWifiManager);
                if (localAddress == null){
                    localAddress = getInterfaceAddress(mUseIPv4,activeType);
                }
                currentConnectionType = 1;
            }
            else {
                currentConnectionType = 0;
                localAddress = getInterfaceAddress(mUseIPv4, activeType);
            }

            // Connected but with no usable address is handled as a disconnect, unless the state is
            // already DOWN, in which case nothing needs to be reported.
            if (localAddress == null || localAddress.isEmpty()) {
                Configurations.errorTrace(Tag, "loadLocalAddress getInterfaceAddress failed");
                if (mActiveType == CallConstants.Network.DOWN) {
                    trace("loadLocalAddress << continue Network Down");
                    return;
                }
                isConnected = false;
                activeType = CallConstants.Network.DOWN;
            }
            else
            {
                trace("loadLocalAddress Local Address : " + localAddress);

                if (mActiveType == activeType) { //Network type was same
                    trace("loadLocalAddress same type : " + mActiveType);

                    String currentLocalAddress = mLocalAddressArray.get(mActiveType.toValue());

                    if (currentLocalAddress != null && !currentLocalAddress.isEmpty()
                            && localAddress != null && !localAddress.isEmpty()
                            && currentLocalAddress.equals(localAddress)) {
                        trace("loadLocalAddress <<");
                        return;
                    }
                    trace("loadLocalAddress Local Address was changed.");
                }
            }
        }
        else {
            // Not connected while already DOWN needs no further callback, which keeps repeated
            // broadcasts from firing onNetworkDisconnected again.
            if (mActiveType == CallConstants.Network.DOWN) {
                trace("loadLocalAddress << continue Network Down");
                return;
            }
            // When the reported type matches the current one but is not connected, DOWN is
            // recorded instead of the stale type.
            if (mActiveType == activeType) {
                trace("loadLocalAddress << set activeType to Network Down");
                activeType = CallConstants.Network.DOWN;
            }
        }

        CallConstants.Network newType;

        NetStateListener listener;

        // The listener is read under the monitor but called outside it, so a callback that calls
        // synchronized methods does not hold this lock while the listener runs.
        synchronized (this) {
            listener = mListener;
        }

        if (listener != null) {

            if (isConnected) {
                trace("loadLocalAddress "+listener+".onNetworkConnected(mActiveType="+mActiveType+", activeType="+activeType+")");
                newType = listener.onNetworkConnected(mActiveType, activeType);
                // The address is stored under the type the listener returned, which may differ
                // from the detected activeType.
                mLocalAddressArray.put(newType.toValue(), localAddress);
            } else {
                trace("loadLocalAddress "+listener+".onNetworkDisconnected");
                listener.onNetworkDisconnected();
                newType = CallConstants.Network.DOWN;
                mLocalAddressArray.clear();
                trace("loadLocalAddress Clear local address array");
            }

            // The lock follows the transition: for example MOBILE to WIFI calls lock(), WIFI to
            // MOBILE or DOWN calls release(), and WIFI to WIFI calls neither.
            if (mActiveType != CallConstants.Network.WIFI&& newType == CallConstants.Network.WIFI){
                lock();
            }
            else if (mActiveType == CallConstants.Network.WIFI && newType != CallConstants.Network.WIFI){
                release();
            }

            // mActiveType is updated last, so the lock decision above compares the old type with
            // the new one.
            synchronized (this) {
                trace("loadLocalAddress set mActiveType = newType");
                mActiveType = newType;
            }
        }

        trace("loadLocalAddress <<");
    }

    /**
     * commit writes to storage before returning; mPreferences must already have been set by
     * initialize.
     */
    synchronized void setStringSet(NetManagerKey key, Set<String> data) {

        trace("setStringSet(key:" + key+ ", size:" +data.size()+")");

        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putStringSet(key.name(), data);
        editor.commit();
    }

    /**
     * Returns null when the key has never been saved, and initialize checks for that.
     */
    synchronized  Set<String> getStringSet(NetManagerKey key) {
        trace("getStringSet >> Key Name:" + key.name());

        Set<String> result = this.mPreferences.getStringSet(key.name(),null);

        trace("getStringSet << return:" + result);

        return result;
    }

    /**
     * A final field, so the same receiver instance is passed to registerReceiver and
     * unregisterReceiver, which the platform requires for unregistering.
     */
    private final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            trace("onReceive >> ");
            trace("onReceive: from BroadcastReceiver hashCode="+hashCode());

            if (intent == null) {
                Configurations.errorTrace(Tag, "onReceive << intent == null");
            }
            else
            {
                String action = intent.getAction();
                trace("onReceive: action = "+action);

                // Only connectivity changes trigger a reload; null intents and other actions are
                // logged and ignored.
                if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    Configurations.errorTrace(Tag,
                            "onReceive << !ConnectivityManager.CONNECTIVITY_ACTION.equals(action)");
                } else {
                    loadLocalAddress();
                    trace("onReceive <<");
                }
            }
        }
    };
}
