/*
 * RC4 keystream cipher: initialize resets a 256-entry permutation and setKey mixes the key bytes
 * into it. Each processed byte then advances the counters x and y, swaps two entries and XORs the
 * input with a selected entry. Since the keystream is XORed in, decryption is the same operation.
 * Because state, x and y persist across calls, consecutive calls continue one keystream, so both
 * sides must process the same bytes in the same order.
 */
package talletix;

import java.security.Key;

/**
 * RC4 encryption.
 */
public class RC4 extends StreamCipher {
    /**
     * Cipher state.
     */
    protected int[] state;

    /**
     * Cipher state counter.
     */
    protected int x;

    /**
     * Cipher state counter.
     */
    protected int y;

    /**
     * Create a new RC4 cipher.
     *
     * @throws CoderException Never.
     */
    public RC4() throws CoderException { }

    public String algName() { return "RC4"; }

    public byte[] decrypt(byte[] inBuf, int inOff, int length, boolean swap) {
        // XOR with the same keystream undoes itself, so decrypting is encrypting from the same
        // state position.
        return encrypt(inBuf, inOff, length, swap);   // encrypt ok.
    }

    public void decryptOp(byte[] inBuf, int inOff, byte[] outBuf, int outOff) {
        encryptOp(inBuf, inOff, outBuf, outOff);      // encryptOp ok.
    }

    public byte[] encrypt(byte[] inBuf, int inOff, int length, boolean swap) {
        // swap is not used
        byte[] result = new byte[length]; // output temporary
        int temp;

        // stream cipher style
        for(int i = 0; i < length; i++) {
            // heavy swapping and encryption
            x += 1; x &= 0xFF;
            y += state[x]; y &= 0xFF;

            // swap x, y
            temp = state[x]; state[x] = state[y]; state[y] = temp;

            // For example, right after initialize with no key mixed in, the first byte sets x to 1
            // and y to state[1] = 1, swaps nothing, and XORs the input with state[2] = 2.
            result[i] = (byte)(state[(state[x] + state[y]) & 0xFF] ^ inBuf[inOff + i]);
        }
        return result;
    }

    public void encryptOp(byte[] inBuf, int inOff, byte[] outBuf, int outOff) {
        int temp;

        // heavy swapping and encryption
        x += 1; x &= 0xFF;
        y += state[x]; y &= 0xFF;
        // swap x, y
        temp = state[x]; state[x] = state[y]; state[y] = temp;
        outBuf[outOff] = (byte)(state[(state[x] + state[y]) & 0xFF] ^ inBuf[inOff]);
    }

    public void generateKey(RandomBitsSource rand, int keySize) {
        byte [] key = new byte[keySize];
        rand.randomBytes(key);
        setKey(new SymmetricKey(key, "RC4"));
    }

    public void initialize() {
        // reset the state to the identity permutation; the key is mixed in
        // by setKey.

        state = new int[256]; y = 0; x = 0;
        for(int i = 0; i < 256; i++)
            state[i] = i;  // initialize elements
    }

    public void initialize(RandomBitsSource rand, int parameterInBits) {
        initialize(); // RC4 has no parameters
    }

    /**
     * Set the key.
     */
    public void setKey(Key key) {
        // state must already hold the permutation from initialize, since the loop reads and swaps
        // its entries. The local y shadows the field, so the counters x and y stay as initialize
        // left them.
        super.setKey(key);

        // initialize rc4 cipher with 'key' ...
        int temp;
        int y = 0;
        byte[] keyBits = encryptionKeyBytes;
        for(int i = 0, j = 0; i < 256; i++) {
            // The key is reused cyclically: with a 5-byte key, step i mixes in byte i mod 5. An
            // empty key makes the modulo a division by zero.
            y = (y + (keyBits[j] & 0xFF) + state[i]) & 0xFF;
            temp = state[i];  // swap state[i] and state[y]
            state[i] = state[y];
            state[y] = temp;
            j++;
            j %= keyBits.length;  // to avoid over-run problem (when key length < 256)
        }
    }
}
