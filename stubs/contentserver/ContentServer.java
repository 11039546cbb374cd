/*
 * Stand-in for the pages server and the tafseer server, which can't be had here: one small HTTP
 * server on 127.0.0.1 that the JVM's http.proxyHost and http.proxyPort point at, so the app's
 * URLs stay as they are. Page images are plain placeholders; a tafseer page names what it is for.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ContentServer {
    private static final Pattern PAGE = Pattern.compile("/qpages_\\d+/page(\\d{3})\\.png");
    private static final Pattern TAFSEER = Pattern.compile("/quran/tafseer/([A-Z]+)/(\\d{3})(\\d{3})\\.html");
    private static final Pattern TRANSLATION = Pattern.compile("src=([a-z_]+)&s=(\\d+)&a=(\\d+)");
    /** The sources served in windows-1256, then those served in UTF-8, as the app's links name them. */
    private static final List<String> ARABIC_SOURCES = Arrays.asList("KATHEER", "TABARY", "GALALEEN", "KORTOBY");
    private static final List<String> OTHER_SOURCES = Arrays.asList(
            "en_yusufali", "tr_ozturk", "fr_hamidullah", "de_bubenheim", "id_muntakhab", "ms_basmeih");

    private static HttpServer server;

    /** Starts the server on a free port and points the JVM's HTTP proxy at it. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ContentServer::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Stops the server. The proxy is pointed at its closed port: each Robolectric sandbox loads a
     * copy of this class, and another copy's server may be the one the proxy named last.
     */
    public static synchronized void stop() {
        if (server != null) {
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            server.stop(0);
        }
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Matcher m;
        if ((m = PAGE.matcher(path)).matches() && pageNumberValid(m.group(1))) {
            // application/octet-stream: for image/png the JVM's getContent() gives no InputStream
            send(exchange, "application/octet-stream", pageImage());
        } else if (path.equals("/quran/get_taf2.pl") && query != null && (m = TAFSEER.matcher(query)).matches()
                && ARABIC_SOURCES.contains(m.group(1))) {
            String text = "تفسير " + m.group(1) + " سورة " + Integer.parseInt(m.group(2)) + " آية " + Integer.parseInt(m.group(3));
            send(exchange, "text/html; charset=windows-1256", html(text).getBytes("windows-1256"));
        } else if (path.equals("/quran/get_db_taf.pl") && query != null && (m = TRANSLATION.matcher(query)).matches()
                && OTHER_SOURCES.contains(m.group(1))) {
            String text = m.group(1) + " sura " + m.group(2) + " aya " + m.group(3);
            send(exchange, "text/html; charset=UTF-8", html(text).getBytes("UTF-8"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static boolean pageNumberValid(String number) {
        int page = Integer.parseInt(number);
        return page >= 1 && page <= 604;
    }

    private static String html(String text) {
        return "<html><head><title>" + text + "</title></head><body><p>" + text + "</p></body></html>";
    }

    /** A plain placeholder with a page's proportions, see-through like a page's text layer. */
    private static byte[] pageImage() throws IOException {
        BufferedImage image = new BufferedImage(40, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, 0x338D6E63);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
