/*
 * Exercises NexDeviceManager against Robolectric's shadowed connectivity, Wi-Fi, telephony and
 * secure-settings services, so every value it reports is one a test planted first. setUp builds a
 * fresh manager over the shared application context before each test. Each test then changes the
 * shadows and reads the getters, which shows that the manager consults the services at call time
 * rather than at construction. setActiveNetwork is the one switch between Wi-Fi, mobile data and
 * no network at all.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;

/**
 * The device information comes from Android's services.
 */
@RunWith(RobolectricTestRunner.class)
public class NexDeviceManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private NexDeviceManager deviceManager;

    @Before
    public void setUp() {
        deviceManager = new NexDeviceManager(context);
    }

    /**
     * Installs a connected NetworkInfo of the given ConnectivityManager type as the active
     * network; any negative type installs null instead, which is how a test models having no
     * network.
     */
    private void setActiveNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : network);
    }

    @Test
    public void wifiDetailsComeFromTheWifiConnection() throws Exception {
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The four address bytes must read back as the dotted string 10.1.2.3.
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[]{10, 1, 2, 3}));
        shadowOf(wifi).setLinkSpeed(54);
        shadowOf(wifi).setRssi(-40);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals("10.1.2.3", deviceManager.getIPAddr());
        // The shadow's link speed of 54 is reported multiplied by 1000, as 54000 kbps.
        assertEquals(54000, deviceManager.getWifiLinkSpeedKbps());
        assertEquals("wlan", deviceManager.getDataConnectionName());
        // An RSSI of -40 must map to a strength strictly between 0.5 and 1; the assertion message
        // carries the actual value if it doesn't.
        double strength = deviceManager.getWifiStrength();
        assertTrue(String.valueOf(strength), strength > 0.5 && strength < 1);
    }

    @Test
    public void onMobileDataTheWifiDetailsAreMissing() {
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);

        // With mobile data active, every Wi-Fi getter falls back: a null address, a link speed of
        // -1 and the WIFI_DISCONNECTED strength.
        assertNull(deviceManager.getIPAddr());
        assertEquals(-1, deviceManager.getWifiLinkSpeedKbps());
        assertEquals("mobile", deviceManager.getDataConnectionName());
        assertEquals(NexDeviceManager.WIFI_DISCONNECTED, deviceManager.getWifiStrength(), 0);
        setActiveNetwork(-1);
        assertEquals("unknown", deviceManager.getDataConnectionName());
        // No ANDROID_ID is put in this test, and the manager answers null.
        assertNull(deviceManager.getDeviceUUID());
    }

    @Test
    public void mobileStrengthIsTheRegisteredCellsShareOfItsScale() {
        // The permission is granted before any cell info is read; with no data connection set yet,
        // the strength is MOBILE_DISCONNECTED.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(NexDeviceManager.MOBILE_DISCONNECTED, deviceManager.getMobileStrength(), 0);

        shadowOf(telephony).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-92).build()).build()));
        // One registered LTE cell with an RSRP of -92 must give 48/97 of the scale, within 1e-9.
        assertEquals(48 / 97.0, deviceManager.getMobileStrength(), 1e-9);

        CellInfoCdma cdma = new CellInfoCdma();
        cdma.setRegistered(true);
        cdma.setCellSignalStrength(new CellSignalStrengthCdma(-70, -80, -70, -80, 8));
        // Switching the network type to CDMA makes the manager read the CDMA cell instead; these
        // readings give the top of its scale, 1.0.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
        shadowOf(telephony).setAllCellInfo(List.of(cdma));
        assertEquals(1.0, deviceManager.getMobileStrength(), 1e-9);
    }

    @Test
    public void deviceIdAndPlatform() {
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        // The 16 hex digits of the ANDROID_ID appear twice over, as 32 digits grouped 8-4-4-4-12
        // in UUID form.
        assertEquals("01234567-89ab-cdef-0123-456789abcdef", deviceManager.getDeviceUUID());
        assertEquals("PLATFORM_UNDEFINED (15)", deviceManager.getPlatformVersion());
    }
}
