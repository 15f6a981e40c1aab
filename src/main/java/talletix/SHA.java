/*
 * Computes a SHA-1 digest step by step over bytes passed to the two update methods. Each update
 * adds to a 64-bit bit count and buffers bytes in the 64-byte block held in the shared SHAState.
 * Each full block goes to do_block, which runs 80 unrolled steps and adds the result into the five
 * chaining words. computeCurrent pads the buffered tail, appends the bit count, runs the last
 * block inline and writes the 20-byte big-endian result into digestBits. It finalizes the live
 * state after copying it into old, then swaps the two so that later updates resume from the
 * unpadded state. init, which the constructor calls, loads the starting words and clears the
 * count, so calling it again starts a new hash.
 */
package talletix;

/**
 SHA-1 message digest.

 @see talletix.MessageDigest
 @see talletix.SHAState
 */
public class SHA extends MessageDigest
{
/** digest size in bytes, used to size the digest byte arrays */
public static final int DIGESTSIZE  = 20;
/** block size in bytes */
public static final int DATASIZE    = 64;
/**
 * Live hashing state: chaining words in digest, the bit count in countLo and countHi, and the
 * partial input block in bdata. do_block also uses its data and eData arrays as scratch.
 */
SHAState state = new SHAState();
/**
 * Second state object, used only by computeCurrent. It receives a snapshot of state before padding
 * and then trades places with it, so it holds either that snapshot or the last finalized state,
 * never the object updates write to.
 */
SHAState old = new SHAState();

/**
 * Round constants: K1 for steps 0-19, K2 for 20-39, K3 for 40-59 and K4 for 60-79.
 */
protected static final int K1 = 0x5A827999;
protected static final int K2 = 0x6ED9EBA1;
protected static final int K3 = 0x8F1BBCDC;
protected static final int K4 = 0xCA62C1D6;

/**
 * Starting chaining words: init copies h0init into digest[0] through h4init into digest[4].
 */
protected static final int h0init            = 0x67452301;
protected static final int h1init            = 0xefcdab89;
protected static final int h2init            = 0x98badcfe;
protected static final int h3init            = 0x10325476;
protected static final int h4init            = 0xc3d2e1f0;

/**
 * Bitwise choice: each result bit comes from y where x has a 1 and from z where x has a 0, using
 * three operations. Example: x=1100, y=1010, z=0110 gives y^z=1100, x&1100=1100, z^1100=1010, that
 * is y's upper two bits and z's lower two.
 */
protected static int f1(int x, int y, int z) { return(z ^ (x & (y ^ z))); }  /* x ? y : z */
/**
 * Plain three-way XOR. f4 below is identical, so the second and fourth step ranges share one
 * function shape.
 */
protected static int f2(int x, int y, int z) { return(x ^ y ^ z); }          /* XOR */
/**
 * Bitwise majority: a result bit is 1 when at least two inputs have it set, since the result is "x
 * and y both" plus "z and either". Example: x=1100, y=1010, z=0110 gives 1000 | (0110 & 1110) =
 * 1110.
 */
protected static int f3(int x, int y, int z) { return((x & y) | (z & (x | y))); } /* majority */
protected static int f4(int x, int y, int z) { return(x ^ y ^ z); }         /* XOR */

/**
 * Rotates a 32-bit word left by n, using >>> so the bits wrapped in from the top carry no sign
 * copies. Example: ROTL(1, 0x80000001) = 0x00000003. Java masks shift counts to five bits, so n =
 * 0 yields x | x = x.
 */
protected static int ROTL(int n, int x) { return((x << n) | (x >>> (32-n))); }

/** expand step in array: E(t) = ROTL(1, E(t-16) ^ E(t-14) ^ E(t-8) ^ E(t-3)) */
protected static int expand(int[] E, int t) {
    int ret;
    // E is a circular 16-word schedule indexed by t & 0x0f. The slot for t also holds E(t-16),
    // which is read here before the store below overwrites it. Example: t = 16 reads slots 0, 2, 8 and 13
    // and stores into slot 0.
    ret = E[t & 0x0f] ^ E[(t-14) & 0x0f] ^ E[(t-8) & 0x0f] ^ E[(t-3) & 0x0f];
    // Rotation left by one, the same as ROTL(1, ret).
    ret = ret << 1 | ret >>> 31;
    // The stored word is read back by later calls as their t-3, t-8, t-14 and t-16 terms.
    E[t&0x0f] = ret;
    return(ret);
}

/**
 * Sums ROTL(5, A) with B, C, D and E; int overflow wraps, so the sum is taken modulo 2^32, and the
 * order of B to E does not change it.
 */
protected static int subRound(int A, int B, int C, int D, int E) {
    return( B + (A<<5 | A>>>27)+C+D+E );
}

/**
 * init runs first so the chaining words and count are set before any update. digestBits gets a
 * fresh 20-byte array that computeCurrent fills.
 */
public SHA() {
    init();
    digestBits = new byte[DIGESTSIZE];
}

public void init() {
    // Lets init be called before this class's field initializers have run, when state is still
    // null. The constructor calls init again once state exists.
    if (state==null) return;

    state.digest[0]  = h0init;
    state.digest[1]  = h1init;
    state.digest[2]  = h2init;
    state.digest[3]  = h3init;
    state.digest[4]  = h4init;

    // Zeroing the count also resets the position in bdata, which update derives from countLo. Old
    // bytes in bdata need no clearing: update overwrites each position before its block is
    // compressed, and computeCurrent zeroes or replaces every byte after the buffered tail.
    state.countLo = state.countHi = 0;
    // computeCurrent sets this flag to true once digestBits holds a result.
    digestValid     = false;
}

/**
 * Compresses the 64 bytes of P starting at off into state.digest; P must hold at least off + 64
 * bytes. The block becomes sixteen big-endian words in state.data, is copied to state.eData, and
 * eData is then rewritten in place as the schedule advances. data keeps the block's own words,
 * while eData ends holding the last sixteen schedule words.
 */
protected void do_block(byte[] P, int off)
{
    // E, D and _D are the state's own arrays, so the additions into E at the end change
    // state.digest directly.
    int[] E = state.digest;
    int[] D = state.data;
    int[] _D = state.eData;

    int A,B,C,D0,E0;

    // Example: bytes 0x61 0x62 0x63 0x64 become the word 0x61626364.
    BArrToArrBig(P,off,D,0,DATASIZE);
    // Working on a copy keeps state.data intact, because steps 16 to 79 overwrite _D slot by slot.
    System.arraycopy(D,0,_D,0,16);

    // The five working words change in each step; state.digest is not touched until the final
    // additions.
    A = E[0]; B = E[1]; C = E[2]; D0 = E[3]; E0 = E[4];

   // Each step adds ROTL(5) of the newest word, the round function of the next three, a constant
   // and one schedule word into the oldest word. The five roles shift across A, B, C, D0 and E0
   // from step to step instead of moving values. This first step uses f1(B, C, D0) inline.
   E0 = E0 +  (A<<5 | A>>>27) + (D0 ^ (B & (C ^ D0)))  + K1 + _D[0] ;
    // The word that just served as b is rotated left by 30, as each step requires. Every five
    // steps the pattern returns to updating E0 and rotating B.
    B = B<<30 | B>>>2;

   D0 = D0     +   (E0<<5 | E0>>>27) + (C ^ (A & (B ^ C))) + K1 + _D[1];
   A = A<<30 | A>>>2;

   C = C     +  (D0<<5 | D0>>>27) + (B ^ (E0 & (A ^ B))) + K1 + _D[2] ;
   E0 = E0<<30 | E0>>>2;

   B = B     +   (C<<5 | C>>>27) + (A ^ (D0 & (E0 ^ A))) + K1 + _D[3] ;
  D0 = D0<<30 | D0>>>2;

   A = A     +  (B<<5 | B>>>27) + (E0 ^ (C & (D0 ^ E0))) + K1  + _D[4] ;
   C = C<<30 | C>>>2;

    E0 = E0     +  (A<<5 | A>>>27) + (D0 ^ (B & (C ^ D0)))  + K1 + _D[5] ;
    B = B<<30 | B>>>2;

   D0 = D0     +   (E0<<5 | E0>>>27) + (C ^ (A & (B ^ C))) + K1 + _D[6];
   A = A<<30 | A>>>2;

   C = C     +   (D0<<5 | D0>>>27) + (B ^ (E0 & (A ^ B))) + K1 + _D[7] ;
   E0 = E0<<30 | E0>>>2;

   B = B    +  (C<<5 | C>>>27) + (A ^ (D0 & (E0 ^ A))) + K1 + _D[8] ;
  D0 = D0<<30 | D0>>>2;

   A = A    +   (B<<5 | B>>>27) + (E0 ^ (C & (D0 ^ E0))) + K1 + _D[9] ;
   C = C<<30 | C>>>2;

   E0 = E0   +   (A<<5 | A>>>27) + (D0 ^ (B & (C ^ D0)))  + K1 + _D[10] ;
   B = B<<30 | B>>>2;

   D0 = D0    +   (E0<<5 | E0>>>27) + (C ^ (A & (B ^ C))) + K1 + _D[11];
   A = A<<30 | A>>>2;

   C = C    +  (D0<<5 | D0>>>27) + (B ^ (E0 & (A ^ B))) + K1 + _D[12] ;
   E0 = E0<<30 | E0>>>2;

   B = B  +   (C<<5 | C>>>27) + (A ^ (D0 & (E0 ^ A))) + K1 + _D[13] ;
  D0 = D0<<30 | D0>>>2;

   A = A    +   (B<<5 | B>>>27) + (E0 ^ (C & (D0 ^ E0))) + K1 + _D[14] ;
   C = C<<30 | C>>>2;

   // K1 cont
   E0 = E0    + (A<<5 | A>>>27) + (D0 ^ (B & (C ^ D0)))  + K1 + _D[15] ;
   B = B<<30 | B>>>2;

   // From step 16 on, schedule word t is ROTL(1, W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16]) in a 16-slot
   // ring. For t=16 the slots are 13, 8, 2 and 0, and the result replaces slot 0, the W[t-16] word
   // no longer needed.
   int tt0 =  _D[0]  ^ _D[2] ^ _D[8] ^ _D[13];
   // The assignment stores the new schedule word and also yields it as the last addend; assignment
   // binds looser than |, and | looser than the shifts, so the stored value is ROTL(1, tt0).
   D0 = D0    + (E0<<5 | E0>>>27) + (C ^ (A & (B ^ C))) + K1 + (_D[0] =  tt0 << 1 | tt0 >>> 31);
   A = A<<30 | A>>>2;

   // f1(E0, A, B) spread over two statements; the value is the same as the inline form in the
   // steps above.
   int itt0 = B;
   itt0 = itt0 ^ ( E0 & ( A ^ B ))  ;
   int tt1 =  _D[1]  ^ _D[3] ^ _D[9] ^ _D[14];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K1 + (_D[1] = tt1 << 1 | tt1 >>> 31) ;
   E0 = E0<<30 | E0>>>2;

   itt0 = A;
   itt0 = itt0 ^ ( D0 & ( E0 ^ A ))  ;
   int tt2 =  _D[2]  ^ _D[4] ^ _D[10] ^ _D[15];
   B = B  +   (C<<5 | C>>>27) + itt0 + K1 + (_D[2] = tt2 << 1 | tt2 >>> 31) ;
   D0 = D0<<30 | D0>>>2;

   itt0 = E0;
   itt0 = itt0 ^ ( C & ( D0 ^ E0 ))  ;
   int tt3 =  _D[3] ^ _D[5] ^ _D[11] ^ _D[0];
   A = A    +   (B<<5 | B>>>27) + itt0 + K1 + (_D[3] = tt3 << 1 | tt3 >>> 31) ;
   C = C<<30 | C>>>2;

   // *** K2 starts
   itt0 = B ^ C ^ D0;
   // Steps 20 to 39 use XOR as the round function with K2. The extra parentheses around the last
   // three addends do not change the sum, because wrapping addition is associative.
   int tt4 = _D[4] ^ _D[6] ^ _D[12] ^ _D[1];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K2 + (_D[4] = tt4 << 1 | tt4 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt5 = _D[5] ^ _D[7] ^ _D[13] ^ _D[2];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K2 + (_D[5] = tt5 << 1 | tt5 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt6 = _D[6] ^ _D[8] ^ _D[14] ^ _D[3];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K2 + (_D[6] = tt6 << 1 | tt6 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt7 = _D[7] ^ _D[9] ^ _D[15] ^ _D[4];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K2 + (_D[7] = tt7 << 1 | tt7 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt8 = _D[8] ^ _D[10] ^ _D[0] ^ _D[5];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K2 + (_D[8] = tt8 << 1 | tt8 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt9 = _D[9] ^ _D[11] ^ _D[1] ^ _D[6];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K2 + (_D[9] = tt9 << 1 | tt9 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt10 = _D[10] ^ _D[12] ^ _D[2] ^ _D[7];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K2 + (_D[10] = tt10 << 1 | tt10 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt11 = _D[11] ^ _D[13] ^ _D[3] ^ _D[8];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K2 + (_D[11] = tt11 << 1 | tt11 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt12 = _D[12] ^ _D[14] ^ _D[4] ^ _D[9];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K2 + (_D[12] = tt12 << 1 | tt12 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt13 = _D[13] ^ _D[15] ^ _D[5] ^ _D[10];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K2 + (_D[13] = tt13 << 1 | tt13 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt14 = _D[14] ^ _D[0] ^ _D[6] ^ _D[11];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K2 + (_D[14] = tt14 << 1 | tt14 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt15 = _D[15] ^ _D[1] ^ _D[7] ^ _D[12];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K2 + (_D[15] = tt15 << 1 | tt15 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt16 = _D[0]  ^ _D[2] ^ _D[8] ^ _D[13];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K2 + (_D[0] = tt16 << 1 | tt16 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt17 = _D[1]  ^ _D[3] ^ _D[9] ^ _D[14];
   B = B  +   (C<<5 | C>>>27) + itt0 + K2 + (_D[1] = tt17 << 1 | tt17 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt18 = _D[2]  ^ _D[4] ^ _D[10] ^ _D[15];
   A = A    +   (B<<5 | B>>>27) + itt0 + K2 + (_D[2] = tt18 << 1 | tt18 >>> 31);
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt19 = _D[3] ^ _D[5] ^ _D[11] ^ _D[0];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K2 + (_D[3] = tt19 << 1 | tt19 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt20 = _D[4] ^ _D[6] ^ _D[12] ^ _D[1];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K2 + (_D[4] = tt20 << 1 | tt20 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt21 = _D[5] ^ _D[7] ^ _D[13] ^ _D[2];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K2 + (_D[5] = tt21 << 1 | tt21 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt22 = _D[6] ^ _D[8] ^ _D[14] ^ _D[3];
   B = B  +   (C<<5 | C>>>27) + itt0 + K2 + (_D[6] = tt22 << 1 | tt22 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt23 = _D[7] ^ _D[9] ^ _D[15] ^ _D[4];
   A = A    +   (B<<5 | B>>>27) + itt0 + K2 + (_D[7] = tt23 << 1 | tt23 >>> 31);
   C = C<<30 | C>>>2;

   // *** K3 starts
   itt0 = (B & C) | (D0 & (B | C));
   // Steps 40 to 59 use the majority function with K3. The schedule index pattern keeps cycling
   // through the same 16 slots: tt24 is t=40, whose slot is 40 & 15 = 8.
   int tt24 = _D[8] ^ _D[10] ^ _D[0] ^ _D[5];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K3 + (_D[8] = tt24 << 1 | tt24 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = (A & B) | (C & (A | B));
   int tt25 = _D[9] ^ _D[11] ^ _D[1] ^ _D[6];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K3 + (_D[9] = tt25 << 1 | tt25 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = (E0 & A) | (B & (E0 | A));
   int tt26 = _D[10] ^ _D[12] ^ _D[2] ^ _D[7];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K3 + (_D[10] = tt26 << 1 | tt26 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = (D0 & E0) | (A & (D0 | E0));
   int tt27 = _D[11] ^ _D[13] ^ _D[3] ^ _D[8];
   B = B  +   (C<<5 | C>>>27) + itt0 + K3 + (_D[11] = tt27 << 1 | tt27 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = (C & D0) | (E0 & (C | D0));
   int tt28 = _D[12] ^ _D[14] ^ _D[4] ^ _D[9];
   A = A    +   (B<<5 | B>>>27) + itt0 + K3 + (_D[12] = tt28 << 1 | tt28 >>> 31);
   C = C<<30 | C>>>2;

   itt0 = (B & C) | (D0 & (B | C));
   int tt29 = _D[13] ^ _D[15] ^ _D[5] ^ _D[10];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K3 + (_D[13] = tt29 << 1 | tt29 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = (A & B) | (C & (A | B));
   int tt30 = _D[14] ^ _D[0] ^ _D[6] ^ _D[11];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K3 + (_D[14] = tt30 << 1 | tt30 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = (E0 & A) | (B & (E0 | A));
   int tt31 = _D[15] ^ _D[1] ^ _D[7] ^ _D[12];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K3 + (_D[15] = tt31 << 1 | tt31 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = (D0 & E0) | (A & (D0 | E0));
   int tt32 = _D[0] ^ _D[2] ^ _D[8] ^ _D[13];
   B = B  +   (C<<5 | C>>>27) + itt0 + K3 + (_D[0] = tt32 << 1 | tt32 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = (C & D0) | (E0 & (C | D0));
   int tt33 = _D[1] ^ _D[3] ^ _D[9] ^ _D[14];
   A = A    +   (B<<5 | B>>>27) + itt0 + K3 + (_D[1] = tt33 << 1 | tt33 >>> 31);
   C = C<<30 | C>>>2;

   itt0 = (B & C) | (D0 & (B | C));
   int tt34 = _D[2] ^ _D[4] ^ _D[10] ^ _D[15];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K3 + (_D[2] = tt34 << 1 | tt34 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = (A & B) | (C & (A | B));
   int tt35 = _D[3] ^ _D[5] ^ _D[11] ^ _D[0];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K3 + (_D[3] = tt35 << 1 | tt35 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = (E0 & A) | (B & (E0 | A));
   int tt36 = _D[4] ^ _D[6] ^ _D[12] ^ _D[1];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K3 + (_D[4] = tt36 << 1 | tt36 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = (D0 & E0) | (A & (D0 | E0));
   int tt37 = _D[5] ^ _D[7] ^ _D[13] ^ _D[2];
   B = B  +   (C<<5 | C>>>27) + itt0 + K3 + (_D[5] = tt37 << 1 | tt37 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = (C & D0) | (E0 & (C | D0));
   int tt38 = _D[6] ^ _D[8] ^ _D[14] ^ _D[3];
   A = A    +   (B<<5 | B>>>27) + itt0 + K3 + (_D[6] = tt38 << 1 | tt38 >>> 31);
   C = C<<30 | C>>>2;

   itt0 = (B & C) | (D0 & (B | C));
   int tt39 = _D[7] ^ _D[9] ^ _D[15] ^ _D[4];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K3 + (_D[7] = tt39 << 1 | tt39 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = (A & B) | (C & (A | B));
   int tt40 = _D[8] ^ _D[10] ^ _D[0] ^ _D[5];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K3 + (_D[8] = tt40 << 1 | tt40 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = (E0 & A) | (B & (E0 | A));
   int tt41 = _D[9] ^ _D[11] ^ _D[1] ^ _D[6];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K3 + (_D[9] = tt41 << 1 | tt41 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = (D0 & E0) | (A & (D0 | E0));
   int tt42 = _D[10] ^ _D[12] ^ _D[2] ^ _D[7];
   B = B  +   (C<<5 | C>>>27) + itt0 + K3 + (_D[10] = tt42 << 1 | tt42 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = (C & D0) | (E0 & (C | D0));
   int tt43 = _D[11] ^ _D[13] ^ _D[3] ^ _D[8];
   A = A    +   (B<<5 | B>>>27) + itt0 + K3 + (_D[11] = tt43 << 1 | tt43 >>> 31);
   C = C<<30 | C>>>2;

   // *** K4 starts
   itt0 = B ^ C ^ D0;
   // Steps 60 to 79 go back to XOR, with K4. After tt63 each of the sixteen _D slots has been
   // rewritten four times.
   int tt44 = _D[12] ^ _D[14] ^ _D[4] ^ _D[9];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K4 + (_D[12] = tt44 << 1 | tt44 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt45 = _D[13] ^ _D[15] ^ _D[5] ^ _D[10];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K4 + (_D[13] = tt45 << 1 | tt45 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt46 = _D[14] ^ _D[0] ^ _D[6] ^ _D[11];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K4 + (_D[14] = tt46 << 1 | tt46 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt47 = _D[15] ^ _D[1] ^ _D[7] ^ _D[12];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K4 + (_D[15] = tt47 << 1 | tt47 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt48 = _D[0] ^ _D[2] ^ _D[8] ^ _D[13];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K4 + (_D[0] = tt48 << 1 | tt48 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt49 = _D[1] ^ _D[3] ^ _D[9] ^ _D[14];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K4 + (_D[1] = tt49 << 1 | tt49 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt50 = _D[2] ^ _D[4] ^ _D[10] ^ _D[15];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K4 + (_D[2] = tt50 << 1 | tt50 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt51 = _D[3] ^ _D[5] ^ _D[11] ^ _D[0];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K4 + (_D[3] = tt51 << 1 | tt51 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt52 = _D[4] ^ _D[6] ^ _D[12] ^ _D[1];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K4 + (_D[4] = tt52 << 1 | tt52 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt53 = _D[5] ^ _D[7] ^ _D[13] ^ _D[2];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K4 + (_D[5] = tt53 << 1 | tt53 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt54 = _D[6] ^ _D[8] ^ _D[14] ^ _D[3];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K4 + (_D[6] = tt54 << 1 | tt54 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt55 = _D[7] ^ _D[9] ^ _D[15] ^ _D[4];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K4 + (_D[7] = tt55 << 1 | tt55 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt56 = _D[8] ^ _D[10] ^ _D[0] ^ _D[5];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K4 + (_D[8] = tt56 << 1 | tt56 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt57 = _D[9] ^ _D[11] ^ _D[1] ^ _D[6];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K4 + (_D[9] = tt57 << 1 | tt57 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt58 = _D[10] ^ _D[12] ^ _D[2] ^ _D[7];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K4 + (_D[10] = tt58 << 1 | tt58 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt59 = _D[11] ^ _D[13] ^ _D[3] ^ _D[8];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K4 + (_D[11] = tt59 << 1 | tt59 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt60 = _D[12] ^ _D[14] ^ _D[4] ^ _D[9];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K4 + (_D[12] = tt60 << 1 | tt60 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt61 = _D[13] ^ _D[15] ^ _D[5] ^ _D[10];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K4 + (_D[13] = tt61 << 1 | tt61 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt62 = _D[14] ^ _D[0] ^ _D[6] ^ _D[11];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K4 + (_D[14] = tt62 << 1 | tt62 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt63 = _D[15] ^ _D[1] ^ _D[7] ^ _D[12];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K4 + (_D[15] = tt63 << 1 | tt63 >>> 31) );
   C = C<<30 | C>>>2;


    // Because 80 is a multiple of five, the roles have come back to their starting names, so A
    // adds into digest[0] through E0 into digest[4]. The additions wrap modulo 2^32.
    E[0] += A; E[1] += B; E[2] += C; E[3] += D0; E[4] += E0;
}

/**
 * Hashes len bytes of P from offset on. offset + len must lie within P. Only this overload is
 * synchronized, so only callers of it are serialized against each other.
 */
public synchronized void update(byte[] P, int offset, int len) {
    int i,j;

    // i is the bit count before this call; it fixes where the new bytes land in bdata.
    i = state.countLo;

    // The bit count is a 64-bit value split across two ints. A wrap of countLo carries 1 into
    // countHi, and the line after that adds the bits of len << 3 that fall off the top. Example: len =
    // 0x20000000 makes len << 3 wrap to 0 while len >>> 29 adds 1 to countHi.
    state.countLo  = i + (len<<3);
    if(state.countLo < i)
        state.countHi++;
    state.countHi += (len >>> 29);

    // Byte count modulo 64, the number of bytes already buffered. Example: countLo = 560 bits
    // gives 70 bytes, and 70 & 0x3f = 6.
    j = (i>>>3) & 0x3f;

    if(j != 0)
    {
        // A strict test: when j + len is exactly 64 the block is complete, so it falls through and
        // is compressed rather than left full in bdata.
        if((j + len) < DATASIZE)
        {
            System.arraycopy(P,offset,state.bdata,j,len);
            return;
        }
        // Fills the buffer to 64 bytes and compresses it. Example: j=10 and len=100 copies 54
        // bytes, leaving len = 46 at offset + 54.
        System.arraycopy(P,offset,state.bdata,j,DATASIZE-j);
        do_block(state.bdata,0);
        offset += DATASIZE-j;
        len -= DATASIZE - j;
        j = 0;
    }

    // Whole 64-byte blocks are compressed straight from P without copying them into bdata.
    if(len >= DATASIZE)
    {
        do {
            do_block(P, offset);
            offset += DATASIZE;
            len -= DATASIZE;
        }  while (len >= DATASIZE);
    }

    // Fewer than 64 bytes remain and are buffered from position 0; a len of 0 copies nothing.
    System.arraycopy(P,offset,state.bdata,0,len);
}

/**
 * Single-byte update. Adding 8 bits can only carry one into countHi, so no >>> 29 term is needed.
 */
public void update(byte c) {
    int i,j;
    i = state.countLo;

    state.countLo  = i + 8;
    if(state.countLo < i)
        state.countHi++;

    // j is the byte's slot, taken from the count before this byte. When it is slot 63 the block is
    // complete and is compressed at once, so j is 0 again on the next call.
    j = (i>>>3) & 0x3f;
    state.bdata[j] = c;
    if(j == 63)
        do_block(state.bdata, 0);
}

/**
 * Writes the digest of all input so far into digestBits and sets digestValid. Input passed to
 * update afterwards extends the same message instead of starting a new one.
 */
public void computeCurrent() {
    /* pads and hashes the final block(s) on the live state, then swaps
     * the saved copy back in so that further updates continue unaffected
     */
    int i,j,k;

    // The snapshot must be taken before padding, because the steps below change bdata, data, eData
    // and digest in the live object.
    state.copyTo(old);
    // i is the number of buffered bytes, 0 to 63, found the same way as in update.
    i = (state.countLo >>> 3) & 0x3f;
    k = i;

    // The 0x80 marker always fits: i is at most 63, so the marker lands at most in slot 63.
    state.bdata[k++] = (byte)0x80;

    // j is the number of bytes left after the marker. Example: i=3 gives j=60.
    j = (DATASIZE - 1) - i;

    // The last 8 bytes of a block hold the bit count, so with fewer than 8 free bytes an extra
    // block is needed. Example: i=56 gives j=7, so the rest is zeroed, that block compressed, and
    // a block of 56 zeros plus the count follows. With i=55, j=8 and no bytes are zeroed. With
    // i=3, 52 zero bytes fill slots 4 to 55.
    if(j < 8)
    {
        arrayset(state.bdata,k,j,(byte)0);
        do_block(state.bdata,0);
        // Bytes 56 to 63 are left as they are here; their words are replaced by the count right
        // after conversion.
        arrayset(state.bdata,0,56,(byte)0);
    }
    else
        arrayset(state.bdata,k,j-8,(byte)0);

    int[] E = state.digest;
    int[] D = state.data;
    int[] _D = state.eData;

    int A,B,C,D0,E0;

    // Converts the padded block so the count can be written as whole words.
    BArrToArrBig(state.bdata,0,D,0,DATASIZE);
    // The 64-bit bit count goes in high word first. Example: a 3-byte message gives D[14]=0 and
    // D[15]=24.
    D[14] = state.countHi;
    D[15] = state.countLo;
    // From here on the code repeats do_block step for step on the padded final block, including
    // the in-place schedule in _D.
    System.arraycopy(D,0,_D,0,16);

    A = E[0]; B = E[1]; C = E[2]; D0 = E[3]; E0 = E[4];

   E0 = E0 +  (A<<5 | A>>>27) + (D0 ^ (B & (C ^ D0)))  + K1 + _D[0] ;
    B = B<<30 | B>>>2;

   D0 = D0     +   (E0<<5 | E0>>>27) + (C ^ (A & (B ^ C))) + K1 + _D[1];
   A = A<<30 | A>>>2;

   C = C     +  (D0<<5 | D0>>>27) + (B ^ (E0 & (A ^ B))) + K1 + _D[2] ;
   E0 = E0<<30 | E0>>>2;

   B = B     +   (C<<5 | C>>>27) + (A ^ (D0 & (E0 ^ A))) + K1 + _D[3] ;
  D0 = D0<<30 | D0>>>2;

   A = A     +  (B<<5 | B>>>27) + (E0 ^ (C & (D0 ^ E0))) + K1  + _D[4] ;
   C = C<<30 | C>>>2;

    E0 = E0     +  (A<<5 | A>>>27) + (D0 ^ (B & (C ^ D0)))  + K1 + _D[5] ;
    B = B<<30 | B>>>2;

   D0 = D0     +   (E0<<5 | E0>>>27) + (C ^ (A & (B ^ C))) + K1 + _D[6];
   A = A<<30 | A>>>2;

   C = C     +   (D0<<5 | D0>>>27) + (B ^ (E0 & (A ^ B))) + K1 + _D[7] ;
   E0 = E0<<30 | E0>>>2;

   B = B    +  (C<<5 | C>>>27) + (A ^ (D0 & (E0 ^ A))) + K1 + _D[8] ;
  D0 = D0<<30 | D0>>>2;

   A = A    +   (B<<5 | B>>>27) + (E0 ^ (C & (D0 ^ E0))) + K1 + _D[9] ;
   C = C<<30 | C>>>2;

   E0 = E0   +   (A<<5 | A>>>27) + (D0 ^ (B & (C ^ D0)))  + K1 + _D[10] ;
   B = B<<30 | B>>>2;

   D0 = D0    +   (E0<<5 | E0>>>27) + (C ^ (A & (B ^ C))) + K1 + _D[11];
   A = A<<30 | A>>>2;

   C = C    +  (D0<<5 | D0>>>27) + (B ^ (E0 & (A ^ B))) + K1 + _D[12] ;
   E0 = E0<<30 | E0>>>2;

   B = B  +   (C<<5 | C>>>27) + (A ^ (D0 & (E0 ^ A))) + K1 + _D[13] ;
  D0 = D0<<30 | D0>>>2;

   A = A    +   (B<<5 | B>>>27) + (E0 ^ (C & (D0 ^ E0))) + K1 + _D[14] ;
   C = C<<30 | C>>>2;

   // K1 cont
   E0 = E0    + (A<<5 | A>>>27) + (D0 ^ (B & (C ^ D0)))  + K1 + _D[15] ;
   B = B<<30 | B>>>2;

   int tt0 =  _D[0]  ^ _D[2] ^ _D[8] ^ _D[13];
   D0 = D0    + (E0<<5 | E0>>>27) + (C ^ (A & (B ^ C))) + K1 + (_D[0] =  tt0 << 1 | tt0 >>> 31);
   A = A<<30 | A>>>2;

   int itt0 = B;
   itt0 = itt0 ^ ( E0 & ( A ^ B ))  ;
   int tt1 =  _D[1]  ^ _D[3] ^ _D[9] ^ _D[14];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K1 + (_D[1] = tt1 << 1 | tt1 >>> 31) ;
   E0 = E0<<30 | E0>>>2;

   itt0 = A;
   itt0 = itt0 ^ ( D0 & ( E0 ^ A ))  ;
   int tt2 =  _D[2]  ^ _D[4] ^ _D[10] ^ _D[15];
   B = B  +   (C<<5 | C>>>27) + itt0 + K1 + (_D[2] = tt2 << 1 | tt2 >>> 31) ;
   D0 = D0<<30 | D0>>>2;

   itt0 = E0;
   itt0 = itt0 ^ ( C & ( D0 ^ E0 ))  ;
   int tt3 =  _D[3] ^ _D[5] ^ _D[11] ^ _D[0];
   A = A    +   (B<<5 | B>>>27) + itt0 + K1 + (_D[3] = tt3 << 1 | tt3 >>> 31) ;
   C = C<<30 | C>>>2;

   // *** K2 starts
   itt0 = B ^ C ^ D0;
   int tt4 = _D[4] ^ _D[6] ^ _D[12] ^ _D[1];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K2 + (_D[4] = tt4 << 1 | tt4 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt5 = _D[5] ^ _D[7] ^ _D[13] ^ _D[2];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K2 + (_D[5] = tt5 << 1 | tt5 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt6 = _D[6] ^ _D[8] ^ _D[14] ^ _D[3];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K2 + (_D[6] = tt6 << 1 | tt6 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt7 = _D[7] ^ _D[9] ^ _D[15] ^ _D[4];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K2 + (_D[7] = tt7 << 1 | tt7 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt8 = _D[8] ^ _D[10] ^ _D[0] ^ _D[5];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K2 + (_D[8] = tt8 << 1 | tt8 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt9 = _D[9] ^ _D[11] ^ _D[1] ^ _D[6];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K2 + (_D[9] = tt9 << 1 | tt9 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt10 = _D[10] ^ _D[12] ^ _D[2] ^ _D[7];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K2 + (_D[10] = tt10 << 1 | tt10 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt11 = _D[11] ^ _D[13] ^ _D[3] ^ _D[8];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K2 + (_D[11] = tt11 << 1 | tt11 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt12 = _D[12] ^ _D[14] ^ _D[4] ^ _D[9];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K2 + (_D[12] = tt12 << 1 | tt12 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt13 = _D[13] ^ _D[15] ^ _D[5] ^ _D[10];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K2 + (_D[13] = tt13 << 1 | tt13 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt14 = _D[14] ^ _D[0] ^ _D[6] ^ _D[11];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K2 + (_D[14] = tt14 << 1 | tt14 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt15 = _D[15] ^ _D[1] ^ _D[7] ^ _D[12];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K2 + (_D[15] = tt15 << 1 | tt15 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt16 = _D[0]  ^ _D[2] ^ _D[8] ^ _D[13];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K2 + (_D[0] = tt16 << 1 | tt16 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt17 = _D[1]  ^ _D[3] ^ _D[9] ^ _D[14];
   B = B  +   (C<<5 | C>>>27) + itt0 + K2 + (_D[1] = tt17 << 1 | tt17 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt18 = _D[2]  ^ _D[4] ^ _D[10] ^ _D[15];
   A = A    +   (B<<5 | B>>>27) + itt0 + K2 + (_D[2] = tt18 << 1 | tt18 >>> 31);
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt19 = _D[3] ^ _D[5] ^ _D[11] ^ _D[0];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K2 + (_D[3] = tt19 << 1 | tt19 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt20 = _D[4] ^ _D[6] ^ _D[12] ^ _D[1];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K2 + (_D[4] = tt20 << 1 | tt20 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt21 = _D[5] ^ _D[7] ^ _D[13] ^ _D[2];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K2 + (_D[5] = tt21 << 1 | tt21 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt22 = _D[6] ^ _D[8] ^ _D[14] ^ _D[3];
   B = B  +   (C<<5 | C>>>27) + itt0 + K2 + (_D[6] = tt22 << 1 | tt22 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt23 = _D[7] ^ _D[9] ^ _D[15] ^ _D[4];
   A = A    +   (B<<5 | B>>>27) + itt0 + K2 + (_D[7] = tt23 << 1 | tt23 >>> 31);
   C = C<<30 | C>>>2;

   // *** K3 starts
   itt0 = (B & C) | (D0 & (B | C));
   int tt24 = _D[8] ^ _D[10] ^ _D[0] ^ _D[5];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K3 + (_D[8] = tt24 << 1 | tt24 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = (A & B) | (C & (A | B));
   int tt25 = _D[9] ^ _D[11] ^ _D[1] ^ _D[6];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K3 + (_D[9] = tt25 << 1 | tt25 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = (E0 & A) | (B & (E0 | A));
   int tt26 = _D[10] ^ _D[12] ^ _D[2] ^ _D[7];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K3 + (_D[10] = tt26 << 1 | tt26 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = (D0 & E0) | (A & (D0 | E0));
   int tt27 = _D[11] ^ _D[13] ^ _D[3] ^ _D[8];
   B = B  +   (C<<5 | C>>>27) + itt0 + K3 + (_D[11] = tt27 << 1 | tt27 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = (C & D0) | (E0 & (C | D0));
   int tt28 = _D[12] ^ _D[14] ^ _D[4] ^ _D[9];
   A = A    +   (B<<5 | B>>>27) + itt0 + K3 + (_D[12] = tt28 << 1 | tt28 >>> 31);
   C = C<<30 | C>>>2;

   itt0 = (B & C) | (D0 & (B | C));
   int tt29 = _D[13] ^ _D[15] ^ _D[5] ^ _D[10];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K3 + (_D[13] = tt29 << 1 | tt29 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = (A & B) | (C & (A | B));
   int tt30 = _D[14] ^ _D[0] ^ _D[6] ^ _D[11];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K3 + (_D[14] = tt30 << 1 | tt30 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = (E0 & A) | (B & (E0 | A));
   int tt31 = _D[15] ^ _D[1] ^ _D[7] ^ _D[12];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K3 + (_D[15] = tt31 << 1 | tt31 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = (D0 & E0) | (A & (D0 | E0));
   int tt32 = _D[0] ^ _D[2] ^ _D[8] ^ _D[13];
   B = B  +   (C<<5 | C>>>27) + itt0 + K3 + (_D[0] = tt32 << 1 | tt32 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = (C & D0) | (E0 & (C | D0));
   int tt33 = _D[1] ^ _D[3] ^ _D[9] ^ _D[14];
   A = A    +   (B<<5 | B>>>27) + itt0 + K3 + (_D[1] = tt33 << 1 | tt33 >>> 31);
   C = C<<30 | C>>>2;

   itt0 = (B & C) | (D0 & (B | C));
   int tt34 = _D[2] ^ _D[4] ^ _D[10] ^ _D[15];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K3 + (_D[2] = tt34 << 1 | tt34 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = (A & B) | (C & (A | B));
   int tt35 = _D[3] ^ _D[5] ^ _D[11] ^ _D[0];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K3 + (_D[3] = tt35 << 1 | tt35 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = (E0 & A) | (B & (E0 | A));
   int tt36 = _D[4] ^ _D[6] ^ _D[12] ^ _D[1];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K3 + (_D[4] = tt36 << 1 | tt36 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = (D0 & E0) | (A & (D0 | E0));
   int tt37 = _D[5] ^ _D[7] ^ _D[13] ^ _D[2];
   B = B  +   (C<<5 | C>>>27) + itt0 + K3 + (_D[5] = tt37 << 1 | tt37 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = (C & D0) | (E0 & (C | D0));
   int tt38 = _D[6] ^ _D[8] ^ _D[14] ^ _D[3];
   A = A    +   (B<<5 | B>>>27) + itt0 + K3 + (_D[6] = tt38 << 1 | tt38 >>> 31);
   C = C<<30 | C>>>2;

   itt0 = (B & C) | (D0 & (B | C));
   int tt39 = _D[7] ^ _D[9] ^ _D[15] ^ _D[4];
   E0 = E0    + (A<<5 | A>>>27) + itt0 + K3 + (_D[7] = tt39 << 1 | tt39 >>> 31);
   B = B<<30 | B>>>2;

   itt0 = (A & B) | (C & (A | B));
   int tt40 = _D[8] ^ _D[10] ^ _D[0] ^ _D[5];
   D0 = D0    + (E0<<5 | E0>>>27) + itt0 + K3 + (_D[8] = tt40 << 1 | tt40 >>> 31);
   A = A<<30 | A>>>2;

   itt0 = (E0 & A) | (B & (E0 | A));
   int tt41 = _D[9] ^ _D[11] ^ _D[1] ^ _D[6];
   C = C    + (D0<<5 | D0>>>27) + itt0 + K3 + (_D[9] = tt41 << 1 | tt41 >>> 31);
   E0 = E0<<30 | E0>>>2;

   itt0 = (D0 & E0) | (A & (D0 | E0));
   int tt42 = _D[10] ^ _D[12] ^ _D[2] ^ _D[7];
   B = B  +   (C<<5 | C>>>27) + itt0 + K3 + (_D[10] = tt42 << 1 | tt42 >>> 31);
   D0 = D0<<30 | D0>>>2;

   itt0 = (C & D0) | (E0 & (C | D0));
   int tt43 = _D[11] ^ _D[13] ^ _D[3] ^ _D[8];
   A = A    +   (B<<5 | B>>>27) + itt0 + K3 + (_D[11] = tt43 << 1 | tt43 >>> 31);
   C = C<<30 | C>>>2;

   // *** K4 starts
   itt0 = B ^ C ^ D0;
   int tt44 = _D[12] ^ _D[14] ^ _D[4] ^ _D[9];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K4 + (_D[12] = tt44 << 1 | tt44 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt45 = _D[13] ^ _D[15] ^ _D[5] ^ _D[10];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K4 + (_D[13] = tt45 << 1 | tt45 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt46 = _D[14] ^ _D[0] ^ _D[6] ^ _D[11];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K4 + (_D[14] = tt46 << 1 | tt46 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt47 = _D[15] ^ _D[1] ^ _D[7] ^ _D[12];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K4 + (_D[15] = tt47 << 1 | tt47 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt48 = _D[0] ^ _D[2] ^ _D[8] ^ _D[13];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K4 + (_D[0] = tt48 << 1 | tt48 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt49 = _D[1] ^ _D[3] ^ _D[9] ^ _D[14];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K4 + (_D[1] = tt49 << 1 | tt49 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt50 = _D[2] ^ _D[4] ^ _D[10] ^ _D[15];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K4 + (_D[2] = tt50 << 1 | tt50 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt51 = _D[3] ^ _D[5] ^ _D[11] ^ _D[0];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K4 + (_D[3] = tt51 << 1 | tt51 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt52 = _D[4] ^ _D[6] ^ _D[12] ^ _D[1];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K4 + (_D[4] = tt52 << 1 | tt52 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt53 = _D[5] ^ _D[7] ^ _D[13] ^ _D[2];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K4 + (_D[5] = tt53 << 1 | tt53 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt54 = _D[6] ^ _D[8] ^ _D[14] ^ _D[3];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K4 + (_D[6] = tt54 << 1 | tt54 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt55 = _D[7] ^ _D[9] ^ _D[15] ^ _D[4];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K4 + (_D[7] = tt55 << 1 | tt55 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt56 = _D[8] ^ _D[10] ^ _D[0] ^ _D[5];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K4 + (_D[8] = tt56 << 1 | tt56 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt57 = _D[9] ^ _D[11] ^ _D[1] ^ _D[6];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K4 + (_D[9] = tt57 << 1 | tt57 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt58 = _D[10] ^ _D[12] ^ _D[2] ^ _D[7];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K4 + (_D[10] = tt58 << 1 | tt58 >>> 31) );
   C = C<<30 | C>>>2;

   itt0 = B ^ C ^ D0;
   int tt59 = _D[11] ^ _D[13] ^ _D[3] ^ _D[8];
   E0 = E0    + (A<<5 | A>>>27) + (itt0 + K4 + (_D[11] = tt59 << 1 | tt59 >>> 31) );
   B = B<<30 | B>>>2;

   itt0 = A ^ B ^ C;
   int tt60 = _D[12] ^ _D[14] ^ _D[4] ^ _D[9];
   D0 = D0    + (E0<<5 | E0>>>27) + (itt0 + K4 + (_D[12] = tt60 << 1 | tt60 >>> 31) );
   A = A<<30 | A>>>2;

   itt0 = E0 ^ A ^ B;
   int tt61 = _D[13] ^ _D[15] ^ _D[5] ^ _D[10];
   C = C    + (D0<<5 | D0>>>27) + (itt0 + K4 + (_D[13] = tt61 << 1 | tt61 >>> 31) );
   E0 = E0<<30 | E0>>>2;

   itt0 = D0 ^ E0 ^ A;
   int tt62 = _D[14] ^ _D[0] ^ _D[6] ^ _D[11];
   B = B  +   (C<<5 | C>>>27) + (itt0 + K4 + (_D[14] = tt62 << 1 | tt62 >>> 31) );
   D0 = D0<<30 | D0>>>2;

   itt0 = C ^ D0 ^ E0;
   int tt63 = _D[15] ^ _D[1] ^ _D[7] ^ _D[12];
   A = A    +   (B<<5 | B>>>27) + (itt0 + K4 + (_D[15] = tt63 << 1 | tt63 >>> 31) );
   C = C<<30 | C>>>2;

    // Adds into state.digest, which is still the padded live object; the snapshot in old is
    // untouched.
    E[0] += A; E[1] += B; E[2] += C; E[3] += D0; E[4] += E0;

    // Writes the five chaining words as 20 big-endian bytes, digest[0]'s high byte first.
    ArrToBArrBig(state.digest,0,digestBits,0,DIGESTSIZE);
    digestValid = true;

    SHAState t;
    // The swap puts the unpadded snapshot back as state without another copy. The finalized object
    // becomes old and is overwritten by copyTo on the next call.
    t = state;
    state = old;
    old = t;
}

/**
 * Returns the fixed string "SHA".
 */
public String algName() {
    return "SHA";
}

/**
 * The copy gets its own state clone and its own copy of digestBits. old stays as the new object's
 * own, and digestValid stays false because the new object's init set it.
 */
public Object clone() {
    SHA other = new SHA();
    other.state = (SHAState)state.clone();
    other.digestBits = new byte[DIGESTSIZE];
    System.arraycopy(digestBits,0,other.digestBits,0,DIGESTSIZE);
    return other;
}

/** copies byte array to int array, in big endian format. */
static protected void BArrToArrBig(byte []B, int boff, int []intA, int off, int nBytes) {
    // nBytes should be a multiple of 4, since each pass reads four bytes. The & 255 keeps a signed
    // byte such as (byte)0x80 from spreading ones into the higher bits.
    int i = boff, j = off;

      while(i < boff+nBytes)
      {
          intA[j++] =
            (B[i++] & 255) << 24   |
            (B[i++] & 255) << 16   |
            (B[i++] & 255) << 8    |
            (B[i++] & 255);
      }
}
// note: only whole ints are copied; trailing bytes beyond a multiple of 4 are ignored.
static protected void ArrToBArrBig(int []intA, int off, byte []B, int boff, int nBytes) {
    int i = off, j = boff;
    // nBytes becomes a word count. Example: DIGESTSIZE 20 gives five words.
    nBytes >>=2;
      for(int x=0;x < nBytes;x++)
      {
          int v = intA[i+x];
          B[j++] = (byte)(v >> 24);
          B[j++] = (byte)(v >> 16);
          B[j++] = (byte)(v >>  8);
          B[j++] = (byte)(v);
      }
}

    /**
     * Writes value into len bytes from offset; len 0 writes nothing. computeCurrent uses it with
     * value 0 to clear padding.
     */
    static protected void arrayset(byte []a, int offset, int len, byte value)
    {
        for(int i=0;i<len;i++)
            a[i+offset] = value;
    }

}
