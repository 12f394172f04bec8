/*
 * Runs the shared CobrowseJobs tests and adds one more: after the host follows a link, an address
 * the host then types must become the guest's target.
 */
package com.lanbetra.cobrowse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 002 (ver. 1.74): the jobs both parts share, and what it mends of its own. */
public class CobrowseServletTest extends CobrowseJobs {

  @Test
  public void guestFollowsUrlOpenedAfterALink() throws Exception {
    pages.put("/index.html", "<html><body><a href=\"page2.html\">next</a></body></html>");
    Browser host = host("alpha");
    Browser guest = guest("alpha", "bob");
    String id = open(host, siteUrl + "/index.html");
    // The host follows the rewritten link through gtst with nfrm=1 before opening the next
    // address.
    host.get(app + "?a=gtst&id=" + id + "&nfrm=1&rlnm=" + enc(siteUrl + "/page2.html"));
    String next = open(host, siteUrl + "/frame.html");
    assertEquals(next, guestTarget(guest));
  }
}
