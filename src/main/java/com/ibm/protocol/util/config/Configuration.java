package com.ibm.protocol.util.config;

import com.ibm.protocol.tcpip.SocketFactory;
import com.ibm.protocol.tcpip.impl.SocketSelector;
import com.ibm.ws.sip.stack.logging.Logger;
import com.ibm.ws.sip.stack.util.StringUtils;

import java.io.IOException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class Configuration {
	
	private static final java.util.logging.Logger s_log = Logger.getLogger(Configuration.class);

	// Properties
	private final HashMap<String, String> m_properties;
	/**
	 * The prefix may be null, in which case bare keys are used.
	 */
	private final String m_prefix;

	// Logging
	private static final String DEFAULT_LOG_LEVEL = null;
	private static final String LOG_LEVEL = "log.level";
	private static final boolean DEFAULT_LOCAL_LOG_FORMATTER = false;
	private static final String LOCAL_LOG_FORMATTER = "log.local.formatter";
	private static final boolean DEFAULT_LOCAL_LOG_HANDLER = false;
	private static final String LOCAL_LOG_HANDLER = "log.local.handler";

	// UDP
	private static final String UDP_BUFFER_SIZE = "udp.buffer.size";
	/**
	 * The default is 1048576 bytes, which is 1024 * 1024.
	 */
	private static final int DEFAULT_UDP_BUFFER_SIZE = 1048576;
	private final int m_udpBufferSize;

	// socket configuration
	private static final String CONNECT_TIMEOUT = "connect.timeout";
	private static final int DEFAULT_CONNECT_TIMEOUT = 0;
	private final int m_connectTimeout;
	private static final String MAX_OUTBOUND_PENDING_MESSAGES = "max.outbound.pending.messages";
	private static final int DEFAULT_MAX_OUTBOUND_PENDING_MESSAGES = 10000;
	private final int m_maxOutboundPendingMessages;

	// security
	private static final int DEFAULT_NETWORK_ADDRESS_CACHE_TTL = -1;
	private static final String NETWORK_ADDRESS_CACHE_TTL = "networkaddress.cache.ttl";
	private final int m_networkAddressCacheTtl;
	private static final String TLS_PROTOCOL = "tls.protocol";
	private static final String DEFAULT_TLS_PROTOCOL = "TLS";
	private final String m_tlsProtocol;
	private static final String TLS_PROVIDER = "tls.provider";
	private static final String DEFAULT_TLS_PROVIDER = "IBMJSSE2";
	private final String m_tlsProvider;
	private static final String TLS_KEY_MANAGER = "tls.key.manager";
	private static final String DEFAULT_TLS_KEY_MANAGER = null;
	private final String m_tlsKeyManager;
	private static final String TLS_KEY_STORE_TYPE = "tls.key.store.type";
	private static final String DEFAULT_TLS_KEY_STORE_TYPE = "JKS";
	private final String m_tlsKeyStoreType;
	private static final String TLS_KEY_STORE_FILE = "tls.key.store.file";
	private static final String DEFAULT_TLS_KEY_STORE_FILE = null;
	private final String m_tlsKeyStoreFile;
	private static final String TLS_KEY_STORE_PASSWORD = "tls.key.store.password";
	private static final String DEFAULT_TLS_KEY_STORE_PASSWORD = "password";
	private final String m_tlsKeyStorePassword;
	private static final String TLS_TRUST_MANAGER = "tls.trust.manager";
	private static final String DEFAULT_TLS_TRUST_MANAGER = null;
	private final String m_tlsTrustManager;
	private static final String TLS_TRUST_STORE_TYPE = "tls.trust.store.type";
	private static final String DEFAULT_TLS_TRUST_STORE_TYPE = "JKS";
	private final String m_tlsTrustStoreType;
	private static final String TLS_TRUST_STORE_FILE = "tls.trust.store.file";
	private static final String DEFAULT_TLS_TRUST_STORE_FILE = null;
	private final String m_tlsTrustStoreFile;
	private static final String TLS_TRUST_STORE_PASSWORD = "tls.trust.store.password";
	private static final String DEFAULT_TLS_TRUST_STORE_PASSWORD = "password";
	private final String m_tlsTrustStorePassword;
	private static final String TLS_CONTEXT_REUSE = "tls.context.reuse";
	private static final boolean DEFAULT_TLS_CONTEXT_REUSE = true;
	private final boolean m_tlsContextReuse;
	private static final String TLS_ENABLED_CIPHER_SUITES = "tls.enabled.cipher.suites";
	private static final String DEFAULT_TLS_ENABLED_CIPHER_SUITES = null;
	private final String[] m_tlsEnabledCipherSuites;

	// statistics
	private static final String STATISTICS_INTERVAL = "statistics.interval";
	private static final int DEFAULT_STATISTICS_INTERVAL = -1;
	private final int m_statisticsInterval;
	
	// object pool
	private static final String OBJECT_POOL_CAPACITY_FACTOR = "object.pool.capacity.factor";
	private static final float DEFAULT_OBJECT_POOL_CAPACITY_FACTOR = 1.0F;
	private final float m_objectPoolCapacityFactor;
	
	// object cache
	private static final String OBJECT_CACHE_CAPACITY_FACTOR = "object.cache.capacity.factor";
	private static final float DEFAULT_OBJECT_CACHE_CAPACITY_FACTOR = 1.0F;
	private final float m_objectCacheCapacityFactor;

	// queue
	private static final String QUEUE_CONCURRENCY = "queue.concurrency";
	private static final boolean DEFAULT_QUEUE_CONCURRENCY = true;
	private final boolean m_queueConcurrency;
	
	// services
	private volatile CacheService m_cacheService;
	private volatile SocketSelector m_socketSelector;
	private volatile ByteBufferPool m_byteBufferPool;
	private volatile SecuritySettings m_securitySettings;
	private volatile SocketFactory m_socketFactory;

	/**
	 * Constructor
	 * 
	 * @param properties
	 * @param prefix
	 */
	public Configuration(Properties properties, String prefix) {
		// A null argument is treated as an empty set, so every setting takes its default.
		if (properties == null) {
			properties = new Properties();
		}

		// apply log level we have before doing log operations
		String s = getString(properties, prefix, LOG_LEVEL, DEFAULT_LOG_LEVEL);
		Level level;
		if (s == null) {
			level = null;
		} else if (s.equalsIgnoreCase(Level.OFF.getName())) {
			level = Level.OFF;
		} else if (s.equalsIgnoreCase(Level.SEVERE.getName())) {
			level = Level.SEVERE;
		} else if (s.equalsIgnoreCase(Level.WARNING.getName())) {
			level = Level.WARNING;
		} else if (s.equalsIgnoreCase(Level.INFO.getName())) {
			level = Level.INFO;
		} else if (s.equalsIgnoreCase(Level.CONFIG.getName())) {
			level = Level.CONFIG;
		} else if (s.equalsIgnoreCase(Level.FINE.getName())) {
			level = Level.FINE;
		} else if (s.equalsIgnoreCase(Level.FINER.getName())) {
			level = Level.FINER;
		} else if (s.equalsIgnoreCase(Level.FINEST.getName())) {
			level = Level.FINEST;
		} else if (s.equalsIgnoreCase(Level.ALL.getName())) {
			level = Level.ALL;
		} else {
			level = null;
		}
		if (level != null) {
			Logger.setAllLoggersLevel(level);
		}

		// apply local formatter
		if (getBoolean(properties, prefix, LOCAL_LOG_FORMATTER, DEFAULT_LOCAL_LOG_FORMATTER)) {
			Logger.useLocalFormatter();
		}

		// apply local handler
		if (getBoolean(properties, prefix, LOCAL_LOG_HANDLER, DEFAULT_LOCAL_LOG_HANDLER)) {
			Logger.useLocalHandler();
		}

		// The dump covers both the given and the system properties. Values whose key mentions
		// password or authorization are masked by appendProperties.
		if (s_log.isLoggable(Level.INFO)) {
			// dump properties.
			StringBuilder sb = new StringBuilder(1024);
			appendProperties(sb, properties);
			// dump system properties.
			appendProperties(sb, System.getProperties());
			s_log.log(Level.INFO, sb.toString());
		}

		// set prefix
		m_prefix = prefix;
		// The map copy is taken from the caller's properties only. System properties appear in the
		// dump but not here.
		m_properties = getPropertyMap(properties);

		// UDP
		m_udpBufferSize = getInteger(properties, prefix, UDP_BUFFER_SIZE, DEFAULT_UDP_BUFFER_SIZE);

		// socket configuration
		m_connectTimeout = getInteger(properties, prefix, CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
		m_maxOutboundPendingMessages = getInteger(properties, prefix, MAX_OUTBOUND_PENDING_MESSAGES, DEFAULT_MAX_OUTBOUND_PENDING_MESSAGES);
		// The default is null here so that both a missing and an empty value fall back to the JVM
		// security property of the same name, and then to -1, which the JDK reads as caching
		// lookups forever.
		String ttl = getString(properties, prefix, NETWORK_ADDRESS_CACHE_TTL, null);
		if (ttl == null || ttl.length() == 0) {
			ttl = Security.getProperty(NETWORK_ADDRESS_CACHE_TTL);
			if (ttl == null) {
				ttl = String.valueOf(DEFAULT_NETWORK_ADDRESS_CACHE_TTL);
			}
		}
		int networkAddressCacheTtl;
		// An unparseable value silently becomes -1, unlike getInteger, which logs a warning.
		try {
			networkAddressCacheTtl = Integer.parseInt(ttl);
		} catch (NumberFormatException e) {
			networkAddressCacheTtl = DEFAULT_NETWORK_ADDRESS_CACHE_TTL;
		}
		m_networkAddressCacheTtl = networkAddressCacheTtl;

		// security
		m_tlsProtocol = getString(properties, prefix, TLS_PROTOCOL, DEFAULT_TLS_PROTOCOL);
		m_tlsProvider = getString(properties, prefix, TLS_PROVIDER, DEFAULT_TLS_PROVIDER);
		m_tlsKeyManager = getString(properties, prefix, TLS_KEY_MANAGER, DEFAULT_TLS_KEY_MANAGER);
		m_tlsKeyStoreType = getString(properties, prefix, TLS_KEY_STORE_TYPE, DEFAULT_TLS_KEY_STORE_TYPE);
		m_tlsKeyStoreFile = getString(properties, prefix, TLS_KEY_STORE_FILE, DEFAULT_TLS_KEY_STORE_FILE);
		m_tlsKeyStorePassword = getString(properties, prefix, TLS_KEY_STORE_PASSWORD, DEFAULT_TLS_KEY_STORE_PASSWORD);
		m_tlsTrustManager = getString(properties, prefix, TLS_TRUST_MANAGER, DEFAULT_TLS_TRUST_MANAGER);
		m_tlsTrustStoreType = getString(properties, prefix, TLS_TRUST_STORE_TYPE, DEFAULT_TLS_TRUST_STORE_TYPE);
		m_tlsTrustStoreFile = getString(properties, prefix, TLS_TRUST_STORE_FILE, DEFAULT_TLS_TRUST_STORE_FILE);
		m_tlsTrustStorePassword = getString(properties, prefix, TLS_TRUST_STORE_PASSWORD, DEFAULT_TLS_TRUST_STORE_PASSWORD);
		m_tlsContextReuse = getBoolean(properties, prefix, TLS_CONTEXT_REUSE, DEFAULT_TLS_CONTEXT_REUSE);
		// This stays null when the key is unset.
		m_tlsEnabledCipherSuites = tokenizeStringArray(getString(properties, prefix, TLS_ENABLED_CIPHER_SUITES, DEFAULT_TLS_ENABLED_CIPHER_SUITES));

		// statistics
		m_statisticsInterval = getInteger(properties, prefix, STATISTICS_INTERVAL, DEFAULT_STATISTICS_INTERVAL);
		
		// object pool
		m_objectPoolCapacityFactor = getFloat(properties, prefix, OBJECT_POOL_CAPACITY_FACTOR, DEFAULT_OBJECT_POOL_CAPACITY_FACTOR);
		
		// object cache
		m_objectCacheCapacityFactor = getFloat(properties, prefix, OBJECT_CACHE_CAPACITY_FACTOR, DEFAULT_OBJECT_CACHE_CAPACITY_FACTOR);

		// queue
		m_queueConcurrency = getBoolean(properties, prefix, QUEUE_CONCURRENCY, DEFAULT_QUEUE_CONCURRENCY);

		// services
		m_cacheService = null;
		m_socketSelector = null;
		m_byteBufferPool = null;
		m_securitySettings = null;
		m_socketFactory = null;
	}

	/**
	 * Apply prefix
	 * 
	 * @param properties
	 * @param prefix
	 * @param key
	 * @param defaultValue
	 * @return string value
	 */
	protected static String getString(Properties properties, String prefix, String key, String defaultValue) {
		// The prefix is joined to the key with no separator, so prefix "sip." and key
		// "udp.buffer.size" look up "sip.udp.buffer.size". A null prefix uses the bare key.
		return properties.getProperty(prefix == null ? key : prefix + key, defaultValue);
	}
	
	/**
	 * Apply prefix and one argument default
	 * 
	 * @param properties
	 * @param prefix
	 * @param key
	 * @return string value
	 */
	protected static String getString(Properties properties, String prefix, String key) {
		return getString(properties, prefix, key, null);
	}

	/**
	 * Apply prefix
	 * 
	 * @param properties
	 * @param prefix
	 * @param key
	 * @param defaultValue
	 * @return boolean value
	 */
	protected static boolean getBoolean(Properties properties, String prefix, String key, boolean defaultValue) {
		String t = getString(properties, prefix, key);
		if (t == null) {
			return defaultValue;
		}
		// Only "true" or "on", in any case, give true. Any other present value, such as "yes" or
		// "1", gives false rather than the default.
		return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("on");
	}

	/**
	 * Apply prefix
	 * 
	 * @param properties
	 * @param prefix
	 * @param key
	 * @param defaultValue
	 * @return integer value
	 */
	protected static int getInteger(Properties properties, String prefix, String key, int defaultValue) {
		int aux;
		String t = getString(properties, prefix, key);
		if (t == null) {
			aux = defaultValue;
		} else {
			// Integer.parseInt accepts no surrounding whitespace, so " 10" is logged as bad and
			// the default is used.
			try {
				aux = Integer.parseInt(t);
			} catch (NumberFormatException e) {
				if (s_log.isLoggable(Level.WARNING)) {
					s_log.log(Level.WARNING, "Bad integer value [" + t + ']', e);
				}
				aux = defaultValue;
			}
		}
		return aux;
	}

	/**
	 * Apply prefix
	 * 
	 * @param properties
	 * @param prefix
	 * @param key
	 * @param defaultValue
	 * @return float value
	 */
	protected static float getFloat(Properties properties, String prefix, String key, float defaultValue) {
		float aux;
		String t = getString(properties, prefix, key);
		if (t == null) {
			aux = defaultValue;
		} else {
			// Float.parseFloat trims whitespace first, so " 1.5" is accepted here, although " 10"
			// is rejected by getInteger.
			try {
				aux = Float.parseFloat(t);
			} catch (NumberFormatException e) {
				if (s_log.isLoggable(Level.WARNING)) {
					s_log.log(Level.WARNING, "Bad float value [" + t + ']', e);
				}
				aux = defaultValue;
			}
		}
		return aux;
	}
	
	/**
	 * Append properties to {@code Appendable}
	 * 
	 * @param appendable
	 * @param properties
	 */
	public static void appendProperties(Appendable appendable, Properties properties) {
		Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
		String key, value, keyLc;
		Object t;
		for (Map.Entry<Object, Object> entry : entrySet) {
			t = entry.getKey();
			key = t.toString();
			t = entry.getValue();
			value = t == null ? "" : t.toString();
			StringUtils.append(appendable, key);
			StringUtils.append(appendable, '=');
			keyLc = key.toLowerCase();
			// The key is matched in lower case, so "TLS.Key.Store.PASSWORD" is masked too. A null
			// value is printed as empty.
			if (keyLc.contains("password") || keyLc.contains("authorization")) {
				maskPassword(value, appendable);
			} else {
				StringUtils.append(appendable, value);
			}
			StringUtils.append(appendable, '\n');
		}
	}
	
	/**
	 * Mask password using '*'
	 * 
	 * @param password
	 * @param appendable
	 */
	public static void maskPassword(String password, Appendable appendable) {
		// One '*' per character keeps the length: "secret" becomes "******". A null password
		// appends nothing. On an IOException the failure is logged and masking stops part way.
		int length = password == null ? 0 : password.length();
		try {
			for (int i = 0; i < length; ++i) {
				appendable.append('*');
			}
		} catch (IOException e) {
			if (s_log.isLoggable(Level.INFO)) {
				s_log.logp(Level.INFO, s_log.getName(), "maskPassword", "", e);
			}
		}
	}
	
	/**
	 * Convert comma delimited list of strings to String array 
	 * 
	 * @param s
	 * @return String array
	 */
	public static String[] tokenizeStringArray(String s) {
		// Null is returned rather than an empty array, so callers can tell an unset list from an
		// empty one.
		if (s == null) {
			return null;
		}
		// StringTokenizer skips empty fields, so "A,,B" gives ["A", "B"] and "" gives an empty
		// array. A blank field is kept, though: "A, ,B" gives ["A", "", "B"].
		StringTokenizer st = new StringTokenizer(s, ",");
		int n = st.countTokens();
		String[] array = new String[n];
		for (int i = 0; i < n; ++i) {
			array[i] = st.nextToken().trim();
		}
		return array;
	}
	
	/**
	 * Convert {@code Properties} to {@code HashMap<String, String>}
	 * 
	 * @param properties
	 * @return properties map
	 */
	private static HashMap<String, String> getPropertyMap(Properties properties) {
		// Only entries whose key and value are both Strings are copied. Keys keep any prefix, and
		// keys without the prefix are copied as well. Defaults chained inside the Properties are
		// not in entrySet, so they are not copied.
		int initialCapacity = properties.size();
		HashMap<String, String> propertyMap = new HashMap<String, String>(initialCapacity);
		Object keyObject, valueObject;
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			keyObject = entry.getKey();
			valueObject = entry.getValue();
			if (keyObject instanceof String && valueObject instanceof String) {
				propertyMap.put((String)keyObject, (String)valueObject);
			}
		}
		return propertyMap;
	}
	
	/**
	 * Property map
	 * 
	 * @return property map
	 */
	public HashMap<String, String> getPropertyMap() {
		// This returns the map held by this object itself, so changes made through it are seen by
		// every caller.
		return m_properties;
	}

	/**
	 * @return Declared prefix
	 */
	public String getPrefix() {
		return m_prefix;
	}

	/**
	 * UDP buffer size 
	 * 
	 * @return UDP buffer size
	 */
	public int getUdpBufferSize() {
		return m_udpBufferSize;
	}

	/**
	 * Connect time-out
	 * 
	 * @return connect time-out
	 */
	public int getConnectTimeout() {
		return m_connectTimeout;
	}

	/**
	 * Maximum number of pending messages
	 * 
	 * @return maximum number of pending messages
	 */
	public int getMaxOutboundPendingMessages() {
		return m_maxOutboundPendingMessages;
	}

	/**
	 * Network address cache TTL
	 * 
	 * @return Network address cache TTL
	 */
	public int getNetworkAddressCacheTtl() {
		return m_networkAddressCacheTtl;
	}

	/**
	 * TLS protocol
	 * 
	 * @return TLS protocol
	 */
	public String getTlsProtocol() {
		return m_tlsProtocol;
	}

	/**
	 * Security provider
	 * 
	 * @return security provider
	 */
	public String getTlsProvider() {
		return m_tlsProvider;
	}

	/**
	 * Key manager
	 * 
	 * @return key manager
	 */
	public String getTlsKeyManager() {
		return m_tlsKeyManager;
	}

	/**
	 * Key store type
	 * 
	 * @return key store type
	 */
	public String getTlsKeyStoreType() {
		return m_tlsKeyStoreType;
	}

	/**
	 * Key store file location
	 * 
	 * @return Key store file location
	 */
	public String getTlsKeyStoreFile() {
		return m_tlsKeyStoreFile;
	}

	/**
	 * Key store password
	 * 
	 * @return key store password
	 */
	public String getTlsKeyStorePassword() {
		return m_tlsKeyStorePassword;
	}

	/**
	 * Trust manager
	 * 
	 * @return Trust manager
	 */
	public String getTlsTrustManager() {
		return m_tlsTrustManager;
	}

	/**
	 * Trust store type
	 * 
	 * @return Trust store type
	 */
	public String getTlsTrustStoreType() {
		return m_tlsTrustStoreType;
	}

	/**
	 * Trust store file
	 * 
	 * @return trust store file
	 */
	public String getTlsTrustStoreFile() {
		return m_tlsTrustStoreFile;
	}

	/**
	 * Trust store password
	 * 
	 * @return trust store password
	 */
	public String getTlsTrustStorePassword() {
		return m_tlsTrustStorePassword;
	}

	/**
	 * TLS context reuse
	 * 
	 * @return TLS context reuse
	 */
	public boolean getTlsContextReuse() {
		return m_tlsContextReuse;
	}

	/**
	 * Enabled cipher suites
	 * 
	 * @return Enabled cipher suites
	 */
	public String[] getTlsEnabledCipherSuites() {
		return m_tlsEnabledCipherSuites;
	}

	/**
	 * Statistics time interval
	 * 
	 * @return Statistics time interval
	 */
	public int getStatisticsInterval() {
		return m_statisticsInterval;
	}

	/**
	 * Object pool capacity
	 * 
	 * @param baseCapacity base capacity
	 * @return factored capacity
	 */
	public int getObjectPoolCapacity(int baseCapacity) {
		// The product is cast to int, which truncates toward zero: 100 * 1.5 gives 150, 10 * 0.25
		// gives 2, and a factor of 0 gives 0. Results beyond the int range saturate at
		// Integer.MAX_VALUE.
		return (int)(baseCapacity * m_objectPoolCapacityFactor);
	}
	
	/**
	 * Object pool capacity factor
	 * 
	 * @return object pool capacity factor
	 */
	public float getObjectPoolCapacityFactor() {
		return m_objectPoolCapacityFactor;
	}

	/**
	 * Object cache capacity
	 * 
	 * @param baseCapacity base capacity
	 * @return factored capacity
	 */
	public int getObjectCacheCapacity(int baseCapacity) {
		// This uses the same truncation as getObjectPoolCapacity: 7 * 0.5 gives 3.
		return (int)(baseCapacity * m_objectCacheCapacityFactor);
	}
	
	/**
	 * Object cache capacity factor
	 * 
	 * @return object cache capacity factor
	 */
	public float getObjectCacheCapacityFactor() {
		return m_objectCacheCapacityFactor;
	}

	/**
	 * Queue concurrency
	 * 
	 * @return queue concurrency
	 */
	public boolean getQueueConcurrency() {
		return m_queueConcurrency;
	}

	/**
	 * Return {@code CacheService}
	 * 
	 * @return CacheService
	 */
	public CacheService getCacheService() {
		// The service is created on first use. The second check, inside the lock on this, makes
		// racing first callers build only one instance. The service fields are volatile, so no
		// caller sees a service before it is fully built. All configuration fields are final and
		// were set in the constructor, so the service sees complete settings.
		if (m_cacheService == null) {
			synchronized (this) {
				if (m_cacheService == null) {
					m_cacheService = new CacheService(this);
				}
			}
		}
		return m_cacheService;
	}

	/**
	 * Return {@code SocketSelector}
	 * 
	 * @return SocketSelector
	 */
	public SocketSelector getSocketSelector() {
		if (m_socketSelector == null) {
			synchronized (this) {
				if (m_socketSelector == null) {
					// The queue concurrency setting is read once, when the selector is built.
					m_socketSelector = new SocketSelector(getQueueConcurrency());
				}
			}
		}
		return m_socketSelector;
	}

	/**
	 * Return {@code ByteBufferPool}
	 * 
	 * @return ByteBufferPool
	 */
	public ByteBufferPool getByteBufferPool() {
		if (m_byteBufferPool == null) {
			synchronized (this) {
				if (m_byteBufferPool == null) {
					m_byteBufferPool = new ByteBufferPool(this);
				}
			}
		}
		return m_byteBufferPool;
	}

	/**
	 * Return new {@code ByteBufferPool}
	 * 
	 * @return ByteBufferPool
	 */
	public ByteBufferPool newByteBufferPool() {
		// Each call builds a fresh pool. It is never cached, and it is separate from the one
		// returned by getByteBufferPool.
		return new ByteBufferPool(this);
	}

	/**
	 * Return {@code SecuritySettings}
	 * 
	 * @return SecuritySettings
	 */
	public SecuritySettings getSecuritySettings() {
		if (m_securitySettings == null) {
			synchronized (this) {
				if (m_securitySettings == null) {
					m_securitySettings = new SecuritySettings(this);
				}
			}
		}
		return m_securitySettings;
	}

	/**
	 * Return {@code SocketFactory}
	 * 
	 * @return SocketFactory
	 */
	public SocketFactory getSocketFactory() {
		if (m_socketFactory == null) {
			synchronized (this) {
				if (m_socketFactory == null) {
					// The factory receives this configuration and is built once, under the same
					// lazy pattern as the other services.
					m_socketFactory = SocketFactory.newInstance(this);
				}
			}
		}
		return m_socketFactory;
	}

}
