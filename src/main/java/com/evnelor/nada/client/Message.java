package com.evnelor.nada.client;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Serialized text has the form "type:reserved:sent:bodyTime:body", e.g. "13:N:1000:2000:Nx=1". The
 * body is everything after the fourth separator, so it may contain ':' itself.
 */
final class Message {
	private static final int MSG_BASE = 1;
	private static final int MSG_SESSION_BASE = MSG_BASE;
	
	/**
	 * Indicates a generic message that does not fit any other category.
	 */
	static final int MESSAGE_TYPE_SESSION_GENERIC = MSG_SESSION_BASE + 0;

	static final int MESSAGE_TYPE_SESSION_SECURITY_CHANGE = MSG_SESSION_BASE + 1;

	/**
	 * Indicates a message that informs a recipient that the
	 * sender's connection is about to terminate.
	 */
	static final int MESSAGE_TYPE_SESSION_GOODBYE = MSG_SESSION_BASE + 2;
	
	/**
	 * Message types to be used at the user's discretion.
	 */
	static final int MESSAGE_TYPE_SESSION_USER_1 = MSG_SESSION_BASE + 6;
	static final int MESSAGE_TYPE_SESSION_USER_2 = MSG_SESSION_BASE + 7;
	static final int MESSAGE_TYPE_SESSION_USER_3 = MSG_SESSION_BASE + 8;
	static final int MESSAGE_TYPE_SESSION_USER_4 = MSG_SESSION_BASE + 9;
	
	private static final int MSG_ROUTER_BASE = 11;
	static final int MESSAGE_TYPE_ROUTER_GENERIC = MSG_ROUTER_BASE + 0;
	static final int MESSAGE_TYPE_ROUTER_VERIFY_SESSION = MSG_ROUTER_BASE + 1;
	static final int MESSAGE_TYPE_ROUTER_PARAMETER_UPDATE = MSG_ROUTER_BASE + 2;
	static final int MESSAGE_TYPE_ROUTER_PARAMETER_REMOVE = MSG_ROUTER_BASE + 3;
	static final int MESSAGE_TYPE_ROUTER_PARAMETER_LISTEN = MSG_ROUTER_BASE + 4; 
	static final int MESSAGE_TYPE_ROUTER_PARAMETER_UNLISTEN = MSG_ROUTER_BASE + 5; 
	static final int MESSAGE_TYPE_ROUTER_PARAMETER_DESCRIBE = MSG_ROUTER_BASE + 6;
	static final int MESSAGE_TYPE_ROUTER_PARAMETER_ADD = MSG_ROUTER_BASE + 7;
	
	static final int MESSAGE_TYPE_ROUTER_OK = MSG_ROUTER_BASE + 10;
	static final int MESSAGE_TYPE_ROUTER_ERROR = MSG_ROUTER_BASE + 11;
	
	/**
	 * This string is used to encode/decode messages in serialized format.
	 */
	static final String SERIALIZED_MESSAGE_PART_DELIMETER = ":";

	/**
	 * Reserved flag marking an update to a newly created parameter.
	 */
	static final String MESSAGE_RESERVED_FLAG_NEW_PARAMETER = "N";
		
	/**
	 * One of the various types defined by the message type constants.
	 */
	private int type;

	/**
	 * An optional reserved string carried with the message.
	 */
	private String reserved;
	
	/**
	 * When the message was actually created.
	 */
	private Date compositionTimestamp;

	/**
	 * When the message was sent.
	 */
	private Date sentTimestamp;

	/**
	 * When the body of the message was encoded (on the sender's side).
	 */
	private Date bodyTimestamp;

	/**
	 * When the message was received.
	 */
	private Date receivedTimestamp;	

	/**
	 * The body of the message as a formatted string.
	 */
	private String body;
	
	
	/**
	 * compositionTimestamp is set only here. Messages parsed from text keep it null.
	 */
	void initializeFields(int msgType, Date bodyTime, String reservedText, String msgBody) {
		type = msgType;
		bodyTimestamp = bodyTime;
		body = msgBody;
		reserved = reservedText;
			
		compositionTimestamp = new Date();
	}

	Message(int msgType, Date bodyTime, String reservedText, String msgBody) {
		initializeFields(msgType, bodyTime, reservedText, msgBody);
	}
		
	Message(int msgType, Date bodyTime, String msgBody) {
		// The reserved text defaults to the empty string.
		this(msgType, bodyTime, "", msgBody);
	}

	Message(int msgType, Date bodyTime, String reservedText, MessageStatement[] bodyStatements) {
		String msgBody = "";

		// A single statement is written bare. Several are each followed by ';', e.g. "Na=1;Sb=x;".
		// An empty array gives an empty body.
		if (bodyStatements.length == 1)
			msgBody = bodyStatements[0].toString();
		else
			for (int i=0; i < bodyStatements.length; i++)
				msgBody += bodyStatements[i].toString() + MessageStatement.STATEMENT_LIST_DELIMETER;

		
		initializeFields(msgType, bodyTime, reservedText, msgBody);
	}
	
	Message(int msgType, Date bodyTime, MessageStatement[] bodyStatements) {
		this(msgType, bodyTime, "", bodyStatements);
	}
	
	Message(int msgType, Date bodyTime, String reservedText, MessageStatement bodyStatement)
		throws MessageException
	{
		initializeFields(msgType, bodyTime, reservedText, bodyStatement.toString());
	}
	
	Message(int msgType, Date bodyTime, MessageStatement bodyStatement)
		throws MessageException
	{
		this(msgType, bodyTime, "", bodyStatement);
	}
	
	Message(String text) throws MessageException {
		this(text, new Date());		
	}
	
	Message(String text, Date receivedAt) throws MessageException {
		// See if there's a type prefix and extract it if so.
		int firstSep = text.indexOf(SERIALIZED_MESSAGE_PART_DELIMETER, 1);
		
		// Searching from index 1 means a leading ':' is not taken as the separator, so the type
		// has at least one character. A non-numeric type throws NumberFormatException here.
		if (firstSep > 0) {
			type = Integer.parseInt(text.substring(0, firstSep));
			
		}
		else {
			throw new MessageException("Badly formed message (" + text + ") (B)");
		}
		
		int secondSep = text.indexOf(SERIALIZED_MESSAGE_PART_DELIMETER, firstSep + 1);

		// Extract the reserved part and the pair of timestamps.
		int thirdSep;
		
		if (secondSep > firstSep) {
			reserved = text.substring(firstSep + 1, secondSep);
			
			firstSep = text.indexOf(SERIALIZED_MESSAGE_PART_DELIMETER, secondSep + 1);
			// With fewer than four separators, indexOf returns -1 and the substrings below throw.
			thirdSep = text.indexOf(SERIALIZED_MESSAGE_PART_DELIMETER, firstSep + 1);
			
			try {
				sentTimestamp = new Date(Long.parseLong(text.substring(secondSep + 1, firstSep)));
			}
			catch (NumberFormatException nfe) { sentTimestamp = null; }

			try {
				bodyTimestamp = new Date(Long.parseLong(text.substring(firstSep + 1, thirdSep)));
			}
			catch (NumberFormatException nfe) { bodyTimestamp = receivedAt; }

			body = text.substring(thirdSep + 1);
			
			if (sentTimestamp == null) sentTimestamp = bodyTimestamp;
			receivedTimestamp = receivedAt;
		}
		else {
			throw new MessageException("Badly formed message (" + text + ") (A)");
		}
	}

	/**
	 * Writes the sent time into the body-time slot and leaves the reserved and sent fields empty.
	 * "13:::1000:b" parses back with sent = body time = 1000 and reserved "". sentTimestamp must
	 * already be set.
	 */
	public synchronized String toString() {
		return new String(
				String.valueOf(type)
				+ SERIALIZED_MESSAGE_PART_DELIMETER
				+ SERIALIZED_MESSAGE_PART_DELIMETER
				+ SERIALIZED_MESSAGE_PART_DELIMETER
				+ String.valueOf(sentTimestamp.getTime())
				+ SERIALIZED_MESSAGE_PART_DELIMETER
				+ body
			);			
		
	}

	int getType() {
		return type;
	}
	
	String getBody() {
		return body;
	}

	/**
	 * Returns all the statements that comprise this message body.
	 * It should only be called for messages that manipulate parameters.
	 * 
	 */
	MessageStatement[] getBodyStatements()
		throws MessageException
	{
		// Only types 13..17 (update, remove, listen, unlisten, describe) are split into
		// statements. Every other type returns an empty array.
		if (type >= Message.MESSAGE_TYPE_ROUTER_PARAMETER_UPDATE && type <= Message.MESSAGE_TYPE_ROUTER_PARAMETER_DESCRIBE) {
		
			StringTokenizer st = new StringTokenizer(body, MessageStatement.STATEMENT_LIST_DELIMETER);
			int i = 0;
			int c = st.countTokens();
			
			// An empty body still gets one slot, parsed from the whole body. That parse fails and
			// surfaces as MessageException.
			if (c == 0) c = 1;
	
			MessageStatement[] ret = new MessageStatement[c];
	
			try {
				if (st.countTokens() > 0) {
					while (st.hasMoreTokens()) {
						ret[i] = new MessageStatement(st.nextToken());
						i++;
					}
				}
				else {
					ret[0] = new MessageStatement(body);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				
				// i is the zero-based index of the statement that failed.
				throw new MessageException("Error in statement " + i + ": " + e.getLocalizedMessage());
			}
	
			return ret;
		}
		else return new MessageStatement[0];
	}

	Date getBodyTimestamp() {
		return bodyTimestamp;
	}
	
	Date getCompositionTimestamp() {
		return compositionTimestamp;
	}
	
	synchronized Date getSentTimestamp() {
		return sentTimestamp;
	}

	synchronized Date getReceivedTimestamp() {
		return receivedTimestamp;
	}

	/**
	 * Only the first call sets the time. Later calls keep it.
	 */
	synchronized void markAsSent() {
		if (sentTimestamp == null) sentTimestamp = new Date();
	}

	synchronized void markAsReceived() {
		if (receivedTimestamp == null) receivedTimestamp = new Date();
	}

	synchronized boolean hasBeenSent() {
		return (sentTimestamp != null);
	}
	
	String getReserved() {
		return reserved;
	}
	
	
}
