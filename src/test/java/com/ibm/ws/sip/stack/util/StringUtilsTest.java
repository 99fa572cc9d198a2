/*
 * Checks StringUtils helpers that compare a byte range of UTF-8 with a String, exactly or ignoring
 * case, and hash that range like String.hashCode. Other checks cover ints and longs with zero
 * padding and hex, floats and doubles in plain notation without an exponent, and hex dumps with 16
 * bytes per row.
 */
package com.ibm.ws.sip.stack.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * StringUtils on UTF-8 bytes, numbers and dumps.
 */
public class StringUtilsTest {
    @Test
    public void utf8Bytes() {
        byte[] b = "[Zoë€]".getBytes(UTF_8);
        // The brackets frame the range: start at 1 and drop both ends, giving 1+1+2+3 = 7 bytes
        // for "Zoë€".
        int n = b.length - 2;
        assertTrue(StringUtils.equals(b, 1, n, "Zoë€"));
        assertFalse(StringUtils.equals(b, 1, n, "Zoe€"));
        assertFalse(StringUtils.equals(b, 1, n, "Zoë"));
        assertFalse(StringUtils.equals(b, 1, n, "Zoë€!"));
        // Case folding also covers the two-byte "ë"/"Ë", but "e" still differs from "ë".
        assertTrue(StringUtils.equalsIgnoreCase(b, 1, n, "zOË€"));
        assertFalse(StringUtils.equalsIgnoreCase(b, 1, n, "zoe€"));
        assertEquals("Zoë€".hashCode(), StringUtils.hashCode(b, 1, n));
    }

    @Test
    public void hashStopsAtRangeEnd() {
        byte[] b = "aë".getBytes(UTF_8); // 'a', 0xC3, 0xAB: the range [0,2) cuts ë
        // Hashing never reads past the range, so it matches a copy cut at 2 bytes. The lone lead
        // byte is hashed as its signed value, -61, not decoded: 31 × 97 − 61.
        int h = StringUtils.hashCode(b, 0, 2);
        assertEquals(StringUtils.hashCode(Arrays.copyOf(b, 2), 0, 2), h);
        assertEquals(31 * 'a' + (byte) 0xC3, h);
        assertNotEquals("aë".hashCode(), h);
    }

    @Test
    public void numbers() {
        StringBuilder sb = new StringBuilder();
        // The third argument is a minimum width padded with zeros, so 7 becomes "007". Hex is
        // uppercase, and width 4 turns FF into "00FF".
        StringUtils.append(sb, 7, 3);
        StringUtils.append(sb, ' ');
        StringUtils.append(sb, -42);
        StringUtils.append(sb, ' ');
        StringUtils.append(sb, 12345678901L);
        StringUtils.append(sb, ' ');
        StringUtils.appendHex(sb, 255);
        StringUtils.append(sb, ' ');
        StringUtils.appendHex(sb, 255, 4);
        assertEquals("007 -42 12345678901 FF 00FF", sb.toString());
    }

    private static String f(float x) {
        return StringUtils.append(new StringBuilder(), x).toString();
    }

    private static String d(double x) {
        return StringUtils.append(new StringBuilder(), x).toString();
    }

    @Test
    public void floats() {
        // Results never use an exponent: small values get leading zeros and large ones are written
        // as full integer digits.
        assertEquals("0.000123", f(1.23e-4f));
        assertEquals("-250000000", f(-2.5e8f));
        assertEquals("1.5", f(1.5f));
        assertEquals("0", f(0f));
        assertEquals("15000000000", d(1.5e10));
        assertEquals("0.00000045", d(4.5e-7));
        assertEquals("-0.25", d(-0.25));
    }

    @Test
    public void hexDump() {
        // The bytes are 'A' to 'S', with byte 1 set to 0xFF, and the dump covers offsets 1 to 18.
        // Each row has a hex offset relative to the range start, 16 hex bytes with ':' after the
        // eighth, then the text with '.' for unprintable bytes, ending in CRLF. The last row's 5
        // hex characters plus 44 spaces fill the same 49 columns as a full row.
        byte[] b = new byte[19];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ('A' + i);
        }
        b[1] = (byte) 0xFF;
        String s = StringUtils.hexDump(new StringBuilder(), b, 1, 18).toString();
        assertEquals("0000  FF 43 44 45 46 47 48 49:4A 4B 4C 4D 4E 4F 50 51  .CDEFGHIJKLMNOPQ\r\n"
            + "0010  52 53" + " ".repeat(44) + "RS\r\n", s);
    }
}
