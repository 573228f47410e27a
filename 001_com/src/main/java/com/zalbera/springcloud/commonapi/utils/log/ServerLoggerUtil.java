/*
 * Builds formatted log lines and keeps per-thread logging context. formInfo fills the log
 * template, getLocalIP resolves and caches the host address, and getLocal, setLocal and
 * removeLocal read and write a map created on demand for the current thread.
 */
package com.zalbera.springcloud.commonapi.utils.log;

import com.zalbera.springcloud.commonapi.utils.DateUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class ServerLoggerUtil {
	
	private static String LOG_FORMAT = 
			"[Request-Type:\"{0}\", Uid: \"{1}\", Number:\"{2}\" "
					+ ",Request-Platform:\"{3}\", Request-Time:\"{4}\", "
					+ "Response-Platform:\"{5}\" ,Request-IP:\"{6}\" ,"
					+ "Response-Time:\"{7}\" , Content:\"{8}\"]";
	
	private static String localIP = null;
	
	private static final ThreadLocal<HashMap<String,String>> LOCALMAP = new ThreadLocal<HashMap<String,String>>();
	
	/**
	 * Only the type, the current time with milliseconds and the message are filled in, and the
	 * other placeholders are left empty.
	 */
	public static String formInfo(String type,String msg){
		return MessageFormat.format(LOG_FORMAT, type, "", "", "", DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"), "", "", "", msg);
	}
	
	public static String getLocalIP(){
		String ip[] = null;
		if(localIP!=null){
			return localIP;
		}
		try{ 
         InetAddress ia = InetAddress.getLocalHost(); 
         String inetAddr = ia.toString();
         // InetAddress.toString gives "hostname/address", so element 1 is the address; a failed
         // lookup returns null without caching, so later calls try again.
         ip = inetAddr.split("/");
        	 localIP = ip[1];
          return localIP;
     }
     catch (UnknownHostException e) { 
         return null;
     }
	}
	
	public static String getLocal(String key){
		if(LOCALMAP.get() == null){
			return null;
		}else{
			return LOCALMAP.get().get(key);
		}

	}
	public static void setLocal(String key,String value){
		// Null values are ignored, so they never overwrite an existing entry.
		if(value!=null){
			if(LOCALMAP.get() == null){
				LOCALMAP.set(new HashMap<String,String>());
			}
			LOCALMAP.get().put(key, value);
		}
	}
	
	/**
	 * Drops the whole map for this thread; a pooled thread otherwise keeps the values for its next
	 * task.
	 */
	public static void removeLocal(){
		LOCALMAP.remove();
	}
	
	public static void main(String[] args) {
		System.out.println(DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
	}
}
