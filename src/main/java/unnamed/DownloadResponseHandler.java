package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.dorsalor.client.AttractiveService;
import com.dorsalor.client.Cache;
import com.dorsalor.client.Functions;
import com.dorsalor.client.Log;
import com.dorsalor.client.MimeType;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * One download of a sync pass. The body lands in the temporary file; only a non-empty file of a
 * supported type is moved to its target (old versions and loading images removed first, images
 * shrunk to the screen). Success or failure, the pass then goes on (service.reportRunnable).
 */
public final class DownloadResponseHandler extends FileAsyncHttpResponseHandler {
    private final SyncTask task;
    private final File target;
    private final String url;

    public DownloadResponseHandler(SyncTask task, File tmp, File target, String url) {
        super(tmp);
        this.task = task;
        this.target = target;
        this.url = url;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, File response) {
        AttractiveService service = task.service;
        service.sendMessage("Download iniciado... " + service.downloadPercent + " concluído!");

        String targetPath = target.toString();
        String fileType = MimeType.getFileExtensao(targetPath, headers);
        String mimeType = MimeType.getMime(headers);
        Log.out("Download Concluído:\n---- URL: " + url + "\n---- MimeType: " + mimeType
                + "\n---- Tamanho: " + AttractiveService.formatSize(response.length()) + "[" + (fileType == null ? "Não Suportado" : "OK") + "]");

        String result;
        if (response.length() == 0) {
            // An empty body never replaces the target.
            result = response.exists()
                    ? (response.delete() ? "---- Arquivo Vazio Excluído: " + response : "---- ERROR Não foi possível Excluir o Arquivo Vazio: " + response)
                    : "---- ERROR Inesperado Arquivo Baixado: " + response + " Não encontrado!";
        } else if (fileType != null) {
            try {
                if (Functions.isLoadingURL(url)) {
                    // A new loading image replaces the old ones (at most three go per download).
                    for (int i = 0; i < 3; i++) {
                        String loadingPath = Cache.getUrlImageLoading();
                        if (loadingPath.isEmpty()) {
                            break;
                        }
                        if (!new File(loadingPath).delete()) {
                            Log.out("Não foi possível excluir a imagem de loading: " + loadingPath + "!!!");
                            break;
                        }
                        Log.out("Imagem loading: " + loadingPath + " excluida!!!");
                    }
                } else if (Functions.isComponentCache(targetPath)) {
                    Cache.deleteTemplateFile(url);
                } else if (Functions.isComponentUrl(url)) {
                    // Older versions of the same file are removed before the new one moves in.
                    if (Cache.isMP3(url)) {
                        Cache.deleteSongFile(url);
                    } else {
                        Cache.deleteImageFile(url);
                    }
                }
            } catch (Exception e) {
                Log.out("ERROR Loading: " + e.getMessage());
            }

            // A video is probed first; only a negative duration marks it as broken.
            int duration = 0;
            if (Cache.isVideo(url)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(response.toString());
                    duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception e) {
                    duration = 0;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                Log.out("---- Duracao: " + duration);
            }
            if (duration > -1) {
                result = response.renameTo(target) ? "---- Renomeando arquivo para: " + targetPath : "---- ERROR Não foi possível renomear o Arquivo: " + response + " Para: " + targetPath;
            } else {
                result = response.delete() ? "---- ERROR Arquivo Corrompido excluído com sucesso" : "---- ERROR Arquivo Corrompido não foi possível excluí-lo";
            }
        } else {
            // A file whose type is not supported never reaches the target.
            result = response.exists()
                    ? (response.delete() ? "---- Arquivo Não Suportado Excluído: " + response : "---- ERROR Não foi possível Excluir o Arquivo Não Suportado: " + response)
                    : "---- ERROR Inesperado Arquivo Baixado: " + response + " Não encontrado!";
        }
        Log.out(result);

        try {
            JSONObject deviceInfo = service.deviceInfo;
            // Only when the device info carries both screen sides.
            if (deviceInfo != null && !deviceInfo.isNull("w") && !deviceInfo.isNull("h") && Cache.isImage(targetPath)) {
                shrinkImage(targetPath, Math.max(deviceInfo.getInt("w"), deviceInfo.getInt("h")));
            }
        } catch (Exception e) {
            Log.out("ERROR (AttractiveServiceException) => " + e.getMessage());
        }

        System.gc();
        service.handler.post(service.reportRunnable);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        Log.out("ERROR DOWNLOAD -> statusCode: " + statusCode + " | Throwable: " + throwable.getMessage() + "\nHeader Info START\nURL: " + url);
        if (headers != null) {
            for (Header header : headers) {
                Log.out(header.getName() + ": " + header.getValue());
            }
        }
        Log.out("Header Info END");
        // A partial body never stays on disk.
        if (file.exists()) {
            file.delete();
        }
        AttractiveService service = task.service;
        service.sendMessage("Download iniciado... " + service.downloadPercent + " concluído!");
        service.handler.post(service.reportRunnable);
    }

    /**
     * Re-encodes the image at path when it was sampled down for a screen whose larger side is
     * screenSize, or is over 2 MiB: JPEG at 90, or for a GIF WEBP at 0 (then PNG if it still
     * needs sampling). A file that cannot be read is deleted. Files of the modules folder stay as
     * downloaded.
     */
    private void shrinkImage(String path, int screenSize) throws IOException {
        long fileSize = target.length();
        Log.out("---- Processando imagem:");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds first, so the sample size is known before the pixels are decoded.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        boolean skipCompress = true;
        try {
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = AttractiveService.calculateInSampleSize(options, screenSize, path);
            if (options.outWidth > 1 && options.outHeight > 1) {
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            if (bitmap != null && options.outWidth > 1 && options.outHeight > 1) {
                // outWidth/outHeight hold the sampled size, so they are multiplied back.
                Log.out("-------- Dimensão: " + (options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize)
                        + "\n-------- Redimencionar: " + (options.inSampleSize > 1 ? options.inSampleSize + " vezes" : "Não"));
                skipCompress = false;
            } else {
                reject(path, "-------- ERROR na leitura da imagem!");
            }
        } catch (Exception e) {
            reject(path, "-------- ERROR Exception na leitura da imagem! " + e.getMessage());
        }

        if (Functions.isComponentCache(path)) {
            skipCompress = true;
        }
        if (skipCompress || (options.inSampleSize <= 1 && fileSize <= 2097152)) {
            return;
        }
        Log.out("---- Compactando imagem:");
        if (!Cache.isGIF(path)) {
            write(bitmap, Bitmap.CompressFormat.JPEG, 90, path, "[JPG]", fileSize);
            return;
        }
        // A GIF keeps only the frame the bitmap holds.
        if (!write(bitmap, Bitmap.CompressFormat.WEBP, 0, path, "[GIF]", fileSize)) {
            return;
        }
        fileSize = target.length();
        BitmapFactory.Options again = new BitmapFactory.Options();
        again.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, again);
        if (again.outWidth <= 1 || again.outHeight <= 1) {
            reject(path, "-------- ERROR na compressão do arquivo: '" + path + "'(" + AttractiveService.formatSize(fileSize) + ")!");
            return;
        }
        Log.out("-------- Compressão[GIF] realizada com Sucesso!");
        again.inSampleSize = AttractiveService.calculateInSampleSize(again, screenSize, path);
        if (again.inSampleSize > 1) {
            Log.out("-------- Compactando[GIF]...");
            again.inJustDecodeBounds = false;
            Bitmap smaller = BitmapFactory.decodeFile(path, again);
            if (smaller != null && again.outWidth > 0 && again.outHeight > 0) {
                write(smaller, Bitmap.CompressFormat.PNG, 0, path, "[GIF to PNG]", fileSize);
            } else {
                reject(path, "-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '" + path + "'(" + AttractiveService.formatSize(fileSize) + ")!");
            }
        }
    }

    /** Writes bitmap over path; on an exception the broken file is deleted. */
    private boolean write(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path, String label, long fileSize) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            boolean written = bitmap.compress(format, quality, out);
            out.flush();
            out.close();
            Log.out("-------- Comprimindo" + label + ": "
                    + (written ? "OK => " + AttractiveService.formatSize(fileSize) + " to " + AttractiveService.formatSize(target.length()) : "ERROR"));
            return written;
        } catch (Exception e) {
            out.close();
            reject(path, "-------- ERROR Exception ao redimencionar" + label + " '" + path + "'(" + AttractiveService.formatSize(fileSize) + ").");
            return false;
        }
    }

    /** Deletes the unusable image at path and logs what happened. */
    private static void reject(String path, String reason) {
        File file = new File(path);
        if (file.exists()) {
            Log.out(reason + (file.delete() ? " Arquivo excluído com sucesso!" : " Não foi possível excluir o arquivo!"));
        } else {
            Log.out(reason + " Arquivo de Imagem: '" + path + "' não encontrado!");
        }
    }
}
