/*
 * Builds an SSL context and a list of cipher suites to enable from the TLS values of a
 * Configuration, in the constructor, and then only hands them out. The constructor first calls
 * initTlsContext, which reads each TLS setting, logs them at INFO with passwords masked, looks up
 * the provider, loads the optional key and trust stores and initializes the context, turning any
 * exception into a null context. Only when that context exists does initTlsCipherSuites run, since
 * expanding a wild card needs the context's socket factory. With a null context, both getters
 * return null.
 */
package com.ibm.protocol.util.config;

import com.ibm.ws.sip.stack.logging.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Instantiated and initialized security settings. This represents an immutable
 * view on the TLS configuration settings.
 */
public class SecuritySettings
{
    private static final java.util.logging.Logger s_log = Logger.getLogger(SecuritySettings.class);

    /**
     * TLS configuration. This is based on the TLS configuration values as given
     * by {@link Configuration}.
     */
    private final SSLContext m_tlsContext;

    /**
     * Expanded cipher suites names. This is based on the TLS configuration
     * values as given by {@link Configuration}. If the setting values are wild
     * cards, the actual values of the supported cipher suites are given here.
     */
    private final String[] m_enabledCipherSuites;

    /**
     * Instantiates and initializes the security settings.
     */
    public SecuritySettings(Configuration configuration)
    {
        // The context must be built first because the cipher suite step reads from it; with a null
        // context the suites stay null as well.
        m_tlsContext = initTlsContext(configuration);
        m_enabledCipherSuites =
            (m_tlsContext == null ? null : initTlsCipherSuites(configuration,
                                                               m_tlsContext));
    }

    /**
     * Creates the TLS context. Returns {@code null} if initialization fails.
     */
    private static SSLContext initTlsContext(Configuration configuration)
    {
        // The key and trust manager names are not final because a null value is replaced by the
        // factory default further down.
        final String tlsProtocol = configuration.getTlsProtocol();
        final String tlsProvider = configuration.getTlsProvider();
        String tlsKeyManager = configuration.getTlsKeyManager();
        final String tlsKeyStoreType = configuration.getTlsKeyStoreType();
        final String tlsKeyStoreFile = configuration.getTlsKeyStoreFile();
        final String tlsKeyStorePassword = configuration.getTlsKeyStorePassword();
        String tlsTrustManager = configuration.getTlsTrustManager();
        final String tlsTrustStoreType = configuration.getTlsTrustStoreType();
        final String tlsTrustStoreFile = configuration.getTlsTrustStoreFile();
        final String tlsTrustStorePassword = configuration.getTlsTrustStorePassword();
        final boolean tlsContextReuse = configuration.getTlsContextReuse();
        final String[] tlsEnabledCipherSuites =
            configuration.getTlsEnabledCipherSuites();
        
        // The log line is only built when INFO is enabled, so the string work is skipped
        // otherwise.
        if (s_log.isLoggable(Level.INFO))
        {
            StringBuilder sb = new StringBuilder(256);
            sb.append("TLS configuration: ");
            sb.append("protocol [").append(tlsProtocol);
            sb.append("] provider [").append(tlsProvider);
            sb.append("] key manager [").append(tlsKeyManager);
            sb.append("] key store type [").append(tlsKeyStoreType);
            sb.append("] key store file [").append(tlsKeyStoreFile);
            sb.append("] key store password [");
                // Passwords go through Configuration.maskPassword so the log holds the masked form
                // instead of the value read.
                Configuration.maskPassword(tlsKeyStorePassword, sb);
            sb.append("] trust manager [").append(tlsTrustManager);
            sb.append("] trust store type [").append(tlsTrustStoreType);
            sb.append("] trust store file [").append(tlsTrustStoreFile);
            sb.append("] trust store password [");
                Configuration.maskPassword(tlsTrustStorePassword, sb);
            sb.append("] context reuse [").append(tlsContextReuse);
            sb.append("] enabled cipher suites [").append(tlsEnabledCipherSuites);
            sb.append(']');
            s_log.log(Level.INFO, sb.toString());
        }

        SSLContext context;
        try
        {
            // The provider is looked up by name and then passed to the context and both manager
            // factories, so all three come from the same provider.
            Provider provider = Security.getProvider(tlsProvider);
            if (provider == null)
            {
                // Thrown inside the try, so an unknown provider name ends in the catch below and
                // yields a null context rather than escaping the constructor.
                throw new IllegalArgumentException("No such provider [" +
                                                    tlsProvider + ']');
            }
            if (tlsKeyManager == null)
            {
                tlsKeyManager = KeyManagerFactory.getDefaultAlgorithm();
            }
            if (tlsTrustManager == null)
            {
                tlsTrustManager = TrustManagerFactory.getDefaultAlgorithm();
            }
            context = SSLContext.getInstance(tlsProtocol, provider);
            KeyManager[] keyManagers;
            // With no key store file the key managers stay null, which SSLContext.init accepts and
            // answers with its own default.
            if (tlsKeyStoreFile == null)
            {
                keyManagers = null;
            }
            else
            {
                KeyStore keyStore = KeyStore.getInstance(tlsKeyStoreType);
                // The store path is first tried as a resource on the system class path and only
                // then as a file system path, so a store on the class path wins over a file with
                // the same name.
                InputStream fis = ClassLoader.getSystemResourceAsStream(tlsKeyStoreFile);
                if (fis == null)
                {
                    fis = new FileInputStream(tlsKeyStoreFile);
                    if (fis == null && s_log.isLoggable(Level.WARNING))
                    {
                        s_log.log(Level.WARNING, "Could not find key file [" + tlsKeyStoreFile + ']');
                    }
                }
    
                // A store password must be set whenever a store file is given; the load and the
                // key manager factory use the same password.
                keyStore.load(fis, tlsKeyStorePassword.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(tlsKeyManager, provider);
                keyManagerFactory.init(keyStore, tlsKeyStorePassword.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            TrustManager[] trustManagers;
            if (tlsTrustStoreFile == null)
            {
                trustManagers = null;
            }
            else
            {
                KeyStore trustStore = KeyStore.getInstance(tlsTrustStoreType);
                InputStream fis = ClassLoader.getSystemResourceAsStream(tlsTrustStoreFile);
                if (fis == null)
                {
                    fis = new FileInputStream(tlsTrustStoreFile);
                    if (fis == null && s_log.isLoggable(Level.WARNING))
                    {
                        s_log.log(Level.WARNING, "Could not find trust file [" + tlsTrustStoreFile + ']');
                    }
                }
                
                trustStore.load(fis, tlsTrustStorePassword.toCharArray());
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tlsTrustManager, provider);
                trustManagerFactory.init(trustStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            }
            // No SecureRandom is passed, so the context uses its default source of randomness.
            context.init(keyManagers, trustManagers, null);
            // Reuse maps to a cache size of 0, which the JSSE session context treats as no limit;
            // without reuse each side keeps at most one session.
            int sessionCache = (tlsContextReuse ? 0 : 1);
            SSLSessionContext clientSession = context.getClientSessionContext();
            SSLSessionContext serverSession = context.getServerSessionContext();
            clientSession.setSessionCacheSize(sessionCache);
            serverSession.setSessionCacheSize(sessionCache);
            // The returned engine is discarded; creating it here means an exception it raises is
            // caught below and turns into a null context at construction time.
            context.createSSLEngine();

        }
        catch(Exception e)
        {
            // Every exception from the steps above lands here, for example a missing store file or
            // a wrong store password, and the method returns null.
            context = null;
            if (s_log.isLoggable(Level.SEVERE))
            {
                s_log.log(Level.SEVERE, "Error initializing TLS", e);
            }
        }

        return context;
    }

    /**
     * Determines the enabled cipher suites.
     */
    private static String[] initTlsCipherSuites(Configuration configuration,
                                                SSLContext context)
    {
        String[] cipherSuites;
        String[] enabledCipherSuites = configuration.getTlsEnabledCipherSuites();
        // With no configured list the result stays null, which the log below reports as default.
        if (enabledCipherSuites == null)
        {
            cipherSuites = null;
        }
        else if (enabledCipherSuites.length == 1 && enabledCipherSuites[0].equals("*"))
        {
            // Only a list whose single entry is "*" is expanded, to every suite the server socket
            // factory supports; a list such as ["*", "X"] has two entries and is kept as given by
            // the branch below.
            cipherSuites = context.getServerSocketFactory().getSupportedCipherSuites();
        }
        else
        {
            cipherSuites = enabledCipherSuites;
        }

        if (s_log.isLoggable(Level.FINER))
        {
            // Logged with an explicit source class and method name; a null result shows as
            // "default".
            s_log.logp(Level.FINER,
                       s_log.getName(),
                       "initTlsCipherSuites",
                       "Enabled cipher suites: ",
                       (cipherSuites == null ? "default" : Arrays.toString(cipherSuites)));
        }

        return cipherSuites;
    }

    /**
     * Returns the TLS context. It can be {@code null} if not set.
     */
    public SSLContext getTlsContext()
    {
        // Null when initTlsContext caught an exception, so callers must check before use.
        return m_tlsContext;
    }

    /**
     * Returns the explicitly enabled cipher suite names. If the configured
     * settings included a wild card, this returns the actual setting values
     * representing the supported cipher suite names. If no security is used
     * it returns {@code null}.
     */
    public String[] getEnabledCipherSuites()
    {
        // The field itself is returned without a copy, so a change a caller makes to its entries
        // is seen by every later caller.
        return m_enabledCipherSuites;
    }
}
