package com.valraren.gamesdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Device, app and storage lookups used across the SDK.
 */
public final class AppUtils {
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String LAST_USER_NAME = "LAST_USER_NAME";
    // longest parameter value Firebase Analytics keeps
    private static final int EVENT_LABEL_MAX = 100;

    private AppUtils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Replaces the app-private file with the content; a failed write is only logged.
     */
    public static void writeFile(String content, String fileName, Context context) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Content of the app-private file, "" when it does not exist or cannot be read.
     */
    public static String readFile(String fileName, Context context) {
        FileInputStream in = null;
        try {
            in = context.openFileInput(fileName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * One random id per install, made on first use and kept under DEVICE_ID, where
     * SplayGameSDK.getDeviceID reads it.
     */
    public static synchronized String getDeviceId(Context context) {
        String deviceId = PreferenceHelper.getString(context, DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            PreferenceHelper.putString(context, DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    // the app's versionName, "" when it has none
    public static String getClientVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // name of the network the phone is registered on
    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getNetworkOperatorName() == null) {
            return "";
        }
        return tm.getNetworkOperatorName();
    }

    // name of the operator that issued the SIM
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimOperatorName() == null) {
            return "";
        }
        return tm.getSimOperatorName();
    }

    /**
     * The agency id the app ships in its manifest meta-data "agency_id"; a numeric value comes
     * back as its text. "" when there is none.
     */
    public static String getLocalAgencyId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                Object agencyId = metaData.get("agency_id");
                if (agencyId != null) {
                    return String.valueOf(agencyId);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * Lowercase, every character other than a-z and 0-9 turned to '_', cut to the length an
     * analytics parameter takes.
     */
    public static String toEventLabel(String text) {
        if (text == null) {
            return "";
        }
        String label = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
        if (label.length() > EVENT_LABEL_MAX) {
            label = label.substring(0, EVENT_LABEL_MAX);
        }
        return label;
    }

    // the user name of the last account that logged in on this device
    public static void saveLastUserName(Context context, String userName) {
        if (context == null) {
            return;
        }
        PreferenceHelper.putString(context, LAST_USER_NAME, userName);
    }
}
