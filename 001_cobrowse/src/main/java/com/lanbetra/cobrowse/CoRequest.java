/*
 * Fetches a web page over HTTP, saves its body, content type and cookies to files, and rewrites
 * the saved HTML so that links, frames, forms, script navigation and resource addresses point back
 * through a servlet or at absolute addresses. GetSite and PostSite write the body to dir plus
 * DATA_PREFIX plus the file name, the content type under CONTENT_PREFIX and any cookies under
 * COOKIES_PREFIX, and return whether the type is text. modifyFile then reads that body and
 * rewrites it in several passes over the whole string, each rebuilding it in one StringBuffer, and
 * writes the result under MODIFIED_PREFIX. rewriteFile copies any of these files to an output
 * stream.
 */
package com.lanbetra.cobrowse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

public class CoRequest
{
/**
 * Frame name written in place of _top, top, _blank and blank targets and in front of top.location,
 * so navigation aimed at the whole window goes to the window with this name instead.
 */
private static final String MAINMASTER = "mnmstr";
/**
 * All files for one fetch share a base name and differ by prefix: the body keeps the bare name,
 * the rewritten body gets one underscore, the content type two and the cookies three.
 */
public static final String DATA_PREFIX = "";
public static final String MODIFIED_PREFIX = "_";
public static final String CONTENT_PREFIX = "__";
public static final String COOKIES_PREFIX = "___";
/**
 * Name of the hidden input that modifyFile adds to GET forms to carry the servlet parameters.
 */
public static final String HIDDEN = "hddnprmt";
/**
 * The lexems are upper case because they are matched against an upper-cased copy of the page whose
 * indexes match the original.
 */
private static final String HREF_LEXEM = " HREF=";
private static final String HREF_LEXEM1 = "HREF";
private static final String SRC_LEXEM = "SRC=";
private static final String SRC_LEXEM1 = "SRC";
private static final String BACKGROUND_LEXEM = "BACKGROUND=";
private static final String BACKGROUND_LEXEM1 = "BACKGROUND";
private static final String ACTION_LEXEM = "ACTION=";
private static final String LOCATION_LEXEM = "LOCATION.HREF=";
private static final String FRAME_LEXEM = "<FRAME ";
private static final String TOP_LEXEM = "TOP.LOCATION=";
private static final String WINDOW_LEXEM = "WINDOW.OPEN(";
private static final String FORM_LEXEM = "<FORM ";
private static final String TARGET_LEXEM = "TARGET=";
private static final String A_WORD = "<A";
private static final String A_END = "</A";
private static final String AREA_WORD = "<AREA";
private static final String LINK_WORD = "<LINK";
private static final String IMG_WORD = "<IMG";
private static final String FORM_WORD = "<FORM";
private static final String FRAME_WORD = "<FRAME";
private static final String IFRAME_WORD = "<IFRAME";
private static final String SCRIPT_WORD = "<SCRIPT";
private static final String SCRIPT_END = "</SCRIPT";
private static final String GETSITE = "gtst";
private static final String ACTION = "a";
private static final String ID = "id";
private static final String URLNAME = "rlnm";
private static final String INFRAME = "nfrm";
private static final String SILENT = "slnt";
private static final int BUFFER_SIZE = 4096;

/**
 * Returns true only when the body was saved and its content type contains TEXT, and false when the
 * URL cannot be opened or reading fails.
 */
public static boolean GetSite( String site, String proxy, String port, String cookie, String useragent, String dir, String filename )
{
BufferedInputStream content = null;
BufferedOutputStream filecontent = null;
boolean istext = false;

// setProxy also sets the process-wide connect and read timeouts; a non-numeric port throws here,
// outside any try, to the caller.
Proxy httpproxy = setProxy( proxy, port );

URLConnection urlConnection = null;
try
{
URL url = new URL( site );
urlConnection = ( httpproxy != null ) ? url.openConnection( httpproxy ) : url.openConnection();
urlConnection.setDoInput( true );
urlConnection.setUseCaches( false );
if( cookie != null )
urlConnection.setRequestProperty( "Cookie", cookie );
if( useragent != null )
urlConnection.setRequestProperty( "User-Agent", useragent );
}
catch( Exception E )
{
// A malformed URL or a failure to open the connection returns false before any file is written.
return istext;
}

try
{
// retry without the cookie on a 503 error
if( ( ( (HttpURLConnection)urlConnection ).getResponseCode() == 503 ) && ( cookie != null ) )
return GetSite( site, proxy, port, null, useragent, dir, filename );
// The retry passes a null cookie, so it happens at most once; HttpURLConnection throws from
// getInputStream on error statuses, so other error responses land in the catch block before the
// body file is created.
content = new BufferedInputStream( urlConnection.getInputStream() );
filecontent = new BufferedOutputStream( new FileOutputStream( dir + CoRequest.DATA_PREFIX + filename ) );
int c;
// Byte-by-byte copy, buffered on both sides; the file is overwritten if it exists.
while( ( c = content.read() ) >= 0 )
filecontent.write( c );
content.close();
filecontent.flush();
filecontent.close();

String header, contenttype = "", cookies = "";
// Header index 0 of HttpURLConnection is the status line with a null key, so the scan starts at 1
// and stops at the first missing key.
int i = 1;
while( ( header = urlConnection.getHeaderFieldKey( i ) ) != null )
{
header = header.toUpperCase();
if( header.startsWith( "CONTENT-TYPE" ) )
contenttype = urlConnection.getHeaderField( i );
else if( header.startsWith( "SET-COOK" ) )
cookies += ( cookies.length() > 0 ? ";" : "" ) + urlConnection.getHeaderField( i ).replace( ';', ',' );
i++;
}

// Without a Content-Type header the body is treated as HTML and so as text.
if( contenttype.length() == 0 )
contenttype = "text/html";
if( contenttype.toUpperCase().indexOf( "TEXT" ) >= 0 )
istext = true;
// The content-type file is written on every successful fetch; the cookie file only when a cookie
// arrived, so a stale cookie file from an earlier fetch is left as it was.
writeFile( dir + CoRequest.CONTENT_PREFIX + filename, contenttype );
if( cookies.length() > 0 )
writeFile( dir + CoRequest.COOKIES_PREFIX + filename, cookies );
}
catch( Exception E )
{
System.out.println( "could not get site " + site );
E.printStackTrace( System.out );
// Closing here leaves any partly written body file on disk.
close( content );
close( filecontent );
}
return istext;
}

/**
 * Same flow as GetSite, but sends param as a form-encoded body, has no 503 retry and returns false
 * at once for a non-HTTP connection.
 */
public static boolean PostSite( String site, String proxy, String port, String param, String cookie, String useragent, String dir, String filename )
{
BufferedInputStream content = null;
BufferedOutputStream filecontent = null;
boolean istext = false;

URLConnection urlConnection = null;
try
{
Proxy httpproxy = setProxy( proxy, port );
URL url = new URL( site );
urlConnection = ( httpproxy != null ) ? url.openConnection( httpproxy ) : url.openConnection();
if( !( urlConnection instanceof HttpURLConnection ) )
return istext;
urlConnection.setDoOutput( true );
urlConnection.setDoInput( true );
urlConnection.setUseCaches( false );
if( cookie != null )
urlConnection.setRequestProperty( "Cookie", cookie );
if( useragent != null )
urlConnection.setRequestProperty( "User-Agent", useragent );
urlConnection.setRequestProperty( "content-type", "application/x-www-form-urlencoded" );
// An empty param sends no body; a null param throws, is caught below the try and returns false.
if( param.length() > 0 )
{
// Closing the writer closes the connection's output stream, which finishes the request body before
// the response is read.
PrintWriter out = new PrintWriter( urlConnection.getOutputStream() );
out.print( param );
out.close();
}
}
catch( Exception E )
{
return istext;
}

try
{
// Reading the input stream is what makes the connection send the request and wait for the
// response.
content = new BufferedInputStream( urlConnection.getInputStream() );
filecontent = new BufferedOutputStream( new FileOutputStream( dir + CoRequest.DATA_PREFIX + filename ) );
int c;
while( ( c = content.read() ) >= 0 )
filecontent.write( c );
content.close();
filecontent.flush();
filecontent.close();

String header, contenttype = "", cookies = "";
int i = 1;
while( ( header = urlConnection.getHeaderFieldKey( i ) ) != null )
{
header = header.toUpperCase();
if( header.startsWith( "CONTENT-TYPE" ) )
contenttype = urlConnection.getHeaderField( i );
else if( header.startsWith( "SET-COOK" ) )
cookies += ( cookies.length() > 0 ? ";" : "" ) + urlConnection.getHeaderField( i ).replace( ';', ',' );
i++;
}

if( contenttype.length() == 0 )
contenttype = "text/html";
if( contenttype.toUpperCase().indexOf( "TEXT" ) >= 0 )
istext = true;
writeFile( dir + CoRequest.CONTENT_PREFIX + filename, contenttype );
if( cookies.length() > 0 )
writeFile( dir + CoRequest.COOKIES_PREFIX + filename, cookies );
}
catch( Exception E )
{
System.out.println( "could not post to site " + site );
E.printStackTrace( System.out );
close( content );
close( filecontent );
}

return istext;
}

// the proxy is handed to each connection: system properties would hold it for every web app in the process
private static Proxy setProxy( String proxy, String port )
{
Properties systemProperties = null;
Proxy httpproxy = null;
// A proxy is used only when both host and port are given; a non-numeric port throws
// NumberFormatException.
if( ( proxy != null ) && ( port != null ) )
httpproxy = new Proxy( Proxy.Type.HTTP, new InetSocketAddress( proxy, Integer.parseInt( port ) ) );

systemProperties = System.getProperties();
// Both timeouts are 60000 ms and are system properties, so each call sets them again for every
// connection in the process.
systemProperties.put( "sun.net.client.defaultConnectTimeout", "60000" );
systemProperties.put( "sun.net.client.defaultReadTimeout", "60000" );
System.setProperties( systemProperties );
return httpproxy;
}

/**
 * Overwrites the file with the text in the platform default encoding; failures are printed, not
 * thrown.
 */
private static void writeFile( String filename, String txt )
{
FileOutputStream fos = null;
try
{
fos = new FileOutputStream( filename );
fos.write( txt.getBytes() );
fos.close();
}
catch( Exception E )
{
System.out.println( "could not write file " + filename );
E.printStackTrace( System.out );
close( fos );
}
}

/**
 * Errors while closing are swallowed so cleanup in catch blocks cannot throw.
 */
private static void close( Closeable stream )
{
try
{
if( stream != null )
stream.close();
}
catch( Exception E )
{
}
}

/**
 * Passes in order: tags (A, AREA, LINK, IMG, SCRIPT, FRAME, IFRAME), window.open calls, BACKGROUND
 * values, FORM tags, location assignments, targets and top.location, then a base tag; each pass
 * reads the output of the previous one.
 */
public static void modifyFile( String dir, String infile, String linkaddr, String servletname, HttpServletResponse response )
{
String inputfilename = dir + CoRequest.DATA_PREFIX + infile;
String filename = dir + CoRequest.MODIFIED_PREFIX + infile;
// A missing file yields an empty string, so every pass copies nothing and an empty rewritten file
// is written.
String st = readTextFile( inputfilename );
String stu = st.toUpperCase();
String base = getBase( st );
StringBuffer sb = new StringBuffer( "" );
int i = 0, j, k, l, m;
char c;
String word;
boolean ischange;
// String.toUpperCase can change length (ß becomes SS), which would shift indexes between st and
// stu; makeUpper keeps one character per character.
if( st.length() != stu.length() )
stu = makeUpper( st );

if( base == null )
base = linkaddr;
if( ( j = base.indexOf( "#" ) ) > 0 )
base = base.substring( 0, j );
if( ( j = base.indexOf( "?" ) ) > 0 )
base = base.substring( 0, j );
String linkbasesite = base;
if( ( j = base.lastIndexOf( "/" ) ) > 0 && j != base.indexOf( "://" ) + 2 )
base = base.substring( 0, j );
if( !base.endsWith( "/" ) )
base += "/";

// The last three characters are never scanned as tags; they are copied after the loop.
while( i < st.length() - 3 )
{
c = st.charAt( i );
if( c == '<' )
{
// The tag name runs up to whitespace or '>', so "<a>" and "<a href" both give "<a".
word = getWord( st, i );
String word1 = word.toUpperCase();
sb.append( word );
i += word.length();

if( word1.equals( CoRequest.A_WORD ) || word1.equals( CoRequest.AREA_WORD ) || word1.equals( CoRequest.LINK_WORD ) )
{
// A, AREA, LINK
ischange = true;
// An anchor with JAVASCRIPT: within the next 20 characters keeps its HREF untouched.
if( word1.equals( A_WORD ) && stu.substring( i, Math.min( i + 20, stu.length() ) ).indexOf( "JAVASCRIPT:" ) > 0 )
ischange = false;
k = ischange ? stu.indexOf( CoRequest.HREF_LEXEM1, i ) : -1;
// For anchors HREF must come before the closing </A, for AREA and LINK before the first '>';
// otherwise the tag is copied unchanged by the outer loop.
if( k >= 0 && ( word1.equals( A_WORD ) ? k < stu.indexOf( A_END, i - 1 ) : k < stu.indexOf( ">", i ) ) &&
k + CoRequest.HREF_LEXEM1.length() <= st.length() )
{
// The text up to HREF is copied and " href" written in lower case, so an extra space precedes the
// attribute name.
sb.append( st.substring( i, k ) ).append( " " + CoRequest.HREF_LEXEM1.toLowerCase() );
i = k + CoRequest.HREF_LEXEM1.length();
// skipTo copies up to '=', skipSpaces copies whitespace after it; l ends on the first character of
// the value.
l = skipTo( st, sb, i, '=' );
sb.append( '=' );
l = skipSpaces( st, sb, l + 1 );
c = st.charAt( l );
i = l;
if( ( c == '\'' ) || ( c == '"' ) )
{
sb.append( c );
l++;
i++;
}
// getLexem stops at a quote, space, tab or '>', so a quoted value ends at its closing quote.
String site = getLexem( st, l );
// continue leaves i on the value, which the outer loop then copies unchanged.
if( site.toUpperCase().indexOf( "JAVASCRIPT:" ) >= 0 )
continue;
if( site.toUpperCase().indexOf( "VOID(" ) >= 0 )
continue;
if( site.toUpperCase().startsWith( "MAILTO:" ) )
continue;

// LINK targets are only made absolute, not routed through the servlet, and are left as they are
// when already absolute or when the page has a base tag.
if( word1.equals( CoRequest.LINK_WORD ) )
{
if( ( site.toUpperCase().startsWith( "HTTP" ) ) || ( site.startsWith( "//" ) ) ||
( isBase( st ) ) )
continue;
i += site.length();
sb.append( addSite( linkbasesite, base, site ) );
}
else
{
i += site.length();
if( site.startsWith( "//" ) )
site = "http:" + site;
if( !site.toUpperCase().startsWith( "HTTP" ) )
site = addSite( linkbasesite, base, site );
sb.append( response.encodeURL( servletname + "?" + CoRequest.ACTION + "=" + CoRequest.GETSITE + "&" + CoRequest.ID + "=" + infile + "&" + CoRequest.INFRAME + "=" + "1" + "&" + CoRequest.URLNAME + "=" + URLEncoder.encode( site ) ) );
}
}
}
else if( word1.equals( CoRequest.IMG_WORD ) || word1.equals( CoRequest.SCRIPT_WORD ) )
{
// IMAGE, SCRIPT
k = stu.indexOf( CoRequest.SRC_LEXEM1, i );
// SRC must follow whitespace, so attributes such as LOWSRC are not taken; for SCRIPT it must come
// before </SCRIPT, for IMG before the first '>'.
if( k >= 0 && ( word1.equals( CoRequest.SCRIPT_WORD ) ? k < stu.indexOf( CoRequest.SCRIPT_END, i - 1 ) : k < stu.indexOf( ">", i ) ) &&
k + CoRequest.SRC_LEXEM1.length() <= stu.length() && isDelimiter( st.charAt( k - 1 ) ) )
{
sb.append( st.substring( i, k ) ).append( " " + CoRequest.SRC_LEXEM1.toLowerCase() );
i = k + CoRequest.SRC_LEXEM1.length();
l = skipTo( st, sb, i, '=' );
sb.append( '=' );
l = skipSpaces( st, sb, l + 1 );
c = st.charAt( l );
i = l;
if( ( c == '\'' ) || ( c == '"' ) )
{
sb.append( c );
i++;
l++;
}
String site = getLexem( st, l );
// Relative image and script sources become absolute so the browser loads them straight from the
// site; absolute ones and pages with a base tag are copied unchanged.
if( !site.toUpperCase().startsWith( "HTTP" ) && !site.startsWith( "//" ) )
{
if( !isBase( st ) )
{
i += site.length();
sb.append( addSite( linkbasesite, base, site ) );
}
}
}
}
else if( word1.equals( CoRequest.FRAME_WORD ) || word1.equals( CoRequest.IFRAME_WORD ) )
{
// FRAME, IFRAME
k = stu.indexOf( CoRequest.SRC_LEXEM1, i );
// Frame sources go through the servlet like links, with slnt=1 added.
if( k >= 0 && k < stu.indexOf( ">", i ) && k + CoRequest.SRC_LEXEM1.length() <= stu.length() )
{
sb.append( st.substring( i, k ) ).append( " " + CoRequest.SRC_LEXEM1.toLowerCase() );
i = k + CoRequest.SRC_LEXEM1.length();
l = skipTo( st, sb, i, '=' );
sb.append( '=' );
l = skipSpaces( st, sb, l + 1 );
c = st.charAt( l );
i = l;
if( ( c == '\'' ) || ( c == '"' ) )
{
sb.append( c );
l++;
i++;
}
String site = getLexem( st, l );
i += site.length();
// An empty source skips the rewrite; i has not moved, so the outer loop copies the rest.
if( site.length() == 0 )
continue;
if( site.startsWith( "//" ) )
site = "http:" + site;
if( !site.toUpperCase().startsWith( "HTTP" ) )
site = addSite( linkbasesite, base, site );
sb.append( response.encodeURL( servletname + "?" + CoRequest.ACTION + "=" + CoRequest.GETSITE + "&" + CoRequest.ID + "=" + infile + "&" + CoRequest.INFRAME + "=" + "1" + "&" + CoRequest.SILENT + "=1&" + CoRequest.URLNAME + "=" + URLEncoder.encode( site ) ) );
}
}
}
else
{
sb.append( c );
i++;
}
}

if( i < st.length() )
sb.append( st.substring( i ) );

st = sb.toString();
stu = st.toUpperCase();
if( st.length() != stu.length() )
stu = makeUpper( st );
sb.setLength( 0 );
i = 0;

// Second pass: the first argument of window.open in any case is routed through the servlet,
// without nfrm.
while( ( k = stu.indexOf( CoRequest.WINDOW_LEXEM, i ) ) >= 0 &&
k + CoRequest.WINDOW_LEXEM.length() < stu.length() )
{
if( k > 0 )
sb.append( st.substring( i, k ) );
sb.append( "window.open(" );
i = k + CoRequest.WINDOW_LEXEM.length();
c = st.charAt( i );
if( ( c == '\'' ) || ( c == '"' ) )
{
sb.append( c );
i++;
String site = getLexem( st, i );
String sup = site.toUpperCase();
// A javascript: argument is left; i already points past the quote, so the next search copies it
// unchanged.
if( sup.startsWith( "JAVASCRIPT" ) )
continue;

i += site.length();
if( site.startsWith( "//" ) )
{
site = "http:" + site;
sup = "HTTP:" + sup;
}
if( !sup.startsWith( "HTTP" ) )
site = addSite( linkbasesite, base, site );
sb.append( response.encodeURL( servletname + "?" + CoRequest.ACTION + "=" + CoRequest.GETSITE + "&" + CoRequest.ID + "=" + infile + "&" + CoRequest.URLNAME + "=" + URLEncoder.encode( site ) ) );
}
}
sb.append( st.substring( i ) );

st = sb.toString();
stu = st.toUpperCase();
if( st.length() != stu.length() )
stu = makeUpper( st );
sb.setLength( 0 );
i = 0;

// Third pass: BACKGROUND anywhere in the text, attribute or script, is written back lower case.
while( ( k = stu.indexOf( CoRequest.BACKGROUND_LEXEM1, i ) ) >= 0 &&
k + CoRequest.BACKGROUND_LEXEM1.length() < stu.length() )
{
ischange = false;
// A property access such as style.background is not rewritten unless its value is quoted.
if( k <= 0 )
ischange = true;
else if( stu.charAt( k - 1 ) != '.' )
ischange = true;
// getLexem1 collects what follows up to ';' or '>' without whitespace, so " = 'x.gif' ;" gives
// "='x.gif'"; without a leading '=' this is no assignment.
String lex = getLexem1( st, k + CoRequest.BACKGROUND_LEXEM1.length() );
if( !lex.startsWith( "=" ) )
{
if( k > 0 )
sb.append( st.substring( i, k ) );
sb.append( CoRequest.BACKGROUND_LEXEM1.toLowerCase() );
i = k + CoRequest.BACKGROUND_LEXEM1.length();
continue;
}
else
{
lex = lex.substring( 1 );
if( !ischange && lex.startsWith( "\"" ) || lex.startsWith( "'" ) )
ischange = true;
if( !ischange )
{
if( k > 0 )
sb.append( st.substring( i, k ) );
sb.append( CoRequest.BACKGROUND_LEXEM1.toLowerCase() );
i = k + CoRequest.BACKGROUND_LEXEM1.length();
continue;
}
}

if( k > 0 )
sb.append( st.substring( i, k ) );
sb.append( CoRequest.BACKGROUND_LEXEM1.toLowerCase() );
l = k + CoRequest.BACKGROUND_LEXEM1.length();
k = l;
l = skipTo( st, sb, k, '=' );
sb.append( '=' );
l = skipSpaces( st, sb, l + 1 );
c = st.charAt( l );
i = l;
if( ( c == '\'' ) || ( c == '"' ) )
{
sb.append( c );
i++;
}
String site = getLexem( st, i );
// Absolute and protocol-relative values are left; i stays on the value so it is copied by the next
// step.
if( site.toUpperCase().startsWith( "HTTP" ) )
continue;
if( site.startsWith( "//" ) )
continue;
i += site.length();
sb.append( addSite( linkbasesite, base, site ) );
}
sb.append( st.substring( i ) );

st = sb.toString();
stu = st.toUpperCase();
if( st.length() != stu.length() )
stu = makeUpper( st );
sb.setLength( 0 );
l = 0;

// Fourth pass: each FORM tag is rebuilt attribute by attribute up to its '>'.
while( ( i = stu.indexOf( CoRequest.FORM_LEXEM, l ) ) >= 0 &&
i + CoRequest.FORM_LEXEM.length() < stu.length() )
{
if( i > 0 )
sb.append( st.substring( l, i ) );
sb.append( "<form " );
l = i + CoRequest.FORM_LEXEM.length();
String site = "";
String method = "GET";
String lex;
// i is reused to hold a character read further down.
i = 32;
while( l < stu.length() && ( c = stu.charAt( l ) ) != '>' )
{
// Attribute names are recognised only after whitespace, so names ending in ACTION or METHOD do not
// match.
if( isDelimiter( st.charAt( l - 1 ) ) && startsWith( stu, l, "ACTION" ) )
{
// the action is dropped here and written again after the other attributes
l = st.indexOf( '=', l ) + 1;
c = st.charAt( l );
if( ( c == '\'' ) || ( c == '"' ) )
l++;
lex = getLexem( st, l );
l += lex.length();
i = st.charAt( l );
if( ( i == '\'' ) || ( i == '"' ) )
l++;
site = lex;
}
else if( isDelimiter( st.charAt( l - 1 ) ) && startsWith( stu, l, "METHOD" ) )
{
m = st.indexOf( '=', l );
sb.append( st.substring( l, m ) ).append( '=' );
l = m + 1;
c = st.charAt( l );
if( ( c == '\'' ) || ( c == '"' ) )
{
sb.append( c );
l++;
}
lex = getLexem( st, l );
l += lex.length();
sb.append( lex );
method = lex.toUpperCase();
}
else if( isDelimiter( st.charAt( l - 1 ) ) && ( startsWith( stu, l, "NAME" ) || startsWith( stu, l, "TARGET" ) || startsWith( stu, l, "AUTOCOMPLETE" ) ||
startsWith( stu, l, "ID" ) || startsWith( stu, l, "STYLE" ) ) )
{
m = st.indexOf( '=', l );
sb.append( st.substring( l, m ) ).append( '=' );
l = m + 1;
lex = getLexem2( st, l );
l += lex.length();
sb.append( lex );
}
else if( ( ( c == '\'' ) || ( c == '"' ) ) && ( st.charAt( l - 1 ) == '=' ) )
{
// a quoted value is copied whole, so no attribute name is looked for inside it
lex = getLexem2( st, l );
l += lex.length();
sb.append( lex );
}
else
{
sb.append( st.charAt( l ) );
l++;
}
}

// Without an ACTION no action attribute is written; a GET form still gets a hidden field, with an
// empty URL.
if( site.length() > 0 )
{
if( site.startsWith( "//" ) )
site = "http:" + site;
if( !site.toUpperCase().startsWith( "HTTP" ) )
site = addSite( linkbasesite, base, site );

sb.append( " action=\"" );
// Browsers replace the query string of a GET action with the form fields, so GET forms point at
// the bare servlet and carry the target in the hidden field, while other methods keep it in the
// action URL; a missing METHOD counts as GET.
if( method.equals( "GET" ) )
sb.append( response.encodeURL( servletname ) );
else
sb.append( response.encodeURL( servletname + "?" + CoRequest.ACTION + "=" + CoRequest.GETSITE + "&" + CoRequest.ID + "=" + infile + "&" + CoRequest.URLNAME + "=" + URLEncoder.encode( site ) ) );
sb.append( "\"" );
}
sb.append( ">" );
l++;

// hidden parameter
if( method.equals( "GET" ) )
{
sb.append( "\n<input type=\"hidden\" name=\"" + CoRequest.HIDDEN + "\" value=\"" );
// The hidden value holds the same three parameters as a query string, with the target URL not
// encoded.
sb.append( CoRequest.ACTION + "=" + CoRequest.GETSITE + "&" + CoRequest.ID + "=" + infile + "&" + CoRequest.URLNAME + "=" + site );
sb.append( "\">" );
}
}
sb.append( st.substring( l ) );

// Fifth pass: the exact lower-case "location=" becomes "location.href=", so one search handles
// both forms; top.location= becomes top.location.href= here.
st = replace( sb.toString(), "location=", "location.href=" );
stu = st.toUpperCase();
if( st.length() != stu.length() )
stu = makeUpper( st );
sb.setLength( 0 );
i = 0;

while( ( k = stu.indexOf( CoRequest.LOCATION_LEXEM, i ) ) >= 0 &&
k + CoRequest.LOCATION_LEXEM.length() < stu.length() )
{
if( k > 0 )
sb.append( st.substring( i, k ) );
sb.append( CoRequest.LOCATION_LEXEM.toLowerCase() );
l = k + CoRequest.LOCATION_LEXEM.length();
i = l;
c = st.charAt( l );
// Only quoted literals are rewritten; any other expression is copied by the next step.
if( ( c == '\'' ) || ( c == '"' ) )
{
sb.append( c );
l++;
}
else
continue;
String site = getLexem( st, l );
i = l + site.length();
if( site.startsWith( "//" ) )
site = "http:" + site;
if( !site.toUpperCase().startsWith( "HTTP" ) )
site = addSite( linkbasesite, base, site );
sb.append( response.encodeURL( servletname + "?" + CoRequest.ACTION + "=" + CoRequest.GETSITE + "&" + CoRequest.ID + "=" + infile + "&" + CoRequest.URLNAME + "=" + URLEncoder.encode( site ) ) );
}
sb.append( st.substring( i ) );

// Top and blank targets are redirected before top.location is renamed to the frame name.
st = replaceTarget( sb.toString() );
st = replace( st, "top.location", MAINMASTER + ".location" );

if( ( l = st.indexOf( "<head>" ) ) > 0 && !isBase( st ) )
{
int k1;
String site = base;
if( ( k1 = site.indexOf( "://" ) ) > 0 )
if( ( k1 = site.indexOf( "/", k1 + 3 ) ) > 0 )
site = site.substring( 0, k1 );
st = st.substring( 0, l ) + "<head><base href='" + site + "' " +
"target='_self'/>" + st.substring( l + 6 );
}

writeFile( filename, st );
}

/**
 * Case-sensitive: only a lower-case "<base href" counts.
 */
private static boolean isBase( String st )
{
int i = st.indexOf( "<base href" );
return i >= 0;
}

/**
* Copies a file to the given stream.
*
* @param fname the name of the file to copy
*
* @param os the OutputStream that the data
* will be written to
*
* @return true on success, false if reading or writing failed
**/
public static boolean rewriteFile( String fname, OutputStream os )
{
byte[] buff = new byte[ BUFFER_SIZE ];
boolean res = true;
int i;
BufferedInputStream input = null;

try
{
input = new BufferedInputStream( new FileInputStream( fname ) );
// Copies in 4096-byte chunks; os is left open and stays owned by the caller.
while( ( i = input.read( buff ) ) != -1 )
os.write( buff, 0, i );
input.close();
}
catch( Exception e )
{
res = false;
close( input );
}

return res;
}

/**
 * Line endings become the platform separator and bytes are read in the default charset; on failure
 * the text read so far is returned.
 */
private static String readTextFile( String fname )
{
StringBuffer sb = new StringBuffer( "" );
String st, delim = System.getProperty( "line.separator" );
BufferedReader input = null;

try
{
input = new BufferedReader( new InputStreamReader( new FileInputStream( fname ) ) );
while( ( ( st = input.readLine() ) != null ) )
{
sb.append( st );
sb.append( delim );
}
input.close();
}
catch( Exception e )
{
close( input );
}
return sb.toString();
}

/**
 * Reads a value from i up to a quote, space, tab or '>' (all excluded); newlines are kept, and i
 * at or past the end gives "".
 */
private static String getLexem( String st, int i )
{
int n = st.length();
StringBuffer sb = new StringBuffer( "" );
char c;

while( i < n )
{
c = st.charAt( i );
if( ( c == '\'' ) || ( c == '"' ) || ( c == ' ' ) || ( c == '\t' ) || ( c == '>' ) )
break;
sb.append( c );
i++;
}
return sb.toString();
}

/**
 * Used for BACKGROUND only: stops at ';' or '>' and drops spaces, tabs and newlines.
 */
private static String getLexem1( String st, int i )
{
int n = st.length();
StringBuffer sb = new StringBuffer( "" );
char c;

while( i < n )
{
c = st.charAt( i );
if( ( c == ';' ) || ( c == '>' ) )
break;
if( !( ( c == ' ' ) || ( c == '\t' ) || ( c == '\n' ) ) )
sb.append( c );
i++;
}
return sb.toString();
}

/**
 * A quoted value is returned with both quotes, "'a b'>" giving "'a b'"; an unquoted one runs to a
 * space (excluded) or '>', "foo bar" giving "foo".
 */
private static String getLexem2( String st, int i )
{
int n = st.length();
StringBuffer sb = new StringBuffer( "" );
char c = st.charAt( i );

sb.append( c );
char c1 = ( ( c == '"' ) || ( c == '\'' ) ) ? c : ' ';
i++;
while( i < n )
{
c = st.charAt( i );
if( c == c1 )
{
if( c1 != ' ' )
sb.append( c );
break;
}
else if( c == '>' )
break;
sb.append( c );
i++;
}
return sb.toString();
}

/**
 * Returns the tag name from '<' up to whitespace or '>'.
 */
private static String getWord( String st, int i )
{
int n = st.length();
StringBuffer sb = new StringBuffer( "" );
char c;

while( i < n )
{
c = st.charAt( i );
if( ( c == ' ' ) || ( c == '\t' ) || ( c == '>' ) || ( c == '\n' ) || ( c == '\r' ) )
break;
sb.append( c );
i++;
}
return sb.toString();
}

/**
 * Copies the whitespace it passes into sb and returns the index of the first other character, or
 * the length.
 */
private static int skipSpaces( String st, StringBuffer sb, int i )
{
int n = st.length(), k = i;
char c;

while( k < n )
{
c = st.charAt( k );
if( !( ( c == ' ' ) || ( c == '\t' ) || ( c == '\r' ) || ( c == '\n' ) ) )
break;
sb.append( c );
k++;
}
return k;
}

/**
 * Copies every character before c into sb and returns the index of c, or the length when c is
 * absent.
 */
private static int skipTo( String st, StringBuffer sb, int i, char c )
{
int n = st.length(), k = i;
char c1;

while( k < n )
{
c1 = st.charAt( k );
if( c1 == c )
break;
sb.append( c1 );
k++;
}
return k;
}

/**
 * Literal, case-sensitive replacement of every occurrence, scanning on after each inserted text.
 */
private static String replace( String st, String from, String to )
{
StringBuffer sb = new StringBuffer( "" );
int i = 0, l;

while( ( l = st.indexOf( from, i ) ) >= 0 )
{
if( l != i )
sb.append( st.substring( i, l ) );
sb.append( to );
i = l + from.length();
}
sb.append( st.substring( i ) );
return sb.toString();
}

/**
 * Any case of TARGET= is written lower case; values _top, top, _blank and blank, matched in upper
 * case, become the frame name, and other values are copied by the next iteration.
 */
private static String replaceTarget( String st )
{
StringBuffer sb = new StringBuffer();
String stu = st.toUpperCase();
String word;
int i = 0, l;
char c;

while( ( l = stu.indexOf( CoRequest.TARGET_LEXEM, i ) ) >= 0 )
{
if( l != i )
sb.append( st.substring( i, l ) );
sb.append( CoRequest.TARGET_LEXEM.toLowerCase() );
i = l + CoRequest.TARGET_LEXEM.length();
// A TARGET= in the last two characters ends the scan; the rest is appended after the loop.
if( i >= stu.length() - 1 )
break;
c = stu.charAt( i );
if( c == '"' )
{
sb.append( "\"" );
i++;
}
else if( c == '\'' )
{
sb.append( "'" );
i++;
}
word = getLexem( stu, i );
if( word.equals( "_TOP" ) || word.equals( "TOP" ) || word.equals( "_BLANK" ) || word.equals( "BLANK" ) )
{
sb.append( MAINMASTER );
i += word.length();
}
}
sb.append( st.substring( i ) );
return sb.toString();
}

private static boolean isGraphFile( String filename )
{
String fname = filename.toUpperCase();
if( fname.endsWith( "GIF" ) )
return true;
if( fname.endsWith( "JPG" ) )
return true;
if( fname.endsWith( "JPEG" ) )
return true;
if( fname.endsWith( "PNG" ) )
return true;
if( fname.endsWith( "BMP" ) )
return true;
return false;
}

private static String addSite( String linksite, String linkbase, String site )
{
if( site.toUpperCase().indexOf( "JAVASCRIPT:" ) >= 0 )
return site;
if( site.toUpperCase().indexOf( "VOID(" ) >= 0 )
return site;
if( site.startsWith( "#" ) )
return linksite + site;
if( !site.startsWith( "/" ) )
return linkbase + site;
int i = linkbase.indexOf( "://" );
// Without a scheme or without a path slash, the leading slash is dropped and the site appended to
// linkbase.
if( i <= 0 )
return linkbase + site.substring( 1 );
i = linkbase.indexOf( "/", i + 3 );
if( i <= 0 )
return linkbase + site.substring( 1 );
return linkbase.substring( 0, i ) + site;
}

/**
 * Finds only the exact lower-case "<base href="; an opening quote is skipped and getLexem ends the
 * value at the closing one.
 */
private static String getBase( String st )
{
String base = "<base href=";
String result = null;
int i = st.indexOf( base );
if( i < 0 )
return result;
st = st.substring( i + base.length() );
char c = st.charAt( 0 );
if( c == '\'' || c == '"' )
st = st.substring( 1 );
result = getLexem( st, 0 );
return result;
}

private static boolean isDelimiter( char c )
{
return ( c == ' ' || c == '\t' || c == '\n' || c == '\r' );
}

/**
 * Keeps only the first character of a multi-character upper case, ß giving S, so indexes match the
 * input.
 */
private static String makeUpper( String s )
{
int i;
String c;
StringBuffer sb = new StringBuffer( "" );
for( i = 0; i < s.length(); i++ )
{
c = s.substring( i, i + 1 ).toUpperCase();
if( c.length() > 1 )
sb.append( c.substring( 0, 1 ) );
else
sb.append( c );
}
return sb.toString();
}

/**
 * Compares from index i, which must not exceed the length of s.
 */
private static boolean startsWith( String s, int i, String s1 )
{
return s.substring( i ).startsWith( s1 );
}
}
