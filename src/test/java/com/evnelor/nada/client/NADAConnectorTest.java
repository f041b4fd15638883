/*
 * Runs NADAConnector against the Router from stubs on a free local port. The tests cover the
 * catalog, pad encryption with pads published over HTTP or self-signed HTTPS, the certificate host
 * check, delivery to listeners, descriptions, the lifetime of created parameters, name checks and
 * failed handshakes. connect builds a plain router the first time it is needed, unless the test
 * has already made one with pads. tearDown then closes every connector before closing the router.
 */
package com.evnelor.nada.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;

import router.Router;

public class NADAConnectorTest {
    /**
     * Each entry is a type letter, a name, '=' and a value. The description test at 388 shows that
     * lowercase "n" is read-only.
     */
    private static final String[] CATALOG = { "Nspeed=3", "Slabel=rover", "ntemp=21.5" };

    private Router router;
    /**
     * Every connector that connect opens is kept here, so tearDown closes it even when an
     * assertion fails partway through a test.
     */
    private List connectors = new ArrayList();

    @After
    public void tearDown() throws IOException {
        for (Iterator it = connectors.iterator(); it.hasNext();)
            ((NADAConnector) it.next()).close();
        if (router != null)
            router.close();
    }

    private NADAConnector connect(boolean acceptSelfSigned) throws Exception {
        // Port 0 lets the system pick a free port, and zero pads gives an unencrypted router.
        // Tests that need pads or HTTPS assign router first, and connect then reuses it.
        if (router == null)
            router = new Router(0, 0, false, CATALOG);
        NADAConnector connector = new NADAConnector("localhost", router.getPort(), acceptSelfSigned, true);
        connectors.add(connector);
        return connector;
    }

    // Reads until a message of the type about the name comes, collecting all that came before it
    private static RemoteParameterSnapshot await(NADAConnector connector, int type, String name, List before) {
        // The method polls in 100 ms reads for up to 5 seconds, then fails the test.
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            ConnectorMessage[] messages = connector.read(100);
            for (int i = 0; i < messages.length; i++) {
                RemoteParameterSnapshot snapshot = messages[i].getParameterSnapshot();
                if (messages[i].getMessageType() == type && snapshot.getName().equals(name))
                    return snapshot;
                // Names from messages that did not match are gathered here, so a test can assert
                // that nothing else arrived first, as at 373.
                before.add(snapshot.getName());
            }
        }
        // fail throws, so the null return is never reached.
        fail("no message " + type + " about " + name);
        return null;
    }

    private static void awaitCatalog(NADAConnector connector, String name, boolean present) {
        long until = System.currentTimeMillis() + 5000;
        // The catalog only changes as read() handles incoming messages, so the loop keeps reading
        // until the name's presence matches the one wanted or the deadline passes.
        while (Arrays.asList(connector.getParameterNames()).contains(name) != present) {
            assertTrue("catalog still " + (present ? "lacks " : "holds ") + name, System.currentTimeMillis() < until);
            connector.read(100);
        }
    }

    @Test
    public void plainConnectionGetsTheCatalog() throws Exception {
        NADAConnector connector = connect(false);
        assertTrue(connector.isReady());
        assertFalse(connector.isEncrypted());
        // The catalog's names come back without the type letters of the statements they were built
        // from.
        assertEquals(new HashSet(Arrays.asList(new String[] { "speed", "label", "temp" })),
                new HashSet(Arrays.asList(connector.getParameterNames())));
        assertEquals(Arrays.asList(new String[] { "speed" }), Arrays.asList(connector.getParameterNames("s")));

        // After close the connector reports not ready, and catalog queries throw NotReadyException
        // instead of answering.
        connector.close();
        assertFalse(connector.isReady());
        try {
            connector.getParameterNames();
            fail();
        } catch (NotReadyException expected) {
        }
    }

    @Test
    public void encryptedOverHttpSetsAndReadsBack() throws Exception {
        // A router with three pads over plain HTTP is made here, so connect reuses it and the
        // session is encrypted.
        router = new Router(0, 3, false, CATALOG);
        NADAConnector connector = connect(false);
        assertTrue(connector.isEncrypted());

        // Characters that the wire escapes, and a space that the pads leave as it is
        connector.listenToParameter("label");
        connector.setParameterValue("label", "a b+c&d%e<\"'~");
        // The value is sent, encrypted, escaped on the wire, then read back from the type-13
        // message the listener receives, and must arrive unchanged.
        assertEquals("a b+c&d%e<\"'~", await(connector, 13, "label", new ArrayList()).getValue());
    }

    @Test
    public void selfSignedHttpsIsTakenOnlyWhenAccepted() throws Exception {
        // Under a self-signed certificate, a connector that does not accept such certificates must
        // fail the handshake. The failed connector never reaches the list because its constructor
        // threw.
        router = new Router(0, 3, true, CATALOG);
        try {
            connect(false);
            fail();
        } catch (HandshakeException expected) {
        }
        // The same router is then reached with acceptance on, and the whole catalog of three names
        // arrives.
        NADAConnector connector = connect(true);
        assertTrue(connector.isEncrypted());
        assertEquals(3, connector.getParameterNames().length);
    }

    @Test
    public void selfSignedHttpsMustNameTheHost() throws Exception {
        router = new Router(0, 3, true, CATALOG);
        // Passes the router's conversation on, with the document's URL naming 127.0.0.1, which the
        // certificate for CN=localhost does not
        final ServerSocket relay = new ServerSocket(0);
        Thread relayer = new Thread() {
            public void run() {
                try {
                    Socket client = relay.accept();
                    Socket server = new Socket("localhost", router.getPort());
                    InputStream in = server.getInputStream();
                    String intro = "";
                    // The introduction ends with a NUL byte. The loop also stops at the end of the
                    // stream, where read gives -1.
                    for (int c; (c = in.read()) > 0;)
                        intro += (char) c;
                    // After the host name is replaced, the NUL terminator is added back, because
                    // the loop at 321 dropped it.
                    client.getOutputStream().write((intro.replaceAll("localhost", "127.0.0.1") + '\0').getBytes("UTF-8"));
                    pipe(in, client.getOutputStream());
                    pipe(client.getInputStream(), server.getOutputStream());
                } catch (IOException ioe) {
                    // the handshake fails
                }
            }
        };
        relayer.setDaemon(true);
        relayer.start();

        // Keeping the default factory lets 342 check that accepting self-signed certificates
        // leaves the JVM-wide HTTPS default as it was, even after a failed handshake.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            new NADAConnector("localhost", relay.getLocalPort(), true, false);
            fail();
        } catch (HandshakeException expected) {
        } finally {
            relay.close();
        }
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    /**
     * Copies one byte at a time and flushes after each, so short handshake messages are passed on
     * at once. The thread is a daemon so that it never keeps the JVM alive.
     */
    private static void pipe(final InputStream in, final OutputStream out) {
        Thread piper = new Thread() {
            public void run() {
                try {
                    for (int c; (c = in.read()) >= 0; out.flush())
                        out.write(c);
                } catch (IOException ioe) {
                    // either side ended
                }
            }
        };
        piper.setDaemon(true);
        piper.start();
    }

    @Test
    public void listenedParametersAreDelivered() throws Exception {
        NADAConnector listener = connect(false);
        NADAConnector setter = connect(false);
        // The router handles one connection's messages in order, so the description answer at 367
        // arrives only after the listen.
        listener.listenToParameter("speed");
        // The description's answer shows the router has taken the listen
        listener.requestParameterDescription("speed");
        await(listener, 17, "speed", new ArrayList());

        // The listener does not listen to label, so setting it first checks that unlistened
        // changes are not delivered. The check at 373 expects nothing to come before speed's
        // message.
        setter.setParameterValue("label", "unheard");
        // The int 7 comes back as "7.0" because speed is of type N.
        setter.setParameterValue("speed", 7);
        List before = new ArrayList();
        assertEquals("7.0", await(listener, 13, "speed", before).getValue());
        assertEquals(new ArrayList(), before);
        assertEquals(7, listener.getLastKnownParameterSnapshot("speed").intValue());

        // Once the connector stops listening, it no longer keeps the parameter's last known
        // snapshot, and asking for it throws.
        listener.stopListeningToParameter("speed");
        try {
            listener.getLastKnownParameterSnapshot("speed");
            fail();
        } catch (NotListeningToParameterException expected) {
        }
    }

    @Test
    public void descriptionGivesTypeValueAndWriteability() throws Exception {
        NADAConnector connector = connect(false);
        connector.requestParameterDescription("temp");
        // temp was declared with lowercase "n". The description keeps that letter, the value 21.5,
        // and reports the parameter as not writeable.
        RemoteParameterSnapshot snapshot = await(connector, ConnectorMessage.MESSAGE_TYPE_PARAMETER_DESCRIBE, "temp", new ArrayList());
        assertEquals("n", snapshot.getType());
        assertEquals("21.5", snapshot.getValue());
        assertFalse(snapshot.isWriteable());
    }

    @Test
    public void createdParameterLeavesWithItsConnection() throws Exception {
        NADAConnector creator = connect(false);
        NADAConnector other = connect(false);
        // Setting a name the catalog lacks creates it. The other connection sees it appear, then
        // sees it removed once its creator closes.
        creator.setParameterValue("fresh", "1");
        awaitCatalog(other, "fresh", true);
        creator.close();
        awaitCatalog(other, "fresh", false);
    }

    @Test
    public void invalidNamesAreRefused() throws Exception {
        NADAConnector connector = connect(false);
        // The names refused are a bare index, an index that is not a number, a space and an
        // underscore.
        String[] names = { "[1]", "a[x]", "a b", "a_b" };
        for (int i = 0; i < names.length; i++) {
            try {
                connector.listenToParameter(names[i]);
                fail(names[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A name with a dot, a hyphen, digits and a numeric index passes checkName.
        assertTrue(NADAConnector.checkName("arm.joint-2[10]"));
    }

    @Test(expected = HandshakeException.class)
    public void peerThatNeverIntroducesItselfFailsTheHandshake() throws Exception {
        // The TCP connection opens, but the socket is never accepted or written to, so no
        // introduction ever arrives.
        ServerSocket silent = new ServerSocket(0);
        try {
            new NADAConnector("localhost", silent.getLocalPort(), false, false);
        } finally {
            silent.close();
        }
    }

    @Test(expected = IOException.class)
    public void nothingListeningGivesIOException() throws Exception {
        // Closing the socket frees its port, so the connection attempt itself is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        new NADAConnector("localhost", closed.getLocalPort(), false, false);
    }
}
