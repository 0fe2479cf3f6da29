/*
 * Provides AES block, CTR and CFB helpers over the JCE Cipher API and, on top of them, an
 * authenticated frame format that pairs a CBC-MAC built from single-block ECB calls with CTR
 * encryption. AES_CCM_Encrypt_Decrypt splits a frame into a 2-byte header, a 13-byte nonce, an
 * 8-byte tag slot and the payload, then calls encryptdecryptdata. That method builds the first MAC
 * block and the counter block through createIV and gets the tag from getAuthentication. Each block
 * encryption in the MAC goes through AES_ECB_Encrypt_Decrypt with the same key. The cipher helpers
 * throw on null arguments but print and return null when the JCE call fails, and the frame methods
 * likewise print a message and return null.
 */
package com.obmefen.Walnut2.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    private static final String KEY_ALGORITHM = "AES";
    /**
     * NoPadding ECB accepts only whole 16-byte blocks, which is why AES_ECB_Encrypt_Decrypt checks
     * the length before calling the cipher.
     */
    private static final String CIPHER_ALGORITHM_ECB = "AES/ECB/NOPadding";
    /**
     * Counter mode with no padding accepts any input length, and encrypting and decrypting produce
     * the same keystream XOR.
     */
    private static final String CIPHER_ALGORITHM_CTR = "AES/CTR/NOPadding";
    private static final String CIPHER_ALGORITHM_CFB = "AES/CFB/NOPadding";

    /**
     * Builds a 16-byte block with the flag byte at index 0, the nonce from index 1 and the ad
     * bytes from index 14. A nonce longer than 13 bytes or ad longer than 2 bytes is skipped,
     * leaving zeros. With a 13-byte nonce and ad {0x00, 0x01}, the result is flag, nonce, 0x00,
     * 0x01.
     */
    private static byte[] createIV(byte[] nonce, byte flag, byte[] ad) {
        byte[] bound_iv = new byte[16];
        bound_iv[0] = flag;

        if (nonce != null && nonce.length <= 13) {
            System.arraycopy(nonce, 0, bound_iv, 1, nonce.length);
        }

        if (ad != null && ad.length <= 2) {
            System.arraycopy(ad, 0, bound_iv, bound_iv.length - 2, ad.length);
        }


        return bound_iv;
    }

    /**
     * Computes an 8-byte tag by CBC-MAC. It encrypts iv_ecb, XORs the result with the zero-padded
     * iv_top header block and encrypts it, then XORs and encrypts each 16-byte message block in
     * turn, zero-padding a short last block. The final MAC is XORed with the encryption of the
     * block 0x01, nonce, 0x00, 0x00 and cut to 8 bytes. nonce must hold at least 13 bytes. Returns
     * null when message, iv_ecb or authenticationiv is null.
     */
    private static byte[] getAuthentication(byte[] message, byte[] iv_ecb, byte[] key, byte[] iv_top, byte[] authenticationiv, byte[] nonce) {
        byte[] authentication = null;
        byte[] share_iv = null;
        byte[] readlyxordata = new byte[16];
        do {
            if (message == null) {
                break;
            }
            if (iv_ecb == null) {
                break;
            }
            if (authenticationiv == null) {
                break;
            }
            // A missing header gives an all-zero header block; a shorter one is zero-padded on the
            // right.
            if (iv_top == null) {
                share_iv = new byte[16];
            } else if (iv_top.length <= 16) {
                share_iv = new byte[16];
                System.arraycopy(iv_top, 0, share_iv, 0, iv_top.length);
            }

            // Starts the chain: E(iv_ecb) is XORed with the header block, and the encryption that
            // follows gives the value the first message block is XORed with.
            byte[] encrypt_data = AES_ECB_Encrypt_Decrypt(iv_ecb, key, true);
            byte[] iv_xordata = new byte[encrypt_data.length];
            for (int i = 0; i < encrypt_data.length; i++) {
                iv_xordata[i] = (byte) (encrypt_data[i] ^ share_iv[i]);
            }

            // For a 20-byte message, message_16_length is 1 and message_remain is 4.
            int message_16_length = message.length / 16;
            int message_remain = message.length % 16;
            byte[] xordata = new byte[16];
            // B0 xor A0 = Y0,Y0 encrypt = Y1;
            // B1 xor Y1 = Y1';Y1' encrypt = Y2;
            // B2 xor Y2 = Y2';Y2' encrypt = Y3;
            // ..
            // B4 xor Y4 = Y4';Y4' encrypt = T(auth)
            encrypt_data = AES_ECB_Encrypt_Decrypt(iv_xordata, key, true);

            // The last full block is only XORed, so the partial-block branch or the final step
            // performs its encryption exactly once. For 32 bytes, block 0 is XORed and encrypted,
            // block 1 is only XORed, and the final step encrypts it.
            if (message_16_length != 0) {
                for (int i = 0; i < message_16_length; i++) {
                    System.arraycopy(message, (i * 16), readlyxordata, 0, 16);

                    for (int j = 0; j < 16; j++) {
                        xordata[j] = (byte) (readlyxordata[j] ^ encrypt_data[j]);
                    }
                    // 最后一组只用异或不用加密
                    if (i != message_16_length - 1) {
                        encrypt_data = AES_ECB_Encrypt_Decrypt(xordata, key, true);
                    }
                }

            }
            if (message_remain != 0) {
                // Encrypts the pending XOR of the last full block before chaining in the partial
                // block. With no full blocks, encrypt_data already holds the header chain value.
                if (message_16_length != 0) {
                    encrypt_data = AES_ECB_Encrypt_Decrypt(xordata, key, true);
                }
                // 最后一组不满按16倍数的补0
                readlyxordata = new byte[16];
                // For 20 bytes, this copies bytes 16 to 19 into positions 0 to 3, and the other 12
                // stay zero.
                System.arraycopy(message, (message_16_length * 16), readlyxordata, 0, message_remain);
                for (int j = 0; j < readlyxordata.length; j++) {
                    xordata[j] = (byte) (readlyxordata[j] ^ encrypt_data[j]);
                }

            }

            // An empty message skips both branches, so the MAC is the header chain value already
            // in encrypt_data; otherwise xordata still needs its last encryption.
            byte[] authentication_data = message.length == 0 ? encrypt_data : AES_ECB_Encrypt_Decrypt(xordata, key, true);
            // Counter block 0 (flag 0x01, nonce, zero counter) masks the MAC; the payload counter
            // in encryptdecryptdata starts at 1, so the payload keystream begins at the next
            // block.
            byte[] oneIV = new byte[16];
            oneIV[0] = 1;
            System.arraycopy(nonce, 0, oneIV, 1, 13);

            encrypt_data = AES_ECB_Encrypt_Decrypt(oneIV, key, true);
            for (int j = 0; j < 16; j++) {
                xordata[j] = (byte) (encrypt_data[j] ^ authentication_data[j]);
            }

            if (xordata == null) {
                break;
            }

            // Only the first 8 bytes of the masked MAC form the tag.
            authentication_data = new byte[8];
            System.arraycopy(xordata, 0, authentication_data, 0, authentication_data.length);
            if (authentication_data == null) {
                break;
            }
            authentication = authentication_data;

        } while (false);

        return authentication;
    }

    /**
     * Runs one direction of the frame cipher and returns the 8-byte tag followed by the payload,
     * which is the plaintext when decrypting and the ciphertext when encrypting. The tag is
     * computed over the plaintext in both branches, so decryption runs CTR first and encryption
     * runs the MAC first. Returns null when an input is null or a step yields null.
     */
    private static byte[] encryptdecryptdata(byte[] message, byte[] nonce, byte[] aad, boolean decrypt, byte[] key) {
        byte[] finishdata = null;
        do {
            if ((message == null) || (nonce == null) || (aad == null)) {
                System.out.println(":...");
                break;
            }
            byte[] ad_top = new byte[16];
            byte[] this_index = null;
            byte[] ad_ecb = null;
            byte[] iv_ecb = null;
            byte[] iv_ctr = null;
            byte[] authenticationiv = null;
            // The header block is the 2-byte big-endian aad length followed by aad, so aad fits
            // only up to 14 bytes. AES_CCM_Encrypt_Decrypt passes 2 bytes, giving 00 02 a0 a1 and
            // twelve zeros.
            byte[] aad_length = CommonUtil.shortByte((short) aad.length);
            if (aad_length == null) {
                break;
            }
            System.arraycopy(aad_length, 0, ad_top, 0, aad_length.length);
            System.arraycopy(aad, 0, ad_top, aad_length.length, aad.length);
            // The payload length is cut to a short and stored big-endian in the last two bytes of
            // the first MAC block; for 40 bytes that is 0x00, 0x28.
            short message_length = (short) message.length;
            ad_ecb = CommonUtil.shortByte(message_length);

            // Counter 0x0001 in the last two bytes makes CTR start at block 1, leaving block 0 for
            // the tag mask built in getAuthentication.
            this_index = new byte[2];
            this_index[1] = (byte) 1;
            iv_ecb = createIV(nonce, (byte) 0x59, ad_ecb);
            iv_ctr = createIV(nonce, (byte) 0x01, this_index);
            authenticationiv = createIV(nonce, (byte) 0x01, null);
            byte[] authentication = null;
            if (decrypt) {
                byte[] decryptdata = AES_CTR_Encrypt_Decrypt(message, key, iv_ctr, false);
                if (decryptdata == null) {
                    System.out.println(":....");
                    break;
                }
                authentication = getAuthentication(decryptdata, iv_ecb, key, ad_top, authenticationiv, nonce);
                if (authentication == null) {
                    System.out.println(":.....");
                    break;
                }
                // The 8-byte tag fills the first slots and the plaintext follows it, the same
                // layout as the encrypt branch.
                finishdata = new byte[decryptdata.length + 8];
                if (authentication.length >= 8) {
                    System.arraycopy(authentication, 0, finishdata, 0, authentication.length);
                    System.arraycopy(decryptdata, 0, finishdata, authentication.length, decryptdata.length);
                } else {
                    System.out.println(":......");
                    break;
                }

            } else {
                authentication = getAuthentication(message, iv_ecb, key, ad_top, authenticationiv, nonce);
                byte[] ctrencrypt = AES_CTR_Encrypt_Decrypt(message, key, iv_ctr, true);
                finishdata = null;
                if (authentication == null || ctrencrypt == null) {
                    System.out.println(":.......");
                    break;
                } else {
                    finishdata = new byte[authentication.length + ctrencrypt.length];
                    System.arraycopy(authentication, 0, finishdata, 0, authentication.length);
                    System.arraycopy(ctrencrypt, 0, finishdata, authentication.length,
                            ctrencrypt.length);
                }
            }
        } while (false);

        return finishdata;
    }

    /**
     * Returns true only when both arrays are non-null, equal in length and equal byte by byte. Two
     * empty arrays return false, because byteequles is set only inside the loop.
     */
    private static boolean equlesByte(byte[] self_aut, byte[] server_aut) {
        boolean equles = false;
        boolean byteequles = false;
        do {
            if (self_aut == null || server_aut == null) {
                break;
            }
            if (self_aut.length != server_aut.length) {
                break;
            }
            for (int i = 0; i < self_aut.length; i++) {
                if (self_aut[i] != server_aut[i]) {
                    byteequles = false;
                    break;
                }
                byteequles = true;
            }

            if (byteequles) {
                equles = true;
                break;
            }

        } while (false);

        return equles;
    }

    /**
     * Frames are laid out as header[2], nonce[13], tag[8] and payload, so at least 23 bytes are
     * required and the output of encryption has the input's length. Encrypting ignores the input
     * tag bytes, writes the frame length into header byte 1, and returns the header, nonce, new
     * tag and ciphertext. Decrypting checks header byte 1 against the frame length, decrypts,
     * recomputes the tag over the plaintext and returns only the plaintext when it matches the
     * received tag.
     */
    public static byte[] AES_CCM_Encrypt_Decrypt(byte[] iData, byte[] eKey, boolean flag) {
        byte[] oData = null;
        do {
            if (iData == null || iData.length < 23) {
                System.out.println("CCM 参数错误");
                break;
            }
            if (eKey == null || eKey.length < 16) {
                System.out.println("CCM 参数错误");
                break;
            }

            byte[] aad = new byte[2];
            System.arraycopy(iData, 0, aad, 0, aad.length);
            byte[] nonce = new byte[13];
            System.arraycopy(iData, aad.length, nonce, 0, nonce.length);
            byte[] message = new byte[iData.length - 23];
            System.arraycopy(iData, 23, message, 0, message.length);

            if (flag) {
                // This is set before the MAC is computed, so the tag covers the length byte. Only
                // the low 8 bits are kept; a 300-byte frame stores 44.
                aad[1] = (byte) iData.length;
                byte[] encrypt_text = encryptdecryptdata(message, nonce, aad, false, eKey);
                if (encrypt_text == null) {
                    System.out.println("CCM加密失败");
                    break;
                }
                oData = new byte[aad.length + encrypt_text.length + nonce.length];
                System.arraycopy(aad, 0, oData, 0, aad.length);
                System.arraycopy(nonce, 0, oData, aad.length, nonce.length);
                System.arraycopy(encrypt_text, 0, oData, aad.length + nonce.length, encrypt_text.length);
            } else {
                // 判断数据长度
                int message_length = Integer.parseInt(Integer.toHexString(aad[1])
                        .replace("ffffff", ""), 16);
                // The parse turns the signed header byte into its unsigned value: 0xC8 prints as
                // ffffffc8, the replace leaves c8, and that parses as 200. The check therefore
                // passes only when the frame length fits in one byte.
                if (message_length != iData.length) {
                    System.out.println("密文长度有误");
                    break;
                }
                byte[] authen = new byte[8];
                // Bytes 15 to 22 hold the received tag, right after the nonce.
                System.arraycopy(iData, 15, authen, 0, authen.length);

                byte[] plain_text = encryptdecryptdata(message, nonce, aad, true, eKey);
                if (plain_text == null) {
                    System.out.println("CCM解密失败");
                    break;
                }

                byte[] self_auth = new byte[authen.length];
                // The first 8 bytes of the decrypt result are the tag recomputed over the
                // plaintext.
                System.arraycopy(plain_text, 0, self_auth, 0, self_auth.length);

                boolean equles = equlesByte(self_auth, authen);
                if (!equles) {
                    System.out.println("CCM认证失败");
                    break;
                }

                oData = new byte[plain_text.length - self_auth.length];
                System.arraycopy(plain_text, self_auth.length, oData, 0, oData.length);
            }

        } while (false);
        return oData;
    }

    /**
     * 把一个byte数组转换成Key对象
     */
    private static Key toKey(byte[] key) {
        SecretKey secretKey = new SecretKeySpec(key, KEY_ALGORITHM);
        return secretKey;
    }

    /**
     * AES的ECB加解密算法
     *
     * @param flag 加/解密标志
     */
    public static byte[] AES_ECB_Encrypt_Decrypt(byte[] iData, byte[] eKey, boolean flag) {
        if (iData == null) {
            throw new NullPointerException("iData == null");
        }
        if (iData.length % 16 != 0) {
            throw new IllegalArgumentException("Invalid iData");
        }
        if (eKey == null) {
            throw new NullPointerException("eKey == null");
        }

        byte[] oData = null;
        Key key = toKey(eKey);

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);// 创建密码器
            if (flag) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
            // Any JCE failure, including a key length AES does not accept, is printed and leaves
            // oData null.
            oData = cipher.doFinal(iData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return oData;
    }

    /**
     * AES的CTR加解密算法
     *
     * @param flag  加/解密标志
     */
    public static byte[] AES_CTR_Encrypt_Decrypt(byte[] iData, byte[] eKey,
                                                 byte[] iv, boolean flag) {
        if (iData == null) {
            throw new NullPointerException("iData == null");
        }
        if (eKey == null) {
            throw new NullPointerException("eKey == null");
        }
        if (iv == null) {
            throw new NullPointerException("iv == null");
        }



        byte[] oData = null;
        Key key = toKey(eKey);

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_CTR);// 创建密码器
            // The IV is the full 16-byte initial counter block; any other length makes init fail
            // and the method return null.
            IvParameterSpec ivp = new IvParameterSpec(iv);
            if (flag) {
                cipher.init(Cipher.ENCRYPT_MODE, key, ivp);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, ivp);
            }
            oData = cipher.doFinal(iData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return oData;
    }

    /**
     * AES的CFB加解密算法
     *
     * @param flag  加/解密标志
     */
    public static byte[] AES_CFB_Encrypt_Decrypt(byte[] iData, byte[] eKey,
                                                 byte[] iv, boolean flag) {
        if (iData == null) {
            throw new NullPointerException("iData == null");
        }
        if (eKey == null) {
            throw new NullPointerException("eKey == null");
        }
        if (iv == null) {
            throw new NullPointerException("iv == null");
        }


        byte[] oData = null;
        Key key = toKey(eKey);

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_CFB);// 创建密码器
            // A failed init or doFinal is printed and null is returned, as in the CTR helper.
            IvParameterSpec ivp = new IvParameterSpec(iv);
            if (flag) {
                cipher.init(Cipher.ENCRYPT_MODE, key, ivp);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, ivp);
            }
            oData = cipher.doFinal(iData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return oData;
    }

}
