/*
 * Sends messages to Android's log under one tag and prints bytes as two-digit uppercase hex; e.g.
 * {0x0A, (byte) 0xFF} logs as "0A FF " with a trailing space.
 */
package com.obmefen.Walnut2.utils;

import android.util.Log;

/**
 * 调试打印：统一的日志输出
 */
public class LogUtil {

	private static final String TAG = "Walnut2";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void print(String msg) {
		Log.i(TAG, msg);
	}

	public static void Byte(byte b) {
		Log.d(TAG, String.format("%02X", b));
	}

	public static void ByteToHex(byte[] bytes) {
		if (bytes == null) {
			Log.d(TAG, "null");
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		Log.d(TAG, sb.toString());
	}
}
