/*
 * Splits a 16-bit value into high and low bytes and joins them back; e.g. hi 0x12 and lo 0xAB give
 * 0x12AB.
 */
package com.obmefen.Walnut2.utils;

/**
 * 16位无符号数与高低字节之间的转换（固件升级）
 */
public class Conversion {

	public static short buildUint16(byte hi, byte lo) {
		return (short) ((hi << 8) | (lo & 0xff));
	}

	public static byte hiUint16(short v) {
		return (byte) (v >> 8);
	}

	public static byte loUint16(short v) {
		return (byte) (v & 0xff);
	}
}
