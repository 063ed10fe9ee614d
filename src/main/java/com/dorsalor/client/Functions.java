/*
 * Helpers that decide whether and under what file name a media URL is cached, plus small parsing
 * and URL-kind checks. getUrlCache sorts a URL as component, song or other through isComponentUrl
 * and Cache.isMP3. For the other case, MD5(url, true) turns it into an MD5 hex name plus version
 * and a normalized extension. MD5File first strips a trailing numeric ?timestamp with clearTime,
 * so refreshed copies of one URL map to the same name. The extension logic reads Configs.suported,
 * and isLoadingURL and isServerUrl compare against HttpUtils.serviceUrl of Configs.server_url.
 */
package com.dorsalor.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpUtils;

public abstract class Functions {

	/**
	 * @method
	 * - Verifica se um Object tem conteudo
	 * 
	 * @return boolean
	 */
	public static boolean hasContent(Object j){
		if (j == null){return false;}
		// Only a JSONArray or JSONObject with at least one entry counts; any other type, including
		// a non-empty String, gives false.
		if (j instanceof JSONArray && ((JSONArray) j).length() > 0){return true;}
		if (j instanceof JSONObject && ((JSONObject) j).length() > 0){return true;}
		return false;
	}
	

   /**
	* @method
	* - Get extensão de um arquivo atavez da URL
	*/
	public static String getExtensao(String urls) {
   	String r = "";
	   try {
		   if (urls.length() > 0){
	        // Works on the text after the last slash; for a string without a slash that is the
	        // whole string.
	        r = urls.substring(urls.lastIndexOf("/")+1);
	        
	        // Every non-letter becomes a space and a trailing space is added, so photo.JPG?123
	        // becomes photo jpg followed by spaces; each supported extension is then looked for as
	        // a whole word past index 0.
	        String txt = r.replaceAll("[^a-zA-Z]"," ").toLowerCase()+" ";
	        for (int i = 0; i < Configs.suported.length; i++){
	   	     if (txt.indexOf(" "+Configs.suported[i]+" ") > 0){
	   	    	 r = "."+Configs.suported[i];	
	   	     }
	        }
	        if (r.indexOf(".") == -1){
	     	   urls += "?.jpg";
	        }
		   }
       } catch (Exception e) {
      	 Log.out("getExtensao ERRO:"+e.getMessage());
       }
		
       return urls;  
	}

	
	/**
	 * @method
	 * - Converte a $string passada em um nome de arquivo MD5 e retona
	 * @param $string
	 * @param $extensao - false retorna a $string sem alteração
	 * @return String MD5
	 */
	public static String MD5(String string, boolean extensao) {
		// Passes an empty version, so no _version part is added to the name.
		return MD5(string, "", extensao);
	}
	
	
	/**
	 * @method
	 * - Converte a $string passada em um nome de arquivo MD5 e retona
	 * @param $string
	 * @param $version
	 * @param $extensao - false retorna a $string sem alteração
	 * @return String MD5
	 */
	public static String MD5(String string, String version, boolean extensao) {
		// With extensao false the string comes back unchanged; any exception is logged and turns
		// the result into an empty string.
		try {
			if (extensao) {
				// **** Se tiver versão, ela é incluida no nome do arquivo
				version				= (version != null && !version.equals("") && !version.isEmpty()) ? "_"+version : "";

				//se for template, apenas incluimos a extensão .json
				if (!isTemplateURL(string)){
					
					// For an http URL this is the file part after the last slash, query included,
					// which is where the extension search looks.
					String urls = string.substring(string.lastIndexOf("/")+1);

					String r = urls;
					String txt = r.replaceAll("[^a-zA-Z]"," ").toLowerCase()+" ";
			        
					// buscando a extensão no nome do arquivo
					for (int i = 0; i < Configs.suported.length; i++){
						if (txt.indexOf(" "+Configs.suported[i]+" ") > 0){
							r = "."+Configs.suported[i];
						}
					}
					
					// extensão limitada a 3 caracteres
					if (r.indexOf(".") != -1) {
						// Without a word match r is still the whole last segment, so the text
						// after its first dot is used instead; either way it is cut to three
						// letters, so data.json gives jso, and matches of jpeg or mpeg give jpe or
						// mpe.
						urls = r.substring(r.indexOf(".") + 1).toLowerCase();
						if (urls.length() > 3){
							urls = urls.substring(0, 3);
						}
					}
					
					if (urls.equals("jpg")
						|| urls.equals("png")
						|| urls.equals("gif")
						|| urls.equals("mp4")
						|| urls.equals("avi")
						|| urls.equals("mov")
						|| urls.equals("wmv")
						|| urls.equals("mpg")
						|| urls.equals("mp3")
						|| urls.equals("wma")
						) {
						// The name is MD5File of the URL, then the version, then the extension: an
						// mp4 URL with version 3 becomes <hex>_3.mp4.
						string = MD5File(string)+ version + "." + urls ;
						
					} else if (urls.equals("jpe")) {
						// jpe comes from jpeg and is stored as .jpg; mpe below comes from mpeg,
						// while mpga is already cut to mpg by the three-letter limit.
						string = MD5File(string) + version + ".jpg";
						
					} else if (urls.equals("mpe")) {
						string = MD5File(string) + version + ".mpg";
						
					} else if (urls.equals("jso")) {
						string = MD5File(string) + version + ".json";
						
					} else {
						// Anything unrecognized, including a last segment without a dot, is stored
						// with .jpg.
						string = MD5File(string) + version + ".jpg";
					}
				}else{
					// A template keeps its own name and only gains the version and .json, so
					// tpl_home with version 3 becomes tpl_home_3.json.
					string = string +version+".json";
				}
			}
			return string;

		} catch (Exception e) {
			Log.out("MD5 ERRO:"+e.getMessage());
			return "";
		}
	}
	
	/**
	 * @method
	 * - Converte a $string passada em uma string MD5 e retona
	 */
	public static String MD5(String string) {
		final String MD5 	 = "MD5";
		String result 		= "";
		if (string == null || string.isEmpty()){return result;}
		
		try {
			MessageDigest md = MessageDigest.getInstance(MD5);
			byte[] array = md.digest(string.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits and substring(1, 3) keeps the last two, so
				// byte 0x0A becomes 10a and then 0a; the result is 32 lowercase hex characters, or
				// empty if the digest fails.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(
						1, 3));
			}
			result = sb.toString();
		} catch (Exception e) {
		}
		return result;
	}


	/**
	 * @method
	 * - Converte a $string passada, sem o ultimo parametro ?, em uma string MD5 e retona
	 * @param $string
	 * @return String MD5
	 */
	private static String MD5File(String string) {
		final String MD5 	 = "MD5";
		String result 		= "";
		if (string == null || string.isEmpty()){return result;}
		
		//tirar o ultimo parametro ? antes de gerar o nome do arquivo
		string 					= clearTime(string);
		
		try {
			MessageDigest md = MessageDigest.getInstance(MD5);
			byte[] array = md.digest(string.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(
						1, 3));
			}
			result = sb.toString();
		} catch (Exception e) {
		}
		return result;
	}

	
	/**
	 * @method
	 * - Converte o timestamp em datetime
	 * @param $unix timestamp em milisegundos
	 * @return String yyyy-MM-dd HH:mm:ss
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timestampToDatetime(Long unix){
		Calendar myCalendar = Calendar.getInstance();
		// Unboxes the Long, so null throws NullPointerException; the text is in the device's
		// default time zone.
		myCalendar.setTimeInMillis(unix);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(myCalendar.getTime());
	}

	
	/**
	 * @method
	 * - Remove o ultimo parametro depois da ?, se for numerico
	 * @param $url
	 * @return String url
	 */
	public static String clearTime(String url){
		int pos = url.lastIndexOf("?");
		
		//apenas para templates e URLs
		if (url.indexOf("tpl_") != -1 || Functions.isURL(url)){
			
			if (pos > -1) {
				try {
					// Only a positive whole number after the last ? is removed: a.jpg?1700 loses
					// it, while a.jpg?v=2, a.jpg?0 and a.jpg?-5 stay, because parsing fails or the
					// value is not above 0.
					long microtime 	= Long.valueOf(url.substring(pos+1));
					if (microtime > 0){
						url 		= url.substring(0, pos);
					}
				} catch (Exception e) {}
			}
		}

		return url;
	}

	
	/**
	 * @method
	 * - Pega o ultimo parametro depois da ?, se não, retorna 0
	 * @param $url
	 * @return String
	 */
	public static String getTime(String url){
		int pos = url.lastIndexOf("?");
		if (pos != -1) {
			try {
				// Follows the clearTime rule on any string; a missing, non-numeric or non-positive
				// suffix gives "0".
				long microtime 	= Long.valueOf(url.substring(pos+1));
				if (microtime > 0){
					return String.valueOf(microtime);
				}
			} catch (Exception e) {}
		}

		return "0";
	}

	
	/**
	 * @method
	 * - Converte caracteres invalidos - \/
	 * @param url String 
	 * @return String url formatada
	 */
	public static String toURL(String url){
		return url.replace("\\/","/");
	}
	

	
	/**
	 * @method
	 * - Verifica se a URL do arquivo é valido, http://....
	 * @param url String 
	 * @return boolean
	 */
	public static boolean isURL(String url){
		// The prefix test runs on the unescaped form, so an escaped http:\/\/ address also counts
		// as a URL.
		return (toURL(url).indexOf("http://") == 0 || toURL(url).indexOf("https://") == 0);
	}
	
	
	/**
	 * @method
	 * - Verifica se a URL se refere a um template, tpl_...
	 * @param url String 
	 * @return boolean
	 */
	public static boolean isTemplateURL(String url){
		// True only when tpl_ sits at position 0.
		return (
			url.indexOf("tpl_") == 0 && !isURL(url)
		);
	}
	


	/**
	 * @method
	 * - Pega o endereço local da URL caso exista
   	 */
	public static String getUrlCache(String url){
		return getUrlCache(url, true);
	}

	private static String getUrlCache(String url, boolean second){
		
		// A protocol-relative //host/path gets http: in front, so the server and component checks
		// can match it.
		if (url.indexOf("//") == 0){
			url = "http:"+url;
		}
		
		//**** Se for um componente ou template
		if (isComponentUrl(url)){
			// Components and songs are looked up by Cache.findFileOfUrl in their own folders; an
			// empty name means not cached, and these branches then fall through to null without
			// checking Cache.path.
			String name = Cache.findFileOfUrl(url, Cache.path_components);
			if (!name.equals("")){
				return name;
			}
		//**** Se for uma musica
		}else if (Cache.isMP3(url)){
			String name = Cache.findFileOfUrl(url, Cache.path_songs);
			if (!name.equals("")){
				return name;
			}
		//**** Caso contrario verifica se a imagem foi salva anteriormente	
		}else{
			// Other media are looked for under Cache.path with the name MD5(url, true) produces,
			// so a stored file is found only if it was named by that rule; null means no copy.
			String NameURL = Functions.MD5(url, true);
		    if (new File(Cache.path+NameURL).exists()){
		    	return Cache.path+NameURL;
		    }
		}
		
    	return null;
	}
	

	/**
	 * @method
	 * - Pega a Resolução do sistema
	 * @return String Resolução "LarguraxAlturaxDPIxXDPIxYDPI"
	 */
	@SuppressLint("NewApi")
	public static String getResolucao(Activity act){
		float xdpi 				= act.getResources().getDisplayMetrics().xdpi;
		float ydpi 				= act.getResources().getDisplayMetrics().ydpi;
		float screenDpi 		= act.getResources().getDisplayMetrics().densityDpi;

		Point size = new Point();
        WindowManager windowManager = act.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics out = new DisplayMetrics();
        display.getMetrics(out);
        // The metrics' size, until the real size, where the platform has it, is read below.
        size.set(out.widthPixels, out.heightPixels);
        int realWidth = size.x;
        int realHeight = size.y;
        
        
        try {
            Point realSize = new Point();
            // getRealSize is called by reflection; if that fails, the width and height from
            // getMetrics are kept.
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
		
		// Gives width, height, density, xdpi and ydpi joined by x, the last three as floats, for
		// example 1080x1920x420.0x403.4x403.0.
		return realWidth+"x"+realHeight+"x"+screenDpi+"x"+xdpi+"x"+ydpi;
	}
    
    
	/**
	 * @method
	 * - Verifica se é loading
	 * @return boolean
	 */
	public static boolean isLoadingURL(String url){
		// A missing config gives an empty cid, which then only matches paths containing
		// data//loading.
		JSONObject config = new DB().getConfigs();
		return isLoadingURL(url, config == null ? "" : config.optString("cid"));
	}

	public static boolean isLoadingURL(String url, String cid){
		url = toURL(url);
		
		// The URL must contain the server's data/<cid>/loading. path, and its last segment must
		// contain loading.jpg, loading.png or loading.gif in any case; with cid 12,
		// .../data/12/loading.PNG?5 gives true.
		if (url.indexOf(HttpUtils.serviceUrl(Configs.server_url)+"data/"+cid+"/loading.") > -1){
			String loading = url;
			
			loading = loading.substring(loading.lastIndexOf("/")+1).toLowerCase();
			if (	
					loading.indexOf("loading.jpg") > -1 ||
					loading.indexOf("loading.png") > -1 ||
					loading.indexOf("loading.gif") > -1 
					){
				return true;
			}
		}
		
		return false;
	}
 	

     
	/**
	 * @method
	 * - Verifica se o arquivo é referente ao servidor
	 * @param url String 
	 * @return boolean
	 */
	public static boolean isServerUrl(String url){
		// Matches the service address anywhere in the string, not only at its start.
		return (url.indexOf(HttpUtils.serviceUrl(Configs.server_url)) != -1);
	}
 	

	/**
	 * @method
	 * - Verifica se o arquivo é referente ao cache de componentes
	 * @param url String 
	 * @return boolean
	 */
	public static boolean isComponentCache(String url){
		return (url.indexOf(Cache.path_components) != -1);
	}
 	

	/**
	 * @method
	 * - Verifica se o arquivo é referente ao cache de musicas
	 * @param url String 
	 * @return boolean
	 */
	public static boolean isSongCache(String url){
		return (url.indexOf(Cache.path_songs) != -1);
	}

	
	/**
	 * @method
	 * - Verifica se a URL é de um componente ou template
	 * @param url String 
	 * @return boolean
	 */
	public static boolean isComponentUrl(String url){
		// A server URL under /modules/ counts unless Cache.isVideo reports a video or it sits
		// under /modules/monitoor/ or /modules/default/; any template name counts too.
		return (
				(isServerUrl(url) && url.indexOf("/modules/") != -1 && !Cache.isVideo(url) && url.indexOf("/modules/monitoor/") == -1 && url.indexOf("/modules/default/") == -1)
				|| (isTemplateURL(url))
			);
	}


}
