/*
 * Holds app-wide state in static fields: lists of channels, devices and presets, a graph list, the
 * current device id and one progress dialog. Callers fill a list with its clr and add methods and
 * read it back by count and index, so an index stays valid only until the next clear. reqName
 * builds a name from two BTC.rw replies. The remaining methods keep per-device names and unlock
 * flags in one private SharedPreferences file, keyed by the lower-cased device id.
 */
package net.galrorex.vervve.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.controls.GraphicAdjustment;
import net.galrorex.vervve.logic.Channel;
import net.galrorex.vervve.logic.Device;
import net.galrorex.vervve.logic.Preset;

public class Globlas {

    /**
     * Name of the preferences file shared by device names and unlock flags.
     */
    private final static String USER_INFO = "UserInfo";

    /**
     * Non-null only between startProgress and stopProgress.
     */
    private static ProgressDialog progressDialog = null;

    private static ArrayList<Channel> channels = new ArrayList<>();
    public static void clrChannels() { channels.clear(); }
    public static void addChannel(Channel channel) { channels.add(channel); }
    public static int  cntChannels() { return channels.size(); }
    /**
     * Throws IndexOutOfBoundsException when i is outside 0 to cntChannels()-1.
     */
    public static Channel getChannel(int i) { return channels.get(i); }

    private static ArrayList<Device> devices = new ArrayList<>();
    public static void clrDevices() { devices.clear(); }
    public static void addDevice(Device device) { devices.add(device); }
    public static int cntDevices() { return devices.size(); }

    private static ArrayList<Preset> presets = new ArrayList<>();

    public static void clrPresets() { presets.clear(); }
    public static void addPreset(Preset preset) { presets.add(preset); }
    public static int cntPresets() { return presets.size(); }
    public static Preset getPreset(int i) { return presets.get(i); }

    /**
     * Starts null, so readers must check for null before use.
     */
    public static ArrayList<GraphicAdjustment.Graph> graphs = null;

    public static String deviceId = "";

    /**
     * With a null context no dialog is shown, and a later stopProgress has nothing to dismiss.
     */
    public static void startProgress(Context context) {
        if (context != null)
            progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.please_wait), "", true);
    }

    public static void stopProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the reference makes a repeated stopProgress call do nothing.
            progressDialog = null;
        }
    }

    public static String reqName() {
        String res;

        StringBuilder sb = new StringBuilder();

        try {
            // Both replies pass through H.byteArrayToString, which drops each reply's first byte,
            // and are joined in order; if a call throws, only the text already appended is kept,
            // which may be empty.
            byte[] bdata = BTC.rw("8B00");
            sb.append(H.byteArrayToString(bdata));
            bdata = BTC.rw("8C00");
            sb.append(H.byteArrayToString(bdata));
        } catch(Exception ex) {
            H.d(ex.getMessage());
        }

        // Here I receive the name from the Device
        res = sb.toString();

        // Replace all \u00ff with '\0'
        res = res.replace('\u00ff', '\0');

        // Cut the String at the first padding character
        for (int i = 0; i < res.length(); i++) {
            // Under Android's default UTF-8 charset, undecodable bytes such as 0xFF become U+FFFD;
            // the zero bytes that writeName pads with stay '\0'. Either ends the name.
            if (res.charAt(i) == '\ufffd' || res.charAt(i) == '\0') {
                // Example: "Amp" followed by padding yields "Amp"; text with no padding is
                // returned whole.
                res = res.substring(0, i);
                break;
            }
        }

        return res;
    }

    public static String[] getChannels() {
        String[] channelNames = new String[cntChannels()];
        // Names come out in the order the channels were added.
        for (int i = 0; i < channelNames.length; i++) {
            channelNames[i] = getChannel(i).getName();
        }
        return channelNames;
    }

    public static void putNameForDevice(Context ctx, String name, String id) {
        SharedPreferences settings = ctx.getSharedPreferences(USER_INFO, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Lower-casing the id makes "AA:01" and "aa:01" the same entry; mode 0 is
        // Context.MODE_PRIVATE, and apply writes asynchronously.
        editor.putString(id.toLowerCase(), name);
        editor.apply();
    }

    public static String getNameFromDevice(Context ctx, String id) {
        SharedPreferences settings = ctx.getSharedPreferences(USER_INFO, 0);
        // Returns null when no name was stored for this id.
        return settings.getString(id.toLowerCase(), null);
    }

    static public void setDeviceUnlocked(Context ctx, String id) {
        SharedPreferences settings = ctx.getSharedPreferences(USER_INFO, 0);
        SharedPreferences.Editor editor = settings.edit();
        // The prefix keeps this flag's key apart from the name key stored for the same id.
        String deviceKey = "unlocked2_"+id.toLowerCase();
        editor.putBoolean(deviceKey, true);
        editor.apply();
    }

    static public boolean isDeviceUnlocked(Context ctx, String id) {
        SharedPreferences settings = ctx.getSharedPreferences(USER_INFO, 0);
        String deviceKey = "unlocked2_"+id.toLowerCase();
        // Devices never flagged read as locked.
        return settings.getBoolean(deviceKey, false);
    }

}
