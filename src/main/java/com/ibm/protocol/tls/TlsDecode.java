/*
 * Pairs the two buffers one TlsEngine.decode call yields: decrypted application data for the
 * caller and TLS bytes to send back; either may be null, but never both.
 */
package com.ibm.protocol.tls;

import com.ibm.protocol.util.config.PooledByteBuffer;

/**
 * Result of TlsEngine#decode.
 */
public class TlsDecode {
    private final PooledByteBuffer m_applicationData;
    private final PooledByteBuffer m_networkData;

    /**
     * Package-private, so results are built only inside this package, as TlsEngine.decode does.
     */
    TlsDecode(PooledByteBuffer applicationData, PooledByteBuffer networkData) {
        m_applicationData = applicationData;
        m_networkData = networkData;
    }

    /**
     * Application data.
     */
    public PooledByteBuffer getApplicationData() {
        return m_applicationData;
    }

    /**
     * Network data.
     */
    public PooledByteBuffer getNetworkData() {
        return m_networkData;
    }
}
