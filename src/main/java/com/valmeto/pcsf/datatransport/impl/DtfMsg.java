/*
 * Defines the data transport message identifiers, each pairing a code with a key, and turns them
 * into text or InfaMessage objects. Text is looked up by code in a resource bundle that is loaded
 * once per locale and cached in a concurrent map. When arguments are given, the pattern is run
 * through MessageFormat; otherwise it is returned raw. If the bundle lacks the code, the key
 * stands in for the text, followed by the arguments.
 */
package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.messages.InfaMessage;
import com.valmeto.messages.InfaMessageEnum;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public enum DtfMsg implements InfaMessageEnum {
	
	ERROR_IN_BEEP_msg("DTF_0001", "ERROR_IN_BEEP_msg"),
	UNABLE_TO_OPEN_SELECTOR("DTF_0002", "UNABLE_TO_OPEN_SELECTOR"),
	CANNOT_CREATE_SESSION_DURING_SHUTDOWN("DTF_0003", "CANNOT_CREATE_SESSION_DURING_SHUTDOWN"),
	UNABLE_TO_RESOLVE_HOST_hostname("DTF_0004", "UNABLE_TO_RESOLVE_HOST_hostname"),
	ERROR_INITIATING_CONNECTION_msg("DTF_0005", "ERROR_INITIATING_CONNECTION_msg"),
	UNABLE_TO_ESTABLISH_CONNECTION_WITHIN_TIMEOUT("DTF_0006", "UNABLE_TO_ESTABLISH_CONNECTION_WITHIN_TIMEOUT"),
	CONNECTION_ATTEMPT_INTERRUPTED_msg("DTF_0007", "CONNECTION_ATTEMPT_INTERRUPTED_msg"),
	CANNOT_REGISTER_LISTENER_WHILE_SHUTTING_DOWN("DTF_0008", "CANNOT_REGISTER_LISTENER_WHILE_SHUTTING_DOWN"),
	ALREADY_LISTENING_ON_PORT_port("DTF_0009", "ALREADY_LISTENING_ON_PORT_port"),
	ERROR_LISTENING_ON_PORT_port_msg("DTF_0010", "ERROR_LISTENING_ON_PORT_port_msg"),
	NOT_LISTENING_ON_PORT_port("DTF_0011", "NOT_LISTENING_ON_PORT_port"),
	ERROR_CLOSING_LISTEN_SOCKET_msg("DTF_0012", "ERROR_CLOSING_LISTEN_SOCKET_msg"),
	ERROR_CLOSING_SELECTOR_msg("DTF_0013", "ERROR_CLOSING_SELECTOR_msg"),
	CANNOT_CREATE_CHANNEL_BEFORE_DEFAULT("DTF_0014", "CANNOT_CREATE_CHANNEL_BEFORE_DEFAULT"),
	ERROR_IN_SERIALIZATION_msg("DTF_0015", "ERROR_IN_SERIALIZATION_msg"),
	RECEIVE_INTERRUPTED_SESSION_CLOSED("DTF_0016", "RECEIVE_INTERRUPTED_SESSION_CLOSED"),
	ERROR_IN_DESERIALIZATION_msg("DTF_0017", "ERROR_IN_DESERIALIZATION_msg"),
	service_REQUIRES_AUTHENTICATED_CONNECTION("DTF_0018", "service_REQUIRES_AUTHENTICATED_CONNECTION"),
	service_REQUIRES_ANONYMOUS_CONNECTION("DTF_0019", "service_REQUIRES_ANONYMOUS_CONNECTION"),
	service_FAILED_TO_AUTHENTICATE("DTF_0020", "service_FAILED_TO_AUTHENTICATE"),
	peer_DID_NOT_REPLY_TO_CONNECTION_INIT_MESSAGE("DTF_0021", "peer_DID_NOT_REPLY_TO_CONNECTION_INIT_MESSAGE"),
	UNABLE_TO_ESTABLISH_CONNECTION("DTF_0022", "UNABLE_TO_ESTABLISH_CONNECTION"),
	UNABLE_TO_ESTABLISH_SESSION("DTF_0024", "UNABLE_TO_ESTABLISH_SESSION"),
	TERMINATE_CONDITION_DETECTED("DTF_0025", "TERMINATE_CONDITION_DETECTED"),
	BAD_STRING_LENGTH_strlen("DTF_0026", "BAD_STRING_LENGTH_strlen"),
	PREMATURE_EOF("DTF_0027", "PREMATURE_EOF"),
	
	service_FAILED_TO_AUTHENTICATE_credential("DTF_0029", "service_FAILED_TO_AUTHENTICATE_credential"),
	OPERATION_TIMEDOUT("DTF_0030", "OPERATION_TIMEDOUT"),
	AUTHENTICATION_PROVIDER_CONNECT_FAILED("DTF_0031", "AUTHENTICATION_PROVIDER_CONNECT_FAILED"),
	peer_DOES_NOT_SUPPORT_SECURE_COMMUNICATION("DTF_0032", "peer_DOES_NOT_SUPPORT_SECURE_COMMUNICATION"),
	ERROR_IN_DESERIALIZATION_VER_MISMATCH("DTF_0033", "ERROR_IN_DESERIALIZATION_VER_MISMATCH"),
	NO_IPV4_ADDRESS_FOUND("DTF_0034", "NO_IPV4_ADDRESS_FOUND"),
	
	ERROR_CLOSING_DT_SESSION_msg("DTF_0035", "ERROR_CLOSING_DT_SESSION_msg"),
	TIMED_OUT_SEND_REQUEST_msg("DTF_0036", "TIMED_OUT_SEND_REQUEST_msg"),
	TIMED_OUT_RECV_REPLY_START_msg("DTF_0037", "TIMED_OUT_RECV_REPLY_START_msg"),
	TIMED_OUT_RECV_REPLY_COMPLETE_msg("DTF_0038", "TIMED_OUT_RECV_REPLY_COMPLETE_msg"),
	TIMED_OUT_CREATE_CHANNEL_msg("DTF_0039", "TIMED_OUT_CREATE_CHANNEL_msg"),
	TIMED_OUT_CREATE_SESSION_msg("DTF_0040", "TIMED_OUT_CREATE_SESSION_msg"),
	ERROR_IN_ASYNC_REPLY_RECV_msg("DTF_0041", "ERROR_IN_ASYNC_REPLY_RECV_msg")
	

    ;
	/**
	 * The code is the resource bundle key used for lookup; the key is only the fallback text when
	 * lookup fails.
	 */
	private final String msgCode;
	private final String msgKey;

	// Resource bundle variables
	private static final String resourceBaseName = "com.valmeto.pcsf.datatransport.impl.DataTransportMessages";
	/**
	 * Caches one bundle per locale for the life of the class; entries are never removed.
	 */
	private static ConcurrentHashMap<Locale, ResourceBundle> bundleMap = new ConcurrentHashMap<Locale, ResourceBundle>();

	public static ResourceBundle getResourceBundle() {
		return getResourceBundle(Locale.getDefault());
	}

	private static ResourceBundle getResourceBundle(Locale locale) {
		ResourceBundle bundle = bundleMap.get(locale);

		// Check and put are separate steps, so two threads missing at once both load the bundle,
		// and the later put replaces the earlier entry.
		if (bundle == null) {
			// Loaded through this enum's class loader; getBundle throws MissingResourceException
			// when no bundle is found, and getText's catch turns that into the key fallback.
			bundle = ResourceBundle.getBundle(resourceBaseName, locale, DtfMsg.class.getClassLoader());
			bundleMap.put(locale, bundle);
		}
		return bundle;
	}

	private DtfMsg(String msgCode, String msgKey) {
		this.msgCode = msgCode;
		this.msgKey = msgKey;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public InfaMessage getInfaMessage() {
		return getInfaMessage(this);
	}

	public InfaMessage getInfaMessage(Object... args) {
		return getInfaMessage(this, args);
	}

	public String getText(Locale locale, Object... args) {
		return getText(this, locale, args);
	}
	
	public static InfaMessage getInfaMessage(DtfMsg msgId) {
		// Casting null to Object[] passes it as the array itself rather than wrapping it as a
		// single null argument.
		return new InfaMessage(msgId, (Object[])null);
	}

	public static InfaMessage getInfaMessage(DtfMsg msgId, Object... args) {
		return new InfaMessage(msgId, args);
	}

	public static String getText(DtfMsg msgId) {
		// The null array takes getText's unformatted path, so the stored pattern comes back as is.
		return getText(msgId, Locale.getDefault(), (Object[])null);
	}
	
	public static String getText(DtfMsg msgId, Object... args) {
		return getText(msgId, Locale.getDefault(), args);
	}

	public static String getText(DtfMsg msgId, Locale locale, Object... args) {

		try {
			// Get the message from the resource bundle
			String unformattedMsg = getResourceBundle(locale).getString(
					msgId.getMsgCode());
			// If no arguments then return
			if (args == null) {
				// The pattern is returned without MessageFormat, so placeholders such as {0} and
				// quote characters are left untouched.
				return unformattedMsg;
			} else {
				// If arguments are specified then format the message and return
				MessageFormat formatter = new MessageFormat(unformattedMsg,
						locale);

				// An empty argument array, as the instance getText passes when called with no
				// arguments, still goes through MessageFormat, so quoting in the pattern is
				// applied.
				return formatter.format(args);
			}

		}
		// if the resource bundle does not have the requested message,
		// return the message key, followed by the arguments if any
		catch (MissingResourceException e) {
			if (args == null) {
				return msgId.getMsgKey();
			} else {
				// Example: ALREADY_LISTENING_ON_PORT_port with args {8080} and no bundle entry
				// yields "ALREADY_LISTENING_ON_PORT_port [8080]".
				return msgId.getMsgKey() + " " + Arrays.deepToString(args);
			}
		}

	}

	
	/////////////////////////////////////////////
	// Common methods for all enum implementations 
	/////////////////////////////////////////////	


	public static boolean isAvailable(DtfMsg msgId) {

		// Checks only the default locale's bundle; a missing bundle and a missing entry both
		// return false.
		try {
			// check if the message exists inside ResourceBundle
			String msg = getResourceBundle().getString(msgId.getMsgCode());
			
			// if we reach here, then message is available in resource bundle
			return msg != null;


		} catch (MissingResourceException e) {
			// the message is missing from the ResourceBundle
			return false;
		}
	}


}
