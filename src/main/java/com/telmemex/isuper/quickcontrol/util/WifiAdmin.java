/*
 * Wraps the Android WifiManager to switch Wi-Fi on and off, scan, read the current connection and
 * join or save networks. It also sends UDP broadcasts on the Wi-Fi subnet. startScan caches scan
 * results and saved configurations in mWifiList and mWifiConfigurations, and the lookup and
 * connect methods read those caches, so startScan must run before them to see current data.
 * Connect ties the steps together: it enables Wi-Fi, waits out the enabling state, rescans, then
 * either reconnects to a saved SSID or builds a new configuration with CreateWifiInfo. The
 * broadcast senders derive the subnet broadcast address from DHCP data and send one datagram each.
 */
package com.telmemex.isuper.quickcontrol.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class WifiAdmin {
    private String TAG = "WifiAdmin";
    private WifiManager mWifiManager;
    // 定义WifiInfo对象
    private WifiInfo mWifiInfo;
    // 扫描出的网络连接列表
    private List<ScanResult> mWifiList;
    // 网络连接列表
    private List<WifiConfiguration> mWifiConfigurations;
    // 定义一个WifiLock
    WifiManager.WifiLock mWifiLock;

    private Handler mHandler = new Handler();
    private Context mContext;

    /**
     * Connection info is read once here, so the MAC, BSSID, SSID, IP and network id getters report
     * the connection as it was when this object was built. Both caches start empty so lookups made
     * before startScan loop over nothing.
     */
    public WifiAdmin(Context context) {
        // 取得WifiManager对象
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // 取得WifiInfo对象
        mWifiInfo = mWifiManager.getConnectionInfo();
        mContext = context;

        mWifiList = new ArrayList<ScanResult>();
        mWifiConfigurations = new ArrayList<WifiConfiguration>();
    }

    /**
     * Security types that CreateWifiInfo can build; WIFICIPHER_INVALID makes it return null and
     * Connect return false.
     */
    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA_PSK, WIFICIPHER_WPA_EAP, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }

    public void openWifi() {
        // Only requests the change; the adapter then passes through the enabling state, which
        // Connect waits on.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void closeWifi() {
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    // 检查当前WIFI状态
    public int checkState() {
        return mWifiManager.getWifiState();
    }

    // 锁定WifiLock
    public void acquireWifiLock() {
        // createWifiLock must have run first, since mWifiLock is only assigned there.
        mWifiLock.acquire();
    }

    // 解锁
    public void releaseWifiLock() {
        // Checking isHeld keeps a release without a prior acquire from reaching WifiLock.release.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    // 创建一个WifiLock
    public void createWifiLock() {
        mWifiLock = mWifiManager.createWifiLock("test");
    }

    // 得到配置好的网络
    public List<WifiConfiguration> getConfiguration() {
        return mWifiConfigurations;
    }

    // 连接指定配置好的网络
    public void connetionConfiguration(int index) {
        // Indices at or past the end of the cached list, which comes from the last startScan, are
        // ignored.
        if (index >= mWifiConfigurations.size()) {
            return;
        }
        // Passing true to enableNetwork also disables the other saved networks so the device
        // attaches to this one.
        mWifiManager.enableNetwork(mWifiConfigurations.get(index).networkId,
                true);
    }

    // 开始扫描网络
    public void startScan() {
        // WifiManager scans asynchronously, so the results read next are those the system holds at
        // this moment, not necessarily from this scan.
        mWifiManager.startScan();
        // 得到扫描结果
        mWifiList = mWifiManager.getScanResults();
        // 得到配置好的网络连接
        mWifiConfigurations = mWifiManager.getConfiguredNetworks();
        // Null while Wi-Fi is off or the list cannot be read: keep an empty list to loop over.
        if (mWifiConfigurations == null) {
            mWifiConfigurations = new ArrayList<WifiConfiguration>();
        }
    }

    // 得到网络列表
    public List<ScanResult> getWifiList() {
        // A null from getScanResults is replaced by an empty list so callers can iterate without
        // checks.
        if (mWifiList == null) {
            mWifiList = new ArrayList<ScanResult>();
        }
        return mWifiList;
    }

    // 查看扫描结果
    public StringBuffer lookUpScan() {
        StringBuffer stringBuffer = new StringBuffer();
        // Reads the cache directly, so it reflects the last startScan; entries are numbered from
        // 1, so the first result gets the prefix Index_1:.
        for (int i = 0; i < mWifiList.size(); i++) {
            stringBuffer.append("Index_" + new Integer(i + 1).toString() + ":");
            // 将ScanResult信息转换成一个字符串包,其中把包括：BSSID、SSID   、capabilities、frequency、level
            stringBuffer.append((mWifiList.get(i)).toString()).append("\n");
        }
        return stringBuffer;

    }

    public String getMacAddress() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
    }

    public String getBSSID() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
    }

    public String getSSID() {
        String ssid = (mWifiInfo == null) ? "  " : mWifiInfo.getSSID();
        // WifiInfo wraps text SSIDs in double quotes, so "Home" becomes Home; the length check
        // leaves a lone pair of quotes and the two-space fallback unchanged.
        if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public int getIpAddress() {
        return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
    }

    // 得到连接的ID
    public int getNetWordId() {
        return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
    }

    // 得到wifiInfo的所有信息包
    public String getWifiInfo() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
    }

    // 添加一个网络并连接
    public void addNetWork(WifiConfiguration configuration) {
        // Saves the configuration and enables it, giving it priority over the other saved
        // networks.
        int wcgId = mWifiManager.addNetwork(configuration);
        mWifiManager.enableNetwork(wcgId, true);

    }

    // 断开指定ID的网络
    public void disConnectionWifi(int netId) {
        // Disabling first keeps the system from reconnecting to this network right after
        // disconnect.
        mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
    }

    public boolean connectToDevice(int wifiId) {
        // wifiId is an index into the cached configuration list, not a network id; an index
        // outside the list throws from get.
        WifiConfiguration wc = mWifiConfigurations.get(wifiId);

        // Re-adds the cached configuration and enables it alone; reassociate then forces a new
        // association, and its boolean is the result.
        int resId = mWifiManager.addNetwork(wc);
        mWifiManager.enableNetwork(resId, true);
        return mWifiManager.reassociate();
    }

    public boolean connectToDevice(String SSID) {
        WifiConfiguration wc = null;
        // Searches the cached configurations for the quoted SSID, the form WifiConfiguration
        // stores; the loop stops on the first match.
        for (int i = 0; i < mWifiConfigurations.size(); i++) {
            wc = mWifiConfigurations.get(i);
            if (wc.SSID.equals("\"" + SSID + "\"")) {
                break;
            }
        }

        int resId = mWifiManager.addNetwork(wc);
        mWifiManager.enableNetwork(resId, true);
        return mWifiManager.reassociate();

    }

    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback address of any interface, in the order the
                    // system lists them, so it may be IPv4 or IPv6; null when none is found or the
                    // interfaces cannot be read.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            iLog.e(TAG, ex.toString());
        }
        return null;
    }

    private InetAddress getBroadcastAddress() {
        iLog.d("get broadcast address begin");
        DhcpInfo myDhcpInfo = mWifiManager.getDhcpInfo();
        if (myDhcpInfo == null) {
            iLog.e("Could not get broadcast address");
            return null;
        }

        int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask) | ~myDhcpInfo.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Takes the low byte first, so quads[0] holds the first octet, matching the byte order
            // the example above assumes.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            address = null;
            e.printStackTrace();
        }
        iLog.d("get broadcast address end");
        return address;
    }

    public String sendPackage() {
        // Broadcasts one fixed JSON command on the subnet. It returns null when no broadcast
        // address is found, "Error:" plus the exception message if any step throws, and "ok:"
        // after a successful send.
        String message = "{\"jobID\" : \"0000\",\"command\" : \"1003\"}";
        String msg = null;
        DatagramSocket mSocket = null;
        try {
            byte[] sendData = message.getBytes();

            InetAddress quest_address = getBroadcastAddress();
            if (quest_address == null) {
                iLog.e(TAG, "error in get broadcast address");
                return msg;
            }
            iLog.d("sendPackage:" + quest_address.getHostName() + " " + quest_address.getHostAddress() + " " + message);
            iLog.e(TAG, "send begin");
            DatagramPacket packet = new DatagramPacket(sendData,
                    sendData.length, quest_address, Constants.UDP_SERVER_PORT);
            if (mSocket == null) {
                // The socket is created unbound so that reuse-address and broadcast can be set
                // before bind, because reuse-address must be set before binding to apply. It is
                // then bound to the same port it sends to.
                mSocket = new DatagramSocket(null);
                mSocket.setReuseAddress(true);
                mSocket.setBroadcast(true);
                mSocket.bind(new InetSocketAddress(Constants.UDP_SERVER_PORT));
            }

            mSocket.send(packet);
            iLog.e(TAG, "send end");
        } catch (Exception e) {
            e.printStackTrace();
            msg = "Error:" + e.getMessage();
            return msg;
        } finally {
            // Closes the socket on the success path and on the error path, including the early
            // return from the catch block.
            if (mSocket != null) {
                mSocket.close();
            }
        }
        msg = "ok:";
        return msg;
    }

    /**
     * Follows the same flow and return values as sendPackage but sends the caller's bytes, and
     * binds the local socket to UDP_RECV_PORT rather than the destination port.
     */
    public String sendUDPMessage(final byte[] message) {

        String msg = null;
        DatagramSocket mSocket = null;
        try {
            InetAddress quest_address = getBroadcastAddress();
            if (quest_address == null) {
                iLog.e(TAG, "error in get broadcast address");
                return msg;
            }
            iLog.d("sendPackage:" + quest_address.getHostName() + " "
                    + quest_address.getHostAddress());
            iLog.d(TAG, "send begin");
            DatagramPacket packet = new DatagramPacket(message,
                    message.length, quest_address, Constants.UDP_SERVER_PORT);
            if (mSocket == null) {
                mSocket = new DatagramSocket(null);
                mSocket.setReuseAddress(true);
                mSocket.setBroadcast(true);
                mSocket.bind(new InetSocketAddress(Constants.UDP_RECV_PORT));
            }

            mSocket.send(packet);
            iLog.d(TAG, "send end");
        } catch (Exception e) {
            e.printStackTrace();
            msg = "Error:" + e.getMessage();
            return msg;
        } finally {
            if (mSocket != null) {
                mSocket.close();
            }
        }
        msg = "ok:";
        return msg;
    }

    /**
     * Returns the reassociate result for a saved SSID, the enableNetwork result for a new one, and
     * false when CreateWifiInfo rejects the type.
     */
    public boolean Connect(String SSID, String Password, WifiCipherType Type) {
        openWifi();
        // Blocks the calling thread in 100 ms steps while the adapter is enabling, and swallows
        // interrupts so the wait goes on. The loop ends once the state leaves enabling, whether or
        // not Wi-Fi came up.
        while (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            try {
                Thread.currentThread();
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
        boolean ret;
        // Refreshes the configuration cache so IsExsits and connectToDevice see the networks saved
        // right now.
        startScan();
        if (IsExsits(SSID)) {
            iLog.d("connect exist SSID" + SSID);
            ret = connectToDevice(SSID);
        } else {
            WifiConfiguration wifiConfig = CreateWifiInfo(SSID, Password, Type);
            if (wifiConfig != null) {
                int netID = mWifiManager.addNetwork(wifiConfig);
                iLog.d("connect exist netid " + netID);
                ret = (mWifiManager.enableNetwork(netID, true));
            } else {
                ret = false;
            }

        }
        return ret;
    }

    /**
     * Compares against the quoted form, so SSID Home matches a saved entry whose SSID is "Home".
     */
    private boolean IsExsits(String SSID) {
        for (WifiConfiguration existingConfig : mWifiConfigurations) {

            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                iLog.d(TAG, "already exists:" + SSID + " " + existingConfig.SSID);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a configuration that is not yet saved. Quotes around the SSID, WEP key and pre-shared
     * key mark them as text rather than hex. Returns null for WIFICIPHER_INVALID.
     */
    private WifiConfiguration CreateWifiInfo(String SSID, String Password,
                                             WifiCipherType Type) {

        WifiConfiguration wc = new WifiConfiguration();
        // Clearing each bit set first leaves only the options chosen in the branch below.
        wc.allowedAuthAlgorithms.clear();
        wc.allowedGroupCiphers.clear();
        wc.allowedKeyManagement.clear();
        wc.allowedPairwiseCiphers.clear();
        wc.allowedProtocols.clear();
        wc.SSID = "\"" + SSID + "\"";

        if (Type == WifiCipherType.WIFICIPHER_NOPASS) {
            // An open network gets KeyMgmt NONE with an empty key in slot 0.
            wc.wepKeys[0] = "";
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.wepTxKeyIndex = 0;
            iLog.d(TAG, "create no pass ");
        } else if (Type == WifiCipherType.WIFICIPHER_WEP) {
            // WEP keeps key management NONE and puts the quoted key in slot 0 with shared-key
            // authentication. Setting hiddenSSID makes the system also probe for the network by
            // name.
            wc.wepKeys[0] = "\"" + Password + "\"";
            wc.hiddenSSID = true;
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.wepTxKeyIndex = 0;
            iLog.d(TAG, "create with wep ");
        } else if (Type == WifiCipherType.WIFICIPHER_WPA_PSK) {
            // WPA-PSK allows the TKIP and CCMP pairwise ciphers with open authentication.
            wc.preSharedKey = "\"" + Password + "\"";
            wc.hiddenSSID = false;
            wc.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.status = WifiConfiguration.Status.ENABLED;
            iLog.d(TAG, "create with wpa ");
        } else if (Type == WifiCipherType.WIFICIPHER_WPA_EAP) {
            // Mirrors the PSK branch but selects WPA_EAP key management.
            wc.preSharedKey = "\"" + Password + "\"";
            wc.hiddenSSID = false;
            wc.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wc.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.status = WifiConfiguration.Status.ENABLED;
            iLog.d(TAG, "create with wpa ");
        } else {
            return null;

        }
        return wc;

    }

}
