/*
 * Provides static helpers used across the app: dialogs for picking one or several items, a tablet
 * check from display metrics, logging under one tag, and conversions between bytes, hex text,
 * integers and times of day. byteArrayToLong and byteArrayToString skip the first byte of their
 * input. Two-byte values are high byte first, built by hiloByteFromInt and read back by
 * intWithTwoByte. Times are minutes since midnight, turned into "HH:MM" text or into a Date for
 * today.
 */
package net.galrorex.vervve.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class H {

    /**
     * The listener's which argument is the position in itemlist of the tapped item.
     */
    static public void showListDialog(Context context, ArrayList<String> itemlist, DialogInterface.OnClickListener clicked) {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        arrayAdapter.addAll(itemlist);
        builderSingle.setAdapter(arrayAdapter, clicked);
        builderSingle.show();
    }

    static public void showCheckBoxDialog(final Context ctx, final CharSequence[] items, final boolean[] checkedItems, DialogInterface.OnClickListener okClicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle("Select Items");
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Writes into the caller's array, so okClicked can read the final choices from
                // that same array.
                checkedItems[which] = isChecked;
            }
        });

        builder.setPositiveButton(android.R.string.ok, okClicked);

        AlertDialog dialog = builder.create();
        dialog.show();
        
    }

    static public boolean isTablet(DisplayMetrics metrics) {
        boolean isTablet = false;

        // Integer division gives whole inches: 1600x2560 px at 320 dpi gives 5 and 8, and sqrt(89)
        // is about 9.43, so it counts as a tablet.
        int wi = metrics.widthPixels / metrics.densityDpi;
        int hi = metrics.heightPixels / metrics.densityDpi;
        double x = Math.sqrt(wi * wi + hi * hi);
        if (x >= 9.0) isTablet = true;

        return isTablet;
    }

    static public void d(String msg) {
        Log.w("vervve", msg);
    }

    static public int dpAsPixels(float density, int sizeInDp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 11 dp at density 1.5 is 16.5,
        // which gives 17 px.
        return (int) (sizeInDp * density + 0.5f);
    }

    // Little-endian value, skipping the first byte
    static public long byteArrayToLong(byte[] data) {
        long val = 0;

        int l = data.length;

        // Example: {0x00, 0x34, 0x12} gives 0x1234 = 4660; an array of one byte or none gives 0.
        for (int i=1; i<l; i++) {
            long lv = data[i] & 0xff;
            lv = lv << (i-1)*8;
            val += lv;
        }

        return val;
    }

    static public byte[] byteArrayFromString(String hexStr) {

        int sz = hexStr.length();
        // A trailing odd character is ignored, so "ABC" gives one byte.
        sz /= 2;

        byte[] data = new byte[sz];

        for (int i=0; i<sz; i++) {
            String s = hexStr.substring(i*2, i*2+2);
            int val = hexByteStr(s);
            data[i] = (byte)(val&0xff);
        }

        return data;
    }

    private static int hexByteStr(String s) {
        String vals = "0123456789ABCDEF";
        s = s.toUpperCase();
        // Example: "a5" becomes 10*16 + 5 = 165.
        return vals.indexOf(s.charAt(1)) + (vals.indexOf(s.charAt(0)) * 16);
    }

    static public String byteArrayToString(byte[] data) {
        // Throws NegativeArraySizeException for an empty array; the remaining bytes are decoded
        // with the platform default charset.
        byte[] rawData = new byte[data.length-1];

        // CUT first byte
        for (int i=1; i<data.length; i++) {
            rawData[i-1] = data[i];
        }
        return new String(rawData);
    }

    static public int[] byteArrayToIntArray(byte[] data) {
        int l = data.length;
        int[] idata = new int[l];
        for (int i=0; i<l; i++) {
            // Each byte becomes a value from 0 to 255, so (byte)0xFF becomes 255.
            idata[i] = byteToInt(data[i]);
        }
        return idata;
    }

    static public int byteToInt(byte b) {
        return 0xff&b;
    }

    public static byte[] intArrayToByteArray(int[] data) {
        int l = data.length;
        byte[] bdata = new byte[l];
        for (int i=0; i<l; i++) {
            // Only the low 8 bits are kept, so 300 becomes 44.
            bdata[i] = (byte)data[i];
        }
        return bdata;
    }

    public static byte[] hiloByteFromInt(int val) {
        // High byte first: 500 gives {0x01, 0xF4}, and bits above the low 16 are dropped.
        return new byte[]{ (byte)((val>>8) & 0xFF), (byte)(val & 0xFF)};
    }

    static public Date dateFromMinutes(int min) {
        if (min < 0)
            min = 0;
        // Example: 1500 minutes wraps to 60 and gives 01:00 today; seconds and milliseconds are
        // taken from the current time.
        min = min % (24*60); // Limit to One Day

        int hr = min/60;
        min = min%60;

        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hr, min);
        return cal.getTime();
    }

    static public int intWithTwoByte(byte hi, byte lo) {
        int top, bottom;
        // Masking undoes sign extension, so hi 0x01 and lo (byte)0xF4 give 256 + 244 = 500,
        // reversing hiloByteFromInt.
        top = ( hi << 8 ) & 0xff00;
        bottom = lo & 0x00ff;
        return (top + bottom);
    }

    static public int intFromTime(int hr, int min) {
        return hr*60 + min;
    }

    static public String timeFromInt(int min) {

        int h = min / 60;
        int m = min % 60;

        // Example: 75 gives "01:15".
        return String.format(Locale.ENGLISH, "%02d:%02d", h, m);
    }

    public static String byteToHexString(byte b) {
        // Negative bytes still print as two digits, so (byte)-1 gives "FF".
        return String.format("%02X", b);
    }

    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int l = data.length;
        for (int i=0; i<l; i++) {
            sb.append(byteToHexString(data[i]));
        }
        return sb.toString();
    }

    public static String longToHex(long val) {
        StringBuilder sb = new StringBuilder();
        int n;

        for (int i=0; i<16; i++) {
            // Takes nibbles from the least significant end and inserts each at the front, so 255
            // gives "00000000000000FF".
            n = (int)(val >> (i*4)) & 0xF;
            sb.insert(0, String.format("%X", n));
        }

        return sb.toString();
    }

}
