/*
 * Holds the per-connection SSL state and the key derivation that moves it forward. Once the
 * handshake has filled clientRandom, serverRandom and preMasterSecret, computeMasterSecret turns
 * them into masterSecret. computeSecrets then expands that into MAC secrets, keys and IVs sized
 * for currentCS, and the two enable methods install those on the cipher objects. finishHandshake
 * derives both Finished hashes from the running handshake digests. Resumption copies master
 * secret, suite and peer certificate out through getSessionParams into a Hashtable and back in
 * through setSessionParams. The client flag decides which half of every key pair reads and which
 * writes.
 */
package talletix.SSL;

import talletix.CBC;
import talletix.CipherException;
import talletix.MD5;
import talletix.MessageDigest;
import talletix.RSAPrivateKey;
import talletix.RandomBitsSource;
import talletix.SHA;
import talletix.SpinnerRandomBitsSource;
import talletix.SymmetricCipher;
import talletix.SymmetricKey;
import talletix.Utils;

/** 
 * Contains the state information for an SSL connection.
 *<p>
 * This class has methods to:
 * <UL>
 * <LI>enable read and write ciphers for specified keys</LI>
 * <LI>compute session secrets</LI>
 * <LI>compute finished message</LI>
 * <LI>select server certificates</LI>
 * <LI>cache session params for later use in re-starting sessions.</LI>
 * </UL> 
 */

class SSLState
{
    public SSLSocket   socket;
    public SSLParams   params;
    
    /**
     * Decides direction everywhere: a client writes with the client cipher, key, IV and MAC secret
     * and reads with the server's, a server does the reverse.
     */
    public boolean     client;
    public boolean     handshakeInProgress;
    public boolean     finishedReceived;
    public boolean     closed;
    public boolean     closeSent;
    public boolean     aborted;             //locally aborted
    public boolean     renegotiated;
    
    public long        inSeqNum;            //sequence numbers
    public long        outSeqNum;
    public int         compressionMethod;
    /**
     * Starts as a fresh CipherSpec and is replaced by setSessionParams on resumption;
     * computeSecrets and both enable methods take their sizes and cipher objects from whatever
     * spec is here when they run.
     */
    public CipherSpec  currentCS;
    
    public SessionID   sessionID;
    /**
     * Maps SessionID to SessionParams; a server takes the shared table from params, otherwise
     * cacheSession creates one lazily.
     */
    public java.util.Hashtable  sessionCache;
    /**
     * Filled by computeMasterSecret as three 16-byte MD5 blocks, or copied from cached session
     * parameters on resumption.
     */
    public byte[]      masterSecret;        //always 48 bytes
    public byte[]      clientMACsecret;
    public byte[]      serverMACsecret;
    public byte[]      clientKey;
    public byte[]      serverKey;
    public byte[]      clientIV;
    public byte[]      serverIV;
    
    public SymmetricCipher  readCipher;     //symm cipher, initialized from clientKey, serverKey, ...
    public SymmetricCipher  writeCipher;
    /**
     * Set by enableReadCipher as a reference to serverMACsecret on a client or clientMACsecret on
     * a server, not a copy.
     */
    public byte[]      readMACsecret;       //MAC secret for incoming data
    public byte[]      writeMACsecret;
    public int         readMACalg;          //0 - none, 1 - MD5, 2 - SHA
    public int         writeMACalg;
    /**
     * Indexed [MAC algorithm][0..1] with row 0 unused; each used row holds two digest objects,
     * created on the first enable of that algorithm and reused afterwards.
     */
    public MessageDigest[][] readMACalgs;
    public MessageDigest[][] writeMACalgs;
    
    public Random      serverRandom;
    public Random      clientRandom;
    public ProtocolVersion clientVersion;  //of the client hello, on the server
    
    public ServerKeyExchange skx;
    public SSLCertificate    serverCert;
    public SSLCertificate    clientCert;
    public RSAPrivateKey     tempKey;
    public byte[]            preMasterSecret; 
    
    public RandomBitsSource rng;
    
    public GenericCipher     writeFragment;
    public SSLCiphertext     readRecord;
    
    /**
     * Static, so the debug flag of whichever params were applied last governs logging for every
     * SSLState.
     */
    public static boolean debug;
    /**
     * Running digests over the handshake messages; finishHandshake works on clones so these can
     * keep accumulating.
     */
    public MD5 md5Handshake;        //MD5 hash of handshake messages
    public SHA shaHandshake;
    public byte[] md5HashClient;    //contents of client's finished messages
    public byte[] shaHashClient;
    public byte[] md5HashServer;    //contents of server's finished messages
    public byte[] shaHashServer;
        
    /*-----------------------------------------------------------------*/
    public SSLState(SSLSocket socket, boolean client)
    {
        this(socket, client, new SSLParams());
    }
    
    /*-----------------------------------------------------------------*/
    public SSLState(SSLSocket socket, boolean client, SSLParams params)
    {
        this.socket       = socket;
        this.client       = client;
        
        renegotiated       = false;
        aborted       = false;
        closeSent       = false;
        closed        = false;
        finishedReceived   = false;
        handshakeInProgress= false;
        outSeqNum          = 0; 
        inSeqNum           = 0; 
        // The connection starts with no keys; the zero-length arrays let the enable calls below
        // set up the initial cipher pair before any key exchange.
        currentCS          = new CipherSpec(); //NULL_NULL
        clientMACsecret    = new byte[0];
        serverMACsecret    = new byte[0];
        clientKey          = new byte[0];
        serverKey          = new byte[0];
        
        // These run before readMACalgs and writeMACalgs are allocated further down, so they depend
        // on the initial spec selecting neither MD5 nor SHA, which leaves those arrays untouched.
        enableReadCipher();
        enableWriteCipher();
        
        // Applied after the initial ciphers are enabled, so a resumed spec installed by setParams
        // only takes effect for encryption when an enable method is called again.
        setParams(params);
        
        md5Handshake = new MD5();
        shaHandshake = new SHA();
        
        //indexed by MAC algorithm (1 - MD5, 2 - SHA), two digests each
        readMACalgs  = new MessageDigest[3][2];
        writeMACalgs = new MessageDigest[3][2];
        
        writeFragment = new GenericCipher(this);
        readRecord    = new SSLCiphertext(this);
    }
    
    /*-----------------------------------------------------------------*/
    public void setParams(SSLParams params)
    {
        //copy params
        this.params = params;
        debug = this.params.debug;
        // A generator in params overrides the current one; otherwise an existing rng is kept
        // across calls, and a SpinnerRandomBitsSource is created only when none exists yet.
        if(this.params.rng != null)
            rng = this.params.rng;
        
        //make sure we have something to do random stuff with
        if(rng == null)
            rng = new SpinnerRandomBitsSource();
        // Only the local side's own certificate comes from params: clientCert on a client,
        // serverCert on a server.
        if(client)
            clientCert = this.params.clientCert;
        else
            serverCert = this.params.serverCert;
            
        if(this.params.tempKey != null)
            tempKey = this.params.tempKey;
        
        // Resumption parameters are applied only on a client; a server takes the shared session
        // cache instead.
        if(this.params.sessionParams != null && client)
            setSessionParams(this.params.sessionParams);
        
        if(this.params.sessionCache != null  && !client)
            sessionCache = this.params.sessionCache;
    }
    
    /*-----------------------------------------------------------------*/
    /** Selects the DSA server certificate if the current cipher spec
     * requires a DSS server certificate and one is configured.
     */
    public void selectServerCert()
    {
        // Any other certificate type, or a DSA suite with no DSA certificate configured, leaves
        // serverCert unchanged.
        if(currentCS.serverCertType == CipherSpec.DSA)
        {
            if(params.serverCertDSA != null)
                serverCert = params.serverCertDSA;
        }
    }

    /*-----------------------------------------------------------------*/
    /** Computes the master secret using the pre-master secret.  The pre-master
     * secret should be stored in the preMasterSecret field.  The master secret is
     * stored in the masterSecret field.  The pre-master secret is overwritten with 
     * zeros.
     */    
    public void computeMasterSecret()
    {
        // Three rounds, each giving one 16-byte block: round i SHA-hashes i+1 copies of the letter
        // 'A'+i ('A', 'BB', 'CCC') with the pre-master secret and both randoms, then MD5-hashes
        // the pre-master secret with that SHA digest; results land at offsets 0, 16 and 32.
        masterSecret = new byte[48];
        MD5 md;
        SHA sha;
        
        for(int i=0; i<3; i++)
        {
            md = new MD5();
            sha= new SHA();
            
            for(int j=0; j<i+1; j++)
                sha.update((byte)('A'+i));
            
            sha.update(preMasterSecret);
            // Client random precedes server random here; computeSecrets uses the opposite order.
            sha.update(Utils.toBytes(clientRandom));
            sha.update(Utils.toBytes(serverRandom));
            sha.computeCurrent();
            
            md.update(preMasterSecret);
            md.update(sha.digestBits);
            md.computeCurrent();
            
            //append
            System.arraycopy(md.digestBits, 0, masterSecret, i*16, 16);
        }
        
        //erase the pre_master_secret
        Utils.setArray(preMasterSecret, (byte)0);
    }

    /*-----------------------------------------------------------------*/
    /** Computes MAC secrets, encryption keys and IV's from the master secret
     * and random vectors.
     */
    public void computeSecrets()
    {
        // Every size comes from currentCS, so the negotiated spec must already be in place, and
        // masterSecret, clientRandom and serverRandom must be set.
        int MACdigestSize =  CipherSpec.hashSize[currentCS.MACalgorithm];
        int blockSize     =  currentCS.keyMaterial;
        int expBlockSize  =  currentCS.expKeyMaterial;
        int IVsize        =  currentCS.IVsize;
        boolean export    =  currentCS.isExportable;
        
        MD5 md;
        SHA sha;
        
        byte[] clientRandomBits = Utils.toBytes(clientRandom);
        byte[] serverRandomBits = Utils.toBytes(serverRandom);
        
        //intialize secrets
        clientMACsecret = new byte[MACdigestSize];
        serverMACsecret = new byte[MACdigestSize];
        clientKey = new byte[blockSize];
        serverKey = new byte[blockSize];
        clientIV = new byte[IVsize];
        serverIV = new byte[IVsize];
        
        //this is the size of the secret needed:
        /* 2 * (clientMACsecret.length + clientKey.length
                + clientIV.length + serverMACsecret.length
                + serverKey.length + serverIV.length)
        */
        int secretSize = 2 * (MACdigestSize + blockSize +
                                (export?0:IVsize));
        
        //the number of blocks (of 16 bytes-each) needed.
        int blockCount = secretSize-1; 
        // Rounds secretSize up to whole 16-byte MD5 blocks: with 16-byte MAC secrets, 16-byte keys
        // and 8-byte IVs, secretSize = 2*(16+16+8) = 80 and blockCount = 79/16+1 = 5, exactly 80
        // bytes; a secretSize of 81 would give 6 blocks.
        blockCount = blockCount / 16 + 1;
        
        byte[] secretBits = new byte[blockCount*16];
            
        for(int i=0; i<blockCount; i++)
        {
            md = new MD5();
            sha= new SHA();
            
            // Same letter salt as the master secret, one more letter per block ('A', 'BB', 'CCC',
            // ...); the letters are also echoed to debug output.
            for(int j=0; j<i+1; j++)
            {
                sha.update((byte)('A'+i));
                print(String.valueOf((char)('A'+i)));
            }      
            
            println();
            sha.update(masterSecret);
            // Server random comes before client random in this expansion, the reverse of
            // computeMasterSecret.
            sha.update(serverRandomBits);
            sha.update(clientRandomBits);
            
            sha.computeCurrent();
            
            md.update(masterSecret);
            md.update(sha.digestBits);
            md.computeCurrent();
            
            //append
            System.arraycopy(md.digestBits, 0, secretBits, i*16, 16);
        }
        
        if(debug)
            println("key block = "+Utils.toHexString(secretBits));
        
        //now assign values from secretBits
        System.arraycopy(secretBits, 0, clientMACsecret, 0, MACdigestSize);
        // Key block layout is client MAC secret, server MAC secret, client key, server key, then
        // for non-export suites client IV and server IV; in the 80-byte example the IVs sit at
        // bytes 64..71 and 72..79.
        System.arraycopy(secretBits, MACdigestSize, serverMACsecret, 0, MACdigestSize);
        System.arraycopy(secretBits, 2*MACdigestSize, clientKey, 0, blockSize);
        System.arraycopy(secretBits, 2*MACdigestSize+blockSize, serverKey, 0, blockSize);
        
        if(!export)  //for non-export ciphers, there are IV values in secretBits
        {
            System.arraycopy(secretBits, 2*(MACdigestSize+blockSize), clientIV, 0, IVsize);
            System.arraycopy(secretBits, 2*(MACdigestSize+blockSize)+IVsize, serverIV, 0, IVsize);
        }
        else
        {
            // Export suites take IVs only from the randoms: the client IV is the first IVsize
            // bytes of MD5(client random, server random), the server IV of MD5(server random,
            // client random); an IVsize above 16 would make arraycopy throw.
            md = new MD5();
            md.update(clientRandomBits);
            md.update(serverRandomBits);
            md.computeCurrent();
            System.arraycopy(md.digestBits, 0, clientIV, 0, IVsize);
            
            md = new MD5();
            md.update(serverRandomBits);
            md.update(clientRandomBits);
            md.computeCurrent();
            System.arraycopy(md.digestBits, 0, serverIV, 0, IVsize);
        }
        
        //if cipher is export-grade, derive the final write keys
        if(export)
        {
            // Each key block is replaced by a new array of expBlockSize bytes cut from MD5(key,
            // own random, other random), so the final key length differs from blockSize;
            // expBlockSize must not exceed the 16-byte digest.
            md = new MD5();
            md.update(clientKey);
            md.update(Utils.toBytes(clientRandom));
            md.update(Utils.toBytes(serverRandom));
            md.computeCurrent();
            clientKey = new byte[expBlockSize];
            System.arraycopy(md.digestBits, 0, clientKey, 0, expBlockSize);
    
            md = new MD5();
            md.update(serverKey);
            md.update(Utils.toBytes(serverRandom));
            md.update(Utils.toBytes(clientRandom));
            md.computeCurrent();
            serverKey = new byte[expBlockSize];
            System.arraycopy(md.digestBits, 0, serverKey, 0, expBlockSize);
        }
        
        if(debug)
        {
            println("Client MAC secret = "+ Utils.toHexString(clientMACsecret));
            println("Server MAC secret = "+ Utils.toHexString(serverMACsecret));
            println("Client key = "+ Utils.toHexString(clientKey));
            println("Server key = "+ Utils.toHexString(serverKey));
            println("Client IV = "+ Utils.toHexString(clientIV));
            println("Server IV = "+ Utils.toHexString(serverIV));
        }   
    }
    
    /*-----------------------------------------------------------------*/
    /** Enables the read cipher and MAC of the current cipher spec
     */
    public void enableReadCipher()
    {
        // Key arrays must already hold output of computeSecrets, or the zero-length defaults from
        // construction.
        readCipher = client? currentCS.serverCipher: currentCS.clientCipher;
        readCipher.setKey(new SymmetricKey(client? serverKey: clientKey));
        // Only CBC ciphers get an IV; a CipherException from setIV is ignored and the method
        // carries on.
        if(readCipher instanceof CBC)
            try {
                ((CBC)readCipher).setIV(client? serverIV: clientIV);
            } catch(CipherException e) {}
        
        //message digests
        readMACalg = currentCS.MACalgorithm;
        // Digest pairs are created once per algorithm and reused on later enables; any other MAC
        // value creates nothing.
        if(readMACalg == CipherSpec.MD5) {
            if(readMACalgs[CipherSpec.MD5][0] == null)
            {
                readMACalgs[CipherSpec.MD5][0] = new MD5();
                readMACalgs[CipherSpec.MD5][1] = new MD5();
            }
        }
        else if(readMACalg == CipherSpec.SHA) {
            if(readMACalgs[CipherSpec.SHA][0] == null)
            {
                readMACalgs[CipherSpec.SHA][0] = new SHA();
                readMACalgs[CipherSpec.SHA][1] = new SHA();
            }
        }
        
        // Held by reference, so after a later computeSecrets allocates new arrays this still
        // points at the old ones until the cipher is enabled again.
        readMACsecret = client? serverMACsecret: clientMACsecret;
    }
    
    /*-----------------------------------------------------------------*/
    /** Enables the write cipher and MAC of the current cipher spec
     */
    public void enableWriteCipher()
    {
        // Mirror of enableReadCipher: a client encrypts with the client cipher, key and IV, a
        // server with the server's.
        writeCipher = client? currentCS.clientCipher: currentCS.serverCipher;
        writeCipher.setKey(new SymmetricKey(client? clientKey: serverKey));
        if(writeCipher instanceof CBC)
        try {
            ((CBC)writeCipher).setIV(client? clientIV: serverIV);
        } catch(CipherException e) {}
        
        //message digests
        writeMACalg = currentCS.MACalgorithm;
        // Same lazy per-algorithm creation of a digest pair as on the read side, in the separate
        // writeMACalgs table.
        if(writeMACalg == CipherSpec.MD5) {
            if(writeMACalgs[CipherSpec.MD5][0] == null)
            {
                writeMACalgs[CipherSpec.MD5][0] = new MD5();
                writeMACalgs[CipherSpec.MD5][1] = new MD5();
            }
        }
        else if(writeMACalg == CipherSpec.SHA) {
            if(writeMACalgs[CipherSpec.SHA][0] == null)
            {
                writeMACalgs[CipherSpec.SHA][0] = new SHA();
                writeMACalgs[CipherSpec.SHA][1] = new SHA();
            }
        }
        
        writeMACsecret = client? clientMACsecret: serverMACsecret;
    }

    /*-----------------------------------------------------------------*/
    public static void println(String s)
    {
        // All logging helpers write to standard output only when the shared static debug flag is
        // set.
        if(debug)
            System.out.println(s);
    }
    
    public static void println(Object o)
    {
        // toString is called even when debug is off, so the argument must be non-null.
        println(o.toString());
    }
    
    public static void print(String s)
    {
        if(debug) System.out.print(s);
    }
    
    public static void println()
    {
        if(debug) System.out.println();
    }
    
    /*-----------------------------------------------------------------*/
    /** called after sending/receiving Finished messages in handshake.
     * Calculates the md5 and sha hashes that will be used in the output
     * and verify functions for Finished messages sent/received.
     */
    public void finishHandshake()
    {
        //compute the hash values for the Finished messages
        
        byte[] md5ipad = new byte[48];
        // Each Finished hash is outer(masterSecret, opad, inner(handshake so far, sender label,
        // masterSecret, ipad)), with 48 pad bytes for MD5 and 40 for SHA, of 0x36 for ipad and
        // 0x5C for opad.
        byte[] md5opad = new byte[48];
        Utils.setArray(md5ipad, (byte)0x36);
        Utils.setArray(md5opad, (byte)0x5C);
        // Cloning leaves md5Handshake intact to keep absorbing messages, and gives each hash the
        // same starting snapshot.
        MD5 md5Inner = (MD5)md5Handshake.clone();
        MD5 md5Outer = new MD5();
        //client's
        md5Inner.update(Finished.client);
        md5Inner.update(masterSecret);
        md5Inner.update(md5ipad);
        md5Inner.computeCurrent();
        md5Outer.update(masterSecret);
        md5Outer.update(md5opad);
        md5Outer.update(md5Inner.digestBits);
        md5Outer.computeCurrent();
        md5HashClient = md5Outer.digestBits;
            
        // A fresh clone is needed because the client computation consumed the previous one.
        md5Inner = (MD5)md5Handshake.clone();
        md5Outer = new MD5();
        //server's
        md5Inner.update(Finished.server);
        md5Inner.update(masterSecret);
        md5Inner.update(md5ipad);
        md5Inner.computeCurrent();
        md5Outer.update(masterSecret);
        md5Outer.update(md5opad);
        md5Outer.update(md5Inner.digestBits);
        md5Outer.computeCurrent();
        md5HashServer = md5Outer.digestBits;
        
        byte[] shaipad = new byte[40];
        byte[] shaopad = new byte[40];
        Utils.setArray(shaipad, (byte)0x36);
        Utils.setArray(shaopad, (byte)0x5C);
        // SHA half repeats the MD5 steps with 40-byte pads and clones of shaHandshake.
        SHA  shaInner  = (SHA)shaHandshake.clone();
        SHA  shaOuter  = new SHA();
        //clients
        shaInner.update(Finished.client);
        shaInner.update(masterSecret);
        shaInner.update(shaipad);
        shaInner.computeCurrent();
        shaOuter.update(masterSecret);
        shaOuter.update(shaopad);
        shaOuter.update(shaInner.digestBits);
        shaOuter.computeCurrent();
        shaHashClient = shaOuter.digestBits;
        
        shaInner = (SHA)shaHandshake.clone();
        shaOuter = new SHA();
        //servers
        shaInner.update(Finished.server);
        shaInner.update(masterSecret);
        shaInner.update(shaipad);
        shaInner.computeCurrent();
        shaOuter.update(masterSecret);
        shaOuter.update(shaopad);
        shaOuter.update(shaInner.digestBits);
        shaOuter.computeCurrent();
        shaHashServer = shaOuter.digestBits;
        
        //can't subtract client and server variables, because these inner digests
        //are clones of all the hashes so far (minus Finished messages)
    }
    
    /*-----------------------------------------------------------------*/
    /** Produces an object of class <code>SessionParams</code> to be stored in
     * the session cache.
     */
    public SessionParams getSessionParams()
    {
        // The master secret is copied so that eraseSecrets, which zeroes masterSecret in place,
        // leaves the cached copy intact; session ID and certificate are shared by reference.
        SessionParams params = new SessionParams();
        
        params.sessionID = sessionID;
        // The stored certificate is always the peer's, whichever side this is.
        params.peerCertificate = client? this.serverCert: this.clientCert;
        params.cipherSuite = currentCS.cipherSuite;
        params.masterSecret = new byte[masterSecret.length];
        System.arraycopy(masterSecret, 0, params.masterSecret, 0, masterSecret.length);
        
        return params;
    }
    
    /*-----------------------------------------------------------------*/
    /** Sets the SSL session parameters for this SSL Connection.
     */
    public void setSessionParams(SessionParams params)
    {
        // Restores ID, peer certificate, cipher suite and a private copy of the master secret; the
        // ciphers are not re-enabled here.
        this.sessionID = params.sessionID;
        if(client)
            this.serverCert = params.peerCertificate;
        else
            this.clientCert = params.peerCertificate;
        this.currentCS = new CipherSpec(params.cipherSuite);
        // Runs after currentCS is rebuilt, so a DSA suite picks up the DSA server certificate from
        // params.
        this.selectServerCert();
        this.masterSecret = new byte[params.masterSecret.length];
        System.arraycopy(params.masterSecret, 0, masterSecret, 0, masterSecret.length);
    }
    
    /*-----------------------------------------------------------------*/
    public void cacheSession()
    {
        // A table created here belongs to this state alone unless handed out elsewhere.
        if(sessionCache == null)
            sessionCache = new java.util.Hashtable();
        
        // getSessionParams needs masterSecret, and Hashtable rejects a null key, so sessionID must
        // be set; an existing entry for the same ID is replaced.
        sessionCache.put(sessionID, getSessionParams());
    }
    /*-----------------------------------------------------------------*/
    public void removeSession()
    {
        // A missing cache or ID makes this a no-op rather than an error.
        if(sessionCache == null || sessionID == null)
            return;
        sessionCache.remove(sessionID);
    }
    
    /*-----------------------------------------------------------------*/
    /** Erases the pre-master secret, master secret, and all keying material.
     */
    public void eraseSecrets()
    {
        Utils.setArray(preMasterSecret, (byte)0);
        Utils.setArray(masterSecret, (byte)0);
        Utils.setArray(clientMACsecret, (byte)0);
        Utils.setArray(serverMACsecret, (byte)0);
        Utils.setArray(clientKey, (byte)0);
        Utils.setArray(serverKey, (byte)0);
        Utils.setArray(clientIV, (byte)0);
        Utils.setArray(serverIV, (byte)0);
        // The read and write MAC secrets are zeroed too because they may point at older arrays
        // than the client and server fields.
        Utils.setArray(readMACsecret, (byte)0);
        Utils.setArray(writeMACsecret, (byte)0);
        if(readCipher != null)  readCipher.eraseKeys();
        if(writeCipher != null) writeCipher.eraseKeys();
        // The ciphers are dropped after their keys are erased, so both enable methods must run
        // again before either cipher is used.
        writeCipher = null;
        readCipher  = null;
        
        println("Secrets erased");
    }
}
