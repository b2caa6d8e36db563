/*
 * Drives the game through Phone against a local pack server, checking the pack list, a download
 * stored in the "download" record store, its replacement and play. It then checks each failure
 * case and a cancel. Bad replies come from rawServer, which writes raw HTTP over a socket so that
 * the status, the Content-Length and the body can disagree. Every case ends back in the download
 * menu.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Level packs: the list and the download against the pack server replacement, and the failures. */
public class DownloadTest {

    /** Answers every connection with the reply's bytes, or with nothing for a null reply. */
    static String rawServer(final String reply) throws Exception {
        // Port 0 takes a free port; the accept loop runs on a daemon thread so it never keeps the
        // test JVM alive.
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    // Waits until request bytes arrive and reads one chunk of them before
                    // answering; with a null reply the socket is left open and silent, so the
                    // client stays waiting.
                    while (in.available() == 0) {
                        Thread.sleep(5);
                    }
                    in.read(new byte[4096]);
                    if (reply != null) {
                        OutputStream out = s.getOutputStream();
                        out.write(reply.getBytes("ISO-8859-1"));
                        out.flush();
                        s.close();
                    }
                }
            } catch (Exception e) {}
        });
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/query.php";
    }

    static void askForList(Phone phone) {
        // Moves the download menu's selection to row 1, opens it, expects text 27, then presses
        // the left softkey to start fetching the list.
        while (phone.menu.currentMenu.selected != 1) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertEquals(27, phone.menu.pendingTextId);
        phone.press(Phone.SOFT_LEFT);
    }

    static byte[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("download", false);
        byte[] data = rs.getRecord(1);
        // Exactly one record must exist, so a second download replaces the pack instead of adding
        // one.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void listDownloadStoreReplaceAndPlay() throws Exception {
        HttpServer server = PackServer.start(0, new File("stubs/packs"));
        try {
            Phone phone = new Phone("LevelDownload: on",
                "KatamariPackURL: http://127.0.0.1:" + server.getAddress().getPort() + "/query.php");
            phone.step(500);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertSame(phone.menu.downloadMenu, phone.menu.currentMenu);
            assertTrue(phone.draws(411, 108, 122));
            phone.press(Phone.FIRE);
            assertEquals(phone.canvas.textTable.strings[412], phone.menu.textToDraw);
            phone.press(Phone.SOFT_LEFT);

            askForList(phone);
            assertTrue(phone.waitFor(() -> phone.menu.currentMenu == phone.menu.packMenu));
            assertEquals(3, phone.menu.packCount);
            assertEquals("Garden Path", phone.menu.packs[0].name);
            // Checks the packed year, month and day of the first entry.
            assertEquals((2026 << 16) | (3 << 8) | 14, phone.menu.packs[0].dateCode);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertEquals("Six busy levels through streets and rooftops.", phone.menu.textToDraw);
            phone.press(Phone.SOFT_LEFT);
            assertTrue(phone.waitFor(() -> phone.menu.textState == 4));
            assertEquals(174, phone.menu.pendingTextId);
            assertSame(phone.menu.downloadMenu, phone.menu.currentMenu);
            // Picking the second pack downloads it; the stored record must match the file in
            // stubs/packs byte for byte, and the played pack becomes City Rush.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/packs/2.pack")), stored());
            assertEquals("City Rush", phone.menu.packs[phone.menu.playingIndex].name);
            phone.press(Phone.SOFT_LEFT);

            askForList(phone);
            assertTrue(phone.waitFor(() -> phone.menu.currentMenu == phone.menu.packMenu));
            phone.press(Phone.FIRE);
            phone.press(Phone.SOFT_LEFT);
            // Text 56 appears before the first pack replaces the stored one; a second left softkey
            // goes ahead.
            assertEquals(56, phone.menu.pendingTextId);
            phone.press(Phone.SOFT_LEFT);
            assertTrue(phone.waitFor(() -> phone.menu.pendingTextId == 174));
            byte[] pack = Files.readAllBytes(Paths.get("stubs/packs/1.pack"));
            assertArrayEquals(pack, stored());
            phone.press(Phone.SOFT_LEFT);

            phone.press(Phone.FIRE);
            assertEquals(8192, phone.canvas.screenState);
            assertTrue(phone.canvas.packMode && phone.canvas.resumeMode);
            // Starting play loads the stored pack, whose size the game screen reports.
            assertEquals(pack.length, phone.canvas.gameScreen.packSize);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failuresEndInTheDownloadMenuWithTheirTexts() throws Exception {
        File empty = Files.createTempDirectory("packs").toFile();
        HttpServer server = PackServer.start(0, empty);
        // Closing the socket leaves a port with nothing listening, the no-connection case.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            Phone phone = new Phone("LevelDownload: on");
            phone.step(500);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] urls = {"http://127.0.0.1:" + closed.getLocalPort() + "/query.php", base + "/missing",
                rawServer("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n1\tcut\t"), base + "/query.php",
                rawServer("HTTP/1.0 200 OK\r\nContent-Length: 12\r\n\r\nHello there\n")};
            // Text ids expected for the URLs above, in order: a closed port, a missing path, a
            // body of 8 bytes against a Content-Length of 100, a list from an empty directory, and
            // a line without tabs, which leaves no text (-1).
            int[] texts = {173, 172, 171, 175, -1};
            for (int i = 0; i < urls.length; i++) {
                phone.menu.packListUrl = urls[i];
                askForList(phone);
                assertTrue(urls[i], phone.waitFor(() -> phone.menu.textState == 4));
                assertEquals(urls[i], texts[i], phone.menu.pendingTextId);
                assertSame(phone.menu.downloadMenu, phone.menu.currentMenu);
                phone.press(Phone.SOFT_LEFT);
            }
            assertEquals(phone.canvas.textTable.strings[171], phone.menu.textToDraw);

            phone.menu.packListUrl = rawServer(null);
            askForList(phone);
            phone.step(500);
            // The silent server holds the request at state 0 with the confirm menu shown; the
            // right softkey cancels it to 6.
            assertEquals(0, phone.menu.downloadRequest.state);
            assertSame(phone.menu.confirmMenu, phone.menu.currentMenu);
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(6, phone.menu.downloadRequest.state);
            assertSame(phone.menu.downloadMenu, phone.menu.currentMenu);

            String list = "";
            for (int i = 1; i <= 11; i++) {
                list += i + "\tPack " + i + "\td\tjmedium\t10\t\t\n";
            }
            phone.menu.packListUrl = rawServer("HTTP/1.0 200 OK\r\nContent-Length: " + list.length() + "\r\n\r\n" + list);
            askForList(phone);
            assertTrue(phone.waitFor(() -> phone.menu.currentMenu == phone.menu.packMenu));
            // Eleven list lines come back, but only ten packs are kept.
            assertEquals(10, phone.menu.packCount);
        } finally {
            server.stop(0);
        }
    }
}
