package com.lorvinex.taclibrary.Classes;

import android.content.Context;
import android.provider.Settings;

import com.lorvinex.taclibrary.Helpers.tacDate;

import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about this tablet: the id it shows the server, its address, and the server's clock.
 */
public class CTablet {

    /**
     * The ANDROID_ID of the device, which stays the same across runs of the app. The server knows
     * the tablet by it (handshake and data calls).
     */
    public static String GetHardwareID(Context aContext) {
        String lId = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (lId == null || lId.isEmpty())
            return CStatus.AppHardwareID;
        return lId;
    }

    /**
     * The first IPv4 address of the device that is not loopback, or "" when it has none.
     */
    public static String GetIP() {
        try {
            for (NetworkInterface lNI : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress lAddress : Collections.list(lNI.getInetAddresses())) {
                    if (!lAddress.isLoopbackAddress() && lAddress instanceof Inet4Address)
                        return lAddress.getHostAddress();
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        return "";
    }

    /**
     * Asks the server for its date and time (Homa.spGetServerDateTime, column ServerDateTime as
     * yyyy-MM-dd HH:mm:ss). Without an answer it gives the tablet's own time.
     */
    public static tacDate GetServerDateTime() {
        CCommandResult lCR = new CCommandResult();
        JSONObject lJO = lCR.runCommand("exec Homa.spGetServerDateTime");
        String[] lParts = lJO.optString("ServerDateTime").split("[^0-9]+");
        if (lParts.length < 6)
            return new tacDate();
        try {
            return new tacDate(Integer.parseInt(lParts[0]), Integer.parseInt(lParts[1]), Integer.parseInt(lParts[2]),
                    Integer.parseInt(lParts[3]), Integer.parseInt(lParts[4]), Integer.parseInt(lParts[5]));
        } catch (NumberFormatException ex) {
            return new tacDate();
        }
    }
}
