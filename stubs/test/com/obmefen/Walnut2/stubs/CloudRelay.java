/*
 * Stand-in for the cloud relay that the app's key sharing talks to (the real one can't be had here).
 * A small loopback server for the events that the app sends through io.socket: each line is
 * {"name": "message", "args": ["{\"method\":..., \"params\":..., \"id\":...}"]}, and each answer is
 * a "message" event whose first argument is the JSON. Start it with main(port) and point the app at it
 * with -Dwalnut2.relay=127.0.0.1:port.
 */
package com.obmefen.Walnut2.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CloudRelay implements Runnable {

    /** A session: its creator's connection and the distributor that joined it. */
    private static class Session {
        String sid;
        String creatorCid;
        Client creator;
        Client distributor;
    }

    private class Client implements Runnable {
        final Socket socket;
        final Writer writer;
        Session session;

        Client(Socket socket) throws Exception {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(JSONObject message) throws Exception {
            JSONObject event = new JSONObject();
            event.put("name", "message");
            event.put("args", new JSONArray().put(message));
            writer.write(event + "\n");
            writer.flush();
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    JSONObject event = new JSONObject(line);
                    if ("message".equals(event.getString("name"))) {
                        send(handle(this, new JSONObject(event.getJSONArray("args").getString(0))));
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                leave(this);
            }
        }
    }

    private final ServerSocket server;
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public CloudRelay(int port) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts clients on its own thread until close(). */
    public CloudRelay start() {
        Thread thread = new Thread(this, "CloudRelay");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread thread = new Thread(new Client(server.accept()), "CloudRelay client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (Exception e) {
            // closed
        }
    }

    public void close() throws Exception {
        server.close();
    }

    private String code(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    private synchronized JSONObject handle(Client client, JSONObject request) throws Exception {
        String method = request.getString("method");
        JSONObject params = request.optJSONObject("params");
        JSONObject reply = new JSONObject();
        reply.put("id", request.get("id"));
        int error = 0;
        JSONObject result = new JSONObject();
        if ("createSessionDC".equals(method)) {
            Session session = new Session();
            do {
                session.sid = code(6);
            } while (sessions.containsKey(session.sid));
            session.creatorCid = code(8);
            session.creator = client;
            sessions.put(session.sid, session);
            client.session = session;
            result.put("status", "created").put("sid", session.sid).put("cid", session.creatorCid);
        } else if ("loginSessionDC".equals(method)) {
            Session session = sessions.get(params.optString("sid"));
            if (session == null) {
                error = 100;
            } else if (session.distributor != null) {
                error = 111;
            } else {
                session.distributor = client;
                client.session = session;
                result.put("status", "login").put("cid", code(8));
            }
        } else if ("forwardMessageDC".equals(method)) {
            Session session = client.session;
            if (session == null || session.distributor != client) {
                error = 102;
            } else if (session.creator == null) {
                error = 101;
            } else {
                JSONObject push = new JSONObject();
                push.put("msgFormat", 2).put("length", params.getInt("length"))
                        .put("data", params.getString("data")).put("description", "key");
                session.creator.send(new JSONObject().put("id", JSONObject.NULL).put("params", push));
            }
        } else if ("destroySessionDC".equals(method)) {
            Session session = sessions.get(params.optString("sid"));
            if (session == null || !session.creatorCid.equals(params.optString("cid"))) {
                error = 100;
            } else {
                sessions.remove(session.sid);
            }
        } else {
            error = 102;
        }
        reply.put("error", error);
        if (error == 0) {
            reply.put("result", result);
        }
        return reply;
    }

    private synchronized void leave(Client client) {
        Session session = client.session;
        if (session == null) {
            return;
        }
        if (session.creator == client) {
            session.creator = null;
            sessions.remove(session.sid);
        }
        if (session.distributor == client) {
            session.distributor = null;
        }
    }

    public static void main(String[] args) throws Exception {
        CloudRelay relay = new CloudRelay(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("cloud relay on 127.0.0.1:" + relay.getPort());
        relay.run();
    }
}
