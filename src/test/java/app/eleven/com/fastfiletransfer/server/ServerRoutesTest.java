/*
 * Drives the server's HTTP routes on loopback through a server that TestApp.start launches, which
 * returns the ContainerActivity whose received-files list some tests watch. Settings go into
 * TestApp.prefs before start so the server reads them, and paid features are switched on with
 * PaySDK.setActive in the middle of a test to compare the answers before and after. Uploads and
 * deletions reach the activity's list asynchronously, so those checks poll with TestApp.waitFor
 * instead of asserting at once. tearDown stops the app after every test.
 */
package app.eleven.com.fastfiletransfer.server;

import static app.eleven.com.fastfiletransfer.TestApp.get;
import static app.eleven.com.fastfiletransfer.TestApp.post;
import static app.eleven.com.fastfiletransfer.TestApp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import app.eleven.com.fastfiletransfer.AppUtils;
import app.eleven.com.fastfiletransfer.ContainerActivity;
import app.eleven.com.fastfiletransfer.R;
import app.eleven.com.fastfiletransfer.TestApp;
import app.eleven.com.fastfiletransfer.data.model.FileRecord;

import io.github.skyhacker2.pay.PaySDK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's routes, through the app's running server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerRoutesTest {
    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /**
     * Fills the file with a repeating a to z pattern so its content is predictable: 10 bytes give
     * "abcdefghij", which the range test slices.
     */
    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A POST whose body reaches the server in two parts, as on a slow network. */
    private static String postInParts(String path, String body) throws Exception {
        // A raw socket is used because HttpURLConnection sends a body in one piece. The body is
        // sent in two halves 300 ms apart, so the server must keep reading until Content-Length
        // bytes have arrived; an 11-byte body goes as 5 and then 6 bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("127.0.0.1", TestApp.service.getPort())) {
            OutputStream out = socket.getOutputStream();
            // Connection: close makes the server close the socket after answering, which is what
            // lets readAllBytes return.
            out.write(("POST " + path + " HTTP/1.1\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes, 0, bytes.length / 2);
            out.flush();
            Thread.sleep(300);
            out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Only the body is returned, the text after the blank line that ends the headers.
            return response.substring(response.indexOf("\r\n\r\n") + 4);
        }
    }

    /**
     * Rows in the activity's recent-file list, which is where uploads and deletions show up.
     */
    private static int receivedCount(ContainerActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recentFileList)).getAdapter().getItemCount();
    }

    @Test
    public void passwordGuardsThePagesUntilSignedIn() throws Exception {
        // Written before start so the server comes up with the password check on.
        TestApp.prefs().edit().putBoolean("use_auth", true).putString("password", "secret").apply();
        TestApp.start();
        // Without a cookie, both the page and the heartbeat answer the login page; the login
        // script itself is served unguarded and posts to /signin.
        assertTrue(get("/").contains("/static/js/login.js"));
        assertTrue(get("/heartbeat").contains("login.js"));
        assertTrue(get("/static/js/login.js").contains("/signin"));

        assertEquals(-1, new JSONObject(post("/signin?password=wrong", "")).getInt("code"));
        HttpURLConnection signIn = request("POST", "/signin?password=secret", "");
        assertEquals(0, new JSONObject(TestApp.read(signIn)).getInt("code"));
        // Keeps only the name=value part of Set-Cookie, dropping attributes such as the path.
        String cookie = signIn.getHeaderField("Set-Cookie").split(";")[0].trim();

        HttpURLConnection page = request("GET", "/", null);
        // The cookie must be set before TestApp.read opens the connection; HttpURLConnection
        // rejects request properties once connected.
        page.setRequestProperty("Cookie", cookie);
        assertTrue(TestApp.read(page).contains("<title>文件闪传</title>"));
    }

    @Test
    public void browseListsChildrenByName() throws Exception {
        TestApp.start();
        // The files are written after start, so browsing reads the disk on each request rather
        // than a list built at startup.
        File fft = AppUtils.getFftDirectory();
        write(new File(fft, "b.txt"), 1);
        write(new File(fft, "a.txt"), 1);
        new File(fft, "c").mkdir();
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();

        // A short path such as /FFT resolves to a folder on storage, and the answer carries its
        // real absolute path.
        JSONObject folder = new JSONObject(get("/path?path=/FFT"));
        assertEquals(fft.getAbsolutePath(), folder.getString("absoultePath"));
        JSONArray children = folder.getJSONArray("children");
        // Children come back sorted by name: a.txt, b.txt, then the folder c, whose path stays in
        // the short /FFT form.
        assertEquals("a.txt", children.getJSONObject(0).getString("name"));
        assertEquals("b.txt", children.getJSONObject(1).getString("name"));
        assertTrue(children.getJSONObject(2).getBoolean("folder"));
        assertEquals("/FFT/c", children.getJSONObject(2).getString("path"));

        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                new JSONObject(get("/path?path=/")).getString("absoultePath"));
        // /download, in lower case, still finds the Download folder.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, new JSONObject(get("/path?path=/download")).getString("name"));
        // An absolute path on disk works as well and lists the same three children.
        assertEquals(3, new JSONObject(get("/path?path=" + fft.getAbsolutePath())).getJSONArray("children").length());
        assertEquals(-1, new JSONObject(get("/path?path=/no/such/folder")).getInt("code"));
        assertEquals(fft.getAbsolutePath(), new JSONObject(get("/appFolder")).getString("absoultePath"));
    }

    @Test
    public void fileIsServedWholeOrFromItsRange() throws Exception {
        TestApp.start();
        File file = write(new File(AppUtils.getFftDirectory(), "t.txt"), 10);
        assertEquals("abcdefghij", get("/file?path=" + file.getAbsolutePath()));

        HttpURLConnection range = request("GET", "/file?path=" + file.getAbsolutePath(), null);
        // An open-ended range from byte 4 of a 10-byte file covers bytes 4 to 9: six bytes,
        // "efghij", with status 206.
        range.setRequestProperty("Range", "bytes=4-");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 4-9/10", range.getHeaderField("content-range"));
        assertEquals("6", range.getHeaderField("Content-Length"));
        assertEquals("efghij", TestApp.read(range));
        // A missing file gives 404 rather than a JSON error.
        assertEquals("404", String.valueOf(request("GET", "/file?path=/no/such/file", null).getResponseCode()));
    }

    @Test
    public void videoTypeOnlyForActivatedUsers() throws Exception {
        TestApp.start();
        String path = write(new File(AppUtils.getFftDirectory(), "v.mp4"), 10).getAbsolutePath();
        // Before activation an .mp4 is served without a content type; after setActive it is served
        // as video/mp4.
        assertNull(request("GET", "/file?path=" + path, null).getContentType());
        PaySDK.getInstance(RuntimeEnvironment.getApplication()).setActive("CODE");
        assertEquals("video/mp4", request("GET", "/file?path=" + path, null).getContentType());
    }

    @Test
    public void filesAndFoldersDownloadAsOneZip() throws Exception {
        TestApp.start();
        File folder = new File(AppUtils.getFftDirectory(), "docs");
        write(new File(folder, "big.txt"), 5000);
        File single = write(new File(AppUtils.getFftDirectory(), "one.txt"), 3);
        String body = new JSONObject().put("paths", new JSONArray().put(folder.getAbsolutePath()).put(single.getAbsolutePath())).toString();
        // Same two-step scheme as the media zips: the POST of paths gives an id, and a GET with
        // that id streams the zip.
        String id = new JSONObject(post("/file/download", body)).getString("id");

        HttpURLConnection zip = request("GET", "/file/download?id=" + id, null);
        assertEquals("attachment;filename=FileTransfer.zip", zip.getHeaderField("Content-Disposition"));
        List<String> entries = new ArrayList<>();
        long bigSize = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(TestApp.bytes(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
                // read returns -1 at the end of the current entry, so this loop counts big.txt's
                // bytes exactly.
                if (e.getName().endsWith("big.txt")) {
                    while (in.read() >= 0) {
                        bigSize++;
                    }
                }
            }
        }
        // Entries follow the posted order: the root entry, the folder with its file, then the
        // single file.
        assertEquals("[FileTransfer/, FileTransfer/docs/, FileTransfer/docs/big.txt, FileTransfer/one.txt]", entries.toString());
        assertEquals(5000, bigSize);
        // The zip must not leave the folder's file held open afterwards.
        assertFalse(TestApp.openFiles().contains(folder.getAbsolutePath()));
    }

    @Test
    public void uploadInPartsReachesTheReceivedList() throws Exception {
        ContainerActivity activity = TestApp.start();
        // Parts are appended in order to the same name, and last=true ends the file: "hello " plus
        // "world".
        assertEquals(0, new JSONObject(post("/upload?fname=u.txt&part=1&last=false", "hello ")).getInt("code"));
        assertEquals(0, new JSONObject(post("/upload?fname=u.txt&part=2&last=true", "world")).getInt("code"));
        File uploaded = new File(AppUtils.getFftDirectory(), "u.txt");
        assertEquals("hello world", new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));
        // One upload gives one row, added asynchronously, hence the wait.
        TestApp.waitFor(() -> receivedCount(activity) == 1);

        File folder = new File(AppUtils.getFftDirectory(), "up");
        // path puts the file inside the up folder, and folder ties the upload to that folder.
        post("/upload?fname=in.txt&part=1&last=true&path=" + folder.getAbsolutePath() + "&folder=" + folder.getAbsolutePath(), "x");
        // Finishing the folder upload adds one row for the folder, so the list reaches 2, and
        // records the folder in FileRecord.
        assertEquals(0, new JSONObject(get("/uploadFinish?folder=" + folder.getAbsolutePath())).getInt("code"));
        TestApp.waitFor(() -> receivedCount(activity) == 2);
        assertNotNull(FileRecord.findByPath(folder.getAbsolutePath()));
        // An upload without fname is refused with code 1.
        assertEquals(1, new JSONObject(post("/upload?part=1", "x")).getInt("code"));
    }

    @Test
    public void deleteRemovesFilesAndRefreshesTheList() throws Exception {
        ContainerActivity activity = TestApp.start();
        post("/upload?fname=d.txt&part=1&last=true", "x");
        TestApp.waitFor(() -> receivedCount(activity) == 1);
        File file = new File(AppUtils.getFftDirectory(), "d.txt");

        // Neither a wrong type nor a GET deletes anything, as the file still exists afterwards.
        JSONObject wrongType = new JSONObject(post("/deleteFile", "{\"type\":\"other\"}"));
        assertEquals("无效参数type", wrongType.getString("message"));
        assertEquals("无效请求方法", new JSONObject(get("/deleteFile")).getString("message"));
        assertTrue(file.exists());

        String body = new JSONObject().put("type", "files").put("paths", new JSONArray().put(file.getAbsolutePath())).toString();
        // Sent in two parts, so the server must read the whole body before parsing its JSON; the
        // file is then gone and its row leaves the list.
        assertEquals(0, new JSONObject(postInParts("/deleteFile", body)).getInt("code"));
        assertFalse(file.exists());
        TestApp.waitFor(() -> receivedCount(activity) == 0);
    }

    @Test
    public void createFolderIsForActivatedUsers() throws Exception {
        TestApp.start();
        String path = new File(AppUtils.getFftDirectory(), "made").getAbsolutePath();
        // Before activation the server answers with the premium-feature message and creates
        // nothing.
        assertEquals("这是高级版功能", new JSONObject(get("/createFolder?path=" + path)).getString("message"));
        assertFalse(new File(path).exists());

        PaySDK.getInstance(RuntimeEnvironment.getApplication()).setActive("CODE");
        assertEquals(path, new JSONObject(get("/createFolder?path=" + path)).getString("absoultePath"));
        assertTrue(new File(path).isDirectory());
        // Creating an existing folder, or one with no path given, answers with an error message
        // instead of a path.
        assertEquals("文件已存在", new JSONObject(get("/createFolder?path=" + path)).getString("message"));
        assertEquals("名字不能为空", new JSONObject(get("/createFolder")).getString("message"));
    }

    @Test
    public void statusRoutesFollowTheSettings() throws Exception {
        // Written before start so /defaultTab reports it.
        TestApp.prefs().edit().putInt("default_tab", 3).apply();
        TestApp.start();
        assertEquals(0, new JSONObject(get("/heartbeat")).getInt("code"));
        assertEquals(3, new JSONObject(get("/defaultTab")).getInt("tab"));
        assertEquals(1, new JSONObject(get("/isScreenStreamOpen")).getInt("code"));
    }
}
