/*
 * Shows a QR code for the app's store link with a logo in its centre, saves it as a JPEG on
 * external storage, and lets the user send it with a text message to one of two apps. onCreate
 * scales the logo, draws the code with cretaeBitmap and writes it with saveToSDCard. The share
 * button opens a popup whose items call Share, which attaches the file at the same path that
 * saveToSDCard writes. Share sets a per-app flag when it finds and starts a matching activity, and
 * the popup handler reads that flag to decide whether to warn, then clears it.
 */
package com.obmefen.Walnut2.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.obmefen.Walnut2.BaseActivity;
import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 用于跳转分享的界面
 */
@SuppressLint("ShowToast")
public class GeilShareApp extends BaseActivity implements OnClickListener  {
	/**
	 * Must name the same file that onCreate passes to saveToSDCard, because Share attaches
	 * testPath while saveToSDCard writes the name it is given.
	 */
	private static String imageName="/btlock.jpg";
	private static String testPath=Environment.getExternalStorageDirectory()
			.getAbsolutePath()+imageName;
	/**
	 * Matches the 60-pixel logo size set in onCreate, so the centre window is 60 wide at most.
	 */
	private final int IMAGE_HALFWIDTH = 30;	//LOGO显示宽带的一半
	/**
	 * Static because the static deleteFile logs through it; it is assigned in initView.
	 */
	private static GeilPrintlnLogInfo printinfo=null;
	private ImageButton back=null;
	private ImageButton share=null;
	private ImageView shareImageView=null;
	private Bitmap mBitmap=null;
	private Bitmap share_bitmap=null;
	private Intent mIntent=null;
	/**
	 * Set true only by Share when a matching activity is started; the popup handler resets it
	 * after each check.
	 */
	private boolean isexists_sina=false; 
	private boolean isexists_tecentweibo=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(R.layout.shareapp);
        initView();
		mBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.log)).getBitmap();
		Matrix scaleMatrix=new Matrix();
		// Scales any logo to exactly 60x60, e.g. a 120x90 source gives factors 0.5 and about
		// 0.667.
		float scaleWidth = ((float) 60) / mBitmap.getWidth();
        float scaleHeight = ((float) 60) / mBitmap.getHeight();
        scaleMatrix.setScale(scaleWidth, scaleHeight);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,mBitmap.getWidth(),
        		mBitmap.getHeight(), scaleMatrix, false);
        // The catch covers both a WriterException from encoding and an I/O failure from saving;
        // either is only logged.
        try{
        	share_bitmap=cretaeBitmap("https://play.google.com/store/apps/details?id=com.geil.walnut");
        	shareImageView.setImageBitmap(share_bitmap);
	        // When storage is not mounted, the code is still shown but no file is written.
	        if(!Environment.getExternalStorageState().equals("mounted")){
	        	Toast.makeText(getApplicationContext() ,
	        			getResources().getString(R.string.GeilShareApp_1), 
	        			Toast.LENGTH_LONG).show();
	        }else{
	        	saveToSDCard("btlock.jpg", share_bitmap);
	        }
        }catch(Exception e){
        	printinfo.setPrintSystemInfo("error");
        }
    }
    
    private void initView(){
    	// Created before the catch in onCreate or deleteFile can use it.
    	printinfo=new GeilPrintlnLogInfo(GeilShareApp.this);
    	back=(ImageButton)findViewById(R.id.shareapp_back);
    	share=(ImageButton)findViewById(R.id.shareapp_commit);
    	shareImageView=(ImageView)findViewById(R.id.mainShareView);
    	back.setOnClickListener(this);
    	share.setOnClickListener(this);	
    }

	public void onClick(View v) {
		switch ( v.getId() ) {
			case R.id.shareapp_back:
				back();
				break;
			case R.id.shareapp_commit:
				// A new popup is built on each tap and kept in menuWindow so that itemsOnClick can
				// dismiss it.
				menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
				//显示窗口
				menuWindow.showAtLocation((View) this.findViewById(R.id.shareparent),
				Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
				break;		

		}
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener(){
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
				case R.id.sharetosina:
					Share("com.sina.weibo");
					// The flag is still false if Share found no activity in that package, so the
					// user gets a toast.
					if(!isexists_sina)
						Toast.makeText(GeilShareApp.this,
						getResources().getString(R.string.GeilShareApp_2),Toast.LENGTH_LONG).show();
					// Cleared so that the next tap checks the package again.
					isexists_sina=false;
					break;
				case R.id.sharetotencentweibo:
					Share("com.tencent.WBlog");
					if(!isexists_tecentweibo)
						Toast.makeText(GeilShareApp.this,
						getResources().getString(R.string.GeilShareApp_3),Toast.LENGTH_LONG).show();
					isexists_tecentweibo=false;
					break;
				default:
					break;
		 }
		}
	};
	
	private void Share(String packageName){
		// A fresh intent on each call, so a package set by an earlier call does not carry over.
		mIntent = new Intent(Intent.ACTION_SEND);
		mIntent.setType("image/*");
        mIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(new File(testPath)));
        mIntent.putExtra(Intent.EXTRA_TEXT, 
        		getResources().getString(R.string.GeilShareApp_4)+
        		"https://play.google.com/store/apps/details?id=com.geil.walnut"+
        		getResources().getString(R.string.GeilShareApp_5));
        final PackageManager packageManager = getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
        // startActivity needs.
        final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                mIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < resolveInfo.size(); i++) {
        	printinfo.setPrintSystemInfo(i+"  "+resolveInfo.get(i).activityInfo.packageName);
            // Only an activity in the requested package is started. The loop logs candidates up to the first match.
            if (packageName.equals(resolveInfo.get(i).activityInfo.packageName)) {
            	if("com.sina.weibo".equals(packageName)){
            		isexists_sina=true;
            	}else if("com.tencent.WBlog".equals(packageName)){
            		isexists_tecentweibo=true;
            	}
                // Limits the intent to the matched package, so other apps that accept it are not
                // offered.
                mIntent.setPackage(packageName);
                startActivity(mIntent);
                break;
            }
        }
	}
	
	/**
	 * 创建一个中间带LOGO的二维码Bitmap对象
	 * @param content 二维码的内容
	 * @return 生成的二维码图片
	 * @throws WriterException
	 */
	public Bitmap cretaeBitmap(String content) throws WriterException {
        MultiFormatWriter writer = new MultiFormatWriter();
        Bitmap bitmap = null;
        // With a 600x600 matrix, halfW and halfH are 300.
        BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, 600, 600);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int halfW = width / 2;
        int halfH = height / 2;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The strict bounds give a 59x59 window, e.g. x runs 271..329 and maps to logo
                // column 1..59, so the logo's row 0 and column 0 are never drawn.
                if (x > halfW - IMAGE_HALFWIDTH && x < halfW + IMAGE_HALFWIDTH
                        && y > halfH - IMAGE_HALFWIDTH
                        && y < halfH + IMAGE_HALFWIDTH) {
                    pixels[y * width + x] = mBitmap.getPixel(x - halfW
                            + IMAGE_HALFWIDTH, y - halfH + IMAGE_HALFWIDTH);
                } else {
                    // Set modules become opaque black and the rest opaque white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because pixels is packed row by row.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
	
	/**
	 * 将创建的二维码存入SD卡
	 * @param name 文件名
	 * @param bitmap 要保存的图片
	 * @throws Exception
	 */
	public void saveToSDCard(String name, final Bitmap bitmap) throws Exception {
	        final File file = new File(Environment.getExternalStorageDirectory(), name);
	        // Any old file with this name is removed before the new one is written.
	        deleteFile(file);
	        FileOutputStream out= new  FileOutputStream(file);
	        try {
	        	out.write(Bitmap2Bytes(bitmap));
	        } finally {
	        	// Closed in finally so the stream is released even if the write throws.
	        	out.close();
	        }
	    }
		
	public static void deleteFile(File file) {
	        // Deletes nothing when storage is not mounted or the path is a directory.
	        if(Environment.getExternalStorageState().equals("mounted"))
	        {
	            if (file.exists()) {
	                if (file.isFile())
	                {
	                	printinfo.setPrintSystemInfo("存在此图片，删除");
	                    file.delete();
	                    return;
	                }
	            }
	        }
	    }
	private byte[] Bitmap2Bytes(Bitmap bm) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG keeps no alpha channel; quality 100 compresses least.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
	
	/**
     * 菜单选择弹出框
     */
    private SelectPicPopupWindow menuWindow;
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    //改写手机返回键
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                back();
                break;
        }
        // The default back handling still runs after back().
        return super.onKeyDown(keyCode, event);
    }
	/**
	 * 关闭本页面并返回
	 */
	private void back(){
		GeilShareApp.this.finish();
	    // Called after finish so the custom exit animation replaces the default one.
	    overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
