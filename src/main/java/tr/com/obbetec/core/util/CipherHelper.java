package tr.com.obbetec.core.util;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key shared with the server: encrypt/decrypt carry the hello exchange as AES/CBC/PKCS5Padding
 * text in upper-case hex (a random 16-byte IV, then the cipher text), and deriveToken(id) gives a
 * camera's FTP password, the first 16 hex digits of HmacSHA256 of the id.
 */
public class CipherHelper
{
	private static final byte[] key = "vms-hello-key-16".getBytes();
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	public String encrypt(String text) throws Exception
	{
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return toHex(out);
	}

	public String decrypt(String text) throws Exception
	{
		byte[] in = new byte[text.length() / 2];
		for (int i = 0; i < in.length; i++)
			in[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}

	public String deriveToken(String id) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return toHex(mac.doFinal(id.getBytes("UTF-8"))).substring(0, 16);
	}

	private static String toHex(byte[] bytes)
	{
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			out[2 * i] = hexDigits[(bytes[i] >> 4) & 0xF];
			out[2 * i + 1] = hexDigits[bytes[i] & 0xF];
		}
		return new String(out);
	}
}
