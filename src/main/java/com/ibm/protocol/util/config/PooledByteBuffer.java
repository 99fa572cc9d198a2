package com.ibm.protocol.util.config;

import com.ibm.ws.sip.stack.util.StringUtils;
import com.ibm.ws.sip.stack.util.Utf8;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Reusable buffer. The buffer is taken initially from a pool. The pool
 * instance is saved so that at the recycle time a {@link #recycle} call can be
 * made without passing a parameter.
 */
public class PooledByteBuffer implements Appendable, CharSequence
{
    /**
     * The byte buffer. It is invalidated by setting it to null.
     */
    private ByteBuffer m_buffer = null;

    /**
     * The pool that provided the byte buffer. It remains set even after
     * invalidating the buffer.
     */
    private final ByteBufferPool m_pool;

    /**
     * Sole constructor.
     */
    PooledByteBuffer(ByteBufferPool pool)
    {
        // The pool stays set for the lifetime of the object, so recycle() works even after
        // invalidate() has cleared the buffer.
        m_pool = pool;
    }

    /**
     * Sets the underlying buffer.
     */
    void wrap(ByteBuffer b)
    {
        m_buffer = b;
    }

    /**
     * Returns the underlying byte buffer.
     */
    public ByteBuffer getWrappedBuffer()
    {
        return m_buffer;
    }

    /**
     * Returns the pool providing the buffer.
     */
    public ByteBufferPool getPool()
    {
        return m_pool;
    }

    /**
     * Copies this buffer to the destination buffer. If both buffers have an
     * array the data is copied between the arrays, otherwise it is copied
     * byte by byte.
     */
    private void copy(ByteBuffer dest)
    {
        // Copies from the source position up to its limit. In the byte-by-byte branch the source
        // position advances, so callers that need it restore it afterwards.
        ByteBuffer src = m_buffer;
        int n = src.remaining();
        if (src.hasArray() && dest.hasArray())
        {
            int srcOffset = src.position() + src.arrayOffset();
            int destOffset = dest.position() + dest.arrayOffset();
            System.arraycopy(src.array(), srcOffset, dest.array(),
                             destOffset, n);
            dest.position(n);
        }
        else
        {
            for(int i = 0; i < n; ++ i)
            {
                dest.put(src.get());
            }
        }
    }

    /**
     * Grows the buffer by double its current capacity. The data is copied from
     * the current buffer and the new buffer remains with the same position.
     */
    public void grow()
    {
        // Doubles the capacity, not the limit; for example, a 64-byte buffer asks the pool for 128
        // bytes.
        grow(2 * m_buffer.capacity());
    }

    /**
     * Grows the buffer. The data is copied from the current buffer and the new
     * buffer remains with the same position.
     */
    private void grow(int newCapacity)
    {
        // The position is read before the rewind because the rewind resets it. The rewind makes
        // the copy start at index zero, so bytes before the position are kept.
        ByteBuffer newBuffer = m_pool.getBuffer(newCapacity);
        int position = position();
        m_buffer.rewind();
        copy(newBuffer);
        // The old buffer goes back to the pool only after the copy has finished reading from it.
        m_pool.recycleBuffer(m_buffer);
        m_buffer = newBuffer;
        position(position);
    }

    /**
     * Invalidates the buffer by setting it to null.
     */
    void invalidate()
    {
        m_buffer = null;
    }

    /**
     * Clones the buffer. The returned buffer is taken from the same pool.
     */
    @Override
    public PooledByteBuffer clone()
    {
        int limit = limit();
        int position = position();
        // The clone gets bytes from the current position up to the limit. The position is restored
        // afterwards because the byte-by-byte copy moves it.
        PooledByteBuffer clone = m_pool.getPooledBuffer(limit);
        copy(clone.m_buffer);
        position(position);

        return clone;
    }

    /**
     * Returns the position. This is the index of the buffer where the next
     * {@link #get()} method call will read from or the next {@link #put(byte)}
     * method call will write to.
     */
    public int position()
    {
        return m_buffer.position();
    }

    /**
     * Sets the position.
     */
    public PooledByteBuffer position(int newPosition)
    {
        m_buffer.position(newPosition);
        return this;
    }



    /**
     * Returns the number of bytes remaining in the buffer. This is the
     * difference between the {@link #limit()} and the {@link #position()}.
     */
    public int remaining()
    {
        return m_buffer.remaining();
    }

    /**
     * Returns the limit. This is the index of the first byte that should not be
     * read or written (unless the buffer is expanded by the pool).
     */
    public int limit()
    {
        return m_buffer.limit();
    }

    /**
     * Sets the limit.
     */
    public PooledByteBuffer limit(int newLimit)
    {
        m_buffer.limit(newLimit);
        return this;
    }

    /**
     * Returns the capacity. This is the total number of bytes in the buffer.
     */
    public int capacity()
    {
        return m_buffer.capacity();
    }

    /**
     * Marks the current position. The current position can be later set to the
     * mark by calling the {@link #reset()} method.
     */
    public PooledByteBuffer mark()
    {
        m_buffer.mark();
        return this;
    }

    /**
     * Resets the position from a previous {@link #mark()} call.
     */
    public PooledByteBuffer reset()
    {
        m_buffer.reset();
        return this;
    }

    /**
     * Rewinds the buffer. Sets the position to zero.
     */
    public PooledByteBuffer rewind()
    {
        m_buffer.rewind();
        return this;
    }

    /**
     * Flips the buffer. Sets the positon to zero and the limit to the previous
     * position.
     */
    public PooledByteBuffer flip()
    {
        m_buffer.flip();
        return this;
    }

    /**
     * Clears the buffer. Sets the position to zero and the limit to the
     * capacity.
     */
    public PooledByteBuffer clear()
    {
        m_buffer.clear();
        return this;
    }

    /**
     * Indicates whether this buffer is backed by an array.
     */
    public boolean hasArray()
    {
        return m_buffer.hasArray();
    }

    /**
     * Returns the underlying array.
     */
    public byte[] array()
    {
        return m_buffer.array();
    }

    /**
     * Returns the offset.
     */
    public int arrayOffset()
    {
        return m_buffer.arrayOffset();
    }

    /**
    * Writes {@code b} to the current position in the buffer.
    * If the limit of the buffer has been reached the buffer will
    * first be expanded by doubling its size.
    */
    public PooledByteBuffer put(byte b)
    {
        ByteBuffer buffer = m_buffer;
        // Growth happens only when the position has reached the limit, so a single byte never
        // triggers a grow while there is room.
        if (buffer.position() >= buffer.limit())
        {
            grow();
            // grow() replaces m_buffer, so the local copy is reread; otherwise the byte would go
            // into the buffer just returned to the pool.
            buffer = m_buffer;
        }
        buffer.put(b);
        return this;
    }

    /**
     * Returns the next byte.
     */
    public byte get()
    {
        return m_buffer.get();
    }

    /**
     * Returns a byte in the buffer at a specified location.
     */
    public byte get(int index)
    {
        return m_buffer.get(index);
    }

    /**
     * Writes a byte to the buffer at a specified location.
     */
    public PooledByteBuffer put(int index, byte b)
    {
        m_buffer.put(index, b);
        return this;
    }

    /**
     * Transfers length number of bytes from this buffer into dst destination.
     * It does not go beyond the limit in this buffer.
     */
    public PooledByteBuffer get(byte[] dst, int offset, int length)
    {
        m_buffer.get(dst, offset, length);
        return this;
    }

    /**
     * Writes length number bytes from src into this byte buffer.
     * If the bytes do not fit into the current buffer limit
     * the buffer will first be grown to the necessary size.
     */
    public PooledByteBuffer put(byte src[], int offset, int length)
    {
        int position = position();
        if (length > remaining())
        {
            // The request covers the whole write; for example, position 100 and length 50 ask for
            // 150 bytes.
            grow(position + length);
        }
        m_buffer.put(src, offset, length);
        return this;
    }

    /**
     * Writes the remaining bytes in the source buffer into this byte buffer.
     * If the bytes do not fit into the current buffer limit
     * the buffer will first be grown.
     */
    public PooledByteBuffer put(final PooledByteBuffer src)
    {
        return put(src.getWrappedBuffer());
    }

    /**
     * Transfer the remaining bytes in src into this buffer. If the bytes do
     * not fit into the current buffer limit the buffer will first be grown.
     */
    public PooledByteBuffer put(ByteBuffer src)
    {
        return put(src, src.remaining());
    }

    /**
     * Transfer up to length bytes from src into this buffer. If the bytes do
     * not fit into the current buffer limit the buffer will first be grown.
     */
    public PooledByteBuffer put(final PooledByteBuffer src, int length)
    {
        return put(src.getWrappedBuffer(), length);
    }

    /**
     * Transfer up to length bytes from src into this buffer. If the bytes do
     * not fit into the current buffer limit the buffer will first be grown.
     */
    public PooledByteBuffer put(ByteBuffer src, int length)
    {
        int remaining = src.remaining();
        // Never takes more than the source has left; a length larger than that is silently
        // reduced.
        if (length > remaining)
        {
            length = remaining;
        }
        if (length > remaining())
        {
            grow(position() + remaining);
        }
        int limit = src.limit();
        // The source limit is narrowed for the bulk put so exactly length bytes move. It is then
        // restored, leaving the source position advanced by length.
        src.limit(src.position() + length);
        m_buffer.put(src);
        src.limit(limit);
        return this;
    }

    /**
     * Appends the specified character sequence to this Appendable. A
     * {@code null} sequence is appended as "null".
     */
    public PooledByteBuffer append(CharSequence sequence)
    {
        // Matches the Appendable contract, which writes the four characters "null" for a null
        // sequence.
        if (sequence == null)
        {
            sequence = "null";
        }
        append(sequence, 0, sequence.length());
        return this;
    }

    /**
     * Appends the specified character sequence to this Appendable.
     *
     * @throws IndexOutOfBoundsException if
     * {@code start > end, start < 0, end > length(sequence)}
     */
    public PooledByteBuffer append(CharSequence sequence, int start, int end)
    {
        // Reserves 3 bytes per char, the most one UTF-16 unit takes in UTF-8; 10 chars reserve 30
        // bytes. Reserving once keeps the loop from growing per character.
        int n = 3 * (end - start);
        if (remaining() < n)
        {
            grow(position() + n);
        }
        for(int i = start; i < end; ++ i)
        {
            appendUtf8(sequence.charAt(i));
        }
        return this;
    }

    /**
     * Writes length number of characters starting at offset from the character
     * into this Appendable.
     */
    public PooledByteBuffer append(char[] array, int offset, int length)
    {
        int n = 3 * length;
        if (remaining() < n)
        {
            grow(position() + n);
        }
        for(int i = 0; i < length; ++ i)
        {
            appendUtf8(array[offset + i]);
        }
        return this;
    }

    /**
     * Appends the specified character to this Appendable.
     */
    public PooledByteBuffer append(char ch)
    {
        // Three free bytes cover the widest single-char encoding; with less room the buffer
        // doubles before writing.
        if (m_buffer.remaining() < 3)
        {
            grow();
        }
        appendUtf8(ch);
        return this;
    }

    /**
     * Appends a character using UTF-8 encoding.
     */
    private void appendUtf8(char ch)
    {
        Utf8.append(m_buffer, ch);
    }

    /**
     * Appends the string representation of an int.
     */
    public PooledByteBuffer append(int i)
    {
        StringUtils.append(this, i);
        return this;
    }

    /**
     * Appends an int in the given {@code base}.
     */
    public PooledByteBuffer append(int i, int base)
    {
        StringUtils.append(this, Integer.toString(i, base));
        return this;
    }

    /**
     * Appends the string representation of a long.
     */
    public PooledByteBuffer append(long l)
    {
        StringUtils.append(this, l);
        return this;
    }

    /**
     * Appends a long in the given {@code base}.
     */
    public PooledByteBuffer append(long l, int base)
    {
        StringUtils.append(this, Long.toString(l, base));
        return this;
    }

    /**
     * Appends a locale.
     */
    public PooledByteBuffer append(Locale locale)
    {
        StringUtils.append(this, locale);
        return this;
    }

    /**
     * Expands the buffer (if necessary) to allow for the specified available
     * space at the current position.
     */
    public void expand(int size)
    {
        int current = position();
        int limit = limit();
        int proposed = current + size;
        // The check is against the limit, not the capacity; for example, position 40, limit 64 and
        // size 30 ask for 70 bytes.
        if (limit < proposed)
        {
            grow(proposed);
        }
    }

    /**
     * Shift the content of this buffer to the buffer start.
     */
    public void shiftLeft()
    {
        int position = position();
        int n = 0;
        // n is set only when the position is past zero. With nothing left after the position, the
        // buffer is left unchanged, including its position and limit.
        if (position > 0 && (n = limit() - position) > 0)
        {
            if (hasArray())
            {
                byte[] array = array();
                int offset = arrayOffset();
                System.arraycopy(array, position + offset, array, offset, n);
            }
            else
            {
                for(int i = 0; i < n; ++ i)
                {
                    // Writes at absolute index i while reading relatively from the position. The
                    // read index is always ahead of i, so no byte is overwritten before it is
                    // read.
                    put(i, get());
                }
            }
            // For example, position 10 and limit 30 leave the 20 unread bytes at 0 to 19, with
            // limit 20.
            position(0);
            limit(n);
        }
    }

    /**
     * Implements the CharSequence interface.
     */
    public int length()
    {
        return remaining();
    }

    /**
     * Implements the CharSequence interface
     */
    public char charAt(int index)
    {
        return (char)get(index);
    }

    /**
     * Implements the CharSequence interface
     */
    public String subSequence(int start, int end)
    {
        String res;
        // An empty range returns without touching the buffer or its position.
        if (start == end)
        {
            res = "";
        }
        else
        {
            int length = end - start;
            int offset;
            byte[] array;
            if (hasArray())
            {
                // With a backing array the bytes are decoded in place, without a temporary copy.
                // start is an absolute index, not relative to the position.
                array = array();
                offset = arrayOffset() + start;
            }
            else
            {
                // The position is moved temporarily for the bulk read and put back, so the call
                // leaves the buffer state unchanged.
                int position = position();
                array = new byte[length];
                offset = 0;
                position(start);
                get(array, 0, length);
                position(position);
            }
            try
            {
                res = new String(array, offset, length, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                // UTF-8 is a charset every Java platform must support, so this path is not
                // expected to run.
                throw new RuntimeException(e);
            }
        }
        return res;
    }

    /**
     * Calculates the hash of this buffer.
     */
    @Override
    public int hashCode()
    {
        // Wrappers invalidated to null all hash to 1. Otherwise the hash follows the ByteBuffer
        // hash, which covers only the bytes between the position and the limit.
        return (m_buffer == null ? 1 : m_buffer.hashCode());
    }

    /**
     * Overrides the equals method.
     */
    @Override
    public boolean equals(Object other)
    {
        boolean res = true;

        if (other == this)
        {
            // same instance
        }
        else if (other == null)
        {
            res = false;
        }
        else if (!(other instanceof PooledByteBuffer))
        {
            res = false;
        }
        else
        {
            ByteBuffer destBuffer = ((PooledByteBuffer)other).m_buffer;
            ByteBuffer srcBuffer = m_buffer;

            // Two wrappers around the same ByteBuffer, or both invalidated to null, are equal.
            if (destBuffer == srcBuffer)
            {
                // same underlying buffer
            }
            else if (destBuffer == null)
            {
                res = false;
            }
            else
            {
                // ByteBuffer equality compares only the remaining bytes, so equal content at
                // different positions may compare unequal.
                res = destBuffer.equals(srcBuffer);
            }
        }
        return res;
    }

    /**
     * Returns the buffer as a string. The assumption is that the buffer
     * contained valid UTF-8 data.
     */
    @Override
    public String toString()
    {
        // Decodes from index zero to the limit, ignoring the position, whereas length() counts
        // only the remaining bytes.
        return subSequence(0, limit());
    }

    /**
     * Recycles the buffer in the pool of origin.
     */
    public void recycle()
    {
        m_pool.recyclePooledBuffer(this);
    }
}
