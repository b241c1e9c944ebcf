/*
 * Gives MD5 and SHA-1 digests as hex strings, plus DES encryption and decryption with a fixed
 * built-in key, all over UTF-8 text. Every method catches its failures, prints the stack trace and
 * returns null. encryptByDes and decryptByDes build their ciphers through buildDesCipher, so text
 * encrypted by one is read back by the other.
 */
package com.garbenor.app.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 功能：摘要与加解密
 */
public class Encrypter {
	
	private static final String DES_KEY = "garbenor";
	/**
	 * ECB enciphers each 8-byte block on its own. PKCS5 pads the last block to a full 8 bytes, so
	 * the ciphertext is always a multiple of 8.
	 */
	private static final String DES_TRANSFORMATION = "DES/ECB/PKCS5Padding";
	
	/**
	 * 功能：MD5摘要
	 * 参数：str-原文
	 * 返回：小写十六进制串
	 */
	public static String encryptByMD5(String str){
		return digest("MD5", str);
	}
	
	/**
	 * 功能：SHA-1摘要
	 * 参数：str-原文
	 * 返回：小写十六进制串
	 */
	public static String encryptBySHA1(String str){
		return digest("SHA-1", str);
	}
	
	/**
	 * 功能：DES加密
	 * 参数：str-原文
	 * 返回：密文的Base64串，失败为null
	 */
	public static String encryptByDes(String str){
		try {
			Cipher cipher = buildDesCipher(Cipher.ENCRYPT_MODE);
			return Base64.encodeToString(cipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 功能：DES解密
	 * 参数：str-encryptByDes的结果
	 * 返回：原文，失败为null
	 */
	public static String decryptByDes(String str){
		try {
			Cipher cipher = buildDesCipher(Cipher.DECRYPT_MODE);
			return new String(cipher.doFinal(Base64.decode(str, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static Cipher buildDesCipher(int nMode) throws Exception{
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
		// DESKeySpec uses the first 8 bytes of the key bytes, which must be at least 8 long.
		cipher.init(nMode, keyFactory.generateSecret(new DESKeySpec(DES_KEY.getBytes("UTF-8"))));
		return cipher;
	}
	
	private static String digest(String strAlgorithm, String str){
		try {
			byte[] bytes = MessageDigest.getInstance(strAlgorithm).digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Each byte becomes two lowercase hex digits, high nibble first. The masks keep a
				// negative byte's sign bits out; for example, -1 gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
