/*
 * Replacement for the socket.io-java-client API that the app uses (no registry serves that library).
 * The acknowledgement handed to IOCallback; the relay asks for none.
 */
package io.socket;

public interface IOAcknowledge {
	void ack(Object... args);
}
