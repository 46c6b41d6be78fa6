/*
 * Builds paths of the form <external storage root>/<package path>/<softCode>/<fileName> and uses
 * them to launch the APK installer, delete a downloaded file, or create the download directory.
 * All three methods do nothing unless external storage is mounted and CommonUtils returns a
 * non-null package path. They log and swallow any exception, so callers get no failure signal.
 */
package mobi.pelrilio.appupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtils {
	
	private static final String TAG = FileUtils.class.getName();
	
	/**
	 * Returns true only when the external storage state equals MEDIA_MOUNTED.
	 */
	protected static boolean sdcardIsAvailable(){
		boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(exist){
			return exist;
		}
		return false;
	}
	
	protected static void installApk(Context context, String fileName, String softCode) {
		Intent intent=null;
		File file=null;
		String path=null;
		try{
			if(sdcardIsAvailable()){//判断SD卡是否合法
				path = CommonUtils.getPackageName(context);//获取包名路径
				if(path!=null){
					// This layout must match the one used by deleteResources and createDirectory.
					// For example, path "a", softCode "b" and fileName "c.apk" give
					// root/a/b/c.apk.
					file = new File(Environment.getExternalStorageDirectory(), String.format("%s/%s/%s", path,softCode,fileName));
					if(file!=null && file.exists()){
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(String.format("%s%s", "file://", file.toString())),
								"application/vnd.android.package-archive");
						context.startActivity(intent);
					}					
				}
			}
		}catch(Exception ex){
			// Only the exception message is logged, and the caller returns normally.
			CommonUtils.printLogInfo(TAG,"installApk",ex.getMessage());
		}finally{
			context=null;
			fileName=null;
			softCode=null;
			intent=null;
			file=null;
			path=null;
		}
	}
	
	protected static void deleteResources(Context context, String fileName, String softCode) {
		File file=null;
		String path=null;
		try{
			if(sdcardIsAvailable()){//判断SD卡是否合法
				path = CommonUtils.getPackageName(context);//获取包名路径
				if(path!=null){
					file = new File(Environment.getExternalStorageDirectory(), String.format("%s/%s/%s", path,softCode,fileName));
					if(file!=null && file.exists()){
						file.delete();//若存在该文件，则删除该文件
					}
				}
			}
		}catch(Exception ex){
			CommonUtils.printLogInfo(TAG,"deleteResources",ex.getMessage());
		}finally{
			context=null;
			fileName=null;
			softCode=null;
			file=null;
			path=null;
		}
	}
	
	protected static File createDirectory(Context context, String softCode){
		File file=null;
		String path=null;
		try{
			if(sdcardIsAvailable()){//判断SD卡是否合法
				path = CommonUtils.getPackageName(context);//获取包名路径
				if(path != null){
					file = new File(Environment.getExternalStorageDirectory(), String.format("%s/%s", path,softCode));
				    // mkdirs runs only when the path is not already an existing directory. Its
				    // result is ignored, so the returned File may still not exist.
				    if(file != null && !((file.exists())&&(file.isDirectory()))){
				    	file.mkdirs();
				    }
				}
			}
		}catch(Exception ex){
		    CommonUtils.printLogInfo(TAG,"createDirectory",ex.getMessage());
		}finally{
			context=null;
			softCode=null;
			path=null;
		}
		// Returns null when storage is unmounted or the package path is null. Otherwise it returns
		// the directory File.
		return file;
	}
	

}
