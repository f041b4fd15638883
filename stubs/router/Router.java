/*
 * Stand-in for the router (the parameter server) that NADAConnector talks to, written from the
 * client's calls: it is not the real router. It introduces itself, serves the pad encryption's
 * security document over HTTP or self-signed HTTPS, echoes the handshake, sends the catalog,
 * keeps the parameters, their listeners and the ones each connection created.
 *
 * java -cp target/classes stubs/router/Router.java PORT [--pads N] [--https] [STATEMENT ...]
 * A STATEMENT is a type letter (N S B writeable, n s b read-only), a name, '=' and a value.
 */
package router;

import com.evnelor.util.PadEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Router {
    private static final String ROUTER_MESSAGE_START = "<b m=\"";
    private static final String MESSAGE_END = "\" />";
    private static final String NEW_PARAMETER = "N";

    private final ServerSocket serverSocket;
    private HttpServer securityServer;
    private PadEncoder pads;
    private String securityUrl = "";

    // name -> String[] { type, value }
    private final Map parameters = new LinkedHashMap();
    private final List connections = new ArrayList();

    public Router(int port, int numPads, boolean https, String[] statements) throws Exception {
        for (int i = 0; i < statements.length; i++) {
            String[] p = parseStatement(statements[i]);
            parameters.put(p[1], new String[] { p[0], cast(p[0], p[2]) });
        }
        if (numPads > 0) {
            pads = new PadEncoder(numPads);
            startSecurityServer(https);
        }
        serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread("router-accept") {
            public void run() {
                try {
                    while (true)
                        new Connection(serverSocket.accept()).start();
                } catch (IOException ioe) {
                    // closed
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getSecurityUrl() {
        return securityUrl;
    }

    public void close() throws IOException {
        serverSocket.close();
        if (securityServer != null)
            securityServer.stop(0);
        synchronized (connections) {
            for (Iterator it = connections.iterator(); it.hasNext();)
                ((Connection) it.next()).socket.close();
        }
    }

    // Serves the document that NADAConnector.doHandshake parses
    private void startSecurityServer(boolean https) throws Exception {
        StringBuffer doc = new StringBuffer("<security>");
        for (int i = 0; i < pads.numPads; i++)
            doc.append("<pad n=\"" + i + "\">" + URLEncoder.encode(pads.getPadAsString(i), "UTF-8") + "</pad>");
        doc.append("<padscheme>" + pads.getPadSchemeAsString() + "</padscheme>");
        doc.append("<verify>" + URLEncoder.encode(pads.getPadVerificationString(), "UTF-8") + "</verify>");
        doc.append("</security>");
        final byte[] body = doc.toString().getBytes("UTF-8");

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https) {
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            securityServer = server;
        } else {
            securityServer = HttpServer.create(address, 0);
        }
        securityServer.createContext("/security.xml", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        securityServer.start();
        securityUrl = (https ? "https" : "http") + "://localhost:" + securityServer.getAddress().getPort() + "/security.xml";
    }

    // A certificate for CN=localhost that keytool makes into a temporary keystore
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("router", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "changeit".toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(new String[] { keytool, "-genkeypair", "-alias", "router",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit" }).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(store);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // "Nspeed=3" gives { "N", "speed", "3" }; a bare "_speed" gives a null value
    private static String[] parseStatement(String statement) {
        int eq = statement.indexOf('=');
        if (eq < 0)
            return new String[] { statement.substring(0, 1), statement.substring(1), null };
        return new String[] { statement.substring(0, 1), statement.substring(1, eq), statement.substring(eq + 1) };
    }

    // The same conversion as RemoteParameterSnapshot.typeCast
    private static String cast(String type, String value) {
        if (type.equalsIgnoreCase("N")) {
            try {
                return String.valueOf(Double.parseDouble(value));
            } catch (Exception e) {
                return "0";
            }
        }
        if (type.equalsIgnoreCase("B"))
            return (value == null || value.equalsIgnoreCase("false") || value.equals("0")) ? "0" : "1";
        return value == null ? "" : value;
    }

    private static String statement(String name, String[] parameter) {
        return parameter[0] + name + "=" + parameter[1];
    }

    private void sendToAll(int type, String reserved, String body) {
        synchronized (connections) {
            for (Iterator it = connections.iterator(); it.hasNext();)
                ((Connection) it.next()).send(type, reserved, body);
        }
    }

    private class Connection extends Thread {
        final Socket socket;
        // Read by the threads of the connections that set values
        final Set listened = Collections.synchronizedSet(new HashSet());
        // The parameters this connection created, removed when it ends
        final List owned = new ArrayList();
        Writer out;

        Connection(Socket s) {
            socket = s;
            setDaemon(true);
        }

        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
                send(2, "", securityUrl);

                StringBuffer raw = new StringBuffer();
                int c;
                while ((c = in.read()) >= 0) {
                    if (c != 0) {
                        raw.append((char) c);
                    } else {
                        receive(raw.toString());
                        raw.setLength(0);
                    }
                }
            } catch (IOException ioe) {
                // the connection ended
            } finally {
                disconnect();
            }
        }

        synchronized void send(int type, String reserved, String body) {
            long now = System.currentTimeMillis();
            String text = type + ":" + reserved + ":" + now + ":" + now + ":" + body;
            // The introduction goes out plain. After it the client reads with the published pads
            // and writes with their reverse, so this side does the opposite
            if (pads != null && type != 2)
                text = String.valueOf(pads.decrypt(text.toCharArray()));
            try {
                // URLEncoder escapes '+', which the client's URLDecoder would read as a space
                out.write(ROUTER_MESSAGE_START + URLEncoder.encode(text, "UTF-8") + MESSAGE_END + '\0');
                out.flush();
            } catch (IOException ioe) {
                // the reading side ends the connection
            }
        }

        private void receive(String raw) throws IOException {
            // Session messages are not routed by this stand-in
            if (!raw.startsWith(ROUTER_MESSAGE_START) || !raw.endsWith(MESSAGE_END))
                return;
            String text = raw.substring(ROUTER_MESSAGE_START.length(), raw.length() - MESSAGE_END.length());
            // The client leaves '+' unescaped
            text = URLDecoder.decode(text.replaceAll("\\+", "%2B"), "UTF-8");
            if (pads != null)
                text = String.valueOf(pads.encrypt(text.toCharArray()));

            String[] parts = text.split(":", 5);
            if (parts.length < 5)
                return;
            int type = Integer.parseInt(parts[0]);
            String body = parts[4];

            if (type == 12) {
                send(12, "", body);
                // Joined under the parameters' lock, so a parameter created meanwhile is sent once
                synchronized (parameters) {
                    synchronized (connections) {
                        connections.add(this);
                    }
                    for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
                        Map.Entry e = (Map.Entry) it.next();
                        send(13, NEW_PARAMETER, statement((String) e.getKey(), (String[]) e.getValue()));
                    }
                }
            } else if (type == 13) {
                set(parseStatement(body));
            } else if (type == 15) {
                listened.add(body.substring(1));
            } else if (type == 16) {
                listened.remove(body.substring(1));
            } else if (type == 17) {
                String name = body.substring(1);
                synchronized (parameters) {
                    String[] parameter = (String[]) parameters.get(name);
                    if (parameter != null)
                        send(17, "", statement(name, parameter));
                }
            }
        }

        private void set(String[] s) {
            String name = s[1];
            synchronized (parameters) {
                String[] parameter = (String[]) parameters.get(name);
                if (parameter == null) {
                    parameter = new String[] { "_", cast("_", s[2]) };
                    parameters.put(name, parameter);
                    owned.add(name);
                    sendToAll(13, NEW_PARAMETER, statement(name, parameter));
                    return;
                }
                // Read-only parameters keep their value
                if (!parameter[0].equals("_") && !Character.isUpperCase(parameter[0].charAt(0)))
                    return;
                parameter[1] = cast(parameter[0], s[2]);
                String statement = statement(name, parameter);
                synchronized (connections) {
                    for (Iterator it = connections.iterator(); it.hasNext();) {
                        Connection c = (Connection) it.next();
                        if (c.listened.contains(name))
                            c.send(13, "", statement);
                    }
                }
            }
        }

        private void disconnect() {
            synchronized (connections) {
                connections.remove(this);
            }
            synchronized (parameters) {
                for (Iterator it = owned.iterator(); it.hasNext();) {
                    String name = (String) it.next();
                    String[] parameter = (String[]) parameters.remove(name);
                    sendToAll(14, "", parameter[0] + name);
                }
            }
            try {
                socket.close();
            } catch (IOException ioe) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int numPads = 0;
        boolean https = false;
        List statements = new ArrayList();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--pads"))
                numPads = Integer.parseInt(args[++i]);
            else if (args[i].equals("--https"))
                https = true;
            else
                statements.add(args[i]);
        }
        Router router = new Router(Integer.parseInt(args[0]), numPads, https,
                (String[]) statements.toArray(new String[0]));
        System.out.println("Router listening on port " + router.getPort()
                + (numPads > 0 ? ", security document at " + router.getSecurityUrl() : ""));
        Thread.currentThread().join();
    }
}
