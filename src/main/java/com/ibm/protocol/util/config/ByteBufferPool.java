package com.ibm.protocol.util.config;

import com.ibm.ws.sip.stack.logging.Logger;
import com.ibm.ws.sip.stack.util.ConcurrentObjectPool;
import com.ibm.ws.sip.stack.util.HeapObjectPool;
import com.ibm.ws.sip.stack.util.ObjectPool;
import com.ibm.ws.sip.stack.util.StringUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Pool of byte buffer objects
 * 
 * ByteBuffer instances generated from this pool have capacities that
 * are natural powers of two.
 */
public class ByteBufferPool {
    /**
     * Class logger.
     */
    private static final java.util.logging.Logger s_log = Logger.getLogger(ByteBufferPool.class);

    /**
     * Default pool capacity
     */
    private static final int CAPACITY = 2048;

    private final int m_capacity;

    /**
     * Pooled buffers
     *
     * Positions in the pool array correspond to buffer capacities. For example,
     * a buffer from position 8 has capacity of 256 bytes, which is
     * two to the power of eight.
     *
     * The array is guaranteed to have no more than 32 entries
     * because, ultimately, the size of the buffer is an integer
     * number. The pools themselves are created lazily.
     */
    private final ObjectPool<ByteBuffer>[] m_pools =
        new ObjectPool[32];

    /**
     * Pooled wrappers
     */
    private final ObjectPool<PooledByteBuffer> m_wrapperPool;

    /**
     * Instance id, instances are numbered from zero up
     */
    private final int m_instance;

    /**
     * Instances count
     */
    private static final AtomicInteger s_instances =
        new AtomicInteger(0);

    /**
     * The number of times the pool has been used to borrow a
     * buffer instance
     */
    private AtomicInteger m_borrows;

    /**
     * The number of time the pool has recycled a buffer instance
     */
    private AtomicInteger m_recycles;

    /**
     * The interval at which to report statistics
     */
    private int m_statisticsInterval;

    /**
     * The timestamp of the last statistics report
     */
    private long m_lastStatisticsReport;

    /**
     * Construct a byte buffer pool.
     *
     * @param configuration configuration that affects pool capacity
     */
    public ByteBufferPool(Configuration configuration) {
        // Per-size pool bound, 2048 unless configured; a value below 2 turns pooling into heap
        // allocation.
        m_capacity = configuration.getObjectPoolCapacity(CAPACITY);

        // A pool with 0...1 slots doesn't make a good pool
        // Just don't pool stuff at all
        m_wrapperPool =
            m_capacity < 2 ?
                new HeapObjectPool<PooledByteBuffer>() :
                new ConcurrentObjectPool<PooledByteBuffer>(4*m_capacity);

        // Ids come from a static counter, so the first pool is instance 0 and each later one gets
        // the next number.
        m_instance = s_instances.getAndIncrement();

        // Monitoring
        m_borrows  = new AtomicInteger(0);
        m_recycles = new AtomicInteger(0);

        // Compared against differences of System.currentTimeMillis(), so the interval is in
        // milliseconds; -1 disables reporting.
        m_statisticsInterval = configuration.getStatisticsInterval();

        // Zero means nothing has been reported yet; the first reportStatistics call only records
        // the time.
        m_lastStatisticsReport = 0;
    }

    /**
     * @param size number of bytes to store in the buffer
     * @return an initialized byte buffer with the specified
     * capacity.
     */
    public PooledByteBuffer getPooledBuffer(int size) {
        // The byte buffer is taken before the wrapper, so the wrapper is only ever filled with an
        // already-sized buffer.
        ByteBuffer bb = getBuffer(size);
        // Slip the byte buffer into a pooled buffer wrapper.
        PooledByteBuffer pbb = m_wrapperPool.get();
        if (pbb == null) {
            pbb = allocate();
        }
        // A wrapper from the pool must be empty. recyclePooledBuffer invalidates before putting it
        // back, so a wrapped buffer here means the same wrapper was handed out twice.
        if (pbb.getWrappedBuffer() != null) {
            if (s_log.isLoggable(Level.SEVERE)) {
                s_log.log(Level.SEVERE, "ByteBufferPool.getPooledBuffer got an occupied buffer from the pool");
            }
            throw new IllegalStateException("Pooled byte buffer is occupied");
        }

        pbb.wrap(bb);

        m_borrows.incrementAndGet();

        reportStatistics();

        return pbb;
    }

    /**
     * @param text characters to copy to the buffer and flip when done
     * @return a PooledByteBuffer instance with copied characters,
     * flip performed
     */
    public PooledByteBuffer getPooledBuffer(CharSequence text) {
        // Max two bytes per character
        PooledByteBuffer buffer = getPooledBuffer(2*text.length());
        // For example, 10 characters request 20 bytes, which the pool rounds up to a 32-byte
        // buffer.
        buffer.append(text);
        // After the flip the buffer reads from 0 up to the appended bytes.
        buffer.flip();

        return buffer;
    }

    /**
     * The specified buffer is done refurbished for the next round.
     *
     * @param buffer pooled byte buffer wrapper, with associated
     * byte buffer ready for pooling.
     */
    void recyclePooledBuffer(PooledByteBuffer buffer) {
        ByteBuffer wrappedBuffer = buffer.getWrappedBuffer();

        if (wrappedBuffer == null) {
            if (s_log.isLoggable(Level.SEVERE)) {
                s_log.log(Level.SEVERE, "ByteBufferPool.recyclePooledBuffer buffer recycled twice");
            }
            throw new IllegalStateException("Buffer recycled twice");
        }

        // Return the byte buffer and invalidate the wrapper before pooling the wrapper. Pooled any
        // earlier, another thread could take it still holding this buffer and fail the occupied
        // check.
        recycleBuffer(wrappedBuffer);
        // Now the buffer is definitely nothing but garbage
        buffer.invalidate();

        // Could have been allocated on the heap
        m_wrapperPool.put(buffer);

        m_recycles.incrementAndGet();

        reportStatistics();
    }

    /**
     * @param position position in the array that corresponds to
     * buffer capacity
     * @return pool of byte buffers; lazily instantiated
     */
    private ObjectPool<ByteBuffer> getPool(int position) {
        ObjectPool<ByteBuffer> pool = m_pools[position];
        if (pool == null) {
            // This is a low contingency lock and one cannot
            // just rely on the synchronization in the pool
            // itself - one needs this pool to be unique to
            // avoid losing track of buffers
            synchronized (this) {
                // Checked again under the lock so two threads cannot each install a pool for one
                // position; buffers put into the losing pool would be lost.
                pool = m_pools[position];
                if (pool == null) {
                    // The smallest meaningful capacity for
                    // a concurrent object pool is 2.  If
                    // the pool capacity is below that, do
                    // not expect the internal synchronization
                    // mechanisms to work.
                    pool =
                        m_capacity < 2 ?
                            new HeapObjectPool<ByteBuffer>() :
                            new ConcurrentObjectPool<ByteBuffer>(m_capacity);
                    m_pools[position] = pool;
                }
            }
        }

        return pool;
    }

    /**
     * @param size number of bytes to store in the buffer
     * @return an initialized byte buffer with the specified
     * capacity.
     */
    ByteBuffer getBuffer(int size) {
        // Smart folks sometimes use this pool
        // to simplify come up with a byte buffer
        // of the exact required capacity; sorry,
        // but the bit pool does not work this way
        // so the first thing we should do is round
        // the capacity up for these people
        int position =
            StringUtils.log2(size);
        // For size 300 with a position of 8, capacity 256 is too small and the branch below raises
        // it to 512 at position 9.
        int capacity = 1 << position;
        // Truncation handling
        if (size > capacity) {
            // Doubling may overflow
            capacity <<= 1;
            // With position 30, doubling 1<<30 gives Integer.MIN_VALUE, so the capacity is clamped
            // to Integer.MAX_VALUE.
            if (capacity < 0) {
                capacity = Integer.MAX_VALUE;

                if (s_log.isLoggable(Level.FINE)) {
                    s_log.logp(Level.FINE, s_log.getName(),
                        "getBuffer", "Buffer truncated to capacity [" + capacity + ']');
                }
            }
            // The position must follow the rounded capacity so the buffer is borrowed from the
            // pool of its own size.
            ++position;
        }

        ByteBuffer instance = getPool(position).get();
        // An empty pool yields a fresh heap buffer; it joins the pool only when recycled.
        if (instance == null) {
            instance = allocate(capacity);
        }

        // recycleBuffer clears every buffer before pooling it, so a nonzero position means it is
        // still in use elsewhere.
        if (instance.position() > 0) {
            if (s_log.isLoggable(Level.SEVERE)) {
                s_log.log(Level.SEVERE, "ByteBufferPool.getBuffer got an occupied object from the pool");
            }
            throw new IllegalStateException("pooled buffer is occupied");
        }

        return instance;
    }

    /**
     * The specified buffer is done refurbished for the next round.
     *
     * @param buffer recycled object
     */
    void recycleBuffer(ByteBuffer buffer) {
        // Clearing resets the position to 0, which getBuffer requires of every pooled buffer.
        buffer.clear();
        // The pool is chosen from the capacity, so a 256-byte buffer goes back to position 8.
        getPool(StringUtils.log2(buffer.capacity()))
            .put(buffer);
    }

    /**
     * @return a pooled byte buffer wrapper, gateway to the
     * pool
     */
    private PooledByteBuffer allocate() {
        return new PooledByteBuffer(this);
    }

    /**
     * @param capacity number of bytes to store in the buffer
     * @return an initialized byte buffer with the specified
     * capacity.
     */
    private ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocate(capacity);
    }

    /**
     * Report statistics at configured interval.
     */
    private void reportStatistics() {
        // Reporting disabled?
        if (m_statisticsInterval == -1) {
            return;
        }

        // Level below reporting level?
        if (!s_log.isLoggable(Level.INFO)) {
            return;
        }

        // Any race conditions will merely
        // lead to investigator confusion
        long timestamp = System.currentTimeMillis();
        // The first call only starts the clock, so no report appears until one full interval has
        // passed.
        if (m_lastStatisticsReport == 0) {
            m_lastStatisticsReport = timestamp;
            return;
        }

        if (timestamp - m_lastStatisticsReport
            < m_statisticsInterval) {
            return;
        }

        m_lastStatisticsReport = timestamp;

        s_log.logp(Level.INFO, s_log.getName(), "reportStatistics",
            "Instance [" + m_instance + "] recycles/borrows [" +
             m_recycles + '/' + m_borrows + ']');
    }
}
