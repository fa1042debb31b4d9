/*
 * Runs the Poraba MIDlet headlessly in MicroEmulator against an in-process TankLogServer, sending
 * the app's HTTP to that server through the JVM proxy properties. The helpers are used in this
 * order: zagon starts the MIDlet and keeps its instance, caka polls the current screen until one
 * of the wanted type and title shows, and ukaz fires a command by its label. prijava and obvestilo
 * chain these for login and for dismissing alerts. The server, TankLogServer.verzija and
 * TankLogServer.zapisi are static and shared by all tests, so tests that change the proxy or the
 * version put them back in finally blocks.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Preizkusi opravil aplikacije v MicroEmulatorju proti nadomestnemu strezniku
 */
public class PorabaTest {

    /**
     * Started once for the class; its port is what the tests restore after pointing the proxy
     * elsewhere.
     */
    static HttpServer server;

    /**
     * Replaced by each zagon, so the helpers always act on the most recently launched MIDlet.
     */
    Poraba p;

    @BeforeClass
    public static void streznik() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // A fresh temporary home folder per run, so anything the emulator writes under the home
        // folder, such as the file record store, starts empty.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("poraba").toString());
        // Port 0 lets the OS choose a free port, which is then read back from getAddress.
        server = TankLogServer.start(0);
        proxy(server.getAddress().getPort());
    }

    /** Usmeri HTTP aplikacije na vrata na 127.0.0.1 */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /** Zazene aplikacijo, kot jo zazene telefon */
    void zagon(String rms) {
        // MicroEmulator pokaze zaslon iz setCurrent(Displayable) sele v vrsti dogodkov, obvestilo pa takoj:
        // zahteva caka na zaslon s potekom, da ta ne prekrije obvestila z odgovorom
        ResponseCache.setDefault(new ResponseCache() {
            // Consulted before each request is sent, so the request waits until the progress
            // TextBox (any title) is on screen; returning null means no cached answer, and the
            // request then goes ahead.
            public CacheResponse get(URI uri, String metoda, Map<String, List<String>> glave) {
                caka(TextBox.class, null);
                return null;
            }

            public CacheRequest put(URI uri, URLConnection c) {
                return null;
            }
        });
        // "memory" keeps records only for this launch, while "file" keeps them across launches,
        // which shranjenaPrijavaInOdjava relies on; the system class loader makes the MIDlet's
        // class the test's Poraba, so the cast and direct field access work.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Poraba"});
        p = (Poraba) MIDletBridge.getCurrentMIDlet();
    }

    /** Pocaka na zaslon dane vrste z naslovom, null za katerikoli naslov */
    Displayable caka(Class<?> vrsta, String naslov) {
        DisplayAccess da = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        // 200 polls of 50 ms give about ten seconds before the assertion fails.
        for (int i = 0; i < 200; i++) {
            Displayable d = da.getCurrent();
            // isInstance is false for null, so an empty display just keeps the loop waiting.
            if (vrsta.isInstance(d) && (naslov == null || naslov.equals(d.getTitle()))) {
                return d;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("ni zaslona " + naslov + ", je " + da.getCurrent().getTitle());
    }

    /** Izbere ukaz na trenutnem zaslonu */
    void ukaz(String oznaka) {
        DisplayAccess da = MIDletBridge.getMIDletAccess(p).getDisplayAccess();
        // Only the commands of the screen shown now are searched, and the first label that matches
        // wins.
        for (Object o : da.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(oznaka)) {
                // Invokes the handler directly with the current screen, as a key press would.
                da.commandAction(c, da.getCurrent());
                return;
            }
        }
        fail("ni ukaza " + oznaka);
    }

    /** Prijava, ki caka na obrazec za vpis */
    void prijava() {
        p.username.setString("janez");
        p.password.setString("geslo1");
        ukaz("Prijava");
        // A successful login ends on the "Zapis porabe" form; a failed one leaves this wait to
        // time out.
        caka(Form.class, "Zapis porabe");
    }

    /** Vrne besedilo obvestila in ga zapre */
    String obvestilo(String naslednji) {
        String txt = ((Alert) caka(Alert.class, "Sporocilo")).getString();
        ukaz("OK");
        // The caller names the form the alert returns to, because that differs between success and
        // failure.
        caka(Form.class, naslednji);
        return txt;
    }

    @Test
    public void zagonInPrijava() throws Exception {
        zagon("memory");
        Form f = (Form) caka(Form.class, "Prijava");
        assertTrue(f.get(0) instanceof ImageItem);
        assertSame(p.username, f.get(1));
        assertSame(p.password, f.get(2));
        assertEquals("Shrani prijavo", p.shraniPrijavo.getString(0));
        prijava();
        // The trailing field of the login reply is not a car: in odgovorVKosih five fields give
        // two cars.
        assertEquals(3, p.avti.size());
        assertEquals("Octavia", p.avti.getString(2));
        assertEquals(1, p.avti.getSelectedIndex());

        // A pause followed by a resume must return to the logging form, not to the login form.
        MIDletBridge.getMIDletAccess(p).pauseApp();
        MIDletBridge.getMIDletAccess(p).startApp();
        caka(Form.class, "Zapis porabe");
    }

    @Test
    public void neuspesnaPrijava() throws Exception {
        zagon("memory");
        caka(Form.class, "Prijava");
        p.username.setString("janez");
        p.password.setString("napacno");
        ukaz("Prijava");
        assertEquals("Prijava neuspesna!", obvestilo("Prijava"));

        p.password.setString("geslo1");
        // A reported version that differs from the app's triggers the "older version" alert.
        TankLogServer.verzija = "0.2";
        try {
            ukaz("Prijava");
            assertTrue(obvestilo("Prijava").startsWith("Imate starejso verzijo"));
        } finally {
            TankLogServer.verzija = "0.1";
        }

        // Binding and then closing a socket yields a port with no listener, so the connection is
        // refused.
        java.net.ServerSocket zaprt = new java.net.ServerSocket(0);
        zaprt.close();
        proxy(zaprt.getLocalPort());
        try {
            ukaz("Prijava");
            // Only checks that some alert appears; its text depends on the connection error.
            assertNotNull(obvestilo("Prijava"));
        } finally {
            proxy(server.getAddress().getPort());
        }
    }

    @Test
    public void shranjenaPrijavaInOdjava() {
        zagon("file");
        caka(Form.class, "Prijava");
        // Ticks "Shrani prijavo", so the login is stored in the file record store for the next
        // launch.
        p.shraniPrijavo.setSelectedIndex(0, true);
        prijava();

        // The second launch skips the login form and refills the username from the saved login.
        zagon("file");
        caka(Form.class, "Zapis porabe");
        assertEquals("janez", p.username.getString());

        ukaz("Odjava");
        caka(Form.class, "Prijava");
        assertEquals("", p.password.getString());
        assertEquals(0, p.avti.size());
        prijava();
        assertEquals(3, p.avti.size());

        // The third launch lands on the login form with an empty username, showing that Odjava
        // also removed the saved login.
        zagon("file");
        caka(Form.class, "Prijava");
        assertEquals("", p.username.getString());
    }

    @Test
    public void vpis() {
        zagon("memory");
        caka(Form.class, "Prijava");
        prijava();
        p.avti.setSelectedIndex(0, true);
        p.gorivo.setSelectedIndex(3, true);
        p.stanje.setSelectedIndex(2, true);
        p.litri.setString("40.5");
        p.cena.setString("1.45");
        p.kilometri.setString("123456");
        p.razlika.setString("612");
        p.crpalka.setString("Petrol Ljubljana");
        // zapisi keeps growing across tests, so the new row is looked up by the count taken before
        // it.
        int n = TankLogServer.zapisi.size();
        ukaz("Vpis");
        assertEquals("Zapis uspesno dodan!", obvestilo("Zapis porabe"));
        // The expected row follows the stub's join order: car index 0 gives "Golf", fuel index 3
        // gives "3" and state index 2 gives "2", so selected indexes are sent rather than labels.
        assertEquals("Golf;" + p.datumTankanja.getDate() + ";3;40.5;1.45;123456;612;2;Petrol Ljubljana",
                TankLogServer.zapisi.get(n));

        p.litri.setString("");
        ukaz("Vpis");
        assertNotEquals("Zapis uspesno dodan!", obvestilo("Zapis porabe"));
        assertEquals(n + 1, TankLogServer.zapisi.size());
    }

    @Test
    public void odgovorVKosih() throws Exception {
        // A separate server that sends each body in two parts 300 ms apart, with the full length
        // declared up front, so the app must read until the whole reply has arrived.
        HttpServer kosi = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        kosi.createContext("/", ex -> {
            // The login reply lists two cars; every other path gets "true", which the app takes as
            // a successful entry.
            byte[] b = (ex.getRequestURI().getPath().endsWith("login.php") ? "true#|#0.1#|#Golf#|#Clio#|#1" : "true")
                    .getBytes();
            ex.sendResponseHeaders(200, b.length);
            java.io.OutputStream out = ex.getResponseBody();
            out.write(b, 0, 2);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            out.write(b, 2, b.length - 2);
            out.close();
        });
        kosi.start();
        proxy(kosi.getAddress().getPort());
        try {
            zagon("memory");
            caka(Form.class, "Prijava");
            prijava();
            assertEquals(2, p.avti.size());
            ukaz("Vpis");
            assertEquals("Zapis uspesno dodan!", obvestilo("Zapis porabe"));
        } finally {
            kosi.stop(0);
            proxy(server.getAddress().getPort());
        }
    }

    @Test
    public void izhod() throws Exception {
        // This socket listens but never answers, so the login request hangs on its progress
        // screen.
        try (java.net.ServerSocket tih = new java.net.ServerSocket(0)) {
            proxy(tih.getLocalPort());
            zagon("memory");
            caka(Form.class, "Prijava");
            p.username.setString("janez");
            p.password.setString("geslo1");
            ukaz("Prijava");
            caka(TextBox.class, "Prijava");
            ukaz("Izhod");
            // Izhod on the waiting screen must end the MIDlet, after which the emulator has no
            // context for it.
            assertNull(MIDletBridge.getMIDletContext(p));
        } finally {
            proxy(server.getAddress().getPort());
        }
    }
}
