/*
 * Finishes one file download for AttractiveService: the body arrives in a temporary file, is
 * checked, and is moved to its final path, after which images are shrunk to fit the screen.
 * onSuccess drops empty or unsupported downloads, clears cache entries for the URL, and probes
 * videos for a duration before renaming the file. For images it then reads their bounds, decodes
 * them at a sample size derived from the screen size in loginData, and rewrites them as JPEG or,
 * for GIFs, as WEBP and then PNG. A step that cannot read the file deletes it. Both callbacks end
 * by reporting progress and posting the service's startRunnable to its handler, on success and on
 * failure alike.
 */
package com.dorsalor.midiaindoor;

import logging.ErrorLogger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import com.dorsalor.client.Functions;
import com.dorsalor.client.MimeType;

import logging.Logger;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorsalor.client.Cache;

/**
 * Each instance serves one request, because the temporary file handed to the superclass is fixed
 * at construction.
 */
public final class FileDownloadHandler extends FileAsyncHttpResponseHandler
{
	/**
	 * Receives progress messages and supplies loginData; its handler is posted to when the
	 * download ends.
	 */
	public final AttractiveService aAttractiveService;
		
	/**
	 * Final location; the downloaded body is moved here only after it passes the checks in
	 * onSuccess.
	 */
	public final File aTargetFile;
	public final String aURL;
		
	/**
	 * file is where the HTTP library writes the body, and it is the response file in both
	 * callbacks; aTargetFile is where that body ends up if it is accepted.
	 */
	public FileDownloadHandler(AttractiveService aAttractiveService, File file, File aTargetFile, String aURL)
	{
		super(file);
		
		this.aAttractiveService = aAttractiveService;
		this.aTargetFile = aTargetFile;
		this.aURL = aURL;
	}
	
	@Override
    public final void onSuccess(int statusCode, Header[] headers, File response)
    {
		// Reports the service's current downloadPercent; onFailure sends the same message.
		aAttractiveService.sendMessage("Download iniciado... " + aAttractiveService.downloadPercent + " concluído!");

        String aTargetFileStr = aTargetFile.toString();

		// A null file type marks the download as unsupported, which sends it to the last branch
		// below.
		String fileType = Logger.getFileType(aTargetFileStr, headers);
		String mimeType = Logger.getMimeType(headers);

		String lastModify = MimeType.getLastModified(headers);

		Logger.log("Download Concluído:\n" +
        		"---- URL: " + aURL +"\n" +
        		"---- MimeType: " + mimeType +"\n" +
        		"---- LastModified: " + lastModify +"\n" +
			    "---- Tamanho: " + AttractiveService.formatSize(response.length()) + "[" + (fileType == null?"Não Suportado":"OK") + "]");

		// Holds the outcome line of whichever branch runs; it is logged once after the branches
		// and may be overwritten later by image errors.
		String vrfyDURL;

        // Branch order: an empty body is discarded first, even when its type is supported; then
        // supported types are kept; everything else is deleted.
        if(response.length() ==0)
        {  
            vrfyDURL = response.exists()?
                (response.delete()?"---- Arquivo Vazio Excluído: " + response:"---- ERROR Não foi possível Excluir o Arquivo Vazio: " + response):
                "---- ERROR Inesperado Arquivo Baixado: " + response + " Não encontrado!";
        }  
        else 
		if (fileType != null)
        {

			// Clears cached files before the new file is kept; a failure here is only logged and
			// does not stop the rename below.
			try {
				// For the loading URL, cached loading images are removed one at a time, asking
				// Cache for the next path after each successful delete, up to three; it stops at
				// the first empty path or failed delete, and only a failed first delete is logged.
				if (Functions.isLoadingURL(aURL)) {
					// remover imagens do loading
					String loadingPath = Cache.getUrlImageLoading();

					if (!loadingPath.isEmpty()) {
						if (new File(loadingPath).delete()) {
							Logger.log("Imagem loading: " + loadingPath + " excluida!!!");

							loadingPath = Cache.getUrlImageLoading();
							if ((!loadingPath.isEmpty()) && (new File(loadingPath).delete())) {
								Logger.log("Imagem loading: " + loadingPath + " excluida!!!");

								loadingPath = Cache.getUrlImageLoading();
								if ((!loadingPath.isEmpty()) && (new File(loadingPath).delete())) {
									Logger.log("Imagem loading: " + loadingPath + " excluida!!!");
								}
							}
						} else
							Logger.log("Não foi possível excluir a imagem de loading: " + loadingPath + "!!!");
					}
				} else
				if(Functions.isComponentCache(aTargetFile.toString()))
				Cache.deleteTemplateFile(aURL);
				else if (Functions.isComponentUrl(aURL)) {
					// Component URLs go to the song cache when Cache.isMP3 says so, otherwise to
					// the image cache.
					if (Cache.isMP3(aURL))
						Cache.deleteSongFile(aURL);
					else
						Cache.deleteImageFile(aURL);
				}

			} catch (Exception e) {
				ErrorLogger.logError(e, new StringBuilder("ERROR Loading: "));
			}


			// Videos are probed before renaming: a duration that cannot be read counts as 0, so
			// the file is still kept; only a negative value gets it deleted as corrupt.
			if(Cache.isVideo(aURL))
			{
				String duration = "0";

				// The retriever is released in finally, so its resources are freed on both the
				// success and the exception path; release errors are ignored.
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {

					retriever.setDataSource(response.toString());

					duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				} catch (Exception insE) {
					duration = "0";
					insE.printStackTrace();
				} finally {
					try { retriever.release(); } catch (Exception ignored) {}
				}

				Logger.log("---- Duracao: " + duration);

				// A container with no duration entry gives null, taken as 0 as well.
				int result = duration == null ? 0 : Integer.valueOf(duration);

				// Example: a duration of "15000" gives 15000 and a missing one gives 0; both pass
				// this test and the temporary file is renamed to the target.
				if (result > -1)
					vrfyDURL = response.renameTo(aTargetFile) ? ("---- Renomeando arquivo para: " + aTargetFileStr) : ("---- ERROR Não foi possível renomear o Arquivo: " + response + " Para: " + aTargetFileStr);
				else
					vrfyDURL = response.delete() ?
							"---- ERROR Arquivo Corrompido excluído com sucesso" :
							"---- ERROR Arquivo Corrompido não foi possível excluí-lo";
			}
			else
			{
				// renameTo reports failure by returning false rather than throwing; the temporary
				// file then stays where it is and only an error line is logged.
				vrfyDURL = response.renameTo(aTargetFile)?("---- Renomeando arquivo para: " + aTargetFileStr):("---- ERROR Não foi possível renomear o Arquivo: " + response + " Para: " + aTargetFileStr);
			}
        }
		else
		{
			// Unsupported types are deleted; a missing response file is logged as unexpected
			// instead.
			vrfyDURL = response.exists()?
				(response.delete()?"---- Arquivo Não Suportado Excluído: " + response:"---- ERROR Não foi possível Excluir o Arquivo Não Suportado: " + response):
				"---- ERROR Inesperado Arquivo Baixado: " + response + " Não encontrado!";
		}

		Logger.log(vrfyDURL);

		// Post-processing reads the file at the target path, not the response file.
		try {
			JSONObject jLogin = aAttractiveService.loginData;

			// Runs only when the login data holds both w and h; the larger of the two is the side
			// the image is fitted to, so with w=1920 and h=1080 screenReso is 1920 in either
			// orientation.
			if (jLogin != null && !jLogin.isNull("w") && !jLogin.isNull("h") && Cache.isImage(aTargetFileStr)) {
				int screenReso = Math.max(jLogin.getInt("w"), jLogin.getInt("h"));

				// Size before any rewrite, used for the 2 MiB test and for the before/after sizes
				// in the logs.
				long fileSize = aTargetFile.length();

				Logger.log("---- Processando imagem:");

				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions into outWidth and outHeight without
				// allocating pixels; BitmapFactory returns null in this mode.
				options.inJustDecodeBounds = true;

				Bitmap thisBitmap = null;

				// Só compacta quando a imagem foi lida com sucesso
				boolean skipCompress = true;

				try {

					BitmapFactory.decodeFile(aTargetFileStr, options);

					// The sample size comes from the bounds read above and the screen side; the
					// second decode divides each dimension by it.
					options.inSampleSize = com.dorsalor.client.AttractiveService.calculateInSampleSize(options, screenReso, aTargetFileStr);

					// A width or height of 1 or less, including the -1 BitmapFactory leaves when
					// it cannot read the file, is treated as unreadable, and the file is deleted.
					if ((options.outWidth > 1) && (options.outHeight > 1)) {
						options.inJustDecodeBounds = false;

						try {
							// After a sampled decode, outWidth and outHeight hold the reduced
							// size, so the original size is logged as out times inSampleSize; for
							// example, a 4000x3000 image at sample 4 decodes to 1000x750 and is
							// logged as 4000x3000.
							thisBitmap = BitmapFactory.decodeFile(aTargetFileStr, options);

							if ((thisBitmap != null) && (options.outWidth > 1) && (options.outHeight > 1)) {

								Logger.log("-------- Dimensão: " + (options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize) +
										"\n-------- Redimencionar: " + (options.inSampleSize > 1 ? (options.inSampleSize + " vezes") : "Não"));

								// Only a bitmap decoded with usable dimensions clears
								// skipCompress; every error path leaves it true.
								skipCompress = false;
							} else {

								File rejectedImface = new File(aTargetFileStr);

								if (rejectedImface.exists()) {
									vrfyDURL = (rejectedImface.delete() ?
											"-------- ERROR na leitura da imagem! Arquivo excluído com sucesso!"
											:
											(
													"-------- ERROR na leitura da imagem! Não foi possível excluir o arquivo!"
											)
									);
								} else {
									vrfyDURL = "-------- ERROR Inesperado Arquivo de Imagem: '" + aTargetFileStr + "' não encontrado!";
								}

								Logger.log(vrfyDURL);
							}
						} catch (Exception ex) {
							// A decode exception also deletes the target file, and the exception
							// message is added to the log line.
							File rejectedImface = new File(aTargetFileStr);

							if (rejectedImface.exists()) {
								vrfyDURL = rejectedImface.delete()?
											"-------- ERROR Exception na leitura da imagem! Arquivo excluído com sucesso! "+ex.getMessage()
										:
										("-------- ERROR Exception na leitura da imagem! Não foi possível excluir o arquivo! "+ ex.getMessage());
							}
							else
							{
								vrfyDURL = "-------- ERROR Exception Inesperado Arquivo de Imagem: '" + aTargetFileStr + "' não encontrado! "+ ex.getMessage();
							}

							Logger.log(vrfyDURL);

							ex.printStackTrace();
						}
					} else {

						File rejectedImface = new File(aTargetFileStr);

						if (rejectedImface.exists()) {
							vrfyDURL = (rejectedImface.delete()?
									"-------- ERROR na leitura da imagem! Arquivo excluído com sucesso!"
									:
									"-------- ERROR na leitura da imagem! Não foi possível excluir o arquivo!"
							);
						} else {
							vrfyDURL = "-------- ERROR Inesperado Arquivo de Imagem: '" + aTargetFileStr + "' não encontrado!";
						}

						Logger.log(vrfyDURL);
					}
				} catch (Exception ex) {
					// Exceptions from the bounds pass or the sample size calculation land here;
					// the file is deleted and the line is logged directly, without going into
					// vrfyDURL.
					File rejectedImface = new File(aTargetFileStr);

					Logger.log(rejectedImface.exists() ?
							(rejectedImface.delete() ?
									"-------- ERROR Exception na leitura da imagem! Arquivo excluído com sucesso!" :
									"-------- ERROR Exception na leitura da imagem! Não foi possível excluir o arquivo!") :
							"-------- ERROR Exception Inesperado Arquivo de Imagem: '" + aTargetFileStr + "' não encontrado!");

					ex.printStackTrace();
				}

				// Files under the component cache are never rewritten, even when they decoded.
				if (Functions.isComponentCache(aTargetFileStr))
					skipCompress = true;

				// Rewrites when the image was downsampled or is larger than 2 MiB (2097152 bytes);
				// for example, a 3 MiB image at sample 1 is re-encoded at full size, while a 1 MiB
				// image at sample 1 is left as it is.
				if (!skipCompress && ((options.inSampleSize > 1) || (fileSize > 2097152))) {
					Logger.log("---- Compactando imagem:");

					// Opening the stream truncates the target file, so from here on the decoded
					// bitmap in memory is the only copy of the image.
					FileOutputStream out = new FileOutputStream(aTargetFileStr);

					// GIFs are written as WEBP at quality 0 and may then be converted to PNG; all
					// other images are written as JPEG at quality 90.
					if (Cache.isGIF(aTargetFileStr)) {
						boolean optb = false;

						try {
							optb = thisBitmap.compress(android.graphics.Bitmap.CompressFormat.WEBP, 0, out);

							Logger.log("-------- Redimencionando[GIF]: " + (options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize) + "(" + options.inSampleSize + ") para " + options.outWidth + "x" + options.outHeight + " ]" +
									"\n-------- Comprimindo: " + (optb ? ("OK => " + AttractiveService.formatSize(fileSize) + " to " + AttractiveService.formatSize(aTargetFile.length())) : "ERROR"));

							out.flush();
							out.close();

						} catch (Exception ex)
						{
							out.close();

							File rejectedImface = new File(aTargetFileStr);

							if (rejectedImface.exists()) {
								vrfyDURL = rejectedImface.delete() ?
										"-------- ERROR Exception ao redimencionar[GIF]. Arquivo excluído com sucesso!" :
										"-------- ERROR Exception ao redimencionar[GIF]. Não foi possível excluir o arquivo!";
							} else {
								vrfyDURL = "-------- ERROR Exception Inesperado ao redimencionar[GIF]: '" + aTargetFileStr + "' não encontrado!";
							}

							Logger.log(vrfyDURL);
						}


						// After a successful WEBP write, the output is checked by reading its
						// bounds again; unreadable output is deleted and no further work is done
						// on it.
						if (optb) {

							// fileSize now holds the WEBP size, so the PNG log compares against
							// that rather than the original.
							fileSize = aTargetFile.length();

							BitmapFactory.Options op = new BitmapFactory.Options();
							op.inJustDecodeBounds = true;

							BitmapFactory.decodeFile(aTargetFileStr, op);

							if ((op.outWidth > 1) && (op.outHeight > 1)) {
								Logger.log("-------- Compressão[GIF] realizada com Sucesso!");
							} else {

								File rejectedImface = new File(aTargetFileStr);

								if (rejectedImface.exists()) {
									vrfyDURL = rejectedImface.delete() ?
											("-------- ERROR na compressão do arquivo: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ")! Arquivo excluído com sucesso!") :
											("-------- ERROR na compressão do arquivo: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ")! Não foi possível excluir o arquivo!");
								} else {
									vrfyDURL = "-------- ERROR Inesperado na compressão do arquivo: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ") não encontrado!";
								}

								Logger.log(vrfyDURL);

								skipCompress = true;
							}


							// The sample size is recalculated on the already reduced image; a
							// value above 1 triggers a second, smaller decode that overwrites the
							// file as PNG.
							op.inSampleSize = com.dorsalor.client.AttractiveService.calculateInSampleSize(op, screenReso, aTargetFileStr);


							if (!skipCompress && op.inSampleSize > 1) {
								Logger.log("-------- Compactando[GIF]...");

								op.inJustDecodeBounds = false;

								thisBitmap = BitmapFactory.decodeFile(aTargetFileStr, op);

								if ((thisBitmap != null) && (op.outWidth > 0) && (op.outHeight > 0)) {

									// A new stream truncates the WEBP output; the PNG is written
									// from the second decode.
									out = new FileOutputStream(aTargetFileStr);

									try {
										// PNG is lossless, so the quality argument 0 has no effect
										// here.
										boolean optP = thisBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);

										Logger.log("-------- Convertendo [GIF] para [PNG]: " + (optP ? ("OK" + "(" + AttractiveService.formatSize(fileSize) + " para " + AttractiveService.formatSize(aTargetFile.length()) + ")") : "ERROR"));

										out.flush();
										out.close();

									} catch (Exception ex2) {
										out.close();

										File rejectedImface = new File(aTargetFileStr);

										if (rejectedImface.exists()) {
											vrfyDURL = rejectedImface.delete() ?
													("-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ")! Arquivo excluído com sucesso!") :
													("-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ")! Não foi possível excluir o arquivo!");
										} else {
											vrfyDURL = "-------- ERROR Exception Inesperado na conversão do arquivo[GIF to PNG]: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ") não encontrado!";
										}

										Logger.log(vrfyDURL);
									}

								} else {

									File rejectedImface = new File(aTargetFileStr);

									if (rejectedImface.exists()) {
										vrfyDURL = rejectedImface.delete() ?
												("-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ")! Arquivo excluído com sucesso!") :
												("-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ")! Não foi possível excluir o arquivo!");
									} else {
										vrfyDURL = "-------- ERROR Exception Inesperado na conversão do arquivo[GIF to PNG]: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ") não encontrado!";
									}

									Logger.log(vrfyDURL);
								}
							}
						}
					} else {
						try {
							// JPEG has no alpha channel; the bitmap written is the one decoded at
							// inSampleSize, so the file takes its reduced size.
							boolean optB = thisBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);

							Logger.log("-------- Redimencionando[JPG]: " + (options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize) + "(" + options.inSampleSize + ") para " + options.outWidth + "x" + (options.outHeight) +
									"\n-------- Comprimindo: " + (optB ? ("OK => " + AttractiveService.formatSize(fileSize) + " to " + AttractiveService.formatSize(aTargetFile.length())) : "ERROR"));

							out.flush();
							out.close();

						} catch (Exception ex) {
							// The stream is closed before the target, which may be partly written,
							// is deleted.
							out.close();

							File rejectedImface = new File(aTargetFileStr);

							if (rejectedImface.exists()) {
								vrfyDURL = rejectedImface.delete() ?
										("-------- ERROR Exception ao redimencionar[JPG]'" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + "). Arquivo excluído com sucesso!") :
										("-------- ERROR Exception ao redimencionar[JPG]'" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + "). Não foi possível excluir o arquivo!");
							} else {
								vrfyDURL = "-------- ERROR Exception Inesperado ao redimencionar[JPG]: '" + aTargetFileStr + "'(" + AttractiveService.formatSize(fileSize) + ") não encontrado!";
							}

							Logger.log(vrfyDURL);
						}
					}
				}
			}
		}
		catch (JSONException insE)
		{
			// getInt throws JSONException when w or h cannot be read as a number.
			Logger.log("ERROR Teste[2]: "+insE.getMessage());

			insE.printStackTrace();
		}
		catch (FileNotFoundException insE) {
			// Thrown when the FileOutputStream for the rewrite cannot be opened.
			Logger.log("ERROR Teste[3]: "+insE.getMessage());

			insE.printStackTrace();
		}
		catch (IOException insE) {
			// Thrown by flush or close on the output stream.
			Logger.log("ERROR Teste[4]: "+insE.getMessage());

			insE.printStackTrace();
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex, new StringBuilder("ERROR (AttractiveServiceException) => "));
		}

        // Requests a garbage collection once the decoded bitmaps are no longer in use.
        System.gc();

        // Posted only after all file work above has finished, whichever branch was taken.
        aAttractiveService.handler.post(aAttractiveService.startRunnable);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
    {

		// Logs the status code, the error message and, when present, every response header.
		Logger.log("ERROR DOWNLOAD -> statusCode: " + statusCode +
				" | Throwable: " + throwable.getMessage() +
				"\nHeader Info START" +
				"\nURL: " + aURL);

		if (headers != null)
			 for ( Header h : headers )
				Logger.log(h.getName() + ": " + h.getValue());

		Logger.log("Header Info END");

		// Only the partial download is removed; aTargetFile is not touched here.
		if (file.exists())
			file.delete();

		aAttractiveService.sendMessage("Download iniciado... " + aAttractiveService.downloadPercent + " concluído!");

        // startRunnable is posted the same way as after a success.
        aAttractiveService.handler.post(aAttractiveService.startRunnable);
    }
}
