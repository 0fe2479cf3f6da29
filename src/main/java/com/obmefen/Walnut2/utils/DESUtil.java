/*
 * Encrypts or decrypts with single DES in ECB mode with PKCS5 padding, so ciphertext grows to the
 * next multiple of 8, e.g. 45 bytes become 48; any JCE failure is rethrown as
 * IllegalArgumentException.
 */
package com.obmefen.Walnut2.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加解密（二维码数据），密钥为8个字节
 */
public class DESUtil {

	private static final String CIPHER_ALGORITHM = "DES/ECB/PKCS5Padding";

	/**
	 * @param flag 加/解密标志；数据或密钥不对时抛出RuntimeException
	 */
	public static byte[] DES_Encrypt_Decrypt(byte[] iData, byte[] eKey, boolean flag) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(flag ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(eKey, "DES"));
			return cipher.doFinal(iData);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
