/*
 * Runs AdManager against the local test ad server under Robolectric and checks both what reaches
 * the callback and the JSON the server received. DeviceInfo is checked directly as well: screen,
 * user agent, MAC format and network type, including how missing permissions turn the network type
 * into "OTHER".
 */
package com.zalrelor.youlansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.Creative;
import com.zalrelor.youlansdk.entity.DeviceInfo;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest extends AdServerTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the callback; each test's new instance starts them null, which request waits on.
     */
    private AdResponse response;
    private String failure;

    /**
     * Uses the short requestAd form, so no duration is sent, for a 320x240 slot.
     */
    private void request(String adSpaceId) {
        AdManager.requestAd(app, adSpaceId, 320, 240, new AdRequestCallback() {
            @Override
            public void onSuccess(AdResponse answer) {
                response = answer;
            }

            @Override
            public void onFailed(String message) {
                // String.valueOf stores a null message as "null", so failure is never null once
                // onFailed has run.
                failure = String.valueOf(message);
            }
        });
        // The answer is posted to the main looper, which only runs while waitFor idles it.
        waitFor(() -> response != null || failure != null);
    }

    @Test
    public void imageAdSpaceGivesBoundCreative() {
        request("img-space");

        Creative creative = response.firstCreative();
        assertEquals("img", creative.type);
        // The test server names the creative after the ad space and reports it as 64x48 with 8
        // tracking items.
        assertEquals(server.baseUrl() + "/creatives/img-space.png", creative.url);
        assertEquals(64, creative.width);
        assertEquals(48, creative.height);
        assertEquals(8, creative.items.size());
        assertEquals(2, creative.items.get(0).event);
        assertEquals(server.baseUrl() + "/track?space=img-space&event=2", creative.items.get(0).url);
        assertEquals(server.baseUrl() + "/landing?space=img-space", response.getMaterialUrl());

        // The first raw request body the server recorded.
        String body = server.requests.get(0);
        assertTrue(body, body.contains("\"adspace_id\":\"img-space\"") && body.contains("\"width\":320"));
        // The device object carries DeviceInfo's Java field names as keys.
        assertTrue(body, body.contains("\"device\":{") && body.contains("\"macAddress\""));
        // The short form passes null durations, which leave their keys out.
        assertFalse(body, body.contains("min_duration"));
    }

    @Test
    public void unknownAdSpaceFailsWithServersErrcode() {
        request("nowhere");
        // The server's error code comes through unchanged as the failure message.
        assertEquals("unknown ad space nowhere", failure);
    }

    @Test
    public void unreachableServerFails() {
        // With the server down the connection fails and the exception's message reaches onFailed.
        server.stop();
        request("img-space");
        assertNotNull(failure);
    }

    @Test
    public void deviceInfoDescribesDevice() {
        DeviceInfo info = DeviceInfo.collect(app);
        assertNotNull(info.model);
        assertTrue(info.osVersion.startsWith("Android "));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels + "x"
                + app.getResources().getDisplayMetrics().heightPixels, info.screenResolution);
        assertEquals(String.valueOf(app.getResources().getDisplayMetrics().densityDpi), info.densityDpi);
        assertNotNull(info.userAgent);
        // Twelve upper-case hex digits with no separators.
        assertTrue(info.macAddress, info.macAddress.matches("[0-9A-F]{12}"));
        // Without ACCESS_NETWORK_STATE the type is "OTHER".
        assertEquals("OTHER", info.networkType);

        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // With the permission granted, a connected Wi-Fi network is reported as "WIFI".
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        assertEquals("WIFI", DeviceInfo.collect(app).networkType);
    }

    @Test
    public void macAddressBelowApi23ComesFromWifiManager() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE");
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        shadowOf(wifiInfo).setMacAddress("12:34:56:ab:cd:ef");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 22 so the WifiManager path runs, and the finally block restores it
        // for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        DeviceInfo info = new DeviceInfo();
        try {
            DeviceInfo.fillMacAddress(app, info);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Colons are dropped and letters upper-cased: "12:34:56:ab:cd:ef" gives "123456ABCDEF".
        assertEquals("123456ABCDEF", info.macAddress);
    }

    @Test
    public void mobileNetworkGenerationNeedsPhoneStatePermission() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // LTE without READ_PHONE_STATE still gives "OTHER"; only with it does the generation show
        // as "4G".
        assertEquals("OTHER", DeviceInfo.collect(app).networkType);

        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        assertEquals("4G", DeviceInfo.collect(app).networkType);
    }

    private void setActiveNetwork(int type, String typeName) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // getTypeName returns this field, so it is written directly to match the given type.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf(manager).setActiveNetworkInfo(info);
    }
}
