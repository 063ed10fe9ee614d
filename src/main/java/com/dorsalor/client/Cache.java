/*
 * Keeps an on-device cache in a public external-storage folder: JSON text files at its root,
 * downloaded components in modules/ and songs in songs/, plus a local database reached through the
 * current Application. Files fetched from URLs are found by hashing the URL with Functions.MD5,
 * splitting the last path segment of that result into name and extension, and then matching either
 * name.ext or name_<digits>.ext. getDateFile and getDateLoading later read those digits back as a
 * number. Writers delete and recreate a file, readers return null or an empty string instead of
 * throwing, and most failures are only logged. Helpers sort URLs by extension and decode images at
 * a bounded size, deleting any file that fails to decode.
 */
package com.dorsalor.client;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Cache {

	/**
	 * Computed once when the class loads. The derived folders below, and every method that appends
	 * a file name straight onto it, rely on the trailing slash.
	 */
	public static String path = Environment.getExternalStoragePublicDirectory("Monitoor").toString()+"/";
	public static String path_components = path+"modules/";
	public static String path_songs = path+"songs/";

	/**
	 * Clears the local database. The app context comes from ActivityThread.currentApplication by
	 * reflection, and any error is logged.
	 */
	public static void unistall(){
		Log.out("Limpando banco de dados");

		Application application = new Application();
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			application = (Application) activityThreadClass.getMethod("currentApplication").invoke(null, (Object[]) null);

			DB db = new DB(application);
			db.clear();
			db.close();
		} catch (Exception e) {
			Log.out("ERROR DB: "+e.getMessage());
		}
	}


	/**
	 * Prepares the folder tree and reports whether the database already holds configs. It returns
	 * true only when DB.getConfigs gives a non-null object. Folder creation failures are logged
	 * but do not change the result, and any exception while reaching the database gives false.
	 */
	public static boolean install(){
		// Excluir pasta de relatórios
		File file = new File(path+"reports/");
		// Its files go first, as File.delete removes only an empty folder.
		File[] reports = file.listFiles();
		if (reports != null) for (File report : reports) report.delete();
		// Runs after the loop has emptied the folder. When reports/ does not exist, listFiles
		// gives null and this delete simply fails.
		file.delete();

		// Criar pasta modules/ para conter os dados
		File dir = new File(path_components);
		if(!dir.exists()){
			if(dir.mkdirs()){
				Log.out("Diretório criado: \""+dir.getName()+"\"");
			} else {
				Log.out("Não foi possível criar o diretório: \""+dir.getAbsolutePath()+"\"");
			}

		}

		// Criar pasta songs/ para conter os dados
		File songs = new File(path_songs);
		if(!songs.exists()){
			if(songs.mkdirs()){
				Log.out("Diretório criado: \""+songs.getName()+"\"");
			} else {
				Log.out("Não foi possível criar o diretório: \""+songs.getName()+"\"");
			}

		}

		// The placeholder Application is replaced by the one the reflective currentApplication
		// call returns. If that call throws, the catch below logs the error and the method returns
		// false.
		Application application = new Application();
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			application = (Application) activityThreadClass.getMethod("currentApplication").invoke(null, (Object[]) null);

			DB db = new DB(application);
			JSONObject device = db.getConfigs();

			if(device != null){

				return true;
			}
		} catch (Exception e) {
			Log.out("ERROR DB: "+e.getMessage());
		}


		return false;
	}

	public static boolean createFilePlaylist(String content){
		return createFile("playlist.json", content);
	}

	public static boolean createFileInfoPlaylist(String content){
		return createFile("info.json", "modules", content);
	}

	public static boolean createFileSongs(String content){
		return createFile("songs.json", content);
	}

	public static boolean createFile(String nome, String conteudo){
		return createFile(nome, "", conteudo);
	}

	/**
	 * Builds the folder as path + pasta + "/", so ("info.json", "modules") writes
	 * path/modules/info.json, and an empty pasta writes at the root. Any old file is deleted
	 * first, and the content is written in the platform default charset. It returns true only if
	 * the file exists after the stream closes. A missing folder makes FileOutputStream throw,
	 * which is logged and gives false.
	 */
	public static boolean createFile(String nome, String pasta, String conteudo){

		File arquivo = new File(path+pasta+((pasta.length() > 0) ? "/" : ""), nome);
		try {
			if(arquivo.exists()){
				arquivo.delete();
			}

			FileOutputStream fos = new FileOutputStream(arquivo);

			try {
				fos.write(conteudo.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
			if(arquivo.exists()){

				return true;
			}
		} catch (Exception e) {
			Log.out("ERRO createFile("+arquivo.toString()+"): "+e.getMessage());
		}

		return false;
	}

	/**
	 * Prefixes "tpl_" the same way hasTemplate does, then reads the relative "modules/..." path
	 * that getTemplateFile returns, resolved against the root by readFile(String).
	 */
	public static String readFileModule(String para) {
		return readFile(getTemplateFile("tpl_"+para));
	}

	public static String readFilePlaylist(){
		return readFile("playlist.json");
	}

	public static String readFileInfoPlaylist(){
		return readFile("modules", "info.json");
	}

	public static String readFileSongs(){
		return readFile("songs.json");
	}

	public static String readFile(String nome) {
		return readFile("", nome);
	}

	/**
	 * Returns null when the file is missing or cannot be read whole. Lines are joined with no
	 * separator, so line breaks are lost.
	 */
	public static String readFile(String pasta, String nome) {
		// A non-empty folder becomes "/modules", so the path holds a double slash. java.io.File
		// normalises that to a single separator.
		pasta = (!pasta.equals("") ? "/"+pasta : pasta);
		File arquivo = new File(path+pasta, nome);
		String conteudo = "";
		try {
			if(arquivo.exists()){
				FileReader	   fr = new FileReader (arquivo);
				BufferedReader br = new BufferedReader(fr);

				try {
					// Reading stops as soon as ready() reports that no buffered input is waiting.
					while(br.ready()){
						conteudo += br.readLine();
					}
				} finally {
					br.close();
					fr.close();
				}
			} else {
				conteudo = null;
			}
		} catch (Exception e) {
			Log.out("readFile("+arquivo.toString()+"): "+e.getMessage());
			conteudo = null;
		}

		return conteudo;
	}

	/**
	 * mkdirs returns false when the folder already exists, so nothing is logged in that case.
	 */
	public static void CreateDirs(){

		File app_dir = new File(path_components);

		if(app_dir.mkdirs()){
			Log.out("Diretório criado: \""+app_dir.getName()+"\"");
		}
	}


	/**
	 * Accepts "reset" (treated as "all"), "all", "playlist" or "modules". Any other value only
	 * writes the start and end log lines. A null argument throws at equals, and that exception is
	 * logged by the catch.
	 */
	public static void clear(String para){
		Log.out("INICIANDO LIMPEZA DE CACHE-------------------------");
		try {
			boolean reset = para.equals("reset");
			if(reset) para = "all";

			if(para.equals("all") || para.equals("playlist")){
				// Excluir arquivos de configuração da playlist
				File file_config = new File(path+"playlist.json");
				if(file_config.exists()){
					if(file_config.delete()){
						Log.out("Arquivo:\"playlist.json\" excluido!");
					} else {
						Log.out("Arquivo:\"playlist.json\" impossível excluir!");
					}
				}

				file_config = new File(path+"songs.json");
				if(file_config.exists()){
					if(file_config.delete()){
						Log.out("Arquivo:\"songs.json\" excluido!");
					} else {
						Log.out("Arquivo:\"songs.json\" impossível excluir!");
					}
				}

				// Excluir arquivos da playlist anterior
				File dir = new File(path);

				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {

					if(files[i].isFile()){
						if(files[i].delete()){
							Log.out("Arquivo(Playlist):\""+files[i]+"\" excluido!");
						} else {
							Log.out("Arquivo(Playlist):\""+files[i]+"\" impossível excluir!");
						}
					}
				}

				// Excluir arquivos de músicas da playlist anterior
				dir = new File(path_songs);

				// listFiles returns null when songs/ is absent; there is nothing to delete then.
				files = dir.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {

					if(files[i].isFile()){
						if(files[i].delete()){
							Log.out("Arquivo(Playlist):\""+files[i]+"\" excluido!");
						} else {
							Log.out("Arquivo(Playlist):\""+files[i]+"\" impossível excluir!");
						}
					}
				}
			}

			if(para.equals("all") || para.equals("modules")){
				// Unlike the playlist branches, this one has no isFile check. Subfolders are
				// passed to delete too, and File.delete removes a folder only when it is empty.
				File dir = new File(path_components);

				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if(files[i].delete()){
						Log.out("Arquivo(Modules):\""+files[i]+"\" excluido!");
					} else {
						Log.out("Arquivo(Modules):\""+files[i]+"\" impossível excluir!");
					}
				}
			}

		} catch (Exception e) {
			Log.out("ERRO: Não foi possivel limpar o cache. "+e.getMessage());
		}
		Log.out("-------------------------LIMPEZA DE CACHE FINALIZADA");
	}

	public static String getUrlImageLoading(){
		return getComponentsUrl("loading", "jpg|png|gif");
	}

	public static String getUrlImage(String name){
		return getComponentsUrl(name, "jpg|png|gif");
	}

	public static String getUrlTemplate(String name){
		return getComponentsUrl(name, "json");
	}

	public static String getComponentsUrl(String name) {
		Log.out("Novo: "+name+", "+getExtensao(name));
		// For "logo.png" the base name becomes "logo", since everything from the first dot is
		// dropped, and the extension becomes "png" from getExtensao.
		return getComponentsUrl(name.replaceFirst("\\..*$", ""), getExtensao(name));
	}

	/**
	 * Builds a regex from the base name and an extension list, and returns the full path of the
	 * first matching file in modules/ or "" if none matches. For ("loading", "jpg|png|gif") the
	 * pattern is loading_\d+\.(jpg|png|gif). The group is needed because without it the
	 * alternation would split the whole pattern. A single extension such as "json" is left without
	 * a group. find() is unanchored, and listFiles order is unspecified, so with several versions
	 * any one of them may be returned.
	 */
	public static String getComponentsUrl(String name, String extensions) {
		try {
			File directory = new File(path_components);

			File[] fList = directory.listFiles();

			if(fList != null){
				Pattern pattern = Pattern.compile(name+"_\\d+\\."+((extensions.indexOf("|") > 0) ? "("+extensions+")" : extensions));

				for (File file : fList) {
					if (file.isFile() && pattern.matcher(file.getName()).find()) {
						return path_components+file.getName();
					}
				}
			}
		} catch (Exception e) {
			Log.out("ERROR Cache.getComponentsUrl: "+e.getMessage());
			e.printStackTrace();
		}

		return "";
	}


	public static boolean hasTemplate(String url) {
		try {
			if(url == null || url.equals("") || url.isEmpty()) return false;

			// The "tpl_" prefix is added before hashing, so callers pass the bare template URL.
			String file = Functions.MD5("tpl_"+url, true);

			int pos = file.lastIndexOf("/");
			if(pos > 0){
				file = file.substring(pos + 1);
			}

			pos = file.indexOf(".");

			if(pos > 0){
				String name = file.substring(0, pos);
				String ext  = file.substring(pos + 1);

				// Only JSON templates count; any other extension returns false without listing the
				// folder.
				if(!ext.equals("json")) return false;

				File directory = new File(path_components);

				File[] fList = directory.listFiles();

				if(fList != null){
					Pattern has = Pattern.compile(name+"_\\d+\\."+ext);
					for (File file2 : fList) {
						// Accepts both the plain name.ext and any name_<digits>.ext version of the
						// same hashed name.
						if (file2.isFile() && (file2.getName().equals(name+"."+ext) || has.matcher(file2.getName()).find())) {

							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.out("ERROR Cache.hasModule: "+e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Unlike hasTemplate, it adds no "tpl_" prefix; the given string is hashed as is. Every
	 * matching version in modules/ is deleted, not just the first, and only when the extension is
	 * json.
	 */
	public static void deleteTemplateFile(String tpl){
		try {
			String file = Functions.MD5(tpl, true);

			int pos = file.lastIndexOf("/");
			if(pos > 0){
				file = file.substring(pos + 1);
			}

			pos = file.indexOf(".");

			if(pos > 0){
				String name = file.substring(0, pos);
				String ext  = file.substring(pos + 1);

				if(ext.equals("json")) {
					File directory = new File(path_components);

					File[] fList = directory.listFiles();

					if(fList != null){
						Pattern has = Pattern.compile(name+"_\\d+\\."+ext);

						for (File f : fList) {
							if (f.isFile()){
								String filename = f.getName();
								if (filename.equals(name+"."+ext) || has.matcher(filename).find()) {
									if (f.delete()) {
										Log.out("Arquivo "+filename+" excluído com sucesso!");
									} else {
										Log.out("Arquivo "+filename+" erro ao tentar excluí-lo!");
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.out("ERROR Cache.deleteTemplateFile: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Works like deleteTemplateFile, but with no json check, so any extension taken from the
	 * hashed name is matched and deleted in modules/.
	 */
	public static void deleteImageFile(String img) {
		try {
			String file = Functions.MD5(img, true);

			int pos = file.lastIndexOf("/");
			if(pos > 0){
				file = file.substring(pos + 1);
			}

			pos = file.indexOf(".");
			if(pos > 0){
				String name = file.substring(0, pos);
				String ext  = file.substring(pos + 1);

				File directory = new File(path_components);

				File[] fList = directory.listFiles();

				if(fList != null){
					Pattern has = Pattern.compile(name+"_\\d+\\."+ext);

					for (File f : fList) {
						if (f.isFile()){
							String filename = f.getName();
							if (filename.equals(name+"."+ext) || has.matcher(filename).find()) {
								if (f.delete()) {
									Log.out("Arquivo "+filename+" excluído com sucesso!");
								} else {
									Log.out("Arquivo "+filename+" erro ao tentar excluí-lo!");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.out("ERROR Cache.deleteImageFile: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every plain file in songs/. A missing folder gives a null listing and nothing
	 * happens.
	 */
	public static void clearSongs(){
		try {
			File directory = new File(path_songs);
			File[] fList = directory.listFiles();

			if(fList != null){
				for (File f : fList) {
					if (f.isFile()){
						String filename = f.getName();
						if (f.delete()) {
							Log.out("Arquivo "+filename+" excluído com sucesso!");
						} else {
							Log.out("Arquivo "+filename+" erro ao tentar excluí-lo!");
						}
					}
				}
			}


		} catch (Exception e) {
			Log.out("ERROR Cache.clearSongs: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same matching as deleteImageFile, but it looks in songs/ instead of modules/.
	 */
	public static void deleteSongFile(String song) {
		try {
			String file = Functions.MD5(song, true);

			int pos = file.lastIndexOf("/");
			if(pos > 0){
				file = file.substring(pos + 1);
			}

			pos = file.indexOf(".");
			if(pos > 0){
				String name = file.substring(0, pos);
				String ext  = file.substring(pos + 1);

				File directory = new File(path_songs);

				File[] fList = directory.listFiles();

				if(fList != null){
					Pattern has = Pattern.compile(name+"_\\d+\\."+ext);

					for (File f : fList) {
						if (f.isFile()){
							String filename = f.getName();
							if (filename.equals(name+"."+ext) || has.matcher(filename).find()) {
								if (f.delete()) {
									Log.out("Arquivo "+filename+" excluído com sucesso!");
								} else {
									Log.out("Arquivo "+filename+" erro ao tentar excluí-lo!");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.out("ERROR Cache.deleteSongFile: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a path relative to the root, such as "modules/<name>_<digits>.json", for the first
	 * matching JSON file. It returns "" for null or empty input, a non-json extension, no match or
	 * any exception.
	 */
	public static String getTemplateFile(String tpl) {
		if(tpl != null){
			try {
				if(tpl.equals("") || tpl.isEmpty()) return "";

				String file = Functions.MD5(tpl, true);

				int pos = file.lastIndexOf("/");
				if(pos > 0){
					file = file.substring(pos + 1);
				}
				pos = file.indexOf(".");

				if(pos > 0){
					String name = file.substring(0, pos);
					String ext  = file.substring(pos + 1);

					if(!ext.equals("json")) return "";

					File directory = new File(path_components);
					File[] fList = directory.listFiles();

					if(fList != null){
						Pattern has = Pattern.compile(name+"_\\d+\\."+ext);

						for (File file2 : fList) {

							if (file2.isFile() && (file2.getName().equals(name+"."+ext) || has.matcher(file2.getName()).find())) {

								return "modules/"+file2.getName();
							}
						}
					}
				}
			} catch (Exception e) {
				Log.out("ERROR Cache.hasModule: "+e.getMessage());
				e.printStackTrace();
			}

			return "";
		}

		return "";
	}


	public static String findFileOfUrl(String file_url) {
		return findFileOfUrl(file_url, Cache.path_components);
	}


	/**
	 * The returned value is path followed directly by the file name, so the folder argument must
	 * end with "/". Both path_components and path_songs do.
	 */
	public static String findFileOfUrl(String file_url, String path) {
		if(file_url != null){
			try {
				if(file_url.equals("") || file_url.isEmpty()) return "";

				String file = Functions.MD5(file_url, true);

				int pos = file.lastIndexOf("/");
				if(pos > 0){
					file = file.substring(pos + 1);
				}
				pos = file.indexOf(".");

				if(pos > 0){
					String name = file.substring(0, pos);
					String ext  = file.substring(pos + 1);

					File directory = new File(path);
					File[] fList = directory.listFiles();

					if(fList != null){
						Pattern has = Pattern.compile(name+"_\\d+\\."+ext);

						for (File file2 : fList) {

							if (file2.isFile() && (file2.getName().equals(name+"."+ext) || has.matcher(file2.getName()).find())) {

								return path+file2.getName();
							}
						}
					}
				}
			} catch (Exception e) {
				Log.out("ERROR Cache.getComponentsUrl: "+e.getMessage());
				e.printStackTrace();
			}

			return "";
		}

		return "";
	}

	/**
	 * Reads the digits after the last "_" and before the next dot. For "img_123.png" the last part
	 * is "123.png", so the value is 123. The number is returned only when it is greater than the
	 * fixed threshold below, otherwise null. A part with no dot makes substring(0, -1) throw, and
	 * a null or non-numeric name also ends in the catch and gives null.
	 */
	public static Long getDateFile(String filename) {
		try {
			if(!filename.equals("")){
				String[] parts = filename.split("_");
				if(parts.length > 0){
					String last = parts[parts.length - 1];
					Long date = Long.valueOf(last.substring(0, last.indexOf(".")));
					if(date > Long.valueOf("1451602800000")){
						return date;
					}
				}
			}
		} catch (Exception e) {
			Log.out("ERROR Cache.getDateFile: "+e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	public static Long getDateLoading() {
		try {
			String img = getUrlImageLoading();
			if(!img.equals("")){
				// Splits the file name at its first "_", so a "_" in the folder path does no harm.
				// With no "_", index 1 throws and null is returned.
				img = img.substring(img.lastIndexOf("/") + 1).split("_", 2)[1];
				Long date = Long.valueOf(img.substring(0, img.indexOf(".")));
				if(date > Long.valueOf("1451602800000")){
					return date;
				}
			}
		} catch (Exception e) {
			Log.out("ERROR Cache.getDateLoading: "+e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Looks for the value only as a JSON string member written in the form key":"value", with no
	 * space after the colon. Slashes are escaped first, so "a/b" is searched as ":"a\/b". An empty
	 * value returns false without searching.
	 */
	public static boolean hasInJson(Object json, String value) {
		// Procura o valor no JSON serializado, com as barras escapadas
		return value.isEmpty() ? false : json.toString().contains("\":\""+value.replace("/", "\\/")+"\"");
	}

	/**
	 * Requires a slash after index 0, so a bare file name returns false. For ".../a.mp3?v=2" the
	 * last segment is "a.mp3?v=2", the query is cut because the segment contains a digit, and the
	 * text from the first dot is cut to 4 characters, ".mp3". That cut means ".mp3x" also counts.
	 * Both ".mp3" and ".wma" return true.
	 */
	public static boolean isMP3(String down) {
		boolean is_mp3 = false;
		if(down != null && !down.isEmpty() && !down.equals("")){
			try {
				int pos_bar = down.lastIndexOf("/");
				if(pos_bar > 0){
					down = down.substring(pos_bar + 1);

					// Remove os parâmetros da url
					Pattern pattern = Pattern.compile("(.*)?(\\d+)");
					if(pattern.matcher(down).find()){
						int last_params = down.indexOf("?");
						if(last_params > 0){
							down = down.substring(0, last_params);
						}
					}

					int pos_ext = down.indexOf(".");
					if(pos_ext > 0){
						down = down.substring(pos_ext);
						down = down.substring(0, down.length() < 4 ? down.length() : 4);
						if(down.equalsIgnoreCase(".mp3") || down.equalsIgnoreCase(".wma")){
							is_mp3 = true;
						}
					}
				}
			} catch (Exception e) {
				Log.out("ERROR isMP3("+down+"): "+e.getMessage());
			}
		}

		return is_mp3;
	}

	public static boolean isImage(String file, String type) {
		try {
			String s = file.substring(file.lastIndexOf("/") + 1);

			// Remove os parâmetros da url
			Pattern pattern = Pattern.compile("(.*)?(\\d+)");
			if(pattern.matcher(s).find()){
				int last_params = s.indexOf("?");
				if(last_params > 0){
					s = s.substring(0, last_params);
				}
			}

			// The text from the first dot gets a space appended, is cut to 5 characters and is
			// trimmed. For "a.png" that is ".png " then ".png"; for "a.jpeg" it is ".jpeg". A name
			// with no dot makes substring(-1) throw, which gives false.
			String s1 = s.substring(s.indexOf("."))+" ";
			String s2 = s1.substring(0, s1.length() < 5 ? s1.length() : 5).trim();

			// With a type given, only "." + type is accepted. That is why isJPG calls this twice,
			// for jpg and jpeg.
			if(type == null
					? s2.equalsIgnoreCase(".png") || s2.equalsIgnoreCase(".gif") || s2.equalsIgnoreCase(".jpg") || s2.equalsIgnoreCase(".jpeg")
					: s2.equalsIgnoreCase("."+type)){
				return true;
			}
		} catch (Exception e) {
			Log.out("ERROR isImage(): "+e.getMessage());
		}

		return false;
	}

	public static boolean isVideo(String file) {
		return isVideo(file, null);
	}

	/**
	 * Same extension test as isImage, but it also requires a slash after index 0 and a dot after
	 * index 0 in the last segment; otherwise it returns false.
	 */
	public static boolean isVideo(String file, String type) {
		try {
			int last_bar = file.lastIndexOf("/");
			if(last_bar > 0){
				String s = file.substring(last_bar + 1);

				// Remove os parâmetros da url
				Pattern pattern = Pattern.compile("(.*)?(\\d+)");
				if(pattern.matcher(s).find()){
					int last_params = s.indexOf("?");
					if(last_params > 0){
						s = s.substring(0, last_params);
					}
				}

				int exists_ponto = s.indexOf(".");
				if(exists_ponto > 0){
					String s1 = s.substring(exists_ponto)+" ";
					String s2 = s1.substring(0, s1.length() < 5 ? s1.length() : 5).trim();

					if(type == null
							? s2.equalsIgnoreCase(".mp4") || s2.equalsIgnoreCase(".mpg") || s2.equalsIgnoreCase(".mpeg")
							|| s2.equalsIgnoreCase(".wmv") || s2.equalsIgnoreCase(".avi")
							: s2.equalsIgnoreCase("."+type)){
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.out("ERROR isVideo(): "+e.getMessage());
		}

		return false;
	}

	/**
	 * Maps .jpg, .jpe and .jpeg to "jpg", and .png and .gif to themselves. Any other extension, or
	 * a name with no dot, gives null.
	 */
	public static String getImageExtensao(String file) {
		String extensao = null;
		try {
			String s = file.substring(file.lastIndexOf("/") + 1);
			String s1 = s.substring(s.indexOf("."))+" ";
			String s2 = s1.substring(0, s1.length() < 5 ? s1.length() : 5).trim();

			if(s2.equalsIgnoreCase(".jpg") || s2.equalsIgnoreCase(".jpe") || s2.equalsIgnoreCase(".jpeg")){
				extensao = "jpg";
			} else if(s2.equalsIgnoreCase(".png")){
				extensao = "png";
			} else if(s2.equalsIgnoreCase(".gif")){
				extensao = "gif";
			}
		} catch (Exception e) {
			Log.out("ERROR getImageExtensao(): "+e.getMessage());
		}

		return extensao;
	}

	/**
	 * Returns everything after the first dot of the last segment, so "a/b.tar.gz" gives "tar.gz".
	 * A name with no dot, or one starting with a dot, gives null.
	 */
	public static String getExtensao(String file) {
		String extensao = null;
		try {
			int pos = file.lastIndexOf("/");
			if(pos > 0){
				file = file.substring(pos + 1);
			}

			pos = file.indexOf(".");
			if(pos > 0){
				extensao = file.substring(pos + 1);
			}
		} catch (Exception e) {
			Log.out("ERROR Cache.getExtensao(): "+e.getMessage());
		}

		return extensao;
	}

	public static boolean isImage(String file) {
		return isImage(file, null);
	}

	public static boolean isGIF(String file) {
		return isImage(file, "gif");
	}

	public static boolean isPNG(String file) {
		return isImage(file, "png");
	}

	public static boolean isJPG(String file) {
		return isImage(file, "jpg") || isImage(file, "jpeg");
	}

	public static Bitmap decodeFile(String filename){
		return decodeFile(filename, 1280);
	}

	/**
	 * Decodes in two passes: first only the bounds, then the pixels with a sample size from
	 * AttractiveService.calculateInSampleSize for max_size. If the bounds are not positive, the
	 * decoded bitmap is null or anything throws, the file is deleted when it exists and null is
	 * returned.
	 */
	public static Bitmap decodeFile(String filename, int max_size){
		Bitmap decodedBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		boolean image_error = false;

		File f = new File(filename);

		try {
			options.inJustDecodeBounds = true;
			// Lê apenas as dimensões da imagem, sem carregar o bitmap
			BitmapFactory.decodeFile(filename, options);
			// Zero or negative bounds after the bounds-only pass mean the file is missing or not a
			// decodable image.
			if(options.outWidth > 0 && options.outHeight > 0){
				// Seta para false para decodificar a imagem de fato
				options.inJustDecodeBounds = false;
				// Busca o menor tamanho possível para não perder a qualidade e ocupar menos memória

				try {

					options.inSampleSize = AttractiveService.calculateInSampleSize(options, max_size, filename);

					decodedBitmap = BitmapFactory.decodeFile(filename, options);

					if(decodedBitmap == null || options.outWidth <= 0 || options.outHeight <= 0){
						image_error = true;
						if(f.exists()){
							if(f.delete()){
								Log.out("decodeFile ERROR: Não foi possível ler a imagem! Arquivo excluído com sucesso!");
							} else {
								Log.out("decodeFile ERROR: Não foi possível ler a imagem! Não foi possível excluir o arquivo!");
							}
						} else {
							Log.out("decodeFile ERROR: Imagem '"+filename+"' não encontrada!");
						}
					}
				} catch (Exception e) {
					image_error = true;
					if(f.exists()){
						if(f.delete()){
							Log.out("decodeFile ERROR Exception: Não foi possível ler a imagem! Arquivo excluído com sucesso! "+e.getMessage());
						} else {
							Log.out("decodeFile ERROR Exception: Não foi possível ler a imagem! Não foi possível excluir o arquivo! "+e.getMessage());
						}
					} else {
						Log.out("decodeFile ERROR Exception: Imagem '"+filename+"' não encontrada! "+e.getMessage());
					}
					e.printStackTrace();
				}
			} else {
				image_error = true;
				if(f.exists()){
					if(f.delete()){
						Log.out("decodeFile ERROR: Não foi possível ler a imagem! Arquivo excluído com sucesso!");
					} else {
						Log.out("decodeFile ERROR: Não foi possível ler a imagem! Não foi possível excluir o arquivo!");
					}
				} else {
					Log.out("decodeFile ERROR: Imagem '"+filename+"' não encontrada!");
				}
			}
		} catch (Exception e) {
			image_error = true;
			if(f.exists()){
				if(f.delete()){
					Log.out("decodeFile ERROR Exception: Não foi possível ler a imagem! Arquivo excluído com sucesso! "+e.getMessage());
				} else {
					Log.out("decodeFile ERROR Exception: Não foi possível ler a imagem! Não foi possível excluir o arquivo! "+e.getMessage());
				}
			} else {
				Log.out("decodeFile ERROR Exception: Imagem '"+filename+"' não encontrada! "+e.getMessage());
			}
			e.printStackTrace();
		}

		// Makes every error path return null, even if a bitmap object was produced before the
		// failure was seen.
		if(image_error){
			decodedBitmap = null;
		}

		return decodedBitmap;
	}


}
