/*
 * Exercises a pool built from a Configuration: buffer sizes on borrow, growth as bytes are
 * written, reuse after recycle, no reuse when the pool capacity factor is 0, in-place text, shift,
 * expand and clone operations, and the statistics line logged on recycle. Every test builds its
 * own pools through the helper, so only the JDK logger named after ByteBufferPool is shared
 * between them.
 */
package com.ibm.protocol.util.config;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

/** Tests of the byte buffer pool and the buffers it hands out. */
public class ByteBufferPoolTest {
    /**
     * Takes key/value pairs two at a time, so an odd count fails at kv[i + 1]. WARNING is set
     * first because each Configuration applies log.level, and a later pair may override it.
     */
    private static ByteBufferPool pool(String... kv) {
        Properties p = new Properties();
        p.setProperty("log.level", "WARNING");
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return new Configuration(p, null).newByteBufferPool();
    }

    @Test
    public void borrowGrowRecycle() {
        ByteBufferPool pool = pool();
        // The asserts expect the size to be rounded up to a power of two: 300 gives 512.
        PooledByteBuffer b = pool.getPooledBuffer(300);
        assertEquals(512, b.capacity());
        // 513 single bytes overflow 512 by one, which doubles the capacity to 1024.
        for (int i = 0; i < 513; ++i) {
            b.put((byte) i);
        }
        assertEquals(1024, b.capacity());
        // 513 + 600 = 1113 exceeds 1024, so the buffer grows to 2048; adding 1000 more gives 2113,
        // past 2048, so it grows to 4096.
        b.put(new byte[600], 0, 600);
        b.put(ByteBuffer.wrap(new byte[1000]));
        assertEquals(4096, b.capacity());
        assertEquals(2113, b.position());
        // Growth keeps the bytes already written, in order.
        for (int i = 0; i < 513; ++i) {
            assertEquals((byte) i, b.get(i));
        }
        ByteBuffer wrapped = b.getWrappedBuffer();
        // After recycle, a request for 4000 fits the 4096 buffer, so the same wrapper and the same
        // inner ByteBuffer come back with position 0 and limit equal to capacity.
        b.recycle();
        PooledByteBuffer again = pool.getPooledBuffer(4000);
        assertSame(b, again);
        assertSame(wrapped, again.getWrappedBuffer());
        assertEquals(0, again.position());
        assertEquals(4096, again.limit());
        again.recycle();
        // Recycling a buffer that is already back in the pool is an error.
        assertThrows(IllegalStateException.class, again::recycle);

        // With factor 0 the pool keeps nothing, so each borrow after a recycle makes a new wrapper
        // and a new ByteBuffer.
        pool = pool("object.pool.capacity.factor", "0");
        b = pool.getPooledBuffer(16);
        wrapped = b.getWrappedBuffer();
        b.recycle();
        again = pool.getPooledBuffer(16);
        assertNotSame(b, again);
        assertNotSame(wrapped, again.getWrappedBuffer());
    }

    @Test
    public void textShiftExpandClone() {
        // In UTF-8 "é" takes 2 bytes and "€" takes 3, plus 7 digits, giving 12 bytes. Offset 8
        // therefore lands just before "6".
        String s = "\u00e9\u20ac3456789";
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        // The string form writes UTF-8 and leaves the buffer ready to read, from position 0 up to
        // the byte length.
        PooledByteBuffer b = pool().getPooledBuffer(s);
        assertEquals(0, b.position());
        assertEquals(utf8.length, b.limit());
        byte[] got = new byte[utf8.length];
        b.get(got, 0, got.length);
        assertArrayEquals(utf8, got);

        b.position(8);
        // subSequence(0, 4) on the clone yields the bytes from b's position 8 onward, and cloning
        // leaves b's position where it was.
        PooledByteBuffer c = b.clone();
        assertEquals(8, b.position());
        assertEquals("6789", c.subSequence(0, 4));
        // Moves the 4 remaining bytes to the front. toString then reads from position to limit,
        // giving "6789".
        b.shiftLeft();
        assertEquals(0, b.position());
        assertEquals("6789", b.toString());
        // The position is set after the four kept bytes so that expand must preserve them; the
        // flip afterwards shows they survived.
        b.position(4).limit(b.capacity());
        b.expand(b.capacity());
        assertTrue(b.remaining() >= 32);
        assertEquals("6789", b.flip().toString());
    }

    @Test
    public void statisticsReportedAfterInterval() throws InterruptedException {
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                messages.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Building a Configuration applies log.level WARNING to this logger, so INFO is set only
        // after both pools exist.
        Logger log = Logger.getLogger(ByteBufferPool.class.getName());
        ByteBufferPool slow = pool("statistics.interval", "60000");
        ByteBufferPool pool = pool("statistics.interval", "1");
        log.setLevel(Level.INFO);
        log.addHandler(h);
        try {
            PooledByteBuffer a = slow.getPooledBuffer(8);
            PooledByteBuffer b = pool.getPooledBuffer(8);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 2) {
                Thread.sleep(1);
            }
            // Borrowing never reports statistics; the check runs on recycle.
            assertTrue(messages.isEmpty());
            a.recycle();
            b.recycle();
            // Only the pool with interval 1 has passed its interval after the wait. Its single
            // line counts one recycle against one borrow.
            assertEquals(1, messages.size());
            assertTrue(messages.get(0), messages.get(0).endsWith("recycles/borrows [1/1]"));
        } finally {
            log.removeHandler(h);
        }
    }
}
