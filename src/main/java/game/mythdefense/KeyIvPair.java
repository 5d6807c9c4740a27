/*
 * Bundles a secret key with its IV so the crypto helpers can return both from one call.
 */
package game.mythdefense;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeyIvPair {
	public SecretKey key;
	public IvParameterSpec iv;
	public KeyIvPair ( SecretKey key, IvParameterSpec iv ) {
		this.key = key;
		this.iv = iv;
	}
}
