/*
 * Sends GET requests, multipart form posts and multipart file uploads through OkHttp, and gives
 * back the response body as a string. The four blocking methods catch every exception and return
 * null instead. The async methods each start a new AsyncTask whose doInBackground calls the
 * matching blocking method and whose onPostExecute passes that string, null included, to
 * UploadCallback.onResult on the main thread. The single OkHttpClient built in the constructor is
 * shared by every request. File parts get their media type from an ImageFileStore created with the
 * stored Context.
 */
package com.talsatra.app.talsatra.network;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.talsatra.app.talsatra.callback.UploadCallback;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ApiClient {
	/**
	 * Used only to construct ImageFileStore instances for MIME type lookups of uploaded files.
	 */
	private Context context;

	private OkHttpClient client;

	public ApiClient(Context context) {
		super();
		this.context = context;

		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		// Read and write timeouts are two minutes each; the connect timeout keeps the builder's
		// default.
		clientBuilder.readTimeout(2, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(2, TimeUnit.MINUTES);

        client = clientBuilder.build();
	}

	/**
	 * Puts every ContentValues entry in as a text part, then adds one file part per map entry. The
	 * map key becomes the part name and, with ".jpg" appended, the filename, so key "photo" gives
	 * part "photo" with filename "photo.jpg". A null map sends only the text fields. contentValues
	 * itself must be non-null, because its keySet is read first.
	 */
	private String postMultipart(String url, HashMap<String, File> files, ContentValues contentValues) {
		try {
			MultipartBody.Builder formBuilder = new MultipartBody.Builder();
			formBuilder.setType(MultipartBody.FORM);

			Set<String> keys = contentValues.keySet();
			for (String key : keys) {
				// getAsString turns each stored value, such as an Integer or Boolean, into its
				// string form for the text part.
				formBuilder.addFormDataPart(key, contentValues.getAsString(key));
			}

			if (files != null) {
				Set<Entry<String, File>> uploadSet = files.entrySet();
				for (Entry<String, File> entryFile : uploadSet) {
					File file = entryFile.getValue();
					String fileUri = entryFile.getKey();
					ImageFileStore  imageFileStore = new ImageFileStore(context);
					String mimeType = imageFileStore.getMimeType(Uri.fromFile(file));
					// MediaType.parse returns null for a string it cannot parse, and the part is
					// then written without a Content-Type header.
					MediaType mediaType = MediaType.parse(mimeType);
					formBuilder.addFormDataPart(fileUri, fileUri + ".jpg", RequestBody.create(mediaType, file));
				}
			}

			MultipartBody requestBody = formBuilder.build();

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			requestBuilder.post(requestBody);
			Request request = requestBuilder.build();

			// execute blocks until the whole body has been read. The body is returned whatever the
			// HTTP status, so error responses arrive as text rather than null.
			return client.newCall(request).execute().body().string();
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Blocks until the body has been read, so on Android it has to run off the main thread, as
     * GetTask does.
     */
    public String get(String url) {
        try {
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			Request request = requestBuilder.build();

			return client.newCall(request).execute().body().string();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fields go out as multipart/form-data, not URL-encoded, and carry no file parts.
	 */
	public String postForm(String url,  ContentValues contentValues) {
		try {
			MultipartBody.Builder formBuilder = new MultipartBody.Builder();
			formBuilder.setType(MultipartBody.FORM);

			Set<String> keys = contentValues.keySet();
			for (String key : keys) {
				formBuilder.addFormDataPart(key, contentValues.getAsString(key));
			}

            MultipartBody requestBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // The empty-body POST set here is replaced by the post call that follows, so only the
            // multipart body is sent.
            requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();

			return client.newCall(request).execute().body().string();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Works like postMultipart but takes one optional file. Its part name and filename are both
	 * fileUri, unchanged and with no ".jpg" added. A null file sends only the text fields.
	 */
	public String postFile(String url, String fileUri, File file, ContentValues contentValues) {
		try {
			MultipartBody.Builder formBuilder = new MultipartBody.Builder();
			formBuilder.setType(MultipartBody.FORM);

			Set<String> keys = contentValues.keySet();
			for (String key : keys) {
				formBuilder.addFormDataPart(key, contentValues.getAsString(key));
			}

			if (file != null) {
                ImageFileStore imageFileStore = new ImageFileStore(context);
                String mimeType = imageFileStore.getMimeType(Uri.fromFile(file));
                MediaType mediaType = MediaType.parse(mimeType);
                formBuilder.addFormDataPart(fileUri, fileUri, RequestBody.create(mediaType, file));
            }

			MultipartBody requestBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();

			return client.newCall(request).execute().body().string();
		} catch (Exception e) {
			return null;
		}
	}


    /**
     * Each call creates a new task, so the callback fires once, on the main thread.
     */
    public void getAsync(UploadCallback callback, String url) {
        new GetTask(url, callback).execute();
    }

    public void postFormAsync(UploadCallback callback, String url, ContentValues contentValues, boolean isMultiPart) {
        new FormPostTask(url, contentValues, callback).execute();
    }

	public void postFileAsync(UploadCallback callback, String url, String
			fileUri, File file, ContentValues contentValues) {

		new FileUploadTask(url, fileUri, file, callback, contentValues).execute();
	}

	public void postMultipartAsync(UploadCallback callback, String url, HashMap<String, File> files, ContentValues contentValues) {
		new MultipartUploadTask(url, files, callback, contentValues).execute();
	}

    /**
     * Calls get on a background thread and hands its result, null included, to the callback.
     */
    private class GetTask extends AsyncTask<Void, Void, String> {
        private UploadCallback callback;
        private String url;

        public GetTask(String url, UploadCallback callback) {
            this.callback = callback;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... params) {
            return ApiClient.this.get(url);
        }

        @Override
        protected void onPostExecute(String result) {
			callback.onResult(result);
        }
    }
    
    /**
     * Same pattern as GetTask, wrapped around postForm.
     */
    private class FormPostTask extends AsyncTask<Void, Void, String> {
        private UploadCallback callback;
        private String url;
        private ContentValues values;

        public FormPostTask(String url, ContentValues values, UploadCallback callback) {
            this.callback = callback;
            this.url = url;
            this.values = values;
        }

        @Override
        protected String doInBackground(Void... params) {
            return postForm(url, values);
        }

        @Override
        protected void onPostExecute(String result) {
			callback.onResult(result);
        }
    }
    
    /**
     * Same pattern, wrapped around postMultipart with the stored file map.
     */
    private class MultipartUploadTask extends AsyncTask<Void, Void, String> {
        private UploadCallback callback;
	    private HashMap<String, File> files;
	    private String url;
	    private ContentValues values;

	    public MultipartUploadTask(String url, HashMap<String, File> files, UploadCallback callback, ContentValues contentValues) {
            this.files = files;
	        this.url = url;
	        this.callback = callback;
	        this.values = contentValues;
	    }
	
	    @Override
	    protected String doInBackground(Void... params) {
            return postMultipart(url, files, values);
	    }
	
	    @Override
	    protected void onPostExecute(String result) {
			callback.onResult(result);
	    }
	}

    /**
     * Same pattern, wrapped around postFile with the stored file and part name.
     */
    private class FileUploadTask extends AsyncTask<Void, Void, String> {
        private UploadCallback callback;
        private String fileUri;
        private String url;
        private ContentValues values;
        private File file;

        public FileUploadTask(String url, String fileUri, File file,  UploadCallback callback, ContentValues contentValues) {
            this.file = file;
            this.url = url;
            this.callback = callback;
            this.values = contentValues;
            this.fileUri = fileUri;
        }

        @Override
        protected String doInBackground(Void... params) {
            return postFile(url, fileUri, file, values);
        }

        @Override
        protected void onPostExecute(String result) {
			callback.onResult(result);
        }
    }
}
