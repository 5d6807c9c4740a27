/*
 * Provides byte packing, hashing, key and IV derivation, a digest-checked symmetric cipher, a
 * hybrid public-key cipher, and inflate and stream-reading helpers. Every algorithm and charset
 * name comes from the static fields that initConstants fills from StringDecoder, so initConstants
 * must run before any method that reads them. rsaCrypt builds on generateKeyIv and aesCrypt, the
 * derive methods build on digestWithSalt and hashBytes, and normalizeText chains toBytes,
 * hashAltBytes and Base64. Many failures are caught and turned into a null result rather than
 * thrown.
 */
package game.mythdefense;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	
	/**
	 * Null until initConstants runs; the cipher, digest and charset methods below pass these names
	 * straight to the JCA factories and String.
	 */
	public static String charsetName		= null;
	public static String spareName			= null;
	public static String aesTransformation	= null;
	public static String rsaTransformation	= null;
	public static String aesAlgorithm		= null;
	public static String rsaAlgorithm		= null;
	public static String digestAlgorithm	= null;
	public static String intDigestAlgorithm= null;
	public static String spareName2		= null;
	
	/**
	 * Must be called once before any other method here that reads the name fields.
	 */
	public static void initConstants () {
		charsetName			= StringDecoder.getString( 0x0102 );
		spareName			= StringDecoder.getString( 0x0011 );
		aesTransformation	= StringDecoder.getString( 0x0013 );
		rsaTransformation	= StringDecoder.getString( 0x0127 );
		aesAlgorithm		= StringDecoder.getString( 0x0015 );
		rsaAlgorithm		= StringDecoder.getString( 0x0128 );
		digestAlgorithm		= StringDecoder.getString( 0x002D );
		intDigestAlgorithm	= StringDecoder.getString( 0x0111 );
		spareName2			= StringDecoder.getString( 0x0129 );
	}
	
	/**
	 * Big-endian: bytes 12 34 56 78 at arrayOffset give 0x12345678; needs four readable bytes from
	 * arrayOffset.
	 */
	public static int readInt ( byte[] bytes, int arrayOffset ) {
		return (int)(((bytes[arrayOffset++] & 0xFF) << 24 | (bytes[arrayOffset++] & 0xFF) << 16 | (bytes[arrayOffset++] & 0xFF) << 8 | bytes[arrayOffset++] & 0xFF) & 0xFFFFFFFF);
	}
	
	/**
	 * Writes the low 32 bits big-endian, so 0x12345678 becomes 12 34 56 78, and returns the byte
	 * count 4 so callers can advance an offset.
	 */
	public static int writeInt ( int value, byte[] bytes, int arrayOffset ) {
		final long data = value;
		bytes[arrayOffset + 0] = (byte)((0xFF000000L & data) >> 24);
		bytes[arrayOffset + 1] = (byte)((0x00FF0000L & data) >> 16);
		bytes[arrayOffset + 2] = (byte)((0x0000FF00L & data) >>  8);
		bytes[arrayOffset + 3] = (byte) (0x000000FFL & data       );
		return 4;
	}
	
	// the two middle bytes are swapped compared to readInt
	public static int readIntPermuted ( byte[] bytes, int arrayOffset ) {
		return (int)(((bytes[arrayOffset++] & 0xFF) << 24 | (bytes[arrayOffset++] & 0xFF) << 8 | (bytes[arrayOffset++] & 0xFF) << 16 | bytes[arrayOffset++] & 0xFF) & 0xFFFFFFFF);
	}
	
	/**
	 * Decodes X.509-encoded bytes with the factory named by rsaAlgorithm; returns null if that
	 * factory is unavailable or the bytes are rejected.
	 */
	public static PublicKey parsePublicKey ( byte[] keyBytes ) {
		PublicKey key = null;
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec( keyBytes );
		KeyFactory keyFactory = null;
		try { keyFactory = KeyFactory.getInstance( rsaAlgorithm ); }
		catch ( NoSuchAlgorithmException e ) { return key; }
		try { key = keyFactory.generatePublic( keySpec ); }
		catch ( InvalidKeySpecException e ) { }
		return key;
	}
	
	/**
	 * Accepts only exactly 16 bytes; any other length gives null instead of a key.
	 */
	public static SecretKey toAesKey ( byte[] bytes ) {
		return bytes.length == 16 ? new SecretKeySpec( bytes, aesAlgorithm ) : null;
	}
	
	public static IvParameterSpec toIv ( byte[] bytes ) {
		return bytes.length == 16 ? new IvParameterSpec( bytes ) : null;
	}
	
	/**
	 * Returns null for a null array, a length other than 16, or a range running past the end of
	 * the array.
	 */
	public static SecretKey toAesKeyRange ( byte[] bytes, int offset, int length ) {
		return bytes != null && bytes.length - offset >= length && length == 16 ? new SecretKeySpec( bytes, offset, length, aesAlgorithm ) : null;
	}
	
	/**
	 * Same checks as toAesKeyRange, producing an IV over bytes offset to offset+15.
	 */
	public static IvParameterSpec toIvRange ( byte[] bytes, int offset, int length ) {
		return bytes != null && bytes.length - offset >= length && length == 16 ? new IvParameterSpec( bytes, offset, length ) : null;
	}
	
	public static byte[] getKeyBytes ( SecretKey key ) {
		return key.getEncoded();
	}
	
	public static byte[] getIvBytes ( IvParameterSpec iv ) {
		return iv.getIV();
	}
	
	/**
	 * Joins the arrays in order after summing their lengths, so {a(3), b(5)} gives 8 bytes with b
	 * starting at index 3.
	 */
	public static byte[] concat ( byte[][] arrays ) {
		int length = 0;
		for ( int i = 0; i < arrays.length; i++ ) length += arrays[i].length;
		byte[] result = new byte[length];
		for ( int i = 0, offset = 0; i < arrays.length; offset += arrays[i].length, i++ ) {
			System.arraycopy( arrays[i], 0, result, offset, arrays[i].length );
		}
		return result;
	}
	
	/**
	 * Produces a fresh 128-bit key from the generator named by aesAlgorithm and 16 random bytes
	 * from SecureRandom as the IV.
	 */
	public static KeyIvPair generateKeyIv () {
		KeyGenerator keyGenerator = null;
		try {
			keyGenerator = KeyGenerator.getInstance( aesAlgorithm );
			keyGenerator.init( 128 );
		} catch ( NoSuchAlgorithmException e ) { }
		SecretKey key = keyGenerator.generateKey();
		SecureRandom rand = new SecureRandom();
		byte[] bytes = new byte[16];
		rand.nextBytes( bytes );
		IvParameterSpec iv = new IvParameterSpec( bytes );
		return new KeyIvPair( key, iv );
	}
	
	public static byte[] rsaEncrypt ( byte[] bytes, PublicKey key ) {
		return rsaCrypt( bytes, key, true );
	}
	
	public static byte[] rsaDecrypt ( byte[] bytes, PublicKey key ) {
		return rsaCrypt( bytes, key, false );
	}
	
	// Hybrid scheme: the AES key, IV and first AES block are sealed with RSA,
	// the rest of the AES output follows unchanged.
	private static byte[] rsaCrypt ( byte[] data, Key key, boolean encrypt ) {
		Cipher cipher = null;
		try { cipher = Cipher.getInstance( rsaTransformation ); }
		catch ( NoSuchAlgorithmException | NoSuchPaddingException e1 ) { }
		try {
			// Both directions use the key as given, so rsaDecrypt runs the cipher in decrypt mode
			// with a PublicKey.
			if ( encrypt ) cipher.init( Cipher.ENCRYPT_MODE, key );
			else           cipher.init( Cipher.DECRYPT_MODE, key );
		} catch ( InvalidKeyException e ) { }
		byte[] res = null;
		if ( encrypt ) {
			KeyIvPair keyIvPair = generateKeyIv();
			byte[] pass = aesEncrypt( data, keyIvPair.key, keyIvPair.iv );
			// Only the first 16 bytes of the symmetric output go under the public-key seal;
			// without them the appended tail cannot be decrypted.
			byte[] body = new byte[16];
			System.arraycopy( pass, 0, body, 0, 16 );
			byte[] blob = null;
			try { blob = cipher.doFinal( concat( new byte[][] {
				getKeyBytes( keyIvPair.key ), getIvBytes( keyIvPair.iv ), body
			} ) ); }
			catch ( IllegalBlockSizeException | BadPaddingException e ) { }
			if ( blob != null ) {
				try {
					// Output length is blob length plus pass length minus 16, since the first 16
					// bytes of pass already sit inside the blob.
					res = new byte[blob.length + pass.length - 16];
					int offset = 0;
					System.arraycopy( blob, 0, res, offset, blob.length ); offset += blob.length;
					System.arraycopy( pass, 16, res, offset, pass.length - 16 );
				} catch ( Exception e ) { res = null; }
			}
		} else if ( 128 <= data.length ) {
			byte[] body = new byte[128];
			System.arraycopy( data, 0, body, 0, body.length );
			byte[] blob = null;
			try { blob = cipher.doFinal( body ); }
			catch ( IllegalBlockSizeException | BadPaddingException e ) { }
			if ( blob != null ) {
				try {
					// Rebuilds the symmetric ciphertext: the first 16 bytes from blob offset 32,
					// then everything after byte 128. For 1000 input bytes this gives 1000 - 128 +
					// 16 = 888 bytes.
					byte[] pass = new byte[data.length - 128 + 16];
					System.arraycopy( blob, 32, pass, 0, 16 );
					System.arraycopy( data, 128, pass, 16, pass.length - 16 );
					// Blob bytes 0-15 are the key and 16-31 the IV, mirroring the concat order
					// used when encrypting.
					res = aesDecrypt( pass, toAesKeyRange( blob, 0, 16 ), toIvRange( blob, 16, 16 ) );
				} catch ( Exception e ) { res = null; }
			}
		}
		return res;
	}
	
	public static byte[] aesEncrypt ( byte[] bytes, SecretKey key, IvParameterSpec iv ) {
		return aesCrypt( bytes, key, iv, true );
	}
	
	public static byte[] aesDecrypt ( byte[] bytes, SecretKey key, IvParameterSpec iv ) {
		return aesCrypt( bytes, key, iv, false );
	}
	
	// The plaintext is prefixed with its digest, which is checked on decryption.
	private static byte[] aesCrypt ( byte[] data, SecretKey key, IvParameterSpec iv, boolean encrypt ) {
		Cipher cipher = null;
		try { cipher = Cipher.getInstance( aesTransformation ); }
		catch ( NoSuchAlgorithmException | NoSuchPaddingException e1 ) { }
		try {
			if ( encrypt ) cipher.init( Cipher.ENCRYPT_MODE, key, iv );
			else           cipher.init( Cipher.DECRYPT_MODE, key, iv );
		} catch ( InvalidKeyException | InvalidAlgorithmParameterException e ) { }
		byte[] result = null;
		try {
			MessageDigest md = null;
			try { md = MessageDigest.getInstance( digestAlgorithm ); }
			catch ( NoSuchAlgorithmException e ) { }
			if ( encrypt ) {
				// The ciphertext covers digest(data) followed by data, so decryption can check
				// integrity.
				result = cipher.doFinal( concat( new byte[][] {
					md.digest( data ), data
				} ) );
			} else {
				byte[] enc = cipher.doFinal( data );
				if ( enc != null ) {
					// Hashes everything after the first 16 decrypted bytes, which must be the
					// digest written on encryption.
					md.update( enc, 16, enc.length - 16 );
					byte[] hash1 = md.digest();
					byte[] hash2 = new byte[16];
					System.arraycopy( enc, 0, hash2, 0, 16 );
					// Arrays.equals also compares lengths, so the check can pass only when the
					// digest is exactly 16 bytes long.
					if ( !Arrays.equals( hash1, hash2 ) ) result = null;
					else {
						result = new byte[enc.length - 16];
						System.arraycopy( enc, 16, result, 0, result.length );
					}
				}
			}
		} catch ( IllegalBlockSizeException | BadPaddingException e ) { }
		return result;
	}
	
	/**
	 * Computes digest(digest(input) || salt); with an n-byte digest the second pass hashes n +
	 * salt.length bytes.
	 */
	public static byte[] digestWithSalt ( byte[] input, byte[] salt, String digestAlgorithm ) {
		MessageDigest md = null;
		try { md = MessageDigest.getInstance( digestAlgorithm ); }
		catch ( NoSuchAlgorithmException e ) { }
		byte[] hash_a = md.digest( input );
		byte[] temp = new byte[hash_a.length + salt.length];
		System.arraycopy( hash_a, 0, temp, 0, hash_a.length );
		System.arraycopy( salt, 0, temp, hash_a.length, salt.length );
		byte[] hash_b = md.digest( temp );
		return hash_b;
	}
	
	/**
	 * Key = digest(digest(Base64-decoded salt) || name bytes), so toAesKey yields null unless the
	 * digest is 16 bytes long.
	 */
	public static KeyIvPair deriveKeyIv ( String name, String salt ) {
		byte[] int_name = toBytes( name );
		byte[] salt_bytes = null;
		{ try { salt_bytes = Base64.decode( salt, Base64.DEFAULT ); } catch ( IllegalArgumentException e ) { } }
		byte[] bytes = digestWithSalt( salt_bytes, int_name, digestAlgorithm );
		byte[] tmp = hashBytes( int_name );
		byte[] ivBytes = new byte[16];
		// The IV is the first 16 bytes of digest(name) reversed: tmp[0] goes to ivBytes[15],
		// tmp[15] to ivBytes[0]. A shorter digest leaves the leading IV bytes zero.
		for ( int i = 0; i < Math.min( 16, tmp.length ); i++ ) {
			ivBytes[ 15 - i ] = tmp[i];
		}
		return new KeyIvPair( toAesKey( bytes ), toIv( ivBytes ) );
	}
	
	/**
	 * Key = digest(digest(salt || data || keys) || epsi); the IV is the reversed first 16 bytes of
	 * digest(epsi || keys), as in deriveKeyIv.
	 */
	public static KeyIvPair deriveKeyIvFromParts ( String epsi, String salt, String data, String keys ) {
		byte[] epsi_bytes = toBytes( epsi );
		byte[] data_bytes = toBytes( data );
		byte[] keys_bytes = toBytes( keys );
		byte[] salt_bytes = null;
		{ try { salt_bytes = Base64.decode( salt, Base64.DEFAULT ); } catch ( IllegalArgumentException e ) { } }
		byte[] bytes = digestWithSalt( concat( new byte[][] {
			salt_bytes, data_bytes, keys_bytes
		} ), epsi_bytes, digestAlgorithm );
		byte[] tmp = hashBytes( concat( new byte[][] {
			epsi_bytes, keys_bytes
		} ) );
		byte[] aesIv = new byte[16];
		for ( int i = 0; i < Math.min( 16, tmp.length ); i++ ) {
			aesIv[ 15 - i ] = tmp[i];
		}
		KeyIvPair retvl = new KeyIvPair( toAesKey( bytes ), toIv( aesIv ) );
		return retvl;
	}
	
	public static byte[] hashBytes ( byte[] bytes ) {
		return hashRange( bytes, 0, bytes.length );
	}
	
	/**
	 * Uses digestAlgorithm, whereas the hashInt and hashAlt methods use intDigestAlgorithm.
	 */
	public static byte[] hashRange ( byte[] bytes, int offset, int length) {
		byte[] result = null;
		MessageDigest md = null;
		try { md = MessageDigest.getInstance( digestAlgorithm ); }
		catch ( NoSuchAlgorithmException e ) { }
		md.update( bytes, offset, length );
		result = md.digest();
		return result;
	}
	
	public static byte[] hashInts ( int[] values ) {
		return hashIntRange( values, 0, values.length );
	}
	
	/**
	 * Returns null when the range runs past the array end. Each int is fed as 4 big-endian bytes,
	 * so {1} hashes 00 00 00 01.
	 */
	public static byte[] hashIntRange ( int[] values, int offset, int length ) {
		byte[] result = null;
		MessageDigest md = null;
		if ( length <= ( values.length - offset ) ) {
			try { md = MessageDigest.getInstance( intDigestAlgorithm ); }
			catch ( NoSuchAlgorithmException e ) { }
			// One 4-byte scratch array is reused for every value; update consumes it before the
			// next writeInt overwrites it.
			byte[] bytes = new byte[4];
			for ( int i = offset; i < offset + length; i++ ) {
				writeInt( values[i], bytes, 0 );
				md.update( bytes );
			}
			result = md.digest();
		}
		return result;
	}
	
	public static byte[] hashAltBytes ( byte[] bytes ) {
		return hashAltRange( bytes, 0, bytes.length );
	}
	
	/**
	 * Returns null when offset + length exceeds the array; otherwise digests that slice with
	 * intDigestAlgorithm.
	 */
	public static byte[] hashAltRange ( byte[] bytes, int offset, int length ) {
		byte[] result = null;
		MessageDigest md = null;
		if ( length <= ( bytes.length - offset ) ) {
			try { md = MessageDigest.getInstance( intDigestAlgorithm ); }
			catch ( NoSuchAlgorithmException e ) { }
			md.update( bytes, offset, length );
			result = md.digest();
		}
		return result;
	}
	
	/**
	 * Returns null for a null string or when encoding with charsetName throws.
	 */
	public static byte[] toBytes ( String str ) {
		byte[] result = null;
		if ( str != null ) {
			try { result = str.getBytes( charsetName ); }
			catch ( Exception e ) { }
		}
		return result;
	}
	
	/**
	 * Returns null for a null array, but an empty string when decoding throws, for example on a
	 * bad range.
	 */
	public static String fromBytes ( byte[] bytes, int offset, int length ) {
		String result = "";
		try { result = bytes == null ? null : new String( bytes, offset, length, charsetName ); }
		catch ( Exception e ) { }
		return result;
	}
	
	/**
	 * Output has the same length as the Base64 text. Letters and digits are lowercased; any other
	 * character at index i becomes 'a' + (i*i % 25). For example, index 3 gives 9, which is 'j'.
	 */
	public static String normalizeText ( String str ) {
		String s = Base64.encodeToString( hashAltBytes( toBytes( str ) ), Base64.NO_WRAP );
		String result = "";
		for ( int i = 0; i < s.length(); i++ ) {
			if ( Character.isDigit( s.charAt( i ) ) || Character.isLetter( s.charAt( i ) ) ) {
				result += Character.toLowerCase( s.charAt( i ) );
			} else {
				result += (char)( ( i * i ) % 25 + 97 );
			}
		}
		return result;
	}
	
	/**
	 * Returns null if offset + length runs past the array or the compressed data is bad or
	 * truncated.
	 */
	public static byte[] inflate ( byte[] data, int offset, int length ) {
		byte[] retvl = null;
		if ( ( offset + length ) > data.length ) { }
		else {
			Inflater inflater = new Inflater();
			try {
				inflater.setInput( data, offset, length );
				ByteArrayOutputStream os = new ByteArrayOutputStream( length );
				byte[] buffer = new byte[1024];
				while ( !inflater.finished() ) {
					int r = inflater.inflate( buffer );
					// Getting no output while still unfinished and starved of input or a
					// dictionary means the stream is truncated; throwing here stops the loop from
					// spinning forever.
					if ( r == 0 && !inflater.finished() && ( inflater.needsInput() || inflater.needsDictionary() ) ) throw new DataFormatException();
					os.write( buffer, 0, r );
				};
				os.flush();
				os.close();
				retvl = os.toByteArray();
			}
			catch ( Exception e ) { retvl = null; }
			finally { inflater.end(); }
		}
		return retvl;
	}
	
	// Reads a 16-byte key into the given array and returns the rest of the stream.
	public static byte[] readKeyFromStream ( InputStream stream, byte[] key ) {
		byte[] d = null;
		if ( stream != null && key.length == 16 ) {
			byte[] buffer = new byte[16];
			int bytesRead = 0;
			while ( bytesRead < 16 ) {
				try {
					int b = stream.read();
					// Resetting bytesRead to 0 makes the check below fail, so a partial key is
					// never copied.
					if ( b == -1 ) { bytesRead = 0; break; }
					buffer[bytesRead] = (byte)b;
					bytesRead += 1;
				} catch ( Exception e ) { bytesRead = 0; break; }
			}
			if ( bytesRead == 16 ) {
				System.arraycopy( buffer, 0, key, 0, 16 );
				byte[] data = new byte[64];
				int count = 0;
				try {
					while ( true ) {
						int b = stream.read();
						if ( b == -1 ) break;
						// Grows by 64 bytes at a time. A 100-byte remainder grows from 64 to 128
						// at the 65th byte and returns exactly 100 bytes.
						if ( count >= data.length ) {
							byte[] grown = new byte[data.length + 64];
							System.arraycopy( data, 0, grown, 0, data.length );
							data = grown;
						}
						data[count++] = (byte)b;
					}
				} catch ( Exception e ) { }
				d = new byte[count];
				System.arraycopy( data, 0, d, 0, count );
			}
		}
		return d;
	}
	
}
