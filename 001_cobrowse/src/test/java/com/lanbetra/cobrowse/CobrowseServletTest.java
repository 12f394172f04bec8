/*
 * Runs the shared CobrowseJobs tests and adds checks of its own. partRules extends the shared
 * rewrite test with three more rules: the inserted base tag, a page that declares its own base,
 * and a form whose data-action and data-method sit beside the real attributes. Two more tests
 * cover the site list in the URL bar frame and the chat=0 switch. Every check goes through the
 * deployed servlet, and a host session must exist before pages open or guests join.
 */
package com.lanbetra.cobrowse;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 001 (ver. 3.0): the jobs both parts share, and its own base href, javascript links, site list and chat switch. */
public class CobrowseServletTest extends CobrowseJobs {

  @Override
  protected void partRules(String shown, String id) throws Exception {
    // The rewritten page gets a base tag for the site root, with target _self, placed right after
    // head and before title; the shared test page has no base of its own.
    assertTrue(shown.contains("<head><base href='" + siteUrl + "' target='_self'/><title>"));
    assertTrue(shown.contains("<a href=\"javascript:go()\">j</a>"));
    pages.put("/dir/based.html", "<html><head><base href=\"http://b.test/d/\"></head>"
        + "<body><a href=\"rel.html\">r</a> <img src=\"p.gif\"></body></html>");
    Browser host = host("beta");
    String based = open(host, siteUrl + "/dir/based.html");
    shown = host.get(app + "?a=pnst&id=" + based);
    assertTrue(shown.contains("&nfrm=1&rlnm=" + enc("http://b.test/d/rel.html") + "\">r<"));
    // Here the img src stays the relative p.gif instead of being joined to a site address.
    assertTrue(shown.contains("<img  src=\"p.gif\">"));
    // The data-action and data-method attributes must not be taken for action and method: action p
    // resolves against /dir/ to siteUrl/dir/p.
    pages.put("/dir/form.html", "<form novalidate action=\"p\" method=\"post\" data-action=\"x\" data-method=\"get\"></form>");
    shown = host.get(app + "?a=pnst&id=" + open(host, siteUrl + "/dir/form.html"));
    assertTrue(shown.contains("&rlnm=" + enc(siteUrl + "/dir/p") + "\""));
  }

  @Test
  public void siteListFillsTheUrlBar() throws Exception {
    Browser host = host("alpha");
    host.post(app + "?a=rlnm", "rlnm=" + enc(siteUrl + "/Q&A.html"));
    // The typed address comes back in the bar with & escaped as &amp;.
    assertTrue(host.get(app + "?a=sbmstr").contains("value=\"" + siteUrl + "/Q&amp;A.html\">"));
    // Redeploying restarts the server and loses its sessions, so the host is created again.
    deploy(config("sites=http://a.test/,http://b.test/"));
    host = host("alpha");
    String bar = host.get(app + "?a=sbmstr");
    assertTrue(bar.contains("<select name=\"rlnm\">"));
    assertTrue(bar.contains("<option value=\"http://b.test/\""));
    // A sites parameter on this request adds an address to the list; the bar's own URL is read
    // from the frameset's src.
    String frames = host.get(app + "?a=x&sites=" + enc("http://q.test/Q&A.html"));
    bar = host.get(find("src=\"([^\"]*a=sbmstr[^\"]*)\"", frames));
    assertTrue(bar.contains("<option value=\"http://q.test/Q&amp;A.html\""));
  }

  @Test
  public void chatSwitchHidesTheGuestsChatFrame() throws Exception {
    deploy(config("chat=0"));
    host("alpha");
    Browser guest = new Browser();
    guest.get(app);
    // With chat=0 the guest's frameset gives 100% of the width to the second column.
    assertTrue(guest.post(app + "?a=jn", "ssnm=alpha&un=bob").contains("<frameset cols=\"*,100%,*,*\""));
  }
}
