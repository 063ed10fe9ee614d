/*
 * Builds the addresses and POST parameter sets the player uses to reach its server, and performs
 * blocking GET requests to them. getServerURL and getServerPOST read cid, sid, security_key and
 * tela from DB.getConfigs on every call. They combine those with a task name, a millisecond
 * timestamp and APP_VERSION, and the other builders only choose the task and add user, pass, r or
 * e on top. getContentURL fetches a URL body; Ping, loggin, getContentPackURL and sendResolucao
 * all go through it. Nothing is cached between calls, so a changed stored config takes effect on
 * the next request.
 */
package com.dorsalor.client;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpUtils;

/**
 * @this
 * - Informações Gerais
 */
public class Configs {

	/**
	 * Sent as v in every server URL and POST set, and as app_version by Log, so the server sees
	 * this string on each request.
	 */
	public static final String APP_VERSION 			= "1.0.0.8";

	/**
	 * @this
	 * - Code
	 */
	protected static final int player_interval_ping = 1000 * 60 * 5;
	protected static final int player_interval_ping_n = 6;
	public static final int player_interval_pack = 60 * 30;
 
	/**
	 * @this
	 * - Server
	 */
	public static final String server_url				= "http://signage.example/player/";
	public static final String db						= "monitoor";
	public static final String path						= "Monitoor";
	public static final String db_name_partner			= "monitoor";
	public static final String path_name_partner		= "Monitoor";
	public static final String db_name_purchaser		= "multimidiaindoor";
	public static final String path_name_purchaser		= "MultiMidiaIndoor";
	public static final String db_name_attractive		= "attractive";
	public static final String path_name_attractive		= "AttractiveClient";
	/**
	 * Functions scans this list in order and keeps the last entry found as a word in the file
	 * name, so order settles ties: a name holding both jpg and mp4 as words ends up as mp4.
	 */
	public static final String[] suported				= {"png","gif","jpg","jpeg","mp4","avi","wmv","mpeg","mp3","mpga"};
	/**
	 * getContentURL sets its own 60000 ms socket and connection timeouts instead of reading these
	 * two values.
	 */
	public final static int server_timeout_connect 		= 5000; 
	public final static int server_timeout_response 	= 5000; 
	public final static int server_repeat_connect		= 2; 
	public final static int server_repeat_interval		= 10; 
    
	/**
	 * @this
	 * - Files
	 */
	public static final String playlist_file			= "playlist.json"; 
	public static final String playlist_info_file		= "info.json"; 
	public static final String songs_file				= "songs.json"; 
	
	/**
	 * @this
	 * - Debug
	 */
	protected static final boolean	show_log	= false; 
	
	/**
	 * @method
	 * - Retorna URL de login com usuario e senha (MD5)
	 * @return String
	 */
	public static String getServerPassportURL(String user, String pass){
		// The user goes into the URL as given, while the password is replaced by its MD5 hex;
		// loggin builds the same request through Uri.Builder, which percent-encodes both.
		return getServerURL("Login")+"&user="+user+"&pass="+Functions.MD5(pass);
	}
	

	/**
	 * @method
	 * - Retorna URL do pack
	 * @return String
	 */
	public static String getServerPackURL(){
		return getServerURL("Pack");
	}

	/**
	 * @method
	 * - Retorna URL padrao para a tarefa passada
	 * @return String
	 */
	public static String getServerTemplateURL(String t){
		return getServerURL(t);
	}
	

	/**
	 * @method
	 * - Retorna URL padrao pra ping
	 * @return
	 */
	public static String getUrlPing(){
		return getServerURL("ping");
	}


	/**
	 * @method
	 * - Retorna URL padrao pra ping com o parametro r
	 * @return
	 */
	public static String getUrlPing(String r){
        // appendQueryParameter percent-encodes r, whereas the shared fields from getServerURL are
        // joined without encoding.
        Uri.Builder builder = Uri.parse(getServerURL("ping")).buildUpon(); 
        builder.appendQueryParameter("r", r);
        return builder.build().toString();
	}


	/**
	 * @method
	 * - Retorna params pra ping de dados
	 * @param String r
	 * @return RequestParams
	 */
	public static RequestParams getPostPing(String r){
		RequestParams params = getServerPOST("ping");
		params.add("r", r);
	    return params;
	}


	/**
	 * @method
	 * - Retorna params pra down com a lista passada
	 * @param String r ; lista
	 * @return RequestParams
	 */
	public static RequestParams getPostDown(String r){
		// Carries the same shared fields as every POST, with task down and the list in r.
		RequestParams params = getServerPOST("down");
		params.add("r", r);
	    return params;
	}


	/**
	 * @method
	 * - Retorna params padrao pra ping
	 * @return RequestParams
	 */
	public static RequestParams getPostPing(){
		return getServerPOST("ping");
	}

	
	/**
	 * @method
	 * - Retorna params padrao pra Pack via POST
	 * @return RequestParams
	 */
	public static RequestParams getPostPingPack(){
		return getServerPOST("pack");
	}

	
	/**
	 * @method
	 * - Retorna params pra Pack via POST
	 * @param String r
	 * @return RequestParams
	 */
	public static RequestParams getPostPingPack(String r){
		RequestParams params = getServerPOST("pack");
		params.add("r", r);
	    return params;
	}

	
	/**
	 * @method
	 * - Retorna params pra Login via POST
	 * @param String user ; Usuario
	 * @param String pass ; Senha
	 * @return RequestParams
	 */
	public static RequestParams getPostLogin(String user, String pass){
		RequestParams params = getServerPOST("login");
		params.add("user", user);
		// Only the MD5 hex of the password is sent; Functions.MD5 gives an empty string for a null
		// or empty password.
		params.add("pass", Functions.MD5(pass));
	    return params;
	}


	/**
	 * @method
	 * - Faz o ping no servidor
	 */
	public static void Ping(){
		// The body returned by getContentURL is thrown away; a failed request is only logged
		// there.
		getContentURL(getServerURL("Ping"));
	}

	/**
	 * @method
	 * - Retorna URL do pack com o parametro extra e
	 * @return
	 */
	public static String getExtra(String e){
		// getServerPackURL already ends with e set to the stored screen value, so the result
		// carries two e parameters: the screen first, then this value.
		return getServerPackURL()+"&e="+e;
	}

	/**
	 * @method
	 * - Retorna params pra Log
	 * @return
	 */
	public static RequestParams Log(String msg){
		// Uses readable key names and sends no security key or timestamp, unlike getServerPOST; if
		// the config cannot be read, the message still goes out with cid 0, sid 0 and an empty
		// screen.
		int cid 				= 0;
		int sid 				= 0;
	    String tela 			= "";
	    try{
	        DB db = new DB();
	        JSONObject server_config = db.getConfigs();
	        if (server_config != null){
	          cid 				= server_config.getInt("cid");		
	          sid 				= server_config.getInt("sid");		
	          tela 				= server_config.getString("tela");		
	        }
	    }catch (Exception e) {
	        Log.out("getServerURL: " + e.getMessage());
	    }
	    
	    RequestParams p = new RequestParams();
	    p.put("cid", cid);
	    p.put("sid", sid);
	    p.put("screen", tela);
	    p.put("app_version", Configs.APP_VERSION);
	    p.put("msg", msg);

	    return p;
	}
	
	/**
	 * @method
	 * - Retorna params padrao pra contato com o servidor via POST
	 * @return RequestParams
	 */
	public static RequestParams getServerPOST(String t){
		int cid 				= 0;
		int sid 				= 0;
        String security_key 	= "";
	    String tela 			= "";
	    try{
	        DB db = new DB();
	        JSONObject server_config = db.getConfigs();
	        if (server_config != null){
	          // Fields are read in order, so when one key is missing or has the wrong type, the
	          // ones already read keep their values and the rest stay at their defaults; a config
	          // without tela still sends the real cid, sid and key.
	          cid 				= server_config.getInt("cid");		
	          sid 				= server_config.getInt("sid");		
	          security_key 		= server_config.getString("security_key");		
	          tela 				= server_config.getString("tela");		
	        }
	    }catch (Exception e) {
	        Log.out("getServerURL: " + e.getMessage());
	    }
	    
	    RequestParams p = new RequestParams();
	    // tm is the current time in milliseconds, so two parameter sets built for the same task
	    // still differ.
	    p.put("tm", System.currentTimeMillis());
	    p.put("u", cid);
	    p.put("c", sid);
	    p.put("s", security_key);
	    p.put("t", t);
	    p.put("v", Configs.APP_VERSION);
	    p.put("e", tela);

	    return p;
	}
	

	/**
	 * @method
	 * - Retorna URL padrao pra contato com o servidor
	 * @return String URL Padrão
	 */
	public static String getServerURL(String t){
		int cid 				= 0;
		int sid 				= 0;
        String security_key 	= "";
	    String tela 			= "";
	    try{
	        DB db = new DB();
	        JSONObject server_config = db.getConfigs();
	        if (server_config != null){
	          cid 				= server_config.getInt("cid");		
	          sid 				= server_config.getInt("sid");		
	          security_key 		= server_config.getString("security_key");		
	          tela 				= server_config.getString("tela");		
	        }
	    }catch (Exception e) {
	        Log.out("getServerURL: " + e.getMessage());
	    }
	    
	    String r = "?";
	    r += "tm=" + System.currentTimeMillis();
	    r += "&u=" + cid;
	    r += "&c=" + sid;
	    r += "&s=" + security_key;
	    r += "&t=" + t;
	    r += "&v=" + Configs.APP_VERSION;
	    r += "&e=" + tela;
	    // Values are appended without URL encoding, and the query goes after whatever
	    // HttpUtils.serviceUrl returns for server_url.
	    return HttpUtils.serviceUrl(Configs.server_url) + r;
	}
	
	/**
	 * @method
	 * - Retorna conteúdo do pack
	 * @return String
	 */
	public static String getContentPackURL(){
		return getContentURL(getServerPackURL());
	}
	
	
	/**
	 * @method
	 * - Captura informações do login no servidor
	 * @param user String Usuario
	 * @param pass String Senha
	 * @return JSONObject JSON Informações do login ou JSON vazio
	 */
	public static JSONObject loggin(String user, String pass) {
	    
	    Uri.Builder builder = Uri.parse(getServerURL("Login")).buildUpon(); 
        builder.appendQueryParameter("user", user);
        builder.appendQueryParameter("pass", Functions.MD5(pass));
        
		JSONObject jsonObj = new JSONObject();
		try {
			// A null body from getContentURL makes the JSONObject constructor throw
			// NullPointerException, and an empty or non-JSON body throws JSONException; both leave
			// the empty object, so a failed login reaches the caller as an object with no keys.
			jsonObj = new JSONObject(Configs.getContentURL(builder.build().toString()));
		} catch (JSONException | NullPointerException e) {
		}
		
	    return jsonObj;
	}

	
	/**
	 * @method
	 * - Carrega o conteúdo de uma URL
	 * @param url URL para carregar
	 * @return String Conteudo
	 */
	public static String getContentURL(String url){		
		try {
			//variaveis que serao utilizadas
		    HttpClient httpclient 		= new DefaultHttpClient();
		    HttpGet targetfile 			= new HttpGet(url);
		    // Both timeouts are 60000 ms, so this call can block the calling thread for about a
		    // minute at connect and again at read.
		    httpclient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
		    httpclient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
		    
		    //executando o metodo
			HttpResponse response 		= httpclient.execute(targetfile);
			HttpEntity entity 			= response.getEntity();
			
		    //pegando o codigo e a msg de retorno
			StringBuilder text 		= new StringBuilder();
			StatusLine status_line 	= response.getStatusLine();
			int statusCode 			= status_line.getStatusCode();

			//valida o retorno
			if (statusCode == 200) {
			    // Pegando a resposta
			    InputStream content = entity.getContent();
			    // The body is decoded as UTF-8 and readLine drops line breaks, so a multi-line
			    // reply comes back as one joined line.
			    BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
			    String line;
			    while ((line = reader.readLine()) != null) {
			        text.append(line);
			    }
			}
		    // Any status other than 200 yields an empty string, while an exception such as a
		    // timeout or a bad URL yields null; callers must handle both.
		    return text.toString();
	    } catch (Exception e) {
			Log.out("ERRO: loadURL: " + url + "\r\n"  + e.getMessage());
	    	
	    	return null;
	    }
	}

	/**
	 * @method
	 * - Envia a Resolução da Tela
	 */
	public static void sendResolucao(Activity act){
		int realWidth 	= 0;
		int realHeight 	= 0;
		DisplayMetrics metrics = act.getResources().getDisplayMetrics();
		float dpi = metrics.densityDpi;
		
        WindowManager windowManager = act.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics out = new DisplayMetrics();
        display.getMetrics(out);
        
    	try {
            Point realSize = new Point();
            // getRealSize is looked up by reflection; if it is absent or the call fails, width and
            // height stay 0 and the report still goes out as 0x0 with the density.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            realWidth = realSize.x;
            realHeight = realSize.y;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }	
        
        // densityDpi is held in a float, so a 1080 by 1920 screen at 420 dpi is sent as
        // e=1080x1920x420.0 on the Pack URL.
        getContentURL(getExtra(realWidth+"x"+realHeight+"x"+dpi));
	}

}
