/*
 * Wraps DESUtil for database values: encrypt then Base64 without line breaks, or Base64-decode
 * then decrypt; any RuntimeException, such as bad Base64 or a decryption failure, yields null.
 */
package com.obmefen.Walnut2.security;

import android.util.Base64;

import com.obmefen.Walnut2.utils.DESUtil;

/**
 * 数据库字段的DES加解密：密文以Base64文本保存
 */
public class DES {

	public static byte[] encryptdatabase(byte[] data, byte[] key) {
		try {
			return Base64.encode(DESUtil.DES_Encrypt_Decrypt(data, key, true), Base64.NO_WRAP);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static byte[] decryptdatabase(byte[] data, byte[] key) {
		try {
			return DESUtil.DES_Encrypt_Decrypt(Base64.decode(data, Base64.NO_WRAP), key, false);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
