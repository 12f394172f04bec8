package com.lanbetra.cobrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that both parts do, tested through the part's own web app
 * (src/main/webapp: web.xml and config) deployed in Jetty on 127.0.0.1,
 * with one cookie jar a browser and a small site on 127.0.0.1 to co-browse.
 * Each part's CobrowseServletTest extends it with what is its own.
 */
public abstract class CobrowseJobs {
  /**
   * Replaced on each deploy; stopAll stops whichever server is current.
   */
  protected Server server;
  /**
   * Base URL of the servlet at /cobrowse on the current Jetty port; it changes on every deploy,
   * and sessions made before a redeploy are gone, so tests create their host again afterwards.
   */
  protected String app;
  protected HttpServer site;
  protected String siteUrl;
  /**
   * Maps a path to the HTML the site serves. A path with no entry gets <html>missing</html> with
   * status 200. The map is concurrent because the site's server thread reads it while the test
   * thread writes it.
   */
  protected final Map<String, String> pages = new ConcurrentHashMap<>();
  /**
   * Holds each site request as "METHOD URI cookie=... body=..." in arrival order; tests read the
   * last entry to see what the servlet fetched and how.
   */
  protected final List<String> requests = new CopyOnWriteArrayList<>();

  /** A browser: its own cookies, so its own servlet session. */
  public static class Browser {
    /**
     * A CookieManager that accepts every cookie keeps the servlet's session cookie between calls,
     * which is what ties this browser to one servlet session.
     */
    final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();

    public String get(String url) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(url)));
    }

    public String post(String url, String form) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(url))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    String send(HttpRequest.Builder request) throws Exception {
      // Bodies are decoded as ISO-8859-1, as the site encodes them and as enc uses, so each byte
      // maps to one char. The status is not checked, so error pages come back as text.
      return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1)).body();
    }
  }

  @Before
  public void startSite() throws Exception {
    // Port 0 picks a free port, and backlog 0 uses the system default.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    site.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
          + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + " body=" + body);
      // Only the path selects the page, so /search?q=cats serves whatever /search maps to, or the
      // missing page.
      byte[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), "<html>missing</html>")
          .getBytes(StandardCharsets.ISO_8859_1);
      exchange.getResponseHeaders().add("Content-Type", "text/html");
      // Every response sets sid=42, so a test can see whether the servlet sends the site's cookie
      // back on later fetches.
      exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
      // Content length is the byte count, which equals the char count under ISO-8859-1.
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    site.start();
    siteUrl = "http://127.0.0.1:" + site.getAddress().getPort();
    // Each test starts with the shipped web.xml; tests that need other settings call deploy again.
    deploy(null);
  }

  @After
  public void stopAll() throws Exception {
    server.stop();
    site.stop(0);
  }

  /** Deploys the web app; config null keeps the shipped web.xml, "" drops its config parameter. */
  protected void deploy(String config) throws Exception {
    // Stopping the old server drops its sessions; the replacement gets a new port below.
    if (server != null) server.stop();
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Classes load from the test's own classpath first, so the servlet built with the tests is the
    // one deployed.
    webapp.setParentLoaderPriority(true);
    if (config != null) {
      String xml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")), StandardCharsets.UTF_8);
      // An empty config removes everything from the first <init-param> to the last </init-param>,
      // since (?s) lets .* cross lines. Otherwise each <param-value>…</param-value> span within a
      // line gets the given text, such as the file path config() returns.
      xml = config.isEmpty() ? xml.replaceAll("(?s)<init-param>.*</init-param>", "")
          : xml.replaceAll("<param-value>.*</param-value>", "<param-value>" + config + "</param-value>");
      // The edited copy goes to a temp file used as the descriptor; this code never writes the
      // web.xml under src/main/webapp.
      Path descriptor = Files.createTempFile("web", ".xml");
      Files.write(descriptor, xml.getBytes(StandardCharsets.UTF_8));
      webapp.setDescriptor(descriptor.toString());
    }
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    server.setHandler(webapp);
    server.start();
    // The port is read back from the first connector because port 0 was requested.
    app = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cobrowse";
  }

  /** A config file with these lines, and a fresh work directory unless they name one. */
  protected static String config(String lines) throws Exception {
    // Only a leading dir= counts. For example config("chat=0") writes "dir=<new temp dir>" then
    // "chat=0" on the next line, while config("") yields just the dir line.
    if (!lines.startsWith("dir=")) lines = "dir=" + Files.createTempDirectory("work") + "\n" + lines;
    Path file = Files.createTempFile("cobrowse", ".conf");
    Files.write(file, lines.getBytes(StandardCharsets.ISO_8859_1));
    return file.toString();
  }

  protected static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.ISO_8859_1);
  }

  /**
   * Returns group 1 of the first match, or null if nothing matches, so every regex passed in needs
   * a capture group.
   */
  protected static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    return m.find() ? m.group(1) : null;
  }

  protected String lastRequest() {
    // Throws if the site has not been hit yet.
    return requests.get(requests.size() - 1);
  }

  /**
   * The fresh browser first GETs the start page so the servlet session exists before posting a=nw.
   * The mnmstr frame in the reply shows the session was created.
   */
  protected Browser host(String session) throws Exception {
    Browser host = new Browser();
    host.get(app);
    assertTrue(host.post(app + "?a=nw", "ssnm=" + session).contains("name=\"mnmstr\""));
    return host;
  }

  /**
   * Follows the same pattern with a=jn, where the mnslv frame marks success. The session and name
   * are posted raw, so callers pass values already encoded.
   */
  protected Browser guest(String session, String name) throws Exception {
    Browser guest = new Browser();
    guest.get(app);
    assertTrue(guest.post(app + "?a=jn", "ssnm=" + session + "&un=" + name).contains("name=\"mnslv\""));
    return guest;
  }

  /** The host types an address into the URL bar; returns the id of the page shown. */
  protected String open(Browser host, String url) throws Exception {
    // Returns the first number after a=pnst&id= in the a=rlnm reply, or null; callers pass that id
    // to a=pnst to fetch the rewritten page.
    return find("a=pnst&id=(\\d+)", host.post(app + "?a=rlnm", "rlnm=" + enc(url)));
  }

  /** The id of the page that the guest's control frame sends the guest to, or null. */
  protected String guestTarget(Browser guest) throws Exception {
    // Reads the a=cntrlslv frame and takes the id from its mnslv.location.href script; \d* lets an
    // empty id match as "" rather than null.
    return find("mnslv\\.location\\.href=\"[^\"]*a=pnst&id=(\\d*)\"", guest.get(app + "?a=cntrlslv"));
  }

  @Test
  public void startPageOffersCreateThenJoin() throws Exception {
    // Before any session exists the start page offers only creation; after host("alpha") it offers
    // alpha to join.
    String page = new Browser().get(app);
    assertTrue(page.contains("1. Create a new session"));
    assertFalse(page.contains("Join"));
    host("alpha");
    page = new Browser().get(app);
    assertTrue(page.contains("2. Join to existing session"));
    assertTrue(page.contains("<option value=\"alpha\">"));
  }

  @Test
  public void createRefusesEmptyOrTakenNames() throws Exception {
    Browser first = new Browser();
    first.get(app);
    // A name that is a single space (+ in form encoding) is refused and returns the start page.
    assertTrue(first.post(app + "?a=nw", "ssnm=+").contains("1. Create a new session"));
    assertTrue(first.post(app + "?a=nw", "ssnm=alpha").contains("name=\"mnmstr\""));
    Browser second = new Browser();
    second.get(app);
    // A second browser asking for a name already taken is refused.
    assertTrue(second.post(app + "?a=nw", "ssnm=alpha").contains("1. Create a new session"));
  }

  @Test
  public void guestJoinsAndHostSeesIt() throws Exception {
    Browser host = host("alpha");
    // An empty user name makes the host's control and user-list frames show the guest as
    // anonimous.
    guest("alpha", "");
    Browser lost = new Browser();
    lost.get(app);
    // Joining a session that does not exist returns the start page.
    assertTrue(lost.post(app + "?a=jn", "ssnm=beta&un=bob").contains("1. Create a new session"));
    assertTrue(host.get(app + "?a=cntrlmstr").contains("anonimous is online"));
    assertTrue(host.get(app + "?a=un").contains(">anonimous<"));
  }

  @Test
  public void sessionNameIsShownAsText() throws Exception {
    // R&D <team> is posted encoded, because host and guest post it raw, and must come back
    // HTML-escaped in the start page list, both main frames, the chat title and the user list.
    String shown = "R&amp;D &lt;team&gt;";
    Browser host = host(enc("R&D <team>"));
    assertTrue(new Browser().get(app).contains("<option value=\"" + shown + "\">" + shown + "</option>"));
    Browser guest = guest(enc("R&D <team>"), "bob");
    assertTrue(guest.get(app + "?a=mnslv").contains("Session:<b>" + shown + "</b>"));
    assertTrue(host.get(app + "?a=mnmstr").contains("Session:<b>" + shown + "</b>"));
    assertTrue(host.get(app + "?a=cht").contains("<title>Chat:" + shown + "</title>"));
    assertTrue(host.get(app + "?a=un").contains("<b>" + shown + "</b>"));
  }

  @Test
  public void hostOpensUrlAndGuestFollows() throws Exception {
    pages.put("/index.html", "<html><body><a href=\"page2.html\">next</a></body></html>");
    Browser host = host("alpha");
    Browser guest = guest("alpha", "bob");
    String id = open(host, siteUrl + "/index.html");
    String shown = host.get(app + "?a=pnst&id=" + id);
    // Links point back at the servlet as a=gtst with the page id, nfrm=1 and the absolute target
    // in rlnm.
    assertTrue(shown.contains("a=gtst&id=" + id + "&nfrm=1&rlnm=" + enc(siteUrl + "/page2.html")));
    assertEquals(id, guestTarget(guest));
    // The guest gets the same rewritten page for the same id.
    assertEquals(shown, guest.get(app + "?a=pnst&id=" + id));
    // Nothing answers at this address, so the shown page is the error text.
    String failed = open(host, "http://127.0.0.1:1/");
    assertTrue(host.get(app + "?a=pnst&id=" + failed).contains("Could not open requested site"));
    String site = "http://127.0.0.1:1/Q&amp;A.html";
    assertTrue(host.post(app + "?a=rlnm", "rlnm=" + enc("127.0.0.1:1/Q&A.html")).contains("change location to " + site));
    String link = app + "?a=gtst&id=" + id + "&nfrm=1&rlnm=" + enc("http://127.0.0.1:1/Q&A.html");
    // Following a gtst link to an unreachable site shows the error to guest and host alike.
    assertTrue(guest.get(link).contains("Could not open requested site " + site));
    assertTrue(host.get(link).contains("Could not open requested site " + site));
  }

  @Test
  public void hostBrowsesOnThroughLinksAndForms() throws Exception {
    pages.put("/index.html", "<html><body><a href=\"page2.html\">next</a>"
        + "<form action=\"search\"><input name=\"q\"></form>"
        + "<form id=\"contact\" action=\"post\" method=\"post\" class=\"videoid actions\"><input name=\"q\"></form></body></html>");
    pages.put("/page2.html", "<html><body>page two</body></html>");
    Browser host = host("alpha");
    Browser guest = guest("alpha", "bob");
    String id = open(host, siteUrl + "/index.html");
    String shown = host.get(app + "?a=pnst&id=" + id);

    // Following the rewritten link fetches page2 through the servlet, which sends back the sid=42
    // cookie the site set earlier.
    assertTrue(host.get(find("href=\"([^\"]*page2[^\"]*)\"", shown)).contains("page two"));
    assertTrue(lastRequest().startsWith("GET /page2.html cookie=sid=42"));
    // The host's step made a new page id, and the guest's control frame now points at it.
    String id2 = guestTarget(guest);
    assertNotEquals(id, id2);
    assertTrue(guest.get(app + "?a=pnst&id=" + id2).contains("page two"));

    // The GET form carries a hidden hddnprmt field; sending it with the form's own fields makes
    // the servlet fetch the form action as /search?q=cats.
    String hidden = find("name=\"hddnprmt\" value=\"([^\"]*)\"", shown);
    host.get(app + "?hddnprmt=" + enc(hidden) + "&q=cats");
    assertTrue(lastRequest().startsWith("GET /search?q=cats "));

    // The POST form's action is rewritten to a=gtst, and posting q=dogs through it makes the
    // servlet POST that body to /post.
    host.post(find("action=\"([^\"]*a=gtst[^\"]*)\"", shown), "q=dogs");
    assertTrue(lastRequest().startsWith("POST /post "));
    assertTrue(lastRequest().contains("q=dogs"));

    // A guest asking to navigate by itself gets the SLAVE mode page.
    String own = guest.get(app + "?a=gtst&id=" + id + "&rlnm=" + enc(siteUrl + "/page2.html"));
    assertTrue(own.contains("SLAVE mode"));
  }

  @Test
  public void chatReturnsNewEscapedMessages() throws Exception {
    Browser host = host("alpha");
    Browser guest = guest("alpha", "bob");
    // < and > must come back as entities and the backslash as &#92;. The blank mssg=+ is not
    // stored, so id=0 returns two messages and a refresh link with id=2, while id=1 skips the
    // first one.
    host.post(app + "?a=cht1", "mssg=" + enc("hi <b> C:\\"));
    guest.post(app + "?a=cht1", "mssg=hello");
    guest.post(app + "?a=cht1", "mssg=+");
    String all = guest.get(app + "?a=rfrshcht&id=0");
    assertTrue(all.contains("Owner:hi &lt;b&gt; C:&#92;\""));
    assertTrue(all.contains("bob:hello\""));
    assertTrue(all.contains("a=rfrshcht&id=2\""));
    String later = host.get(app + "?a=rfrshcht&id=1");
    assertFalse(later.contains("Owner:hi"));
    assertTrue(later.contains("bob:hello\""));
  }

  @Test
  public void chatKeepsTheLastFiftyMessages() throws Exception {
    Browser host = host("alpha");
    // 52 messages against a limit of fifty: m1 and m2 are dropped and m3 to m52 remain; the
    // closing quote keeps m2 from matching m25.
    for (int i = 1; i <= 52; i++) host.post(app + "?a=cht1", "mssg=m" + i);
    String all = host.get(app + "?a=rfrshcht&id=0");
    assertFalse(all.contains("Owner:m2\""));
    assertTrue(all.contains("Owner:m3\""));
    assertTrue(all.contains("Owner:m52\""));
  }

  @Test
  public void logoutLeavesListsAndSession() throws Exception {
    Browser host = host("alpha");
    Browser guest = guest("alpha", "bob");
    // A guest leaving with a=ext gets the start page and drops off the host's user list; once the
    // host leaves, the session disappears from the start page.
    assertTrue(guest.get(app + "?a=ext").contains("1. Create a new session"));
    assertFalse(host.get(app + "?a=un").contains(">bob<"));
    host.get(app + "?a=ext");
    assertFalse(new Browser().get(app).contains("value=\"alpha\""));
  }

  @Test
  public void setupErrorsShowTheirPages() throws Exception {
    // deploy("") strips the init parameter and the missing-parameter page shows; a work dir that
    // does not exist gives the work-directory page.
    deploy("");
    assertTrue(new Browser().get(app).contains("could not get an intial parameter"));
    deploy(config("dir=" + Files.createTempDirectory("work") + "/missing"));
    assertTrue(new Browser().get(app).contains("check out work directory settings"));
  }

  /** What a part rewrites beyond the rules both share. */
  protected void partRules(String shown, String id) throws Exception {
  }

  @Test
  public void rewritesAddressesOfThePage() throws Exception {
    // Covers each shared rule on one page. Background and img src become absolute under /dir/ or
    // the site root. Links and iframes go through a=gtst with nfrm=1, and script navigations go
    // through a=gtst without it. javascript: and mailto: links are left alone, and targets _top
    // and _blank become mnmstr.
    pages.put("/dir/rules.html", "<html><head><title>t</title></head><body background=\"bg.gif\">\n"
        + "<script>go();</script><img alt=\"i\"> <iframe name=\"e\"></iframe> <a href=\"rel.html\">r</a> <a href=\"/abs.html\" target=\"_top\">a</a>\n"
        + "<a href=\"//other.test/x.html\" target=_blank>o</a> <a href=\"http://full.test/y.html\">f</a>\n"
        + "<a href=\"javascript:go()\">j</a> <a href=\"mailto:x@y.test\">m</a> <a name=\"top\">t</a> <area alt=\"z\"> <img src=\"img/p.gif\"> <img src=\"/q.gif\"> <iframe src=\"f.html\"></iframe>\n"
        + "<script>window.open('pop.html'); location.href='loc.html'; top.location='t.html';</script></body></html>");
    Browser host = host("alpha");
    String id = open(host, siteUrl + "/dir/rules.html");
    String shown = host.get(app + "?a=pnst&id=" + id);
    // link is the prefix for clicked links and frames; script leaves out nfrm=1 and is used for
    // window.open and location assignments.
    String link = app + "?a=gtst&id=" + id + "&nfrm=1&rlnm=";
    String script = app + "?a=gtst&id=" + id + "&rlnm=";
    assertTrue(shown.contains("background=\"" + siteUrl + "/dir/bg.gif\""));
    assertTrue(shown.contains("href=\"" + link + enc(siteUrl + "/dir/rel.html") + "\">r<"));
    assertTrue(shown.contains("href=\"" + link + enc(siteUrl + "/abs.html") + "\" target=\"mnmstr\">a<"));
    // The protocol-relative //other.test gets http:, and the unquoted target stays unquoted.
    assertTrue(shown.contains("href=\"" + link + enc("http://other.test/x.html") + "\" target=mnmstr>o<"));
    assertTrue(shown.contains("href=\"" + link + enc("http://full.test/y.html") + "\">f<"));
    assertTrue(shown.contains("href=\"javascript:go()\">j<"));
    assertTrue(shown.contains("href=\"mailto:x@y.test\">m<"));
    assertTrue(shown.contains("src=\"" + siteUrl + "/dir/img/p.gif\""));
    assertTrue(shown.contains("src=\"" + siteUrl + "/q.gif\""));
    // The iframe src is checked in two pieces, so other text may sit between nfrm=1& and rlnm.
    assertTrue(shown.contains("<iframe  src=\"" + app + "?a=gtst&id=" + id + "&nfrm=1&"));
    assertTrue(shown.contains("rlnm=" + enc(siteUrl + "/dir/f.html") + "\"></iframe>"));
    assertTrue(shown.contains("window.open('" + script + enc(siteUrl + "/dir/pop.html") + "')"));
    assertTrue(shown.contains(" location.href='" + script + enc(siteUrl + "/dir/loc.html") + "'"));
    // top.location becomes mnmstr.location.href.
    assertTrue(shown.contains("mnmstr.location.href='" + script + enc(siteUrl + "/dir/t.html") + "'"));
    // Hands the rewritten page and its id to the subclass's extra checks.
    partRules(shown, id);
  }

  @Test
  public void pagesAreFetchedThroughTheProxy() throws Exception {
    pages.put("/index.html", "<html><body>proxied</body></html>");
    // The proxy settings point at the site itself, so the request for cobrowse.test reaches it and
    // is recorded with the absolute URI a proxy receives.
    deploy(config("proxyhost=127.0.0.1\nproxyport=" + site.getAddress().getPort()));
    Browser host = host("alpha");
    String id = open(host, "http://cobrowse.test/index.html");
    assertTrue(host.get(app + "?a=pnst&id=" + id).contains("proxied"));
    assertTrue(lastRequest().startsWith("GET http://cobrowse.test/index.html "));
    // Without proxy settings the same address is not reached directly and the error page shows.
    deploy(config(""));
    host = host("alpha");
    assertTrue(host.get(app + "?a=pnst&id=" + open(host, "http://cobrowse.test/index.html")).contains("Could not open"));
  }
}
