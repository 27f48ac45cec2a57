/*
 * Exercises the app's network features against a LocalServer serving a cache folder: Add URL with
 * and without a login, network library folders, radio search, the downloader, the FTP server page,
 * and SecureSocket over local TLS listeners. serve() lays out music, radio and private folders
 * holding copies of one tone, a .login file for private, the stations list and a PNG logo, then
 * points the radio server setting at the server before starting the activity; stop() shuts the
 * server after each test. Engine work runs on worker threads, so until() polls a condition while
 * letting main-looper time pass, and on timeout fails with the visible rows, the console and the
 * last toast. The SecureSocket tests build their own listeners from keytool-made certificates and
 * an echo thread.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.ixbera.standin.Host;
import com.ixbera.standin.LocalDocumentsProvider;
import com.ixbera.standin.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/** Add URL, radio search, downloader, FTP page, SecureSocket. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends UserSteps {
    /**
     * Started on the served folder in serve(); url() gives the base address every request is built
     * on.
     */
    LocalServer server;
    File served;

    @Before
    public void serve() throws Exception {
        served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
        File song = StartTest.addTone("x", "Song.wav", 1);
        new File(served, "music").mkdirs();
        new File(served, "radio").mkdirs();
        new File(served, "private").mkdirs();
        Files.copy(song.toPath(), new File(served, "music/Song.wav").toPath());
        Files.copy(song.toPath(), new File(served, "radio/low.wav").toPath());
        Files.copy(song.toPath(), new File(served, "radio/quiet.wav").toPath());
        Files.copy(song.toPath(), new File(served, "private/Hidden.wav").toPath());
        // .login holds user:password for the private folder; the library test later rewrites it so
        // the stored login fails.
        Files.write(new File(served, "private/.login").toPath(), "ann:secret".getBytes());
        // stations.tsv is read by a path relative to the working directory, so tests run from the
        // folder that holds stubs.
        Files.copy(new File("stubs/server/stations.tsv").toPath(), new File(served, "stations.tsv").toPath());
        try (OutputStream out = new java.io.FileOutputStream(new File(served, "radio/low.png"))) {
            // A blank 32x32 PNG serves as a station logo; only that a bitmap arrives is checked.
            android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        server = new LocalServer(served, 0);
        // Set before start() so radio search asks this server.
        Utility.setConfigString(Engine.cfgRadioServer, server.url());
        activity = StartTest.start();
        click("Tools");
    }

    @After
    public void stop() { server.stop(); }

    /** Idles until the work on the engine's workers shows. */
    void until(BooleanSupplier shown) throws Exception {
        // Polls every 10 ms for up to 10 seconds, and each round lets 50 ms of main-looper time
        // pass so results posted by workers reach the views.
        long end = System.currentTimeMillis() + 10000;
        while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // The failure message joins the visible rows, the engine console and the latest toast.
        assertTrue(shown() + " " + java.util.Arrays.toString(Engine.consoleLines()) + ShadowToast.getTextOfLatestToast(), shown.getAsBoolean());
    }

    /**
     * Setting text fires the field's watchers; idling lets them update state such as whether Add
     * is enabled.
     */
    void typeInto(int id, String text) { ((EditText) activity.findViewById(id)).setText(text); idle(); }

    @Test
    public void addUrlProbesPlaysAsksForLoginAndFails() throws Exception {
        open("Add URL");
        typeInto(R.id.editText, "not a location");
        // Add stays disabled while the text isn't a location.
        assertFalse(activity.findViewById(R.id.addurl).isEnabled());
        typeInto(R.id.editText, server.url() + "/music/Song.wav");
        click("Add");
        until(() -> Engine.nowPlaying() != null);
        assertEquals("Song", Engine.title(Engine.nowPlaying()));
        // Duration reaches 1000 only once the stream's audio has been read, so this waits past the
        // title check.
        until(() -> Engine.duration() == 1000);
        // the audio thread and the page read the URL at once: one fetch, both get it
        Thread.sleep(200);
        assertFalse(java.util.Arrays.toString(Engine.consoleLines()), String.join("\n", Engine.consoleLines()).contains("Audio output failed"));
        open("Add URL");
        typeInto(R.id.editText, server.url() + "/private/Hidden.wav");
        click("Add");
        // The private folder needs a login: the first attempt ends in this toast and shows the
        // credential fields.
        until(() -> "Network share requires user name & password".equals(ShadowToast.getTextOfLatestToast()));
        typeInto(R.id.credentialsUser, "ann");
        typeInto(R.id.credentialsPassword, "secret");
        click("Add");
        until(() -> Engine.nowPlaying() != null && Engine.title(Engine.nowPlaying()).equals("Hidden"));
        open("Add URL");
        typeInto(R.id.editText, server.url() + "/private/Hidden.wav");
        // Retyping the same URL fills in the user name from the last login.
        assertEquals("ann", ((EditText) activity.findViewById(R.id.credentialsUser)).getText().toString());
        // Nothing listens on port 1 of the loopback address, so connecting fails and the toast
        // names host and port.
        typeInto(R.id.editText, "http://127.0.0.1:1/none.wav");
        click("Add");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("can't connect to 127.0.0.1:1"));
    }

    @Test
    public void networkFolderAddedAndItsLocationEdited() throws Exception {
        open("Media Library");
        open("Add Network Location");
        typeInto(R.id.editText, server.url() + "/music/");
        click("Add");
        // Each count is one more than the wav files in the current location (1, then 2 for radio,
        // then 1 for private), so editing a location replaces the old folder's tracks rather than
        // adding to them.
        until(() -> Engine.tracks().size() == 2);
        assertTrue(shown().toString(), shown().contains(server.url() + "/music/"));
        open(server.url() + "/music/");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        typeInto(R.id.editText, server.url() + "/radio/");
        click("Add");
        until(() -> Engine.tracks().size() == 3);
        assertTrue(shown().toString(), shown().contains(server.url() + "/radio/"));
        // a folder behind a login: the error log offers the login dialog
        open(server.url() + "/radio/");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        typeInto(R.id.editText, server.url() + "/private/");
        typeInto(R.id.credentialsUser, "ann");
        typeInto(R.id.credentialsPassword, "secret");
        click("Add");
        until(() -> Engine.tracks().size() == 2);
        // Changing the password on the server makes the stored login fail on rescan, giving one
        // unreadable folder.
        Files.write(new File(served, "private/.login").toPath(), "ann:changed".getBytes());
        open("Rescan All");
        until(() -> shown().toString().contains("1 folder could not be read"));
        open("Show Error Log");
        // Show Error Log goes straight to the login editor for the failing folder.
        assertTrue(NavStack.StackMain.mTopItem instanceof AddURLDialog);
        typeInto(R.id.credentialsPassword, "changed");
        click("Add");
        // Success needs both the tracks back and the error log emptied.
        until(() -> Engine.tracks().size() == 2 && Engine.errorLog.isEmpty());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void radioSearchPlaysAndBookmarks() throws Exception {
        open("Radio Search");
        typeInto(R.id.radiobrowser_search, "");
        // An empty search lists all six stations from stations.tsv.
        until(() -> list().getCount() == 6);
        open("quiet");
        until(() -> shown().contains("Quiet Hour"));
        typeInto(R.id.radiobrowser_search, "tone");
        // The query keeps only matching stations: both Tone stations show and Quiet Hour is gone.
        until(() -> shown().contains("Low Tone Radio") && shown().contains("High Tone Radio") && !shown().contains("Quiet Hour"));
        // the station's logo, fetched from the directory's server
        android.widget.ImageView logo = list().getChildAt(row("Low Tone Radio")).findViewById(R.id.image);
        // The logo loads on a worker, so this waits for its bitmap.
        until(() -> ((android.graphics.drawable.BitmapDrawable) logo.getDrawable()).getBitmap() != null);
        // Bookmarked before playing, so the Bookmarks tab holds just this station.
        menu("Low Tone Radio", "Bookmark");
        open("Low Tone Radio");
        until(() -> Engine.nowPlaying() != null);
        assertEquals("Low Tone Radio", Engine.title(Engine.nowPlaying()));
        click("Bookmarks");
        assertTrue(shown().toString(), shown().contains("Low Tone Radio") && !shown().contains("High Tone Radio"));
    }

    @Test
    public void downloaderFetchesTheFile() throws Exception {
        open("Downloader");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The downloader first asks for a URL in a dialog; the listing is then fetched on a
        // worker.
        findEdit(ask.getWindow().getDecorView()).setText(server.url() + "/music/");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        until(() -> shown().contains("Song.wav"));
        assertTrue(shown().toString(), shown().contains("Files at " + server.url() + "/music/") && shown().contains("Downloader"));
        // into a folder picked through the system picker
        File downloads = new File(Host.root(RuntimeEnvironment.getApplication()), "Download");
        downloads.mkdirs();
        // Turned off so Another folder goes straight to the system picker.
        Utility.setConfigBool(Utility.cfgPromptForPermissions, false);
        click("Change");
        click("Another folder");
        answer(new android.content.Intent().setData(LocalDocumentsProvider.treeUri(downloads)));
        // The picked tree is shown by its storage name and path.
        assertTrue(shown().toString(), shown().contains("Download to: Internal storage : Download"));
        click("Begin download");
        File arrived = new File(downloads, "Song.wav");
        until(() -> arrived.isFile());
        // The downloaded bytes must equal the served file's; the page reports completion
        // afterwards.
        assertArrayEquals(Files.readAllBytes(new File(served, "music/Song.wav").toPath()), Files.readAllBytes(arrived.toPath()));
        until(() -> shown().contains("Song.wav downloaded"));
    }

    @Test
    public void ftpServerOnAndOff() throws Exception {
        Utility.setConfigInt(Engine.cfgFtpPort, 2200);
        open("FTP Server");
        // the shared folder, picked through the system picker
        File music = new File(Host.root(RuntimeEnvironment.getApplication()), "Music");
        music.mkdirs();
        Utility.setConfigBool(Utility.cfgPromptForPermissions, false);
        open("Shared folder");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second choice of the shared-folder dialog leads to the system picker answered next.
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(new android.content.Intent().setData(LocalDocumentsProvider.treeUri(music)));
        assertTrue(shown().toString(), shown().contains("Internal storage : Music"));
        open("Server running");
        String ip = Utility.deviceIPAddress();
        // Without a local network address the server doesn't start and a toast says so, so the
        // test ends there.
        if (ip == null) {
            assertEquals("No local network detected!", ShadowToast.getTextOfLatestToast());
            assertFalse(Utility.FTPisRunning());
            return;
        }
        assertTrue(Utility.FTPisRunning());
        assertTrue(shown().toString(), shown().contains("Server running\nftp://" + ip + ":2200"));
        // Opening the running row again stops the server and clears its address.
        open("Server running\nftp://" + ip + ":2200");
        assertFalse(Utility.FTPisRunning());
        assertEquals(null, Utility.FTPaddress());
    }

    /** A TLS listener with a self-signed certificate made out to ip (with alternative names if san), made by keytool. */
    static SSLContext selfSigned(String ip, boolean san) throws Exception {
        // createTempFile reserves a unique name; the file is deleted so keytool creates the
        // keystore there itself.
        File store = File.createTempFile("tls", ".p12");
        store.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=" + ip, "-ext", "SAN=ip:" + (san ? ip : "0.0.0.0"), "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // Exit code 0 means the keystore was written.
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) { ks.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are given, so the context presents the certificate; null trust
        // managers and random take the defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Echoes a line back, upper-cased; with startTls the connection turns to TLS first. */
    static int echo(ServerSocket listener, SSLContext tls, boolean startTls) {
        // Serves at most two connections on its own thread, then the thread ends; each connection
        // reads one chunk of up to 64 bytes and writes it back upper-cased.
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (Socket s = listener.accept()) {
                    // For startTls the accepted plain socket is wrapped with autoClose true, and
                    // setUseClientMode(false) makes this end take the server side of the
                    // handshake.
                    Socket talk = startTls ? tls.getSocketFactory().createSocket(s, "127.0.0.1", s.getPort(), true) : s;
                    if (talk instanceof SSLSocket) ((SSLSocket) talk).setUseClientMode(false);
                    InputStream in = talk.getInputStream();
                    OutputStream out = talk.getOutputStream();
                    byte[] buf = new byte[64];
                    int n = in.read(buf);
                    // Upper-casing lets the caller tell the echo apart from its own write.
                    if (n > 0) out.write(new String(buf, 0, n).toUpperCase().getBytes());
                    out.flush();
                } catch (Exception e) {
                    // a refused handshake ends this connection
                }
            }
        }).start();
        // Returns the port at once while the thread waits in accept.
        return listener.getLocalPort();
    }

    @Test
    public void secureSocketTlsWithSelfSignedCertificate() throws Exception {
        SSLContext tls = selfSigned("127.0.0.1", true);
        SSLServerSocket listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        int port = echo(listener, tls, false);
        SSLServerSocket unnamed = (SSLServerSocket) selfSigned("127.0.0.1", false).getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Without flags the client rejects the self-signed certificate, so connect returns
        // statusError.
        SecureSocket strict = new SecureSocket();
        strict.setTimeout(5);
        assertEquals(SecureSocket.statusError, strict.connect("127.0.0.1", echo(unnamed, null, false), true));
        strict.close();
        unnamed.close();
        SecureSocket lenient = new SecureSocket();
        lenient.setTimeout(5);
        lenient.setFlags(1); // allow self-signed
        // Self-signed allowed and the name matching, the handshake succeeds and the echo
        // round-trips: 5 bytes out, HELLO back.
        assertEquals(SecureSocket.statusOK, lenient.connect("127.0.0.1", port, true));
        assertEquals(5, lenient.write("hello".getBytes()));
        byte[] buf = new byte[16];
        assertEquals(5, lenient.read(buf));
        assertEquals("HELLO", new String(buf, 0, 5));
        lenient.shutdown(2);
        lenient.close();
        listener.close();
        // allowed self-signed, but made out to another address: refused
        SSLServerSocket other = (SSLServerSocket) selfSigned("10.0.0.1", true).getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        SecureSocket misnamed = new SecureSocket();
        misnamed.setTimeout(5);
        misnamed.setFlags(1);
        assertEquals(SecureSocket.statusError, misnamed.connect("127.0.0.1", echo(other, null, false), true));
        other.close();
    }

    @Test
    public void secureSocketStartTlsAndRefusedConnection() throws Exception {
        SSLContext tls = selfSigned("127.0.0.1", true);
        // A plain listener; its echo thread wraps each accepted socket in TLS.
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        int port = echo(listener, tls, true);
        SecureSocket plain = new SecureSocket();
        plain.setTimeout(5);
        // The plain connection comes first; authorizeThis then runs a client TLS handshake over it
        // for the name 127.0.0.1.
        assertEquals(SecureSocket.statusOK, plain.connect("127.0.0.1", port, false));
        SecureSocket upgraded = new SecureSocket();
        upgraded.setTimeout(5);
        upgraded.setFlags(1); // allow self-signed
        assertEquals(SecureSocket.statusOK, upgraded.authorizeThis(plain, "127.0.0.1"));
        assertEquals(2, upgraded.write("ok".getBytes()));
        byte[] buf = new byte[8];
        assertEquals(2, upgraded.read(buf));
        assertEquals("OK", new String(buf, 0, 2));
        upgraded.close();
        listener.close();
        // Binding and then closing a listener yields a port with no one listening, so the connect
        // below is refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closed = gone.getLocalPort();
        gone.close();
        SecureSocket refused = new SecureSocket();
        refused.setTimeout(2);
        assertEquals(SecureSocket.statusErrorConnecting, refused.connect("127.0.0.1", closed, false));
        // Reading from a socket that never connected returns statusError.
        assertEquals(SecureSocket.statusError, refused.read(buf));
    }
}
