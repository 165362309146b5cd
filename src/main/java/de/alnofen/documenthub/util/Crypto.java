/*
 * Wraps AES in CBC mode with PKCS5 padding. encryptMsg and decryptMsg each build a fresh Cipher
 * from a caller-supplied key and IV. The other methods produce keys, either from raw bytes or
 * randomly at 256 bits, and random 16-byte IVs, and two console helpers print a generated key and
 * run a round trip.
 */
package de.alnofen.documenthub.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * helper class for AES/CBC encryption
 */
public class Crypto {
	private static final String TAG = "Crypto";
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static byte[] encryptMsg(byte[] message, SecretKey secret, IvParameterSpec iv) throws NoSuchAlgorithmException, NoSuchPaddingException, 
																							InvalidKeyException, InvalidParameterSpecException, 
																							IllegalBlockSizeException, BadPaddingException, 
																							UnsupportedEncodingException, InvalidAlgorithmParameterException 
	{
		// Encrypt the message.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Decryption needs the same key and IV. Padding rounds the output up to the next multiple
		// of 16 bytes and adds a whole block when the input is already aligned: 24 bytes become
		// 32, and 16 become 32.
		cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
		return cipher.doFinal(message);
	}

	public static byte[] decryptMsg(byte[] cipherText, SecretKey secret, IvParameterSpec iv) throws NoSuchPaddingException, NoSuchAlgorithmException, 
																							InvalidParameterSpecException, InvalidAlgorithmParameterException, 
																							InvalidKeyException, BadPaddingException, IllegalBlockSizeException, 
																							UnsupportedEncodingException 
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secret, iv);
		// A wrong key or IV, or altered data, usually surfaces here as a BadPaddingException from
		// doFinal.
		return cipher.doFinal(cipherText);
	}
	
	public static SecretKey getSecretKeyFromByteArray(byte[] rawBytes){
		// The key size comes from the array length. AES accepts 16, 24 or 32 bytes, and any other
		// length fails later in cipher.init with an InvalidKeyException.
		return new SecretKeySpec(rawBytes, 0, rawBytes.length, ALGORITHM);
	}
	
    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
        keyGen.init( 256, random );
        return keyGen.generateKey();
    }
    
    public static byte[] getRandomIv(){
    	SecureRandom random = new SecureRandom();
    	// CBC needs an IV of exactly one AES block.
    	byte[] iv = new byte[16]; // 16 = 128bit
    	random.nextBytes(iv);
    	return iv;
    }
    
    public static void outputKey(){
    	try {
			SecretKey key = generateKey();
			String hex_key = Converter.byteArrayToHex(key.getEncoded());
			System.out.println("256-bit key:" + hex_key);
			
			byte[] iv = getRandomIv();
			hex_key = Converter.byteArrayToHex( iv );
			System.out.println("16-bit iv:" + hex_key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    }
    
    public static void cryptoTest(){
    	String str = "Unverschl\u00fcsselter Text!";
		System.out.println("uncryptedText: " + str );
		byte[] encrypted;
		try {
			SecretKey key = getSecretKeyFromByteArray( generateKey().getEncoded() );
			IvParameterSpec iv = new IvParameterSpec( getRandomIv() );
			// The test text is 23 characters but 24 UTF-8 bytes because of one non-ASCII letter,
			// so the ciphertext is 32 bytes and prints as 64 hex digits.
			encrypted = encryptMsg( Converter.toBytes( str.toCharArray() ), key, iv );
			System.out.println("encryptedText: " + Converter.byteArrayToHex( encrypted ));
			byte[] decrypted = decryptMsg(encrypted, key, iv );
			System.out.println("decryptedText: " + new String( decrypted, "UTF-8") );
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    }
}
