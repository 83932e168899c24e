package host.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

/**
 * Stand-in for Android's media provider, a part of the host that Robolectric lacks: a small
 * provider for the "media" authority. It indexes the image, video and audio files under external
 * storage by their extension, answers queries on content://media/external/{images,video,audio}/media
 * with their selection, arguments and order, deletes by id (the file too, as the device does),
 * gives thumbnails (an image itself, a video's first frame), and indexes a file again on
 * ACTION_MEDIA_SCANNER_SCAN_FILE. A video's frame and duration come from jcodec (H.264 in MP4), an
 * mp3's duration and artist from mp3agic; other files from MediaMetadataRetriever, which
 * Robolectric answers only for what a test gave it. Tests and the launch class register it.
 */
public class MediaProvider extends ContentProvider {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "mkv", "avi", "mov", "3gp", "webm");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "m4a", "flac", "aac");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database, so the index is rebuilt on every onCreate, unlike Android's media
        // provider, which keeps its database on disk between runs.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video", "audio"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " title TEXT, _display_name TEXT, mime_type TEXT, date_added INTEGER, artist TEXT, duration INTEGER)");
        }
        scan(Environment.getExternalStorageDirectory());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                index(new File(intent.getData().getPath()));
            }
        }, filter);
        return true;
    }

    private void scan(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            index(file);
            return;
        }
        for (File child : children) {
            scan(child);
        }
    }

    private static String tableOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return IMAGES.contains(ext) ? "images" : VIDEOS.contains(ext) ? "video" : AUDIO.contains(ext) ? "audio" : null;
    }

    /** Adds, updates or drops the file's row. */
    private synchronized void index(File file) {
        String table = tableOf(file.getName());
        if (table == null) {
            return;
        }
        if (!file.isFile()) {
            db.delete(table, "_data = ?", new String[]{file.getAbsolutePath()});
            return;
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("mime_type", URLConnection.guessContentTypeFromName(name));
        values.put("date_added", file.lastModified() / 1000);
        if (!table.equals("images")) {
            putMetadata(file, table, values);
        }
        if (db.update(table, values, "_data = ?", new String[]{file.getAbsolutePath()}) == 0) {
            db.insert(table, null, values);
        }
    }

    /**
     * A video's duration from jcodec, an mp3's duration and artist from mp3agic (the ID3v2 tag's,
     * else the ID3v1 tag's); what these can't read, as far as MediaMetadataRetriever has it.
     */
    private static void putMetadata(File file, String table, ContentValues values) {
        try {
            if (table.equals("video")) {
                try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
                    double seconds = FrameGrab.createFrameGrab(channel).getVideoTrack().getMeta().getTotalDuration();
                    values.put("duration", Math.round(seconds * 1000));
                    return;
                }
            } else if (file.getName().toLowerCase(Locale.ROOT).endsWith(".mp3")) {
                Mp3File mp3 = new Mp3File(file);
                values.put("duration", mp3.getLengthInMilliseconds());
                values.put("artist", mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getArtist()
                        : mp3.hasId3v1Tag() ? mp3.getId3v1Tag().getArtist() : null);
                return;
            }
        } catch (IOException | JCodecException | UnsupportedTagException | InvalidDataException | RuntimeException e) {
            // not a file that these packages read
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            values.put("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            values.put("duration", duration == null ? 0 : Long.parseLong(duration));
            retriever.release();
        } catch (RuntimeException | IOException e) {
            values.put("duration", 0);
        }
    }

    /** content://media/external/images/media[/id] gives "images". */
    private static String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The first segment, the volume, is never checked, so an internal URI reaches the same
        // tables, unlike Android, which keeps a separate internal volume.
        if (segments.size() < 3 || !segments.get(2).equals("media")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(1);
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (hasId(uri)) {
            selection = "_id = " + ContentUris.parseId(uri);
            selectionArgs = null;
        }
        return db.query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        if (hasId(uri)) {
            selection = "_id = " + ContentUris.parseId(uri);
            selectionArgs = null;
        }
        try (Cursor c = db.query(table, new String[]{"_data"}, selection, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub; Android's media provider gives a MIME type for its media URIs.
        return null;
    }

    /** A thumbnail: the image itself, or the video's frame as PNG. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        File file;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            file = new File(c.getString(0));
        }
        if (tableOf(uri).equals("video")) {
            file = videoFrame(file);
        }
        // An image is returned whole at full size and mimeTypeFilter and opts are ignored, unlike
        // Android's provider, which returns a thumbnail scaled to the requested size.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private File videoFrame(File video) throws FileNotFoundException {
        Bitmap frame = jcodecFrame(video);
        if (frame == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(video.getAbsolutePath());
                frame = retriever.getFrameAtTime(0);
                retriever.release();
            } catch (RuntimeException | IOException e) {
                frame = null;
            }
        }
        if (frame == null) {
            throw new FileNotFoundException("no frame in " + video);
        }
        File png = new File(getContext().getCacheDir(), "thumb-" + video.getName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return png;
    }

    /** The video's first frame as jcodec decodes it, or null where jcodec can't. */
    private static Bitmap jcodecFrame(File video) {
        Picture picture;
        try (SeekableByteChannel channel = NIOUtils.readableChannel(video)) {
            picture = FrameGrab.createFrameGrab(channel).getNativeFrame();
        } catch (IOException | JCodecException | RuntimeException e) {
            return null;
        }
        if (picture == null) {
            return null;
        }
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        // jcodec's samples are value - 128
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[rgb.getWidth() * rgb.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
        }
        Bitmap frame = Bitmap.createBitmap(pixels, rgb.getWidth(), rgb.getHeight(), Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(frame, picture.getStartX(), picture.getStartY(), picture.getCroppedWidth(), picture.getCroppedHeight());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Always throws in this stub, unlike Android's media provider, which accepts new media
        // rows.
        throw new UnsupportedOperationException("files are indexed from storage");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws in this stub, unlike Android's media provider, which updates existing
        // rows.
        throw new UnsupportedOperationException("files are indexed from storage");
    }
}
