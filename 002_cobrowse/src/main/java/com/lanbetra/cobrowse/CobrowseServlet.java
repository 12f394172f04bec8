/*
 * Runs a co-browsing service: a host browser (master) opens web pages through the server and every
 * joined browser (slave) is steered to the same cached copy, with a shared chat alongside. doGet
 * dispatches on the role stored in the HTTP session. A visitor with no session gets the start
 * page, which creates a session with role "n". startSession then turns it into a master,
 * registering a new entry in the shared browsers table, or a slave, adding a client record to an
 * existing entry. Pages the master opens are fetched by CoRequest into the working directory under
 * a fresh id. Slave control frames poll every ten seconds and redirect their main frame to the id
 * the master last recorded. Chat messages live as id/text pairs in the entry's vector, and a
 * refresh frame polls for them.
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
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * One instance serves both roles; all cross-user state lives in the cnf and browsers tables, which
 * are kept as servlet-context attributes, so every servlet in the same context that uses these
 * attribute names sees the same sessions and settings.
 */
public class CobrowseServlet extends HttpServlet {

   /**
    * Static monitor for getId, so concurrent requests take timestamps and draw digits from the
    * shared Random one at a time.
    */
   private static Object SessionIdLock = new Object();
   /**
    * Number of random digits getId appends; each digit is in the range 1 to 6.
    */
   private static final int HOW_LONG=6;
   /**
    * Chat history cap in messages; the vector holds two elements per message, so it is trimmed
    * once it reaches 100 elements.
    */
   private static final int MAX_MESSAGES=50;
   /**
    * Servlet-context attribute name under which the configuration Hashtable is shared.
    */
   private static final String COBROWSE_CONFIG="cbrwsecnfgcj2003";
   // browsers table structure:
   //    KEY = session name[String]
   //    VALUE = browser table [Hashtable]
   // browser table:
   //  id -> [String] - master's session id
   //  ssnm -> [String] - session name
   //  clnts -> [Hashtable]{KEY = slave session id, VALUE = client table}
   //  cnt -> [Long] - messages counter
   //  cht -> [Vector] - chat messages
   //  lck -> [Object] - chat messages synchronise lock
   //  lststcj -> [String] - url of last retrieved site
   //  sbfrms -> [Hashtable]{KEY = static frame, VALUE = generated name}
   //  rlnm -> [String] - id of the page shown in the main screen
   //

   private static final String COBROWSE_BROWSERS="cbrwsebrwsrscj2003";
   private static final String VERSION="ver. 1.74";
   private static final String CPR="&copy;&nbsp;"+
	"<a href=\"mailto:info@vendor.example\">Examplesoft</a> ";
   /**
    * Starts as "\n" but init replaces it with the platform line separator; readTextFile appends it
    * after every line, and showFile and getSite strip one copy from the end of cache files.
    */
   private static String NEWLINE="\n";
   /**
    * Replaced in init by the platform file separator; used to make the working directory end in a
    * separator and to build paths in clearDirectory.
    */
   private static String separator="/";
   private static final String ROLE="rl"; // ROLE [m=master,s=slave,n=none]
   private static final String MASTER="m";
   private static final String SLAVE="s";
   private static final String NOROLE="n";
   /**
    * Used as request parameter, session attribute, browser-table key and chat-window title, so the
    * same string ties the form field to the stored session name.
    */
   private static final String SESSIONNAME="ssnm";
   /**
    * Serves as the join-form field, the session attribute and client-table key for a display name,
    * the action that lists users, the textarea name on the master main page and the slave chat
    * window name.
    */
   private static final String USERNAME="un";
   /**
    * Name of the request parameter whose value selects the handler in masterScreen and
    * slaveScreen.
    */
   private static final String ACTION="a";
   /**
    * The frame-name constants that follow double as action values: each frame's src is the servlet
    * URL with a= set to its own name, and generated scripts address frames by these names.
    */
   private static final String MAINMASTER="mnmstr";
   private static final String SUBMASTER="sbmstr";
   private static final String CONTROLMASTER="cntrlmstr";
   private static final String MAINSLAVE="mnslv";
   private static final String SUBSLAVE="sbslv";
   private static final String CONTROLSLAVE="cntrlslv";
   private static final String WORKFRAME="wrkfrm";
   private static final String MAINCHAT="mncht";
   private static final String INPUTCHAT="nptcht";
   private static final String REFRESHCHAT="rfrshcht";
   /**
    * Query parameter carrying either a cached page id (showSite, control frames) or the last chat
    * id seen (refresh frame); also the browser-table key of the master's container session id.
    */
   private static final String ID="id";
   private static final String CLIENTS="clnts";
   /**
    * Query parameter in which the master control frame carries the join time of the newest client
    * it has already announced.
    */
   private static final String CURRENT="crrnt";
   private static final String CREATED="crtd";
   private static final String NEW="nw";
   private static final String JOIN="jn";
   private static final String CHAT="cht";
   private static final String EXIT="ext";
   /**
    * Form field holding the site to open, the action value for openSite, and the browser-table key
    * for the cache id of the page shown in the main screen.
    */
   private static final String URLNAME="rlnm";
   private static final String EMPTY="mpt";
   private static final String MESSAGE="mssg";
   private static final String CHAT1="cht1";
   private static final String COUNT="cnt";
   private static final String LOCK="lck";
   private static final String OPENSITE="pnst";
   private static final String GETSITE="gtst";
   /**
    * Query flag "1" marks a page requested from inside a frame; getSite then records it in the
    * sub-frame table instead of the main screen.
    */
   private static final String INFRAME="nfrm";
   private static final String SUBFRAMES="sbfrms";
   private static final String LASTSITE="lststcj";
   private static final String TITLE="title";
   private static final String BGCOLOR="bgcolor";
   private static final String BGCOLOR1="bgcolor1";
   private static final String BGCOLOR2="bgcolor2";
   private static final String FGCOLOR="fgcolor";
   private static final String FGCOLOR1="fgcolor1";
   private static final String FGCOLOR2="fgcolor2";
   private static final String ENCODING="encoding";
   private static final String PROXYHOST="proxyhost";
   private static final String PROXYPORT="proxyport";
   private static final String CHATWINDOW="chatwindow";
   private static final String DHTML="dhtml";
   private static final String DIR="dir";
   private static final String COOKIE="cookie";
   /**
    * Set by readConfig only after the whole configuration file was read; doGet shows errorMessage1
    * while it is missing.
    */
   private static final String INIT_OK="initok";
   private static final String CONFIG="config";
   private static final String FONT="font";     // additional configuration info
   private static final String FACE="face";
   private static final String SIZE="size";
   private static final String HEADER="header";
   private static final String FOOTER="footer";
   private static final String DEFTITLE="Examplesoft co-browsing";
   private static final String DEFBGCOLOR="#FFFFFF";
   private static final String DEFBGCOLOR1="#FFFFFF";
   private static final String DEFBGCOLOR2="#D3D3D3";
   private static final String DEFFGCOLOR="#000000";
   private static final String DEFFGCOLOR1="#000000";
   private static final String DEFFGCOLOR2="#000000";
   private static final String DEFENCODING="ISO-8859-1";
   private static final String DEFCHATWINDOW="width=400,height=420,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes";
   /**
    * "1" makes the refresh frame call the ff function of the main chat frame; "0" makes it write
    * into that frame with document.writeln.
    */
   private static final String DEFDHTML="1";
   private static final String DEFCOOKIE="1";    // by default, co-browse internal resources via cookies
   private static final String DEFCHATUSER="Owner";
   private static final String DEFUSER="anonimous";

   /**
    * Poll interval of both control frames.
    */
   private static final int CONTROLTIMEOUT=10000;      // milliseconds
   /**
    * Poll interval of the chat refresh frame.
    */
   private static final int CHATTIMEOUT=11000;        // milliseconds

   private ServletContext context;
   /**
    * Configuration read from the file named by the init parameter, with defaults filled in by
    * setDefaults; read-only after init.
    */
   private Hashtable cnf;
   /**
    * Maps each session name to its browser table, as laid out in the comment above.
    */
   private Hashtable browsers;
   /**
    * Static, so it is shared by all instances; each init replaces it with a new Random.
    */
   private static Random rnd;
   
   // unique id: current time followed by random digits

   private String getId() {
     // The id is the current time in milliseconds followed by HOW_LONG digits; for example, time
     // 1000 with draws giving 3,1,4,2,5,6 yields "1000314256". Ids name cache files and make
     // control-frame reload URLs differ.
     synchronized (SessionIdLock) {
       String ids = String.valueOf(System.currentTimeMillis());
       // append 6 random digits...
       for (int i = 1; i <= HOW_LONG; i++) {
         // nextDouble lies in [0,1), so 1+6*d truncates to an integer from 1 to 6.
         ids += (int) (1+6*rnd.nextDouble());
       }
       return ids;
     }
   }

   // servlet init + check configuration
   // NB configuration parsed only at startup time

   public void init(ServletConfig config) throws ServletException {
     // Must run first so the inherited getServletConfig and getInitParameter calls work.
     super.init(config);
     context=config.getServletContext();
     NEWLINE=System.getProperty("line.separator");
     separator=System.getProperty("file.separator");
     // Reuses tables that already exist in the context, so a re-initialised servlet keeps running
     // sessions and the settings loaded earlier.
     cnf=(Hashtable)context.getAttribute(COBROWSE_CONFIG);
     // set context attribute to hold configurations
     if (cnf==null) {
       cnf=new Hashtable();
       context.setAttribute(COBROWSE_CONFIG, cnf);
     }       
     browsers=(Hashtable)context.getAttribute(COBROWSE_BROWSERS);
     // set context attribute to session browser table
     if (browsers==null) {
       browsers=new Hashtable();
       context.setAttribute(COBROWSE_BROWSERS, browsers);
     }
     // Created before any request can reach getId.
     rnd=new Random();
     // read configuation if exists
     String cfname=config.getInitParameter(CONFIG);
     // File values are loaded before setDefaults, so defaults only fill keys the file left out.
     if (cfname!=null) readConfig(cfname, cnf);
     // set defaults
     setDefaults(cnf);
     // clean working directory
     String dir=(String)cnf.get(DIR);
     if (dir!=null) {
       // Cache paths are built by plain concatenation such as dir+"_"+id, so the stored directory
       // must end in the separator; for example "/tmp/cb" becomes "/tmp/cb/".
       if (!dir.endsWith(separator)) {
         dir=dir+separator;
         cnf.remove(DIR);
         cnf.put(DIR, dir);
       }
       // Deletes everything inside the working directory on each start, so cached pages from a
       // previous run never survive.
       clearDirectory(dir);
     }
   }

   // do Post
   // delegates to doGet

   public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     doGet(req, res);
   }

   // do Get
   // main Servet code

   public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Passing false does not create a session; only initScreen creates one, so a first visit
     // always shows the start page.
     HttpSession session=req.getSession(false);
     // no initilisation parameter
     if (cnf.get(INIT_OK)==null) {
       // Checks run in order: a configuration file was read, then the working directory is usable,
       // then the session role decides the screen.
       errorMessage1(req, res);
     }
     // session directory does not exist
     else if (!checkPersistence((String)cnf.get(DIR))) {
       // Rechecked on every request, so removing or locking the directory at run time switches all
       // users to this error page.
       errorMessage(req, res);
     }
     // no session
     else if (session==null) {
       initScreen(req, res); 
     }
     else {
       String role=(String)session.getAttribute(ROLE);
       // if no role => close session
       if (role==null) closeSession(session, req, res);
       // master role
       else if (role.equals(MASTER)) {
         masterScreen(session, req, res);
       }
       // slave role
       else if (role.equals(SLAVE)) {
         slaveScreen(session, req, res);
       }
       // no role, because a session just created => start session
       else if (role.equals(NOROLE)) {
         // Role "n" is set by initScreen; the form on that page submits here with a=nw or a=jn.
         startSession(session, req, res);
       }
       // any other role
       else closeSession(session, req, res);
     }
   }

   // errorMessage, if checkPersistence is not true

   private void errorMessage(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Static error page used when the working directory is missing, unreadable or unwritable.
     String font=getFont(cnf, 0);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head><title>"+cnf.get(TITLE)+"</title></head>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR)+"\">");
     out.println(font);
     out.println("<p><h1><center>Error: check out work directory settings</center></h1>");
     out.println("<p>make sure:");
     out.println("<br>1) you set for this servlet an initial parameter: <i>"+CONFIG+"</i>");
     out.println("<br>2) this parameter describes your configuation file");
     out.println("<br>3) configuration file defines a parameter <i>"+DIR+"</i> as an exisiting directory on your server");
     out.println("<p><p>"+CPR+VERSION);
     out.println("</font></body>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // errorMessage, if no local init parameter

   private void errorMessage1(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Error page for a missing or unreadable configuration file.
     String font=getFont(cnf, 0);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head><title>"+cnf.get(TITLE)+"</title></head>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR)+"\">");
     out.println(font);
     out.println("<p><h1><center>Error: could not get an intial parameter</center></h1>");
     out.println("<p>make sure:");
     out.println("<br>1) you set for this servlet an initial parameter: <i>"+CONFIG+"</i>");
     out.println("<br>2) this parameter describes your configuation file");
     out.println("<br>3) configuration file defines a parameter <i>"+DIR+"</i> as an exisiting directory on your server");
     out.println("<p><p>"+CPR+VERSION);
     out.println("</font></body>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // errorMessage2, if could not identify his role because broken request 

   private void errorMessage2(HttpServletRequest req, HttpServletResponse res) 
                                  throws ServletException, IOException {
     // Shown when masterScreen or slaveScreen get a non-empty query from which no action could be
     // taken.
     String font=getFont(cnf, 0);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head><title>"+cnf.get(TITLE)+"</title></head>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR)+"\">");
     out.println(font);
     out.println("<p><h1><center>Error: could not detect action. Probably, "+
        "it is a GET request in the form</center></h1>");
     out.println("<p><p>"+CPR+VERSION);
     out.println("</font></body>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // close session

   private void closeSession(HttpSession session, HttpServletRequest req, HttpServletResponse res) 
                                  throws ServletException, IOException {
     // A master's exit deletes the whole shared entry, so slaves then see "session is closed" and
     // their control frames stop redirecting; a slave's exit only drops its own client record,
     // keyed by its container session id.
     String role=(String)session.getAttribute(ROLE);
     if (role!=null) {
       // if role is master then delete browser session
       if (role.equals(MASTER)) {
         String sessionName=(String)session.getAttribute(SESSIONNAME);
         if (sessionName!=null) browsers.remove(sessionName);
       }
       // if role is slave then remove from the host client list
       else if (role.equals(SLAVE)) {
         String sessionName=(String)session.getAttribute(SESSIONNAME);
         if (sessionName!=null) {
           Hashtable browser=(Hashtable)browsers.get(sessionName);
           if (browser!=null) {
             Hashtable clients=(Hashtable)browser.get(CLIENTS);
             clients.remove(session.getId());
           }
         }
       }
     }
     // Invalidating first makes the getSession(true) call in initScreen return a fresh session
     // with role "n".
     session.invalidate();
     initScreen(req, res);
   }

   // initScreen

   private void initScreen(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Creates the session if needed and marks it role "n", so the next request from this browser
     // goes to startSession.
     HttpSession session=req.getSession(true);
     String font=getFont(cnf, 0);
     String url=getUrl(req);
     session.setAttribute(ROLE, NOROLE);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head>");
     out.println("<title>"+cnf.get(TITLE)+"</title>");
     out.println("</head>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR)+"\">");
     out.println(font);
     out.println(getTitle(cnf));
     out.println("<p>"+getInitHtml(url, font, res));
     out.println(getFooter(cnf));
     out.println("<p>"+CPR+VERSION);
     out.println("</font></body>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // master screen

   private void masterScreen(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // The action is looked up three ways: the a parameter; if that is absent, the a value inside
     // the decoded hidden parameter that CoRequest puts in rewritten links; otherwise a= found in
     // the raw query. For example, a hidden value that decodes to "a=gtst&rlnm=..." gives action
     // "gtst".
     String action=req.getParameter(ACTION);
     String query=req.getQueryString();
     String hidden=null;
     if (query==null) query="";
     // getFromQuery returns an empty string rather than null, so the length test is reached even
     // when no hidden parameter exists.
     if ((action==null)&&((hidden=getFromQuery(query, CoRequest.HIDDEN+"="))).length()!=0)
       action=getFromQuery(decode(hidden), ACTION+"=");
     // After this line action is never null, because getFromQuery returns "" when a= is absent.
     if (action==null) action=getFromQuery(query, ACTION+"=");
     // A bare request with no query returns the four-frame master page; a query without any action
     // is treated as a broken request.
     if ((action.length()==0)) {
       if (query.length()==0) getInitMasterHtml(req, res);
       else errorMessage2(req, res);
     }
     else if (action.equals(MAINMASTER)) getMainMasterHtml(session, req, res);
     else if (action.equals(SUBMASTER)) getSubMasterHtml(session, req, res);
     else if (action.equals(CONTROLMASTER)) getControlMasterHtml(session, req, res);
     else if (action.equals(EXIT)) closeSession(session, req, res);
     else if (action.equals(USERNAME)) getUsersList(session, req,  res);
     else if (action.equals(EMPTY)) emptyScreen(res);
     else if (action.equals(CHAT)) getChatHtml(session, req, res);
     else if (action.equals(MAINCHAT)) getMainChat(session, req, res);
     else if (action.equals(INPUTCHAT)) getInputChat(session, req, res);
     else if (action.equals(REFRESHCHAT)) getRefreshChat(session, req, res);
     else if (action.equals(CHAT1)) addChatMessage(session, req, res);
     else if (action.equals(URLNAME)) openSite(session, req, res);
     else if (action.equals(OPENSITE)) showSite(session, req, res);
     else if (action.equals(GETSITE)) getSite(session, req, res);
     else getInitMasterHtml(req, res);
   }

   // slave screen

   private void slaveScreen(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Same action lookup as masterScreen, but slaves cannot open sites or list users; those
     // actions fall through to the slave frameset.
     String action=req.getParameter(ACTION);
     String query=req.getQueryString();
     String hidden=null;
     if (query==null) query="";
     if ((action==null)&&((hidden=getFromQuery(query, CoRequest.HIDDEN+"="))).length()!=0)
       action=getFromQuery(decode(hidden), ACTION+"=");
     if (action==null) action=getFromQuery(query, ACTION+"=");
     if ((action.length()==0)) {
       if (query.length()==0) getInitSlaveHtml(req, res);
       else errorMessage2(req, res);
     }
     else if (action.equals(MAINSLAVE)) getMainSlaveHtml(session, req, res);
     else if (action.equals(SUBSLAVE)) getSubSlaveHtml(session, req, res);
     else if (action.equals(CONTROLSLAVE)) getControlSlaveHtml(session, req, res);
     else if (action.equals(EMPTY)) emptyScreen(res);
     else if (action.equals(CHAT)) getChatHtml(session, req, res);
     else if (action.equals(EXIT)) closeSession(session, req, res);
     else if (action.equals(MAINCHAT)) getMainChat(session, req, res);
     else if (action.equals(INPUTCHAT)) getInputChat(session, req, res);
     else if (action.equals(REFRESHCHAT)) getRefreshChat(session, req, res);
     else if (action.equals(CHAT1)) addChatMessage(session, req, res);
     else if (action.equals(OPENSITE)) showSite(session, req, res);
     else if (action.equals(GETSITE)) getSite(session, req, res);
     else getInitSlaveHtml(req, res);
   }
   
   // startSession

   private void startSession(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // no role, because a session just created => start session
     String query=req.getQueryString();
     // The action is read from the raw query string, where the start page's form URLs put a=nw or
     // a=jn; a null query yields "" and ends in initScreen.
     String action=getFromQuery(query, ACTION+"=");
     // create a new session
     if (action.equals(NEW)) {
       // The session name comes from the posted form; after trimming, an empty name or a name
       // already in browsers returns the start page instead of replacing an existing session.
       String bid=req.getParameter(SESSIONNAME);
       if (bid==null) bid="";
       else bid=bid.trim();
       if (bid.length()==0) initScreen(req, res);
       else if (browsers.get(bid)!=null) initScreen(req, res);
       else {
         session.removeAttribute(ROLE);
         // From here the container session is the master of entry bid, and closeSession will
         // remove the entry when it exits.
         session.setAttribute(ROLE, MASTER);
         session.setAttribute(SESSIONNAME, bid);
         // session info table
         Hashtable browser=new Hashtable();
         browser.put(ID, session.getId());
         browser.put(SESSIONNAME, bid);
         browser.put(CLIENTS, new Hashtable());
         browser.put(COUNT, new Long(0));
         browser.put(CHAT, new Vector());
         browser.put(LOCK, new Object());
         browser.put(LASTSITE, "");
         browser.put(SUBFRAMES, new Hashtable());
         // put/replace record to context browser
         browsers.put(bid, browser);
         // The request still carries a=nw, which masterScreen does not recognise, so it answers
         // with the master frameset.
         masterScreen(session, req, res);
       }
     }
     // join to a session
     else if (action.equals(JOIN)) {
       // session name
       String bid=req.getParameter(SESSIONNAME);
       // user name
       String username=req.getParameter(USERNAME).trim();
       if (username.length()==0) username=DEFUSER;
       // the name is written into HTML and JavaScript pages
       username=prepareMsg(username);
       Hashtable browser=(Hashtable)browsers.get(bid);
       // browser
       if (browser==null) initScreen(req, res);
       else {
         Hashtable clients=(Hashtable)browser.get(CLIENTS);
         Hashtable client=new Hashtable();
         client.put(USERNAME, username);
         // The join time is what getControlMasterHtml compares with its CURRENT value to announce
         // new users, and what getUsersList prints.
         client.put(CREATED, new Long(System.currentTimeMillis()));
         clients.put(session.getId(), client);
         // add session attributes
         session.removeAttribute(ROLE);
         session.setAttribute(ROLE, SLAVE);
         session.setAttribute(SESSIONNAME, bid);
         session.setAttribute(USERNAME, username);
         // As with the master, the leftover a=jn falls through to the slave frameset.
         slaveScreen(session, req, res);
       }
     }
     else initScreen(req, res);
   }

   // emptyScreen

   private void emptyScreen(HttpServletResponse res) throws ServletException, IOException {
     // Placeholder body for the hidden work frames, the chat's empty frame and the target of chat
     // posts.
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("empty frame>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // chat screen

   private void getChatHtml(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Builds the chat window's four frames; their names are fixed because generated scripts refer
     // to parent.mainchat and parent.inputchat and the input form targets emptychat.
     String sessionName=(String)session.getAttribute(SESSIONNAME);
     String url=getUrl(req);
     if (sessionName==null) sessionName="closed session";
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head><title>Chat:"+prepareMsg(sessionName)+"</title></head>");
     out.println("<frameset rows=\"75%,25%,*,*\" border=0>");
     out.println("<frame name=\"mainchat\"    src=\""+res.encodeURL(url+"?"+ACTION+"="+MAINCHAT)+"\">"+NEWLINE);
     out.println("<frame name=\"inputchat\"   src=\""+res.encodeURL(url+"?"+ACTION+"="+INPUTCHAT)+"\">"+NEWLINE);
     out.println("<frame name=\"emptychat\"   src=\""+res.encodeURL(url+"?"+ACTION+"="+EMPTY)+"\">"+NEWLINE);
     out.println("<frame name=\"refreshchat\" src=\""+res.encodeURL(url+"?"+ACTION+"="+REFRESHCHAT)+"\">"+NEWLINE);
     out.println("</frameset>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // main chat

   private void getMainChat(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // The ff function appends one line to the paragraph with id cht through document.all;
     // getRefreshChat calls it when the dhtml setting is not "0".
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head>");
     // begin JavaScript
     out.println("<script language=\"JavaScript\">");
     out.println("function ff(s)");
     out.println("{ s0=document.all.tags(\"p\").item(\"cht\").innerHTML;");
     out.println("  document.all.tags(\"p\").item(\"cht\").innerHTML=s0+\"<br>\"+s; }");
     out.println("</script>");
     // end JavaScript
     out.println("</head>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR1)+"\">");
     out.println(getFont(cnf, 1));
     String header=(String)cnf.get(HEADER);
     // Optional header and footer files from the configuration wrap the chat paragraph.
     if (header!=null) out.println(readTextFile(header));
     out.println("<p id=\"cht\">");
     out.println("</p>");
     out.println("</font>");
     String footer=(String)cnf.get(FOOTER);
     if (footer!=null) out.println(readTextFile(footer));
     out.println("</body></html>");
     out.flush();
     out.close();
   }

   // input chat area

   private void getInputChat(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Masters have no user-name attribute, so their messages are labelled with the default chat
     // user.
     String font=getFont(cnf, 1);
     String user=(String)session.getAttribute(USERNAME);
     String url=getUrl(req);
     if (user==null) user=DEFCHATUSER;
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR1)+"\">");
     out.println(font);
     out.println("<table border=0><tr>");
     // The form posts to action cht1 in the emptychat frame, so sending a message never reloads
     // the input frame itself.
     out.println("<form method=\"post\" action=\""+
                 res.encodeURL(url+"?"+ACTION+"="+CHAT1)+
                 "\" target=\"emptychat\">");
     out.print("<td nowrap align=left>"+font+user+"&nbsp;</font></td>");
     out.println("<td nowrap align=left>"+font+
           "<input type=\"text\" name=\""+MESSAGE+"\" size=\"30\"></font></td></tr>");
     out.print("<tr><td nowrap align=left colspan=2>"+font+
           "<input type=\"submit\" value=\"Send\"></font></td>");
     out.println("</tr></form></table>");
     out.println("</font></body></html>");
     out.flush();
     out.close();
   }

   // refresh chat area

   private void getRefreshChat(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Polled view of the chat: the page carries the last message id its frame has seen and
     // reloads itself every CHATTIMEOUT milliseconds with the newest id it delivered.
     StringBuffer vectorMsg=new StringBuffer("");
     String query=req.getQueryString();
     String sessionName=(String)session.getAttribute(SESSIONNAME);
     String url=getUrl(req);
     Hashtable browser=null;
     Vector stack=null;
     String lastId="";
     int pos=0;
     // setDefaults guarantees a dhtml value, so this equals() call always has a receiver.
     boolean noDhtml=cnf.get(DHTML).equals("0");     
     lastId=getFromQuery(query, ID+"=");
     // A first load without an id starts at 0, so every stored message is sent.
     if (lastId.length()==0) lastId="0";
     long currentId=Long.parseLong(lastId);
     long lastMessage=currentId;
     if ((sessionName!=null)&&((browser=(Hashtable)browsers.get(sessionName))!=null)) {
       // Holding the entry's lock keeps addChatMessage from shifting the vector while pairs are
       // read.
       synchronized (browser.get(LOCK)) {
         stack=(Vector)browser.get(CHAT);
         // The vector alternates id and text, so pos steps by two; for example [3,"a:hi",4,"b:yo"]
         // with currentId 3 emits only "b:yo" and lastMessage becomes 4.
         while (pos<stack.size()) {
           long id=((Long)stack.elementAt(pos)).longValue();
           if (id>currentId) {
             // Message text is embedded in a double-quoted JavaScript literal; prepareMsg has
             // already turned double quotes and backslashes into entities before storing it.
             if (noDhtml)
               vectorMsg.append("parent.mainchat.document.writeln(\"<br>\"+\""+stack.elementAt(pos+1)+"\");"+NEWLINE);
             else
               vectorMsg.append("pp.ff(\""+stack.elementAt(pos+1)+"\");"+NEWLINE);
             lastMessage=id;
           }
           pos+=2;
         }
       }
     }
     // scroll to the bottom
     if (vectorMsg.length()>0)
       vectorMsg.append("parent.mainchat.window.scroll(0,999999);"+NEWLINE);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<script language=\"JavaScript\">");
     out.println("var pp=parent.frames[0].window;");
     out.println("function aga()");
     // When nothing new arrived, lastMessage still equals the incoming id, so the next poll asks
     // for the same range.
     out.println("{ location.href=\""+res.encodeURL(url+"?"+ACTION+"="+REFRESHCHAT+"&"+ID+"="+lastMessage)+"\"; }");
     out.println(vectorMsg.toString());
     out.println("setTimeout(\"aga()\","+CHATTIMEOUT+");");
     out.println("</script>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // add a chat message

   private void addChatMessage(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Re-decodes the posted text from the request charset into the configured encoding before
     // storing it.
     String message=decodeString(req.getParameter(MESSAGE), req.getCharacterEncoding(), (String)cnf.get(ENCODING));
     String sessionName=(String)session.getAttribute(SESSIONNAME);
     String user=(String)session.getAttribute(USERNAME);
     String msg=prepareMsg(message);
     // Only non-empty messages for a live session are stored; the JavaScript reply is sent either
     // way.
     if (msg.length()>0) {
       if (sessionName!=null) {
         Hashtable browser=(Hashtable)browsers.get(sessionName);
         if (browser!=null) {
           if (user==null) user=DEFCHATUSER;
           // Incrementing the counter and appending the pair happen under the same lock
           // getRefreshChat uses, so each message gets a distinct, increasing id.
           synchronized (browser.get(LOCK)) {
             // get next id
             long id=((Long)browser.get(COUNT)).longValue();
             id++;
             // get id stack
             Vector v=(Vector)browser.get(CHAT);
             // At 100 elements the oldest id/text pair is dropped before appending; removing index
             // 0 twice keeps ids at even positions. For example, with messages 1 to 50 stored,
             // message 51 evicts message 1.
             if (v.size()>=MAX_MESSAGES*2) {
               v.removeElementAt(0);
               v.removeElementAt(0);
             }
             v.addElement(new Long(id));
             v.addElement(user+":"+msg);
             // update id counter
             browser.remove(COUNT);
             // Long is immutable, so the counter is replaced with a new object.
             browser.put(COUNT, new Long(id));
           }
         }
       }
     }
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<script language=\"JavaScript\">");
     // Clears and refocuses the input field in the sibling frame, guarded in case that frame has
     // no form.
     out.println("if (parent.inputchat.document.forms[0]) {");
     out.println("parent.inputchat.document.forms[0]."+MESSAGE+".value='';");
     out.println("parent.inputchat.document.forms[0]."+MESSAGE+".focus();}");
     out.println("</script>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // open a page and point the main master frame to it

   private void openSite(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Runs inside the master control frame, which the URL form targets.
     String site=req.getParameter(URLNAME);
     String url=getUrl(req);
     String sessionName=(String)session.getAttribute(SESSIONNAME);
     String dir=(String)cnf.get(DIR);
     String host=(String)cnf.get(PROXYHOST);
     String port=(String)cnf.get(PROXYPORT);
     String id=getId();
     site=site.trim();
     // empty url name
     if (site.length()==0) getControlMasterHtml(session, req, res);
     else {
       // add "http" prefix if necessary
       if (!site.toUpperCase().startsWith("HTTP")) site="http://"+site;
       // CoRequest fetches the page through the optional proxy into the working directory under
       // id, and modifyFile then rewrites it; only on success is the id published to slaves.
       if (CoRequest.GetSite(site, host, port, null, req.getHeader("User-Agent"), dir, id)) {
         CoRequest.modifyFile(dir, id, site, url, res);
         // add to session browser table
         if ((sessionName!=null)&&browsers.get(sessionName)!=null) {
           // the main screen is no static frame any more
           ((Hashtable)browsers.get(sessionName)).put(LASTSITE, req.getParameter(URLNAME));
           ((Hashtable)browsers.get(sessionName)).put(URLNAME, id);
         }
       }
       res.setContentType("text/html");
       PrintWriter out=res.getWriter();
       out.println("<html>");
       out.println("<br> change location to "+prepareMsg(site));
       out.println("<script language=\"JavaScript\">");
       // The redirect is sent even when the fetch failed; showFile then answers with its "Could
       // not open" page because no cache file exists.
       out.println("parent."+MAINMASTER+".location.href=\""+
                       res.encodeURL(url+"?"+ACTION+"="+OPENSITE+"&"+ID+"="+id)+"\";");
       out.println("</script>");
       out.println("</html>");
       out.flush();
       out.close();
     }
   }

   // show a cached page by the id from the query

   private void showSite(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     String query=req.getQueryString();
     // Shows the cached page whose id is in the query.
     showFile(getFromQuery(query, ID+"="), res);
   }

   // write a cached page with its stored content type

   private void showFile(String id, HttpServletResponse res) throws ServletException, IOException {
     // Each fetched page uses up to three files in the working directory: "__"+id holds the
     // content type, "_"+id the page body, and "___"+id a cookie read by getSite.
     String dir=(String)cnf.get(DIR);
     // get content type from cache
     String contentType=isCacheName(dir, "__"+id)?readTextFile(dir+"__"+id):"";
     // clean an extra system dependent separator at the end of the cache
     if (contentType.endsWith(NEWLINE)) contentType=contentType.substring(0,contentType.length()-NEWLINE.length());
     // set default content type "text/html"
     if (contentType.length()==0) contentType="text/html";
     res.setContentType(contentType);
     OutputStream out=res.getOutputStream();
     // A missing body file, or a body CoRequest cannot write out, is replaced by a short HTML
     // notice sent under the content type chosen above.
     if (!isCacheName(dir, "_"+id)||!CoRequest.rewriteFile(dir+"_"+id, out))
       out.write("<html><p>Could not open requested site</html>".getBytes());
     out.flush();
     out.close();
   }

   // get Site, returns frames and forms

   private void getSite(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Handles links and forms inside rewritten pages: the query is restored from the hidden
     // parameter, ID names the page the link came from, and everything after rlnm= is the target
     // URL.
     String role=(String)session.getAttribute(ROLE);
     String query=req.getQueryString();
     String hidden=getFromQuery(query, CoRequest.HIDDEN+"=");
     query=restoreQuery(query, hidden);
     String fromId=getFromQuery(query, ID+"=");
     String id=getId();
     String url=prepareSite(getFromQuery1(query, URLNAME+"="));
     String sessionName=(String)session.getAttribute(SESSIONNAME);
     String dir=(String)cnf.get(DIR);
     String ck=(String)cnf.get(COOKIE);
     String host=(String)cnf.get(PROXYHOST);
     String port=(String)cnf.get(PROXYPORT);
     String local=getUrl(req);
     String method=req.getMethod();
     String cmd="";
     boolean inframe=getFromQuery(query, INFRAME+"=").equals("1");
     // A session without a role is handled as a slave, so it never fetches anything.
     if (role==null) role=SLAVE;
     // slave's hidden request
     if (role.equals(SLAVE)) {
       // NO FRAMES, show message
       if (!inframe) {
         res.setContentType("text/html");
         PrintWriter out=res.getWriter();
         out.println("<html>");
         out.println("<p>You are in the SLAVE mode during this session.");
         out.println("<br>So, please wait new data from your HOST.");
         out.println("</html>");
         out.flush();
         out.close();
       }
       // FRAMES: check out if this site was retrieved and returned it's ID if yes
       else {
         String framesId=null;
         if (!url.toUpperCase().startsWith("HTTP")) url="http://"+url;
         // check subframes
         if (sessionName!=null) {
           Hashtable browser=(Hashtable)browsers.get(sessionName);
           if (browser!=null) {
             Hashtable frames=(Hashtable)browser.get(SUBFRAMES);
             // Inside a frame, the slave is served the page the master fetched for the same URL,
             // looked up in the sub-frame table; a URL the master never loaded in a frame gets the
             // error notice.
             if (frames!=null) framesId=(String)frames.get(url);
           }
         }
         if (framesId!=null) showFile(framesId, res);
         else {
           res.setContentType("text/html");
           PrintWriter out=res.getWriter();
           out.println("<html>");
           out.println("<p>Could not open requested site "+prepareMsg(url));
           out.println("</html>");
           out.flush();
           out.close();
         }
       }
     }
     // master's hidden request
     else {
       // add "http" prefix if necessary
       if (!url.toUpperCase().startsWith("HTTP")) url="http://"+url;
       String cookie=null;
       // if cookie id = 1 then try to get it from the temp file
       if (ck.equals("1")) {
         cookie=isCacheName(dir, "___"+fromId)?readTextFile(dir+"___"+fromId):"";
         if (cookie.endsWith(NEWLINE)) cookie=cookie.substring(0,cookie.length()-NEWLINE.length());
         if (cookie.length()==0) cookie=null;
       }
       boolean ok;
       // process request depending on method
       if (method.equals("POST")) {
         // A POST is replayed by rebuilding a URL-encoded body from every request parameter,
         // joined with "&".
         Enumeration params=req.getParameterNames();
         // parse parameter list
         while (params.hasMoreElements()) {
           String name=(String)params.nextElement();
           String value=null;
           if ((value=req.getParameter(name))!=null) {
             if (cmd.length()!=0) cmd+="&";
             cmd+=name+"="+URLEncoder.encode(value);
           }
         }
         // send request, where cmd = posted parameters
         ok=CoRequest.PostSite(url, host, port, cmd, cookie, req.getHeader("User-Agent"), dir, id);
       }
       else ok=CoRequest.GetSite(url, host, port, cookie, req.getHeader("User-Agent"), dir, id);
       // rewrite successfully retrieved URL
       if (ok) {
         // rewrite and show successfully retrieved URL
         CoRequest.modifyFile(dir, id, url, local, res);
         // add to session browser info to static frame table instead of main screen
         if ((sessionName!=null)&&browsers.get(sessionName)!=null) {
           ((Hashtable)browsers.get(sessionName)).put(LASTSITE, url);
           // remove current static frame because it is not static any more
           ((Hashtable)((Hashtable)browsers.get(sessionName)).get(SUBFRAMES)).remove(url);
           // A top-level load becomes the main-screen page for slaves; a framed load is recorded
           // as URL to id in the sub-frame table, which getControlSlaveHtml and the slave branch
           // above consult.
           if (!inframe)
             // no frame => main screen
             ((Hashtable)browsers.get(sessionName)).put(URLNAME, id);
           else {
             // frame => static frame
             Hashtable frames=(Hashtable)
                    ((Hashtable)browsers.get(sessionName)).get(SUBFRAMES);
             frames.remove(url);
             frames.put(url,id);
           }
         }
         // The master sees the freshly rewritten copy from the cache, exactly as slaves will.
         showFile(id, res);
       }
       else {
         res.setContentType("text/html");
         PrintWriter out=res.getWriter();
         out.println("<html>");
         out.println("<p>Could not open requested site "+prepareMsg(url));
         out.println("</html>");
         out.flush();
         out.close();
       }
     }
   }

   public String getServletInfo() {
     return "A Co-browser servlet";
   }

   // rebuild the original query from the encoded hidden parameter
   // and the GET parameters that follow it

   private String restoreQuery(String query, String hidden) {
     if (hidden==null) return query;
     if (hidden.length()==0) return query;
     // leave get parameters
     String getpr=query.substring((CoRequest.HIDDEN+"="+hidden).length());
     if (getpr.startsWith("&")) getpr=getpr.substring(1);
     // initial GET request encoded once
     hidden=decode(hidden);
     if (getpr.length()>0) {
       // If the rlnm value already contains "?", the trailing parameters are joined with "&"
       // instead.
       if (getFromQuery(hidden, URLNAME+"=").indexOf("?")>0) hidden+="&"+getpr;
       else hidden+="?"+getpr;
     }
     return hidden;
   }

   private String  prepareSite(String url) {
     String hr=decode(url);
     int p=hr.indexOf("?");
     // A "?" at position 0 or as the last character leaves the decoded URL unchanged.
     if (p>0&&(p<(hr.length()-1))) {
       String u1=hr.substring(0,p);
       String u2=hr.substring(p+1);
       if (u2.indexOf("=")<=0) return u1+"?"+URLEncoder.encode(u2);
       else return u1+"?"+prepareQueryString(u2);
     }
     return hr;
   }

   /**
    * Walks name=value pairs, keeping names as they are and URL-encoding values. Trace for "q=a
    * b&r=c": "q=" then "a+b&", then "r=", then the leftover "c".
    */
   private String prepareQueryString(String inp) {
     StringBuffer out=new StringBuffer("");
     String h=inp;
     int pos1;
     int pos2;
     while ((pos1=h.indexOf("="))>0) {
       out.append(h.substring(0,pos1));
       out.append("=");
       // A value that is empty at the end of the input stops the walk with nothing left to add.
       if (pos1==h.length()-1) {
         h="";
         break;
       }
       h=h.substring(pos1+1);
       // If the "&" starts the value or is its last character, the loop stops and the rest is
       // encoded whole; for example "q=a&" ends as "q=a%26".
       if ((pos2=h.indexOf("&"))>0&&(pos2!=h.length()-1)) {
         out.append(URLEncoder.encode(h.substring(0,pos2)));
         out.append("&");
       }
       else {
         break;
       }
       h=h.substring(pos2+1);
     }
     if (h.length()>0) out.append(URLEncoder.encode(h));
     return out.toString();
   }

   // get query info

   private String getFromQuery(String query, String param) {
     // Returns the text after the first occurrence of param up to the next "&", or "" for a null
     // query or a missing param; never null. The search is a plain substring match, so an
     // occurrence inside a longer parameter name also counts. For example "a=gtst&id=42&x=1" with
     // "id=" gives "42".
     int beg;
     int end;
     if (query==null) return "";
     if ((beg=query.indexOf(param))<0) return "";
     query=query.substring(beg+param.length());
     if ((end=query.indexOf("&"))<0) return query;
     return query.substring(0,end);
   }

   /**
    * Like getFromQuery but keeps everything after param to the end of the query, "&" included.
    */
   private String getFromQuery1(String query, String param) {
     int beg;
     if (query==null) return "";
     if ((beg=query.indexOf(param))<0) return "";
     query=query.substring(beg+param.length());
     return query;
   }

   // set defaults

   private void setDefaults(Hashtable cnf) {
     // Only missing keys are filled; face, size, header, footer, dir and the proxy settings have
     // no default and stay null when not configured.
     if (cnf.get(TITLE)==null)      cnf.put(TITLE, DEFTITLE);
     if (cnf.get(BGCOLOR)==null)    cnf.put(BGCOLOR, DEFBGCOLOR);
     if (cnf.get(BGCOLOR1)==null)   cnf.put(BGCOLOR1, DEFBGCOLOR1);
     if (cnf.get(BGCOLOR2)==null)   cnf.put(BGCOLOR2, DEFBGCOLOR2);
     if (cnf.get(FGCOLOR)==null)    cnf.put(FGCOLOR, DEFFGCOLOR);
     if (cnf.get(FGCOLOR1)==null)    cnf.put(FGCOLOR1, DEFFGCOLOR1);
     if (cnf.get(FGCOLOR2)==null)    cnf.put(FGCOLOR2, DEFFGCOLOR2);
     if (cnf.get(ENCODING)==null)   cnf.put(ENCODING, DEFENCODING);
     if (cnf.get(DHTML)==null)      cnf.put(DHTML, DEFDHTML);
     if (cnf.get(CHATWINDOW)==null) cnf.put(CHATWINDOW, DEFCHATWINDOW);
     // default cookie forwarding for linked resources
     if (cnf.get(COOKIE)==null) cnf.put(COOKIE, DEFCOOKIE);
   }

   // multi-frame start page for master

   private void getInitMasterHtml(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Rows 80% and 20% use up the height, so the control and work frames share what is left; they
     // exist to run scripts and receive form and link targets, not to be seen.
     String url=getUrl(req);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head>");
     out.println("<title>"+cnf.get(TITLE)+"</title>");
     out.println("</head>");
     // 80%,20% split
     out.println("<frameset rows=\"80%,20%,*,*\" border=1 frameborder=1>");
     // main
     out.println("<frame src=\""+
       res.encodeURL(url+"?"+ACTION+"="+MAINMASTER)+
       "\" name=\""+MAINMASTER+"\">");
     // sub
     out.println("<frame src=\""+
       res.encodeURL(url+"?"+ACTION+"="+SUBMASTER)+
       "\" name=\""+SUBMASTER+"\">");
     // control
     out.println("<frame src=\""+
       res.encodeURL(url+"?"+ACTION+"="+CONTROLMASTER)+
       "\" name=\""+CONTROLMASTER+"\">");
     // work frame
     out.println("<frame src=\""+
       res.encodeURL(url+"?"+ACTION+"="+EMPTY)+
       "\" name=\""+WORKFRAME+"\">");
     out.println("</frameset>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // get users list from current session

   private void getUsersList(HttpSession session, HttpServletRequest req,  HttpServletResponse res) throws ServletException, IOException {
     // Lists the clients of the caller's session with their join time as hour and minute in the
     // server's default time zone, minutes not zero-padded (for example 9:5).
     String font=getFont(cnf, 1);
     String sessionName=(String)session.getAttribute(SESSIONNAME);
     Calendar calendar=Calendar.getInstance();
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head><title>Active users</title></head>");

     out.println("<body bgcolor=\""+cnf.get(BGCOLOR1)+"\">");
     out.println(font);
     if (sessionName==null) out.println("session is closed");
     else {
       Hashtable browser=(Hashtable)browsers.get(sessionName);
       if (browser==null) out.println("session is closed");
       else {
         out.println("<center><b>"+prepareMsg((String)session.getAttribute(SESSIONNAME))+"</b></center>");
         out.println("<p><table width=\"100%\" border=\"0\">");
         // make a table
         out.println("<tr><td nowrap>"+font+"<b>User</b></font</td>");
         out.println("<td nowrap>"+font+"<b>Joined</b></font</td></tr>");
         Hashtable clients=(Hashtable)browser.get(CLIENTS);
         if (clients!=null) {
           Enumeration enu=clients.elements();
           while (enu.hasMoreElements()) {
             Hashtable cl=(Hashtable)enu.nextElement();
             long created=((Long)cl.get(CREATED)).longValue();
	     // One Calendar is reused for every row, so each client's time is set before its fields
	     // are read.
	     calendar.setTime(new Date(created));
             out.println("<tr><td nowrap>"+font+cl.get(USERNAME)+"</font></td>");
             out.println("<td nowrap>"+font+(calendar.get(Calendar.HOUR_OF_DAY))+":"+(calendar.get(Calendar.MINUTE))+"</font></td></tr>");
           }
         }
       }
     }
     out.println("</table></font></body></html>");
     out.flush();
     out.close();
   }

   // multi-frame start page for slave

   private void getInitSlaveHtml(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Columns 10% and 90% give the command bar on the left and the shared page on the right; the
     // control and work frames share what is left.
     String url=getUrl(req);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<head>");
     out.println("<title>"+cnf.get(TITLE)+"</title>");
     out.println("</head>");
     // 10%,90% split
     out.println("<frameset cols=\"10%,90%,*,*\" border=1 frameborder=1>");
     // sub
     out.println("<frame src=\""+
       res.encodeURL(url+"?"+ACTION+"="+SUBSLAVE)+
       "\" name=\""+SUBSLAVE+"\">");
     // main
     out.println("<frame src=\""+res.encodeURL(url+"?"+ACTION+"="+MAINSLAVE)+
       "\" name=\""+MAINSLAVE+"\">");
     // control
     out.println("<frame src=\""+res.encodeURL(url+"?"+ACTION+"="+CONTROLSLAVE)+
       "\" name=\""+CONTROLSLAVE+"\">");
     // work frame
     out.println("<frame src=\""+res.encodeURL(url+"?"+ACTION+"="+EMPTY)+
       "\" name=\""+WORKFRAME+"\">");
     out.println("</frameset>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // main screen

   private void getMainMasterHtml(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // The textarea in the form is the field that the master control frame's script appends join
     // notices to.
     String font=getFont(cnf, 0);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR)+"\">");
     out.println(font);
     out.println(getTitle(cnf));
     out.println("<p>Session:<b>"+prepareMsg((String)session.getAttribute(SESSIONNAME))+"</b>");
     out.println("<p><table width=\"100%\" border=0\">"+
	"<tr><form>");
     out.println("<td valign=top>"+font+
   "You will see users joined to this session here. So, wait until your buddy is on-line and start your process ");
     out.println("by typing the target URL in the bottom frame</font></td>");
     out.println("<td valign=top>"+font+
      "<textarea name=\""+USERNAME+"\" cols=30 rows=5></textarea></font></td>");
     out.println("</form></tr></table>");
     out.println(getFooter(cnf));
     out.println("</font></body></html>");
     out.flush();
     out.close();
   }
   
   // main slave response handler

   private void getMainSlaveHtml(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Placeholder page until the slave control frame redirects this frame to the master's current
     // page.
     String font=getFont(cnf, 0);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR)+"\">");
     out.println(font);
     out.println(getTitle(cnf));
     out.println("<p>Session:<b>"+prepareMsg((String)session.getAttribute(SESSIONNAME))+"</b>");
     out.println("<p>Wait please new data from your host");
     out.println(getFooter(cnf));
     out.println("</font></body></html>");
     out.flush();
     out.close();
   }

   // get sub master frame with commands enabled to user

   private void getSubMasterHtml(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // The URL form posts to action rlnm with the control frame as target, so openSite's reply
     // script runs there and moves the main frame.
     String font=getFont(cnf, 1);
     String url=getUrl(req);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR1)+"\">");
     out.println(font);
     out.println("<table border=0>");
     // url
     out.println("<form method=\"post\" action=\""+
                 res.encodeURL(url+"?"+ACTION+"="+URLNAME)+
		 "\" target=\""+CONTROLMASTER+"\">");
     out.println("<tr><td nowrap>"+font+"http://<input type=text size=\"30\" name=\""+URLNAME+"\"></font></td>");
     out.println("<td nowrap>"+font+"<input type=submit value=\"Open\"></font></td></tr>");
     out.print("<tr><td nowrap>"+font);
     out.print("<a href=\"javascript:window.open('"+
               res.encodeURL(url+"?"+ACTION+"="+CHAT)+
	       "','chatwnd','"+cnf.get(CHATWINDOW)+"');\" target="+
	       WORKFRAME+">Chat</a>"+"&nbsp;&nbsp;");
     out.print("<a href=\"javascript:window.open('"+
               res.encodeURL(url+"?"+ACTION+"="+USERNAME)+
	       "','listwnd','width=350,height=400,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes');\" target="+
	       WORKFRAME+">Show users</a>"+"&nbsp;&nbsp;");
     out.println("<a href=\""+
		 res.encodeURL(url+"?"+ACTION+"="+EXIT)+
		 "\" target=_top>Logout</a></font></td>");
     out.println("<td nowrap>"+font+CPR+VERSION+"</font></td></tr>");
     out.println("</form>");
     out.println("</table>");
     out.println("</font></body></html>");
     out.flush();
     out.close();
   }
   
   // get sub slave frame with commands enabled to user

   private void getSubSlaveHtml(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Uses the third colour set; the chat window is opened under the user-name constant as its
     // window name.
     String font=getFont(cnf, 2);
     String url=getUrl(req);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<body bgcolor=\""+cnf.get(BGCOLOR2)+"\">");
     out.print("<style type=\"text/css\">");
     out.print(" a { text-decoration:none }");
     out.println("</style>");
     out.println(font);
     // url
     out.println("<p><a href=\"javascript:window.open('"+
                 res.encodeURL(url+"?"+ACTION+"="+CHAT)+
		 "','"+USERNAME+"','"+cnf.get(CHATWINDOW)+"');\""+" target="+
		 WORKFRAME+">Chat</a>");
     out.println("<br><a href=\""+
     	         res.encodeURL(url+"?"+ACTION+"="+EXIT)+
		 "\" target=_top>Exit</a>");
     out.println("</font></body></html>");
     out.flush();
     out.close();
   }

   // get control master frame

   private void getControlMasterHtml(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     // Polls for newly joined users. The page's fun function runs after CONTROLTIMEOUT, appends
     // "name is online" for each client created after CURRENT, and then reloads with CURRENT set
     // to the newest join time. For example, CURRENT 0 with clients created at 1000 and 2000
     // announces both and reloads with 2000.
     String sessionName=(String)session.getAttribute(SESSIONNAME);
     String query=req.getQueryString();
     String url=getUrl(req);
     Hashtable browser=null;
     Hashtable clients;
     Hashtable client;
     long created;
     long current=0;
     long lastJoined=0;
     String currentString=getFromQuery(query, CURRENT+"=");
     if (currentString.length()>0) current=Long.parseLong(currentString);
     browser=(Hashtable)browsers.get(sessionName);
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<script language=\"JavaScript\">");
     out.println("setTimeout(\"fun()\","+CONTROLTIMEOUT+");");
     out.println("function fun()");
     out.println("{ s=\"\\n\";");
     // When the entry is gone, fun does nothing and no reload is scheduled, so polling stops.
     if (browser!=null) {
       clients=(Hashtable)browser.get(CLIENTS);
       if (clients!=null) {
         Enumeration enumCl=clients.elements();
         while (enumCl.hasMoreElements()) {
           client=(Hashtable)enumCl.nextElement();
	   created=((Long)client.get(CREATED)).longValue();
	   // if slave created later than was shown at previous step
           if (created>current) {
             out.println("parent."+MAINMASTER+".document.forms[0]."+USERNAME+".value=parent."+MAINMASTER+".document.forms[0]."+USERNAME+".value+\""+
	       client.get(USERNAME)+" is online\"+s;");
	     if (created>lastJoined) lastJoined=created;
           }
         }
         // With no new clients, CURRENT is carried forward unchanged, so nobody is announced
         // twice.
         if (lastJoined==0) lastJoined=current;
         // A fresh getId value goes into every reload URL, so successive reloads never repeat.
         out.println("location.href=\""+
           url+"?"+ACTION+"="+CONTROLMASTER+
	   "&"+CURRENT+"="+lastJoined+
	   "&"+ID+"="+getId()+"\";");
       }
     }
     out.println("}");
     out.println("</script>");
     out.println("</html>");
     out.flush();
     out.close();
   }

   // get control slave frame

   private void getControlSlaveHtml(HttpSession session, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
     String sessionName=(String)session.getAttribute(SESSIONNAME);
     // ID is the cache id the slave's main frame currently shows, carried from the previous poll.
     String id=getFromQuery(req.getQueryString(), ID+"=");
     String url=getUrl(req);
     Hashtable browser=null;
     String hostlocation="";
     boolean inframe=false;
     res.setContentType("text/html");
     PrintWriter out=res.getWriter();
     out.println("<html>");
     out.println("<script language=\"JavaScript\">");
     // The target page is the master's last site if it appears in the sub-frame table, else the
     // main-screen id, else "". A new entry holds "" as the last site and no main-screen id, so
     // the result is "".
     if ((sessionName!=null)&&((browser=(Hashtable)browsers.get(sessionName))!=null)) {
       if (browser.get(LASTSITE)==null) hostlocation="";
       // if leads to static frame 
       else if ((hostlocation=(String)((Hashtable)browser.get(SUBFRAMES)).get(browser.get(LASTSITE)))!=null)
         inframe=true;
       // this page is not from static frames
       else if ((hostlocation=(String)browser.get(URLNAME))==null)
         hostlocation="";
       // change slave location if differ from host 
       if (!hostlocation.equals(id))
         out.println("parent."+MAINSLAVE+".location.href=\""+
         res.encodeURL(url+"?"+ACTION+"="+OPENSITE+"&"+ID+"="+hostlocation)+
         "\";");
     }
     // make correct address for id
     if (hostlocation.length()>0) hostlocation="&"+ID+"="+hostlocation;
     out.println("function fff()");
     out.println("{ location.href=\""+
       res.encodeURL(url+"?"+ACTION+"="+CONTROLSLAVE+hostlocation)+
       "\";}");
     out.println("setTimeout(\"fff()\","+CONTROLTIMEOUT+");");
     out.println("</script>");
     out.println("control slave frame");
     out.println("</html>");
     out.flush();
     out.close();
   }

   /**
    * Builds the start page's forms: creating a session posts to a=nw, and joining posts to a=jn.
    * The join form is only shown while at least one session exists, and its option values are the
    * session names escaped by prepareMsg.
    */
   private String getInitHtml(String url, String font, HttpServletResponse res) {
     StringBuffer out=new StringBuffer("");
     out.append("<p><u>1. Create a new session</u>\n");
     out.append("<form method=\"post\" action=\""+
                 res.encodeURL(url+"?"+ACTION+"="+NEW)+
		 "\">\n");
     out.append("<table><tr>\n");
     out.append("<td nowrap>"+font+"Session name:&nbsp;<input type=\"text\" name=\""+SESSIONNAME+"\"></font></td>");
     out.append("<td nowrap>"+font+"<input type=\"Submit\" value=\"Create\"></font></td>\n");
     out.append("</tr></table>");
     out.append("</form>\n");
     out.append("<p>&nbsp;\n");
     // join menu has to be generated only if $browsers has records
     if (browsers.size()>0) {
       out.append("<p><u>2. Join to existing session</u>\n");
         out.append("<form method=\"post\" action=\""+
           res.encodeURL(url+"?"+ACTION+"="+JOIN)+
           "\">\n");
         out.append("<table><tr>\n");
         out.append("<td nowrap>"+font+"<select name=\""+SESSIONNAME+"\">\n");
         Enumeration names=browsers.keys();
         while (names.hasMoreElements()) {
           String key=(String)names.nextElement();
           String name=prepareMsg(key);
           out.append("<option value=\""+name+"\">"+name+"</option>\n");
         }
         out.append("</select></font></td>\n");
         out.append("<td nowrap>"+font+"Your name:&nbsp;<input type=\"text\" name=\""+USERNAME+"\"></font></td>\n");
         out.append("<td nowrap>"+font+"<input type=\"submit\" value=\"Join\"></font></td>\n");
         out.append("</tr></table>\n");
       out.append("</form>\n");
     }
     return out.toString();
   }

   /**
    * Returns an opening font tag for colour set 0, 1 or 2; any other index falls back to set 0.
    * Face and size are added only when configured. Callers close the tag themselves.
    */
   private String getFont(Hashtable cnf, int fgcolorNum) {
     StringBuffer sb=new StringBuffer("<font color=\"");
     if (fgcolorNum==0)
       sb.append(cnf.get(FGCOLOR));
     else if (fgcolorNum==1)
       sb.append(cnf.get(FGCOLOR1));
     else if (fgcolorNum==2)
       sb.append(cnf.get(FGCOLOR2));
     else
       sb.append(cnf.get(FGCOLOR));
     sb.append("\"");
     String face=(String)cnf.get(FACE);
     if (face!=null) {
       sb.append(" face=\"");
       sb.append(face);
       sb.append("\"");
     }
     String size=(String)cnf.get(SIZE);
     if (size!=null) {
       sb.append(" size=\"");
       sb.append(size);
       sb.append("\"");
     }
     sb.append(">");
     return sb.toString();
   }

   /**
    * The configured header file, if any, is placed before the centred title.
    */
   private String getTitle(Hashtable cnf) {
     StringBuffer sb=new StringBuffer("");
     String header=(String)cnf.get(HEADER);
     if (header!=null) sb.append(readTextFile(header));
     sb.append("<center><h1>");
     sb.append(cnf.get(TITLE));
     sb.append("</h1></center>\n");
     return sb.toString();
   }

   private String getFooter(Hashtable cnf) {
     String footer=(String)cnf.get(FOOTER);
     if (footer!=null) return readTextFile(footer);
     else return "";
   }

   /**
    * Reads the file with the platform default charset and ends every line, including the last,
    * with NEWLINE. Any error yields what was read so far, so a missing file gives "".
    */
   private String readTextFile(String file) {
     StringBuffer sb=new StringBuffer("");
     try {
       BufferedReader br=new BufferedReader(new InputStreamReader(
       new FileInputStream(file)));
       String s;
       while((s=br.readLine())!=null) {
         sb.append(s);
         sb.append(NEWLINE);
       }
       br.close();
     }
     catch (Exception e) {}
     return sb.toString();
   }

   /**
    * Returns the servlet URL with no query, cut at the first "?" when one is present, so action
    * links can append their own query.
    */
   private String getUrl(HttpServletRequest req) {
     String url=HttpUtils.getRequestURL(req).toString();
     int pos=url.indexOf("?");
     if (pos>0) url=url.substring(0,pos);
     return url;
   }

   /**
    * Each non-empty line with "=" neither first nor last is stored as trimmed key and value, split
    * at the first "="; for example "title = My = App" stores "My = App". Lines starting with "#"
    * or "//" are skipped.
    */
   private boolean readConfig(String file, Hashtable ht) {
     boolean rc=true;
     try {
       BufferedReader br=new BufferedReader(new InputStreamReader(
       new FileInputStream(file)));
       String s;
       while((s=br.readLine())!=null) {
         String q=s.trim();
         if (q.length()>0) {
           int pos=q.indexOf("=");
           if ((pos>0)&&((pos<(q.length()-1)))&&(q.charAt(0)!='#')&&(!q.startsWith("//")))
             ht.put(q.substring(0,pos).trim(),q.substring(pos+1).trim());
         }
       }
       br.close();
       // Reached only when the whole file was read without an exception; otherwise the flag stays
       // missing and every request shows errorMessage1.
       ht.put(INIT_OK, "yes");
     }
     catch (Exception e) {rc=false;}
     return rc;
   }

   private String decodeString(String message, String cs, String encoding) {
     String msg=null;
     try {
       // Converts the text back to bytes in the request charset (ISO-8859-1 when none was sent)
       // and decodes them in the configured encoding; any failure returns the input unchanged.
       msg=new String(message.getBytes((cs==null?DEFENCODING:cs)),encoding);
     }
     catch (Exception e) { msg=message; }
     return msg;
   }

   /**
    * Trims and replaces the five characters less-than, greater-than, double quote, ampersand and
    * backslash with HTML entities; for example a<b becomes "a&lt;b". Its output is placed both in
    * HTML and inside double-quoted JavaScript strings.
    */
   private String prepareMsg(String s) {
     s=s.trim();
     StringBuffer sb=new StringBuffer("");
     for (int i=0;i<s.length();i++) {
       char c=s.charAt(i);
       if (c=='<') sb.append("&lt;");
       else if (c=='>') sb.append("&gt;");
       else if (c=='"') sb.append("&quot;");
       else if (c=='&') sb.append("&amp;");
       else if (c=='\\') sb.append("&#92;");
       else sb.append(c);
     }
     return sb.toString();
   }

   /**
    * Empties a directory recursively; subdirectories are cleared before their delete, since
    * File.delete cannot remove a non-empty directory. The directory itself is kept and errors are
    * ignored.
    */
   private void clearDirectory(String dir) {
     try {
       File df=new File(dir);
       String list[]=df.list();
       if (list!=null) {
         for (int i=0;i<list.length;i++) {
           File f=new File(dir, list[i]);
           if (f.isDirectory()) {
             if (dir.endsWith(separator))
               clearDirectory(dir+list[i]);
             else
               clearDirectory(dir+separator+list[i]);
           }
           f.delete();
        }
       }
     }
     catch (Exception e) {}
   }

   // cache files lie directly inside the working directory

   private boolean isCacheName(String dir, String name) {
     // Compares canonical paths, so names with "..", or symbolic links leading out of the working
     // directory, count as not being cache files.
     try {
       File base=new File(dir).getCanonicalFile();
       File f=new File(base, name).getCanonicalFile();
       return base.equals(f.getParentFile());
     }
     catch (IOException e) { return false; }
   }

   /**
    * The working directory must be configured, exist as a directory, and be both readable and
    * writable.
    */
   private boolean checkPersistence(String dirName) {
      if (dirName==null) return false;
      File f=new File(dirName);
      if (f==null) return false;
      if (!f.isDirectory()) return false;
      if (!f.canRead()||!f.canWrite()) return false;
      return true;
   }
   
   /**
    * URL-decodes the string: "+" becomes a space and a "%" followed by two more characters becomes
    * one char from those hex digits. For example "a+b%2Fc" gives "a b/c". Each %XX yields a
    * separate char, so multi-byte sequences are not combined.
    */
   private String decode(String s) {
     StringBuffer out=new StringBuffer(0);
     for (int i=0;i<s.length();i++) {
       char c=s.charAt(i);
       if (c=='+') out.append(' ');
       else if ((c=='%')&&(i+2<s.length())) {
         char c1=0;
	 for (int j=0;j<2;j++) { 
	   c1*=16; 
	   char c2=s.charAt(++i); 
	   if ((c2>='0')&&(c2<='9')) c1+=c2-48; 
	   else if (((c2>='A')&&(c2<='F'))||((c2>='a')&&(c2<='f'))) { 
	     switch (c2) { 
	       case 'a': case 'A': c1+=10; break; 
	       case 'e': case 'E': c1+=14; break;
	       case 'f': case 'F': c1+=15; break; 
	       case 'd': case 'D': c1+=13; break; 
	       case 'c': case 'C': c1+=12; break; 
	       case 'b': case 'B': c1+=11; break; 
	     } 
	   } 
	   else break;
	 }
         out.append(c1);
       }
       else out.append(c);
     }
     return out.toString();
   }
}
