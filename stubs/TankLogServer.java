/*
 * Nadomestek streznika tanklog (www.tanklog.example/j2me/login.php in dataEnter.php), ki ga tu ni.
 * Tece na 127.0.0.1; aplikacija ga doseze z -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<vrata>.
 * Racuni so v stubs/racuni.txt. Zagon: java stubs/TankLogServer.java [vrata] [verzija]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Streznik za prijavo in vpis porabe
 */
public class TankLogServer {

    /** Verzija programa, ki jo javi prijava */
    static String verzija = "0.1";

    /** Shranjeni zapisi porabe */
    static final List<String> zapisi = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            verzija = args[1];
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
    }

    /**
     * Zazene streznik
     * @param port Vrata, 0 za poljubna
     * @return Zagnan streznik
     */
    static HttpServer start(int port) throws IOException {
        Map<String, String[]> racuni = new HashMap<>();
        for (String vrstica : Files.readAllLines(Paths.get("stubs/racuni.txt"))) {
            String[] racun = vrstica.split(";");
            if (!vrstica.isBlank() && !vrstica.startsWith("#")) {
                racuni.put(racun[0], racun);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/j2me/login.php", ex -> {
            String[] racun = prijava(racuni, form(ex));
            odgovor(ex, racun == null ? "false"
                    : "true#|#" + verzija + "#|#" + racun[2].replace(",", "#|#") + "#|#" + racun[3]);
        });
        server.createContext("/j2me/dataEnter.php", ex -> odgovor(ex, vpis(racuni, form(ex))));
        server.start();
        return server;
    }

    /** Vrne racun, ce se uporabnik in geslo ujemata */
    static String[] prijava(Map<String, String[]> racuni, Map<String, String> f) {
        String[] racun = racuni.get(f.get("username"));
        return racun != null && racun[1].equals(f.get("password")) ? racun : null;
    }

    /** Shrani zapis porabe in vrne true ali besedilo napake */
    static String vpis(Map<String, String[]> racuni, Map<String, String> f) {
        String[] racun = prijava(racuni, f);
        if (racun == null) {
            return "Napacno uporabnisko ime ali geslo!";
        }
        String[] avti = racun[2].split(",");
        int avto;
        try {
            avto = Integer.parseInt(f.get("car"));
        } catch (NumberFormatException e) {
            avto = -1;
        }
        if (avto < 0 || avto >= avti.length) {
            return "Neznan avtomobil!";
        }
        try {
            Double.parseDouble(f.get("usage_liters"));
            Double.parseDouble(f.get("usage_price"));
            Double.parseDouble(f.get("usage_km1"));
        } catch (RuntimeException e) {
            return "Litri, cena in kilometri morajo biti stevila!";
        }
        String zapis = String.join(";", avti[avto], f.get("usage_date"), f.get("fuelType"), f.get("usage_liters"),
                f.get("usage_price"), f.get("usage_km1"), f.get("usage_km2"), f.get("usage_type"), f.get("fuel_company"));
        zapisi.add(zapis);
        System.out.println(zapis);
        return "true";
    }

    /** Prebere polja urlencoded telesa zahteve */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = par.split("=", 2);
            f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return f;
    }

    /** Poslje odgovor */
    static void odgovor(HttpExchange ex, String txt) throws IOException {
        byte[] b = txt.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
