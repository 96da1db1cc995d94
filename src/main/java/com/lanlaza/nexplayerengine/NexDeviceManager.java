/*
 * Reads network and device facts from Android system services for the player: the Wi-Fi IP
 * address, link speed, host lookup, a UUID-shaped device identifier, platform and player version
 * strings, the connection category and signal strength. The constructor caches the telephony and
 * connectivity services, and most network queries start from the active network reported by
 * ConnectivityManager before reading Wi-Fi or telephony data. Methods that read network or
 * telephony state catch SecurityException, log it and return their initial value. A missing
 * permission therefore yields null, -1, "unknown" or a negative sentinel instead of an exception.
 * Signal queries return a fraction between 0 and 1 or one of the negative sentinel constants.
 */
package com.lanlaza.nexplayerengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

@SuppressLint({"InlinedApi", "NewApi"})
class NexDeviceManager{
	private final String TAG = "NexDeviceManager";
	// Negative sentinels returned by the strength queries. They lie below 0, so callers can tell
	// them apart from a real strength fraction. WIFI_DISCONNECTED is also the "no Wi-Fi" RSSI
	// value inside getWifiStrengthRssi.
	protected static final int WIFI_DISCONNECTED = -1;
	protected static final int MOBILE_DISCONNECTED = -2;
	protected static final int UNKNOWN = -3;
	
	// Selectors passed to changeAsuLevelToPercentage to choose the ASU divisor. They are internal
	// codes, not TelephonyManager network type values.
	private final int MOBILE_NETWORK_TYPE_LTE = 0;
	private final int MOBILE_NETWORK_TYPE_CDMA = 1;
	private final int MOBILE_NETWORK_TYPE_WCDMA = 2;
	private final int MOBILE_NETWORK_TYPE_GSM = 3;
	
    private Context mContext = null;
    private TelephonyManager mTelephonyManager = null;
    private ConnectivityManager mConnectivityManager = null;
    
    // The context must be non-null. Both services are fetched once here and reused by the queries
    // below, which assume mConnectivityManager and mTelephonyManager are set.
    public NexDeviceManager(Context context) {
    	mContext = context ;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    // Returns the dotted IPv4 address of the Wi-Fi interface. It returns null when there is no
    // active network, the active network is not Wi-Fi, or the permission check fails.
    protected String getIPAddr(){
		String ipAddr = null;

        try {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if(networkInfo != null){
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    final WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                    if(wifiManager != null){
                        final WifiInfo wifiInfo  = wifiManager.getConnectionInfo();
                        if(wifiInfo != null){
                            int tmpIpAddr = wifiInfo.getIpAddress();
                            // WifiInfo packs the address with the first octet in the lowest byte,
                            // so the bytes are read from low to high; e.g. 0x0101A8C0 becomes
                            // 192.168.1.1.
                            ipAddr = (tmpIpAddr & 0xFF) + "." + ((tmpIpAddr >> 8) & 0xFF) + "." + ((tmpIpAddr >> 16) & 0xFF) + "." + ((tmpIpAddr >> 24) & 0xFF);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            NexLog.e(TAG, "Error : Has No Permission : " + e.getMessage());
        }


		return ipAddr;
    }
    
    // Returns the Wi-Fi link speed in kbps, or -1 when the active network is not Wi-Fi or the
    // connection info is unavailable.
    protected int getWifiLinkSpeedKbps(){
		int wifLinkSpeed = -1;
		
        try {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if(networkInfo != null){
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    final WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                    if(wifiManager != null){
                        final WifiInfo wifiInfo  = wifiManager.getConnectionInfo();
                        if(wifiInfo != null){
                        	// getLinkSpeed reports Mbps, so 54 becomes 54000.
                        	wifLinkSpeed = wifiInfo.getLinkSpeed() * 1000;
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            NexLog.e(TAG, "Error : Has No Permission : " + e.getMessage());
        }

    	return wifLinkSpeed;
    }
    
    // Resolves a host name or literal address through InetAddress, which may perform a blocking
    // DNS lookup. It returns null when the name cannot be resolved.
    protected String getHostIpAddr(String url) {
    	InetAddress inet = null;
    	String ipAddr = null;

		try {
			inet = InetAddress.getByName(url);
			ipAddr = inet.getHostAddress();
		} catch (UnknownHostException e) {
			NexLog.e(TAG, "Error : UnknownHost : " + url);
		}
    	return ipAddr;
    }
    
    // Builds a UUID-shaped identifier from a platform device ID. It returns null when there is no
    // active network or no ID is available.
    protected String getDeviceUUID() {
    	String deviceId = null;
    	StringBuilder sb = new StringBuilder();
    	
        try {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if(networkInfo != null && mContext != null){
                // On API 10 and above the ANDROID_ID setting is used. Older releases fall back to
                // the Wi-Fi MAC address with colons removed or, on other networks, to the
                // telephony device ID.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
                    deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                } else {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        final WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                        if(wifiManager != null){
                            deviceId = wifiManager.getConnectionInfo().getMacAddress();
                            deviceId = deviceId.replaceAll(":", "");
                        }
                    } else {
                        deviceId = mTelephonyManager.getDeviceId();
                    }
                }

                if(deviceId != null){
                    // The ID is written twice and left-padded with zeros to at least 32
                    // characters. For example, a 12-character MAC doubles to 24 characters and
                    // gains 8 leading zeros, while a 16-character ANDROID_ID doubles to exactly 32
                    // and needs no padding.
                    sb.append(deviceId).append(deviceId);
                    while(sb.length() < 32){
                        sb.insert(0, "0");
                    }
                    // Each insert shifts the later characters, so offsets 8, 13, 18 and 23 produce
                    // 8-4-4-4-12 groups from a 32-character input, the layout of a textual UUID.
                    sb.insert(8, "-").insert(13, "-").insert(18, "-").insert(23, "-");
                    deviceId = sb.toString();
                }
            }
        } catch (SecurityException e) {
            NexLog.e(TAG, "Error : Has No Permission : " + e.getMessage());
        }
        return deviceId;
    }
    
    // Maps the platform code from NexSystemInfo to a label followed by the OS release in
    // parentheses. Any unlisted code yields PLATFORM_UNDEFINED with the release appended.
    protected String getPlatformVersion() {
        String platformInfo = null;
        switch(NexSystemInfo.getPlatformInfo()){
            case 21 :
                platformInfo = "PLATFORM_CUPCAKE ("+Build.VERSION.RELEASE + ")";
                break ;
            case 22 :
                platformInfo = "PLATFORM_DONUT ("+Build.VERSION.RELEASE + ")";
                break ;
            case 33 :
                platformInfo = "PLATFORM_ECLAIR ("+Build.VERSION.RELEASE + ")";
                break ;
            case 34 :
                platformInfo = "PLATFORM_FROYO ("+Build.VERSION.RELEASE + ")";
                break ;
            case 48 :
                platformInfo = "PLATFORM_GINGERBREAD ("+Build.VERSION.RELEASE + ")";
                break ;
            case 49 :
                platformInfo = "PLATFORM_HONEYCOMB ("+Build.VERSION.RELEASE + ")";
                break ;
            case 64 :
                platformInfo = "PLATFORM_ICECREAM_SANDWICH ("+Build.VERSION.RELEASE + ")";
                break ;
            case 65 :
                platformInfo = "PLATFORM_JELLYBEAN ("+Build.VERSION.RELEASE + ")";
                break ;
            case 67 :
                platformInfo = "PLATFORM_JELLYBEAN3 ("+Build.VERSION.RELEASE + ")";
                break ;
            case 68 :
                platformInfo = "PLATFORM_KITKAT ("+Build.VERSION.RELEASE + ")";
                break ;
            case 80 :
                platformInfo = "PLATFORM_LOLLIPOP ("+Build.VERSION.RELEASE + ")";
                break ;
            default :
                platformInfo = "PLATFORM_UNDEFINED ("+Build.VERSION.RELEASE + ")";
        }
        return platformInfo;
    }

    // Creates a throwaway NexPlayer only to read its four version parts, joined as a.b.c.d.
    protected String getPlayerVersion() {
        String playerVersion = null;
        //NexPlayer is just for getting version.
        NexPlayer np = new NexPlayer();

        if(np != null){
        	playerVersion = np.getVersion(0) + "." + np.getVersion(1) + "." + np.getVersion(2) + "." + np.getVersion(3);
        }
    	return playerVersion;
    }

    // Buckets the active network type into "wlan" (Wi-Fi and WiMAX), "ethernet", "mobile" (the
    // listed mobile subtypes) or "unknown". Having no active network also gives "unknown".
    protected String getDataConnectionName() {
        String dataConnectionName = "unknown";

        try {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if(networkInfo != null){
                switch(networkInfo.getType()){
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        dataConnectionName = "wlan";
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        dataConnectionName = "ethernet";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        dataConnectionName = "mobile";
                        break;
                    default:
                        dataConnectionName = "unknown";
                }
            }
        } catch (SecurityException e) {
            NexLog.e(TAG, "Error : Has No Permission : " + e.getMessage());
        }

    	return dataConnectionName;
    }
    
    // Converts the Wi-Fi RSSI to a fraction. calculateSignalLevel with 100 levels returns 0 to 99,
    // so the result ranges from 0.0 to 0.99. It returns WIFI_DISCONNECTED (-1) when Wi-Fi is not
    // the active network.
    protected double getWifiStrength() {
    	double wifiStrength = WIFI_DISCONNECTED;
    	
    	int wifiRssi = getWifiStrengthRssi();
    	if(wifiRssi != WIFI_DISCONNECTED){
    		int wifiLevel = WifiManager.calculateSignalLevel(wifiRssi, 100);
    		wifiStrength = wifiLevel * 0.01 ;
    	}
    	return wifiStrength;
    }
    
    // Returns the signal of a registered cell as a fraction. It returns MOBILE_DISCONNECTED when
    // mobile data is not connected. It returns UNKNOWN on API 17 and below, when no cell list is
    // available, or when no registered cell matches.
    protected double getMobileStrength() {
    	double mobileStrength = UNKNOWN;

        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if(mTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED){
                    int dataConnectionNetworkType = mTelephonyManager.getNetworkType();
                    int phoneTypeNetwork = mTelephonyManager.getPhoneType();
                    int asu = 0;

                    List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();
                    if (cellInfos != null) {
                        // use the first registered cell that matches the current network type
                        for (CellInfo cellInfo : cellInfos) {
                            if (cellInfo instanceof CellInfoLte && cellInfo.isRegistered()) {
                                if(dataConnectionNetworkType == TelephonyManager.NETWORK_TYPE_LTE){
                                    asu = ((CellInfoLte) cellInfo).getCellSignalStrength().getAsuLevel();
                                    mobileStrength = changeAsuLevelToPercentage(asu, MOBILE_NETWORK_TYPE_LTE);
                                    break;
                                }
                            } else if (cellInfo instanceof CellInfoCdma && cellInfo.isRegistered()) {
                                if(dataConnectionNetworkType == TelephonyManager.NETWORK_TYPE_CDMA){
                                    asu = ((CellInfoCdma) cellInfo).getCellSignalStrength().getAsuLevel();
                                    mobileStrength = changeAsuLevelToPercentage(asu, MOBILE_NETWORK_TYPE_CDMA);
                                    break;
                                }
                            } else if (cellInfo instanceof CellInfoWcdma && cellInfo.isRegistered()) {
                                // WCDMA and GSM cells are matched by the phone type rather than
                                // the data network type. On a GSM phone, the first registered cell
                                // of either kind in the list is taken.
                                if(phoneTypeNetwork == TelephonyManager.PHONE_TYPE_GSM){
                                    asu = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getAsuLevel();
                                    mobileStrength = changeAsuLevelToPercentage(asu, MOBILE_NETWORK_TYPE_WCDMA);
                                    break;
                                }
                            } else if (cellInfo instanceof CellInfoGsm && cellInfo.isRegistered()) {
                                if(phoneTypeNetwork == TelephonyManager.PHONE_TYPE_GSM){
                                    asu = ((CellInfoGsm) cellInfo).getCellSignalStrength().getAsuLevel();
                                    mobileStrength = changeAsuLevelToPercentage(asu, MOBILE_NETWORK_TYPE_GSM);
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    // no data connection
                    NexLog.e(TAG, "getMobileStrength : getMobileStrength-4");
                    mobileStrength = MOBILE_DISCONNECTED;
                }
            }
        } catch (SecurityException e) {
            NexLog.e(TAG, "Error : Has No Permission : " + e.getMessage());
        }


        return mobileStrength;
    }
    
    // Reads the current RSSI in dBm when the active network is Wi-Fi. Any other state, including
    // no active network, leaves WIFI_DISCONNECTED.
    private int getWifiStrengthRssi() {
		int wifiRssi = WIFI_DISCONNECTED;
        try {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

            if(networkInfo == null) return WIFI_DISCONNECTED;
            final WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI && wifiManager != null){
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                wifiRssi = wifiInfo.getRssi();
            }
        } catch (SecurityException e) {
            NexLog.e(TAG, "Error : Has No Permission : " + e.getMessage());
        }
    	return wifiRssi;
	}


    // The result is a fraction from 0 to 1, not a percentage: the ASU level is divided by the
    // maximum for the network type. For example, GSM ASU 31 gives 1.0, CDMA ASU 8 gives 0.5, and
    // LTE ASU 48 gives about 0.49.
    private double changeAsuLevelToPercentage(double asuLevel, int mobileNetworkType) {
        // UNKNOWN is returned for ASU 99 or an unmatched network type.
        double ret = UNKNOWN;

        // an ASU level of 99 means the level is not known
        if(asuLevel != 99) {
            switch (mobileNetworkType) {
                case MOBILE_NETWORK_TYPE_LTE:
                    // LTE ASU values are scaled by 97.
                    ret = asuLevel / 97.0;
                    break; //Return max -44 dbm - min -140dbm

                case MOBILE_NETWORK_TYPE_CDMA:
                    // CDMA ASU values are 1, 2, 4, 8 or 16, so they are scaled by 16.
                    ret = asuLevel / 16.0;
                    break;

                case MOBILE_NETWORK_TYPE_WCDMA: // Return max -51dbm - min -113dbm
                case MOBILE_NETWORK_TYPE_GSM: // Return max -51dbm - min -113dbm
                    ret = asuLevel / 31.0;
                    break;

                default:
                    break;
            }
        }

        return ret;
    }

}
