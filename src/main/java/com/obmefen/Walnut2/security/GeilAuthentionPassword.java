/*
 * Builds the fixed-layout byte frames sent to a lock and parses the lock's replies into beans.
 * Each command frame starts with a one-byte command code, usually followed by the two-byte server
 * OTP, the four-byte timestamp and two bytes of lock data, then the command's own fields, with
 * unused tail bytes left zero. setKeyState, deleteKey, changeKeyNickName and setBanPairKeyState
 * reload the stored record through database.queryAll() into the shared databasebean field on every
 * call and take lock data from it. authentionManagerPassword uses that record only when no lock
 * data is passed. Parsers check lengths and return null rather than a partial result when a reply
 * does not fit.
 */
package com.obmefen.Walnut2.security;

import android.app.Activity;
import android.content.Context;

import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.bean.KSHistoryBean;
import com.obmefen.Walnut2.bean.KSKeyInfoBean;
import com.obmefen.Walnut2.bean.KSReadQueryInfoBean;
import com.obmefen.Walnut2.database.GeilDatabaseOperate;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;
import com.obmefen.Walnut2.utils.GeilPublicMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeilAuthentionPassword {

	/**
	 * Field sizes in bytes used to place fields in frames; OTPLENGTH is also the required
	 * lock-data length, and CHANGE_KEY_NAME is the full rename frame size.
	 */
	private static int OTPLENGTH = 2;
	private static int SERVERTIME_LENGTH = 4;
	private static int LOCKDATALENGTH = 2;
	 private static int CHANGE_KEY_NAME = 23;
	 /**
	  * HISTORYKEYINFO is the size of one history record and NICKNAMELENGTH the fixed name field
	  * inside it.
	  */
	 private static int HISTORYKEYINFO = 18;
	 private static int NICKNAMELENGTH = 12;
	private Activity activity = null;
	private AESCCMEncryptDecrypt aesccm = null;
	private GeilDatabaseOperate database = null;
	/**
	 * Overwritten by database.queryAll() at the start of most command builders, so it holds only
	 * the record from the latest such call.
	 */
	private KSDatabaseBean databasebean = null;
	private String TAG = "GeilAuthentionPassword";
	private GeilPrintlnLogInfo printinfo = null;

	public GeilAuthentionPassword(Activity activity) {
		this.activity = activity;
		aesccm = new AESCCMEncryptDecrypt();
		database = new GeilDatabaseOperate(activity);
		printinfo = new GeilPrintlnLogInfo(activity);
	}

	public GeilAuthentionPassword(Context activity) {
		aesccm = new AESCCMEncryptDecrypt();
		database = new GeilDatabaseOperate(activity);
		printinfo = new GeilPrintlnLogInfo(activity);
	}

	/**
	 * Returns a 16-byte frame: 0x11, the stored lock data string's bytes, two fresh bytes from
	 * GeilPublicMethod.randomNonce, then the key id. With two bytes of lock data that is lock data
	 * at 1-2, nonce at 3-4 and key id at 5. Returns null when the bean or its lock data is null.
	 */
	public byte[] WriteFirst(KSDatabaseBean databasebean) {

		byte[] bs = null;

		byte[] otpclient = GeilPublicMethod.randomNonce(2);

		if (databasebean == null) {
			printinfo.setPrintLogInfo(TAG, "d", "database query data is null");
		} else {
			byte[] data = new byte[16];
			data[0] = 0x11;
			if (databasebean.getLockdata() == null) {
				printinfo.setPrintLogInfo(TAG, "d", " database get lockdata is null");
			} else {
				// Only the low byte of the id is kept, so 258 is sent as 2.
				byte keyid = (byte) databasebean.getKeyid();
				byte[] lockdata = databasebean.getLockdata().getBytes();
				System.arraycopy(lockdata, 0, data, 1, lockdata.length);
				System.arraycopy(otpclient, 0, data, lockdata.length + 1, otpclient.length);
				data[lockdata.length + otpclient.length + 1] = keyid;
				bs = data;
			}
		}
		return bs;
	}

	/**
	 * Splits a reply of at least 16 bytes by fixed offsets: client OTP 0-1, server OTP 2-3,
	 * timestamp 4-7, key id 8, pair state 9, server time 10-13, battery level 14; byte 15 and
	 * anything after are ignored. A null or shorter message gives null.
	 */
	public KSReadQueryInfoBean readQuery_one(byte[] message) {

		byte[] otpclient = null;
		byte[] otpserver = null;
		byte[] timestamp = null;
		byte[] servertime = null;
		KSReadQueryInfoBean readquery = null;
		byte keyid = 0;
		byte pairstate = 0;
		byte battlevel = 0;

		otpclient = new byte[2];
		otpserver = new byte[2];
		timestamp = new byte[4];
		servertime = new byte[4];

		readquery = new KSReadQueryInfoBean();
		if (message == null) {
			printinfo.setPrintLogInfo(TAG, "d", "query message is null");
			readquery = null;
		} else {
			if (message.length < 16) {
				printinfo.setPrintLogInfo(TAG, "d", "message length less 16");
				readquery = null;
			} else {
				System.arraycopy(message, 0, otpclient, 0, otpclient.length);
				System.arraycopy(message, otpclient.length, otpserver, 0, otpserver.length);
				System.arraycopy(message, otpclient.length + otpserver.length, timestamp, 0, timestamp.length);
				// Offset 2+2+4+2 is 10: server time comes after the key id and pair state bytes.
				System.arraycopy(message, otpclient.length + otpserver.length + timestamp.length + 2, servertime, 0, servertime.length); // 拷贝服务器时间，减去蓝牙状态
				keyid = message[otpclient.length + otpserver.length + timestamp.length];
				pairstate = message[otpclient.length + otpserver.length + timestamp.length + 1];
				battlevel = message[otpclient.length + otpserver.length + timestamp.length + 2 + servertime.length];

				readquery.setBattlevel(battlevel);
				readquery.setKeyid(keyid);
				readquery.setOtpclient(otpclient);
				readquery.setOtpserver(otpserver);
				readquery.setPairstate(pairstate);
				readquery.setServertime(servertime);
				readquery.setTimestamp(timestamp);
			}
		}
		return readquery;
	}

	/**
	 * Parses one page of the key list: a 4-byte header (total pages, this page, total keys, keys
	 * on this page) followed by one 16-byte record per key, so 3 keys need exactly 52 bytes.
	 * Returns null on a null, short or mis-sized message, and also null if any record fails
	 * keyInfo, dropping keys already parsed.
	 */
	public List<KSKeyInfoBean> readQueryTwoInfo(byte[] message) {
		List<KSKeyInfoBean> list = null;
		List<KSKeyInfoBean> list1 = new ArrayList<KSKeyInfoBean>();
		if (message == null || message.length < 4) {
			printinfo.setPrintLogInfo(TAG, "d", "key list message is null or length less than 4");
		} else {
			printinfo.setPrintForInfo(message, message.length, "获取钥匙列表:" + message.length, "=================", null);
			byte allpage = message[0];
			byte nowpage = message[1];
			byte allkey_count = message[2];
			byte nowpage_allkey_count = message[3];
			if (message.length != 4 + nowpage_allkey_count * 0x10) {
				printinfo.setPrintLogInfo(TAG, "d", "key list get message length error!!!");
				printinfo.setPrintSystemInfo("message length :" + message.length + "  count:" + nowpage_allkey_count);
			} else {
				KSKeyInfoBean keyinfo = null;
				byte[] keyinfo_temp = null;
				for (int i = 0; i < nowpage_allkey_count; i++) {
					keyinfo_temp = null;
					keyinfo_temp = new byte[0x10];
					System.arraycopy(message, i * 0x10 + 4, keyinfo_temp, 0, keyinfo_temp.length);
					printinfo.setPrintForInfo(message, message.length, "钥匙信息:", ".......................", null);
					keyinfo = null;
					keyinfo = keyInfo(keyinfo_temp);
					if (keyinfo == null) {
						list1 = null;
						break;
					}
					list1.add(keyinfo);
					// The page header is copied onto every key bean; get(i) is the element just
					// added, since a failed record ends the loop.
					list1.get(i).setAllkeycount(allkey_count);
					list1.get(i).setAllpage(allpage);
					list1.get(i).setNowpage(nowpage);
				}
				list = list1;

			}
		}
		return list;
	}

	/**
	 * A record is key id, key type, key state, name length, then name bytes from offset 4; the
	 * length must be 0-12 so the name fits in 16 bytes. A zero length gives a fixed default name
	 * instead of an empty one.
	 */
	private KSKeyInfoBean keyInfo(byte[] keymessage) {
		KSKeyInfoBean keyinfo = null;
		if (keymessage == null || keymessage.length != 16) {
			printinfo.setPrintLogInfo(TAG, "d", "key id info is null to get keylist or " + "keymessage length != 16");
		} else if (keymessage[3] < 0 || keymessage[3] > keymessage.length - 4) {
			printinfo.setPrintLogInfo(TAG, "d", "key name length error " + keymessage[3]);
		} else {
			keyinfo = new KSKeyInfoBean();
			byte keyid = keymessage[0];
			byte keytype = keymessage[1];
			byte keystate = keymessage[2];
			byte keynamelength = keymessage[3];
			byte[] nickname = null;
			keyinfo.setKeyid(keyid);
			keyinfo.setKeystate(keystate);
			keyinfo.setKeytype(keytype);
			if (keynamelength == (byte) 0) {
				nickname = "未命名".getBytes();
			} else {
				nickname = new byte[keynamelength];
				System.arraycopy(keymessage, 4, nickname, 0, nickname.length);
			}
			keyinfo.setNickname(nickname);
			printinfo.setPrintSystemInfo("单个钥匙的长度:" + keynamelength + "   钥匙名:" + new String(nickname));
		}
		return keyinfo;
	}

	/**
	 * Builds the 17-byte manager password frame: 0x32, server OTP at 1-2, timestamp at 3-6, lock
	 * data at 7-8, then up to 8 password bytes from 9. A shorter password leaves trailing zeros,
	 * so a 6-byte password ends at byte 14. Any null OTP, timestamp or password, missing lock data
	 * or wrong length returns null.
	 */
	public byte[] authentionManagerPassword(byte[] lockdata, byte[] otpserver, byte[] timestamp, byte[] password) {
		byte[] passwordauthention = null;
		databasebean = null;
		databasebean = database.queryAll();
		if (otpserver == null || timestamp == null || password == null) {
			printinfo.setPrintLogInfo(TAG, "d", "otp server is null or timestamp is null or password is null");
		} else {
			if (lockdata == null) {
				if (databasebean != null && databasebean.getLockdata() != null) {
					lockdata = databasebean.getLockdata().getBytes();
				}
			}
			passwordauthention = new byte[17];
			if (lockdata == null) {
				printinfo.setPrintLogInfo(TAG, "d", "lockdata is null");
				passwordauthention = null;
			} else if (otpserver.length != OTPLENGTH || timestamp.length != SERVERTIME_LENGTH || password.length > 8 || lockdata.length != OTPLENGTH) {
				printinfo.setPrintLogInfo(TAG, "d", "otpserver length error:" + otpserver.length + "  or timestamp length error:" + timestamp.length + " or password length more than 8:" + password.length + "  or lockdata length error:" + lockdata.length);
				passwordauthention = null;
			} else {
				passwordauthention[0] = 0x32;
				System.arraycopy(otpserver, 0, passwordauthention, 1, otpserver.length);
				System.arraycopy(timestamp, 0, passwordauthention, otpserver.length + 1, timestamp.length);
				System.arraycopy(lockdata, 0, passwordauthention, otpserver.length + timestamp.length + 1, lockdata.length);
				System.arraycopy(password, 0, passwordauthention, otpserver.length + timestamp.length + 1 + lockdata.length, password.length);
			}
		}
		return passwordauthention;
	}

	/**
	 * 16-byte frame: 0x71, server OTP 1-2, timestamp 3-6, stored lock data from 7, then the key id
	 * and the new state in the next two bytes (9 and 10 for two bytes of lock data). Both ints are
	 * cut to their low byte. Needs a 2-byte OTP, a 4-byte timestamp and stored lock data, else
	 * null.
	 */
	public byte[] setKeyState(byte[] otpserver, byte[] timestamp, int key_state, int keyid) {
		byte[] keystate = new byte[16];
		databasebean = null;
		databasebean = database.queryAll();
		if (otpserver == null || timestamp == null || otpserver.length != 2 || timestamp.length != 4) {
			printinfo.setPrintLogInfo(TAG, "d", "otpserver is null or timestamp is null or key_sate = 0");
			keystate = null;
		} else {
			if (databasebean == null) {
				printinfo.setPrintLogInfo(TAG, "d", "database is null for set key state");
				keystate = null;
			} else {
				if (databasebean.getLockdata() == null) {
					keystate = null;
				} else {
					byte[] lockdata = databasebean.getLockdata().getBytes();
					keystate[0] = 0x71;
					System.arraycopy(otpserver, 0, keystate, 1, otpserver.length);
					System.arraycopy(timestamp, 0, keystate, otpserver.length + 1, timestamp.length);
					System.arraycopy(lockdata, 0, keystate, otpserver.length + 1 + timestamp.length, lockdata.length);
					keystate[otpserver.length + 1 + timestamp.length + lockdata.length] = (byte) keyid;
					keystate[otpserver.length + 1 + timestamp.length + lockdata.length + 1] = (byte) key_state;
				}
			}
		}
		return keystate;
	}

	/**
	 * 16-byte frame: 0x72, server OTP 1-2, timestamp 3-6, the first two lock-data bytes at 7-8,
	 * key id at 9. Key id 0 is rejected along with a null OTP or timestamp; their lengths are not
	 * checked, so they must hold at least 2 and 4 bytes.
	 */
	public byte[] deleteKey(int keyid, byte[] otpserver, byte[] timestamp) {
		databasebean = null;
		databasebean = database.queryAll();
		byte[] delete_data = new byte[16];
		if (keyid == 0 || otpserver == null || timestamp == null) {
			printinfo.setPrintLogInfo(TAG, "d", "keyid is zero or otpserver is null and timestamp is null!");
			delete_data = null;
		} else {
			if (databasebean == null) {
				printinfo.setPrintLogInfo(TAG, "d", "database is null for delete key");
				delete_data = null;
			} else {
				if (databasebean.getLockdata() == null) {
					delete_data = null;
				} else {
					byte[] lockdata = databasebean.getLockdata().getBytes();
					if (lockdata == null) {
						delete_data = null;
					} else {
						delete_data[0] = 0x72;
						System.arraycopy(otpserver, 0, delete_data, 0 + 1, OTPLENGTH);
						System.arraycopy(timestamp, 0, delete_data, OTPLENGTH + 1, SERVERTIME_LENGTH);
						System.arraycopy(lockdata, 0, delete_data, OTPLENGTH + SERVERTIME_LENGTH + 1, OTPLENGTH);
						delete_data[OTPLENGTH + SERVERTIME_LENGTH + 1 + OTPLENGTH] = (byte) keyid;

					}
				}
			}
		}
		return delete_data;

	}

	/**
	 * 23-byte frame laid out like deleteKey with code 0x73 and key id at 9, then the name's byte
	 * length at 10 and the name bytes from 11. Returns null on key id 0, null inputs, missing lock
	 * data or a name that is too long.
	 */
	public byte[] changeKeyNickName(int keyid, byte[] otpserver, byte[] timestamp, String keyname) {
		databasebean = null;
		databasebean = database.queryAll();
		byte[] changekeyname = new byte[CHANGE_KEY_NAME];
		if (keyid == 0 || otpserver == null || timestamp == null || keyname == null) {
			printinfo.setPrintLogInfo(TAG, "d", "keyid is zero or otpserver is null and timestamp is null! or keyname is null");
			changekeyname = null;
		} else {
			if (databasebean == null) {
				printinfo.setPrintLogInfo(TAG, "d", "database is null for delete key");
				changekeyname = null;
			} else {
				if (databasebean.getLockdata() == null) {
					changekeyname = null;
				} else {
					byte[] lockdata = databasebean.getLockdata().getBytes();
					if (lockdata == null) {
						changekeyname = null;
					} else {
						changekeyname[0] = 0x73;
						System.arraycopy(otpserver, 0, changekeyname, 0 + 1, OTPLENGTH);
						System.arraycopy(timestamp, 0, changekeyname, OTPLENGTH + 1, SERVERTIME_LENGTH);
						System.arraycopy(lockdata, 0, changekeyname, OTPLENGTH + SERVERTIME_LENGTH + 1, OTPLENGTH);
						changekeyname[OTPLENGTH + SERVERTIME_LENGTH + 1 + OTPLENGTH] = (byte) keyid;
						// the name is stored with a leading length byte, so it must leave room for it
						if (keyname.getBytes().length >= CHANGE_KEY_NAME - (OTPLENGTH + SERVERTIME_LENGTH + OTPLENGTH + OTPLENGTH)) {
							printinfo.setPrintLogInfo(TAG, "d", "nick name length more than limit!");
							changekeyname = null;
						} else {
							printinfo.setPrintLogInfo(TAG, "e", "keyname length :" + keyname.length() + "   " + "keyname bytes length :" + keyname.getBytes().length);
							byte[] keynamedata = new byte[keyname.getBytes().length + 1];
							keynamedata[0] = (byte) keyname.getBytes().length;
							System.arraycopy(keyname.getBytes(), 0, keynamedata, 1, keyname.getBytes().length);
							// Offset 2+4+2+2 is 10, the byte right after the key id.
							System.arraycopy(keynamedata, 0, changekeyname, OTPLENGTH + SERVERTIME_LENGTH + OTPLENGTH + OTPLENGTH, keynamedata.length);
						}

					}
				}
			}
		}
		return changekeyname;
	}

	public byte[] readData(byte action) {
		return null;
	}

	/**
	 * 10-byte frame: 0x62, server OTP 1-2, timestamp 3-6, two lock-data bytes 7-8 and the state's
	 * low byte at 9. Only nulls are checked, so OTP, timestamp and lock data must supply at least
	 * 2, 4 and 2 bytes.
	 */
	public byte[] setBanPairKeyState(byte[] otpserver, byte[] timestamp, int keystate) {
		databasebean = null;
		databasebean = database.queryAll();
		byte[] pairkeystate = new byte[10];
		if (otpserver == null || timestamp == null) {
			printinfo.setPrintLogInfo(TAG, "d", "set pair state --> otpserver is null or timestamp is null");
			pairkeystate = null;
		} else {
			if (databasebean == null) {
				printinfo.setPrintLogInfo(TAG, "d", "database is null for delete key");
				pairkeystate = null;
			} else {
				if (databasebean.getLockdata() == null) {
					pairkeystate = null;
				} else {
					byte[] lockdata = databasebean.getLockdata().getBytes();
					pairkeystate[0] = 0x62;
					System.arraycopy(otpserver, 0, pairkeystate, 0 + 1, OTPLENGTH);
					System.arraycopy(timestamp, 0, pairkeystate, OTPLENGTH + 1, SERVERTIME_LENGTH);
					System.arraycopy(lockdata, 0, pairkeystate, OTPLENGTH + 1 + SERVERTIME_LENGTH, LOCKDATALENGTH);
					pairkeystate[OTPLENGTH + 1 + SERVERTIME_LENGTH + LOCKDATALENGTH] = (byte) keystate;

				}
			}
		}
		return pairkeystate;
	}

	/**
	 * The first byte is the record count, followed by 18-byte records, so 2 records need exactly
	 * 37 bytes. A null, empty or mis-sized message gives null; a count of 0 with length 1 gives an
	 * empty list. A record whose name length is out of range is added as a null entry.
	 */
	public List<KSHistoryBean> getHistory(byte[] message) {
		List<KSHistoryBean> list = new ArrayList<KSHistoryBean>();
		byte[] onekeyinfo = new byte[HISTORYKEYINFO];
		if (message == null || message.length == 0) {
			printinfo.setPrintLogInfo(TAG, "d", "history message is null or empty...");
			list = null;
		} else {
			byte keynum = message[0];
			if (message.length != 1 + HISTORYKEYINFO * keynum) {
				printinfo.setPrintLogInfo(TAG, "d", "history message length is error!");
				list = null;
			} else {
				for (int i = 0; i < keynum; i++) {
					onekeyinfo = null;
					// 历史记录每一个的长度为18个字节
					onekeyinfo = new byte[HISTORYKEYINFO];
					System.arraycopy(message, HISTORYKEYINFO * i + 1, onekeyinfo, 0, HISTORYKEYINFO);
					list.add(historyKeyInfo(onekeyinfo));
				}
			}
		}
		return list;
	}

	/**
	 * Record layout: key type at 0, name length at 1 (0-12), name bytes from 2 in a fixed 12-byte
	 * field, and a 4-byte time at 14-17. The time, decoded by GeilPublicMethod.byte2Int, is
	 * counted in seconds from 2000-01-01 00:00:00 in the default time zone, so 86400 becomes
	 * 2000-01-02 00:00:00.
	 */
	private KSHistoryBean historyKeyInfo(byte[] message) {
		KSHistoryBean historybean = null;
		historybean = new KSHistoryBean();
		byte[] time = new byte[4];
		String times = "2000-01-01 00:00:00"; // 初始化时间
		Date date1 = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 时间转换年月日，时分秒
		byte keytype = message[0];
		int nicknamelength = message[1];
		if (nicknamelength < 0 || nicknamelength > NICKNAMELENGTH) {
			printinfo.setPrintLogInfo(TAG, "d", "nickname length error " + nicknamelength);
			historybean = null;
		} else {
			byte[] nickname = new byte[nicknamelength];
			System.arraycopy(message, 2, nickname, 0, nicknamelength);
			System.arraycopy(message, 2 + NICKNAMELENGTH, time, 0, time.length);
			if (nickname == null) {
				historybean.setNickname("未知钥匙名");
			} else {
				historybean.setNickname(new String(nickname));
			}
			historybean.setKeytype(keytype);
			try {
				date1 = sdf.parse(times);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Multiplying by 1000L makes the sum long arithmetic, so converting a large seconds
			// count to milliseconds does not overflow int.
			Date date = new Date((GeilPublicMethod.byte2Int(time) * 1000L) + date1.getTime());
			printinfo.setPrintSystemInfo((GeilPublicMethod.byte2Int(time) * 1000L) + date1.getTime() + "");
			String timetype = sdf.format(date);
			historybean.setUnlocktime(timetype);

		}
		return historybean;
	}

}
