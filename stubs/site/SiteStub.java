/*
 * Stand-in for the web site the app reads its daily text from, which no machine here reaches.
 * An HTTPS server on 127.0.0.1:443; stubs/hosts names the site's host at this address and
 * stubs/site.p12 holds its certificate (surefire's argLine gives both to the JVM). For
 * /{en|es}/wol/dt/{r1/lp-e|r4/lp-s}/{year}/{month}/{day} it answers a page made from the request,
 * with the day's theme and body in paragraphs p{3 x day} and p{3 x day + 1}; any other path: 404.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStub {

  /** The running server is kept in the system properties, as there is one per JVM. */
  private static final String KEY = "site.stub";
  private static final Pattern PAGE =
      Pattern.compile("/(en/wol/dt/r1/lp-e|es/wol/dt/r4/lp-s)/(\\d{4})/(\\d{1,2})/(\\d{1,2})");

  private SiteStub() {}

  public static synchronized void start() throws Exception {
    if (System.getProperties().get(KEY) != null) {
      return;
    }
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", SiteStub::answer);
    server.start();
    System.getProperties().put(KEY, server);
  }

  public static synchronized void stop() {
    HttpsServer server = (HttpsServer) System.getProperties().remove(KEY);
    if (server != null) {
      server.stop(0);
    }
  }

  private static void answer(HttpExchange exchange) throws IOException {
    Matcher m = PAGE.matcher(exchange.getRequestURI().getPath());
    byte[] page = null;
    if ("GET".equals(exchange.getRequestMethod()) && m.matches()) {
      try {
        LocalDate day = LocalDate.of(Integer.parseInt(m.group(2)),
            Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        page = page(day, m.group(1).startsWith("es")).getBytes(StandardCharsets.UTF_8);
      } catch (DateTimeException e) {
        // no such day: 404
      }
    }
    if (page == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    }
    exchange.close();
  }

  private static String page(LocalDate day, boolean spanish) {
    Locale locale = spanish ? new Locale("es") : Locale.US;
    String longDate = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale).format(day);
    int p = day.getDayOfMonth() * 3;
    String theme = spanish
        ? "<strong>Tema</strong> del " + longDate
        : "<strong>Theme</strong> for " + longDate;
    String body = spanish
        ? "Texto de prueba para el <em>" + day + "</em>, d\u00eda " + day.getDayOfYear()
            + " del a\u00f1o, <a href=\"#p" + p + "\">servido por el sustituto local</a>."
        : "Stand-in reading for <em>" + day + "</em>, day " + day.getDayOfYear()
            + " of the year, <a href=\"#p" + p + "\">served by the local stand-in</a>.";
    String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + day + "</title></head>\n"
        + "<body><div class=\"dt\">\n"
        + "<p id=\"p" + (p - 1) + "\" class=\"ss\">" + day.minusDays(1) + "</p>\n"
        + "<p id=\"p" + p + "\" data-pid=\"" + p + "\" class=\"themeScrp\">" + theme + "</p>\n"
        + "<p id=\"p" + (p + 1) + "\" data-pid=\"" + (p + 1) + "\" class=\"sb\">" + body + "</p>\n"
        + "<p id=\"p" + (p + 2) + "\" class=\"sb\">" + (spanish ? "Comentario &amp; <i>notas</i>" : "Commentary &amp; <i>notes</i>")
        + "</p>\n"
        + "</div></body></html>\n";
    // The app reads pages in the platform's charset, so anything beyond ASCII goes as an entity.
    StringBuilder ascii = new StringBuilder();
    html.chars().forEach(c -> ascii.append(c < 128 ? String.valueOf((char) c) : "&#" + c + ";"));
    return ascii.toString();
  }
}
