/*
 * Replacement for the socket.io-java-client API that the app uses (no registry serves that library).
 */
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
