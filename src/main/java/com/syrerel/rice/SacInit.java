/*
 * Runs zip extraction on a new background thread, from an asset or from a file, and clears
 * temporary directories. Callers pass a Handler and their own success and error codes. The outcome
 * arrives as a Message on that Handler, so the caller must not expect the work to be done when the
 * method returns.
 */
package com.syrerel.rice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.plugins.AndroidUnzip;
import com.syrerel.rice.plugins.Apath;

import java.io.File;
import java.io.InputStream;

public class SacInit {

	/**
	 * On success the message obj is "完成"; on failure it is the exception's message.
	 */
	public static void initAssets(final Context _context,final Handler _handler,final int ok,final int error,final String from,final String to){
		Thread t = new Thread() {
            @Override
            public void run() {
            	try{
            		InputStream is = _context.getAssets().open(from);
	                // AssetManager.open throws when the asset is missing, so a missing asset takes
	                // the error path, not the null check.
	                if(is!=null){
	            		AndroidUnzip.unZip(is,to);
	                }
	                sendMessage(_handler,ok,"完成");
            	}catch(Exception e){
                    e.printStackTrace();
                    sendMessage(_handler,error, e.getMessage());
            	}
            }
        };
        t.start();
	}
	
	/**
	 * A missing file gives the error code with its path in obj. An unzip failure gives the error
	 * code with the exception text. Success sends an empty message with code ok.
	 */
	public static void unZip(final String filepath,final String dist,final Handler handler,final int ok,final int error){
		AdmsLog.d("file:"+filepath+" dist:"+dist);
        new Thread(new Runnable() {
            public void run() {
                File f = new File(filepath);
                if (f.exists()) {
                    try {
                        AndroidUnzip.unZip(f,dist);
                        handler.sendEmptyMessage(ok);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message m = new Message();
                        m.what = error;
                        m.obj = "解压失败： " + e.getMessage();
                        handler.sendMessage(m);
                    }
                } else {
                    Message m = new Message();
                    m.what = error;
                    m.obj = "文件不存在: " + filepath;
                    handler.sendMessage(m);
                }
            }
        }).start();

    }
	
	
	/**
	 * Empties the attachment and download directories. Any failure is only logged, so callers get
	 * no result.
	 */
	public static void cleanTemp(){
		try{
			File attaches=new File(Apath.getAttach());
			delDir(attaches);
			attaches=new File(Apath.getDownload());
			delDir(attaches);
		}catch(Exception e){
			e.printStackTrace();
    	}
	}
	
	/**
	 * Deletes every file below f, recursing into subdirectories. Directories themselves are not
	 * deleted, and a path that is not a directory is left alone.
	 */
	private static void delDir(File f){
		if(f.isDirectory()){
			File[] files= f.listFiles();
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory()){
					delDir(files[i]);
				}else{
					files[i].delete();
				}
			}
		}
	}
	
    private static void sendMessage(Handler _handler,int code,String info){
    	Message _m=new Message();
    	_m.what=code;
    	_m.obj=info;
    	_handler.sendMessage(_m);
    	
    }
    
}
