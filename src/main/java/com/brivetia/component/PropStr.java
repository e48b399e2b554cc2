package com.brivetia.component;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of story.properties values: AES in CBC mode with a fresh IV per value. The text
 * is padded with spaces to whole blocks, so the reader's trim() removes the padding.
 */
public class PropStr {

	private static final byte[] KEY = "VidUStoryProps16".getBytes();
	private static final int BLOCK = 16;

	private byte[] vParam;

	public byte[] ept(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		// Always at least one more block than needed, so NoPadding gets whole blocks: 5 bytes
		// become 16, 16 bytes become 32, and empty text gives 16 spaces.
		byte[] padded = new byte[(plain.length / BLOCK + 1) * BLOCK];
		java.util.Arrays.fill(padded, (byte) ' ');
		System.arraycopy(plain, 0, padded, 0, plain.length);
		// Each call replaces the IV. Read it with getVParam before the next ept, because dpt needs
		// the same IV.
		vParam = new byte[BLOCK];
		new SecureRandom().nextBytes(vParam);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(vParam));
		return cipher.doFinal(padded);
	}

	/**
	 * The IV of the last ept.
	 */
	public byte[] getVParam() {
		return vParam;
	}

	public byte[] dpt(String hexCipher, String hexParam) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(hexToBytes(hexParam)));
		return cipher.doFinal(hexToBytes(hexCipher));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static byte[] hexToBytes(String hex) {
		// Two hex digits make one byte. An odd last digit is dropped.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
