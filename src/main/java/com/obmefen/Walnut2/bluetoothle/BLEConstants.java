package com.obmefen.Walnut2.bluetoothle;

/**
 * 本地数据库加密的常量
 */
public class BLEConstants {

    /**
     * LocalKeyModel以此16字节作为AES的key和IV保存钥匙的机密数据
     */
    public static final byte[] DEFAULT_DATABASE_KEY = "W2LocalKeyStore!".getBytes();
}
