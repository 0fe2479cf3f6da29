/*
 * Hashes data with MD5 and renders the 16-byte digest as 32 lowercase hex ASCII bytes; checkingMD5
 * compares such a rendering with a given value.
 */
package com.obmefen.Walnut2.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static byte[] encodeMD5(byte[] data){
		
		byte[] datas = convertmd5(data);
		// Each digest byte becomes two characters, high nibble first, so 0x3A gives "3a".
		StringBuilder stringbuffer = new StringBuilder(datas.length << 1);
		for(byte data1:datas){
			stringbuffer.append(Character.forDigit((data1 >> 4) & 0x0f, 16));
			stringbuffer.append(Character.forDigit(data1 & 0x0f, 16));
			}
		String stringdata = stringbuffer.toString();
		
		return stringdata.getBytes();
	}
	
	
	private static byte[]  convertmd5(byte[] data) {  
        MessageDigest md = null;  
        try {  
            md = MessageDigest.getInstance("MD5");  
        } catch (NoSuchAlgorithmException e) {  
            e.printStackTrace();  
        }     
        return md.digest(data);         
    }
	
	/**
	 * 校验md5数据
	 */
	public static boolean checkingMD5(byte[] md5data,byte[] data){
		// Hex-encodes both encodeMD5(data) and md5data and compares the strings, which amounts to
		// byte equality, so md5data must be the 32-byte hex form, not the raw digest. Null inputs
		// give false.
		boolean mdboolean = false;
		if(md5data== null || data == null){
			mdboolean = false;
		}else{
			byte[] date = encodeMD5(data);
			StringBuilder ret = new StringBuilder(date.length << 1);
			StringBuilder ret1 = new StringBuilder(md5data.length << 1);
			for (byte aDate : date) {
				ret.append(Character.forDigit((aDate >> 4) & 0x0f, 16));
				ret.append(Character.forDigit(aDate & 0x0f, 16));
			}
			for (byte aMd5data : md5data) {
				ret1.append(Character.forDigit((aMd5data >> 4) & 0x0f, 16));
				ret1.append(Character.forDigit(aMd5data & 0x0f, 16));
			}
			String stringdate = ret.toString();
			String stringmd5data = ret1.toString();
			if(stringdate.equals(stringmd5data)){
				mdboolean = true;
			}
			
			
			
		}
		return mdboolean;
	}
	
}
