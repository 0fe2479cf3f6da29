/*
 * Replacement for the socket.io-java-client API that the app uses (no registry serves that library).
 * It carries events to a relay server and the server's events back, one JSON line per event:
 * {"name": event, "args": [...]}. The hosts that the app names don't exist here: the system property
 * "walnut2.relay" (host:port, default 127.0.0.1:8090) says which relay it reaches, whatever the URL.
 */
package io.socket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public class SocketIO {

	public static final String RELAY_PROPERTY = "walnut2.relay";

	private Socket socket;
	private Writer writer;
	private IOCallback callback;

	public SocketIO(String url) throws MalformedURLException {
		new URL(url);
	}

	/** The relay is reached on this machine without TLS, so the context is not used. */
	public static void setDefaultSSLSocketFactory(SSLContext sslContext) {
	}

	public void connect(IOCallback callback) {
		this.callback = callback;
		new Thread(this::run, "SocketIO").start();
	}

	private void run() {
		String[] relay = System.getProperty(RELAY_PROPERTY, "127.0.0.1:8090").split(":");
		try {
			Socket s = new Socket(relay[0], Integer.parseInt(relay[1]));
			synchronized (this) {
				socket = s;
				writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			}
			callback.onConnect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				JSONObject event = new JSONObject(line);
				JSONArray array = event.getJSONArray("args");
				Object[] args = new Object[array.length()];
				for (int i = 0; i < args.length; i++) {
					args[i] = array.get(i);
				}
				callback.on(event.getString("name"), null, args);
			}
			callback.onDisconnect();
		} catch (Exception e) {
			if (!isClosed()) {
				callback.onError(new SocketIOException(e.toString(), e));
			} else {
				callback.onDisconnect();
			}
		}
	}

	private synchronized boolean isClosed() {
		return socket != null && socket.isClosed();
	}

	public synchronized void emit(String event, Object... args) {
		try {
			JSONObject json = new JSONObject();
			json.put("name", event);
			json.put("args", new JSONArray(args));
			writer.write(json.toString() + "\n");
			writer.flush();
		} catch (Exception e) {
			callback.onError(new SocketIOException(e.toString(), e));
		}
	}

	public synchronized void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			// already closed
		}
	}
}
