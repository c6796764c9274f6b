package app.text;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrovan.ipworks3ds.sdk.ClientEventListener;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.List;
import java.util.TooManyListenersException;
import java.util.UUID;

/**
 * Wraps the SslClient2 engine, keeps a signed session id in the shared preferences and
 * forwards the engine's events to the client listener.
 */
public class  ThreeDsClient  implements  ResultListener  {
	public static final String CONFIG_KEY_PREFIX = StringDecoder.formatTriplet(0, 29, 69);
	public static final String PREFS_FILE = StringDecoder.formatTriplet(29, 23, 120);
	public static final String SESSION_ID_KEY = StringDecoder.formatTriplet(52, 19, 44);
	public static final String SDK_VERSION_KEY = StringDecoder.formatTriplet(71, 21, 46);
	public static final String APP_VERSION_KEY = StringDecoder.formatTriplet(92, 21, 17);
	public static final String TOKEN_KEY = StringDecoder.formatTriplet(113, 21, 54);

	public SslClient2 engine;
	public NameResolver parser;
	public AppConfig config;
	
	public List<CloneableEntry2> pendingItems;
	public Context context;
	public final ClientEventListener listener;
	public String sessionId;
	public int logLevel;

	
	public ThreeDsClient(Context context, ClientEventListener listener, AppConfig config) {
		this.context = context;
		this.listener = listener;
		this.config = config;
		this.parser = new NameResolver(config);

		// The engine must exist before the version read and before signRequest, since both call
		// into it.
		initEngine(context, config.runtimeLicense);
		
		String sessId;
		String appVersionPrevious;
		
		String appVersionCurrent;
		
		try {
			appVersionCurrent = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Without a version name, the empty string is compared and signed instead.
			appVersionCurrent = "";
		}
		
		//Ensures sdkVersionCurrent can be accessed without crashing.
		ensureEngine();
		String sdkVersionCurrent = engine.getVersion();
		
		// Get shared preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		sessId = readPref(prefs, SESSION_ID_KEY);
		appVersionPrevious = prefs.getString(APP_VERSION_KEY, null);
		String sdkVersionPrevious = prefs.getString(SDK_VERSION_KEY, null);
		String signedPrevious = prefs.getString(TOKEN_KEY, null);
		
		// If app or SDK version changed or this is the first run, generate a new session ID
		if (appVersionPrevious == null || sdkVersionPrevious == null || !appVersionCurrent.equals(appVersionPrevious) || !sdkVersionCurrent.equals(sdkVersionPrevious)) {
			// New ids are lower-case UUID strings.
			sessId = UUID.randomUUID().toString().toLowerCase();
			// The signature covers the id, the app version and the SDK version, concatenated in
			// that order.
			String sign = signRequest(sessId, appVersionCurrent, sdkVersionCurrent);
			
			// Each value is committed by its own editor, so an interruption can leave the four
			// entries partly written.
			prefs.edit().putString(SESSION_ID_KEY, sessId).commit();
			prefs.edit().putString(APP_VERSION_KEY, appVersionCurrent).commit();
			prefs.edit().putString(SDK_VERSION_KEY, sdkVersionCurrent).commit();
			prefs.edit().putString(TOKEN_KEY, sign).commit();
		} else {
			// Otherwise, verify the stored signature of the previous session values.
			if (sessId == null || signedPrevious == null || !signRequest(sessId, appVersionPrevious, sdkVersionPrevious).equals(signedPrevious)) {
				// All four entries are removed before throwing, so the next construction takes the
				// first-run path and creates a new session.
				prefs.edit().remove(SESSION_ID_KEY).commit();
				prefs.edit().remove(APP_VERSION_KEY).commit();
				prefs.edit().remove(SDK_VERSION_KEY).commit();
				prefs.edit().remove(TOKEN_KEY).commit();
				
				throw new SDKRuntimeException(StringDecoder.formatTriplet(339, 25, 14));
			}
		}
		
		sessionId = sessId;
	}
	
	public static String readPref(SharedPreferences prefs, String key) {
		return prefs.getString(key, null);
	}
	
	public void ensureEngine() {
		// If closed inherently, or prematurely, reinitialize engine
		if (engine == null) {
			initEngine(context, config.runtimeLicense);
		}
	}
	/*
	 * Can be used to clean up ssl client
	 */
	public void close() {
		if (engine != null) {
			try {
				// The command result is discarded. The reference is cleared even when the command
				// fails, so ensureEngine builds a new engine on next use.
				engine.handleCommand(StringDecoder.formatTriplet(134, 18, 36));
			} catch (LookupException ex) {
				// Ignored; the engine is released anyway
			}
			engine = null;
		}
	}
	
	/**
	 * Sets the protocol on the engine and, for a non-empty name, replaces the engine's
	 * entries with the ones resolved for it.
	 */
	public void configure(String protocolName) throws LookupException {
		ensureEngine();
		engine.setProtocol(protocolName);
		// A null or empty name only sets the protocol and leaves the existing entries and key
		// manager as they are.
		if (protocolName != null && protocolName.length() > 0) {
			List<AddressEntry> items;
			try {
				// Entries are cleared before resolving, so a failed lookup leaves the list empty
				// or partly filled.
				engine.getInputStream().clear();
				items = parser.resolveNames(protocolName);
				for (AddressEntry item : items) {
					engine.getInputStream().add(item);
				}
			} catch (LookupException ex) {
				throw new WrappedSdkException(StringDecoder.formatTriplet(218, 24, 122) + protocolName, ex);
			}
			try {
				engine.setKeyManager(parser.resolveName(protocolName));
			} catch (LookupException ex) {
				throw new WrappedSdkException(StringDecoder.formatTriplet(242, 33, 89) + protocolName, ex);
			}
		}
	}

	/**
	 * Returns the first non-empty of the primary, secondary and tertiary ids.
	 */
	public String getPrimaryId() {
		ensureEngine();
		String id;
		// Each empty id falls through to the next one. The tertiary id is returned even when it is
		// empty.
		id = engine.engine.primaryId.value();
		if (id.length() > 0)
			return id;
		id = engine.engine.secondaryId.value();
		if (id.length() > 0)
			return id;
		return engine.engine.tertiaryId.value();
	}

	/**
	 * Returns the first non-empty of the alternative ids.
	 */
	public String getSecondaryId() {
		ensureEngine();
		String id;
		id = engine.engine.altPrimary.value();
		if (id.length() > 0)
			return id;
		id = engine.engine.altSecondary.value();
		if (id.length() > 0)
			return id;
		return engine.engine.altTertiary.value();
	}

	/**
	 * 
	 * @return the max seconds a request should take
	 */
	public int getTimeoutSeconds() {
		try {
			// With no engine or a non-numeric answer, this falls back to 300 seconds.
			return Integer.parseInt(engine.handleCommand(StringDecoder.formatTriplet(196, 22, 59)));
		} catch (Exception ex) {
			return 300;  //default seconds to timeout if this unavailable for some reason
		}
	}

	/**
	 * The SDK version reported by the engine, or an empty string without engine.
	 */
	public String getSdkVersion() {
		// Unlike the id getters above, these do not recreate a closed engine. They return an empty
		// string instead.
		if (engine == null) {
			return "";
		}
		return engine.engine.sdkVersionField.value();
	}

	/**
	 * The authentication key reported by the engine, or an empty string without engine.
	 */
	public String getAuthKey() {
		if (engine == null) {
			return "";
		}
		return engine.engine.authField.value();
	}

	/**
	 * The account id reported by the engine, or an empty string without engine.
	 */
	public String getAccountId() {
		if (engine == null) {
			return "";
		}
		return engine.engine.accountField.value();
	}

	/**
	 * The merchant id reported by the engine, or an empty string without engine.
	 */
	public String getMerchantId() {
		if (engine == null) {
			return "";
		}
		return engine.engine.merchantField.value();
	}

	public String getEnvironmentName() {
		if (engine == null) {
			return "";
		}
		return engine.engine.environmentName();
	}
	
	public void setEnabled(boolean enabled) throws LookupException {
		if (engine != null) {
			// Without an engine the call is ignored.
			engine.setClientMode(enabled);
		}
	}

	public String getValue(String name) throws LookupException  {
		if (engine == null) {
			return "";
		}
		String value;
		value = engine.handleCommand(name);
		return value;
	}
	
	/**
	 * Log a message if its level does not exceed the configured log level.
	 * @param logType      the log level of the message.
	 * @param logLevel			the message.
	 * @param message				the message details.
	 */
	public void log(int logType,
	                String logLevel,
	                String message) {
		// A message passes when its type is at most logLevel, which initEngine reads from the
		// engine.
		if (listener != null && this.logLevel >= logType)
		{
			try
			{
				listener.fireLog(logType, logLevel, message);
			}
			catch (Exception ex)
			{
				// Ignore any exceptions; just stop logging
			}
		}
	}

	
	// Event Implementations.  a one-to-one reflection of events from the SDK
	// --------------------------------------------------------------------
	/**
	 * Called when data is incoming into the underlying SDK engine
	 *
	 * @param ev the event object
	 */
	@Override
	public void onResult(DataPacketIn ev) {
		if (listener != null) {
			listener.fireDataPacketIn(ev.data);
		}
	}

	/**
	 * Called when data is outgoing from the underlying SDK engine
	 *
	 * @param ev the event object
	 */
	@Override
	public void onRecord(DataEvent2 ev) {
		if (listener != null) {
			listener.fireDataPacketOut(ev.data);
		}
	}

	/**
	 * Forwards the engine's code and message to the listener as a log entry.
	 *
	 * @param ev the event object
	 */
	@Override
	public void onBlock(ResultEvent ev) {
		if (listener != null) {
			String message = StringDecoder.formatTriplet(423, 15, 123) + ev.code + "] " + ev.message;
			// This is always sent at level 1, without checking logLevel.
			listener.fireLog(1,message,LoggerHolder.TAG_TRACE);
		}
	}

	/**
	 * Forwards a log event of the engine to the listener.
	 *
	 * @param ev the event object
	 */
	@Override
	public void onSegment(StatusEvent2 ev) {
		if (listener != null) {
			listener.fireLog(ev.code, ev.message, ev.detail);
		}
	}
	
	/**
	 * Reflects the SSLServerAuthentication event of the engine; the listener's
	 * decision is written back to the event.
	 *
	 * @param ev the event object
	 */
	@Override
	public void onData(DataEvent ev) {
		if (listener != null) {
			boolean[] ve = new boolean[1];
			// The one-element array lets the listener change the flag, and its value is copied
			// back to the event.
			ve[0] = ev.flag;
			listener.fireSSLServerAuthentication(ev.bytes, ev.primaryText, ev.secondaryText, ev.tagText , ve);
			ev.flag = ve[0];
		}
	}


	/**
	 * Reflects the SSLStatus event of the engine
	 *
	 * @param ev the event object
	 */
	@Override
	public void onChunk(ChunkEvent ev) {
		if (listener != null) {
			listener.fireSSLStatus(ev.tag);
		}
	}
	
	// --------------------------------------------------------------------
	
	/**
	 * Passes the configured client settings to the engine, filtered by their prefix.
	 *
	 * @param includeConfiguration true to pass the settings with the prefix, false to pass the others
	 * @throws InvalidInputException wrapping LookupException when unrecognized
	 */
	public final void applyFilters(boolean includeConfiguration) {
		List<String> items;
		// With no configured names, nothing is applied.
		if ((items = config.clientConfigNames) == null) {
			return;
		}
		for (String item : items) {
			// The prefix test splits the names into two disjoint groups, so each name is applied
			// in exactly one of the two calls from initEngine.
			if (includeConfiguration == item.startsWith(StringDecoder.formatTriplet(275, 4, 51))) {
			    try {
			    	// This uses engine directly. initEngine calls this method only after creating
			    	// the engine.
			    	engine.handleCommand(item);
			    } catch (LookupException e) {
			    	throw new InvalidInputException(StringDecoder.formatTriplet(279, 33, 43) + item, e);
			    }
			}
		}
	}
	
	
	/**
	 * Creates and configures the underlying SslClient2 engine.
	 *
	 * @param context              the android Context instance to use
	 * @param runtimeLicense the runtime license for the engine
	 */
	public final void initEngine(Context context, String runtimeLicense) {
		engine = new SslClient2(context, runtimeLicense);
		// Prefixed settings are applied before the listener is attached and the base command runs.
		// The remaining settings are applied after.
		applyFilters(true);
		try {
			// A second registration is ignored.
			engine.setListener(this);
		} catch (TooManyListenersException e) {
			// do nothing
		}
		try {
			engine.handleCommand(StringDecoder.formatTriplet(312, 19, 107) + CONFIG_KEY_PREFIX);
		} catch (LookupException e) {
			throw new WrappedSdkException(e);
		}
		applyFilters(false);
		try {
			// A non-numeric answer keeps the previous logLevel. For a new instance that is 0, so
			// only messages of type 0 or lower are passed.
			logLevel = Integer.parseInt(engine.handleCommand(StringDecoder.formatTriplet(331, 8, 83)));
		} catch (LookupException e) {
			throw new WrappedSdkException(e);
		} catch (NumberFormatException ex) {
			// keep the current log level if the value is not a number
		}
	}
	
	
	/**
	 * Retrieve signature from SDK for the session values.
	 * @param sessionId ID of the session
	 * @param previousAppVersion app version
	 * @param sdkVersion version of SDK
	 * @return Returns the signature of the provided parameters computed by the engine.
	 */
	public final String signRequest(String sessionId, String previousAppVersion, String sdkVersion) {
		String signRequest = StringDecoder.formatTriplet(364, 20, 33) + sessionId + previousAppVersion + sdkVersion;
		String s;
		try {
			// Any lookup failure becomes an SDKRuntimeException, so the constructor fails instead
			// of storing an unsigned session.
			s = engine.handleCommand(signRequest);
		} catch (LookupException e) {
			throw new SDKRuntimeException(StringDecoder.formatTriplet(384, 39, 127));
		}
		return s;
	}


}
