package com.evnelor.nada.client;

import com.evnelor.util.PadEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class NADAConnector {

    // Server connection members
    private Socket cSocket;
    private boolean cryptoEnabled = false;
    private boolean trustSelfSigners = false;
    private boolean connected = false;

    // Are we done handshaking?
    protected boolean waitingForSecurityHandshake = false;

    // Input/Output functionality
    private BufferedReader streamIn = null;
    private PrintWriter streamOut = null;

    private char[] inputBuffer = null;
    private StringBuffer messageBuffer = null;
    private ArrayList messageQue = null;
    boolean newMessage = false;

    // Keep track of character encoding for input/output streams
    private String inputCharacterEncoding = null;
    private String outputCharacterEncoding = null;

    // The number of characters we should attempt to read from
    // the input stream on each iteration
    static final int INPUT_BUFFER_LEN = 32;

    // Buffer to turn read bytes into full messages
    static final int MESSAGE_BUFFER_LEN = 8192;
    static final char MESSAGE_TERMINATION_CHARACTER = 0;
    // Encryption pads, encoders
    private PadEncoder pads;

    // Keep track of parameters sent from the remote host
    private List parameterNames;
    private List listenedParameterNames;
    private Hashtable snapshotCache;

    // Keep track of how many parameters we've imported
    // from the parameter catalog. This will be used to
    // determine whether the catalog is "complete"
    private long numCatalogedParameters = 0;

    private static final String SESSION_MESSAGE_START = "<a m=\"";
    private static final String SESSION_MESSAGE_END = "\" />";
    private static final String ROUTER_MESSAGE_START = "<b m=\"";
    private static final String ROUTER_MESSAGE_END = "\" />";
    private static final String TAG_SECURITY_PARAMETERS = "security";
    private static final String TAG_PAD = "pad";
    private static final String TAG_VERIFY = "verify";
    private static final String TAG_PADSCHEME = "padscheme";

    private static final int HANDSHAKE_TIMEOUT_INTRODUCTION = 5000;
    private static final int HANDSHAKE_TIMEOUT_CRYPTO_ACK = 3000;
    // During the catalog process, if we don't get any
    // more parameters in this amount of time we'll assume
    // the catalog is complete.  Note that this means the
    // catalog may be complete when it actually isn't
    private static final int CATALOG_TIMEOUT = 1000;

    // Since we're expected to scan many messages
    // for reserved characters, keep the parser
    // buffers for message encoding/escaping stuff
    // as single instances of each buffer
    private static final StringBuffer encMessageBuffer = new StringBuffer();
    private static char charBuffer = ' ';

    // Set up a static list of characters which must
    // be translated during message encoding
    private static final char[] searchList = { '&',
                                               '<',
                                               '>',
                                               '\"',
                                               '\'',
                                               '%'
    };

    // This array element in this list correspond
    // to the array element in search list.
    // I.e. if character array N is found, replace
    // it with character array N in this list
    private static final String[] replaceList = { "%26",
                                                  "%3C",
                                                  "%3E",
                                                  "%22",
                                                  "%27",
                                                  "%25"
    };

    // Construct a NADA client instance with the provided settings;
    // we assume that the first message received is an introduction
    // to perform a security handshake, etc.
    public NADAConnector(String address, int port,
                         boolean acceptSelfSignedEncryption,
                         boolean waitForCompleteCatalog)
            throws UnknownHostException, IOException, HandshakeException {
        this(InetAddress.getByName(address), port,
             acceptSelfSignedEncryption, waitForCompleteCatalog);
    }

    // Construct a NADA client instance with the provided settings;
    // we assume that the first message received is an introduction
    // to perform a security handshake, etc.
    public NADAConnector(InetAddress address, int port,
                         boolean acceptSelfSignedEncryption,
                         boolean waitForCompleteCatalog)
            throws UnknownHostException, IOException, HandshakeException {

        // Store misc. preferences from arguments
        trustSelfSigners = acceptSelfSignedEncryption;

        // Attempt to create a connection, input and
        // output streams to the remote host
        cSocket = new Socket(address, port);

        // Initialize lists of parameters
        parameterNames = Collections.synchronizedList(new ArrayList());
        listenedParameterNames = Collections.synchronizedList(new ArrayList());
        snapshotCache = new Hashtable();

        try {
            InputStreamReader r = new InputStreamReader(cSocket.getInputStream());
            inputCharacterEncoding = r.getEncoding();
            if (!cSocket.isClosed())
                streamIn = new BufferedReader(r);
        } catch (Exception e) {
            throw new IOException(e.getClass().getName() +
                    " when creating input stream: " +
                    e.getLocalizedMessage());
        }

        try {
            OutputStreamWriter w = new OutputStreamWriter(cSocket.getOutputStream());
            outputCharacterEncoding = w.getEncoding();
            if (!cSocket.isClosed())
                streamOut = new PrintWriter(w, true);
        } catch (Exception e) {
            throw new IOException(e.getClass().getName() +
                    " when creating output stream: " +
                    e.getLocalizedMessage());
        }


        // Initialize input reading buffers
        inputBuffer = new char[INPUT_BUFFER_LEN];
        messageBuffer = new StringBuffer(MESSAGE_BUFFER_LEN);
        messageQue = new ArrayList();

        // Do the handshake; a failed one leaves no socket open
        try {
            doHandshake();
        } catch (HandshakeException he) {
            cSocket.close();
            throw he;
        } catch (IOException ioe) {
            cSocket.close();
            throw ioe;
        }

        if (waitForCompleteCatalog)
            waitForParameterCatalog();
    }

    private void waitForParameterCatalog() {
        // Wait for the catalog to be auto-completed
        long timeoutAt = System.currentTimeMillis() + CATALOG_TIMEOUT;
        long lastNumCatalogedParameters = numCatalogedParameters;

        try {
            while (System.currentTimeMillis() < timeoutAt) {
                read(1000); // Attempt to read for up to 1000ms, less of course if we get a message

                // If we recieved a parameter (hence the catalog updated)
                // reset the timeout
                if (numCatalogedParameters != lastNumCatalogedParameters) {
                    timeoutAt = System.currentTimeMillis() + CATALOG_TIMEOUT;
                    lastNumCatalogedParameters = numCatalogedParameters;
                }

                Thread.sleep(1); // avoid locking up the processor if the read is 0 ms
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    // Listen to a remote parameter
    // and get all updates related to
    // that parameter until it's
    // stop listening message is sent.
    public void listenToParameter(String paramName) {
        // Ensure we're in a ready state
        if (!isReady())
            throw new NotReadyException("Not ready");

        // Ensure the parameter name is valid
        if (!checkName(paramName))
            throw new IllegalArgumentException("Invalid parameter name");

        // Add the parameter name to the list of names to listen to
        listenedParameterNames.add(paramName);

        // Ask host to notify us of changes to this parameter
        try {
            sendRouterMessage(new Message(Message.MESSAGE_TYPE_ROUTER_PARAMETER_LISTEN, new Date(), "_" + paramName));
        } catch (IOException ioe) {
            throw new NotReadyException("Not ready; I/O error when sending message");
        }
    }

    // Stop listening to a remote parameter
    public void stopListeningToParameter(String paramName) {
        // Ensure we're in a ready state
        if (!isReady())
            throw new NotReadyException("Not ready");

        // Ensure the parameter name is valid
        if (!checkName(paramName))
            throw new IllegalArgumentException("Invalid parameter name");

        // Remove the parameter from the list of parameter names to listen to
        listenedParameterNames.remove(paramName);

        // Ask the host to stop notifying us about changes
        try {
            sendRouterMessage(new Message(Message.MESSAGE_TYPE_ROUTER_PARAMETER_UNLISTEN, new Date(), "_" + paramName));
        } catch (IOException ioe) {
            throw new NotReadyException("Not ready; I/O error when sending message");
        }
    }

    public void setParameterValue(String paramName, String paramValue) {
        // Ensure we're in a ready state
        if (!isReady())
            throw new NotReadyException("Not ready");

        // Ensure the parameter name is valid
        if (!checkName(paramName))
            throw new IllegalArgumentException("Invalid parameter name");

        try {
            sendRouterMessage(new Message(Message.MESSAGE_TYPE_ROUTER_PARAMETER_UPDATE, new Date(), "_" + paramName + "=" + paramValue));
            sendRouterMessage(new Message(Message.MESSAGE_TYPE_ROUTER_PARAMETER_DESCRIBE, new Date(), "_" + paramName));
        } catch (IOException ioe) {
            throw new NotReadyException("Not ready; I/O error when sending message");
        }
    }

    public void setParameterValue(String paramName, int paramValue) {
        setParameterValue(paramName, String.valueOf(paramValue));
    }

    public void setParameterValue(String paramName, long paramValue) {
        setParameterValue(paramName, String.valueOf(paramValue));
    }

    public void setParameterValue(String paramName, short paramValue) {
        setParameterValue(paramName, String.valueOf(paramValue));
    }

    public void setParameterValue(String paramName, float paramValue) {
        setParameterValue(paramName, String.valueOf(paramValue));
    }

    public void setParameterValue(String paramName, double paramValue) {
        setParameterValue(paramName, String.valueOf(paramValue));
    }

    public void setParameterValue(String paramName, boolean paramValue) {
        if (paramValue)
            setParameterValue(paramName, "1");
        else
            setParameterValue(paramName, "0");
    }

    public RemoteParameterSnapshot getLastKnownParameterSnapshot(String paramName) {
        // Ensure we're in a ready state
        if (!isReady())
            throw new NotReadyException("Not ready");

        // Ensure the parameter name is valid
        if (!checkName(paramName))
            throw new IllegalArgumentException("Invalid parameter name");

        // Snapshots are only handed out for parameters we're listening to
        if (!listenedParameterNames.contains(paramName))
            throw new NotListeningToParameterException("Parameter not listened to");

        // Return the most recent snapshot
        RemoteParameterSnapshot snapshot = (RemoteParameterSnapshot) snapshotCache.get(paramName);

        // Null if we don't have a snapshot
        return (snapshot);
    }

    // Ask the remote host for a parameter description
    public void requestParameterDescription(String paramName) {
        // Ensure we're in a ready state
        if (!isReady())
            throw new NotReadyException("Not ready");

        // Ensure the parameter name is valid
        if (!checkName(paramName))
            throw new IllegalArgumentException("Invalid parameter name");

        try {
            sendRouterMessage(new Message(Message.MESSAGE_TYPE_ROUTER_PARAMETER_DESCRIBE, new Date(), "_" + paramName));
        } catch (IOException ioe) {
            throw new NotReadyException("Not ready; I/O error when sending message");
        }
    }

    // Return a String[] containing the names of
    // all the known parameters according to this
    // client instance
    public String[] getParameterNames() {
        // Ensure we're in a ready state
        if (!isReady())
            throw new NotReadyException("Not ready");

        // There's no real copy method (unlike copy-on-write vector)
        // so dump manually into a String array we return.
        // Since the method might be used from a context where a
        // model is being created, we synchronize our access of
        // this list
        String[] t;

        synchronized (parameterNames) {
            t = new String[parameterNames.size()];
            parameterNames.toArray(t);
        }

        return (t);
    }

    // Return a String[] containing the names of
    // all known parameter names which start with
    // a certain string
    public String[] getParameterNames(String startsWith) {
        // Ensure we're in a ready state
        if (!isReady())
            throw new NotReadyException("Not ready");

        // Loop through and collect all parameters
        // which start with the provided String
        // into an ArrayList
        String name;
        ArrayList al = new ArrayList();

        // We aquire the lock for the paramter names
        // so that if the method is called from a
        // context where a model is being created
        // we don't accidentally instantiate the
        // model in a partially completed state
        synchronized (parameterNames) {
            for (Iterator it = parameterNames.iterator(); it.hasNext();) {
                name = (String) it.next();
                if (name.startsWith(startsWith))
                    al.add(name);
            }
        }

        // Now convert the ArrayList into an Array of Strings
        String[] t = new String[al.size()];
        al.toArray(t);

        // Return that array
        return (t);
    }

    public String[] getListenedToParameterNames() {
        // Ensure we're in a ready state
        if (!isReady())
            throw new NotReadyException("Not ready");

        // There's no real copy method (unlike copy-on-write vector)
        // so dump manually into a String array we return.
        // Since the method might be used from a context where a
        // model is being created, we synchronize our access of
        // this list
        String[] t;

        synchronized (listenedParameterNames) {
            t = new String[listenedParameterNames.size()];
            listenedParameterNames.toArray(t);
        }

        return (t);
    }

    // Get connection and handshake status
    public boolean isClosed() {
        return (cSocket.isClosed());
    }

    public boolean isConnected() {
        return (cSocket.isConnected());
    }

    public boolean isReady() {
        return (isConnected() && !isClosed() && !waitingForSecurityHandshake);
    }

    public boolean isEncrypted() {
        return (cryptoEnabled);
    }

    public boolean trustsSelfSignedCertificates() {
        return (trustSelfSigners);
    }

    // Close the NADA connector's streams and socket object
    public void close()
            throws IOException {
        try {
            if (!cSocket.isClosed())
                cSocket.close();
        } catch (Exception e) {
            throw new IOException(e.getClass().getName() +
                    " when trying to destroy output stream: " +
                    e.getLocalizedMessage());
        }
    }

    public InetAddress getInetAddress() {
        return (cSocket.getInetAddress());
    }

    public int getPort() {
        return (cSocket.getPort());
    }

    // Read from the connection for up to the
    // provided timeout value (millis)
    public synchronized ConnectorMessage[] read(int timeout) {
        // Get a message
        ConnectorMessage[] cms = null;

        Message msg = null;
        // Wrap the call in a try/catch block (we don't want our exceptions
        // to bubble up to client code which should be utilizing the read()
        // method in their draw loop, etc)
        try {
            // Read a message from the connection
            msg = readMessage(timeout);

            if (msg != null) {

                // Wrap the message
                cms = ConnectorMessage.fromMessage(msg);

                // This list will store ConnectorMessages which are
                // parameter notifications for listened-to parameters,
                // or are value check responses
                ArrayList al = new ArrayList();

                for (int i=0; i<cms.length; i++) {
                    // Process parameter snapshots

                    RemoteParameterSnapshot snapshot = cms[i].getParameterSnapshot();

                    if (snapshot != null) {
                        // Update snapshot cache
                        if (cms[i].getMessageType() != ConnectorMessage.MESSAGE_TYPE_PARAMETER_REMOVE)
                            snapshotCache.put(snapshot.getName(), snapshot);

                        // Only the listened-to parameter
                        // snapshots, and the value check
                        // snapshots will be stored as retrievable
                        // connector messages
                        if ((cms[i].getMessageType() == ConnectorMessage.MESSAGE_TYPE_PARAMETER_DESCRIBE) ||
                                listenedParameterNames.contains(snapshot.getName()))
                            al.add(cms[i]);

                        // If the parameter is no longer defined, then we need
                        // to remove it from the parameter list as well
                        if (cms[i].getMessageType() == ConnectorMessage.MESSAGE_TYPE_PARAMETER_REMOVE) {
                            snapshotCache.remove(snapshot.getName());
                            parameterNames.remove(snapshot.getName());
                            numCatalogedParameters--;

                            // When a new parameter is defined we need to make sure
                            // we know its name
                        } else if (cms[i].getMessageType() == ConnectorMessage.MESSAGE_TYPE_PARAMETER_UPDATE &&
                                cms[i].getReserved().length() > 0 &&
                                cms[i].getReserved().equals("N")) {
                            parameterNames.add(snapshot.getName());
                            numCatalogedParameters++;
                        }
                    }
                }

                // Store values of interest back into the cms array
                cms = new ConnectorMessage[al.size()];
                al.toArray(cms);

            } else
                cms = new ConnectorMessage[0]; // no messages
        } catch (MessageException me) {
            // Ignore these exceptions -- we'll assume they just indicate
            // the remote host violated the protocol by sending us a message
            // we're not familiar with.  (I.e. don't crash if we get
            // malformed messages.)
            debugOut("MessageException caught in read(): " + me.getLocalizedMessage() +
                    ": " + msg);
            me.printStackTrace();
            cms = new ConnectorMessage[0];
        } catch (IOException ioe) {
            // We ignore IO exceptions, otherwise the draw loop could be interrupted
            // by a remote host having a connectivity issue at the wrong moment
            debugOut("IOException caught in read(): " + ioe.getLocalizedMessage());
            cms = new ConnectorMessage[0];
        }

        // Return the message
        return (cms);
    }

    private void debugOut(String msg) {
        System.out.println("NADAConnector: " + msg);
    }

    private synchronized void sendRouterMessage(Message message)
            throws IOException {
        message.markAsSent();
        String msg = message.toString();

        if (cryptoEnabled)
            msg = encrypt(msg);

        msg = encode(msg);
        streamOut.print(ROUTER_MESSAGE_START + msg + ROUTER_MESSAGE_END + MESSAGE_TERMINATION_CHARACTER);
        streamOut.flush();
    }

    private synchronized void sendSessionMessage(Message message)
            throws IOException {
        message.markAsSent();
        String msg = message.toString();
        msg = encode(msg);
        streamOut.print(SESSION_MESSAGE_START + msg + SESSION_MESSAGE_END + MESSAGE_TERMINATION_CHARACTER);
        streamOut.flush();
    }

    private String decrypt(final String ciphertext) {
        return ((String.valueOf(pads.decrypt(ciphertext.toCharArray()))));
    }

    private String encrypt(final String plaintext) {
        return ((String.valueOf(pads.encrypt(plaintext.toCharArray()))));
    }

    static synchronized String encode(final String message) {
        encMessageBuffer.setLength(0);
        boolean plainChar = true;

        for (int i = 0; i < message.length(); i++) {
            charBuffer = message.charAt(i);
            plainChar = true;

            for (int j = 0; j < searchList.length; j++)
                if (charBuffer == searchList[j]) {
                    encMessageBuffer.append(replaceList[j]);
                    plainChar = false;
                    break;
                }

            if (plainChar)
                encMessageBuffer.append(charBuffer);
        }

        return (encMessageBuffer.toString());
    }

    // The NADA protocol starts with an introduction from the host.
    // 1. Client receives the introduction. An empty body means no encryption,
    //    otherwise the body is the location of the security setup document.
    // 2. Client loads the setup document (encryption pads, pad scheme, verification data).
    // 3. Client sends an echo message (encrypted pad verification string, or empty).
    // 4. Client waits for the host to echo the same content back.
    private void doHandshake()
            throws HandshakeException, IOException {
        // Wait for the intro message
        Message msg = readMessage(HANDSHAKE_TIMEOUT_INTRODUCTION);

        if (msg != null) {
            // Check to see if that messssage was our introduction
            if (msg.getType() == Message.MESSAGE_TYPE_SESSION_SECURITY_CHANGE) {
                // We got the introduction...process it
                if (msg.getBody().length() == 0) {
                    // No encryption setup; send an empty echo to verify
                    try {
                        sendRouterMessage(new Message(Message.MESSAGE_TYPE_ROUTER_VERIFY_SESSION, new Date(), ""));
                    } catch (IOException ioe) {
                        throw new HandshakeException("I/O error while performing handshake");
                    }

                    boolean keepWaiting = true;
                    long timeoutAt = System.currentTimeMillis()+HANDSHAKE_TIMEOUT_CRYPTO_ACK;

                    while (keepWaiting &&
                           (System.currentTimeMillis() < timeoutAt)) {
                        msg = readMessage(HANDSHAKE_TIMEOUT_CRYPTO_ACK);

                        if ((msg == null) ||
                            (msg.getType() != Message.MESSAGE_TYPE_ROUTER_VERIFY_SESSION))
                            continue;

                        // We got the echo
                        if (msg.getBody().length() == 0) {
                            // Yay
                            keepWaiting = false;
                        } else {
                            // We got an echo, but its content was invalid
                            debugOut("Error completing handshake: Invalid server echo");
                            throw new HandshakeException("Unable to complete handshake");
                        }
                    }

                    if (keepWaiting) {
                        // Timed out waiting for the handshake
                        debugOut("Error completing handshake: Timeout while waiting for server to echo");
                        throw new HandshakeException("Unable to complete handshake");
                    }

                } else {
                    // Server included the location of an XML document
                    // from which we'll grab the security parameters.
                    // We'll do some preliminary setup, then we'll have
                    // to sit and wait for messages from the server.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = null;
                    Document document = null;
                    SSLHandshakeException sslhe = null;

                    try {
                        // Don't resolve external entities from the setup document
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        factory.setExpandEntityReferences(false);

                        builder = factory.newDocumentBuilder();

                        try {
                            // Try to pull down the document using normal means
                            // i.e. whatever SSL certificate dealings Java is
                            // already aware of
                            document = builder.parse(msg.getBody());
                        } catch (SSLHandshakeException parseError) {
                            sslhe = parseError;
                            document = null;
                        }

                        if (document == null && this.trustSelfSigners) {
                            SSLSocketFactory oldSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                            HostnameVerifier oldHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

                            SelfSignTrustManager sstm = new SelfSignTrustManager();

                            SSLContext context = SSLContext.getInstance("SSL");
                            context.init(null, new TrustManager[]{sstm}, null);
                            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                            HttpsURLConnection.setDefaultHostnameVerifier(sstm);

                            try {
                                // Try to pull down the document again, this time with irrational trust
                                document = builder.parse(msg.getBody());
                            } catch (SSLHandshakeException parseError) {
                                document = null;
                            } finally {
                                HttpsURLConnection.setDefaultSSLSocketFactory(oldSSLSocketFactory);
                                HttpsURLConnection.setDefaultHostnameVerifier(oldHostnameVerifier);
                            }
                        }

                        if (document == null) {
                            // Uh oh, we definitely can't connect
                            if (sslhe != null)
                                throw new HandshakeException("Unable to establish encryption: " + sslhe.getLocalizedMessage());
                            else
                                throw new HandshakeException("Unable to establish encryption: SSL connection failed");
                        }
                    } catch (SAXParseException spe) {
                        debugOut("Error parsing encryption setup on line " +
                                spe.getLineNumber() + ", column " +
                                spe.getColumnNumber() + " of \"" +
                                spe.getSystemId() + "\" -- " +
                                spe.getLocalizedMessage());

                        // If this fails, we can't talk on this connection
                        throw new HandshakeException("Unable to establish encryption");
                    } catch (SAXException sxe) {
                        debugOut("Error parsing encryption setup: " +
                                sxe.getLocalizedMessage());

                        // If this fails, we can't talk on this connection
                        throw new HandshakeException("Unable to establish encryption");
                    } catch (ParserConfigurationException pce) {
                        debugOut("Error parsing encryption setup: " +
                                pce.getLocalizedMessage());

                        // If this fails, we can't talk on this connection
                        throw new HandshakeException("Unable to establish encryption");
                    } catch (Exception e) {
                        debugOut("Error parsing or connecting to encryption setup URI: " +
                                e.getLocalizedMessage());

                        // If this fails, we can't talk on this connection
                        throw new HandshakeException("Unable to establish encryption");
                    }

                    if (builder == null) {
                        // If we somehow couldn't create a builder, we can't do the handshake
                        debugOut("Unable to create a builder");
                        throw new HandshakeException("Error establishing encryption");
                    }

                    // If the XML Document we got isn't what we expected,
                    // we can't do the handshake
                    if (document == null ||
                            !document.getDocumentElement().getTagName().equals(TAG_SECURITY_PARAMETERS)) {
                        debugOut("Error parsing configuration file: Could not locate a <security> root element.");

                        // If this fails, we can't talk on this connection
                        throw new HandshakeException("Received malformed protocol information");
                    }

                    // Collect information about the pads
                    ArrayList padsAL = new ArrayList();
                    ArrayList reversePadsAL = new ArrayList();

                    // Loop through the child elements and parse them
                    NodeList children = document.getDocumentElement().getChildNodes();

                    Node n;
                    int padIndex = 0;
                    int[] myPadScheme = null;
                    char[] myVerificationData = null;

                    try {
                        for (int i = 0; i < children.getLength(); i++) {
                            n = children.item(i);
                            if (n.getNodeName().equals(TAG_PAD)) {
                                String padString = URLDecoder.decode(n.getFirstChild().getNodeValue(), inputCharacterEncoding);
                                Node indexNode = n.getAttributes().getNamedItem("n");

                                if (indexNode != null) {
                                    padIndex = Integer.parseInt(indexNode.getNodeValue());

                                    // Use the pads data to fill the encode/decode lookup tables
                                    char[] pad = new char[PadEncoder.MAXIMUM_CHARACTER + 1];
                                    char[] reversePad = new char[PadEncoder.MAXIMUM_CHARACTER + 1];

                                    for (int s = 0; s < padString.length(); s += 2) {
                                        pad[padString.substring(s, s + 1).charAt(0)] = padString.substring(s + 1, s + 2).charAt(0);
                                        reversePad[padString.substring(s + 1, s + 2).charAt(0)] = padString.substring(s, s + 1).charAt(0);
                                    }

                                    padsAL.add(padIndex, pad);
                                    reversePadsAL.add(padIndex, reversePad);
                                }
                            } else if (n.getNodeName().equals(TAG_VERIFY)) {
                                myVerificationData =
                                        URLDecoder.decode(n.getFirstChild().getNodeValue(), inputCharacterEncoding).toCharArray();
                            } else if (n.getNodeName().equals(TAG_PADSCHEME)) {
                                String padSchemeString = URLDecoder.decode(n.getFirstChild().getNodeValue(), inputCharacterEncoding);
                                myPadScheme = new int[padSchemeString.length()];
                                for (int s = 0; s < padSchemeString.length(); s++)
                                    myPadScheme[s] = Integer.parseInt(padSchemeString.substring(s, s + 1));
                            }
                        }

                        char[][] myPads = new char[padsAL.size()][];
                        for (int s = 0; s < myPads.length; s++) myPads[s] = (char[]) padsAL.get(s);
                        char[][] myReversePads = new char[reversePadsAL.size()][];
                        for (int s = 0; s < myReversePads.length; s++)
                            myReversePads[s] = (char[]) reversePadsAL.get(s);

                        // Create the array of pads
                        pads = new PadEncoder(myReversePads, myPads, myPadScheme, myVerificationData);
                    } catch (Exception e) {
                        // Something went wrong when trying to
                        // parse encoding information
                        debugOut("Error parsing pad setup: " +
                                e.getLocalizedMessage());
                        e.printStackTrace();

                        // If this fails, we can't talk on this connection
                        throw new HandshakeException("Unable to establish encryption");
                    }

                    // Send encrypted verification data to the servre
                    try {
                        cryptoEnabled = true;
                        sendRouterMessage(new Message(Message.MESSAGE_TYPE_ROUTER_VERIFY_SESSION, new Date(), pads.getPadVerificationString()));
                        boolean keepWaiting = true;
                        long timeoutAt = System.currentTimeMillis()+HANDSHAKE_TIMEOUT_CRYPTO_ACK;

                        // Wait...
                        while (keepWaiting &&
                               (System.currentTimeMillis() < timeoutAt)) {
                            msg = readMessage(HANDSHAKE_TIMEOUT_CRYPTO_ACK);

                            if ((msg == null) ||
                                (msg.getType() != Message.MESSAGE_TYPE_ROUTER_VERIFY_SESSION))
                                continue;

                            // We got the echo
                            if (msg.getBody().equals(pads.getPadVerificationString())) {
                                // Yay
                                keepWaiting = false;
                            } else {
                                // We got an echo, but the test bytes were invalid
                                debugOut("Error verifying encryption: Invalid server echo");
                                throw new HandshakeException("Unable to establish encryption");
                            }
                        }

                        if (keepWaiting) {
                            // Timed out waiting for the handshake
                            debugOut("Error verifying encryption: Timeout while waiting for server to echo");
                            throw new HandshakeException("Unable to establish encryption");
                        }
                    } catch (Exception e) {
                        // Something went wrong when trying to
                        // verify the encryption
                        debugOut("Error verifying encryption: " +
                                e.getLocalizedMessage());
                        e.printStackTrace();

                        // If this fails, we can't talk on this connection
                        throw new HandshakeException("Unable to establish encryption");
                    }
                }
            } else {
                throw new HandshakeException("Unexpceted introduction from server");
            }
        } else {
            // Weird...we didn't receive an introduction
            // so just throw an exception
            throw new HandshakeException("No introduction from server within " +
                    HANDSHAKE_TIMEOUT_INTRODUCTION + "ms");
        }



    }

    // Read-end of parsing algorithm
    // for incoming messages.
    private Message readMessage(long timeout)
            throws IOException {
        int inLen = INPUT_BUFFER_LEN;
        boolean keepReading = true;
        // Continue after any partial message left over from a previous call
        int bufferIndex = messageBuffer.length();
        long timeoutAt = System.currentTimeMillis() + timeout;

        while (System.currentTimeMillis() < timeoutAt) {
            Message message = dispatchMessageQue();

            if (message != null)
                return (message);

            int start = 0;
            int bytesRead = 0;

            if (streamIn.ready())
                bytesRead = streamIn.read(inputBuffer, start, inLen - start);
            else bytesRead = 0;

            if (bytesRead > 0)
                timeoutAt = System.currentTimeMillis() + timeout;

            // Did we read anything?
            int end = start + bytesRead;

            for (int i = start; i < end; i++) {
                char c = inputBuffer[i];

                // Flag that we should look into dismantling the buffer of read characters
                if (c == MESSAGE_TERMINATION_CHARACTER) {
                    newMessage = true;

                    Date receivedTimestamp = new Date();
                    // 0 = not a message, 1 = router message, 2 = session message
                    int goodMessage = 0;
                    String raw = messageBuffer.toString();

                    if ((raw.length() >= ROUTER_MESSAGE_START.length() + ROUTER_MESSAGE_END.length()) &&
                            (raw.startsWith(ROUTER_MESSAGE_START)) &&
                            (raw.endsWith(ROUTER_MESSAGE_END)))
                        goodMessage = 1;
                    else if ((raw.length() >= SESSION_MESSAGE_START.length() + SESSION_MESSAGE_END.length()) &&
                            (raw.startsWith(SESSION_MESSAGE_START)) &&
                            (raw.endsWith(SESSION_MESSAGE_END)))
                        goodMessage = 2;

                    if (goodMessage > 0) {
                        String serMsg = raw.substring(ROUTER_MESSAGE_START.length(), raw.length() - ROUTER_MESSAGE_END.length());
                        try {
                            // Decode the message
                            serMsg = URLDecoder.decode(serMsg, inputCharacterEncoding);
                        } catch (UnsupportedEncodingException uee) {
                            debugOut("remote party is using an unsupported character encoding (" + inputCharacterEncoding + ").");
                            goodMessage = 0;
                        }

                        if (goodMessage > 0) {
                            // If crypto is enabled, decrypt router messages
                            if (this.cryptoEnabled && goodMessage == 1) {
                                serMsg = decrypt(serMsg);
                            }

                            try {
                                // Queue the message
                                message = new Message(serMsg, receivedTimestamp);
                                synchronized (messageQue) {
                                    messageQue.add(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                debugOut(e.getLocalizedMessage());
                            }

                        }
                    }

                }

                if (newMessage) {
                    newMessage = false;
                    messageBuffer.delete(0, messageBuffer.length());
                    bufferIndex = 0;
                } else {
                    // Append the current character
                    messageBuffer.insert(bufferIndex++, c);
                }
            }

            message = dispatchMessageQue();

            if (message != null)
                return (message);

        }

        // We've exceeded the timeout without creating a message
        return (null);
    }

    private Message dispatchMessageQue() {
        // Check the message que
        // If there is anything in
        // the que, fire that off
        synchronized (messageQue) {
            if (messageQue.size() > 0) {
                Message message = (Message) messageQue.get(0);
                messageQue.remove(0);

                return (message);
            }
        }

        return (null);
    }

    // Checks a name to see if it follows naming conventions/ constraints.
    // The following characters are allowed in a name (not including ones
    // used for arrays): alphanumeric (both cases), dots, and dashes.
    // Array should be specified using [ x ] notation following the name of the array.
    public static boolean checkName(String name) {
        // Check to see if array ID or not
        String s;
        boolean arrayOk = false;
        int pos = name.indexOf("[");

        if (pos > 0) {
            s = name.substring(0, pos);
            String arrayIdentifier = name.substring(pos);

            arrayOk = Pattern.matches("\\[[0-9]*\\]", arrayIdentifier);
        } else if (pos < 0) {
            s = name;
            arrayOk = true;
        } else {
            return (false);
        }

        return (Pattern.matches("[0-9a-zA-Z.-]{" + s.length() + "}", s) && arrayOk);
    }
}
