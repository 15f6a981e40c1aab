package talletix;

import java.security.SecureRandom;

public class SpinnerRandomBitsSource extends RandomBitsSource implements Runnable {

	private final SecureRandom secureRandom = new SecureRandom();

	/**
	 * The bytes passed in are not used. Output comes only from secureRandom.
	 */
	public synchronized void seed(byte[] bytes) {
	}

/**
 * Counter incremented by the spinning thread.
 */
   	int count;

	/**
	 * Returns one byte drawn from a cryptographically strong
	 * random number generator.
	 */
	public synchronized byte randomByte() {
		// Draws one fresh byte per call. randomBytes in the base class calls this once per
		// element.
		byte[] b = new byte[1];
		secureRandom.nextBytes(b);
		return b[0];
	}

	/**
	 * Never returns. The thread running it keeps incrementing count until it is stopped from
	 * outside.
	 */
	public void run() {
		count = 0; while(true) { count++; Thread.yield(); }
	}


}
