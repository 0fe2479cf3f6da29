package com.obmefen.Walnut2.bluetoothle;

import java.util.UUID;

/**
 * 锁端请求回调: BLEPeripheralManager 把连接、读写和错误交给当前的处理类
 */
public interface BLEPeripheralManagerInterface {
    /** 1 蓝牙不可用, 2 设备不支持, 3 锁断开, 4 连接超时; 处理类也用它报告锁的结果码 */
    void handleErrorPrompt(byte error_code);

    /** 锁已订阅通知, 处理类发送第一条通知 */
    void isConnectedPeripheral();

    /** 锁读取特征值时返回的数据, null 表示拒绝 */
    byte[] handleCharacteristicReadRequest(UUID charUUID);

    /** 锁写入的完整数据 */
    void handleCharacteristicWriteRequest(byte[] data, UUID charUUID);
}
