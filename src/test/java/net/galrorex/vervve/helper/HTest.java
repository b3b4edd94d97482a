/*
 * Pins down the byte, hex and time conversions of H with worked values, including how each one
 * treats odd lengths, out-of-range numbers and times past midnight.
 */
package net.galrorex.vervve.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class HTest {

    @Test
    public void hexStringsAndBytes() {
        assertArrayEquals(new byte[]{0x0A, 0x1F}, H.byteArrayFromString("0A1f"));
        // An odd-length string drops its last digit, so 123 gives just 0x12. Further down, 256
        // keeps only its low 8 bits and becomes 0.
        assertArrayEquals(new byte[]{0x12}, H.byteArrayFromString("123"));
        assertEquals("FF0A00", H.byteArrayToHexString(new byte[]{-1, 0x0A, 0}));
        assertEquals("Ab", H.byteArrayToString(new byte[]{(byte) 0x91, 'A', 'b'}));
        assertArrayEquals(new int[]{255, 1}, H.byteArrayToIntArray(new byte[]{-1, 1}));
        assertArrayEquals(new byte[]{-1, 0}, H.intArrayToByteArray(new int[]{255, 256}));
    }

    @Test
    public void littleEndianLongSkipsTheFirstByte() {
        // The first byte is skipped and the rest are read low byte first, so 34 12 gives 0x1234,
        // and a lone byte gives 0.
        assertEquals(0x1234, H.byteArrayToLong(new byte[]{(byte) 0x9C, 0x34, 0x12}));
        assertEquals(0, H.byteArrayToLong(new byte[]{0x12}));
        assertEquals("0123456789ABCDEF", H.longToHex(H.byteArrayToLong(H.byteArrayFromString("9CEFCDAB8967452301"))));
        assertEquals("00000000000000FF", H.longToHex(255));
    }

    @Test
    public void hiLoBytes() {
        assertArrayEquals(new byte[]{0x12, 0x34}, H.hiloByteFromInt(0x1234));
        // Only the low 16 bits count, so 0x1059F gives 05 9F.
        assertArrayEquals(new byte[]{0x05, (byte) 0x9F}, H.hiloByteFromInt(0x1059F));
        assertEquals(0x1234, H.intWithTwoByte((byte) 0x12, (byte) 0x34));
        assertEquals(65535, H.intWithTwoByte((byte) 0xFF, (byte) 0xFF));
    }

    @Test
    public void minutesAndTimes() {
        assertEquals(390, H.intFromTime(6, 30));
        assertEquals("06:30", H.timeFromInt(390));
        // timeFromInt does not wrap past a day, while dateFromMinutes does: 1500 minutes is 01:00,
        // and -5 lands on midnight rather than 23:55.
        assertEquals("25:00", H.timeFromInt(1500));

        Calendar cal = Calendar.getInstance();
        cal.setTime(H.dateFromMinutes(1500));
        assertEquals(1, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, cal.get(Calendar.MINUTE));
        cal.setTime(H.dateFromMinutes(-5));
        assertEquals(0, cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
    }
}
