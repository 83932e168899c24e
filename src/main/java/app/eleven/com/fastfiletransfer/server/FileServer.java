/*
 * Runs an embedded HTTP and WebSocket server that lets a browser list, view, download, upload and
 * delete the device's images, videos, music and files. serveHttp is the single entry point. It
 * answers /signin and public static assets first. Only when isAuthorized accepts the session
 * cookie, or no password was set before start, does it dispatch on the exact URI to a handler
 * method or to a provider added with registerRoute. Media lists come from MediaStore cursors
 * turned into DTOs and serialized with Gson. Multi-item downloads take two requests: a POST stores
 * a list under a random UUID in one of the download maps, then a GET with that id streams a zip
 * that a worker thread writes through a PipeBuffer. Media-scanner broadcasts and most Listener
 * callbacks are posted to the main thread through mainHandler, and WebSocket handlers are kept in
 * sessions for broadcast.
 */
package app.eleven.com.fastfiletransfer.server;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD.CookieHandler;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoWSD;
import app.eleven.com.fastfiletransfer.AppUtils;
import app.eleven.com.fastfiletransfer.pipe.PipeBuffer;
import app.eleven.com.fastfiletransfer.pipe.PipeOutputStream;
import app.eleven.com.fastfiletransfer.models.BaseDTO;
import app.eleven.com.fastfiletransfer.models.DeleteDTO;
import app.eleven.com.fastfiletransfer.models.DownloadImageInfoDTO;
import app.eleven.com.fastfiletransfer.models.FileDTO;
import app.eleven.com.fastfiletransfer.models.ImageFolderDTO;
import app.eleven.com.fastfiletransfer.models.ImageFoldersDTO;
import app.eleven.com.fastfiletransfer.models.ImagesDTO;
import app.eleven.com.fastfiletransfer.models.MusicDTO;
import app.eleven.com.fastfiletransfer.models.MusicsDTO;
import app.eleven.com.fastfiletransfer.models.TabDTO;
import app.eleven.com.fastfiletransfer.models.TextDTO;
import app.eleven.com.fastfiletransfer.models.VideoDTO;
import app.eleven.com.fastfiletransfer.models.VideosDTO;
import app.eleven.com.fastfiletransfer.server.stream.ResponseProvider;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending NanoWSD routes plain HTTP requests to serveHttp and WebSocket upgrade requests to
 * openWebSocket on the same port.
 */
public class FileServer extends NanoWSD {
    private static final String TAG = FileServer.class.getSimpleName();
    /**
     * Case-insensitive match for a charset parameter with an optional quote around the value;
     * group 2 captures the value up to a quote or semicolon.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?", Pattern.CASE_INSENSITIVE);
    /**
     * Same shape as CHARSET_PATTERN but for the multipart boundary parameter; group 2 is the
     * boundary value.
     */
    private static final Pattern BOUNDARY_PATTERN = Pattern.compile("[ |\t]*(boundary)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?", Pattern.CASE_INSENSITIVE);
    private Context context;
    private Handler mainHandler;
    /**
     * Download tickets for /images/download: the POST stores the requested image ids under a fresh
     * UUID, and the GET worker removes the entry once its zip is written.
     */
    private Map<String, ImagesDTO> imageDownloads = new HashMap<>();
    /**
     * Download tickets for /images/folder/download: a UUID maps to folder names, which are keys of
     * the map built by queryImageFolders.
     */
    private Map<String, List<String>> folderDownloads = new HashMap<>();
    /**
     * Download tickets for /file/download: a UUID maps to the absolute paths sent in the POST
     * body.
     */
    private Map<String, List<String>> fileDownloads = new HashMap<>();
    /**
     * Exact URI to provider; serveHttp consults this only after every built-in URI has failed to
     * match, so a registered route cannot replace a built-in one.
     */
    private Map<String, ResponseProvider> routes = new HashMap<>();
    /**
     * Written by every /file/download POST and read by addToZip, so the value is shared by all
     * requests rather than kept per ticket.
     */
    private String basePath;
    /**
     * Ticket UUID to the "type" field of a /file/download POST; a value of "video" makes addToZip
     * keep only mkv and mp4 files.
     */
    private Map<String, String> mediaTypes = new HashMap<>();

    /**
     * Read only in start, which turns it into authToken, so setPassword has to be called before
     * the server starts to take effect.
     */
    private String password;

    private Gson gson;
    private String rootDir;
    /**
     * Base64 of the password without padding; while it is null, isAuthorized lets every request
     * through.
     */
    private String authToken;
    /**
     * A copy-on-write list lets broadcast iterate over the handlers while a socket's onClose
     * removes itself from another thread.
     */
    private List<WebSocketHandler> sessions = new CopyOnWriteArrayList<>();
    /**
     * Texts queued with queueText are replayed to each newly opened socket and are not cleared
     * afterwards, so every later connection receives all of them.
     */
    private List<String> pendingTexts = new ArrayList<>();
    private Listener listener;
    private int port;

    /**
     * Only binds the port number; the socket is opened by start.
     */
    public FileServer(int port, Context context) {
        super(port);
        this.port = port;
        this.context = context;
        gson = new Gson();
        // Tied to the main Looper, so broadcasts and listener callbacks posted here run on the UI
        // thread instead of the server's request thread.
        mainHandler = new Handler(context.getMainLooper());
        // Sets rootDir, which uploadFile falls back to and appFolder reports.
        initAppFolder();

    }

    /**
     * Deletes each listed path that exists: directories through AppUtils.deleteRecursive, plain
     * files one at a time. Paths that do not exist are skipped. Code 0 comes back whenever the
     * paths array is present, and code 1 only when it is null.
     */
    private Response deleteFiles(DeleteDTO data) {
        BaseDTO dto = new BaseDTO();
        if (data.getPaths() != null) {
            for (String path : data.getPaths()) {
                File file = new File(path);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        AppUtils.deleteRecursive(file);
                    } else {
                        file.delete();
                        // Scanning the URI of the just-deleted file lets the media scanner drop
                        // its MediaStore row, so image and video lists stop showing it.
                        mainHandler.post(() -> {
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                        });
                    }
                }
            }
            dto.setCode(0);
            dto.setMessage("删除成功");
            // One refresh is posted after the whole batch, not one per file.
            mainHandler.post(() -> {
                listener.refresh();
            });
        } else {
            dto.setCode(1);
            dto.setMessage("路径不存在");
        }

        return newFixedLengthResponse(gson.toJson(dto));

    }

    /**
     * 首先选取图片的最短边，对该图片的最长边进行中间截取
     */
    public static Bitmap cropSquare(Bitmap bitmap) {
        // Example: a 300x200 bitmap takes the first branch, x offset (300-200)/2 = 50, giving the
        // 200x200 centre square.
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        if (w > h) {
            // 宽大于高，以h为边长截取中间部分

            return Bitmap.createBitmap(bitmap, (w - h) / 2, 0, h, h);
        } else {
            // 高大于宽，以w为边长截取中间部分
            return Bitmap.createBitmap(bitmap, 0, (h - w) / 2, w, w);

        }
    }

    /**
     * 将图片按宽度缩放到指定大小
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        Matrix matrix = new Matrix();
        // One ratio taken from the width is applied to both axes, so the aspect ratio is kept.
        // Example: 600x400 with size 150 gives n = 0.25 and a 150x100 result, which cropSquare
        // then cuts to 100x100.
        float n = size * 1.0f / (bitmap.getWidth() * 1.0f);// 设置缩放比例
        matrix.postScale(n, n);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    /**
     * For each MediaStore image id, checks that the row exists and then deletes it through the
     * content resolver. Non-numeric ids make Long.parseLong throw. Unlike deleteFiles, refresh is
     * called directly on the request thread.
     */
    private Response deleteImages(DeleteDTO data) {
        BaseDTO dto = new BaseDTO();

        if (data.getImageIds() != null) {
            for (int i = 0; i < data.getImageIds().length; i++) {


                String imageId = data.getImageIds()[i];
                String[] projection = new String[]{"_data"};
                String[] selectionArgs = new String[]{imageId};


                // The query only tests that a row with this _id exists; the _data column it reads
                // is never used.
                Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=?", selectionArgs, "date_added");

                if (c != null && c.moveToFirst()) {

                    // withAppendedId builds the single-item URI for this id under the external
                    // images collection, so the delete touches only that row.
                    context.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(imageId)), null, null);
                }
                c.close();

            }
            dto.setCode(0);
            dto.setMessage("删除成功");
            if (listener != null) {
                listener.refresh();
            }
        } else {
            dto.setCode(1);
            dto.setMessage("无效参数imageIds");
        }


        return newFixedLengthResponse(gson.toJson(dto));
    }

    protected Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    /**
     * Builds the browser thumbnail: the MINI_KIND thumbnail is scaled to 150 px wide, cropped to a
     * centred square and PNG-encoded into memory. It is served with a long public Cache-Control
     * header so the grid can reuse it. PNG is lossless, so the quality value 80 has no effect.
     */
    public Response imageThumbnail(int id) {
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        bitmap = scaleBitmap(bitmap, 150);
        bitmap = cropSquare(bitmap);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);


        InputStream thumbnailStream = new ByteArrayInputStream(baos.toByteArray());

        Response response = newChunkedResponse(Response.Status.OK, mimeTypes().get("png"), thumbnailStream);
        response.addHeader("Cache-Control", "max-age=290304000, public");

        return response;

    }

    /**
     * Serves the original image file for a MediaStore id. With download=true it adds an attachment
     * Content-Disposition naming the file, which prompts a save. Otherwise it sends a cache header
     * for inline display. A missing row or missing file gives a 404.
     */
    public Response imageFile(int id, Map<String, String> params) {


        String[] projection = new String[]{"_data", "mime_type", "title"};
        String[] selectionArgs = new String[]{"" + id};
        Cursor c = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=?", selectionArgs, "date_added");

        if (c != null && c.moveToFirst()) {
            String mimeType = c.getString(c.getColumnIndex("mime_type"));

            String imagepath = c.getString(c.getColumnIndex("_data"));
            String title = c.getString(c.getColumnIndex("title"));
            // The file name is the text after the last slash; for example "/sdcard/DCIM/a.jpg"
            // gives "a.jpg".
            String filename = imagepath.substring(imagepath.lastIndexOf("/") + 1);


            Log.d(TAG, "mimeType " + mimeType);
            Log.d(TAG, "imagepath " + imagepath);
            Log.d(TAG, "title " + title);
            Log.d(TAG, "filename " + filename);
            // The cursor is closed before the file is opened because every value needed has
            // already been read.
            c.close();

            try {
                // The open stream is handed to the response as its body, so it is not closed here.
                FileInputStream is = new FileInputStream(imagepath);


                if (params.get("download") != null && params.get("download").equals("true")) {
                    Response response = newChunkedResponse(Response.Status.OK, mimeType, is);
                    response.addHeader("Content-Disposition", "attachment;filename=" + filename);
                    return response;
                } else {
                    Response response = newChunkedResponse(Response.Status.OK, mimeType, is);
                    response.addHeader("Cache-Control", "max-age=290304000, public");

                    return response;

                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "file " + imagepath + " not found!");
            }
        } else if (c != null) {
            c.close();
        }

        return notFound();


    }



    @Override
    public Response serveHttp(IHTTPSession session) {
        Method method = session.getMethod();
        Log.d(TAG, "jpg mimeType " + mimeTypes().get("json"));
        String uri = session.getUri();
        Map<String, String> params = session.getParms();

        Log.d(TAG, "URI " + uri);
        Log.d(TAG, "Method " + method);

        Log.d(TAG, "Params ");
        for (String key : params.keySet()
                ) {
            Log.d(TAG, key + " " + params.get(key));

        }
        Log.d(TAG, "End Params");


        // Sign-in comes before the authorization check, so a client without a cookie can still log
        // in.
        if (uri.equals("/signin")) {
            return signIn(session);
        }


        // Computed for every request. It is non-null only for a GET under /static whose asset
        // exists, and it is used in two places below.
        Response staticResponse = serveStatic("/static", session);

        // These four asset folders are served without a cookie so the login page can load its
        // scripts, styles and images; any other /static file needs authorization.
        if ((uri.startsWith("/static/js") ||
                uri.startsWith("/static/css") ||
                uri.startsWith("/static/images") ||
                uri.startsWith("/static/vendor")) &&
                staticResponse != null) {
            return staticResponse;
        }


        if (isAuthorized(session)) {

            // Once the client is authorized, every other existing /static asset is served as well.
            if (staticResponse != null) {
                return staticResponse;
            }
            // If index.html is missing from the assets, this branch falls through to the 404.
            if (uri.equals("/")) {
                Response assetResponse = assetResponse("static/index.html");
                if (assetResponse != null) {
                    return assetResponse;
                }

            } else if (uri.equals("/screen.html")) {
                return assetResponse("static/screen.html");
            } else if (uri.equals("/images/list")) {
                return listImages(session);
            } else if (uri.equals("/images/thumbnail")) {
                // A thumbnail can be addressed by MediaStore id or by file path. Integer.parseInt
                // throws on a non-numeric id, and a request with neither parameter gets the 404.
                if (params.get("id") != null) {

                    int id = Integer.parseInt(params.get("id"));
                    return imageThumbnail(id);
                } else if (params.get("path") != null) {
                    return imageByPath(params.get("path"));
                }


            } else if (uri.equals("/images/fullimage")) {
                if (params.get("id") != null) {
                    int id = Integer.parseInt(params.get("id"));
                    return imageFile(id, params);
                }
            } else if (uri.equals("/images/download")) {
                return imageDownload(session);
            } else if (uri.equals("/images/folders")) {
                return imageFolders();
            } else if (uri.equals("/images/folder/download")) {
                return folderDownload(session);
            } else if (uri.equals("/path")) {
                return pathResponse(session);
            } else if (uri.equals("/file")) {
                return fileResponse(session);
            } else if (uri.equals("/file/download")) {
                return fileDownload(session);
            } else if (uri.equals("/videos")) {
                return videosResponse(session);
            } else if (uri.equals("/video/thumbnail")) {
                return videoThumbnail(session);
            } else if (uri.equals("/video/folders")) {
                return videoFoldersResponse(session);
            } else if (uri.equals("/musics")) {
                return musicsResponse(session);
            } else if (uri.equals("/heartbeat")) {
                return heartbeat(session);
            } else if (uri.equals("/isScreenStreamOpen")) {
                return screenStreamStatus(session);
            } else if (uri.equals("/defaultTab")) {
                return defaultTab(session);
            } else if (uri.equals("/upload")) {
                return uploadFile(session);
            } else if (uri.equals("/appFolder")) {
                return appFolder(session);
            } else if (uri.equals("/uploadFinish")) {
                return finishUpload(session);
            } else if (uri.equals("/deleteFile")) {
                return deleteFile(session);
            } else if (uri.equals("/createFolder")) {
                return createFolder(session);
            } else if (hasRoute(uri)) {

                return routeRequest(uri, session);
            }

        } else {
            // Unauthorized requests for anything else get the login page with status 200 rather
            // than an error status.
            return assetResponse("static/login.html");
        }
        return notFound();
    }

    /**
     * Serializes any DTO with the JSON MIME type; used by the handlers that need no extra headers.
     */
    protected Response jsonResponse(BaseDTO data) {

        return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(data));
    }

    /**
     * Builds the response through the provider registered for this exact URI, or returns 404 when
     * none is registered.
     */
    protected Response routeRequest(String uri, IHTTPSession session) {
        if (routes.get(uri) != null) {
            return routes.get(uri).createResponse(session);
        }

        return notFound();
    }

    /** The whole body: available() alone may miss bytes that are still on their way. */
    private byte[] readBody(IHTTPSession session) throws IOException {
        byte[] buffer = new byte[(int) ((HTTPSession) session).getBodySize()];
        new DataInputStream(session.getInputStream()).readFully(buffer);
        return buffer;
    }

    /**
     * Reads the whole body, decodes it with the platform charset and maps it to cl with Gson. It
     * returns null when reading fails, and Gson also yields null for an empty body, so callers
     * receive null in both cases.
     */
    public <T> T readJsonBody(IHTTPSession session, Class<T> cl) {
        InputStream bodyStream = session.getInputStream();
        try {
            Log.d(TAG, "available " + bodyStream.available());
            byte[] buffer = readBody(session);
            String body = new String(buffer);

            T result = gson.fromJson(body, cl);
            Log.d(TAG, "post " + body);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * authToken is derived here and not in setPassword, so changing the password takes effect only
     * at the next start.
     */
    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        if (password != null) {
            // Example: "ab" encodes to "YWI=", and NO_PADDING drops the "=" to give "YWI". signIn
            // encodes the submitted password the same way, so the two strings can be compared
            // directly.
            authToken = Base64.encodeToString(password.getBytes(), Base64.NO_PADDING);

        }
        super.start(timeout, daemon);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The first registration for a URI wins; a duplicate is logged and ignored, so replacing a
     * provider requires removeRoute first.
     */
    public void registerRoute(String uri, ResponseProvider responseProvider) {
        if (routes.containsKey(uri)) {
            Log.e(TAG, "路由: " + uri + " 已存在");
            return;
        } else {
            routes.put(uri, responseProvider);
        }
    }

    /**
     * Writes dirPath into the zip under base, recursing into directories. Example: base
     * "FileTransfer" with "/sdcard/Music", which holds a.mp3, yields the entries
     * "FileTransfer/Music/" and "FileTransfer/Music/a.mp3". An IOException on one file is logged
     * and that file is left out. parent is passed down unchanged.
     */
    protected void addToZip(ZipEntry parent, String base, String dirPath, ZipOutputStream zout, int bufferSize, String mediaType) {
        //把文件加入到压缩包中
        String basePath = this.basePath;
        File file = new File(dirPath);
        if (TextUtils.isEmpty(basePath)) {
            basePath =  file.getParent();

        }
        if (!file.exists()) {
            return;
        }
        Log.d(TAG, "addFileToZip " + file.getName());
        if (file.isFile()) {
            // With media type "video", files other than mkv and mp4 are skipped. Directories are
            // still walked and still get their own entries, even when none of their files qualify.
            if (mediaType != null && mediaType.equals("video")) {
                String extension = fileExtension(file.getAbsolutePath()).toLowerCase();
                if (!extension.equals("mkv") && !extension.equals("mp4")) {
                    return;
                }


            }
            // Entry names always use '/' whatever the file system, and the base prefix keeps
            // everything inside the top-level folder the caller created.
            ZipEntry zn = new ZipEntry(base + "/" + file.getName());
            try {
                zout.putNextEntry(zn);

                InputStream in = new FileInputStream(file);
                // bufferSize only sets how many bytes are copied per read; it has no effect on the
                // archive contents.
                byte[] byteBuffer = new byte[bufferSize];
                int len = -1;
                while ((len = in.read(byteBuffer)) != -1) {
                    zout.write(byteBuffer, 0, len);

                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }


        } else if (file.isDirectory()) {
            String entryPath = base + "/" + file.getName();
            // A ZipEntry whose name ends in '/' is treated as a directory, so the trailing slash
            // is added when it is missing.
            if (entryPath.charAt(entryPath.length() - 1) != '/') {
                entryPath = entryPath + "/";
            }
            ZipEntry zn = new ZipEntry(entryPath);

            try {
                zout.putNextEntry(zn);


                // listFiles returns null for an unreadable directory or on an I/O error; an empty
                // array is substituted so such a directory just gets an empty entry.
                File[] children = file.listFiles();
                for (File child : children != null ? children : new File[0]) {
                    addToZip(parent, base + "/" + file.getName(), child.getAbsolutePath(), zout, bufferSize, mediaType);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Answers a GET whose URI starts with dir from the APK assets, using the URI without its
     * leading slash as the asset path. Example: "/static/js/app.js" opens "static/js/app.js".
     * Other methods, other prefixes and missing assets all return null.
     */
    public Response serveStatic(String dir, IHTTPSession session) {
        String uri = session.getUri();
        String path = uri.substring(1);
        Method method = session.getMethod();


        if (uri.indexOf(dir) == 0) {
            Log.d(TAG, "match static dir");
            if (method == Method.GET) {

                return assetResponse(path);
            }
        }
        return null;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        Log.d(TAG, "openWebSocket");

        WebSocketHandler handler = new WebSocketHandler(handshake);
        handler.setListener(new WebSocketHandler.WebSocketListener() {
            @Override
            public void onOpen() {
                // Each queued text is wrapped in a TextDTO marked as coming from "phone", so the
                // page can tell it apart from its own messages.
                for (String message : pendingTexts) {
                    TextDTO textDTO = new TextDTO();
                    textDTO.setText(message);
                    textDTO.setFrom("phone");
                    handler.sendMessage(gson.toJson(textDTO));

                }
            }

            @Override
            public void onMessage(String message) {
                if (listener != null) {
                    // Called directly here rather than posted through mainHandler, so the Listener
                    // runs on whatever thread delivers the socket message.
                    listener.onMessage(message);
                }
            }

            @Override
            public void onClose() {
                sessions.remove(handler);

            }
        });

        sessions.add(handler);

        return handler;
    }

    /**
     * Lists every audio row, newest first; an empty selection string means no filter. A null or
     * empty cursor gives an empty list, which musicsResponse reports as code -1.
     */
    protected List<MusicDTO> queryMusics() {
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "", null, "date_added desc");
        List<MusicDTO> musics = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                MusicDTO music = new MusicDTO();
                music.setName(c.getString(c.getColumnIndex(AudioColumns.DISPLAY_NAME)));
                music.setArtist(c.getString(c.getColumnIndex(AudioColumns.ARTIST)));
                music.setId(c.getInt(c.getColumnIndex(AudioColumns._ID)));
                music.setDuration(c.getLong(c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)));
                music.setAbsoultePath(c.getString(c.getColumnIndex(AudioColumns.DATA)));
                music.setFolder(false);
                musics.add(music);


            } while (c.moveToNext());

        }
        if (c != null) {
            c.close();
        }

        return musics;
    }


    /**
     * The text is kept for sockets opened later; sockets that are already open are not sent it
     * here.
     */
    public void queueText(String text) {

        this.pendingTexts.add(text);
    }

    /**
     * Reports the tab chosen by AppUtils.getDefaultTab so the page can open on it.
     */
    protected Response defaultTab(IHTTPSession session) {

        TabDTO tabDTO = new TabDTO();
        tabDTO.setTab(AppUtils.getDefaultTab(context));

        return jsonResponse(tabDTO);
    }


    /**
     * Lists videos newest first. It returns null when the cursor is null or empty, and callers
     * replace that with an empty DTO or an error message. Rows whose file no longer exists trigger
     * a media scan and are left out.
     */
    protected VideosDTO queryVideos() {

        Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "", null, "date_added desc");

        if (c != null && c.moveToFirst()) {

            List<VideoDTO> videos = new ArrayList<>();
            do {
                // _ID and TITLE come through AudioColumns but are the shared base and media column
                // names, so they read the video rows correctly.
                int id = c.getInt(c.getColumnIndex(AudioColumns._ID));
                String title = c.getString(c.getColumnIndex(AudioColumns.TITLE));
                String filepath = c.getString(c.getColumnIndex(VideoColumns.DATA));
                long duration = c.getLong(c.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));

                File file = new File(filepath);
                if (!file.exists()) {
                    mainHandler.post(() -> {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    });
                    // In a do-while, continue jumps to the loop condition, so moveToNext still
                    // advances past the missing file.
                    continue;
                }

                VideoDTO videoDTO = new VideoDTO();
                videoDTO.setId(id);
                videoDTO.setName(title);
                videoDTO.setAbsoultePath(filepath);
                videoDTO.setDuration(duration);
                videos.add(videoDTO);
            } while (c.moveToNext());
            c.close();
            VideosDTO videoDTO = new VideosDTO();
            videoDTO.setVideoList(videos);
            return videoDTO;

        } else if (c != null) {
            c.close();
        }
        return null;
    }


    /**
     * Sends the same text frame to every open socket.
     */
    public void broadcast(String message) {
        for (WebSocketHandler handler : sessions) {
            handler.sendMessage(message);

        }
    }

    /**
     * Always answers code 0, so a client can use it to check that the server is reachable and the
     * cookie is still accepted.
     */
    protected Response heartbeat(IHTTPSession session) {
        BaseDTO dto = new BaseDTO();
        dto.setCode(0);
        return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(dto));

    }

    /**
     * Groups MediaStore images by the name of their parent directory, newest first. Example:
     * "/sdcard/DCIM/Camera/a.jpg" gives folderName "Camera" and folderPath "/sdcard/DCIM/Camera".
     * The map keys are the folder ids that folderDownload later receives.
     */
    protected Map<String, ImageFolderDTO> queryImageFolders() {
        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, "date_added desc");

        Map<String, ImageFolderDTO> folders = new HashMap<>();
        if (c != null && c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                String imagepath = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                String[] parts = imagepath.split("/");
                // A path with no slash splits into a single part and has no parent directory name,
                // so that row is skipped.
                if (parts.length < 2) {
                    continue;
                }
                String folderName = parts[parts.length - 2];
                String folderPath = imagepath.substring(0, imagepath.lastIndexOf("/"));

                ImageFolderDTO folderDTO = folders.get(folderName);

                if (folderDTO == null) {
                    folderDTO = new ImageFolderDTO();
                    folders.put(folderName, folderDTO);
                }
                // The name and path are set again for every image, so the stored path is that of
                // the last row seen under this key.
                folderDTO.setFolderName(folderName);
                folderDTO.setAbsoultePath(folderPath);
                if (folderDTO.getImageIds() == null) {
                    folderDTO.setImageIds(new ArrayList<>());
                }
                List<String> imageIds = folderDTO.getImageIds();
                imageIds.add(id + "");
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        return folders;


    }


    protected boolean hasRoute(String uri) {
        return routes.containsKey(uri);
    }

    /**
     * Returns the folders as a list; the order is that of HashMap iteration, not the newest-first
     * order of the query.
     */
    protected Response imageFolders() {
        Map<String, ImageFolderDTO> folders = queryImageFolders();
        List<ImageFolderDTO> imageFolderDTOS = new ArrayList<>();
        for (String key : folders.keySet()) {
            imageFolderDTOS.add(folders.get(key));
        }

        ImageFoldersDTO data = new ImageFoldersDTO();
        data.setCode(0);
        data.setFolders(imageFolderDTOS);
        String json = gson.toJson(data);


        return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), json);
    }

    /**
     * Code 0 when a provider is registered for /screen.mjpeg, otherwise 1, so stream availability
     * is tied to that route being registered.
     */
    protected Response screenStreamStatus(IHTTPSession session) {
        BaseDTO dto = new BaseDTO();

        dto.setCode(getRoute("/screen.mjpeg") == null ? 1 : 0);
        return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(dto));
    }

    /**
     * Opens an APK asset and picks the MIME type from its extension; an extension that mimeTypes
     * does not know gives a null type. A missing asset returns null, and callers either test for
     * that or pass it on.
     */
    public Response assetResponse(String path) {
        AssetManager assetManager = context.getAssets();

        try {
            InputStream is = assetManager.open(path);
            String extension = fileExtension(path);
            return newChunkedResponse(Response.Status.OK, mimeTypes().get(extension), is);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "文件不存在 " + path);
        }

        return null;
    }

    /**
     * Only the full list is supported: any request with a path parameter gets a 404, and an empty
     * library gives code -1.
     */
    protected Response musicsResponse(IHTTPSession session) {
        String path = session.getParms().get("path");
        if (path == null) {
            List<MusicDTO> list = queryMusics();
            Response.Status status;
            String mime;
            String json;
            if (list.size() == 0) {
                BaseDTO dto = new BaseDTO();
                dto.setCode(-1);
                dto.setMessage("没有音乐");
                status = Response.Status.OK;
                mime = mimeTypes().get("json");
                json = gson.toJson(dto);

            } else {
                MusicsDTO musicsDTO = new MusicsDTO();

                musicsDTO.setChildren(list);
                json = gson.toJson(musicsDTO);

                Log.d(TAG, json);
                status = Response.Status.OK;
                mime = mimeTypes().get("json");

            }

            return newFixedLengthResponse(status, mime, json);
        } else {
            return notFound();
        }


    }

    /**
     * Finds the MediaStore id whose _data equals path exactly and serves its thumbnail; no
     * matching row gives a 404.
     */
    public Response imageByPath(String path) {
        String[] projection = new String[]{"_id"};
        String[] selectionArgs = new String[]{path};


        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_data=?", selectionArgs, "date_added");

        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex("_id"));
            c.close();
            return imageThumbnail(id);


        } else if (c != null) {
            c.close();
        }
        return notFound();
    }

    /**
     * rootDir stays null when the folder is missing and mkdir fails. mkdir creates only the last
     * path segment, so the parent directory has to exist already.
     */
    public void initAppFolder() {
        File appFolder = AppUtils.getFftDirectory();
        if (appFolder.exists()) {
            rootDir = appFolder.getAbsolutePath();
        } else {

            if (appFolder.mkdir()) {
                rootDir = appFolder.getAbsolutePath();


            }
        }


    }


    /**
     * Builds a two-level tree: one folder node per distinct parent directory, holding the videos
     * inside it. Nodes are matched by absolute path through a linear scan of the folders found so
     * far. Only the root's children are filled in before serialization.
     */
    protected Response videoFoldersResponse(IHTTPSession session) {
        File storageDir = Environment.getExternalStorageDirectory();

        VideosDTO videosDTO = queryVideos();
        if (videosDTO == null) {
            videosDTO = new VideosDTO();
        }
        VideoDTO rootVideo = new VideoDTO();

        for (VideoDTO video : videosDTO.getVideoList()) {
            File parentFile = new File(video.getAbsoultePath()).getParentFile();
            if (parentFile != null) {
                VideoDTO folderVideo = null;
                for (VideoDTO dto : rootVideo.getChildren()) {
                    if (dto.getAbsoultePath().equals(parentFile.getAbsolutePath())) {
                        folderVideo = dto;
                        break;
                    }
                }
                if (folderVideo == null) {
                    folderVideo = new VideoDTO();
                    folderVideo.setName(parentFile.getName());
                    folderVideo.setAbsoultePath(parentFile.getAbsolutePath());
                    folderVideo.setFolder(true);
                    folderVideo.setRootPath(storageDir.getAbsolutePath());
                    folderVideo.setPath(parentFile.getPath());


                    rootVideo.getChildren().add(folderVideo);
                }
                folderVideo.getChildren().add(video);
            }
        }

        String json = gson.toJson(rootVideo);

        return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), json);


    }

    /**
     * Returns the text after the last dot, lower-cased. Example: "Movie.MP4" gives "mp4". A name
     * with no dot gives lastIndexOf -1, so the substring starts at 0 and the whole name is
     * returned, as in "README" giving "readme".
     */
    public String fileExtension(String name) {
        return name.substring(name.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Same pipeline as imageThumbnail but for a video id: 150 px wide, centre square, PNG, and a
     * long cache header.
     */
    protected Response videoThumbnail(IHTTPSession session) {
        String id = session.getParms().get("id");


        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(id), MediaStore.Images.Thumbnails.MINI_KIND, null);
        bitmap = scaleBitmap(bitmap, 150);
        bitmap = cropSquare(bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);


        InputStream thumbnailStream = new ByteArrayInputStream(baos.toByteArray());

        Response response = newChunkedResponse(Response.Status.OK, mimeTypes().get("png"), thumbnailStream);
        response.addHeader("Cache-Control", "max-age=290304000, public");

        return response;


    }

    /**
     * Returns the provider for an exact URI, or null; screenStreamStatus relies on that null.
     */
    public ResponseProvider getRoute(String route) {
        return routes.get(route);
    }


    /**
     * Without path it returns all videos, or code -1 when there are none. With path it keeps only
     * videos whose absolute path contains path anywhere, so "/Movies" matches both
     * "/sdcard/Movies/a.mp4" and "/sdcard/Old/Movies2/b.mp4".
     */
    protected Response videosResponse(IHTTPSession session) {
        String path = session.getParms().get("path");

        if (path == null) {
            VideosDTO videosDTO = queryVideos();
            if (videosDTO == null) {
                BaseDTO dto = new BaseDTO();
                dto.setCode(-1);
                dto.setMessage("No Video!");
                return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(dto));

            } else {
                return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(videosDTO));

            }
        } else {

            VideosDTO videosDTO = queryVideos();
            if (videosDTO == null) {
                videosDTO = new VideosDTO();
            }
            // Walking the list backwards means each removal shifts only entries already checked.
            for (int i = videosDTO.getVideoList().size() - 1; i >= 0; i--) {
                if (!videosDTO.getVideoList().get(i).getAbsoultePath().contains(path)) {
                    videosDTO.getVideoList().remove(i);
                }
            }
            videosDTO.setAbsoultePath(path);
            return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(videosDTO));


        }

    }

    /**
     * Removing a route that is not registered does nothing.
     */
    public void removeRoute(String route) {
        if (routes.containsKey(route)) {
            routes.remove(route);
        }
    }

    /**
     * POST expects a JSON body with paths, basePath and type and always answers with a new ticket
     * id. If paths is missing or the JSON is malformed, no entry is stored and the later GET
     * returns 404. GET with that id zips every path under "FileTransfer/" on a worker thread. The
     * ticket is not removed after the GET, so the same id can be fetched again.
     */
    protected Response fileDownload(IHTTPSession session) {
        if (session.getMethod() == Method.POST) {
            String tempId = UUID.randomUUID().toString();
            try {
                JSONObject data = new JSONObject(readBodyString(session));
                JSONArray paths = data.optJSONArray("paths");
                if (paths != null) {
                    List<String> filePaths = new ArrayList<>();
                    for (int i = 0; i < paths.length(); i++) {
                        filePaths.add(paths.optString(i));
                    }
                    fileDownloads.put(tempId, filePaths);
                }

                basePath = data.optString("basePath");
                mediaTypes.put(tempId, data.optString("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            DownloadImageInfoDTO downloadImageInfo = new DownloadImageInfoDTO();
            downloadImageInfo.setId(tempId);
            return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(downloadImageInfo));


        } else {
            String id = session.getParms().get("id");

            if (id == null) {
                return notFound();
            }
            List<String> paths = fileDownloads.get(id);
            if (paths == null) {
                return notFound();
            }
            // The buffer is the response body and the worker thread writes into it through
            // PipeOutputStream, so the response is read while the zip is still being written.
            PipeBuffer buffer = new PipeBuffer(512);


            new Thread(new Runnable() {
                @Override
                public void run() {

                    ZipOutputStream zipOutputStream = null;
                    try {
                        PipeOutputStream stream = new PipeOutputStream(buffer);
                        zipOutputStream = new ZipOutputStream(stream);

                        // The top-level directory entry that every addToZip call below nests
                        // under.
                        ZipEntry zipEntry = new ZipEntry("FileTransfer/");
                        zipOutputStream.putNextEntry(zipEntry);

                        for (String path : paths) {
                            addToZip(zipEntry, "FileTransfer", path, zipOutputStream, 512, mediaTypes.get(id));
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        // close writes the zip's central directory; without it the archive cannot
                        // be opened.
                        zipOutputStream.flush();
                        zipOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }).start();


            Response response = newChunkedResponse(Response.Status.OK, "application/x-zip-compressed", buffer);
            response.addHeader("Content-Disposition", "attachment;filename=FileTransfer.zip");
            return response;


        }


    }

    /**
     * Streams one file with basic Range support. Only the start offset of the range is used, and
     * the response always runs to the end of the file. Example: a 1000-byte file with
     * "bytes=100-499" skips 100 bytes and sends Content-Length 900 with content-range "bytes
     * 100-999/1000". An I/O error after the existence check returns null.
     */
    protected Response fileResponse(IHTTPSession session) {
        String filePath = session.getParms().get("path");
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return notFound();
        } else {
            String extension = fileExtension(file.getName());
            try {
                String range = session.getHeaders().get("range");

                long position = 0;
                if (range != null) {
                    range = range.replace("bytes=", "");
                    // The range header drops its "bytes=" prefix and the text before the dash
                    // becomes the start position; a header such as "bytes=-500" has an empty start
                    // and makes parseLong throw.
                    position = Long.parseLong(range.split("-")[0]);
                }


                FileInputStream inputStream = new FileInputStream(file);


                inputStream.skip(position);
                String mimeType = mimeTypes().get(extension.toLowerCase());
                // For video types the MIME type is cleared unless AppUtils.isProOrActive passes,
                // so the browser is not told the stream is video.
                if (mimeType != null && mimeType.startsWith("video")) {
                    if (!AppUtils.isProOrActive(context)) {
                        mimeType = null;
                    }
                }

                // With no Range header the response is 200 with the full length; otherwise it is
                // 206 with the remaining length and a content-range header.
                if (range == null) {
                    Response response = newChunkedResponse(Response.Status.OK, mimeType, inputStream);
                    response.addHeader("Content-Disposition", "inline;filename=" + file.getName());
                    response.addHeader("content-length", file.length() + "");
                    return response;
                } else {
                    Response response = newChunkedResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream);
                    response.addHeader("Content-Disposition", "inline;filename=" + file.getName());
                    response.addHeader("Content-Length", (file.length() - position) + "");
                    String responseRange = "bytes " + position + "-" + (file.length() - 1) + "/" + file.length();
                    response.addHeader("content-range", responseRange);
                    return response;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        return null;
    }

    /**
     * Lists one directory. "/", "/download" and "/FFT" are aliases for the external storage root,
     * its Downloads folder and its FFT folder, and any other value is used as an absolute path.
     * Each path field is made relative by removing the storage root: "/storage/emulated/0/DCIM"
     * becomes "/DCIM". A null or missing path gives code -1.
     */
    protected Response pathResponse(IHTTPSession session) {
        String path = session.getParms().get("path");
        BaseDTO dto;
        if (path != null) {
            File storageDir = Environment.getExternalStorageDirectory();

            File file;
            if (path.equals("/")) {
                file = storageDir;
            } else if (path.equals("/download")) {
                file = new File(storageDir, Environment.DIRECTORY_DOWNLOADS);
                Log.d(TAG, "download dir path " + file.getAbsolutePath());
            } else if (path.equals("/FFT")) {
                file = new File(storageDir, "FFT");

            } else {
                file = new File(path);
            }

            if (file.exists()) {
                FileDTO rootFile = new FileDTO();
                rootFile.setName(file.getName());
                rootFile.setPath(file.getAbsolutePath().replace(storageDir.getAbsolutePath(), ""));
                rootFile.setAbsoultePath(file.getAbsolutePath());
                rootFile.setFolder(file.isDirectory());
                rootFile.setRootPath(storageDir.getAbsolutePath());
                List<File> files = new ArrayList<>();
                // For a plain file, listFiles returns null, so the result is that file with no
                // children.
                File[] children = file.listFiles();
                for (File child : children != null ? children : new File[0]) {

                    files.add(child);
                }
                // String.compareTo is case-sensitive and compares UTF-16 code units, so uppercase
                // names sort before lowercase ones and folders are mixed in with files.
                Collections.sort(files, new Comparator<File>() {
                    public int compareByName(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }

                    @Override
                    public int compare(File o1, File o2) {
                        return compareByName(o1, o2);
                    }
                });
                for (File child : files) {
                    FileDTO data = new FileDTO();
                    data.setName(child.getName());
                    data.setPath(child.getAbsolutePath().replace(storageDir.getAbsolutePath(), ""));
                    data.setAbsoultePath(child.getAbsolutePath());
                    data.setFolder(child.isDirectory());
                    data.setRootPath(storageDir.getAbsolutePath());
                    rootFile.getChildren().add(data);
                }
                return jsonResponse(rootFile);
            } else {
                dto = new BaseDTO();

            }

        } else {
            dto = new BaseDTO();

        }
        dto.setCode(-1);
        dto.setMessage("路径不存在");
        return jsonResponse(dto);
    }


    protected Response folderDownload(IHTTPSession session) {
        if (session.getMethod() == Method.POST) {
            InputStream bodyStream = session.getInputStream();
            try {
                Log.d(TAG, "available " + bodyStream.available());
                byte[] buffer = readBody(session);
                String body = new String(buffer);
                JSONArray array = new JSONArray(body);

                List<String> ids = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    if (array.optString(i) != null) {
                        ids.add(array.optString(i));
                    }
                }

                String tempId = UUID.randomUUID().toString();
                folderDownloads.put(tempId, ids);
                DownloadImageInfoDTO downloadImageInfo = new DownloadImageInfoDTO();
                downloadImageInfo.setId(tempId);
                return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(downloadImageInfo));


            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return notFound();

        } else {
            String id = session.getParms().get("id");

            if (id == null) {
                return notFound();
            }
            List<String> imageFolders = folderDownloads.get(id);
            if (imageFolders == null) {
                return notFound();
            }
            // The folder map is built on the request thread before the worker starts, so the zip
            // reflects the library at the moment of the GET.
            Map<String, ImageFolderDTO> folders = queryImageFolders();


            PipeBuffer buffer = new PipeBuffer(512);


            new Thread(new Runnable() {
                @Override
                public void run() {

                    ZipOutputStream zipOutputStream = null;
                    try {
                        PipeOutputStream stream = new PipeOutputStream(buffer);
                        zipOutputStream = new ZipOutputStream(stream);

                        ZipEntry zipEntry = new ZipEntry("FileTransfer/");
                        zipOutputStream.putNextEntry(zipEntry);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    // This loop's id is a folder name; it shadows the ticket id only inside the
                    // loop, so the remove after the loop still uses the ticket id.
                    for (String id : imageFolders) {
                        ImageFolderDTO folder = folders.get(id);


                        if (folder != null) {
                            // One directory entry per folder, so images are grouped by folder name
                            // inside the archive.
                            ZipEntry zipEntry = new ZipEntry("FileTransfer/" + folder.getFolderName() + "/");

                            try {
                                zipOutputStream.putNextEntry(zipEntry);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            for (String imageId : folder.getImageIds()) {
                                String[] projection = new String[]{"_data", "title"};
                                String[] selectionArgs = new String[]{imageId};
                                Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=?", selectionArgs, "date_added");

                                if (c != null && c.moveToFirst()) {
                                    String imagepath = c.getString(c.getColumnIndex("_data"));
                                    String title = c.getString(c.getColumnIndex("title"));
                                    String filename = imagepath.substring(imagepath.lastIndexOf("/") + 1);


                                    Log.d(TAG, "imagepath " + imagepath);
                                    Log.d(TAG, "title " + title);
                                    Log.d(TAG, "filename " + filename);
                                    try (InputStream is = new FileInputStream(imagepath)) {

                                        ZipEntry zn = new ZipEntry("FileTransfer/" + folder.getFolderName() + "/" + filename);

                                        zipOutputStream.putNextEntry(zn);
                                        byte[] byteBuffer = new byte[512];
                                        int len = -1;
                                        while ((len = is.read(byteBuffer)) != -1) {
                                            zipOutputStream.write(byteBuffer, 0, len);

                                        }


                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "file " + imagepath + " not found!");
                                    } catch (ZipException e) {

                                        Log.e(TAG, "ZipException");
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();

                                        // Any other I/O error ends the current folder's image
                                        // loop; the following folders are still written.
                                        break;
                                    }
                                    c.close();
                                }
                            }

                        }
                    }


                    try {
                        zipOutputStream.flush();
                        zipOutputStream.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            // A second close on an already closed ZipOutputStream does nothing, so
                            // the finally block only matters when the first close did not run.
                            zipOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    folderDownloads.remove(id);
                }
            }).start();


            Response response = newChunkedResponse(Response.Status.OK, "application/x-zip-compressed", buffer);
            response.addHeader("Content-Disposition", "attachment;filename=FileTransfer.zip");


            return response;


        }


    }

    /**
     * Receives one raw part of a file upload; the body holds the bytes themselves, not multipart
     * data. Part "1" creates or truncates the target file and every other part appends, so parts
     * must arrive in order and one at a time. Example: a file sent in three parts uses part=1, 2
     * and 3, with last=true on the third. A missing fname or part gives code 1, and a missing path
     * falls back to rootDir.
     */
    public Response uploadFile(IHTTPSession session) {
        Map<String, String> params = session.getParms();
        String fname = params.get("fname");
        String partIndex = params.get("part");
        String path = params.get("path");
        String isLast = params.get("last");
        String folderPath = params.get("folder");

        Log.d(TAG, "fname " + fname + " part " + partIndex + " path " + path + " isLast " + isLast + " folder " + folderPath);

        String json;

        if (TextUtils.isEmpty(fname) || TextUtils.isEmpty(partIndex)) {
            BaseDTO dto = new BaseDTO();
            dto.setCode(1);
            dto.setMessage("参数不对");
            json = gson.toJson(dto);
            return newFixedLengthResponse(json);
        }


        if (TextUtils.isEmpty(path)) {
            path = rootDir;
        }
        InputStream is = session.getInputStream();

        byte[] buffer = new byte[1024];

        BaseDTO dto = new BaseDTO();

        try {

            File parent = new File(path);

            if (!parent.isDirectory()) {
                // Missing parent directories are created before the file is opened.
                parent.mkdirs();
            }


            File file = new File(path, fname);
            // Appending for every part after the first is what joins the parts back into one file.
            boolean append = !partIndex.equals("1");
            FileOutputStream fos = new FileOutputStream(file, append);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            int len = 0;

            // The loop reads exactly the declared body size so it does not block waiting for bytes
            // the client will never send.
            long totalLen = ((HTTPSession) session).getBodySize();


            // read returns -1 at end of stream; that would add 1 to totalLen, but the len >= 0
            // test stops the loop before any such value is used.
            while (totalLen > 0 && len >= 0) {

                len = is.read(buffer, 0, buffer.length);
                totalLen = totalLen - len;

                if (len >= 0) {
                    bos.write(buffer, 0, len);

                }
            }


            bos.flush();
            bos.close();
            // Only the final part triggers the media scan and, when no folder parameter was sent,
            // onFileReady; both are skipped when no listener is set.
            if (isLast != null && isLast.equals("true")) {
                if (listener != null) {
                    mainHandler.post(() -> {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        if (folderPath == null) {
                            listener.onFileReady(file);
                        }
                    });
                }
            }

            dto.setCode(0);
            dto.setMessage("保存到: " + path);

        } catch (IOException e) {
            e.printStackTrace();
            dto.setCode(1);
            dto.setMessage("IO异常，请重试");
        }
        json = gson.toJson(dto);
        return newFixedLengthResponse(json);
    }

    /**
     * Closes a folder upload: once every file has been sent, the client names the folder and, if
     * it exists, onFileReady is posted with the folder rather than each file. A missing parameter
     * or a missing folder gives code 1.
     */
    public Response finishUpload(IHTTPSession session) {


        String folderPath = session.getParms().get("folder");

        Log.d(TAG, "folderPath " + folderPath);

        String json;
        if (folderPath == null) {
            BaseDTO dto = new BaseDTO();
            dto.setCode(1);
            dto.setMessage("参数不对");
            json = gson.toJson(dto);
        } else {
            BaseDTO dto = new BaseDTO();
            dto.setCode(1);
            dto.setMessage("参数不对");
            File file = new File(folderPath);
            if (file.exists()) {
                dto.setCode(0);
                dto.setMessage("OK");
                mainHandler.post(() -> {
                    listener.onFileReady(file);

                });
            }
            json = gson.toJson(dto);

        }
        return newFixedLengthResponse(json);


    }

    /**
     * Returns the ids of images whose files still exist, newest first. Stale rows get a media scan
     * so later listings can drop them.
     */
    public Response listImages(IHTTPSession session) {
        String[] projection = new String[]{"_id", "_data"};
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, "date_added desc");
        ImagesDTO dto = new ImagesDTO();

        List<String> imageids = new ArrayList<>();


        if (c != null && c.moveToFirst()) {

            do {
                String filepath = c.getString(c.getColumnIndex("_data"));
                File file = new File(filepath);
                if (file.exists()) {
                    imageids.add(c.getInt(c.getColumnIndex("_id")) + "");
                } else {
                    mainHandler.post(() -> {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    });
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        dto.setCode(0);
        dto.setMessage("");
        dto.setImageIds(imageids);

        String json = gson.toJson(dto);


        return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), json);
    }

    /**
     * Returns the whole body as a platform-charset string, or null when reading fails.
     */
    public String readBodyString(IHTTPSession session) {
        try {
            byte[] buffer = readBody(session);

            return new String(buffer);

        } catch (IOException e) {
            e.printStackTrace();

        }
        return null;

    }

    /**
     * POST stores the ImagesDTO from the body, with its imageIds, under a new ticket id. GET zips
     * those images flat under "FileTransfer/" on a worker thread and removes the ticket when done.
     * Any other method gets a 404.
     */
    public Response imageDownload(IHTTPSession session) {
        if (session.getMethod() == Method.POST) {
            ImagesDTO data = readJsonBody(session, ImagesDTO.class);
            String tempId = UUID.randomUUID().toString();

            imageDownloads.put(tempId, data);
            DownloadImageInfoDTO downloadImageInfo = new DownloadImageInfoDTO();
            downloadImageInfo.setId(tempId);
            return newFixedLengthResponse(Response.Status.OK, mimeTypes().get("json"), gson.toJson(downloadImageInfo));
        } else if (session.getMethod() == Method.GET) {
            String id = session.getParms().get("id");
            if (id == null) {
                return notFound();
            }
            ImagesDTO images = imageDownloads.get(id);
            if (images == null) {
                return notFound();
            }
            PipeBuffer buffer = new PipeBuffer(512);


            new Thread(new Runnable() {
                @Override
                public void run() {

                    ZipOutputStream zipOutputStream = null;
                    try {
                        PipeOutputStream stream = new PipeOutputStream(buffer);
                        zipOutputStream = new ZipOutputStream(stream);

                        ZipEntry zipEntry = new ZipEntry("FileTransfer/");
                        zipOutputStream.putNextEntry(zipEntry);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    for (int i = 0; i < images.getImageIds().size(); i++) {
                        String imageId = images.getImageIds().get(i);
                        String[] projection = new String[]{"_data", "title"};
                        String[] selectionArgs = new String[]{imageId};
                        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=?", selectionArgs, "date_added");

                        if (c != null && c.moveToFirst()) {
                            String imagepath = c.getString(c.getColumnIndex("_data"));
                            String title = c.getString(c.getColumnIndex("title"));
                            String filename = imagepath.substring(imagepath.lastIndexOf("/") + 1);


                            Log.d(TAG, "imagepath " + imagepath);
                            Log.d(TAG, "title " + title);
                            Log.d(TAG, "filename " + filename);
                            try (InputStream is = new FileInputStream(imagepath)) {

                                // All images go into one flat folder, so two files with the same
                                // name from different directories produce a duplicate entry; the
                                // ZipException branch leaves out the second one.
                                ZipEntry zn = new ZipEntry("FileTransfer/" + filename);

                                zipOutputStream.putNextEntry(zn);
                                byte[] byteBuffer = new byte[512];
                                int len = -1;
                                while ((len = is.read(byteBuffer)) != -1) {
                                    zipOutputStream.write(byteBuffer, 0, len);

                                }


                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Log.e(TAG, "file " + imagepath + " not found!");
                            } catch (ZipException e) {

                                Log.e(TAG, "ZipException");
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Any other I/O error stops the whole image loop; the archive is
                                // still closed below with whatever was written so far.
                                break;
                            }
                            c.close();
                        }


                    }

                    try {
                        zipOutputStream.flush();
                        zipOutputStream.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            zipOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    imageDownloads.remove(id);
                }
            }).start();


            Response response = newChunkedResponse(Response.Status.OK, "application/x-zip-compressed", buffer);
            response.addHeader("Content-Disposition", "attachment;filename=FileTransfer.zip");


            return response;

        }

        return notFound();

    }

    /**
     * Accepts the request when no password is set, or when the "user" cookie matches authToken
     * after trimming whitespace from both. Example: with password "ab" the cookie value must be
     * "YWI".
     */
    public boolean isAuthorized(IHTTPSession session) {
        if (authToken == null) {
            return true;
        }

        CookieHandler cookies = session.getCookies();

        if (cookies.read("user") == null) {
            return false;
        }

        if (!authToken.trim().equals(cookies.read("user").trim())) {
            return false;
        }
        return true;
    }


    /**
     * Checks the password parameter against authToken using the same unpadded Base64 encoding. On
     * a match it returns code 0 with a Set-Cookie header carrying the token, which isAuthorized
     * then reads. A wrong or missing password, or a server with no password set, returns code -1.
     */
    public Response signIn(IHTTPSession session) {


        Map<String, String> params = session.getParms();

        if (params == null) {
            return assetResponse("static/login.html");
        }

        BaseDTO dto = new BaseDTO();

        dto.setCode(-1);
        String password = params.get("password");
        if (password != null) {

            String authString = Base64.encodeToString(password.getBytes(), Base64.NO_PADDING);
            if (authToken != null && authToken.equals(authString)) {

                Cookie cookie = new Cookie("user", authString);
                dto.setCode(0);
                Response response = jsonResponse(dto);
                response.addHeader("Set-Cookie", cookie.getHTTPHeader());
                return response;
            }
        }


        return jsonResponse(dto);
    }


    /**
     * Dispatches a JSON delete request by type: "images" goes to deleteImages, which deletes by
     * MediaStore id, and "files" goes to deleteFiles, which deletes by path. An unknown type or a
     * non-POST request returns code 1.
     */
    public Response deleteFile(IHTTPSession session) {
        BaseDTO dto = new BaseDTO();
        String message;
        dto.setCode(0);
        if (session.getMethod() == Method.POST) {
            DeleteDTO data = readJsonBody(session, DeleteDTO.class);

            if (data.getType().equals("images")) {
                return deleteImages(data);
            } else if (data.getType().equals("files")) {
                return deleteFiles(data);
            } else if (data.getType().equals("videos")) {


                message = "删除成功";
            } else {
                message = "无效参数type";
                dto.setCode(1);
            }
        } else {
            message = "无效请求方法";
            dto.setCode(1);
        }
        dto.setMessage(message);

        return newFixedLengthResponse(gson.toJson(dto));
    }

    /**
     * Creates the folder named by the path parameter, intermediate directories included, only when
     * AppUtils.isProOrActive passes. It returns a FileDTO with code 0 and the absolute path. An
     * existing path or a missing parameter gives code 1.
     */
    public Response createFolder(IHTTPSession session) {
        BaseDTO dto = new BaseDTO();
        String json;

        dto.setCode(0);
        if (!AppUtils.isProOrActive(context)) {
            dto.setCode(1);
            dto.setMessage("这是高级版功能");
            json = gson.toJson(dto);

        } else {

            String folder = session.getParms().get("path");
            if (folder != null) {
                File file = new File(folder);
                if (!file.exists()) {
                    file.mkdirs();

                    FileDTO fileDTO = new FileDTO();
                    fileDTO.setCode(0);

                    fileDTO.setAbsoultePath(file.getAbsolutePath());

                    json = gson.toJson(fileDTO);

                } else {
                    dto.setCode(1);
                    dto.setMessage("文件已存在");
                    json = gson.toJson(dto);

                }
            } else {
                dto.setCode(1);
                dto.setMessage("名字不能为空");
                json = gson.toJson(dto);

            }
        }


        return newFixedLengthResponse(json);
    }

    /**
     * Reports rootDir so the page knows where uploads without a path are saved; it is null if
     * initAppFolder could not create the folder.
     */
    public Response appFolder(IHTTPSession session) {
        FileDTO dto = new FileDTO();
        dto.setCode(0);
        dto.setAbsoultePath(rootDir);
        String json = gson.toJson(dto);
        return newFixedLengthResponse(json);
    }

    /**
     * Callbacks to the hosting component. onFileReady and the scan run on the main thread after a
     * final upload part or finishUpload. onMessage comes straight from the socket listener.
     * refresh follows a delete, posted for files and called directly for images.
     */
    public interface Listener {
        void onFileReady(File file);

        void onMessage(String message);

        void refresh();
    }


}
