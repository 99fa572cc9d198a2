/*
 * Checks the append methods of a pooled buffer: UTF-8 text, single chars, char ranges, null,
 * locales, and numbers in a given radix. Each call starts from a 4-byte buffer that must grow to
 * hold the output.
 */
package com.ibm.protocol.util.config;

import static org.junit.Assert.*;

import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;
import org.junit.Test;

/**
 * Text appended to pooled byte buffers.
 */
public class PooledByteBufferTextTest {
    /**
     * Borrows from a pool with default settings, lets the writer append, and flips so that
     * toString reads exactly what was written. It recycles the buffer before returning.
     */
    private static String text(Consumer<PooledByteBuffer> writer) {
        PooledByteBuffer b = new Configuration(new Properties(), null).getByteBufferPool().getPooledBuffer(4);
        writer.accept(b);
        String s = b.flip().toString();
        b.recycle();
        return s;
    }

    @Test
    public void appendGrows() {
        String t = "Grüße aus Zürich, 100 € je Stück; ";
        String big = t.repeat(8);
        assertEquals(big, text(b -> b.append(big)));
        assertEquals(t, text(b -> { for (char c : t.toCharArray()) b.append(c); }));
        // The end index is exclusive, so only chars 1 and 2, "ü€", are written.
        assertEquals("ü€", text(b -> b.append("xü€y", 1, 3)));
        // A null sequence is written as the text "null".
        assertEquals("null", text(b -> b.append((CharSequence) null)));
    }

    @Test
    public void locale() {
        // Parts are joined with hyphens and empty parts are left out, so GERMAN gives just "de".
        assertEquals("en-US-POSIX", text(b -> b.append(new Locale("en", "US", "POSIX"))));
        assertEquals("fr-CA", text(b -> b.append(Locale.CANADA_FRENCH)));
        assertEquals("de", text(b -> b.append(Locale.GERMAN)));
    }

    @Test
    public void numbers() {
        // Digits are lowercase, and a minus sign comes before the digits of negative values.
        assertEquals("ff", text(b -> b.append(255, 16)));
        assertEquals("-ff", text(b -> b.append(-255L, 16)));
        assertEquals("101", text(b -> b.append(5, 2)));
        assertEquals("-42 12345678901", text(b -> b.append(-42).append(' ').append(12345678901L)));
    }
}
