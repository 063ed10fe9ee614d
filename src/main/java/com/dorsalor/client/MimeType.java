/*
 * Reads HTTP response headers to get the Content-Type media type, the Last-Modified value, and a
 * file extension drawn from its own suported list, which differs from Configs.suported. Each
 * method uses the first matching header, so a later duplicate is ignored. Each returns null when
 * that header is absent or its type maps to no supported extension.
 */
package com.dorsalor.client;

import android.annotation.SuppressLint;
import android.webkit.MimeTypeMap;

import cz.msebera.android.httpclient.Header;

/**
 * @this - Client Classe para controle e manipulação dos manifestos de MimeType.
 */
@SuppressLint("DefaultLocale")
public class MimeType {

	public static final String[] suported = {"png","gif","jpeg","jpg", "jpe","mp4","avi","wmv","mp3","json"};
	
	/**
	 * @method
	 * - Retorna o mime do cabeçalho Content-Type - Headers
	 * 
	 * @return String ou null
	 */
	public static String getMime(Header[] headers){
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase("Content-Type")){
				// Appending ; guarantees indexOf finds one, so text/html; charset=UTF-8 gives
				// text/html and a bare type is returned whole.
				String mime = header.getValue()+";";
				mime = mime.substring(0, mime.indexOf(";"));
				return mime;
			}
	    }
		return null;
	}
	
	/**
	 * @method
	 * - Retorna o valor do cabeçalho Last-Modified - Headers
	 *
	 * @return String ou null
	 */
	public static String getLastModified(Header[] headers){
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase("Last-Modified")){
				return header.getValue();
			}
		}
		return null;
	}

	/**
	 * @method
	 * - Retorna a extensão suportada pelo cabeçalho Content-Type - Headers
	 * 
	 * @return String ou null
	 */
	@SuppressLint("DefaultLocale")
	public static String getExtensao(Header[] headers){
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase("Content-Type")){
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String s = header.getValue()+";";
				s = s.substring(0, s.indexOf(";")); 
				// image/jpg and image/jpe are rewritten to image/jpeg so MimeTypeMap can map them.
				if (s.equalsIgnoreCase("image/jpg") || s.equalsIgnoreCase("image/jpe")){
					s = "image/jpeg";
				}
				// The map's answer is overridden just below for application/json and audio/mpeg,
				// which become json and mp3.
				String extensao = mime.getExtensionFromMimeType(s);
					
				//Extensões definidas diretamente pelo mime
				if (s.equalsIgnoreCase("application/json")){
					extensao = "json";
				}else if(s.equalsIgnoreCase("audio/mpeg")){
					extensao = "mp3";
				}
				
				// MimeTypeMap may return null for an unknown type; equalsIgnoreCase(null) is
				// false, so that case ends in null.
				for (String tmp : suported){
				  if (tmp.equalsIgnoreCase(extensao)){
					  return extensao.toLowerCase();
				  }
				}
				return null;
			}
	    }
		return null;
	}
	
	/**
	 * @method
	 * - Retorna o nome do arquivo com a extensão suportada pelo cabeçalho Content-Type - Headers
	 * 
	 * @return String ou null
	 */
	@SuppressLint("DefaultLocale")
	public static String getFileExtensao(String file, Header[] headers){
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase("Content-Type")){
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String s = header.getValue()+";";
				s = s.substring(0, s.indexOf(";")); 
				if (s.equalsIgnoreCase("image/jpg") || s.equalsIgnoreCase("image/jpe")){
					s = "image/jpeg";
				}
				String extensao = mime.getExtensionFromMimeType(s);
					
				//nome do arquivo sem extensão
				String name = file+".";
				// The name is cut at its first dot, with a dot appended so one is always found:
				// abc.tmp.bin with audio/mpeg becomes abc.mp3, and abc with application/json
				// becomes abc.json.
				file = name.substring(0, name.indexOf("."));
				
				//Extensões definidas diretamente pelo mime
				if (s.equalsIgnoreCase("application/json")){
					return file + ".json";
				}else if(s.equalsIgnoreCase("audio/mpeg")){
					return file + ".mp3";
				}else{
					for (String tmp : suported){
					  if (tmp.equalsIgnoreCase(extensao)){
						  return file+"."+extensao.toLowerCase();
					  }
					}
					return null;
				}
				
			}
	    }
		return null;
	}
	
	
}
