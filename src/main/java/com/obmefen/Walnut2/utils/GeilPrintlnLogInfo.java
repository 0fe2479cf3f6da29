/*
 * Debug output that is printed only when enabled, either by a stored setting read at construction
 * or by setPrintInfoState at runtime. Text goes to standard output, and tagged messages go to
 * Android's Log.
 */
package com.obmefen.Walnut2.utils;

import android.content.Context;
import android.util.Log;

import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;

/**
 * 调试打印
 */
public class GeilPrintlnLogInfo {



	/**
	 * Read once in the constructor, so a later change to the stored setting is not seen by this
	 * instance.
	 */
	private boolean printflag=false;


	private boolean setflag=false;

	private SharePreferenceUtilforapp utilapp=null;
	public GeilPrintlnLogInfo(Context cx){
		utilapp = new SharePreferenceUtilforapp(cx, GeilConstant.SAVE_app);
		printflag=utilapp.getPrintLogInfo();
	}

	public void setPrintInfoState(boolean flag){
		setflag=flag;
	}


	/**
	 * 是否记录打印日志
	 */
	public void setPrintSystemInfo(String loginfo){
		if(printflag||setflag){
			System.out.println(loginfo);
		}
	}

	public static void setPrintSystemInfo_Alway(String loginfo){
		System.out.println(loginfo);
	}
	/**
	 * state must be d, e, i, v, w or wtf; any other value, or any null argument, logs nothing.
	 */
	public void setPrintLogInfo(String tag, String state, String data){
		if(printflag||setflag){
			if(tag!=null&&state!=null&&data!=null){
				if(state.equals("d")){
					Log.d(tag, data);
				}else if(state.equals("e")){
					Log.e(tag, data);
				}else if(state.equals("i")){
					Log.i(tag, data);
				}else if(state.equals("v")){
					Log.v(tag, data);
				}else if(state.equals("w")){
					Log.w(tag, data);
				}else if(state.equals("wtf")){
					Log.wtf(tag, data);
				}
			}

		}
	}

	/**
	 * 打印内容
	 * @param printdata 数据
	 * @param length 数据长度
	 * @param firstdata 数据前打印内容
	 * @param lastdata 数据后打印内容
	 * @param format 数据格式
	 */
	public void setPrintForInfo(byte[] printdata,int length,String firstdata,String lastdata,String format){
		if(printdata!=null){
			if(length>0&&printdata.length>0){
				if(printflag||setflag){
					setPrintSystemInfo(firstdata);
					// length must not exceed printdata.length. Without a format, each byte prints
					// as two unsigned hex digits, so (byte)-1 shows as 0xff, all on one line.
					for(int i = 0;i<length;i++){
						if(format!=null&&!"".equals(format))
							System.out.print(String.format(format, printdata[i])+" ");
						else
							System.out.print(String.format("0x%02x",printdata[i])+" ");
					}
					setPrintSystemInfo(lastdata);
				}
			}

		}
	}


}
