/*
 * Wraps an RSA key as a java.security PublicKey, passing each constructor to RSAKey and reporting
 * itself as public.
 */
package talletix;

import java.math.BigInteger;
import java.security.PublicKey;

public class RSAPublicKey extends RSAKey  implements PublicKey {
	public RSAPublicKey(byte[] content)  {
		super(content);
	}

	public RSAPublicKey(BigInteger m, BigInteger e) {
		super(m,e);
 	}

   public RSAPublicKey() { super(); }

	public boolean isPublic() { return true; }
}
