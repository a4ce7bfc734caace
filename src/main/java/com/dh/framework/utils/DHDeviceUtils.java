package com.dh.framework.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.ConfigManager;
import com.dh.logsdk.log.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

/**
 * Device values: network, locale, identifiers.
 */
public final class DHDeviceUtils {

    /**
     * 62 characters: lowercase letters, uppercase letters and digits.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private DHDeviceUtils() {
    }

    /**
     * The Wi-Fi MAC address, or "" when it can't be read.
     *
     * @param type caller's tag, kept in the log line
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getWifiMac(Context ctx, int type) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            Log.d("wifi mac(" + type + "): " + mac);
            return mac == null ? "" : mac;
        } catch (Exception e) {
            // Any failure, a missing permission included, gives "".
            return "";
        }
    }

    /** Type name of the active network, such as "WIFI" or "MOBILE"; "" when offline. */
    @SuppressLint("MissingPermission")
    public static String GetNetTypeName(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Null when no network is active.
        return info == null ? "" : info.getTypeName();
    }

    /** Language and country of the context's locale, such as "en-US". */
    public static String getLanguage(Context ctx) {
        return tag(ctx.getResources().getConfiguration().locale);
    }

    /** Language and country of the default locale, such as "en-US". */
    public static String getLanguage() {
        return tag(Locale.getDefault());
    }

    private static String tag(Locale locale) {
        // A locale without a country gives a trailing dash, e.g. "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getCountry(Context ctx) {
        return ctx.getResources().getConfiguration().locale.getCountry();
    }

    /** The device IMEI, or "" without the permission or a phone. */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String GetPhoneIEMI(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /** A random string of letters and digits. */
    public static String getStringRandom(int length) {
        // A length of 0 or less gives "".
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** MD5 (hex) of the Android id, the device's stable id. */
    @SuppressLint("HardwareIds")
    public static String getDeviceMD5(Context ctx) {
        // A null Android id is hashed as the text "null".
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes("UTF-8"));
            // "%032x" keeps leading zeros, so the hex is always 32 characters. Signum 1 keeps the
            // number positive.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /** The first non-loopback IPv4 address, or "". */
    public static String getLocalHostIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Four address bytes select IPv4; IPv6 addresses have 16.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("local ip: " + e);
        }
        return "";
    }

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package can't be found.
            return 0;
        }
    }

    /** Caches the device ids: dev_uuid (MD5 of the Android id) and dev_id (the Android id). */
    @SuppressLint("HardwareIds")
    public static void loadDeviceId(Context ctx) {
        CacheManager.put("dev_uuid", getDeviceMD5(ctx));
        // dev_id is null when Settings returns no Android id.
        CacheManager.put("dev_id", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** Reads the advertising id (blocking, so off the main thread) and caches it as gps_adid. */
    public static void createGoogleId(Context ctx) {
        // Skips when a read is already running. The flag is cleared in finally, so a failed read
        // allows the next one.
        if (ConfigManager.requestGoogleIdRuning) {
            return;
        }
        ConfigManager.requestGoogleIdRuning = true;
        try {
            // Blocks on Play services. On failure, gps_adid keeps whatever value it had.
            CacheManager.put("gps_adid", AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId());
        } catch (Exception e) {
            Log.e("advertising id: " + e);
        } finally {
            ConfigManager.requestGoogleIdRuning = false;
        }
    }
}
