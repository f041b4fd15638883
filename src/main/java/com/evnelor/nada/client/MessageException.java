/*
 * Checked exception raised when message or statement text cannot be built or parsed.
 */
package com.evnelor.nada.client;

class MessageException extends Exception {
	public MessageException() { super(); }
	public MessageException(String msg) { super(msg); }
}
