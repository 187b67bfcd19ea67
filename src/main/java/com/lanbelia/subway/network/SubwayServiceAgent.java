/*
 * Client for the subway back end: each public call builds a URL on mHostURL, sends it over one
 * shared HttpClient, reads the body as UTF-8 text and hands it to JsonUtils or ParserUtils to
 * build model objects. initGlobalClient creates the client lazily, and every request method except
 * getIcon calls it first, so getIcon returns null until some other request has run. Device
 * identity and screen size are read once from the Context and cached in fields. Socket errors and
 * timeouts are rethrown as SocketException so callers can tell a network failure apart. Other
 * failures are printed and end in an empty, false or null result.
 */
package com.lanbelia.subway.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanbelia.subway.PreferencesSettings;
import com.lanbelia.subway.json.JsonUtils;
import com.lanbelia.subway.model.APKVersionInfo;
import com.lanbelia.subway.model.Comment;
import com.lanbelia.subway.model.Image;
import com.lanbelia.subway.model.OnlineNumber;
import com.lanbelia.subway.model.RadioInfo;
import com.lanbelia.subway.utils.ParserUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * One instance per process, held in the static instance field and bound to the Context given to
 * the first getInstance call.
 */
public class SubwayServiceAgent {
	
	// The API address; the system property subway.api points it elsewhere (e.g. at the stand-in server in stubs/).
	protected static final String mHostURL = System.getProperty("subway.api", "http://api.example/subwayzero/");
	
	/**
	 * Chunk size, 8192 bytes, used when copying the update package to storage.
	 */
	private static final int BUFFER_SIZE = 1024 * 8;
	
	/**
	 * Socket read timeout of 60000 ms (one minute), set on each POST; the GET requests in getIcon
	 * and checkUpdate don't set it.
	 */
	private static final int TIMEOUT = 1000 * 60;

	/**
	 * Source of system services, preferences and private file output for every method below.
	 */
	private Context mContext = null;
	
	private static SubwayServiceAgent instance;
	
	/**
	 * Cached "WIDTHxHEIGHT" text, null until getResolution first runs.
	 */
	private String mResolution = null;

	private String mStrImei;
	
	/**
	 * Shared by all requests; null until initGlobalClient runs, which is why getIcon can find it
	 * missing.
	 */
	private HttpClient httpClient;

	private SubwayServiceAgent(Context context) {
		mContext = context;
	}

	/**
	 * Once the instance exists, the Context passed on later calls is ignored.
	 */
	public static SubwayServiceAgent getInstance(Context context) {
		if (instance == null){
			instance = new SubwayServiceAgent(context);
		}
		return instance;
	}
	
	/**
	 * Synchronized so that concurrent first requests build only one client; later calls see a
	 * non-null client and return at once.
	 */
	private synchronized void initGlobalClient(){
		if ( httpClient == null) {
			HttpParams httpParams = new BasicHttpParams();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			try {
				// If building the HTTPS factory throws, the exception is dropped and only the http
				// scheme stays registered.
				registry.register(new Scheme("https", new SSLSocketFactory((KeyStore) null), 443));
			} catch (Exception e) {}

			// The thread-safe manager lets several threads share httpClient, and each finally
			// block that closes a content stream frees its pooled connection.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
			httpClient = new DefaultHttpClient(ccm, httpParams);
		}
	}
	
	/**
	 * Reports the device to the server without reading the response body; every failure is printed
	 * and swallowed, so callers get no sign of success.
	 */
	public void postStaticInfo(){

		initGlobalClient();
		// If getDeviceInfo returns null, the query carries the text "null" as the device id.
		String url  = mHostURL + "statistic.do?doType=I&deviceId="+  getDeviceInfo()+"&platform=" + "android";
		HttpPost httppost = new HttpPost(url);
		InputStream instream = null;
		httppost.getParams().setParameter("http.socket.timeout",new Integer(TIMEOUT));
		try
		{
		    HttpResponse response = httpClient.execute(httppost); 
		    // Closed below, which gives the connection back to the pool.
		    instream = response.getEntity().getContent();
		}
		catch (ClientProtocolException e){
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally{

			if(instream != null){
				 try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * POSTs to request.do with no parameters; the list from JsonUtils.getComments replaces the
	 * empty one only when the whole read succeeds.
	 */
	public ArrayList<Comment> getComments() throws SocketException {  
		
		initGlobalClient();
		
		ArrayList<Comment> commentList = new ArrayList<Comment>();
		HttpPost httppost = new HttpPost(mHostURL + "request.do");
		InputStream instream = null;
		httppost.getParams().setParameter("http.socket.timeout",new Integer(TIMEOUT));
		try
		{
		    HttpResponse response = httpClient.execute(httppost); 
		    {
		     	HttpEntity entity = response.getEntity();  
		        instream = entity.getContent(); 
		    	
		    	BufferedReader reader = new BufferedReader( new InputStreamReader(instream ,"UTF-8"));     
	            String line = null;     
	            String responseResult = "";
	            // readLine strips line breaks, so a body sent as the two lines {"a": and 1} is
	            // joined to {"a":1} before parsing.
	            while (( line = reader.readLine()) !=  null)
	                { 
	            	responseResult += line;
	                } 
		        commentList = JsonUtils.getComments(responseResult);
		    }
		}
		catch (ClientProtocolException e){
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			// Only socket-level failures escape, as SocketException; a SocketTimeoutException is
			// rewrapped with its message kept. Other IO errors fall through, and the empty list is
			// returned.
			if(e instanceof SocketException || e instanceof SocketTimeoutException) {
				throw new SocketException(e.getMessage());
			}
		}
		finally{

			if(instream != null){
				 try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return commentList;
	}
	
	
	/**
	 * Returns the flag parsed from the server reply, or false when any request, read or parse step
	 * fails without a socket error.
	 */
	public boolean addComment(String mobile, String content) throws SocketException{
		
		initGlobalClient();
		
		String encodedStr = "";
		try {
			// Both values are URL-encoded as UTF-8 before entering the query, so content "a b&c"
			// is sent as "a+b%26c".
			encodedStr = URLEncoder.encode(content, "UTF-8");
			mobile = URLEncoder.encode(mobile, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
				
		String url = mHostURL + "/save.do?platform=android&mobile=" + mobile+"&content="+encodedStr+"&deviceId=" + getDeviceInfo(); 
		
		HttpPost httppost = new HttpPost(url);
		InputStream instream = null;
		httppost.getParams().setParameter("http.socket.timeout",new Integer(TIMEOUT));
		try
		{
		    HttpResponse response = httpClient.execute(httppost); 
		    {
		     	HttpEntity entity = response.getEntity();  
		        instream = entity.getContent(); 
		    	
		    	BufferedReader reader = new BufferedReader( new InputStreamReader(instream ,"UTF-8"));     
	            String line = null;     
	            String responseResult = "";
	            while (( line = reader.readLine()) !=  null)
	                { 
	            	responseResult += line;
	                } 
	            boolean result = JsonUtils.getResponseResult (responseResult); 
	            return result;
		    }
		}
		catch (ClientProtocolException e){
			e.printStackTrace();
		}
		catch (NumberFormatException e){
			// A NumberFormatException raised anywhere in the try block is printed, and the method
			// ends with false.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			if(e instanceof SocketException || e instanceof SocketTimeoutException) {
				throw new SocketException(e.getMessage());
			}
		}
		finally{

			if(instream != null){
				 try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}

	/**
	 * POSTs with doType=R and returns JsonUtils' list, or null after a non-socket failure.
	 */
	public ArrayList<RadioInfo> getRadioInfo() throws SocketException {
		
		initGlobalClient();
		
		String url  = mHostURL + "channel.do?doType=R&deviceId="+  getDeviceInfo()+"&platform=" + "android";
		HttpPost httppost = new HttpPost(url);
		InputStream instream = null;
		httppost.getParams().setParameter("http.socket.timeout",new Integer(TIMEOUT));
		try
		{
		    HttpResponse response = httpClient.execute(httppost); 
		    {

		     	HttpEntity entity = response.getEntity();  
		        instream = entity.getContent(); 
		    	
		    	BufferedReader reader = new BufferedReader( new InputStreamReader(instream ,"UTF-8"));     
	            String line = null;     
	            String responseResult = "";
	            while (( line = reader.readLine()) !=  null)
	                { 
	            	responseResult += line;
	                } 
	            ArrayList<RadioInfo> result = JsonUtils.getRadioInfo (responseResult); 
	            return result;
		    }
		}
		catch (ClientProtocolException e){
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			if(e instanceof SocketException || e instanceof SocketTimeoutException) {
				throw new SocketException(e.getMessage());
			}
		}
		finally{

			if(instream != null){
				 try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public Image getIcon(long id, String url) throws SocketException{
		Image icon = null;
		
		// A url given as the text "null" is treated like a missing one, and the method returns
		// null without any request.
		if(httpClient != null && url != null && !url.equals("null")){
			// The Image keeps id and url even when the request later fails with a non-socket
			// error; only its icon is then left unset.
			icon = new Image();
			icon._id = id;
			icon.url = url;
				
				HttpGet httpget = new HttpGet(url);
				InputStream instream = null;

				try
				{
					HttpResponse httpResponse = httpClient.execute(httpget);
					if(httpResponse != null){
						HttpEntity httpEntity =  httpResponse.getEntity();
						instream = httpEntity.getContent();
						BitmapFactory.Options opt = new BitmapFactory.Options();
						{
							// Full-size decode: bounds-only mode is off and sample size 1 keeps
							// every pixel.
							opt.inJustDecodeBounds = false;
							opt.inSampleSize = 1;
							Bitmap bitmap  = BitmapFactory.decodeStream(instream, null, opt);
							icon.icon = new BitmapDrawable(bitmap);
						}
					}
				}
				catch (ClientProtocolException e){
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
					if(e instanceof SocketException || e instanceof SocketTimeoutException) {
						throw new SocketException(e.getMessage());
					}
				}
				finally{

					if(instream != null){
						 try {
							instream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
		}
		return icon;
	}
	
	/**
	 * POSTs with doType=S and passes flag through unchanged, so flag 2 appends "&flag=2"; returns
	 * null after a non-socket failure.
	 */
	public OnlineNumber getOnlineNumber(int flag) throws SocketException{
		
		initGlobalClient();
				
		String url  = mHostURL + "statistic.do?doType=S&deviceId=" + getDeviceInfo()+"&platform=" +"android"+"&flag="+flag;
		HttpPost httppost = new HttpPost(url);
		InputStream instream = null;
		httppost.getParams().setParameter("http.socket.timeout",new Integer(TIMEOUT));
		try
		{
		    HttpResponse response = httpClient.execute(httppost); 
		    {

		     	HttpEntity entity = response.getEntity();  
		        instream = entity.getContent(); 
		    	
		    	BufferedReader reader = new BufferedReader( new InputStreamReader(instream ,"UTF-8"));     
	            String line = null;     
	            String responseResult = "";
	            while (( line = reader.readLine()) !=  null)
	                { 
	            	responseResult += line;
	                } 

	            OnlineNumber result = JsonUtils.getOnlineNumber (responseResult); 
	            return result;
		        
		    }
		}
		catch (ClientProtocolException e){
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			if(e instanceof SocketException || e instanceof SocketTimeoutException) {
				throw new SocketException(e.getMessage());
			}
		}
		finally{

			if(instream != null){
				 try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Fetches VersionInfo.xml and parses it. When ParserUtils says an update is needed, it
	 * downloads the package from the address in that file, saves it privately as Subway0Line.apk
	 * and records its path and version code in preferences.
	 */
	public void checkUpdate() throws SocketException{
		
		initGlobalClient();
		
		HttpGet httpget =  new HttpGet(mHostURL + "ver/VersionInfo.xml");
		InputStream instream = null;
		FileOutputStream fos = null;
		
		try
		{
			HttpResponse httpResponse = httpClient.execute(httpget);
			if(httpResponse != null){
				instream = httpResponse.getEntity().getContent();
				APKVersionInfo packageVersion =  ParserUtils.parse(instream);
				if(packageVersion != null && ParserUtils.needUpdate(mContext, packageVersion)){
					 HttpGet apkGet =  new HttpGet(packageVersion.address);
					 // Closes the version stream before the variable is reused, so that its pooled
					 // connection is freed ahead of the second request.
					 instream.close();
					 HttpResponse response2 = httpClient.execute(apkGet);
					 if(response2 != null){
					
						 instream = response2.getEntity().getContent();
						 // An error page is no package: nothing is saved or recorded.
						 if(response2.getStatusLine().getStatusCode() != 200)
							 return;

						 // Opening the file truncates any earlier download, and the path is stored
						 // in preferences before any bytes are copied.
						 fos = mContext.openFileOutput("Subway0Line.apk", Context.MODE_WORLD_READABLE);
						 File file = mContext.getFileStreamPath("Subway0Line.apk");
						 PreferencesSettings.setUpdateApkPath(mContext, file.getPath());
						 
						 byte[] buffer = new byte[BUFFER_SIZE];
						 int readNum = 0;
						 int iTotalSize = 0;
						 // read may return fewer bytes than asked; a 20000-byte package might
						 // arrive as 8192, 8192 and 3616, leaving iTotalSize at 20000.
						 while ((readNum = instream.read(buffer, 0, BUFFER_SIZE)) != -1) {
							 fos.write(buffer, 0, readNum);
							 iTotalSize += readNum;
						 }
						 fos.flush();
						 fos.close();
						 instream.close();
						 // An empty body leaves the stored version code unchanged even though the
						 // file path was already recorded.
						 if(iTotalSize > 0)
							 PreferencesSettings.setLocalPackageVersionCode(mContext, packageVersion.curVersion);
					 }
				}
			}

		}
		catch (ClientProtocolException e){
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			if(e instanceof SocketException || e instanceof SocketTimeoutException) {
				throw new SocketException(e.getMessage());
			}
		}
		finally{

			// Covers the early return on a non-200 status and any exception mid-copy; streams
			// already closed in the try block are closed again here.
			if(instream != null){
				 try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos != null){
				 try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 返回手机分辨率
	protected String getResolution() {
		// Computed once; the pixel sizes follow the orientation at the first call, so a portrait
		// screen yields for example "480x800" and keeps it after rotation.
		if (mResolution == null) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			int nWidth = dm.widthPixels;
			int nHeight = dm.heightPixels;
			mResolution = nWidth + "x" + nHeight;
		}
		return mResolution;
	}
	
	// 获取手机唯一标识
	protected String getDeviceInfo() {
		// A null id from the TelephonyManager is not cached, so the lookup repeats on the next
		// call.
		if (mStrImei == null) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			mStrImei = mTelephonyMgr.getDeviceId();
		}
		return mStrImei;
	}

	protected int getSdkVersion() {
		// Build.VERSION.SDK holds the API level as text, so "8" becomes 8.
		return Integer.parseInt(Build.VERSION.SDK);
	}

	protected String getHardwareCode() {
		// Returned as reported by the device, with no encoding; callers placing it in a URL must
		// encode it themselves.
		return android.os.Build.MODEL;
	}
}
