/*
 * Runs the SSL 3.0 protocol over an ordinary TCP socket. The client side does its handshake inside
 * the constructor. The server side waits for performAcceptHandshake. Every incoming record is read
 * by getData, which routes its payload into one of four RecordInputStreams by content type. Alerts
 * are handled at once, and handshake records that arrive after a handshake start a renegotiation.
 * Outgoing handshake messages are added to the MD5 and SHA digests kept in SSLState, then
 * collected in handshakeBuf until flushHandshake sends them as one record. The state and the
 * streams only exist after initialize, so no I/O or getter may be used before the handshake
 * starts.
 */
package talletix.SSL;

import talletix.MyPushbackInputStream;
import talletix.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/** Implements an SSL socket.

 <ul>
 <li> First, create an SSLParams object
 <li> Next, use one of the SSLSocket constructors, providing the
 * SSLParams object as a parameter.
 <li> You can then obtain the server certificate if necessary and the session parameters
 <li>Data is sent and received using the streams obtained from
 * getOutputStream and getInputStream, respectively
 </ul>

 <p> The class supports client and server resumable sessions, client
 * authentication and renegotiation.
 */

public class SSLSocket extends Socket
{

    /** Construct an SSL socket connecting to port on a given host

     @param host Host to connect to
     @param port Port number to use
     */
    public SSLSocket(String host, int port)
            throws UnknownHostException,IOException {
        // Uses a freshly built default SSLParams, so the client offers whatever cipher suites that
        // object holds by default.
        this(host, port, new SSLParams());
    }

    /** Construct an SSL socket connecting to a port on a given host
     * using the parameters given

     @param host Host to connect to
     @param port Port number to use
     @param par Parameters to use
     */
    public SSLSocket(String host, int port, SSLParams par)
            throws UnknownHostException,IOException {

        // Opens the TCP connection first. If it fails, the exception propagates and no SSL state
        // is ever created.
        super(host, port);

        /* Initiate handshake */

        if (SSLState.debug)
            System.out.println("Connected to "+host+" "+port);

        // The whole client handshake runs inside the constructor: when the constructor returns
        // normally, the session is already negotiated; on failure an IOException escapes after
        // abort() has closed the socket.
        initialize(true, par);

    }

    /** Creates the server side of an SSL socket. The handshake is
     * performed later by performAcceptHandshake().
     * @param par SSL parameters to use
     */
    public SSLSocket(SSLParams par) throws IOException {
        // Leaves the socket unconnected and state null; performAcceptHandshake relies on state
        // still being null to accept the call.
        super();
        // This is the only constructor that stores par. On client sockets it stays null, so
        // performAcceptHandshake refuses to run on them.
        this.par = par;
    }

    /** Once you have created an SSLSocket using the SSLSocket(SSLParams) constructor,
     * not yet connected, you can perform the SSL handshake
     */
    public void performAcceptHandshake() throws IOException {
        // Rejects sockets made by the client constructors, where par is null, and sockets whose
        // handshake has already started, where state is set, so the server handshake runs at most
        // once.
        if (par==null || state!=null)
            throw new IOException("performAcceptHandshake() must "+
            "be invoked on uninitialized sockets");
        initialize(false, par);
    }

    /** Returns the SSL parameters in effect */
    public SSLParams getParams() {
        // Reads through state, which is only assigned in initialize, so this must not be called
        // before the handshake has started.
        return state.params;
    }


    /* - - - - - - - - - - - helper definitions - - - - - - - - - - - */

    /** Initialize an SSLSocket */
    protected void initialize(boolean client, SSLParams par)
            throws IOException {

        // One stream per content type; getData appends each record's payload to the matching one.
        // They must exist before SSLState is created and the handshake begins, because the
        // handshake reads from handshakeStream and ccsStream.
        ccsStream = new RecordInputStream(this, ContentType.change_cipher_spec);
        alertStream = new RecordInputStream(this, ContentType.alert);
        handshakeStream = new RecordInputStream(this, ContentType.handshake);
        dataStream = new RecordInputStream(this, ContentType.application_data);

        is = new MyPushbackInputStream(new BufferedInputStream(super.getInputStream(),
                20480));
        // Output is buffered, but sendRecord flushes after every record, so the buffer only joins
        // the header bytes and the fragment into one write.
        os = new BufferedOutputStream(super.getOutputStream(),
                20480);

        // SSLState is built only after the streams, and the role flag chosen here decides which
        // side of the handshake runs below.
        state = new SSLState(this, client, par);
        if (client) {
            clientInit();
        }
        else serverInit();
    }


    /**
     * Non-null only while a handshake runs. Then sendHandshake appends to it instead of writing a
     * record, and flushHandshake later sends everything gathered as a single handshake record.
     * Both handshake routines set it back to null on success, so later messages such as a
     * hello_request go out straight away.
     */
    ByteArrayOutputStream handshakeBuf;

    /**
     * Client handshake, used both for the first connection and when the server asks for
     * renegotiation. It either resumes the session named by state.sessionID or performs a full key
     * exchange, then ends with both Finished messages exchanged.
     */
    protected void clientInit() throws IOException {
        try {
            V2ClientHello v2ch;
            ClientHello ch;
            Handshake handshake;

            // The buffer is kept if an earlier attempt failed before clearing it; it is only
            // created when absent.
            if (handshakeBuf==null)
                handshakeBuf = new ByteArrayOutputStream();

            // With handshakeInProgress set, getData no longer treats incoming handshake records as
            // a renegotiation request and accepts change_cipher_spec. Clearing finishedReceived
            // makes application data fatal until the server's Finished arrives.
            state.handshakeInProgress = true;
            state.finishedReceived=false;
            // Restarts both digests so the Finished messages of this handshake cover only the
            // messages exchanged from here on.
            state.md5Handshake.init();
            state.shaHandshake.init();

            /* Send hello */
            if (state.params.useV2Hello && state.sessionID==null) {
                // The version 2 hello is only used for a new session. It is written straight to os
                // rather than through sendHandshake, so it is not wrapped in an SSL 3 record.
                v2ch = new V2ClientHello(state.params.clientCipherSuites,
                        state.rng,
                        state.sessionID,
                        state);
                // The client random is kept in state because computeSecrets and the Finished
                // messages later need it together with the server random.
                state.clientRandom = v2ch.getRandom();

                v2ch.output(os);
                os.flush();
                if (SSLState.debug)
                    System.out.println("V2 client hello sent: "+v2ch);
            }
            else {
                // A non-null state.sessionID is sent here to ask the server to resume that
                // session.
                ch = new ClientHello(state.params.clientCipherSuites,
                        state.rng,
                        state.sessionID);
                state.clientRandom = ch.random;

                // Buffered by sendHandshake; the flush right after sends it now, because the next
                // step blocks waiting for the server's reply.
                sendHandshake(HandshakeType.client_hello, ch);
                flushHandshake();

                if (SSLState.debug)
                    System.out.println("V3 client hello sent: "+ch);
            }

            /* Receive server hello */
            handshake = getHandshake();
            if (SSLState.debug)
                System.out.println("Received "+handshake);

            // The first message must be server_hello; anything else is answered with a fatal
            // unexpected_message alert and the connection is closed.
            if (handshake.msgType.type != HandshakeType.server_hello) {
                sendAlert(Alert.fatal, Alert.unexpected_message);
                abort();
                throw new IOException("Unexpected message");
            }

            // The cast relies on Handshake having parsed the body according to msgType, which was
            // just checked to be server_hello.
            ServerHello sh = (ServerHello) handshake.body;
            state.serverRandom = sh.random;

            if (SSLState.debug) {
                System.out.println("state.sessionID = "+state.sessionID+
                ", sh.sessionID = "+sh.sessionID+
                ", state.currentCS.cipherSuite = "+state.currentCS.cipherSuite+
                ", sh.cipherSuite = "+sh.cipherSuite);
            }

            // Resumes only if the client offered an ID and the server echoed a non-empty identical
            // ID with the same cipher suite as the stored session. Any difference, such as the
            // server answering with a different ID, falls through to a full handshake.
            if (state.sessionID != null &&
                    sh.sessionID.id.length>0 &&
                    state.sessionID.equals(sh.sessionID) &&
                    sh.cipherSuite==state.currentCS.cipherSuite) {
                /* Re-use session */
                if (SSLState.debug)
                    System.out.println("Resuming session "+state.sessionID);

                if (SSLState.debug)
                    System.out.println("Using session params "+state.getSessionParams());

                // Builds a new CipherSpec from the same suite rather than keeping the old object.
                state.currentCS = new CipherSpec(sh.cipherSuite);

                // Runs only after both randoms are stored in state, since the new keys depend on
                // this connection's hello exchange.
                state.computeSecrets();

                /* Receive change_cipher_spec */
                getChangeCipherSpec();
                if (SSLState.debug)
                    System.out.println("ChangeCipherSpec received");
                // In a resumed session the server sends change_cipher_spec and Finished first. The
                // client therefore reads them, and finishHandshake is called between the two.
                state.finishHandshake();

                handshake = getHandshake();
                if (SSLState.debug)
                    System.out.println("Received "+handshake);
                if (handshake.msgType.type != HandshakeType.finished) {
                    sendAlert(Alert.fatal, Alert.unexpected_message);
                    abort();
                    throw new IOException("Unexpected message");
                }
                // From here on, application data from the server is accepted by getData.
                state.finishedReceived= true;

                // Sending change_cipher_spec turns on the write cipher, so the Finished message
                // that follows is the first record protected by the new keys.
                sendChangeCipherSpec();
                if (SSLState.debug) {
                    System.out.println("ChangeCipherSpec sent");
                    System.out.println("cipherSpec = "+state.currentCS);
                }


                state.finishHandshake();

                // The true argument marks the client's Finished; the server builds its own with
                // false.
                sendHandshake(HandshakeType.finished,
                        new Finished(state, true));
                flushHandshake();
                if (SSLState.debug)
                    System.out.println("Finished sent");

            }
            else {
                /* New session: take the session ID the server assigned */
                state.sessionID = sh.sessionID;

                // The server may only pick a suite from the client's own list; anything else ends
                // the handshake with handshake_failure.
                if (!supportedClientCS(sh.cipherSuite)) {
                    sendAlert(Alert.fatal, Alert.handshake_failure);
                    abort();
                    throw new IOException("Unsupported ciphersuite requested");
                }
                if (SSLState.debug)
                    System.out.println("Using ciphersuite "+Integer.toString(sh.cipherSuite,16));


                // The CipherSpec decides which certificate type and key exchange the loop below
                // expects.
                state.currentCS = new CipherSpec(sh.cipherSuite);

                // Remembered until server_hello_done, because the client certificate may only be
                // sent after all server messages have been read.
                boolean clientCertRequested= false;

                /* Get optional certificate, server key exchange,
               client certificate request, or server hello done message */
                do {
                    // Accepts certificate, server_key_exchange and certificate_request in any
                    // order, and keeps reading until server_hello_done. Any other message type
                    // aborts.
                    handshake = getHandshake();
                    if (SSLState.debug)
                        System.out.println("Received "+handshake);

                    switch (handshake.msgType.type) {
                    case HandshakeType.certificate:
                        state.serverCert = (SSLCertificate) handshake.body;

                        // The certificate's key algorithm must match the suite's certificate type.
                        // Other certificate types have no case here and accept any key.
                        switch (state.currentCS.serverCertType) {

                        case CipherSpec.ANON: /* an anonymous server must not have a certificate */
                            sendAlert(Alert.fatal, Alert.unexpected_message);
                            abort();
                            throw new IOException("An anonymous server sent a certificate");
                        case CipherSpec.RSA:
                            if (!state.serverCert.getPublicKey().getAlgorithm().equals("RSA")) {
                                sendAlert(Alert.fatal, Alert.unsupported_certificate);
                                abort();
                                throw new IOException("Certificate of type "+
                                        state.serverCert.getPublicKey().getAlgorithm()+
                                        " was received instead of RSA");
                            }
                            break;
                        case CipherSpec.DSA:
                            if (!state.serverCert.getPublicKey().getAlgorithm().equals("DSA")) {
                                sendAlert(Alert.fatal, Alert.unsupported_certificate);
                                abort();
                                throw new IOException("Certificate of type "+
                                        state.serverCert.getPublicKey().getAlgorithm()+
                                        " was received instead of DSA");
                            }
                            break;
                        }
                        break;
                    case HandshakeType.server_key_exchange:
                        // For a non-anonymous suite the key-exchange parameters are only accepted
                        // after the certificate has been stored.
                        if (state.currentCS.serverCertType != CipherSpec.ANON && state.serverCert==null) {
                            sendAlert(Alert.fatal, Alert.handshake_failure);
                            abort();
                            throw new IOException("ServerKeyExchange received before certificate");
                        }
                        state.skx = (ServerKeyExchange) handshake.body;
                        break;
                    case HandshakeType.certificate_request:
                        if (state.currentCS.serverCertType == CipherSpec.ANON) {
                            /* Anonymous servers must not request certificates */
                            sendAlert(Alert.fatal, Alert.handshake_failure);
                            abort();
                            throw new IOException("An anonymous server requesting client certificate");
                        }
                        /* We may or may not send a certificate,  cf. below */
                        clientCertRequested = true;
                        break;
                    case HandshakeType.server_hello_done:
                        break;
                    default:
                        sendAlert(Alert.fatal, Alert.unexpected_message);
                        abort();
                        throw new IOException("Unexpected message");
                    }

                    /* If state.serverCert != null, then we have a server certificate */
                    /* if state.skx != null, then we have a server key exchange message */
                } while (handshake.msgType.type != HandshakeType.server_hello_done);

                /* Now we process the server hello done */

                /* A non-anonymous server must have sent its certificate */
                if (state.currentCS.serverCertType != CipherSpec.ANON && state.serverCert==null) {
                    sendAlert(Alert.fatal, Alert.handshake_failure);
                    abort();
                    throw new IOException("No certificate was received");
                }

                // If a certificate was asked for but none is configured, a warning no_certificate
                // alert is sent instead of a Certificate message. Otherwise the certificate is
                // buffered with the other handshake messages.
                if (clientCertRequested) {
                    if (state.clientCert==null)
                        sendAlert(Alert.warning, Alert.no_certificate);
                    else sendHandshake(HandshakeType.certificate,
                            state.clientCert);
                }

                // A DH suite cannot build the client key exchange without the server's DH
                // parameters from server_key_exchange.
                if (state.currentCS.keyExchange == CipherSpec.DH &&
                        state.skx==null) {
                    sendAlert(Alert.fatal, Alert.handshake_failure);
                    abort();
                    throw new IOException("No serverKeyExchange was received for DH");
                }

                ClientKeyExchange ckx;
                // For DH the exchange is built from the server's parameters. For any other suite
                // it is built from the server certificate, which is null for anonymous non-DH
                // suites.
                if (state.currentCS.keyExchange == CipherSpec.DH)
                    ckx = new ClientKeyExchange(state.skx, state.rng, state);
                else
                    ckx = new ClientKeyExchange(state.serverCert, state.rng, state);

                // Sending adds this message to the digests before CertificateVerify is built
                // below, so the verify message covers the key exchange too.
                sendHandshake(HandshakeType.client_key_exchange, ckx);
                if (SSLState.debug)
                    System.out.println("ClientKeyExchange sent: "+ckx);

                // The pre-master secret is copied into state, then erased from the message object.
                // computeMasterSecret must follow this copy and come before CertificateVerify and
                // computeSecrets.
                state.preMasterSecret = ckx.preMasterSecret();
                ckx.erasePMS();
                state.computeMasterSecret();

                /* We need to send certificate_verify */
                if (clientCertRequested && state.clientCert!=null)
                    sendHandshake(HandshakeType.certificate_verify,
                            new CertificateVerify(state));

                // Certificate, client key exchange and certificate verify go out as one record
                // here. change_cipher_spec is a separate record type, and these messages must
                // reach the wire before it.
                flushHandshake();

                // Keys are derived before sendChangeCipherSpec, which enables the write cipher
                // with them.
                state.computeSecrets();

                sendChangeCipherSpec();
                if (SSLState.debug)
                    System.out.println("ChangeCipherSpec sent");

                // Called after change_cipher_spec and before building Finished, the same order
                // used on the receive side below.
                state.finishHandshake();

                sendHandshake(HandshakeType.finished,
                        new Finished(state, true));
                flushHandshake();
                if (SSLState.debug)
                    System.out.println("Finished sent");

                // Enables the read cipher, so the server's Finished that follows is decrypted with
                // the new keys.
                getChangeCipherSpec();
                if (SSLState.debug)
                    System.out.println("ChangeCipherSpec received");


                if (SSLState.debug)
                    System.out.println("cipherSpec = "+state.currentCS);

                state.finishHandshake();

                handshake = getHandshake();
                if (SSLState.debug)
                    System.out.println("Received "+handshake);
                if (handshake.msgType.type != HandshakeType.finished) {
                    sendAlert(Alert.fatal, Alert.unexpected_message);
                    abort();
                    throw new IOException("Unexpected message");
                }
                // Marks the end of the handshake for getData's check on application data.
                state.finishedReceived = true;
            }
        }
        catch (IOException ioe) {
            // Any failure closes the connection. abort() returns at once if an inner step already
            // aborted, so the earlier abort calls before throws are not repeated.
            abort();
            throw ioe;
        }

        // Reached only on success. Clearing the buffer makes later handshake messages bypass
        // buffering, and leaving handshakeInProgress means handshake records will now be treated
        // as renegotiation.
        handshakeBuf = null;
        state.handshakeInProgress = false;

        // Digests restart empty, so nothing exchanged between handshakes counts toward the next
        // handshake's Finished messages.
        state.md5Handshake.init();
        state.shaHandshake.init();
    }

    /**
     * Server handshake entry point. It reads the client's hello in either the version 2 or the SSL
     * 3 format, stores the client random and version, then hands the offered suites and session ID
     * to serverInit2.
     */
    protected void serverInit() throws IOException {
        try {
            V2ClientHello v2ch;
            ClientHello ch;
            Handshake msg;

            state.handshakeInProgress = true;
            state.finishedReceived=false;
            state.md5Handshake.init();
            state.shaHandshake.init();

            // Decides by peeking at the first byte of input; useV2Hello pushes the byte back so
            // the parsers below still see it.
            if (useV2Hello()) {
                if (SSLState.debug)
                    System.out.println("Client is not using V3 hello");

                // The version 2 hello is parsed straight from the raw stream, because it is not
                // framed as an SSL 3 record.
                v2ch = new V2ClientHello(state);
                v2ch.input(is);

                if (SSLState.debug)
                    System.out.println("Received "+v2ch);

                // Only a client announcing major version 3 is accepted; the connection is closed
                // without an alert otherwise.
                if (v2ch.version.major!=3) {
                    abort();
                    throw new IOException("Client does not support SSL3");
                }

                state.clientRandom = v2ch.getRandom();
                state.clientVersion = v2ch.version;

                // Continues with the suites and session ID taken from the version 2 hello, the
                // same way as for a version 3 hello.
                serverInit2(v2ch.getCipherSuites(),
                        v2ch.getSessionID());

            }
            else {
                if (SSLState.debug)
                    System.out.println("Client is using V3 hello");

                // Read through getHandshake, so the client hello enters the digests that the
                // Finished messages later check.
                msg = getHandshake();
                if (SSLState.debug)
                    System.out.println("Received "+msg);

                // The first handshake message must be client_hello, or the server sends a fatal
                // unexpected_message alert.
                if (msg.msgType.type != HandshakeType.client_hello) {
                    sendAlert(Alert.fatal, Alert.unexpected_message);
                    abort();
                    throw new IOException("Unexpected message");
                }

                ch = (ClientHello) msg.body;
                state.clientRandom = ch.random;
                state.clientVersion = ch.version;

                serverInit2(ch.cipherSuites,
                        ch.sessionID);
            }
        }
        catch (IOException ioe) {
            abort();
            throw ioe;
        }
    }

    /* Second part of server handshake initialization, called once the client
       hello has been received. It is also used for renegotiation.
     */

    protected void serverInit2(short[] cipherSuites, SessionID sessionID)
            throws IOException {
        // Server handshake after the client hello: it chooses between resuming a cached session
        // and a full handshake, and runs the matching message sequence. It is also reached from
        // processHandshake when a client hello arrives after the first handshake.
        try {
            int cipherSuite;
            Handshake msg;

            if (handshakeBuf==null)
                handshakeBuf = new ByteArrayOutputStream();

            state.handshakeInProgress = true;
            state.finishedReceived=false;

            // canResume starts as "caching is possible" and is narrowed below to "this exact
            // session can be resumed".
            boolean canResume = (state.params.resumableSessions &&
                    state.sessionCache!=null);

            if (canResume) {
                if (SSLState.debug)
                    System.out.println("Checking whether "+sessionID+" is in cache");
                // The cache is looked up with the session ID the client offered.
                if (state.sessionCache.containsKey(sessionID)) {
                    if (SSLState.debug)
                        System.out.println("Session in cache");
                    SessionParams sp = (SessionParams) state.sessionCache.get(sessionID);
                    // A cached session is only resumed if its suite is still among the suites
                    // offered now. For example, if the cached suite is missing from the offer,
                    // canResume becomes false and a full handshake follows.
                    if (containsCS(cipherSuites, sp.cipherSuite)) {
                        canResume = true;
                        if (SSLState.debug)
                            System.out.println("Using session params "+sp);
                        // Loads the cached parameters into state; the resume branch below reuses
                        // state.currentCS.cipherSuite and state.sessionID from them.
                        state.setSessionParams(sp);
                    }
                    else {
                        canResume = false;
                    }
                }
                else canResume = false;
            }

            // A new session gets a random ID when sessions are resumable and a SessionID built
            // without arguments otherwise. A resumed session keeps the ID that setSessionParams
            // put in state.
            if (state.params.resumableSessions && !canResume)
                state.sessionID = new SessionID(state.rng);
            else if (!canResume) state.sessionID = new SessionID();

            if (!canResume) {
                /* This code should be executed if this is a new session */

                cipherSuite = serverCipherSuite(cipherSuites);
                // -1 from serverCipherSuite means no suite is shared by the client and the server
                // lists.
                if (cipherSuite==-1) {
                    sendAlert(Alert.fatal, Alert.handshake_failure);
                    abort();
                    throw new IOException("Unsupported ciphersuites requested");
                }
                else {
                    if (SSLState.debug)
                        System.out.println("Using ciphersuite "+Integer.toString(cipherSuite,16));
                }

                // The suite was masked to 0 through 65535, so casting back to short restores the
                // original 16 bits.
                ServerHello sh = new ServerHello((short) cipherSuite,
                        state.sessionID,
                        state.rng);
                state.serverRandom = sh.random;

                // The CipherSpec must be set before selectServerCert and the certificate checks
                // below, which depend on its certificate type and key exchange.
                state.currentCS = new CipherSpec(sh.cipherSuite);

                /* Here we select our certificate */
                state.selectServerCert();

                // Buffered, not flushed: every message up to server_hello_done goes out in one
                // handshake record.
                sendHandshake(HandshakeType.server_hello, sh);
                if (SSLState.debug)
                    System.out.println("Server hello sent");

                // The certificate is checked against the suite before sending, so a setup that
                // does not match fails on the server side instead of being rejected by the client.
                if (state.currentCS.serverCertType != CipherSpec.ANON) {

                    /* A non-anonymous cipher suite needs a server certificate */
                    if (state.serverCert==null) {
                        abort();
                        throw new IOException("No server certificate set");
                    }

                    /* The certificate key type must match the cipher suite */
                    if (state.currentCS.serverCertType == CipherSpec.RSA &&
                            !state.serverCert.getPublicKey().getAlgorithm().equals("RSA")) {
                        abort();
                        throw new IOException("RSA server certificate expected, "+
                                state.serverCert.getPublicKey().getAlgorithm()+
                                " present");
                    }
                    if (state.currentCS.serverCertType == CipherSpec.DSA &&
                            !state.serverCert.getPublicKey().getAlgorithm().equals("DSA")) {
                        abort();
                        throw new IOException("DSA server certificate expected, "+
                                state.serverCert.getPublicKey().getAlgorithm()+
                                " present");
                    }

                    if (SSLState.debug)
                        System.out.println("serverCert = "+state.serverCert);

                    sendHandshake(HandshakeType.certificate, state.serverCert);

                    if (SSLState.debug)
                        System.out.println("Server certificate sent");
                }


                /* Here we send DH parameters */
                if (state.currentCS.keyExchange == CipherSpec.DH) {
                    // DH parameters come from SSLParams. The message is also stored in state.skx,
                    // where the later key exchange can reach it.
                    ServerKeyExchange skx = new ServerKeyExchange(state.rng,
                            state.params.dhModulus,
                            state.params.dhGenerator,
                            state);
                    state.skx = skx;

                    sendHandshake(HandshakeType.server_key_exchange, skx);
                    if (SSLState.debug)
                        System.out.println("Server key exchange sent");
                }

                /* If a temporary RSA key is set, we are going to send a SKX message */
                if (state.currentCS.keyExchange == CipherSpec.RSA &&
                        state.tempKey != null) {
                    // With a temporary RSA key present, its public key is sent in a server key
                    // exchange message for the client to use.
                    ServerKeyExchange skx = new ServerKeyExchange(state.tempKey.getPublicKey(),
                            state);
                    state.skx = skx;
                    sendHandshake(HandshakeType.server_key_exchange,
                            skx);
                    if (SSLState.debug)
                        System.out.println("Server key exchange sent");
                }

                /* If client authentication is requested, we are going to send a client certificate request  */
                if (state.params.requestClientCert && state.currentCS.serverCertType != CipherSpec.ANON) {
                    // A certificate request is only sent for non-anonymous suites, matching the
                    // client's rule that anonymous servers must not ask for one.
                    sendHandshake(HandshakeType.certificate_request,
                            new CertificateRequest(state.params.clientCertTypes,
                                    state.params.clientRootCAs));
                }

                // Closes the server's first flight; the flush sends all buffered messages as one
                // record, after which the server waits for the client.
                sendHandshake(HandshakeType.server_hello_done, new ServerHelloDone());
                flushHandshake();
                if (SSLState.debug)
                    System.out.println("ServerHelloDone sent");


                // The client answers either with a certificate, which is only accepted if one was
                // requested and the suite is not anonymous, or with client_key_exchange directly.
                // Any other message, including an unrequested certificate, is fatal.
                msg = getHandshake();
                if (SSLState.debug)
                    System.out.println("Received "+msg);

                if (msg.msgType.type == HandshakeType.certificate &&
                        state.params.requestClientCert &&
                        state.currentCS.serverCertType != CipherSpec.ANON)  {
                    state.clientCert = (SSLCertificate) msg.body;
                    // Only RSA or DSA client keys are accepted; any other algorithm causes a fatal
                    // unsupported_certificate alert.
                    if (state.clientCert.getPublicKey().getAlgorithm().equals("RSA") ||
                            state.clientCert.getPublicKey().getAlgorithm().equals("DSA")) {
                        msg = getHandshake();
                        if (SSLState.debug)
                            System.out.println("Received "+msg);
                    }
                    else {
                        sendAlert(Alert.fatal, Alert.unsupported_certificate);
                        abort();
                        throw new IOException("Certificate of type "+
                                state.clientCert.getPublicKey().getAlgorithm()+
                                " was received instead of RSA or DSA");
                    }

                    if (msg.msgType.type != HandshakeType.client_key_exchange) {
                        sendAlert(Alert.fatal, Alert.unexpected_message);
                        abort();
                        throw new IOException("Unexpected message");
                    }

                    // The pre-master secret is copied into state, then erased from the message,
                    // before computeMasterSecret uses it.
                    ClientKeyExchange ckx = (ClientKeyExchange) msg.body;

                    state.preMasterSecret = ckx.preMasterSecret();
                    ckx.erasePMS();

                    state.computeMasterSecret();

                    /* We expect a certificate verify message from the client */
                    msg = getHandshake();
                    if (SSLState.debug)
                        System.out.println("Received "+msg);
                    if (msg.msgType.type != HandshakeType.certificate_verify) {
                        sendAlert(Alert.fatal, Alert.unexpected_message);
                        abort();
                        throw new IOException("Unexpected message");
                    }

                }
                else if (msg.msgType.type == HandshakeType.client_key_exchange) {

                    // The client skipped the certificate, for example after sending a
                    // no_certificate warning, which processAlert ignores. That is only fatal when
                    // a client certificate is required.
                    if (state.params.requireClientCert) {
                        sendAlert(Alert.fatal, Alert.bad_certificate);
                        abort();
                        throw new IOException("No client certificate received");
                    }

                    ClientKeyExchange ckx = (ClientKeyExchange) msg.body;

                    state.preMasterSecret = ckx.preMasterSecret();
                    ckx.erasePMS();

                    state.computeMasterSecret();
                }
                else {
                    sendAlert(Alert.fatal, Alert.unexpected_message);
                    abort();
                    throw new IOException("Unexpected message");
                }

                // Keys must exist before the client's change_cipher_spec is read, because
                // getChangeCipherSpec enables the read cipher with them.
                state.computeSecrets();

                /* Client should change cipher spec after the key exchange */

                getChangeCipherSpec();
                if (SSLState.debug)
                    System.out.println("ChangeCipherSpec received");

                // Called between the client's change_cipher_spec and its Finished, mirroring the
                // client's order.
                state.finishHandshake();

                msg = getHandshake();
                if (SSLState.debug)
                    System.out.println("Received "+msg);
                if (msg.msgType.type != HandshakeType.finished) {
                    sendAlert(Alert.fatal, Alert.unexpected_message);
                    abort();
                    throw new IOException("Unexpected message");
                }
                // From now on getData accepts application data.
                state.finishedReceived = true;

                // In a full handshake the server sends its change_cipher_spec and Finished only
                // after checking the client's Finished.
                sendChangeCipherSpec();
                if (SSLState.debug)
                    System.out.println("ChangeCipherSpec sent");


                if (SSLState.debug)
                    System.out.println("cipherSpec = "+state.currentCS);

                state.finishHandshake();

                sendHandshake(HandshakeType.finished,
                        new Finished(state, false));
                flushHandshake();
                if (SSLState.debug)
                    System.out.println("Finished sent");
            }
            else {
                /* This code is executed if an old session can be reused */
                if (SSLState.debug)
                    System.out.println("Resuming session "+state.sessionID);

                // A resumed session reuses the cached suite and session ID, but ServerHello still
                // generates a fresh server random, so new keys are derived.
                ServerHello sh = new ServerHello(state.currentCS.cipherSuite,
                        state.sessionID,
                        state.rng);
                state.serverRandom = sh.random;

                sendHandshake(HandshakeType.server_hello, sh);
                // Flushed now because change_cipher_spec is a separate record and must follow
                // server_hello on the wire.
                flushHandshake();
                if (SSLState.debug)
                    System.out.println("Server hello sent");

                state.computeSecrets();

                // When resuming, the server sends change_cipher_spec and Finished first and then
                // waits for the client's, the reverse of the full handshake.
                sendChangeCipherSpec();
                if (SSLState.debug)
                    System.out.println("ChangeCipherSpec sent");


                state.finishHandshake();

                sendHandshake(HandshakeType.finished,
                        new Finished(state, false));
                flushHandshake();
                if (SSLState.debug)
                    System.out.println("Finished sent");

                getChangeCipherSpec();
                if (SSLState.debug) {
                    System.out.println("ChangeCipherSpec received");
                    System.out.println("cipherSpec = "+state.currentCS);
                }

                state.finishHandshake();

                msg = getHandshake();
                if (SSLState.debug)
                    System.out.println("Received "+msg);
                if (msg.msgType.type != HandshakeType.finished) {
                    sendAlert(Alert.fatal, Alert.unexpected_message);
                    abort();
                    throw new IOException("Unexpected message");
                }
                state.finishedReceived = true;
            }

            // Only newly negotiated sessions are added to the cache; a resumed session came from
            // it.
            if (state.params.resumableSessions && !canResume)  state.cacheSession();
        }
        catch (IOException ioe) {
            abort();
            throw ioe;
        }

        // Reached only on success; see the matching reset at the end of clientInit.
        handshakeBuf = null;
        state.handshakeInProgress = false;

        state.md5Handshake.init();
        state.shaHandshake.init();

    }

    /* SOCKET INPUT AND OUTPUT

      Sending and receiving handshakes, alerts, change_cipher_spec and
      application data records
     */

    protected void sendHandshake(int msgType,
                                 HandshakeMessage msg)
            throws IOException {
        // Serializes the message, adds it to both digests and then either buffers it or sends it.
        // Every handshake message sent goes through here, so the digests see them in send order.
        Handshake handshake = new Handshake(msgType, msg, state);

        byte[] handshakeBytes = Utils.toBytes(handshake);
        /* Writing the message failed, and aborted the connection */
        if (state.aborted)
            throw new IOException("Handshake message "+msgType+" could not be written");
        // The exact bytes written are added to the digests, the same way getHandshake adds
        // received messages, so both peers hash the same sequence.
        state.md5Handshake.update(handshakeBytes);
        state.shaHandshake.update(handshakeBytes);
        state.md5Handshake.computeCurrent();
        state.shaHandshake.computeCurrent();

        // A null buffer means no handshake is running, as after renegotiate sends a hello_request;
        // the message then goes out at once as its own record.
        if (handshakeBuf!=null) {
            /* While a handshake is in progress, messages are buffered
           until flushHandshake() is called
             */
            handshakeBuf.write(handshakeBytes);
        }
        else sendRecord(ContentType.handshake, handshakeBytes);
    }

    /**
     * Does nothing outside a handshake. An empty buffer produces no record, and reset keeps the
     * buffer object for the next flight.
     */
    public void flushHandshake() throws IOException {
        if (handshakeBuf==null) return;

        byte[] ba = handshakeBuf.toByteArray();

        if (ba.length!=0)
            sendRecord(ContentType.handshake, ba);

        handshakeBuf.reset();
    }

    /**
     * Alerts never go through handshakeBuf; they are written at once as their own record, even in
     * the middle of a handshake.
     */
    protected void sendAlert(int level, int description)
            throws IOException {
        Alert alert = new Alert(level, description);

        sendRecord(ContentType.alert, Utils.toBytes(alert));
    }

    /**
     * change_cipher_spec is still sent under the old write state. sendRecord then raises outSeqNum
     * to at least 1, and the reset to 0 makes the next record, the Finished, the first under the
     * new cipher.
     */
    protected void sendChangeCipherSpec() throws IOException {
        sendRecord(ContentType.change_cipher_spec,
                Utils.toBytes(new ChangeCipherSpec()));
        state.outSeqNum = 0;
        if (SSLState.debug)
            System.out.println("Enabling write cipher");
        state.enableWriteCipher();
    }

    void sendData(byte[] data) throws IOException {
        sendData(data, 0, data.length);
    }

    /** Send data to socket */
    void sendData(byte[] data, int off, int len) throws IOException {
        // A zero-length write produces no record at all.
        if (len==0) return;
        sendRecord(ContentType.application_data, data, off, len);
        if (SSLState.debug)
            System.out.println("Sent application data "+
                    Utils.toHexString(data, off, len));
    }

    void sendData(String data) throws IOException {
        // Converts with the platform default charset.
        sendData(data.getBytes());
    }


    protected void sendRecord(int type, byte[] fragment) throws IOException {
        sendRecord(type, fragment, 0, fragment.length);
    }

    /**
     * The fragment is prepared by state.writeFragment before anything is written. Then the record
     * goes out as content type, protocol version 3.0, then the fragment's own output. The flush
     * sends every record immediately.
     */
    protected void sendRecord(int type, byte[] fragment, int off, int len) throws IOException {
        state.writeFragment.init(type,fragment, off, len);

        /* Record header: content type and protocol version 3.0 */
        os.write(type);
        os.write(3);
        os.write(0);

        state.writeFragment.output(os);
        os.flush();

        // Counts records sent since the last change_cipher_spec; sendChangeCipherSpec resets it.
        state.outSeqNum++;
    }

    /* This method should be invoked whenever input is requested; only the method
     * below (getData) should invoke this method, to prevent dealing with the stream
     * in an inconsistent state
     */
    void getRecord() throws IOException {
        // Reads one whole record into the shared state.readRecord, which getData uses at once; the
        // next call overwrites it.
        state.readRecord.input(is);
        state.inSeqNum++;

        if (SSLState.debug)
            System.out.println("Received record "+state.readRecord);

    }

    /* This method is the only one that invokes getRecord above */
    void getData() throws IOException {
        // Reads exactly one record and appends its payload to the stream for its content type. It
        // then checks the record against the handshake state. Every failure aborts the connection.
        try {
            RecordInputStream ris;

            SSLCiphertext r;
            getRecord();

            r = state.readRecord;
            // Any content type other than the four known ones gets a fatal unexpected_message
            // alert.
            switch (r.type) {
            case ContentType.application_data:
                ris = dataStream;
                break;
            case ContentType.change_cipher_spec:
                ris = ccsStream;
                break;
            case ContentType.alert:
                ris = alertStream;
                break;
            case ContentType.handshake:
                ris = handshakeStream;
                break;
            default:
                sendAlert(Alert.fatal, Alert.unexpected_message);
                abort();
                throw new IOException("Invalid content type "+r.type);
            }

            // The payload is queued before the checks below, so alerts and handshake messages can
            // then be read back from their streams.
            ris.addData(r.fragment.content, r.fragment.off, r.fragment.len);

            // Alerts are handled at once. Handshake data outside a handshake starts renegotiation.
            // change_cipher_spec outside a handshake is fatal, and so is application data before
            // the peer's Finished has been received.
            if (r.type == ContentType.alert)
                processAlerts();
            else if (r.type == ContentType.handshake && !state.handshakeInProgress)
                processHandshakes();
            else if (r.type == ContentType.change_cipher_spec && !state.handshakeInProgress) {
                sendAlert(Alert.fatal, Alert.unexpected_message);
                abort();
                throw new IOException("Unexpected change_cipher_spec received");
            }
            else if (r.type == ContentType.application_data && !state.finishedReceived) {
                sendAlert(Alert.fatal, Alert.unexpected_message);
                abort();
                throw new IOException("Application data received before finished");
            }
        }
        // In IOExceptions, protocol should be aborted
        catch(IOException ioe) {
            // Also catches the IOException that processAlert throws for a fatal alert, so
            // receiving one closes the connection.
            abort();
            throw ioe;
        }
    }

    /* Reads the next handshake message, skipping hello requests outside a handshake */
    protected Handshake getHandshake() throws IOException {
        // Reads handshake messages from handshakeStream and adds each one to the digests.
        Handshake handshake = new Handshake(state);

        // Outside a handshake, hello_request messages are read, hashed and skipped. During a
        // handshake the first message of any type is returned.
        do {
            handshake.input(handshakeStream);

            // The parsed message is serialized again to get the bytes to hash, so the digests see
            // the same encoding the sender hashed.
            byte[] handshakeBytes = Utils.toBytes(handshake);

            state.md5Handshake.update(handshakeBytes);
            state.shaHandshake.update(handshakeBytes);

            state.md5Handshake.computeCurrent();
            state.shaHandshake.computeCurrent();
        } while (!state.handshakeInProgress && handshake.msgType.type == HandshakeType.hello_request);
        return handshake;
    }


    /**
     * Consumes one change_cipher_spec from ccsStream, restarts the incoming sequence count and
     * enables the read cipher, so the next record is decrypted with the new keys.
     */
    protected void getChangeCipherSpec() throws IOException {
        new ChangeCipherSpec().input(ccsStream);
        state.inSeqNum = 0;

        if (SSLState.debug)
            System.out.println("Enabling read cipher");
        state.enableReadCipher();
    }

    /** Closes the connection. A close_notify alert is sent. */
    public void close() throws IOException {
        // Sends close_notify without waiting for the peer's reply.
        close(false);
    }

    /** Closes the connection. A close_notify alert is sent.
     * @param waitForClose If true, this will wait until the peer closes the connection
     */
    public void close(boolean waitForClose) throws IOException {
        // A socket that never started a handshake is just closed. After abort() the socket is
        // already closed and the secrets erased, so nothing more is done.
        if (state==null) super.close();
        if (state==null || state.aborted) return;

        try {
            // closeSent is also set by processAlert when it answers the peer's close_notify, so
            // the alert is sent at most once.
            if (!state.closeSent) {
                state.closeSent = true;
                try {
                    // A failed write is ignored, so the socket below is still closed and the
                    // secrets still erased.
                    sendAlert(Alert.warning, Alert.close_notify);
                }
                catch (IOException ioe) {
                }
            }
            // With waitForClose, the peer's close_notify is read before closing, and records that
            // arrive meanwhile are processed as usual.
            if (waitForClose) awaitClose();
            super.close();
        }
        finally {
            /* Erase the secrets */
            state.eraseSecrets();
        }
    }


    /** Returns the data stream. Only application data messages
     * can be read from this stream */
    public InputStream getInputStream() {
        // Always the same dataStream object, which only receives application_data payloads; it is
        // null before initialize.
        return dataStream;
    }

    /** Returns the data stream. Only application data messages
     * can be written to this stream */
    public OutputStream getOutputStream() {
        // Each call builds a new wrapper around this socket.
        return new SSLSocketOutputStream(this);
    }


    /* This is called when an alert packet has been received.
       The alerts are read
     */
    void processAlerts() throws IOException {
        // Decodes and handles every alert currently queued in alertStream.
        Alert alert = new Alert();

        // When alertStream is empty but bytes are waiting on the socket, records are read until
        // none are left. Each alert record read this way calls processAlerts again through
        // getData.
        if (alertStream.available()==0 && inputAvailable()>0) {
            /* This forces data from the stream into alertStream */
            while (inputAvailable()>0) {
                getData();
            }
        }

        // Alerts are parsed one at a time until the stream is empty. A fatal one throws from
        // processAlert and stops the loop.
        while (alertStream.available()>0) {

            if (SSLState.debug)
                System.out.println("Available on alertStream: "+alertStream.available());
            alert.input(alertStream);
            processAlert(alert);
        }
    }

    void processAlert(Alert alert)
            throws IOException {

        // A fatal alert becomes an IOException; getData catches it and aborts the connection.
        if (alert.level==Alert.fatal)
            throw new IOException("Alert: "+alert);

        if (SSLState.debug)
            System.out.println("Received alert "+alert);
        // Only close_notify has an effect; any other warning, such as no_certificate, is accepted
        // and ignored.
        switch (alert.description) {
        case Alert.close_notify:
            // Setting closed ends awaitClose and makes inputAvailable report 0.
            state.closed = true;
            if (!state.closeSent) {
                // The peer's close_notify is answered once with our own, and a failed write is
                // ignored.
                try {
                    sendAlert(Alert.warning, Alert.close_notify);
                }
                catch (IOException ioe) {}
                state.closeSent=true;
            }
            break;
        }
    }



    /* This is called when some handshakes have been processed.
       The handshakes should be concatenated, if they appear in several blocks
     */
    void processHandshakes()
            throws IOException {
        // Handles every complete handshake message queued while no handshake was running, one at a
        // time.
        Handshake handshake = new Handshake(state);

        while (handshakeStream.available()>0) {
            handshake.input(handshakeStream);

            processHandshake(handshake);
        }
    }

    /** Processes an individual handshake message */
    void processHandshake(Handshake handshake) throws IOException {

        // On the client, a hello_request starts a full clientInit. On the server, a client_hello
        // starts serverInit2. Every other message type arriving between handshakes is fatal.
        if (state.client && handshake.msgType.type == HandshakeType.hello_request) {
            clientInit();
        }
        else if (!state.client && handshake.msgType.type == HandshakeType.client_hello) {
            // This client hello was read here rather than through getHandshake, so it is added to
            // the digests by hand. It is the first message of the new handshake, since the digests
            // were reset when the last one ended.
            byte[] handshakeBytes = Utils.toBytes(handshake);

            state.md5Handshake.update(handshakeBytes);
            state.shaHandshake.update(handshakeBytes);

            state.md5Handshake.computeCurrent();
            state.shaHandshake.computeCurrent();

            state.handshakeInProgress=true;
            state.finishedReceived=false;

            ClientHello ch = (ClientHello) handshake.body;
            state.clientRandom = ch.random;
            state.clientVersion = ch.version;

            serverInit2(ch.cipherSuites, ch.sessionID);

            // Set only after serverInit2 returns, which ends the waiting loop in renegotiate.
            state.renegotiated = true;
        }
        else {
            sendAlert(Alert.fatal, Alert.unexpected_message);
            abort();
            throw new IOException("Unexpected handshake message received: "+handshake);
        }
    }


    /** Waits for the close_notify message from the other side */
    public void awaitClose() throws IOException {
        // Pumps records until processAlert sees close_notify. Data records read meanwhile are
        // queued in their streams.
        while (!state.closed) {
            getData();
        }
    }

    /** Abort the connection (in case of errors) */
    public void abort() throws IOException {
        // Can be called many times; only the first call removes the session from state, erases the
        // secrets and closes the socket. The cleanup runs before aborted is set.
        if (state.aborted) return;

        if (SSLState.debug)
            System.out.println("Aborting session");
        state.removeSession();
        state.eraseSecrets();
        super.close();
        state.aborted = true;
    }

    /**
     * Counts bytes waiting in the buffered input stream, not whole records. It reports 0 after
     * close_notify or if the check fails.
     */
    int inputAvailable() {
        if (state.closed) return 0;
        try {
            return is.available();
        }
        catch (IOException ioe) {
            return 0;
        }
    }


    public SSLCertificate getServerCert() {
        return state.serverCert;
    }

    public SSLCertificate getClientCert() {
        return state.clientCert;
    }

    /**
     * Delegates to state, so like getParams it requires the handshake to have started.
     */
    public SessionParams getSessionParams() {
        return state.getSessionParams();
    }

    /** Return the first acceptable ciphersuite from the array
     * given that occurs also among the accepted cipher suites
     */
    int serverCipherSuite(short[] cipherSuites) throws IOException {
        // The outer loop follows the client's order, so the client's preference wins: with a
        // client offer of [A, B] and a server list of [B, A], A is chosen. The 0xffff mask keeps
        // high suite values non-negative, so -1 can only mean that no suite matched.
        for (int i=0; i<cipherSuites.length; i++)
            for (int j=0; j<state.params.serverCipherSuites.length; j++)
                if (cipherSuites[i] == state.params.serverCipherSuites[j])
                    return 0xffff & cipherSuites[i];

        return -1;
    }


    boolean supportedClientCS(short cs) {
        // Used after server_hello: the suite the server chose must be one the client offered.
        for (int i=0; i<state.params.clientCipherSuites.length; i++)
            if (state.params.clientCipherSuites[i]==cs)
                return true;
        return false;
    }

    /** Check whether an array of ciphersuites contains the given cipher suite */
    boolean containsCS(short[] cipherSuites, short cipherSuite) {
        // Plain linear search; an empty array gives false.
        for (int i=0; i<cipherSuites.length; i++)
            if (cipherSuites[i]==cipherSuite)
                return true;
        return false;
    }

    /** Check whether the V2 client hello was sent. This is done by examining the first byte
     * of the inputStream.
     */
    boolean useV2Hello() throws IOException {
        // One byte is read and pushed back, so whichever hello parser runs next reads the stream
        // from its start. End of input aborts the connection.
        int ch = is.read();
        if (ch==-1) {
            abort();
            throw new IOException("End of input");
        }

        is.unread(ch);

        // A first byte equal to the handshake content type means an SSL 3 record; any other value
        // is treated as a version 2 hello.
        if (ch == ContentType.handshake) return false;
        else return true;
    }

    /** Renegotiate SSL session using possibly updated parameters.
     * Both parties have to agree to perform renegotiation.
     */
    public void renegotiate(SSLParams p) throws IOException {
        // Installs the new parameters and clears the session ID so no resumption is offered, and
        // always uses the SSL 3 hello. A client runs clientInit at once. A server sends
        // hello_request and keeps reading records until the client's hello has been handled.
        try {
            state.setParams(p);
            state.sessionID = null;
            state.params.useV2Hello = false;

            if (state.client) {
                clientInit();
            }
            else {
                // handshakeBuf is null between handshakes, so the hello_request is sent
                // immediately as its own record.
                sendHandshake(HandshakeType.hello_request, new HelloRequest());
                // Resetting after sending keeps the hello_request out of the digests for the
                // renegotiated handshake.
                state.md5Handshake.init();
                state.shaHandshake.init();

                if (SSLState.debug)
                    System.out.println("Hello request sent");

                // processHandshake sets this flag after serverInit2 completes; until then getData
                // keeps reading records.
                state.renegotiated = false;

                while (!state.renegotiated) getData();
            }
        }
        catch (IOException ioe) {
            abort();
            throw ioe;
        }
    }

    /** A finalizer to make sure the socket is closed if garbage-collected */
    public void finalize() {
        // Runs close() when the object is collected; errors are ignored because nothing can handle
        // them here.
        try {
            close();
        }
        catch (IOException ioe) {
        }
    }

    /* - - - - - - Data members - - - - - */

    /** SSL session state */
    SSLState state;

    /** Parameters */
    SSLParams par;

    /** Input stream for this socket. Pushback is necessary for checking V2 hello
     */
    MyPushbackInputStream is;
    /** Output stream for this socket. */
    OutputStream os;

    /**
     * Filled by getData by content type. The handshake code reads ccsStream and handshakeStream,
     * alert processing reads alertStream, and dataStream is what getInputStream gives to callers.
     */
    RecordInputStream ccsStream, alertStream, handshakeStream, dataStream;

}
