/*
 * Runs a frame-based co-browsing and chat service over HTTP. One user creates a named session as
 * master, others join it as slaves, and pages the master opens are fetched through CoRequest into
 * a work directory and served to every participant's browser. Each request passes through doGet,
 * which checks the configuration and the work directory, then routes by the session's role
 * attribute to masterScreen, slaveScreen or startSession; each of these picks a page by the "a"
 * action code. The configuration (cnf) and the table of live sessions (browsers) are
 * servlet-context attributes, so all requests share them; each session's record holds its clients,
 * chat buffer, lock and last opened page. Pages stay current through timed JavaScript reloads:
 * control frames poll for new users and new pages, and the chat refresh frame polls for messages
 * newer than the last id it showed.
 */
package com.lanbetra.cobrowse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class CobrowseServlet extends HttpServlet {
 /**
  * Serialises getId, so concurrent callers do not interleave their reads of the clock and the
  * shared Random while building an id.
  */
 private static Object SessionIdLock = new Object();
 /**
  * getId uses this value twice: as the number of random digits appended and as their range, so
  * each id ends in six digits from 1 to 6.
  */
 private static final int HOW_LONG = 6;
 /**
  * Caps the chat history. The chat Vector stores two entries per message, so addChatMessage starts
  * dropping old messages once it holds MAX_MESSAGES * 2 = 100 entries.
  */
 private static final int MAX_MESSAGES = 50;

 /**
  * Names of the servlet-context attributes that hold the shared configuration table and the table
  * of live sessions; init reuses whatever is already stored under them.
  */
 private static final String COBROWSE_CONFIG = "cbrwsecnfgcj2010";
 private static final String COBROWSE_BROWSERS = "cbrwsebrwsrscj2010";
 private static final String VERSION  = "ver. 3.0";
 private static final String CPR = "&copy;&nbsp;<a href=\"mailto:info@acme.example\">Acme</a> ";
 /**
  * init replaces both with the platform's line and file separators. NEWLINE is what readTextFile
  * appends after each line, which is why callers strip it off again.
  */
 private static String NEWLINE = "\n";
 private static String separator = "/";
 /**
  * Session attribute holding the role: MASTER for the creator of a co-browsing session, SLAVE for
  * a joiner, NOROLE for a session that has only seen the start screen.
  */
 private static final String ROLE = "rl";
 private static final String MASTER="m";
 private static final String SLAVE="s";
 private static final String NOROLE="n";
 private static final String SESSIONNAME = "ssnm";
 private static final String USERNAME = "un";
 /**
  * Name of the action parameter. The constants from here to SILENT serve as action codes, query
  * and form parameter names, session attributes and keys of the per-session record, and several
  * serve more than one of these; USERNAME, for instance, is a form field, a session attribute, an
  * action code and a client-record key.
  */
 private static final String ACTION = "a";
 private static final String MAINMASTER = "mnmstr";
 private static final String SUBMASTER = "sbmstr";
 private static final String CONTROLMASTER = "cntrlmstr";
 private static final String MAINSLAVE = "mnslv";
 private static final String SUBSLAVE = "sbslv";
 private static final String CONTROLSLAVE = "cntrlslv";
 private static final String WORKFRAME = "wrkfrm";
 private static final String MAINCHAT = "mncht";
 private static final String INPUTCHAT = "nptcht";
 private static final String REFRESHCHAT = "rfrshcht";
 private static final String ID = "id";
 private static final String CLIENTS = "clnts";
 private static final String CURRENT = "crrnt";
 private static final String CREATED = "crtd";
 private static final String NEW = "nw";
 private static final String JOIN = "jn";
 private static final String CHAT = "cht";
 private static final String EXIT = "ext";
 private static final String URLNAME = "rlnm";
 private static final String EMPTY = "mpt";
 private static final String MESSAGE = "mssg";
 private static final String CHAT1 = "cht1";
 private static final String COUNT = "cnt";
 private static final String LOCK = "lck";
 private static final String OPENSITE = "pnst";
 private static final String GETSITE = "gtst";
 private static final String INFRAME = "nfrm";
 private static final String SUBFRAMES = "sbfrms";
 private static final String LASTSITE = "lststcj";
 private static final String SILENT = "slnt"; 
 /**
  * Keys read from the configuration file. setDefaults supplies values for the title, colour,
  * encoding, chat-window, dhtml, cookie and chat keys, while font face and size, header, footer,
  * sites, proxy and dir stay null unless configured.
  */
 private static final String TITLE = "title";
 private static final String BGCOLOR = "bgcolor";
 private static final String BGCOLOR1 = "bgcolor1";
 private static final String BGCOLOR2 = "bgcolor2";
 private static final String FGCOLOR = "fgcolor";
 private static final String FGCOLOR1 = "fgcolor1";
 private static final String FGCOLOR2 = "fgcolor2";
 private static final String ENCODING = "encoding";
 private static final String PROXYHOST = "proxyhost";
 private static final String PROXYPORT = "proxyport";
 private static final String CHATWINDOW = "chatwindow";
 private static final String DHTML = "dhtml";
 private static final String DIR = "dir";
 private static final String COOKIE = "cookie";
 private static final String ENABLECHAT = "chat";
 private static final String SITES = "sites";
 /**
  * readConfig puts this key into cnf only after the whole file has been read; doGet refuses
  * service while it is absent.
  */
 private static final String INIT_OK  = "initok";
 private static final String CONFIG = "config";
 private static final String FONT = "font";
 private static final String FACE = "face";
 private static final String SIZE = "size";
 private static final String HEADER = "header";
 private static final String FOOTER = "footer";
 private static final String DEFTITLE = "Acme co-browsing";
 private static final String DEFBGCOLOR = "#FFFFFF";
 private static final String DEFBGCOLOR1 = "#FFFFFF";
 private static final String DEFBGCOLOR2 = "#D3D3D3";
 private static final String DEFFGCOLOR = "#000000";
 private static final String DEFFGCOLOR1 = "#000000";
 private static final String DEFFGCOLOR2 = "#000000";
 private static final String DEFENCODING = "ISO-8859-1";
 private static final String DEFCHATWINDOW = "width=400,height=420,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes";
 private static final String DEFDHTML = "1";
 private static final String DEFCOOKIE	= "1";
 private static final String DEFENABLECHAT = "1";
 private static final String DEFCHATUSER = "Owner";
 private static final String DEFUSER = "anonimous";
 /**
  * Reload period in milliseconds for both control frames; the chat refresh frame waits one second
  * longer, 11000 ms.
  */
 private static final int CONTROLTIMEOUT = 10000;
 private static final int CHATTIMEOUT = CONTROLTIMEOUT+1000;
 private ServletContext context;
 /**
  * Shared configuration table; it is the same object as the context attribute, so every servlet
  * instance sees the same values.
  */
 private Hashtable cnf;
 /**
  * Maps each co-browsing session name to its record, created in startSession with keys ID,
  * SESSIONNAME, CLIENTS, COUNT, CHAT, LOCK, LASTSITE and SUBFRAMES. openSite and getSite later add
  * URLNAME, the file id that slaves should show.
  */
 private Hashtable browsers;
 /**
  * Static, and recreated by each init call; getId reads it while holding SessionIdLock, so init
  * must have run first.
  */
 private static Random rnd;
 
 
 /**
  * Builds a file and reload id from the current time in milliseconds followed by HOW_LONG random
  * digits, for example 1234567890123 followed by 413625. rnd.nextDouble() * 6 lies in [0, 6), so
  * after the cast and the +1 each digit is 1 to 6.
  */
 private String getId ()  {
  String s="";
  synchronized (SessionIdLock) {
   s=String.valueOf (System.currentTimeMillis ());
   for (int i=1; i<=HOW_LONG; i++) {
    s+=(1 + (int)(rnd.nextDouble() * HOW_LONG));
   }
  }
  return s;
 }
 /**
  * The steps run in a fixed order. First the shared tables are fetched or created, then readConfig
  * fills cnf from the file named by the "config" init parameter, and setDefaults fills the gaps.
  * Only after that is DIR given a trailing separator and emptied by clearDirectory, which deletes
  * whatever it already contains.
  */
 public void init(ServletConfig servletConfig) throws ServletException {
   super.init(servletConfig);
   String s;
   context = servletConfig.getServletContext();
   NEWLINE = System.getProperty ("line.separator");
   separator = System.getProperty ("file.separator");
   // Reuses tables already present in the context, so several servlet instances in one web
   // application share one configuration and one session table.
   if ((cnf = (Hashtable) context.getAttribute (COBROWSE_CONFIG)) == null) {
    cnf = new Hashtable ();
    context.setAttribute (COBROWSE_CONFIG, cnf);
   }
   if ((browsers = (Hashtable) context.getAttribute (COBROWSE_BROWSERS)) == null) {
    browsers = new Hashtable ();
    context.setAttribute (COBROWSE_BROWSERS, browsers);
   }
   rnd = new Random();
   // Without a config parameter, readConfig is never called, INIT_OK stays absent, and every
   // request is answered by errorMessage1.
   if ((s = getInitParameter (CONFIG)) != null) readConfig (s, cnf);
   setDefaults (cnf);
   if ((s = (String) cnf.get (DIR)) != null) {
    // DIR is stored back with a trailing separator because showFile and getSite build file names
    // by plain concatenation; for example "/tmp/cb" becomes "/tmp/cb/", so "_" + id lands inside
    // it rather than beside it.
    if (!s.endsWith (separator)) {
     s+=separator;
     cnf.remove (DIR);
     cnf.put (DIR, s);
    }
    clearDirectory (s);
   }
 }
 /**
  * POST and GET requests are handled alike; only getSite looks at the method, to decide how to
  * forward a form.
  */
 public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  doGet (request, response);
 }
 /**
  * The checks run in order: a failed configuration load, then an unusable DIR, each stop with an
  * error page before any session work. A request without a session gets the start screen, which
  * creates one with role NOROLE. Later requests route by role, and a session with no role or an
  * unknown role is closed and started over.
  */
 public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  boolean enableChat;
  String role;
  // Passes false so a first visit does not create a session here; initScreen creates it when the
  // start page is drawn.
  HttpSession session = request.getSession (false);
  if (cnf.get (INIT_OK) == null) {
   errorMessage1 (request, response);
   return;
  }
  if (!checkPersistence ((String) cnf.get (DIR))) {
   errorMessage (request, response);
   return;
  }
  // The flag is true only when the configured value is exactly "1"; it affects only the slave
  // frameset layout drawn by getInitSlaveHtml.
  enableChat = DEFENABLECHAT.equals (cnf.get (ENABLECHAT));
  if (session == null) {
    initScreen ( request,  response);
    return;
  }
  session.setAttribute (COBROWSE_CONFIG, "yes");
  if ((role = (String) session.getAttribute (ROLE)) == null) {
   closeSession (session, request, response);
  }
  else if (role.equals (MASTER)) masterScreen (session, request, response);
  else if (role.equals (SLAVE)) slaveScreen (session, enableChat, request, response);
  else if (role.equals (NOROLE)) startSession (session, enableChat, request, response);
  else closeSession (session, request, response); //invalid session
  return;
 }
 /**
  * Shown when DIR is unset, is not a directory, or is not both readable and writable by the
  * process.
  */
 private void errorMessage (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String font = getFont (cnf, 0);
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<head><title>" + cnf.get (TITLE) + "</title></head>");
  out.println("<body bgcolor=\"" + cnf.get (BGCOLOR) + "\">");
  out.println(font);
  out.println("<p><h1><center>Error: check out work directory settings</center></h1>");
  out.println("<p>make sure:");
  out.println("<br>1) you set for this servlet an initial parameter: <i>" + CONFIG + "</i>");
  out.println("<br>2) this parameter describes your configuation file");
  out.println("<br>3) configuration file defines a parameter <i>" + DIR + "</i> as an exisiting directory on your server");
  out.println("<p><p>" + CPR + VERSION);
  out.println ("</font></body>");
  out.println ("</html>");
  out.flush ();
  out.close ();
 }
 /**
  * Shown while INIT_OK is absent, that is, when no config parameter was given or readConfig
  * failed.
  */
 private void errorMessage1 (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String font = getFont (cnf, 0);
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<head><title>" + cnf.get (TITLE) + "</title></head>");
  out.println("<body bgcolor=\"" + cnf.get (BGCOLOR) + "\">");
  out.println(font);
  out.println("<p><h1><center>Error: could not get an intial parameter</center></h1>");
  out.println("<p>make sure:");
  out.println("<br>1) you\'ve set for this servlet an initial parameter: <i>" + CONFIG + "</i>");
  out.println("<br>2) this parameter describes your configuation file");
  out.println("<br>3) configuration file defines a parameter <i>" + DIR + "</i> as an exisiting directory on your server");
  out.println("<p><p>" + CPR + VERSION);
  out.println ("</font></body>");
  out.println ("</html>");
  out.flush ();
  out.close ();
 }
 /**
  * Shown when a query string is present but yields no action code.
  */
 private void errorMessage2 (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String font = getFont (cnf, 0);
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<head><title>" + cnf.get (TITLE) + "</title></head>");
  out.println("<body bgcolor=\"" + cnf.get (BGCOLOR) + "\">");
  out.println(font);
  out.println("<p><h1><center>Error: could not detect action. Probably, it is a GET request in the form</center></h1>");
  out.println ("<p><p>" + CPR + VERSION);
  out.println ("</font></body>");
  out.println ("</html>");
  out.flush ();
  out.close ();
 } 
 /**
  * When a master exits, its whole record is removed from browsers, after which every slave's
  * lookup of that session name finds nothing. When a slave exits, only its entry in CLIENTS is
  * deleted; that entry is keyed by its HTTP session id. The attributes are read before invalidate
  * because an invalidated session throws on getAttribute. The start screen is then shown in a new
  * session.
  */
 private void closeSession (HttpSession  session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String sessionName;
  Hashtable controlMaster;
  Hashtable clients;
  String role = (String) session.getAttribute (ROLE);
  if (role != null) {
   if(role.equals (MASTER)) {
    if ((sessionName = (String) session.getAttribute(SESSIONNAME)) != null) {
     browsers.remove (sessionName);
    }
   }
   else if (role.equals (SLAVE)) {
    if ((sessionName = (String) session.getAttribute(SESSIONNAME)) != null) {
     if ((controlMaster = (Hashtable) browsers.get (sessionName)) != null) {
      clients = (Hashtable) controlMaster.get (CLIENTS);
      clients.remove (session.getId ());
     }
    }
   }
  }
  session.invalidate();
  initScreen (request, response);
 }
 /**
  * getSession(true) returns a new session after closeSession's invalidate, or the caller's
  * existing session otherwise. In either case the role is reset to NOROLE, so the next form post
  * is handled by startSession.
  */
 private void initScreen (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  HttpSession session = request.getSession (true);
  String font = getFont (cnf, 0);
  String url = getUrl (request);
  session.setAttribute (ROLE, NOROLE);
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<head>");
  out.println("<title>" + cnf.get (TITLE) + "</title>");
  out.println("</head>");
  out.println("<body bgcolor=\"" + cnf.get (BGCOLOR) + "\">");
  out.println(font);
  out.println(getTitle(cnf));
  out.println("<p>" + getInitHtml(url, font, response));
  out.println(getFooter(cnf));
  out.println("<p>" + CPR + VERSION);
  out.println("</font></body>");
  out.println("</html>");
  out.flush();
  out.close();
 }
 /**
  * Finds the action in three steps: the "a" request parameter; then, if that is absent, an "a="
  * inside the decoded value of the CoRequest.HIDDEN query parameter; then an "a=" anywhere in the
  * raw query string, which yields "" when missing. getFromQuery matches the first occurrence of
  * the text, not a parameter boundary.
  */
 private void masterScreen (HttpSession  session, HttpServletRequest request, HttpServletResponse  response) throws ServletException, IOException {
  String action;
  String query;
  String hidden;
  action = request.getParameter (ACTION);
  query=request.getQueryString ();
  if (query == null) query = "";
  // The hidden value is checked before the plain query, so a request carrying both takes its
  // action from the hidden value.
  if ((action == null) && ((hidden = getFromQuery (query, CoRequest.HIDDEN + "="))).length() != 0) {
   action = getFromQuery (decode (hidden), ACTION + "=");
  }
  if (action == null) action = getFromQuery (query, ACTION + "=");
  // An empty action with an empty query is a first load and gets the frameset; an empty action
  // with a non-empty query goes to errorMessage2. Unknown codes fall to the last branch and also
  // get the frameset; this includes "nw", which startSession forwards after creating a session.
  if (action.length () == 0) {
   if (query.length () == 0) getInitMasterHtml (request, response);
   else errorMessage2 (request, response);
  } 
//main master frame
  else if (action.equals (MAINMASTER)) getMainMasterHtml (session, request, response);
  else if (action.equals (SUBMASTER)) getSubMasterHtml (session, request, response);
  else if (action.equals (CONTROLMASTER)) getControlMasterHtml (session, request, response);
  else if (action.equals (EXIT)) closeSession (session, request, response);
  else if (action.equals (USERNAME)) getUsersList (session, request, response);
  else if (action.equals (EMPTY)) emptyScreen (response);
  else if (action.equals (CHAT)) getChatHtml (session, request, response); 
//main chat frame
  else if (action.equals (MAINCHAT)) getMainChat (session, request, response);
  else if (action.equals (INPUTCHAT)) getInputChat (session, request, response);
  else if (action.equals (REFRESHCHAT)) getRefreshChat (session, request, response);
  else if (action.equals (CHAT1)) addChatMessage (session, request, response);
  else if (action.equals (URLNAME)) openSite (session, request, response);
  else if (action.equals (OPENSITE)) showSite (session, request, response);
  else if (action.equals (GETSITE)) getSite (session, request, response);
  else getInitMasterHtml (request, response); 
  return;
 }
 /**
  * Resolves the action the same way as masterScreen, but offers fewer actions: the URLNAME
  * (openSite) and user-list codes are missing, so from a slave they fall through to the slave
  * frameset, as does the "jn" code forwarded by startSession.
  */
 private void slaveScreen (HttpSession  session, boolean enableChat, HttpServletRequest request, HttpServletResponse  response) throws ServletException, IOException {
  String action, query, hidden;
  action = request.getParameter (ACTION);
  query=request.getQueryString ();
  if (query == null) query = "";
  if ((action == null) && ((hidden = getFromQuery (query, CoRequest.HIDDEN + "="))).length() != 0) {
   action = getFromQuery (decode (hidden), ACTION + "=");
  }
  if (action == null) action = getFromQuery (query, ACTION + "=");
  if (action.length () == 0) {
   if (query.length () == 0) getInitSlaveHtml (enableChat, request, response);
   else errorMessage2 (request, response);
  } 
//main slave frame
  else if (action.equals (MAINSLAVE)) getMainSlaveHtml (session, request, response);
  else if (action.equals (SUBSLAVE)) getSubSlaveHtml (session, request, response);
  else if (action.equals (CONTROLSLAVE)) getControlSlaveHtml (session, request, response);
  else if (action.equals (EMPTY)) emptyScreen (response);
  else if (action.equals (CHAT)) getChatHtml (session, request, response);
  else if (action.equals (EXIT)) closeSession (session, request, response);
//main chat frame
  else if (action.equals (MAINCHAT)) getMainChat (session, request, response);
  else if (action.equals (INPUTCHAT)) getInputChat (session, request, response);
  else if (action.equals (REFRESHCHAT)) getRefreshChat (session, request, response);
  else if (action.equals (CHAT1)) addChatMessage (session, request, response);
  else if (action.equals (OPENSITE)) showSite (session, request, response);
  else if (action.equals (GETSITE)) getSite (session, request, response);
  else getInitSlaveHtml (enableChat, request, response); 
  return;
 }
 /**
  * Reads the action only from the raw query string, so the forms built in getInitHtml carry it in
  * their action URL while the names arrive in the posted body.
  */
 private void startSession (HttpSession  session, boolean enableChat, HttpServletRequest request, HttpServletResponse  response) throws ServletException, IOException {
  String action, sessionName, userName;
  action = getFromQuery (request.getQueryString (), ACTION + "=");
  if (action.equals (NEW)) {
   // The trimmed name must be non-empty and not yet present in browsers; otherwise the start
   // screen is shown again without a message and the role stays NOROLE.
   if ((sessionName = request.getParameter (SESSIONNAME)) == null) sessionName = ""; 
   else sessionName = sessionName.trim();
   if (sessionName.length() == 0) initScreen (request, response);
   else if (browsers.get (sessionName) != null) initScreen (request, response);
   else {
    session.removeAttribute (ROLE);
    session.setAttribute (ROLE, MASTER);
    session.setAttribute (SESSIONNAME, sessionName);
    // Parts of the record: CLIENTS collects joiners; COUNT holds the id of the last chat message,
    // starting at 0; CHAT holds id and text pairs; LOCK guards COUNT and CHAT; LASTSITE holds the
    // last opened address; SUBFRAMES maps addresses fetched inside frames to file ids.
    Hashtable controlMaster = new Hashtable ();
    controlMaster.put (ID, session.getId()); 
    controlMaster.put(SESSIONNAME, sessionName);
    controlMaster.put(CLIENTS, new Hashtable());
//chat
    controlMaster.put(COUNT, new Long(0));
    controlMaster.put(CHAT, new Vector());
    controlMaster.put(LOCK, new Object());
    controlMaster.put(LASTSITE, "");
    controlMaster.put(SUBFRAMES, new Hashtable());
    browsers.put(sessionName, controlMaster);
    // Same request, now with role MASTER; its "a=nw" is not a master action, so masterScreen
    // answers with the master frameset.
    masterScreen(session, request, response);
   }
  }
  else if (action.equals (JOIN)) {
   Hashtable master, Slave;
   // The session name is used exactly as posted, without trimming, and must equal an existing key;
   // a name that has meanwhile disappeared leads back to the start screen.
   sessionName = request.getParameter(SESSIONNAME);
   // the user name is shown in pages and chat scripts, so it is escaped like chat messages
   if ((userName = prepareMsg (request.getParameter(USERNAME))).length() == 0) userName=DEFUSER;
   if ((master = (Hashtable) browsers.get (sessionName)) == null) initScreen (request, response);
   else {
    Hashtable clients;
    clients = (Hashtable) master.get (CLIENTS);
    // Client record keyed by HTTP session id: CREATED, the join time in milliseconds, lets
    // getControlMasterHtml announce only new users and lets getUsersList show when each user
    // joined.
    Slave = new Hashtable ();
    Slave.put (USERNAME, userName);
    Slave.put (CREATED, new Long (System.currentTimeMillis()));
    clients.put (session.getId(), Slave);
    session.removeAttribute (ROLE);
    session.setAttribute (ROLE, SLAVE);
    session.setAttribute (SESSIONNAME, sessionName);
    session.setAttribute (USERNAME, userName);
    slaveScreen (session, enableChat, request, response);
   }
  }
  else initScreen (request, response);
  return;
 }
 /**
  * Body for the work frames, which only serve as targets for forms and links.
  */
 private void emptyScreen (HttpServletResponse response) throws ServletException, IOException {
  response.setContentType ("text/html");
  PrintWriter out = response.getWriter ();
  out.println("<html>");
  out.println("empty frame");
  out.println("</html>");
  out.flush ();
  out.close ();
 }
 /**
  * Rows of 75% and 25% use the whole height, leaving the last two frames no visible space. Their
  * names still matter: the form in inputchat posts into emptychat, and the script in refreshchat
  * reaches mainchat as both parent.mainchat and parent.frames[0], so mainchat must stay the first
  * frame.
  */
 private void getChatHtml (HttpSession session, HttpServletRequest request, HttpServletResponse  response) throws ServletException, IOException {
  String sessionName = (String) session.getAttribute(SESSIONNAME);
  String url = getUrl (request);
  if (sessionName == null) sessionName = "closed session"; 
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<head><title>Chat:" + prepareMsg (sessionName) + "</title></head>");
  out.println("<frameset rows=\"75%,25%,*,*\" border=0>");
  out.println("<frame name=\"mainchat\"    src=\"" + response.encodeURL(url + "?" + ACTION + "=" + MAINCHAT)    + "\">\n");
  out.println("<frame name=\"inputchat\"   src=\"" + response.encodeURL(url + "?" + ACTION + "=" + INPUTCHAT)   + "\">\n");
  out.println("<frame name=\"emptychat\"   src=\"" + response.encodeURL(url + "?" + ACTION + "=" + EMPTY)       + "\">\n");
  out.println("<frame name=\"refreshchat\" src=\"" + response.encodeURL(url + "?" + ACTION + "=" + REFRESHCHAT) + "\">\n");
  out.println("</frameset>");
  out.println("</html>");
  out.flush();
  out.close();
 }
 /**
  * The ff function appends one line to the paragraph with id "cht" through document.all, an older
  * browser collection; the refresh frame calls it when dhtml is on.
  */
 private void getMainChat (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String s;
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<head>");
  out.println("<script language=\"JavaScript\">");
  out.println("function ff(s)");
  out.println("{ s0=document.all.tags(\"p\").item(\"cht\").innerHTML;");
  out.println("  document.all.tags(\"p\").item(\"cht\").innerHTML=s0+\"<br>\"+s; }");
  out.println("</script>");
  out.println("</head>");
  out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
  out.println(getFont(cnf, 1));
  if ((s = (String) cnf.get (HEADER)) != null) out.println (readTextFile (s));
  out.println ("<p id=\"cht\">");
  out.println ("</p>");
  out.println ("</font>");
  if ((s = (String) cnf.get (FOOTER)) != null) out.println (readTextFile (s));
  out.println ("</body></html>");
  out.flush ();
  out.close ();
 }
//input chat
 private void getInputChat (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  // user is null for the master, whose session never receives USERNAME, so the default name is
  // shown; a slave's name was already escaped when it joined. The form targets emptychat so the
  // input frame stays in place, and addChatMessage's reply then clears the field.
  String font = getFont(cnf, 1);
  String user = (String) session.getAttribute(USERNAME);
  String url = getUrl (request);
  if (user == null) user = DEFCHATUSER;
  response.setContentType("text/html");
  PrintWriter out  = response.getWriter();
  out.println("<html>");
  out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
  out.println(font);
  out.println("<table border=0><tr>");
  out.println("<form method=\"post\" action=\"" + response.encodeURL(url + "?" + ACTION + "=" + CHAT1) + "\" target=\"emptychat\">");
  out.print("<td nowrap align=left>" + font + user + "&nbsp;</font></td>");
  out.println("<td nowrap align=left>" + font + "<input type=\"text\" name=\"" + MESSAGE + "\" size=\"30\"></font></td></tr>");
  out.print("<tr><td nowrap align=left colspan=2>" + font + "<input type=\"submit\" value=\"Send\"></font></td>");
  out.println("</tr></form></table>");
  out.println("</font></body></html>");
  out.flush();                    
  out.close();
 } 
//refresh chat
 private void getRefreshChat (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  // Polls for new chat lines. It reads the id of the last message this frame has shown, turns
  // every stored message with a larger id into a script call, and writes a reload to itself
  // carrying the last id used, so each message reaches each viewer once. Example: with stored ids
  // 4, 5 and 6 and id=4 in the query, messages 5 and 6 are emitted and the next reload asks with
  // id=6; when nothing is new, the same id is carried forward.
  Hashtable master;
  StringBuffer sb = new StringBuffer ("");
  String query = request.getQueryString ();
  String id ;
  String sessionName = (String) session.getAttribute(SESSIONNAME);
  long refreshId, lastMsgId;
  String url = getUrl (request);
  PrintWriter out;
  // setDefaults ensures the value is never null here. Any value except "0" uses the ff function in
  // mainchat; "0" writes lines with document.writeln instead.
  boolean dhtml = !cnf.get (DHTML).equals ("0");
  // A first load has no id, so parsing "0" shows every stored message, up to 50.
  refreshId = lastMsgId = Long.parseLong (((id=getFromQuery (query, ID + "=")).length() > 0) ? id : "0");
  if ((sessionName != null) && ((master = (Hashtable) browsers.get (sessionName)) != null)) { 
   // Reads under the record's LOCK, the same lock addChatMessage holds while trimming and
   // appending, so the pairs cannot shift during the scan. A Long id sits at each even index and
   // its text at the next index. Ids only rise, so lastMsgId ends at the highest new id.
   synchronized (master.get (LOCK)) {
    Vector currentChat = (Vector) master.get (CHAT);
    for (int i=0; i<currentChat.size(); i+=2) {
     long msgId = ((Long) currentChat.elementAt (i)).longValue();
     if (msgId > refreshId) {
      // prepareMsg has turned double quotes and backslashes in the text into entities, which lets
      // it sit inside this double-quoted script string.
      if (dhtml) sb.append ("pp.ff(\"" + currentChat.elementAt (i+1) + "\");" + NEWLINE);
      else sb.append ("parent.mainchat.document.writeln(\"<br>\"+\"" + currentChat.elementAt (i+1) + "\");" + NEWLINE);
      lastMsgId = msgId;
     }
    }
   }
  }
  // Scrolls to the bottom only when at least one line was added.
  if (sb.length() > 0) sb.append ("parent.mainchat.window.scroll(0,999999);" + NEWLINE);
  response.setContentType("text/html");
  out = response.getWriter();
  out.println("<html>");
  out.println("<script language=\"JavaScript\">");
  out.println("var pp=parent.frames[0].window;");
  out.println("function aga()");
  out.println("{ location.href=\"" + response.encodeURL(url + "?" + ACTION + "=" + REFRESHCHAT + "&" + ID + "=" + lastMsgId) + "\"; }");
  out.println(sb.toString());
  out.println("setTimeout(\"aga()\"," + CHATTIMEOUT + ");");
  out.println("</script>");
  out.println("</html>");
  out.flush();
  out.close();
 }
 /**
  * Re-decodes the posted text into ENCODING, escapes and trims it, and appends it to the session's
  * buffer under the next id. Empty text, a missing session name or a vanished record skip the
  * append, but the reply script is still sent.
  */
 private void addChatMessage (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Hashtable master;
  // decodeString turns the parameter back into bytes using the request's encoding, or ISO-8859-1
  // when none is declared, and reads those bytes as ENCODING. With ENCODING "UTF-8", the bytes C3
  // A9 first seen as the two Latin-1 characters "Ã©" become "é".
  String msg = decodeString (request.getParameter(MESSAGE), request.getCharacterEncoding(), (String) cnf.get(ENCODING));
  String sessionName = (String) session.getAttribute(SESSIONNAME);
  String user = (String) session.getAttribute(USERNAME);
  PrintWriter  out;
  msg = prepareMsg (msg);
  if ((msg.length() > 0) && (sessionName != null) && ((master = (Hashtable) browsers.get(sessionName)) != null)) {
   long count;
   if (user == null) user = DEFCHATUSER;
   synchronized (master.get (LOCK)) {
    // The id is incremented and the pair appended under LOCK, so two posts cannot receive the same
    // id and readers see only whole pairs. Example: COUNT 7 stores the pair 8, "Owner:hi" and sets
    // COUNT to 8.
    count = ((Long) master.get(COUNT)).longValue() + 1;
    //limit a max number of messages
    Vector messages = (Vector) master.get(CHAT);
    // At 100 entries (50 messages), the oldest pair is dropped by two removals at index 0: first
    // the id, then its text, which has shifted to index 0.
    if (messages.size() >= MAX_MESSAGES * 2) {
     messages.removeElementAt (0);
     messages.removeElementAt (0);
    }
    messages.addElement (new Long(count));
    messages.addElement (user + ":" + msg);
    master.remove (COUNT);
    master.put (COUNT, new Long(count));
   }
  }
  response.setContentType("text/html");
  out = response.getWriter();
  out.println("<html>");
  out.println("<script language=\"JavaScript\">");
  // The reply runs in the emptychat frame; when the sibling input frame has a form, its field is
  // cleared and focused again.
  out.println("if (parent.inputchat.document.forms[0]) {");
  out.println("parent.inputchat.document.forms[0]." + MESSAGE + ".value='';");
  out.println("parent.inputchat.document.forms[0]." + MESSAGE + ".focus();}");
  out.println("</script>");
  out.println("</html>");
  out.flush();
  out.close();
 }
 /**
  * The master's address form posts here, targeting the control frame. A blank address redraws the
  * control page into that frame. Otherwise a new id is taken and the address is fetched through
  * CoRequest.GetSite; on success modifyFile is applied and the record stores LASTSITE as typed and
  * URLNAME as the id that slaves will load.
  */
 private void openSite (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  PrintWriter out;
  String url;
  Hashtable controlMaster;
  String s = request.getParameter (URLNAME);
  url = getUrl (request);
  String sessionName = (String) session.getAttribute(SESSIONNAME);
  String dir = (String) cnf.get (DIR);
  String proxyHost = (String) cnf.get (PROXYHOST);
  String proxyPort = (String) cnf.get (PROXYPORT);
  s = s.trim();
  if (s.length() == 0) getControlMasterHtml (session, request, response);
  else { 
   String id = getId ();
   if (!s.toUpperCase().startsWith ("HTTP")) s = "http://" + s;
   if (CoRequest.GetSite (s, proxyHost, proxyPort, null, request.getHeader("User-Agent"), dir, id)) {
    CoRequest.modifyFile (dir, id, s, url, response);
    if ((sessionName != null) && ((controlMaster = (Hashtable) browsers.get (sessionName)) != null)) {
     controlMaster.put (LASTSITE, request.getParameter(URLNAME));
     controlMaster.put (URLNAME, id);
    }
   }
   response.setContentType ("text/html");
   out = response.getWriter ();
   out.println ("<html>");
   out.println ("<br> change location to " + prepareMsg (s));
   out.println ("<script language=\"JavaScript\">");
   // In both outcomes of the fetch, the master's main frame is sent to OPENSITE with the new id.
   out.println ("parent." + MAINMASTER + ".location.href=\"" + response.encodeURL(url + "?" + ACTION + "=" + OPENSITE + "&" + ID + "=" + id) + "\";");
   out.println ("</script>");
   out.println ("</html>");
   out.flush ();
   out.close ();
  }
 }
 private void showSite (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  // The id is taken as it stands from the query string; showFile checks that the resulting paths
  // stay inside DIR.
  String id = getFromQuery (request.getQueryString (), ID + "=");
  showFile (id, response);
 }
 /**
  * Two files are named from DIR and the id: "__" + id holds the content type and "_" + id the
  * body, which CoRequest.rewriteFile writes to the response. Because the id can come from the
  * request, both names must resolve inside DIR. When they do not, or when rewriteFile returns
  * false, a short HTML notice is written instead.
  */
 private void showFile (String id, HttpServletResponse response) throws ServletException, IOException {
  OutputStream out;
  String dir = (String) cnf.get (DIR);
  boolean inDir = isInDirectory (dir, dir + "__" + id) && isInDirectory (dir, dir + "_" + id);
  String contentType = inDir ? readTextFile (dir + "__" + id) : "";
  // readTextFile ends the content with NEWLINE, so that is cut off here; an empty result falls
  // back to text/html.
  if (contentType.endsWith (NEWLINE)) contentType = contentType.substring (0, contentType.length() - NEWLINE.length());
  if (contentType.length() == 0) contentType = "text/html";
  response.setContentType (contentType);
  out = response.getOutputStream ();
  if (!inDir || !CoRequest.rewriteFile (dir + "_" + id, out)) {
   out.write ("<html><p>Could not open requested site</html>".getBytes());
  }
  out.flush ();
  out.close ();
 }
 /**
  * Handles links and forms inside fetched pages. restoreQuery rebuilds the query; the "rlnm="
  * value, taken to the end of the string so the target's own query stays attached, becomes the
  * target after prepareSite. ID names the page the request came from, and slnt=1 and nfrm=1 mark
  * silent and in-frame requests.
  */
 private void getSite (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String role = (String) session.getAttribute (ROLE);
  String query1, query = request.getQueryString ();
  query1 = restoreQuery (query, getFromQuery(query, CoRequest.HIDDEN + "="));
  String fromId = getFromQuery (query1, ID + "=");
  String id = getId ();
  String s = prepareSite(getFromQuery1 (query1, URLNAME+"="));
  String sessionName = (String) session.getAttribute(SESSIONNAME);
  String dir = (String) cnf.get (DIR);
  String cookie = (String) cnf.get (COOKIE);
  String proxyHost = (String) cnf.get (PROXYHOST);
  String proxyPort = (String) cnf.get (PROXYPORT);
  String url = getUrl (request);
  PrintWriter out;
  Hashtable controlMaster, subFrames;
  String method = request.getMethod();
  String qs = "";
  boolean b, silent, inFrame;
  silent = getFromQuery (query1, SILENT + "=").equals ("1");
  inFrame = getFromQuery (query1, INFRAME + "=").equals ("1"); 
  // A session without a role is treated as a slave, so it can only read pages the master has
  // already fetched.
  if (role == null) role = SLAVE;
  if (role.equals (SLAVE)) {
   // Slaves never fetch. A top-level navigation gets a notice to wait. An in-frame request is
   // served from SUBFRAMES, keyed by the full address, where the master's in-frame fetch of the
   // same address stored its file id.
   if (!inFrame) {
    response.setContentType ("text/html");
    out = response.getWriter();
    out.println ("<html>");
    out.println ("<p>You are in the SLAVE mode during this session.");
    out.println ("<br>So, please wait new data from your HOST.");
    out.println ("</html>"); 
    out.flush ();
    out.close();
   }
   else {
    String fileId = null;
    if (!s.toUpperCase().startsWith ("HTTP")) s = "http://" + s;
    if ((sessionName != null) && ((controlMaster = (Hashtable) browsers.get(sessionName)) != null) &&
        (subFrames = (Hashtable) controlMaster.get (SUBFRAMES)) != null) {
     fileId = (String) subFrames.get (s);
    }
    if (fileId != null) showFile (fileId, response);
    else {
     response.setContentType("text/html");
     out = response.getWriter();
     out.println ("<html>");
     out.println ("<p>Could not open requested site " + prepareMsg (s));
     out.println ("</html>");
     out.flush ();
     out.close();
    }
   }
   return;
  }
  // Adds the same prefix as openSite, so the SUBFRAMES keys stored below match the addresses
  // slaves look up.
  if (!s.toUpperCase().startsWith ("HTTP")) s = "http://" + s;
  String cookie1 = null;
  // When cookie handling is on ("1"), the cookie text stored for the referring page in "___" +
  // fromId is sent with the fetch. The path is checked to lie inside DIR because fromId comes from
  // the request. The trailing NEWLINE is cut off, and empty text becomes null.
  if (cookie.equals ("1") && isInDirectory (dir, dir + "___" + fromId)) {
   cookie1 = readTextFile (dir + "___" + fromId);
   if (cookie1.endsWith (NEWLINE)) cookie1 = cookie1.substring (0, cookie1.length() - NEWLINE.length());
   if (cookie1.length() == 0) cookie1 = null;
  }
  // A POST form is sent on as a POST. Its body is rebuilt from every parameter name the servlet
  // API reports, which covers both query-string and body parameters, taking only the first value
  // of each name and URL-encoding that value. For example, a=1 and b="x y" give "a=1&b=x+y".
  if (method.equals ("POST")) {
   Enumeration e = request.getParameterNames();
   for (; e.hasMoreElements();) {
    String param = (String) e.nextElement();
    String val = request.getParameter (param);
    if (val != null) {
     if (qs.length() != 0) qs += "&";
     qs += param + "=" + URLEncoder.encode (val);
    }
   }
   b = CoRequest.PostSite (s, proxyHost, proxyPort, qs, cookie1, request.getHeader("User-Agent"), dir, id);
  } else b = CoRequest.GetSite (s, proxyHost, proxyPort, cookie1, request.getHeader("User-Agent"), dir, id);
  if (b) {
   CoRequest.modifyFile (dir, id, s, url, response);
   // A non-silent, successful fetch updates the record: LASTSITE becomes the address. A top-level
   // fetch sets URLNAME, so slaves' control frames load the new id; an in-frame fetch replaces the
   // SUBFRAMES entry instead. Silent fetches are shown only to the master and leave the record
   // alone.
   if ((sessionName != null) && ((controlMaster = (Hashtable) browsers.get(sessionName)) != null) && !silent) {
    controlMaster.put (LASTSITE, s);
    subFrames = (Hashtable) controlMaster.get (SUBFRAMES);
    subFrames.remove (s);
    if (!inFrame) controlMaster.put (URLNAME, id);
    else {
     subFrames.remove (s);
     subFrames.put (s, id);
    }
   }
   showFile (id, response);
  }
  else {
   response.setContentType("text/html");
   out = response.getWriter();
   out.println ("<html>");
   out.println ("<p>Could not open requested site " + prepareMsg (s));
   out.println ("</html>");
   out.flush ();
   out.close();
  } 
 }
 public String getServletInfo() {
  return "A Co-browser servlet";
 }

 private String restoreQuery (String queryString, String s) {
  if (s == null) return queryString;
  if (s.length() == 0) return queryString; 
  queryString = queryString.substring ((CoRequest.HIDDEN + "=" + s).length()); 
  if (queryString.startsWith ("&")) queryString = queryString.substring (1);
  s = decode (s);
  if (queryString.length() > 0) {
   if (getFromQuery (s, URLNAME+"=").indexOf ("?") > 0) return s + "&" + queryString;
   return s + "?" + queryString;
  }
  return s;
 }
 /**
  * Decodes the address, then re-encodes only its query part. With no "?", or with "?" as the first
  * or last character, the decoded text is returned unchanged. A query without "=" is encoded
  * whole, so "p?a b" becomes "p?a+b"; any other query goes through prepareQueryString.
  */
 private String prepareSite (String s) {
  String s1, s2;
  int i;
  s = decode (s);
  if (((i=s.indexOf ("?"))<=0) || (i>=(s.length()-1))) return s;
  s1 = s.substring (0,i);
  s2 = s.substring (i+1);
  if (s2.indexOf ("=") <=0) return s1 + "?" + URLEncoder.encode (s2);
  return s1 + "?" + prepareQueryString (s2);
 }
 /**
  * Keeps names and the "=" and "&" separators as they are and URL-encodes each value, so "q=a
  * b&x=1" becomes "q=a+b&x=1". A remainder with no "=", or starting with "=", ends the loop and is
  * encoded whole. An "&" at the very end, or directly after "=", also ends the loop, so "q=1&"
  * yields "q=1%26".
  */
 private String prepareQueryString (String s) {
  StringBuffer sb = new StringBuffer ("");
  String s1 = s;
  int i, j;
  while ((i=s1.indexOf("=")) > 0) {
   sb.append (s1.substring (0,i));
   sb.append ("=");
   if (i==s1.length()-1) {
    s1 = "";
    break;
   }
   else s1 = s1.substring (i+1);
   if ((j=s1.indexOf("&")) > 0) {
    if (j==s1.length()-1) break;
    sb.append (URLEncoder.encode (s1.substring(0, j)));
    sb.append ("&");
    s1 = s1.substring (j+1);
   } else break;
  }
  if (s1.length() > 0) sb.append (URLEncoder.encode (s1));
  return sb.toString();
 }
 /**
  * Returns the text after the first occurrence of name, up to the next "&" or the end of the
  * string; it returns "" when source is null or name is absent. The match is a plain substring
  * search, so "a=" also matches inside "xa=1".
  */
 private String getFromQuery (final String source, final String name) {
  if (source == null) return "";
  String s;
  int i;
  if ((i=source.indexOf(name)) < 0) return "";
  s=source.substring(i+name.length());
  if ((i=s.indexOf("&")) < 0) return s;
  return s.substring(0,i);
 }
 /**
  * Matches the same way as getFromQuery but returns the whole rest of the string, later "&" pairs
  * included; getSite relies on this to keep a target's own query parameters with its address.
  */
 private String getFromQuery1 (final String source, final String name) {
  if (source == null) return "";
  String s;
  int i;
  if ((i=source.indexOf(name)) < 0) return "";
  s=source.substring(i+name.length());
  return s;
 }
 /**
  * Fills only the keys the configuration file left unset, so configured values always win.
  */
 private void setDefaults (Hashtable t) {
  if (t.get (TITLE) == null) t.put (TITLE, DEFTITLE);
  if (t.get (BGCOLOR) == null) t.put (BGCOLOR, DEFBGCOLOR);
  if (t.get (BGCOLOR1) == null) t.put (BGCOLOR1, DEFBGCOLOR1);
  if (t.get (BGCOLOR2) == null) t.put (BGCOLOR2, DEFBGCOLOR2);
  if (t.get (FGCOLOR) == null) t.put (FGCOLOR, DEFFGCOLOR);
  if (t.get (FGCOLOR1) == null) t.put (FGCOLOR1, DEFFGCOLOR1);
  if (t.get (FGCOLOR2) == null) t.put (FGCOLOR2, DEFFGCOLOR2); 
  if (t.get (ENCODING) == null) t.put (ENCODING, DEFENCODING);
  if (t.get (DHTML) == null) t.put (DHTML, DEFDHTML);
  if (t.get (CHATWINDOW) == null) t.put (CHATWINDOW, DEFCHATWINDOW);
  if (t.get (COOKIE) == null) t.put (COOKIE, DEFCOOKIE);
  if (t.get (ENABLECHAT) == null) t.put (ENABLECHAT, DEFENABLECHAT);
 }
 /**
  * Master frameset: the main frame gets 80% and the address and link frame 20%, while the control
  * and work frames sit in "*" rows with no space left. Frame names equal the action codes, and
  * other pages address frames by these names, as openSite does with parent.mnmstr. A "sites"
  * request parameter is passed on, URL-encoded, to the address frame.
  */
 private void getInitMasterHtml (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  PrintWriter out;
  String url = getUrl (request);
  response.setContentType("text/html");
  out = response.getWriter();
  String sites, sites_s;
  sites = request.getParameter (SITES);
  sites_s = "";
  if (sites != null) sites_s = "&" + SITES + "=" + URLEncoder.encode (sites);
  out.println("<html>");
  out.println("<head>");
  out.println("<title>" + cnf.get (TITLE) + "</title>");
  out.println("</head>");
  out.println("<frameset rows=\"80%,20%,*,*\" border=\"1\" frameborder=\"1\">");
  out.println("<frame src=\"" + response.encodeURL(url + "?" + ACTION + "=" + MAINMASTER) + "\" name=\"" + MAINMASTER + "\">");
  out.println("<frame src=\"" + response.encodeURL(url + "?" + ACTION + "=" + SUBMASTER + sites_s) + "\" name=\"" + SUBMASTER + "\">");
  out.println("<frame src=\"" + response.encodeURL(url + "?" + ACTION + "=" + CONTROLMASTER) + "\" name=\"" + CONTROLMASTER + "\">");
  out.println("<frame src=\"" + response.encodeURL(url + "?" + ACTION + "=" + EMPTY) + "\" name=\"" + WORKFRAME + "\">");
  out.println("</frameset>");
  out.println("</html>");
  out.flush();
  out.close();
 }
 /**
  * Lists each client of the session with its join time as hour:minute in the server's default time
  * zone. Minutes are not zero-padded, so 9:05 shows as 9:5. Names were escaped when the user
  * joined and are printed as they are; the order follows the Hashtable's enumeration.
  */
 private void getUsersList (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Hashtable controlMaster, clients;
  Hashtable clientRec;
  PrintWriter out;
  Enumeration e;
  String font = getFont (cnf, 1);
  String sessionName = (String) session.getAttribute(SESSIONNAME);
  Calendar c = Calendar.getInstance ();
  response.setContentType("text/html");
  out = response.getWriter();
  out.println("<html>");
  out.println("<head><title>Active users</title></head>");
  out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
  out.println (font);
  if (sessionName == null) out.println("session is closed");
  else if ((controlMaster = (Hashtable) browsers.get (sessionName)) == null) out.println("session is closed");
  else {
   out.println ("<center><b>" + prepareMsg ((String) session.getAttribute (SESSIONNAME)) + "</b></center>");
   out.println ("<p><table width=\"100%\" border=\"0\">");
   out.println ("<tr><td nowrap>" + font + "<b>User</b></font</td>");
   out.println ("<td nowrap>" + font + "<b>Joined</b></font</td></tr>");
   if ((clients = (Hashtable) controlMaster.get (CLIENTS)) != null)
   for (e=clients.elements(); e.hasMoreElements();) {
    clientRec = (Hashtable) e.nextElement ();
    long n=((Long)clientRec.get(CREATED)).longValue();
    c.setTime (new Date (n));
    out.println ("<tr><td nowrap>" + font + clientRec.get(USERNAME) + "</font></td>");
    out.println ("<td nowrap>" + font + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + "</font></td></tr>"); 
   }
  }
  out.println("</table></font></body></html>");
  out.flush();
  out.close();
 }
 /**
  * With chat enabled, the link column gets 10% and the main frame 90%. Without it, the main frame
  * takes 100% and the "*" link column gets no width, which hides the chat and exit links; the
  * control and work frames are hidden in both layouts.
  */
 private void getInitSlaveHtml (boolean enableChat, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String url = getUrl (request);
  PrintWriter out;
  response.setContentType("text/html");
  out = response.getWriter();
  out.println("<html>");
  out.println("<head>");
  out.println("<title>" + cnf.get (TITLE) + "</title>");
  out.println("</head>");
  if (enableChat) out.println("<frameset cols=\"10%,90%,*,*\" border=1 frameborder=1>");
  else out.println("<frameset cols=\"*,100%,*,*\" border=1 frameborder=1>");
  out.println("<frame src=\"" + response.encodeURL(url + "?" + ACTION + "=" + SUBSLAVE) + "\" name=\"" + SUBSLAVE + "\">");
  out.println("<frame src=\""  + response.encodeURL(url + "?" + ACTION + "=" + MAINSLAVE) + "\" name=\"" + MAINSLAVE + "\">");
  out.println("<frame src=\"" + response.encodeURL(url + "?" + ACTION + "=" + CONTROLSLAVE) + "\" name=\"" + CONTROLSLAVE+ "\">");
  out.println("<frame src=\"" + response.encodeURL(url + "?" + ACTION + "=" + EMPTY) + "\" name=\"" + WORKFRAME + "\">");
  out.println("</frameset>");
  out.println("</html>");
  out.flush();
  out.close();
 }
 /**
  * The textarea named "un" in forms[0] is where the control frame's script appends "name is
  * online" lines, so this form must stay the first on the page.
  */
 private void getMainMasterHtml (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String font = getFont (cnf, 0);
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<body bgcolor=\"" + cnf.get(BGCOLOR) +"\">");
  out.println(font);
  out.println(getTitle(cnf));
  out.println("<p>Session:<b>" + prepareMsg ((String) session.getAttribute(SESSIONNAME)) + "</b>");
  out.println("<p><table width=\"100%\" border=0\"><tr><form>");
  out.println("<td valign=top>"+ font + "You will see users joined to this session here. So, wait until your buddy is on-line and start your process ");
  out.println ("by typing the target URL in the bottom frame</font></td>");
  out.println("<td valign=top>" + font + "<textarea name=\"" + USERNAME + "\" cols=30 rows=5></textarea></font></td>");
  out.println("</form></tr></table>");
  out.println(getFooter(cnf));
  out.println ("</font></body></html>");
  out.flush ();
  out.close ();
 }
 private void getMainSlaveHtml (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  // Placeholder text that the slave control frame replaces once the master opens a page.
  String font = getFont (cnf, 0);
  response.setContentType ("text/html");
  PrintWriter out = response.getWriter ();
  out.println ("<html>");
  out.println ("<body bgcolor=\"" + cnf.get(BGCOLOR) +"\">");
  out.println (font);
  out.println (getTitle(cnf));
  out.println ("<p>Session:<b>" + prepareMsg ((String) session.getAttribute (SESSIONNAME)) + "</b>");
  out.println ("<p>Wait please new data from your host");
  out.println (getFooter(cnf));
  out.println ("</font></body></html>");
  out.flush ();
  out.close ();
 }
 /**
  * The site list comes from the request, otherwise from the configuration; an empty list means a
  * free-text field. In a comma-separated list each entry becomes an option, and the one equal to
  * LASTSITE is preselected; the free-text field is prefilled with LASTSITE instead. The form posts
  * to openSite in the control frame.
  */
 private void getSubMasterHtml (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String font = getFont (cnf, 1);
  String url;
  String space = "&nbsp;&nbsp;";
  String v = "", sessionName;
  String sites = request.getParameter (SITES);
  Hashtable controlMaster;
  url = getUrl (request);
  if (sites == null) sites = (String) cnf.get (SITES);
  if ((sites != null) && (sites.length()==0)) sites = null;
  if (((sessionName = (String) session.getAttribute(SESSIONNAME)) != null) &&
      ((controlMaster = (Hashtable) browsers.get (sessionName)) != null)) {
   if ((v = (String) controlMaster.get (LASTSITE)) == null) v = "";
  }
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
  out.println(font);
  out.println("<table border=0>");
//out row
  out.println("<form method=\"post\" action=\"" + response.encodeURL(url + "?" + ACTION + "=" + URLNAME) + "\" target=\"" + CONTROLMASTER + "\">");
  if (sites == null)
  out.println ("<tr><td nowrap>" + font + "http://<input type=text size=\"60\" name=\"" + URLNAME + "\" value=\"" + prepareMsg (v) +"\"></font></td>");
  else {
   StringTokenizer t = new StringTokenizer (sites, ",");
   String s;
   out.println ("<tr><td nowrap>" + font);
    out.println ("<select name=\"" + URLNAME + "\">");
    while (t.hasMoreTokens()) {
     out.println ("<option value=\"" + prepareMsg (s = t.nextToken()) + "\"");
     if (s.equals (v)) out.println (" selected"); 
     out.println (">" + prepareMsg (s) + "</option>");
    }
    out.println ("</select>");
   out.println ("</font></td>");
  }
  out.println("<td nowrap>" + font + "<input type=submit value=\"Open\"></font></td></tr>");
//out row 1 
  out.print("<tr><td nowrap>" + font);
  out.print ("<a href=\"javascript:window.open('");
  out.print (response.encodeURL(url + "?" + ACTION + "=" + CHAT));
  out.print ("','chatwnd','" + cnf.get (CHATWINDOW) + "');\" target=" + WORKFRAME + ">Chat</a>");
  out.print((space));
  out.print ("<a href=\"javascript:window.open('");
  out.print (response.encodeURL(url + "?" + ACTION  + "=" + USERNAME));
  out.print ("','listwnd','width=350,height=400,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes');\" target=" + WORKFRAME + ">Show users</a>");
  out.print ((space));
  out.println("<a href=\"" + response.encodeURL(url + "?" + ACTION + "=" + EXIT) + "\" target=_top>Logout</a></font></td>");
  out.println("<td nowrap>&nbsp; " + font + CPR + VERSION + "</font></td></tr>");
  out.println("</form>");
  out.println("</table>");
  out.println("</font></body></html>");
  out.flush();
  out.close();
 }
 private void getSubSlaveHtml (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  // Uses the third colour set (BGCOLOR2, FGCOLOR2); the chat opens in a popup window named by the
  // USERNAME constant.
  String font = getFont (cnf, 2);
  String url;
  url = getUrl (request);
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");
  out.println("<body bgcolor=\"" + cnf.get (BGCOLOR2) + "\">");
  out.print("<style type=\"text/css\">");
  out.print(" a { text-decoration:none }");
  out.println("</style>");
  out.println (font);
  out.println ("<p><a href=\"javascript:window.open('" + response.encodeURL(url + "?" + ACTION + "=" + CHAT) + "','" + USERNAME + "','" + cnf.get (CHATWINDOW) + "');\" target=" + WORKFRAME + ">Chat</a>");
  out.println ("<br><a href=\"" + response.encodeURL(url + "?" + ACTION + "=" + EXIT) + "\" target=_top>Exit</a>");
//end slave subscreen
  out.println("</font></body></html>");
  out.flush();
  out.close();
 }
 /**
  * Announces newly joined users. The CURRENT query value holds the newest join time already
  * announced, or 0 when missing; each client created later adds a "name is online" line to the
  * main frame's textarea, and curr tracks the newest such time. Example: clients joined at 1000
  * and 2000 with current=1000, so only the second is announced and the next reload carries
  * current=2000.
  */
 private void getControlMasterHtml  (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String sessionName = (String) session.getAttribute(SESSIONNAME);
  String query = request.getQueryString();
  PrintWriter out;
  Hashtable clients;
  Hashtable clientRec;
  Hashtable controlMaster;
  Enumeration e;
  String url = getUrl (request);
  controlMaster = (Hashtable) browsers.get(sessionName);
  long last=0,curr=0;
  String sLast;
  if ((sLast=getFromQuery (query, CURRENT + "=")).length()>0) last=Long.parseLong (sLast);
  response.setContentType("text/html");
  out = response.getWriter();
  out.println("<html>");
  out.println("<script language=\"JavaScript\">");
  // The whole announcement runs inside fun(), so new lines appear only after CONTROLTIMEOUT, just
  // before the page reloads.
  out.println("setTimeout(\"fun()\"," + CONTROLTIMEOUT + ");");
  out.println("function fun()");
  out.println("{ s=\"\\n\";");
  if ((controlMaster != null) && ((clients = (Hashtable) controlMaster.get (CLIENTS)) != null)) {
   for (e=clients.elements();e.hasMoreElements();) {
    clientRec=(Hashtable)e.nextElement();
    long n=((Long)clientRec.get(CREATED)).longValue();
    if (n>last) {
      out.println("parent." + MAINMASTER + ".document.forms[0]." + USERNAME + ".value=parent." + MAINMASTER + ".document.forms[0]." + USERNAME + ".value+\"" + clientRec.get(USERNAME) + " is online\"+s;");
      if (n>curr) curr=n;     
    }
   }
   // With no new client, the old mark is carried forward, so nobody is announced twice.
   if (curr == 0) curr = last;
   // The fresh getId value makes the reload URL differ from one poll to the next. When the session
   // record is gone, no reload is written and polling stops.
   out.println("location.href=\"" + url + "?" + ACTION + "=" + CONTROLMASTER + "&" + CURRENT + "=" + curr + "&" + ID + "=" + getId() + "\";");
  }
  out.println("}");
  out.println("</script>");
  out.println("</html>");
  out.flush();
  out.close();
 }
 /**
  * Keeps the slave's main frame on the master's current page. id is the file id this frame last
  * sent to the main frame. The target s1 is the SUBFRAMES entry for LASTSITE when one exists,
  * otherwise URLNAME, otherwise "".
  */
 private void getControlSlaveHtml  (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  String sessionName = (String) session.getAttribute(SESSIONNAME);
  String query = request.getQueryString();
  String id = getFromQuery (query, ID+"=");
  String url = getUrl (request);
  PrintWriter out;
  Hashtable controlMaster;
  String s1 = "";
  int i = 0;
  response.setContentType("text/html");
  out = response.getWriter();
  out.println("<html>");
  out.println("<script language=\"JavaScript\">");
  if ((sessionName == null) || ((controlMaster = (Hashtable) browsers.get(sessionName)) == null)) ;
  else {
   if (controlMaster.get (LASTSITE) == null) s1 = "";
   else if ((s1 = (String) ((Hashtable) controlMaster.get (SUBFRAMES)).get (controlMaster.get(LASTSITE))) != null) i = 1;
   else if ((s1 = (String) controlMaster.get (URLNAME)) == null) s1 ="";

   // The main frame is redirected only when the target differs from the id carried in. Example:
   // the master opens a page with id X; the first poll without an id redirects to X, and later
   // polls carry id=X and do nothing.
   if (!s1.equals (id)) {
    out.println ("parent." + MAINSLAVE + ".location.href=\"" + response.encodeURL(url + "?" + ACTION + "=" + OPENSITE + "&" + ID + "=" + s1) + "\";");
   }
  }
  // The target is carried in the reload URL, which is what makes the redirect above happen once
  // per change.
  if (s1.length()>0) s1 = "&" + ID + "=" + s1;

  out.println("function fff()");
  out.println("{ location.href=\"" + response.encodeURL(url + "?" + ACTION + "=" + CONTROLSLAVE + s1) + "\";}");
  out.println("setTimeout(\"fff()\"," + CONTROLTIMEOUT + ");");
  out.println("</script>");
  out.println("control slave frame");
  out.println("</html>");
  out.flush();
  out.close();
 }
//utilities
 private String getInitHtml (String url, String font, HttpServletResponse response) {
  // Builds the start-page forms. The create form posts SESSIONNAME to action NEW. The join section
  // appears only when a session exists, listing every session name escaped for HTML. Action codes
  // go into the form URL because startSession reads them from the query string.
  StringBuffer sb = new StringBuffer ("");
  sb.append ("<p><u>1. Create a new session</u>\n");
  sb.append ("<form method=\"post\" action=\"" + response.encodeURL(url + "?" + ACTION + "=" + NEW) + "\">\n");
  sb.append ("<table><tr>\n");
  sb.append ("<td nowrap>" + font + "Session name:&nbsp;<input type=\"text\" name=\"" + SESSIONNAME + "\"></font></td>");
  sb.append ("<td nowrap>" + font + "<input type=\"Submit\" value=\"Create\"></font></td>\n");
  sb.append ("</tr></table>");
  sb.append ("</form>\n");
  sb.append ("<p>&nbsp;\n");
  if (browsers.size() > 0) {
   sb.append ("<p><u>2. Join to existing session</u>\n");
   sb.append ("<form method=\"post\" action=\"" + response.encodeURL(url + "?" + ACTION + "=" + JOIN) + "\">\n");
   sb.append ("<table><tr>\n");
   sb.append ("<td nowrap>" + font + "<select name=\"" + SESSIONNAME + "\">\n");
   for (Enumeration e = browsers.keys(); e.hasMoreElements ();) {
    String key = (String) e.nextElement ();
    sb.append ("<option value=\"" + prepareMsg (key) + "\">" + prepareMsg (key) + "</option>\n");
   }
   sb.append ("</select></font></td>\n");
   sb.append ("<td nowrap>" + font + "Your name:&nbsp;<input type=\"text\" name=\"" + USERNAME + "\"></font></td>\n");
   sb.append ("<td nowrap>" + font + "<input type=\"submit\" value=\"Join\"></font></td>\n");
   sb.append ("</tr></table>\n");
   sb.append ("</form>\n");
  }
  return sb.toString();
 }
 /**
  * Builds an opening font tag, which callers close with </font>. n selects the colour: 0 for main
  * pages, 1 for chat and list frames, 2 for the slave link column, and any other value falls back
  * to FGCOLOR. Face and size appear only when configured.
  */
 private String getFont (Hashtable t, int n) {
  String s;
  StringBuffer sb = new StringBuffer ("<font color=\"");
  if (n==0) sb.append (t.get (FGCOLOR));
  else if (n==1) sb.append (t.get (FGCOLOR1));
  else if (n==2) sb.append (t.get (FGCOLOR2));
  else sb.append (t.get (FGCOLOR));
  sb.append ("\"");
  if ((s = (String) t.get (FACE)) != null) {
   sb.append (" face=\"");
   sb.append (s);
   sb.append ("\"");
  }
  if ((s = (String) t.get (SIZE)) != null) {
   sb.append (" size=\"");
   sb.append (s);
   sb.append ("\"");
  }
  sb.append (">");
  return sb.toString ();
 }
 /**
  * The header file's content, when configured, comes before the title heading.
  */
 private String getTitle (Hashtable t) {
  StringBuffer sb = new StringBuffer ("");
  String s;
  if ((s = (String) t.get (HEADER)) != null) sb.append (readTextFile (s));
  sb.append ("<center><h1>");
  sb.append (t.get (TITLE));
  sb.append ("</h1></center>\n");
  return sb.toString ();
 }
 /**
  * Returns the footer file's content, or "" when no footer is configured.
  */
 private String getFooter (Hashtable t) {
  String s;
  if ((s = (String) t.get (FOOTER)) != null) return readTextFile (s);
  return "";
 }
 /**
  * Reads with the platform's default charset and appends NEWLINE after every line, so any
  * non-empty result ends with NEWLINE, which callers strip. The path is opened as given, so a
  * relative name resolves against the process's working directory rather than through lookupFile.
  * On any error it returns the text read so far, "" for a missing file.
  */
 private String readTextFile (String s) {
  BufferedReader r;
  StringBuffer sb;
  String s1;
  sb = new StringBuffer ("");
  try {
   r = new BufferedReader (new InputStreamReader (new FileInputStream (s)));
   while ((s1 = r.readLine()) != null) {
    sb.append (s1);
    sb.append (NEWLINE);
   }
   r.close();
  }
  catch (Exception e) {;}
  return sb.toString();
 }
 /**
  * Absolute URL of this request without its query string; every self-link and form action built
  * here starts from it.
  */
 private String getUrl (HttpServletRequest request) {
  String s;
  s = HttpUtils.getRequestURL (request).toString();
  int i = s.indexOf ("?");
  if (i > 0) s = s.substring (0, i);
  return s;
 } 
 /**
  * Resolves the file name through lookupFile. Each "key=value" line is split at its first "=", and
  * both parts are trimmed, so "dir = /var/cb" gives key "dir" and value "/var/cb".
  */
 private boolean readConfig (String s, Hashtable t) {
  BufferedReader r;
  String s0;
  int i;
  boolean b=true;
  try {
   r = new BufferedReader (new InputStreamReader (new FileInputStream (lookupFile (s))));
   while ((s0 = r.readLine()) != null) {
    if ((s0 = s0.trim()).length() > 0) {
     // Skips blank lines, lines starting with "#" or "//", and lines where "=" is missing, first
     // or last; a later line with the same key overrides an earlier one.
     if (((i = s0.indexOf("=")) > 0) && (i < s0.length()-1) && (s0.charAt(0) != '#') && !s0.startsWith ("//")) {
      t.put (s0.substring(0, i).trim(), s0.substring(i+1).trim());
     }
    }
   }
   r.close();
   // Set only when the whole file was read. On an exception the method returns false without
   // INIT_OK, but keys already read remain in t.
   t.put (INIT_OK, "yes");
  }
  catch (Exception e) {b=false;}
  return b;
 }
 /**
  * s1 is the charset the container used to decode the parameter and s2 the configured one; on any
  * exception s is returned unchanged.
  */
 private String decodeString (String s, String s1, String s2) {
  try {
   return new String (s.getBytes((s1 == null) ?  "ISO-8859-1" : s1), s2);
  }
  catch (Exception e) {return s;}
 }

 /**
  * Trims, then replaces <, >, ", & and backslash with HTML entities, so ' a<"b" ' becomes
  * 'a&lt;&quot;b&quot;'. s must not be null, since trim is called on it. Its output goes into page
  * text, attribute values and double-quoted script strings.
  */
 private String prepareMsg (String s) {
  char  c;
  int i;
  StringBuffer sb = new StringBuffer("");
  s=s.trim();
  for (i=0; i<s.length(); i++) {
   if ((c=s.charAt(i)) == '<') sb.append("&lt;"); 
   else if (c=='>') sb.append("&gt;");
   else if (c=='"') sb.append("&quot;");
   else if (c=='&') sb.append("&amp;");
   else if (c=='\\') sb.append("&#92;");
   else sb.append(c);
  }
  return sb.toString();
 }
 /**
  * Deletes every entry below the directory, leaving the directory itself. Subdirectories are
  * emptied first because File.delete does not remove a non-empty directory. An exception stops the
  * remaining deletions without notice.
  */
 private void clearDirectory (String s) {
  File f;
  String a[], s0;
  try {
   if ((a=lookupFile(s).list()) != null)
   for (int i=0; i<a.length; i++) {
    s0 = s;
    // Joins names with "/" unless the path already ends in either separator.
    if (!s0.endsWith("\\") && !s0.endsWith("/")) s0 += "/";
    s0 += a[i];
    f = lookupFile (s0);
    if (f.isDirectory()) clearDirectory(s0);
    f.delete();
   }
  }
  catch (Exception e) {;}
 }
 /**
  * DIR must be an existing directory that the process can both read and write; null fails. The
  * path is used as given, whereas clearDirectory resolves it through lookupFile.
  */
 private boolean checkPersistence (String s) {
  File fDir; 
  if (s == null) return false;
  if ((fDir = new File(s))== null) return false;
  if (!fDir.isDirectory()) return false;
  if ((fDir.canRead()) && (fDir.canWrite())) return true;
  return false;
 }
//decode
 private String decode (String s) {
  // URL-decodes: "+" becomes a space, and "%" followed by at least two more characters becomes one
  // char whose code is the hex value. Each escape yields a single char, so "%C3%A9" gives two
  // chars, not one. A "%" with fewer than two characters after it is copied as it is. A non-hex
  // digit ends the pair early; that character is consumed and the partial value appended, so "%4G"
  // gives the char with code 64.
  StringBuffer sb;
  int i, j, k;
  char c;
  sb = new StringBuffer (0);
  for (i=0; i<s.length(); i++) {
   if ((c=s.charAt(i)) == '+') sb.append (' ');
   else if ((c == '%') && (i+2 < s.length())) {
    for (j=k=0; j<2; j++) {
     k*=16;
     if (((c = s.charAt(++i)) >= '0') && (c <='9')) k+=c-'0';
     else if (((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f'))) {
      switch (c) {
       case 'a':
       case 'A': k += 10; break;
       case 'b':
       case 'B': k += 11; break;
       case 'c':
       case 'C': k += 12; break;
       case 'd':
       case 'D': k += 13; break;
       case 'e':
       case 'E': k += 14; break;
       case 'f':
       case 'F': k += 15; break;
       default: break;
      }
     }
     else break;
    }
    sb.append((char) k);
   } else sb.append(c);
  }
  return sb.toString(); 
 } 
 /**
  * Canonical paths resolve ".." and links. The base gets a trailing separator so that a sibling
  * merely sharing its prefix, such as "/data/cb2/x" against "/data/cb", is not counted as inside.
  * An IOException counts as outside.
  */
 private boolean isInDirectory (String dir, String path) {
  try {
   String base = new File (dir).getCanonicalPath ();
   if (!base.endsWith (File.separator)) base += File.separator;
   return new File (path).getCanonicalPath ().startsWith (base);
  }
  catch (IOException e) {return false;}
 }
 /**
  * Keeps an absolute name as it is and resolves a relative one against the web application's root,
  * as reported by getRealPath("/").
  */
 private File lookupFile (String fnm) {
  File f = new File (fnm);
  if (f.isAbsolute()) return f;
  return new File (context.getRealPath ("/"), fnm);
 }
}
