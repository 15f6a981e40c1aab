/*
 * Base holding a signature's cipher, document, signature bytes and signer.
 */
package talletix;

/**
 * A signature by a signer over a document.
 */
public abstract class Signature {
	protected Cipher cipher;
	protected byte[] document;
	protected byte[] signatureBytes;
	protected Entity signer;
}
