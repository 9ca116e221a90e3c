package tr.com.obbetec.core.util;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * The key shared with the server: encrypt/decrypt carry the hello exchange as AES/CBC/PKCS5Padding
 * text in upper-case hex (a random 16-byte IV, then the cipher text), and deriveToken(id) gives a
 * camera's FTP password, the first 16 hex digits of HmacSHA256 of the id.
 */
public class CipherHelper
{
	/**
	 * The same key drives both the AES cipher and the HMAC below.
	 */
	private static final byte[] key = "vms-hello-key-16".getBytes();

	public String encrypt(String text) throws Exception
	{
		byte[] iv = new byte[16];
		// Each message gets a fresh IV, so equal texts encrypt differently. decrypt reads the IV
		// back from the first 16 bytes.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Hex.encodeHexString(out, false);
	}

	public String decrypt(String text) throws Exception
	{
		byte[] in = Hex.decodeHex(text);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The first 16 decoded bytes are the IV and the rest is cipher text. Input shorter than 16
		// bytes throws.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}

	public String deriveToken(String id) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		// The 32-byte MAC gives 64 upper-case hex digits, and only the first 16 are kept.
		return Hex.encodeHexString(mac.doFinal(id.getBytes("UTF-8")), false).substring(0, 16);
	}
}
