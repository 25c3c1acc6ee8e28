/*
 * Carries web-page requests through to file operations: downloading into the page's folder,
 * deleting files there, playing audio that sits beside the page, and setting badges. Each request
 * answers by sending a script call such as window.cbfileDownload__ or window.cbDelFile__. The call
 * carries a JSON object with code "1" for success or "-1" for failure, plus a message. The static
 * variants take the shell and page folder as arguments so either shell can use them. Download and
 * delete both pass their target through isInPageDir, so nothing outside the page folder is written
 * or removed.
 */
package com.syrerel.rice;

import android.content.Context;

import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.Http;
import com.syrerel.rice.plugins.Submit;
import com.syrerel.rice.plugins.video.AudioPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Explorer extends SacBrowser {
	 /**
     * 文件下载
     */
    @Override
    public void fileDownload(String jsonOpts){
        fileDownload(this, getPageDir(), jsonOpts);
    }

    /**
     * fileDownload of a page of either shell (Explorer or WebPageActivity), into the page's folder dir
     */
    public static void fileDownload(final Context shell, String dir, String jsonOpts){
        String url = "";
        String name = "";
        String message      = "";
        String proc         = "";
        String path         = "";
        
        try{
	        JSONObject mOpts = new JSONObject(jsonOpts);
	        // "url" is required: getString throws when it is missing, which lands in the catch and
	        // replies with code -1. The other options have defaults, and proc defaults to "true",
	        // so a progress bar shows unless the page turns it off.
	        url     = IncUtil.NULL(mOpts.getString("url"),"");
	        name    = mOpts.optString("name","");
	        message = mOpts.optString("message","");
	        proc    = mOpts.optString("proc","true");
	        path    = mOpts.optString("path","");
	        
	        if(name.equals("")){
	        	// When no name is given, the file name is taken from the URL.
	        	name=IncUtil.getFileName(url);
	        }
        }catch(Exception e){
        	JSONObject mR = new JSONObject();
        	IncUtil.JPut(mR, "code", "-1");
        	IncUtil.JPut(mR, "message", "解释参数失败");
        	Submit.sendMessage(shell, APP_CALL_JSCRIPT, "window.cbfileDownload__("+mR.toString()+")");
        	return;
        }
        
         if(proc.equals("true")){
            Submit.sendMessage(shell, PROGRESS_BAR_JS,message);
        }
        
        Http.HttpInterface mface = new Http.HttpInterface(){
			@Override
			public void mInfos(String message) {
				
			}
			
			@Override
			public void mError(String message) {			
				Submit.sendMessage(shell, PROGRESS_BAR_CLOSE_JS,"");
				
				JSONObject mR = new JSONObject();
				IncUtil.JPut(mR, "code", "-1");
				IncUtil.JPut(mR, "message", "下载失败");
				Submit.sendMessage(shell, APP_CALL_JSCRIPT, "window.cbfileDownload__("+mR.toString()+")");
			}
			
			@Override
			public void mBack(String result) {
				
				// Both outcomes close the progress bar first. Success is judged by whether result
				// names an existing regular file, and its absolute path, name and length are then
				// returned to the page.
				Submit.sendMessage(shell, PROGRESS_BAR_CLOSE_JS,"");	
				
				JSONObject mR = new JSONObject();
				File mf = new File(result);
				if (mf.exists() && mf.isFile()) {
					IncUtil.JPut(mR, "code", "1");
					IncUtil.JPut(mR, "message", "下载成功");
					IncUtil.JPut(mR, "path", mf.getAbsolutePath());
					IncUtil.JPut(mR, "name", mf.getName());
					IncUtil.JPut(mR, "size", mf.length());
					Submit.sendMessage(shell, APP_CALL_JSCRIPT, "window.cbfileDownload__(" + mR.toString() + ")");
				}else{
					IncUtil.JPut(mR, "code", "-1");
					IncUtil.JPut(mR, "message", "保存文件失败");
					Submit.sendMessage(shell, APP_CALL_JSCRIPT, "window.cbfileDownload__("+mR.toString()+")");
				}
				
			}
			
			@Override
			public void mWrite(OutputStream os) {
				
			}
		};
		String mDir = IncUtil.getDir(dir + path);
		File f = new File(mDir + name);
		// A target that resolves outside the page folder goes through the same error callback, so
		// the page gets the usual failure reply.
		if (!isInPageDir(dir, f)) {
			mface.mError("");
			return;
		}
		Http.getFile(url, mface, f.getAbsolutePath());
    }

    private static boolean isInPageDir(String dir, File f) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = f.getCanonicalPath();
            // Comparing canonical paths resolves ".." and links, and the separator suffix stops a
            // sibling such as "/data/page2" from matching base "/data/page". For example, dir
            // "/data/page/" with path "../x/" resolves under "/data/x" and is rejected.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 
     * 删除文件
     */
    @Override	
	public void delFile(final String path){
    	delFile(this, getPageDir(), path);
    }

    /**
     * delFile of a page of either shell (Explorer or WebPageActivity), in the page's folder dir
     */
	public static void delFile(Context shell, String dir, final String path){
    	try{
    		final String mFile = dir+path;
			final String mDir  = IncUtil.getDir(mFile);
        	String message = "删除成功";
    		File f = new File(mFile);
    		boolean isDel = false;
    		if(!isInPageDir(dir, f)){
    			message = "删除失败";
    		}else if(f.exists() && f.isFile()){
    			
    			String lname = f.getName();
    			// The stem runs up to the first dot, so "a.b.pdf" gives "a". The companion files
    			// "_a.jpg" and "_a.png" in the same folder are removed before the file itself.
    			String pname = lname.indexOf(".") > -1 ? lname.substring(0,lname.indexOf(".")) : lname;
    		
	    		String _jpg = mDir+ "_"+ pname +".jpg";
				String _png = mDir+ "_"+ pname +".png";
				File jpg = new File(_jpg);
				if(jpg.exists() && jpg.isFile()){
					jpg.delete();
				}
				File png = new File(_png);
				if(png.exists()&&png.isFile()){
					png.delete();
				}
				isDel = f.delete();
    		}else{
    			message = "文件不存在["+f.getAbsolutePath()+"]";
    		}

			JSONObject mR = new JSONObject();
			// The code is "1" only when deleting the file itself succeeded; deleting the
			// companions does not affect it.
			IncUtil.JPut(mR, "code", isDel?"1":"-1");
			IncUtil.JPut(mR, "message", message);
    		
			Submit.sendMessage(shell, APP_CALL_JSCRIPT, "window.cbDelFile__("+mR.toString()+");");
			
        } catch (Exception e){
        	e.printStackTrace();
        }
    }

    public void playAudio(String autioName){
    	JSONObject mE = new JSONObject();
    	try {
	    	String mRoot = browser.getWebView().getUrl();
	    	if(mRoot.startsWith("file://")){
                int split = mRoot.lastIndexOf("/");
                if(split>1){
                    // 与当前页面同目录
                    mRoot = mRoot.substring(7, split+1)+autioName;
                }else{
                    mRoot = Apath.getWeb()+"res/bin/"+autioName;
                }
	    	}else{
	    		mE.put("message", "未找到文件["+autioName+"]");
	    		sendMessage(APP_CALL_JSCRIPT,"window.playAudioCallBack__("+mE.toString()+")");
	    		return;
	    	}
	    	final String mPath = mRoot;
	    	File file = new File(mRoot);
			if(!file.isFile()){
				mE.put("message", "文件不存在["+mPath+"]");
				sendMessage(APP_CALL_JSCRIPT,"window.playAudioCallBack__("+mE.toString()+")");
				return;
			}
			
			// The player's code and message are passed unchanged to window.playAudioCallBack__.
			AudioPlay.play(this, mPath,new AudioPlay.AudioPlayListener() {
				
				@Override
				public void callback(String code, String message) {
					JSONObject mR = new JSONObject();
					IncUtil.JPut(mR, "code", ""+code);
					IncUtil.JPut(mR,"message",message);
					sendMessage(APP_CALL_JSCRIPT,"window.playAudioCallBack__("+mR.toString()+")");
				}
			});
	    	
	    } catch(JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
	 * 设置页面Badge
	 * @param strJson
	 */
	public void setBadges(Object strJson){
		mMessage.setBadges(strJson);
	}
}
