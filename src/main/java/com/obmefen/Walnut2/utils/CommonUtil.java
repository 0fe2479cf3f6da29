/*
 * Static helpers for byte-order conversion, version-field decoding, random strings and bytes,
 * fixed-base time conversion and parsing hex MAC text; the class keeps no state. Byte order
 * differs between helpers: shortByte, bytes2short, intToByte and bytesToInt2 are big-endian, while
 * longToByte and byte2Long are little-endian, so paired calls must use the matching helper.
 * getTime and putTime count seconds from 2000-01-01 in the default zone, while getShareKeyTime and
 * setShareKeyTime count from 2001-01-01 UTC.
 */
package com.obmefen.Walnut2.utils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class CommonUtil {
	public static void printByteToHex(byte[] data) {
		for (byte aData : data) {
			System.out.print("0x" + String.format("%02x", aData) + " ");
		}
		System.out.println();
	}

	/**
	 * @return byte array
	 */
	public static byte[] shortByte(short value) {
		// Big-endian: 0x1234 gives {0x12, 0x34}. AESUtil uses it for its 2-byte length fields.
		byte[] b = new byte[2];
		b[0] = (byte) (value >> 8);
		b[1] = (byte) (value);
		return b;
	}

	/**
	 * @param bytes byte array
	 * @return short
	 */
	public static short bytes2short(byte[] bytes) {
		// Reads only bytes[0] and bytes[1]; bytes[1] is masked so its sign does not spread into
		// the high byte.
		return (short) ((bytes[0] << 8) | (bytes[1] & 0xff));

	}

	/**
	 * @return ver
	 */
	public static int fetchVER(short version) {
		// Bits 1 to 10 hold the software version, and bit 0 is dropped.
		int ver = (version >> 1) & 0x3ff;
		return ver;
	}

	/**
	 * @return hwver
	 */
	public static int fetchHWver(short version) {
		// The shift keeps the sign, so a negative short gives a negative hardware value.
		int hwver = version >> 11;
		return hwver;
	}

	public static String fetchVersion(short version) {
		// For version 25266 (hardware 12, software 345), this gives W22345.
		return String.format("W%d%d%d%d%d", fetchHWver(version) / 10 + 1, fetchHWver(version) % 10,
				fetchVER(version) / 100, fetchVER(version) / 10 % 10, fetchVER(version) % 10);
	}

	public static int getDeviceHardwareVer(short version) {
		// Reads the first two digits of fetchVersion as a number, so hardware 12 gives 22.
		int ver = (fetchHWver(version) / 10 + 1) * 10 + fetchHWver(version) % 10;
		return ver;
	}

	public static int getDeviceSoftwareVer(short version) {
		int ver = fetchVER(version);
		return ver;
	}

	/**
	 * @return val
	 */
	public static String fetchRandomString(int length) {
		String val = "";
		Random random = new SecureRandom();
		for (int i = 0; i < length; i++) {
			// Each position is a letter or a digit with equal chance; a letter is upper or lower
			// case with equal chance.
			String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
			if ("char".equalsIgnoreCase(charOrNum)) {
				int choice = random.nextInt(2) % 2 == 0 ? 65 : 97;
				val += (char) (choice + random.nextInt(26));
			} else if ("num".equalsIgnoreCase(charOrNum)) {
				val += String.valueOf(random.nextInt(10));
			}
		}

		return val;
	}

	/**
	 * @return result
	 */
	public static byte[] fetchRandomBytes(int length) {
		byte[] result = new byte[length];
		Random random = new SecureRandom();

		for (int i = 0; i < length; i++) {
			result[i] = (byte) (random.nextInt(256));
		}

		// A zero length returns null instead of an empty array.
		if (result.length <= 0) {
			result = null;
		}

		return result;
	}

	/**
	 * As in AESUtil, two empty arrays compare as false.
	 */
	public static boolean equlesByte(byte[] self_aut, byte[] server_aut) {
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

	public static String reverseString(String str) {
		if (str == null) {
			throw new NullPointerException("str == null");
		}

		StringBuilder sb = new StringBuilder(str);
		// StringBuilder.reverse keeps surrogate pairs intact.
		return sb.reverse().toString();
	}

	public static long byte2Long(byte[] b) {
		long intValue = 0;
		for (int i = 0; i < b.length; i++) {
			// Little-endian: {0x01, 0x02} gives 0x0201, which is 513.
			intValue += ((long) b[i] & 0xff) << (i * 8);
		}
		return intValue;
	}

	public static String getTime(long servertime) {
		// servertime is seconds since this base in the default zone; the result is null if the
		// base fails to parse.
		String time = "2000-01-01 00:00:00";
		long lastTime = 0;
		String oldTime = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse(time);
			lastTime = servertime * 1000 + date.getTime();
			oldTime = sdf.format(lastTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return oldTime;

	}

	public static byte[] putTime() {
		String time = "2000-01-01 00:00:00";
		long lastTime = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse(time);
			LogUtil.d(sdf.format(System.currentTimeMillis()) + sdf.format(date.getTime()));
			// Whole seconds since the same base as getTime, written little-endian into 8 bytes.
			lastTime = (System.currentTimeMillis() - date.getTime()) / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}

        return longToByte(lastTime);
	}

	public static String getNowSysTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
		return sdf.format(new Date(System.currentTimeMillis()));
	}

//	将int转为高字节在前，低字节在后的byte数组
	public static byte[] intToByte(int n) {
		byte[] b = new byte[4];
		b[3] = (byte) (n & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[0] = (byte) (n >> 24 & 0xff);
		return b;
	}

	public static byte[] longToByte(long n) {
		byte[] b = new byte[8];
		for (int i = 0; i < b.length; i++) {
			// 0x0102 gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
			b[i] = Long.valueOf(n & 0xff).byteValue();
			n >>= 8;
		}
		return b;
	}

	public static String getShareKeyTime(double seconds){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The base is read as UTC, then the zone is switched so the result prints in local time;
		// with a UTC+8 default, 0 seconds prints 2001-01-01 08:00.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = "2001-01-01 00:00";
		Date date = null;
		try {
			date = sdf.parse(time);
			date = new Date((long) (date.getTime() + seconds*1000));
			sdf.setTimeZone(TimeZone.getDefault());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sdf.format(date);
	}

	public static double setShareKeyTime(String localTime){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time1 = "2001-01-01 00:00";
		Double t = null;
		try {
			// Both strings are parsed in the same zone, so for a fixed offset the difference is
			// seconds since 2001-01-01 00:00 UTC. With UTC+8, 2001-01-01 08:00 gives 0.0, the
			// inverse of getShareKeyTime.
			t = (double) ((sdf.parse(local2utc(localTime)).getTime()-sdf.parse(time1).getTime())/1000L);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}

	public static String local2utc(String localTime){
		SimpleDateFormat Formater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = null;
		try {
			// The text is parsed in the default zone before the switch, so the same instant prints
			// as UTC wall-clock time.
			date = Formater.parse(localTime);
			Formater.setTimeZone(TimeZone.getTimeZone("UTC"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return  Formater.format(date);
	}

	public static byte[] getMacMsg(byte[] MacDevice) {
		int i;
		// Input is hex text with one separator character per octet, such as 01:02:03:04:05:06;
		// only the two characters starting at each multiple of three are read.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(MacDevice.length / 3);
		for (i = 0; i < MacDevice.length; i += 3) {
			baos.write((hexChar2Int((char) MacDevice[i]) << 4) | hexChar2Int((char) MacDevice[i + 1]));
		}
		byte[] bytes = new byte[6];
		// Octets are stored in reverse, so the example yields {6, 5, 4, 3, 2, 1} in a 6-byte
		// result.
		for (i = 0; i < baos.toByteArray().length; i++) {
			bytes[i] = baos.toByteArray()[baos.toByteArray().length - i - 1];
		}
		return bytes;
	}

	public static int hexChar2Int(char c) {
		if (c >= '0' && c <= '9')
			return (c - '0');
		if (c >= 'A' && c <= 'F')
			return (c - 'A' + 10);
		if (c >= 'a' && c <= 'f')
			return (c - 'a' + 10);
		// Any non-hex character maps to 0.
		return 0;
	}

	/**
	 * byte[] >> int
	 */
	public static int bytesToInt2(byte[] src, int offset) {
		// Reads four bytes big-endian from offset, so offset + 3 must be inside src.
		int value = (int) ((src[offset] & 0xFF) << 24 | (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8 | (src[offset + 3] & 0xFF));
		return value;
	}
}
