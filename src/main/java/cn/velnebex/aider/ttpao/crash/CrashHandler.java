/*
 * Records uncaught exceptions: init installs a singleton as the default handler after saving the
 * previous one. On a crash it shows a toast from a separate thread, and it gathers the app version
 * and the static Build fields into a map. It writes these and the stack traces to a log file and
 * to the error log. It then hands the crash to the previous handler or, when there was none, kills
 * the process.
 */
package cn.velnebex.aider.ttpao.crash;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.file.LogFile;
import cn.velnebex.aider.ttpao.util.AppVersion;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * crash handler
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler{
	
	/**
	 * The handler installed before init; each crash is passed on to it after logging.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance = new CrashHandler();
	Context context;
	/**
	 * Reused across calls, so a later crash overwrites the same keys instead of adding new ones.
	 */
	private Map<String,String> extraInfo = new HashMap<String, String>();
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	private CrashHandler() {}
	
	public static CrashHandler getInstance(){
		return instance;
	}
	
	public void init(Context appContext){
		
		context = appContext;
		// Read before installing this handler; reading it afterwards would capture this handler
		// itself, and crashes would be delegated back to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if(ex != null){
			// Toast needs a thread with a Looper, and the crashing thread may not have one, so a
			// new thread prepares a Looper and loops to show the toast.
			new Thread(){
				public void run(){
					Looper.prepare();
					Toast.makeText(context, context.getString(R.string.state_error_quite), Toast.LENGTH_SHORT).show();
					Looper.loop();
				};
			}.start();
			collectDeviceInfo(context);
			saveCrashLog(ex);
		}
	    if(defaultHandler != null){
	    	defaultHandler.uncaughtException(thread, ex);
	    }else{
	    	try {
				// With no previous handler, the two-second pause gives the toast time to appear
				// before the process is killed.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				ErrorLog.logError("error : " + e.getMessage());
			}
	    	android.os.Process.killProcess(android.os.Process.myPid());
	    	System.exit(1);
	    }
	}
	
	private void collectDeviceInfo(Context ctx){
		String versionName = AppVersion.getVersionName();
		String versionCode = String.valueOf(AppVersion.getVersionCode());
		extraInfo.put("versionName", versionName);
		extraInfo.put("versionCode", versionCode);
		
		// Build's fields are static, so get(null) reads them. A field whose read or toString
		// throws is logged and skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for(Field field : fields){
			try {
				field.setAccessible(true);
				extraInfo.put(field.getName(),field.get(null).toString());
				new StringBuilder().append(field.getName()).append(" : ").append(field.get(null));
			} catch (Exception e) {
				ErrorLog.logError("an error occured when collect crash info:\n" + e.getMessage());
			}
		}
	}
	
	private String saveCrashLog(Throwable ex){
		String path = null;
		StringBuffer errbuf = new StringBuffer();
		// Each entry becomes a key=value line, followed by the stack trace of ex and of each cause
		// in its chain.
		for(Map.Entry<String,String> ent : extraInfo.entrySet()){
			errbuf.append(ent.getKey() + "=" + ent.getValue() + "\n");
		}
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		ex.printStackTrace(pw);
		Throwable cause = ex.getCause();
		while( cause != null ){
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		pw.close();
		String logstr = writer.toString();
		errbuf.append(logstr);
		ErrorLog.logError(logstr);
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			LogFile file = FileUtils.createLogFile(time, timestamp);
			FileOutputStream fos = file.outputStream;
			fos.write(errbuf.toString().getBytes());
			fos.close();
			new StringBuilder("save crash log(").append(file.path)
					.append(") success on sdcard");
			path = file.path;
		} catch (Exception e) {
			ErrorLog.logError("an error occured while writing file...\n" +e.getMessage());
		}
		
		// Returns the file path, or null if creating or writing the log file threw.
		return path;
	}
	
}
