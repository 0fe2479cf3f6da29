/*
 * Holds the key, activity and password it is given, but its connection, read and write callbacks
 * only log, and a read returns an empty array rather than null; only error reporting does any
 * work.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

public class HandleNewKey implements BLEPeripheralManagerInterface {

    private LocalKeyModel localKey;
    private Activity context;
    private boolean isAuthenWalnut;
    private byte[] client_otp, server_otp, mPWD;

    private String personalData;
    private String personalSecretKey;

    private int mHandle;

    public HandleNewKey(LocalKeyModel key, Activity activity, byte[] authenPWD) {
        LogUtil.print("...");

        localKey = key;
        server_otp = new byte[6];
        context = activity;
        mHandle = 0;
        mPWD = authenPWD;
    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        LogUtil.print("...");

        LogUtil.Byte(error_code);
        // Errors go out on the pair-key error action under "pError", the same action and extra the
        // key-fob pairing handler uses.
        Intent bIntent = new Intent("com.geil.btslock.broadcast.parikey.error");
        Bundle bundle = new Bundle();
        bundle.putByte("pError", error_code);
        bIntent.putExtras(bundle);
        context.sendBroadcast(bIntent);
    }

    @Override
    public void isConnectedPeripheral() {
        LogUtil.print("...");

    }

    @Override
    public byte[] handleCharacteristicReadRequest(UUID character) {
        LogUtil.print("...");

        return new byte[0];
    }

    @Override
    public void handleCharacteristicWriteRequest(byte[] value, UUID character) {
        LogUtil.print("...");

    }
}
