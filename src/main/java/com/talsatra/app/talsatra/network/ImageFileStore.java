/*
 * Keeps image files in one app folder, which the constructor creates if needed. saveImage
 * re-encodes a URI's image as JPEG, copyUriToFile copies a URI's bytes unchanged, and downloadFile
 * fetches a URL. Each writes a file named by generateFileName plus an extension under
 * getStorageDir, and each returns null instead of throwing when something fails. The helpers
 * resolve extensions and MIME types for URIs and URLs. downloadAsync runs a download on a
 * background thread and reports it as an ApiResponse.
 */
package com.talsatra.app.talsatra.network;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.model.ApiResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class ImageFileStore {
    private Context context;

    public ImageFileStore(Context context) {
        this.context = context;

        // Creating the folder here lets the write methods open files inside it without checking
        // first.
        File dir = new File(getStorageDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Any format that decodes becomes a ".jpg" at quality 90 with a new random name. If decoding
     * fails, decodeStream returns null, compress then throws, and the method returns null.
     */
    public UploadInfo saveImage(Uri inputImageUri) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(inputImageUri);

            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }

            String uniqueFileName = generateFileName();
            String imageFileName = uniqueFileName + ".jpg";

            File file = new File(getStorageDir(), imageFileName);
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }

            UploadInfo uploadInfo = new UploadInfo();
            uploadInfo.file = file;
            uploadInfo.name = imageFileName;

            return uploadInfo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The extension comes from the URI's MIME type or path, or is "jpeg" when force is true. For
     * example, a content URI of type image/png gives "<random>.png". When no extension resolves,
     * null is returned before any stream is opened.
     */
    public UploadInfo copyUriToFile(Uri inputUri, boolean force) {
        try {
            String filExtention = getUriExtension(inputUri);
            if (force)
                filExtention = "jpeg";

            if (filExtention == null)
                return null;

            String outputFileName = generateFileName() + "." + filExtention;

            File outputFile = new File(getStorageDir(), outputFileName);

            InputStream inputStream = context.getContentResolver().openInputStream(inputUri);

            int downloadFileSizeLimit = 1048576;
            int minimumSize = Math.min(inputStream.available(), downloadFileSizeLimit);

            // Copies in 1 KB chunks until read returns -1.
            byte[] Buffer = new byte[1024];

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(outputFile);

                int byteRead = 0;
                while ((byteRead = inputStream.read(Buffer)) != -1) {
                    outputStream.write(Buffer, 0, byteRead);
                }
            } finally {
                // The nested finally closes the output stream even if closing the input stream
                // throws.
                try {
                    inputStream.close();
                } finally {
                    if (outputStream != null)
                        outputStream.close();
                }
            }

            UploadInfo uploadInfo = new UploadInfo();
            uploadInfo.file = outputFile;
            uploadInfo.name = outputFileName;

            return uploadInfo;
        } catch (Exception ex) {
            return null;
        }
    }

    public File downloadFile(String fileURL) {
        try {
            String extension = getExtension(fileURL);
            String uniqueFileName = generateFileName();
            String fileName = uniqueFileName + "." + extension;

            File outputFile = new File(getStorageDir(), fileName);
            File storageDir = new File(getStorageDir()).getCanonicalFile();
            File outputParent = outputFile.getCanonicalFile().getParentFile();
            if (outputParent == null || !outputParent.equals(storageDir))
                return null;

            InputStream inputStream = new URL(fileURL).openConnection().getInputStream();

            BufferedInputStream bis = new BufferedInputStream(inputStream);

            // The whole response is held in memory, read 50 bytes at a time, before the output
            // file is created. A failed download therefore leaves no file behind.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            byte data[] = new byte[50];

            int count;
            try {
                while ((count = bis.read(data, 0, 50)) != -1) {
                    buffer.write(data, 0, count);
                }
            } finally {
                bis.close();
            }

            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outputStream.write(buffer.toByteArray());
            outputStream.close();

            return outputFile;

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns a random long as decimal digits, flipped to positive when negative. Long.MIN_VALUE
     * stays negative after negation, so that one value gives a name with a leading minus sign.
     */
    public String generateFileName() {
        // Each instance gets its own distinct seed, so calls in the same millisecond differ.
        Random random = new Random();
        long randomNumber = random.nextLong();
        if (randomNumber < 0)
            randomNumber *= -1;

        return String.valueOf(randomNumber);
    }

    public void downloadAsync(String fileURL, UploadCallback uploadCallback) {
        new DownloadTask(fileURL, uploadCallback).execute();
    }

    /**
     * Uses the app's external files directory when it is available. Otherwise, or when context is
     * null, it falls back to the root of shared external storage. Both paths end in "/talsatra".
     */
    public String getStorageDir() {
        if (context != null && context.getExternalFilesDir(null) != null)
            return context.getExternalFilesDir(null).getAbsolutePath() + "/" + "talsatra";
        else
            return Environment.getExternalStorageDirectory() + "/" + "talsatra";
    }

    /**
     * content URIs map the resolver's MIME type to an extension through MimeTypeMap. Other schemes
     * take the extension from the URI's path. Either lookup may return null.
     */
    public String getUriExtension(Uri inputUri) {
        String filExtention = null;
        if (inputUri.getScheme().equals("content")) {
            ContentResolver cR = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            filExtention = mime.getExtensionFromMimeType(cR.getType(inputUri));
        } else {
            File file = new File(inputUri.getPath());
            Uri fileUri = Uri.fromFile(file);
            filExtention = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
        }

        return filExtention;
    }

    /**
     * When there is no dot, lastIndexOf gives -1, so the whole string comes back: "abc" gives
     * "abc".
     */
    public String getExtension(String fileUrl) {
        String filExtention;
        if (fileUrl == null || fileUrl.equalsIgnoreCase(""))
            return null;

        try {
            filExtention = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
            return filExtention;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the MIME_TYPE column of the first row. It returns null when there is no row or the
     * column is missing.
     */
    public String getMimeType(Uri uri){
        String mimeType = null;

        // Without a provider cursor the path itself is returned
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
        if (returnCursor == null)
            return uri.getPath();

        int mimeIndex = returnCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
        if (returnCursor.moveToFirst() && mimeIndex != -1)
            mimeType = returnCursor.getString(mimeIndex);
        returnCursor.close();
        return mimeType;
    }


    /**
     * Runs downloadFile on a background thread. onPostExecute reports success with the File as
     * result, or success false when the download returned null.
     */
    public class DownloadTask extends AsyncTask<Void, Void, File> {
        private UploadCallback callback;
        private String url;

        public DownloadTask(String url, UploadCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected File doInBackground(Void... params) {
            return downloadFile(url);
        }

        @Override
        protected void onPostExecute(File result) {
            ApiResponse apiResponse = new ApiResponse();
            if (result != null) {
                apiResponse.success = true;
                apiResponse.result = result;
            } else {
                apiResponse.success = false;
            }

            callback.onResult(apiResponse);
        }
    }
}
