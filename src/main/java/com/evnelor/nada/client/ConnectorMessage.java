package com.evnelor.nada.client;

import java.util.Date;

/**
 * Represents a message sent between an NADA client and the NADA Router
 * (or other recipient). 
 */
public class ConnectorMessage {
	/**
	 * Indicates a message that requests the current status (if any) of
	 * one or more parameters, or groups of parameters.
	 */
	public static final int MESSAGE_TYPE_PARAMETER_DESCRIBE = 17;

	/**
	 * Indicates a message that updates the value of a parameter.
	 */
	public static final int MESSAGE_TYPE_PARAMETER_UPDATE = 13;
	
	/**
	 * Indicates a message that removes one or more parameters.
	 */
	public static final int MESSAGE_TYPE_PARAMETER_REMOVE = 14;
	
	/**
	 * Indicates a message that informs a recipient that the
	 * sender's connection is about to terminate.
	 */
	public static final int MESSAGE_TYPE_GOODBYE = 3;
	
	
	
	/**
	 * One of the various types defined by the message type constants.
	 */
	private int messageType;

	/**
	 * A snapshot of the incoming parameter description or update.  
	 */
	private RemoteParameterSnapshot snapshot;
	
	/**
	 * When the message was sent.
	 */
	private Date sentTimestamp;
	
	/**
	 * When the message was received.
	 */
	private Date receivedTimestamp;
	
	/**
	 * The reserved part of the message.
	 */
	private String reserved;
	
	/**
	 * Package-private, so instances are created inside this package, as fromMessage does.
	 */
	ConnectorMessage(int pMsgType, RemoteParameterSnapshot pSnapshot, Date pSentTimestamp, Date pReceivedTimestamp, String pReserved) {		
		messageType = pMsgType;
		snapshot = pSnapshot;
		sentTimestamp = pSentTimestamp;
		receivedTimestamp = pReceivedTimestamp;
		reserved = pReserved;
	}
	
	
	/**
	 * Returns the reserved string of this message.
	 *
	 * @return The reserved string.
	 */
	public String getReserved() {
		return reserved;
	}

	/**
	 * Returns the message type of this message.
	 *
	 * @return A message type constant.
	 */
	public int getMessageType() {
		return messageType;
	}
	
	
	/**
	 * Returns the parameter description or update of this message.
	 *
	 * @return A RemoteParameterSnapshot object.
	 */	
	public RemoteParameterSnapshot getParameterSnapshot() {
		return snapshot;
	}
	
	/**
	 * Returns the time when this message was sent by its source.
	 *
	 * @return The sent timestamp, or null if not applicable.
	 */
	public Date getSentTimestamp() {
		return sentTimestamp;
	}

	/**
	 * Returns the time when this message was received.
	 *
	 * @return The received timestamp, or null if not applicable.
	 */
	public Date getReceivedTimestamp() {
		return receivedTimestamp;
	}


	/**
	 * Returns an array of connector messages given a generic message.
	 *
	 * @param msg The generic message.
	 * @return An array of connector messages.
	 */
	static ConnectorMessage[] fromMessage(Message msg) throws MessageException {
		// Builds one ConnectorMessage per body statement. All of them share the type, timestamps
		// and reserved text of msg. A message with no statements, including any type whose
		// statements are not parsed, yields exactly one entry with a null snapshot, so the array
		// is never empty.
		RemoteParameterSnapshot snapshot = null;
		MessageStatement[] statements = msg.getBodyStatements();
		ConnectorMessage[] connectorMessages;

		if (statements.length > 0) {
			connectorMessages = new ConnectorMessage[statements.length];

			for (int i=0; i < statements.length; i++) {
				String type = statements[i].getParameterType();
				// The snapshot is readable whenever a type is present. It is writeable only for
				// the uppercase types N, S and B.
				snapshot = new RemoteParameterSnapshot(
					type,
					statements[i].getParameterName(),
					statements[i].getParameterValue(),
					statements[i].getParameterDescription(),
					type != null,
					(type != null) && (type.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_BIT) || type.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_NUMBER) || type.equals(RemoteParameterSnapshot.PARAMETER_TYPE_W_STRING)));

				// The type is passed through unchanged, so the constants above equal Message's
				// values: 17 = 11 + 6 for describe, 13 and 14 for update and remove, 3 = 1 + 2 for
				// goodbye.
				connectorMessages[i] = new ConnectorMessage(msg.getType(),
															snapshot,
															msg.getSentTimestamp(),
															msg.getReceivedTimestamp(),
															msg.getReserved());
			}
		}
		else {
			connectorMessages = new ConnectorMessage[1];
			connectorMessages[0] = new ConnectorMessage(msg.getType(),
														null,
														msg.getSentTimestamp(),
														msg.getReceivedTimestamp(),
														msg.getReserved());
		}
		

		return connectorMessages;
	}
}
