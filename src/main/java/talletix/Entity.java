/*
 * Base for holders and signers, carrying only a name.
 */
package talletix;

/**
 * One that holds or signs: a certificate's holder, a signature's signer.
 */
public abstract class Entity {
	protected String name;
}
