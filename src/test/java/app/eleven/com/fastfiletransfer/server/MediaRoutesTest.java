/*
 * Builds real media under Robolectric's external storage (solid red PNG and JPEG bitmaps, H.264
 * mp4s encoded with jcodec, mp3 frames tagged with mp3agic), then starts the app's server through
 * TestApp and checks the JSON, image and zip answers of its image, video and music routes. Each
 * test writes its files before TestApp.start, so they are already on disk when the server starts;
 * only the upload case relies on a file being indexed afterwards. Requests go through TestApp's
 * get, post and request helpers, and tearDown stops the app after every test so each test starts
 * its own server.
 */
package app.eleven.com.fastfiletransfer.server;

import static app.eleven.com.fastfiletransfer.TestApp.get;
import static app.eleven.com.fastfiletransfer.TestApp.post;
import static app.eleven.com.fastfiletransfer.TestApp.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import app.eleven.com.fastfiletransfer.TestApp;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Images, videos and music through the media provider, from the app's running server. */
@RunWith(RobolectricTestRunner.class)
public class MediaRoutesTest {
    /**
     * Root for every helper's relative path, so a file's folder name (Camera, Pictures, Movies) is
     * simply its parent directory under this root.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @After
    public void tearDown() throws Exception {
        // Stops the server after each test so the next test's start sees only the files that test
        // wrote.
        TestApp.stop();
    }

    /**
     * Writes a solid red bitmap of the given size; the size matters because the thumbnail tests
     * derive their expected square side from it.
     */
    private File image(String path, int width, int height) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the extension, PNG for ".png" and JPEG otherwise; the quality of
            // 90 only affects JPEG, since PNG is lossless.
            bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** An H.264 mp4, 5 frames a second, every frame red. */
    private File video(String path, int seconds) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        // 240 wide and 320 tall, so the video thumbnail is scaled to 150 by 200 and then cropped
        // to a 150 square.
        Picture red = Picture.create(240, 320, ColorSpace.RGB);
        byte[] rgb = red.getPlaneData(0);
        // jcodec keeps samples offset by 128, so 127 is a full channel and -128 an empty one:
        // every pixel becomes R 255, G 0, B 0.
        for (int i = 0; i < rgb.length; i += 3) {
            rgb[i] = 127;
            rgb[i + 1] = -128;
            rgb[i + 2] = -128;
        }
        try (SeekableByteChannel out = NIOUtils.writableChannel(file)) {
            SequenceEncoder encoder = SequenceEncoder.createWithFps(out, Rational.R(5, 1));
            // seconds * 5 frames at 5 frames a second, so 2 seconds gives 10 frames and a track of
            // 2000 ms, the duration the video test expects.
            for (int i = 0; i < seconds * 5; i++) {
                encoder.encodeNativeFrame(red);
            }
            encoder.finish();
        }
        return file;
    }

    /** 100 MPEG-1 layer III frames (128 kbit/s, 44.1 kHz: 2612 ms) with the artist in an ID3v2 tag. */
    private File mp3(String path, String artist) throws Exception {
        // 417 bytes is one frame's length at the stated bit rate and sample rate; each frame gets
        // the same three-byte header and the rest stays zero. 100 frames of 1152 samples at 44100
        // Hz last about 2612 ms.
        byte[] frames = new byte[100 * 417];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
        }
        // The untagged frames go to the cache first because Mp3File reads an existing file and
        // save must write the tagged copy to a different path.
        File raw = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frames.mp3");
        Files.write(raw.toPath(), frames);
        Mp3File mp3 = new Mp3File(raw);
        ID3v2 tag = new ID3v24Tag();
        tag.setArtist(artist);
        mp3.setId3v2Tag(tag);
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        mp3.save(file.getPath());
        return file;
    }

    /** Scaled to 150 px wide, then cropped square by the shorter side. */
    private static Bitmap assertSquareThumbnail(String path, int size) throws IOException {
        // Worked sizes: 300 by 200 scales to 150 by 100 and crops to 100; 100 by 400 scales to 150
        // by 600 and crops to 150.
        HttpURLConnection c = request("GET", path, null);
        assertEquals("image/png", c.getContentType());
        // Decoding the bytes checks that the answer is a real image, not just that it carries the
        // right header.
        Bitmap thumb = BitmapFactory.decodeStream(new ByteArrayInputStream(TestApp.bytes(c)));
        assertEquals(size, thumb.getWidth());
        assertEquals(size, thumb.getHeight());
        return thumb;
    }

    /**
     * Zips take two requests: the POST registers the selection and answers with an id, then a GET
     * with that id streams the zip, whose entry names are returned in stream order.
     */
    private static List<String> zipEntries(String url, String body) throws Exception {
        String id = new JSONObject(post(url, body)).getString("id");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(TestApp.bytes(request("GET", url + "?id=" + id, null))))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        }
        return entries;
    }

    @Test
    public void imagesAreListedWithThumbnailsFullImagesAndFolders() throws Exception {
        File wide = image("DCIM/Camera/wide.png", 300, 200);
        File tall = image("Pictures/tall.jpg", 100, 400);
        TestApp.start();
        // Both helper images are listed, in DCIM/Camera and in Pictures.
        JSONArray ids = new JSONObject(get("/images/list")).getJSONArray("imageIds");
        assertEquals(2, ids.length());

        String wideId = null;
        // Each folder holds one image; the Camera folder's id is kept for the thumbnail and
        // full-image checks, and its path key is spelled "absoultePath" as the server sends it.
        JSONArray folders = new JSONObject(get("/images/folders")).getJSONArray("folders");
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < folders.length(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            names.add(folder.getString("folderName"));
            assertEquals(1, folder.getJSONArray("imageIds").length());
            if (folder.getString("folderName").equals("Camera")) {
                wideId = folder.getJSONArray("imageIds").getString(0);
                assertEquals(wide.getParent(), folder.getString("absoultePath"));
            }
        }
        // A TreeSet sorts the names, so the check does not depend on the order in which the server
        // lists folders.
        assertEquals("[Camera, Pictures]", names.toString());

        assertSquareThumbnail("/images/thumbnail?id=" + wideId, 100);
        // Thumbnails can be asked for by file path as well as by media id.
        assertSquareThumbnail("/images/thumbnail?path=" + tall.getAbsolutePath(), 150);
        // The full image is served byte for byte as stored, not re-encoded.
        assertArrayEquals(Files.readAllBytes(wide.toPath()), TestApp.bytes(request("GET", "/images/fullimage?id=" + wideId, null)));
        // download=true adds an attachment header carrying the file's own name.
        assertEquals("attachment;filename=wide.png",
                request("GET", "/images/fullimage?download=true&id=" + wideId, null).getHeaderField("Content-Disposition"));
    }

    @Test
    public void imagesAndTheirFoldersDownloadAsZipsAndDelete() throws Exception {
        image("DCIM/Camera/wide.png", 300, 200);
        image("DCIM/Camera/small.png", 20, 20);
        image("Pictures/tall.jpg", 100, 400);
        TestApp.start();
        JSONArray ids = new JSONObject(get("/images/list")).getJSONArray("imageIds");
        List<String> images = zipEntries("/images/download", new JSONObject().put("imageIds", ids).toString());
        // Three images give four entries, because the zip starts with a "FileTransfer/" folder
        // entry before the files.
        assertEquals(4, images.size());
        assertEquals("FileTransfer/", images.get(0));
        // Folders are chosen by name; the entries are sorted because their order is not asserted,
        // and both Camera images come with the folder entry.
        assertEquals("[FileTransfer/, FileTransfer/Camera/, FileTransfer/Camera/small.png, FileTransfer/Camera/wide.png]",
                new TreeSet<>(zipEntries("/images/folder/download", "[\"Camera\"]")).toString());
        // Building the zips must leave nothing under storage held open, as reported by
        // TestApp.openFiles.
        assertFalse(TestApp.openFiles().contains(storage.getAbsolutePath()));

        String body = new JSONObject().put("type", "images").put("imageIds", new JSONArray().put(ids.getString(0))).toString();
        // Deleting by media id also removes the row (and the file), so the list drops from 3 to 2.
        assertEquals(0, new JSONObject(post("/deleteFile", body)).getInt("code"));
        assertEquals(2, new JSONObject(get("/images/list")).getJSONArray("imageIds").length());

        // an uploaded image is indexed on the scanner broadcast that the server sends
        post("/upload?fname=new.png&part=1&last=true", "png");
        // Lets the scan broadcast be delivered before listing; the count becomes 2 left plus
        // new.png.
        TestApp.idle();
        assertEquals(3, new JSONObject(get("/images/list")).getJSONArray("imageIds").length());
    }

    @Test
    public void videosAreListedFilteredGroupedAndThumbnailed() throws Exception {
        // A 2-second and a 1-second video in two different folders.
        File movie = video("Movies/a.mp4", 2);
        video("DCIM/b.mp4", 1);
        TestApp.start();
        JSONArray all = new JSONObject(get("/videos")).getJSONArray("videoList");
        assertEquals(2, all.length());
        // Filtering by a folder path keeps only the videos directly in it, here a.mp4.
        JSONObject filtered = new JSONObject(get("/videos?path=" + movie.getParent()));
        assertEquals(1, filtered.getJSONArray("videoList").length());
        // 2 seconds at 5 frames a second gives 10 frames, reported as 2000 ms; the name is
        // reported without its extension.
        assertEquals(2000, filtered.getJSONArray("videoList").getJSONObject(0).getLong("duration"));
        assertEquals("a", filtered.getJSONArray("videoList").getJSONObject(0).getString("name"));

        // Videos are grouped into one folder node per directory, each with its single video as a
        // child.
        JSONArray folders = new JSONObject(get("/video/folders")).getJSONArray("children");
        assertEquals(2, folders.length());
        for (int i = 0; i < folders.length(); i++) {
            assertEquals(1, folders.getJSONObject(i).getJSONArray("children").length());
            assertEquals(true, folders.getJSONObject(i).getBoolean("folder"));
        }
        // the first frame, red
        int pixel = assertSquareThumbnail("/video/thumbnail?id=" + all.getJSONObject(0).getInt("id"), 150).getPixel(75, 75);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
    }

    @Test
    public void musicIsListedWithArtistAndDuration() throws Exception {
        // A non-ASCII artist checks that the tag's text survives indexing and the JSON answer.
        File song = mp3("Music/song.mp3", "歌手");
        TestApp.start();
        JSONObject music = new JSONObject(get("/musics")).getJSONArray("children").getJSONObject(0);
        assertEquals("song.mp3", music.getString("name"));
        assertEquals("歌手", music.getString("artist"));
        // The tolerance of 10 ms covers rounding: 100 * 1152 / 44100 s is about 2612.2 ms.
        assertEquals(2612, music.getLong("duration"), 10);
        assertEquals(song.getAbsolutePath(), music.getString("absoultePath"));
        assertFalse(music.getBoolean("folder"));
    }

    @Test
    public void withoutMediaVideosAndMusicGiveCodeMinusOne() throws Exception {
        // With no media files on storage, the list routes answer code -1 while the folder and
        // path-filter routes answer empty arrays.
        TestApp.start();
        assertEquals(-1, new JSONObject(get("/videos")).getInt("code"));
        assertEquals(0, new JSONObject(get("/video/folders")).getJSONArray("children").length());
        assertEquals(0, new JSONObject(get("/videos?path=" + storage)).getJSONArray("videoList").length());
        JSONObject music = new JSONObject(get("/musics"));
        assertEquals(-1, music.getInt("code"));
        // The "no music" message is checked as the exact string the server sends.
        assertEquals("没有音乐", music.getString("message"));
    }
}
