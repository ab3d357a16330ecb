/*
 * Builds a snapshot of the device. collect creates one DeviceInfo and sets the model, OS version,
 * brand and display metrics directly. It reads the user agent from a short-lived WebView, then
 * runs the fill helpers in turn, each writing its own fields on that shared instance. Helpers that
 * need a permission check it through PermissionUtils and leave their fields untouched when it is
 * missing. The network, operator and device-id helpers also catch any exception and pass it to
 * ErrorLogger, so a failure there leaves a field unset instead of stopping collect.
 */
package com.zalrelor.youlansdk.entity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.PermissionUtils;
import com.zalrelor.youlansdk.utils.Utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfo {
    public String model;
    public String osVersion;
    public String screenResolution;
    public String xdpi;
    public String ydpi;
    public String deviceId;
    public String androidId;
    public String densityDpi;
    public String networkType;
    public String mobileCountryCode;
    public String networkOperator;
    public String macAddress;
    public String brand;
    public String userAgent;
    public String osDisplayName;
    
    public static DeviceInfo collect(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.model = Build.MODEL;
        // Gives strings such as "Android 10"; osDisplayName is later copied from this same value.
        deviceInfo.osVersion = "Android " + Build.VERSION.RELEASE;
        deviceInfo.screenResolution = getScreenResolution(context);
        deviceInfo.densityDpi = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        deviceInfo.xdpi = String.valueOf(context.getResources().getDisplayMetrics().xdpi);
        deviceInfo.ydpi = String.valueOf(context.getResources().getDisplayMetrics().ydpi);
        deviceInfo.osDisplayName = deviceInfo.osVersion;
        deviceInfo.brand = Build.BRAND;
        // The WebView is built only to read its default user agent string and is destroyed right
        // after.
        WebView webView = new WebView(context);
        deviceInfo.userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();

        // 填充Mac地址
        fillMacAddress(context, deviceInfo);

        // 填充AndroidId
        fillAndroidId(context, deviceInfo);

        // 填充IMEI
        fillDeviceId(context, deviceInfo);

        // 填充网络类型和运营商
        fillNetworkType(context, deviceInfo);
        fillOperator(context, deviceInfo);

        return deviceInfo;
    }


    /**
     * Walks the network interfaces for the one named wlan0 and returns its hardware address as
     * uppercase hex from Utils.toHexString. If enumeration fails, no wlan0 exists, or reading it
     * throws SocketException, the fixed fallback string is returned, so the result is never null.
     */
    public static String getWlanMacAddress() {
        String strMacAddr = null;
        Enumeration<NetworkInterface> enumeration = null;
        try {
            enumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // A null enumeration after a failed lookup skips the loop entirely.
        for (; null != enumeration && enumeration.hasMoreElements(); ) {
            NetworkInterface networkInterface = enumeration.nextElement();
            if (null == networkInterface) {
                continue;
            }
            try {
                String interfaceName = networkInterface.getName();
                if (!interfaceName.equals("wlan0")) {
                    continue;
                }
                byte[] b = networkInterface.getHardwareAddress();
                strMacAddr = Utils.toHexString(b).toUpperCase();
                // The first interface named wlan0 wins and stops the search.
                break;
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        if (strMacAddr == null) {
            strMacAddr = "020000000000";
        }

        return strMacAddr;
    }



    /**
     * When the settings lookup returns null, androidId stays as it was, which is null on an
     * instance fresh from collect.
     */
    public static void fillAndroidId(Context context, DeviceInfo deviceInfo) {

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId != null)
            deviceInfo.androidId = androidId;
    }

    /**
     * Formats width and height in pixels, e.g. 1080 by 1920 gives "1080x1920"; without metrics the
     * result is empty.
     */
    private static String getScreenResolution(Context context) {
        String resolution = "";
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        }

        return resolution;
    }

    /**
     * macAddress is never left null: it ends as the fallback, the value read from wlan0 or,
     * below API 23, WifiManager's.
     */
    public static void fillMacAddress(Context context, DeviceInfo deviceInfo) {
        String macAddr = "020000000000";

        // From API 23 the interface lookup is used without a permission check. Below that,
        // WifiManager is asked only when ACCESS_WIFI_STATE is held. Its colon form is reduced to
        // the same uppercase hex style, e.g. aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macAddr = getWlanMacAddress();
        } else {

            if (PermissionUtils.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.getConnectionInfo() != null
                        && wifiManager.getConnectionInfo().getMacAddress() != null) {
                    macAddr = wifiManager.getConnectionInfo().getMacAddress().replace(":", "").toUpperCase();
                }
            }

        }
        deviceInfo.macAddress = macAddr;
    }

    /**
     * Maps the active network's type name to WIFI, 2G, 3G, 4G or OTHER. Without
     * ACCESS_NETWORK_STATE or an active network, the type stays empty and becomes OTHER.
     */
    private static void fillNetworkType(Context context, DeviceInfo deviceInfo) {
        try {
            String type = "";
            if (PermissionUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null) {
                    type = activeNetInfo.getTypeName();
                }
            }

            // Only the listed names are handled; any other type name, such as ETHERNET, returns
            // before networkType is written, leaving it null.
            switch (type) {
                case "WIFI":
                case "wifi":
                    type = "WIFI";
                    break;

                case "":
                    type = "OTHER";
                    break;

                case "MOBILE":
                case "mobile":
                    type = "OTHER";
                    // OTHER is stored before the phone-state check, so a mobile connection without
                    // READ_PHONE_STATE still reports OTHER when the else branch returns early.
                    deviceInfo.networkType = type;

                    if (PermissionUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // Radio technologies are grouped by generation, e.g. NETWORK_TYPE_HSPA
                        // gives 3G. Anything not listed, including newer types, falls to OTHER.
                        switch (telephonyManager.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                type = "2G";
                                break;

                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                type = "3G";
                                break;

                            case TelephonyManager.NETWORK_TYPE_LTE: // LTE is 4G
                                type = "4G";
                                break;

                            default:
                                type = "OTHER";
                        }

                        // Leaves the outer switch so the mapped generation is stored after it,
                        // instead of falling into the default return.
                        break;
                    } else {
                        return;
                    }

                default:
                    return;

            }

            deviceInfo.networkType = type;
        } catch (Exception e) {
            ErrorLogger.log(AdManager.class, e);
        }
    }

    /**
     * Runs only with ACCESS_NETWORK_STATE. The operator string starts with a three-character
     * country code; values shorter than five characters are ignored. Otherwise the first three
     * characters become mobileCountryCode, e.g. "310260" gives "310", and the whole string is kept
     * as networkOperator.
     */
    private static void fillOperator(Context context, DeviceInfo deviceInfo) {
        try {
            if (PermissionUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String operator = manager.getNetworkOperator();
                if (Utils.isNullOrEmpty(operator))
                    return;

                if (operator.length() < 5)
                    return;

                deviceInfo.mobileCountryCode = operator.substring(0, 3);
                deviceInfo.networkOperator = operator;
            }
        } catch (Exception e) {
            ErrorLogger.log(AdManager.class, e);
        }
    }

    /**
     * With READ_PHONE_STATE, a null or empty device id is replaced by a fixed string of zeros, so
     * the field is always set. Without the permission, deviceId stays null. Any exception from the
     * telephony call is logged and leaves the field unchanged.
     */
    private static void fillDeviceId(Context context, DeviceInfo deviceInfo) {
        try {
            if (PermissionUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = telephonyManager.getDeviceId();

                if (Utils.isNullOrEmpty(deviceId))
                    deviceId = "000000000000000";

                deviceInfo.deviceId = deviceId;
            }
        } catch (Exception e) {
            ErrorLogger.log(AdManager.class, e);
        }
    }
}
