/*
 * Fetches a remote page by GET or POST, optionally through an HTTP proxy, and stores the body, its
 * content type and its Set-Cookie values as sibling files named dataFolder plus a prefix plus
 * urlName. modifyFile then reads a stored page, rewrites its links, frames, forms and script
 * navigations so they lead back to the calling servlet, and saves the result under the "_" prefix.
 * rewriteFile streams any stored file to an output stream. GetSite or PostSite must run before
 * modifyFile for the same name, and dataFolder needs its own trailing separator, because names are
 * built by plain concatenation. modifyFile works in successive passes, and each pass rebuilds the
 * text in a StringBuffer and searches a fresh upper-cased copy so matching ignores case.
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
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

/**
 * All members are static, so calls share no state beyond the files under dataFolder.
 */
public class CoRequest {
   /**
    * Window name that replaces _top/_blank targets and top.location, so those navigations stay
    * inside the co-browsing frame set.
    */
   private static final String MAINMASTER	= "mnmstr";
   
   /**
    * Prefixes put in front of urlName: the fetched body, the rewritten body ("_"), the content
    * type ("__") and the joined cookies ("___").
    */
   public static final String DATA_PREFIX		= "";
   public static final String MODIFIED_PREFIX= "_";
   public static final String CONTENT_PREFIX	= "__";
   public static final String COOKIES_PREFIX	= "___";
   
   /**
    * Name of the hidden input that carries the routing parameters for GET forms, whose own query
    * string would replace the action's.
    */
   public static final String HIDDEN         = "hddnprmt";
	
	private static final String HREF_LEXEM	   	= " HREF=";
	/**
	 * Patterns compared against the upper-cased copy of the page, so they are written in upper
	 * case.
	 */
	private static final String HREF_LEXEM1   	= "HREF";
	private static final String SRC_LEXEM    		= "SRC=";
	private static final String SRC_LEXEM1    	= "SRC";
	private static final String BACKGROUND_LEXEM = "BACKGROUND=";
	private static final String BACKGROUND_LEXEM1= "BACKGROUND";
	private static final String ACTION_LEXEM	   = "ACTION=";
	private static final String LOCATION_LEXEM	= "LOCATION.HREF=";
	private static final String FRAME_LEXEM      = "<FRAME ";
	private static final String TOP_LEXEM        = "TOP.LOCATION=";
   private static final String WINDOW_LEXEM     = "WINDOW.OPEN(";
   
   private static final String FORM_LEXEM       = "<FORM ";
   private static final String TARGET_LEXEM     = "TARGET=";
	/**
	 * Tag openings compared with the upper-cased result of getWord, which includes the '<'.
	 */
	private static final String A_WORD				= "<A";
	private static final String AREA_WORD			= "<AREA";
	private static final String LINK_WORD			= "<LINK";
	private static final String IMG_WORD			= "<IMG";
   private static final String FORM_WORD        = "<FORM";
	private static final String FRAME_WORD			= "<FRAME";
	private static final String IFRAME_WORD		= "<IFRAME";
   private static final String SCRIPT_WORD      = "<SCRIPT";
	
	/**
	 * Query parameter names and the action value used in every rewritten servlet URL, e.g.
	 * ?a=gtst&id=7&nfrm=1&rlnm=<encoded target>.
	 */
	private static final String GETSITE	 		= "gtst";
	private static final String ACTION  		= "a";
	private static final String ID		  		= "id";
	private static final String URLNAME 		= "rlnm";
	private static final String INFRAME 		= "nfrm";
	private static final int	BUFFER_SIZE		= 4096;
	
   /**
    * Downloads site into dataFolder+urlName and then writes the content type and any cookies
    * beside it. It returns true only when the content type (defaulting to text/html) contains
    * "TEXT", and false whenever setting up the connection fails.
    */
   public static boolean GetSite(String site, String proxyHost, String proxyPort, 
      String cookies/* Cookies */, String agent/* UserAgent */, String dataFolder, String urlName) { 
		URLConnection 	con		= null;
		BufferedInputStream  	 	 	in 		= null;
		OutputStream 	 	 	out		= null;
		URL	    			 	url  	= null;
		boolean				isTextData
												= false;

		try {
         // if proxy server is defined then initiate proxy
         Proxy proxy = setProxy(proxyHost, proxyPort);
      
			url = new URL(site);
			con = (proxy == null) ? url.openConnection() : url.openConnection(proxy);
			con.setDoInput(true);
			con.setUseCaches(false);
			if (cookies != null)
				con.setRequestProperty("Cookie", cookies);
			if (agent != null)
				con.setRequestProperty("User-Agent", agent);
		}
		catch (Exception e) {
			// The URL or the proxy port could not be parsed (for example, a non-numeric port), so
			// no file is written.
			return isTextData;
		}			
		
		try {
			in   = new BufferedInputStream(con.getInputStream());
			out  = new BufferedOutputStream(new FileOutputStream(dataFolder + DATA_PREFIX + urlName));

			int	b;
			while ((b = in.read()) >= 0) {
				out.write(b); 
			}
			in.close();
			out.flush();
			out.close();
			
			String				cookieList	= "";
			String				key			= "";
			int 				i		 		= 1;
			
			String				contentType
							= "";							
			
			// Header keys are read from index 1 because for HTTP connections index 0 is the status
			// line, which has no key. The loop stops at the first missing key.
			while ((key = con.getHeaderFieldKey(i)) != null) {
				key  = key.toUpperCase();
				
				if (key.startsWith("CONTENT-TYPE"))
					contentType
						= con.getHeaderField(i);
				else if (key.startsWith("SET-COOK")) {

					if (cookieList.length() > 0)
						cookieList 
							+= ";";
					
					// A semicolon inside one cookie becomes a comma so that ';' separates cookies
					// only. For example, "a=1; Path=/" and "b=2" become "a=1, Path=/;b=2".
					cookieList
						+= con.getHeaderField(i).replace(';', ',');
				}
				
				i++;
			}
			
			// With no Content-Type header, the page is treated as HTML text.
			if (contentType.length() == 0)
				contentType
					= "text/html";
			
			key	= contentType.toUpperCase();

			// For example, "text/html; charset=UTF-8" gives true and "image/png" gives false.
			if (key.indexOf("TEXT") >= 0)
				isTextData
					= true;

			// write content-type in file
			writeFile(dataFolder + CONTENT_PREFIX + urlName, contentType);
			
			if (cookieList.length() > 0) 		
				writeFile(dataFolder + COOKIES_PREFIX + urlName, cookieList);
		}
		catch (Exception e) {
			// Both streams are closed here. isTextData is still false if the failure came before
			// the content-type check.
			System.out.println("could not get site " + site);
			e.printStackTrace(System.out);
			close(in);
			close(out);
		}

		return isTextData;
   }                                  
   
	/**
	 * Same flow as GetSite, but it first sends postData as an application/x-www-form-urlencoded
	 * body. postData must be non-null because its length is read.
	 */
	public static boolean PostSite(String site, String proxyHost, String proxyPort,
      String postData, String cookies/* Cookies */, String agent/* UserAgent */, 
      String dataFolder, String urlName) { 
		URLConnection 	con		= null;
		BufferedInputStream  	 	 	in 		= null;
		OutputStream 	 	 	out		= null;
		URL	    			 	url  	= null;
		boolean				isTextData
												= false;
         
		try {
         // if proxy server is defined then initiate proxy
         Proxy proxy = setProxy(proxyHost, proxyPort);
         
			url = new URL(site);
			con = (proxy == null) ? url.openConnection() : url.openConnection(proxy);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			if (cookies != null)
				con.setRequestProperty("Cookie", cookies);
			if (agent != null)
				con.setRequestProperty("User-Agent", agent);
			con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			// An empty postData sends no body at all.
			if (postData.length() > 0){
				PrintWriter pw = new PrintWriter(con.getOutputStream());
				pw.print(postData);
				// Closing the writer finishes the request body. This must happen before
				// getInputStream below reads the response.
				pw.close();
			}
		}
		catch (Exception e) {
			return isTextData;
		}
		
		try {
			in   = new BufferedInputStream(con.getInputStream());
			out  = new BufferedOutputStream(new FileOutputStream(dataFolder + DATA_PREFIX + urlName));

			int	b;
			while ((b = in.read()) >= 0)
				out.write(b); 
			in.close();
			out.flush();
			out.close();
			
			String				cookieList	= "";
			String				key			= "";
			int 				i		 		= 1;
			
			String				contentType
							= "";							
			
			while ((key = con.getHeaderFieldKey(i)) != null) {
				key  = key.toUpperCase();
				
				if (key.startsWith("CONTENT-TYPE"))
					contentType
						= con.getHeaderField(i);
				else if (key.startsWith("SET-COOK")) {
					
					if (cookieList.length() > 0)
						cookieList 
							+= ";";
					
					cookieList
						+= con.getHeaderField(i).replace(';', ',');
				}
				
				i++;
			}
			
			if (contentType.length() == 0)
				contentType
					= "text/html";
			
			key	= contentType.toUpperCase();
			
			if (key.indexOf("TEXT") >= 0)
				isTextData
					= true;

			// write content-type in file
			writeFile(dataFolder + CONTENT_PREFIX + urlName, contentType);
			
			if (cookieList.length() > 0) 		
				writeFile(dataFolder + COOKIES_PREFIX + urlName, cookieList);
		}
		catch (Exception e) {
			System.out.println("could not post to site " + site);
			e.printStackTrace(System.out);
			close(in);
			close(out);
		}

		return isTextData;
	}                                  
	
   // Check if proxy server is defined and then initiate
   private static Proxy setProxy(String proxyHost,String proxyPort) {
      if (proxyHost == null || proxyPort == null) {
         return null;
      }
      // the proxy for this connection alone: system properties would hold it for every web app in the process
      return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
   }
	
	/**
	 * Overwrites path with text encoded in the platform default charset. Errors are printed and
	 * not passed on to the caller.
	 */
	private static void writeFile(String path, String text) { 
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			
			out.write(text.getBytes());
			out.close();
		}
		catch(Exception e) {
			System.out.println("could not write file " + path);
			e.printStackTrace(System.out);
			close(out);
		}
	}

	/**
	 * Ignores a null stream and any exception from close.
	 */
	private static void close(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		}
		catch (Exception e) {}
	}
   
   /**
    * Rewrites the stored page dataFolder+urlIntId and writes the result to the "_"-prefixed file.
    * siteBase is derived from site and used to make relative URLs absolute. Navigation targets are
    * sent through requestURI with response.encodeURL, while images, scripts, stylesheets and
    * backgrounds are only made absolute. q stays 1 and is sent as the nfrm value.
    */
   public static void modifyFile(String dataFolder, String urlIntId, String site,
      String requestURI, HttpServletResponse response) {

		int		index, j, q = 1, length;

      // dataFolder = folder where the files are located
      // fnUrlIntId = path of the downloaded file
      // fnModifiedFile = path of the modified file
		String	fnUrlIntId	    = dataFolder + urlIntId,
            fnModifiedFile   = dataFolder + MODIFIED_PREFIX + urlIntId,
				siteBase,       // site address up to its last '/'
            tmp;            
      
		// If the file cannot be read, content is empty and every pass copies nothing, so an empty
		// rewritten file is written.
		String	content 	    = readTextFile(fnUrlIntId), /*content string read from file fnUrlIntId*/
              	currentContent= content.toUpperCase(),    /*To uppercase */
				    word;

		siteBase
				 	 = site;
		
		// cut down siteBase (the string from beginning to last '/')
		if ((index = siteBase.indexOf("?")) > 0)
			siteBase
					 = siteBase.substring(0, index);   
		
		if (((index = siteBase.lastIndexOf("/")) > 0)
		&&   (index != siteBase.indexOf("://") + 2))
			siteBase
					 = siteBase.substring(0, index);   
		
		if (!siteBase.endsWith("/"))
			siteBase
					+= "/";  
   		
		StringBuffer
				 buffer   
					 = new StringBuffer("");

		// until end of content reached
		// do for all <A, <AREA, <LINK, <IMG, <SCRIPT, <FRAME and <IFRAME tags
		for (index = 0; index < content.length() - 3; ) {
			char	ch = content.charAt(index);
			
			if (ch != '<') {
				buffer.append(ch);
				index++;
				continue;
			}

			// getWord reads up to whitespace or '>', so "<a href=x>" yields "<a". The word keeps
			// its original case in the output, and closing tags such as "</a" match none of the
			// tag words.
			word  = getWord(content, index);
         tmp = word.toUpperCase();	// tmp = lexem in uppercase
        	buffer.append(word);
			index += word.length();
           	
  			if    (tmp.equals(A_WORD)
			||  tmp.equals(AREA_WORD)
			||  tmp.equals(LINK_WORD)) {
			
				// HREF must appear after the tag name and before the next '>'. Otherwise,
				// continuing leaves the rest of the tag for the character-copy branch.
				if ((j = currentContent.indexOf(HREF_LEXEM1, index)) < 0
				|| (j + HREF_LEXEM1.length() > currentContent.length())
				|| j > currentContent.indexOf('>', index)) // no link in this tag
					continue;
					
				buffer.append(content.substring(index, j));

				buffer.append(" href");

				// skipTo copies anything between the attribute name and '=' and returns the index
				// of the '='.
				j = skipTo(content, buffer, j + HREF_LEXEM1.length(), '=');

				buffer.append('=');
				j++;

				j = skipSpaces(content, buffer, j);
				ch = content.charAt(j);

				// Only the opening quote is copied here. getLexem stops before the closing quote,
				// which later passes through unchanged.
				if (ch == '\'' || ch == '"') {
					buffer.append(ch);
					j++;
				}

            word = getLexem(content, j);
				// Setting index to j before any continue lets the outer loop copy the URL
				// unchanged.
				index = j;
            

				// Stylesheet links are made absolute against siteBase but are not routed, so the
				// browser fetches them directly.
				if (tmp.equals(LINK_WORD)) { // if LINK_WORD <LINK> tag do not redirect through servlet
					if (word.toUpperCase().startsWith("HTTP") // if http in the URL do nothing									
					|| word.startsWith("//"))
						continue;
					
					index += word.length();
					buffer.append(addSite(siteBase, word));
				}
				else { // if A_WORD or AREA_WORD
					// script and mail links are left as they are
					if (word.toUpperCase().startsWith("JAVASCRIPT:") || word.toUpperCase().startsWith("MAILTO:"))
						continue;

					index += word.length();

               // if <a tag starts with "//" that means "http:" then make it as "http:" so when adding to siteBase string it does not violate
					if (word.startsWith("//"))
						word = "http:" + word;
              
					if (!word.toUpperCase().startsWith("HTTP")) // if "http" not in the URL, add the site
						word = addSite(siteBase, word);

               String text = requestURI + "?" + ACTION + "=" + GETSITE + "&" + ID + "=" + urlIntId + "&" + INFRAME + 
                  "=" + q + "&" + URLNAME + "=" + URLEncoder.encode(word);
              
   			   buffer.append(response.encodeURL(text));

            }
			}
			else if (tmp.equals(IMG_WORD)
			     ||   tmp.equals(SCRIPT_WORD)) {
				// Images and scripts get the same handling as LINK: absolute URLs stay as they
				// are, and relative ones get siteBase prepended.
				if ((j  = currentContent.indexOf(SRC_LEXEM1, index)) < 0
				||   j + SRC_LEXEM1.length() > currentContent.length()
				||   j > currentContent.indexOf('>', index)) // no source in this tag
					continue;

				buffer.append(content.substring(index, j));

				buffer.append(" src");

				j = skipTo(content, buffer, j + SRC_LEXEM1.length(), '=');

				buffer.append('=');
				j++;

				j = skipSpaces(content, buffer, j);
				ch = content.charAt(j);
				
				if (ch == '\'' || ch == '"') {
					buffer.append(ch);
					j++;
				}

				word = getLexem(content, j);
				index = j;
				
				if (word.toUpperCase().startsWith("HTTP") // if http in the URL do nothing									
				|| word.startsWith("//"))
					continue;
					
				index = j + word.length();
				buffer.append(addSite(siteBase, word));
			}
			else if (tmp.equals(FRAME_WORD) 
			||  tmp.equals(IFRAME_WORD)) {
				if ((j = currentContent.indexOf(SRC_LEXEM1, index)) < 0
				|| (j + SRC_LEXEM1.length() > currentContent.length())
				|| j > currentContent.indexOf('>', index)) // no source in this tag
					continue;
					
				buffer.append(content.substring(index, j));

				buffer.append(" src");

				j = skipTo(content, buffer, j + SRC_LEXEM1.length(), '=');

				buffer.append('=');
				j++;

				j = skipSpaces(content, buffer, j);
				ch = content.charAt(j);

				if (ch == '\'' || ch == '"') {
					buffer.append(ch);
					j++;
				}

				// Unlike images, frame sources are always routed through the servlet, absolute
				// ones included, so framed pages are rewritten as well.
				word  = getLexem(content, j);
				index = j + word.length();

				if (word.startsWith("//"))
					word = "http:" + word;

				if (!word.toUpperCase().startsWith("HTTP"))
					word = addSite(siteBase, word);

			   buffer.append(response.encodeURL(requestURI + "?" + ACTION + "=" + GETSITE + "&" + ID + "="	+ urlIntId + "&" + INFRAME + 
               "=" + q + "&" + URLNAME + "=" + URLEncoder.encode(word)));

			}
		}
		   	
		if (index < content.length())
         buffer.append(content.substring(index));    
   	   	
		content 		= buffer.toString();    
		currentContent	= content.toUpperCase(); 
        	
		// route window.open('...') URLs through the servlet
		length	= WINDOW_LEXEM.length();
		buffer.setLength(0);

		// Only a window.open argument that starts directly with a quote is rewritten. A variable
		// argument is left in place, and "window.open(" is written in lower case either way.
		// Routed URLs here carry no nfrm parameter.
		for (index = 0; (j = currentContent.indexOf(WINDOW_LEXEM, index)) >= 0 && j + length < currentContent.length(); ) {
			if (j > 0)
				buffer.append(content.substring(index, j));

			buffer.append("window.open(");

			index = j + length;
			char	ch = content.charAt(index);

			if (ch != '\'' && ch != '"')
				continue;

			buffer.append(ch);
			index++;

			word = getLexem(content, index);
			tmp = word.toUpperCase();
			
			// javascript: URLs are left; index still points at the word, so the next copy keeps
			// it.
			if (tmp.startsWith("JAVASCRIPT"))
				continue;

			index += word.length();

			if (word.startsWith("//")) {
				word = "http:" + word;
				// tmp must stay in step with word so the HTTP check below sees the added scheme.
				tmp = "HTTP:" + tmp;
			}
			
			if (!tmp.startsWith("HTTP"))
				word = addSite(siteBase, word);

			buffer.append(response.encodeURL(requestURI + "?" + ACTION + "=" + GETSITE + "&" + ID + "="	+ urlIntId + "&" 
            + URLNAME + "=" + URLEncoder.encode(word)));

		}

		if (index < content.length())
			buffer.append(content.substring(index));

		content 		= buffer.toString();    
		currentContent	= content.toUpperCase(); 
		

		// make relative background="..." URLs absolute
		buffer.setLength(0);
		length = BACKGROUND_LEXEM1.length();
		for (index = 0; (j = currentContent.indexOf(BACKGROUND_LEXEM1, index)) >= 0 && (j + length < currentContent.length()); ) {
					
			boolean	isChange = false;

			// getLexem1 removes blanks up to ';' or '>'. For example, ` = "a.gif">` becomes
			// `="a.gif"`, while CSS "background: url(x)" starts with ':' and is copied without
			// change.
			word = getLexem1(content, j + length);

			// not an assignment: copy the word and go on
			if (!word.startsWith("=")) {
				if (j > 0)
					buffer.append(content.substring(index, j));

				buffer.append("background");
				index = j + length;
				continue;
			}

			// a script property (e.g. style.background) is only rewritten when assigned a quoted string
			if (j > 0 && (currentContent.charAt(j - 1) == '.')) {
				tmp = word.substring(1);
				
				if (!tmp.startsWith("\"") && !tmp.startsWith("'")) {
					
					if (j > 0)
						buffer.append(content.substring(index, j));
						
						buffer.append("background");
						index = j + length;
						continue;
				}
				else 
					isChange = true;
			}
			else 
				isChange = true;
			
			if (isChange) {
				if (j > 0)
					buffer.append(content.substring(index, j));

				buffer.append("background");

				// Same attribute walk as in the tag pass: copy up to '=', copy blanks and the
				// opening quote, then read the URL.
				j = skipTo(content, buffer, j + length, '=');

				buffer.append('=');
				j++;
				j = skipSpaces(content, buffer, j);
				char ch = content.charAt(j);

				if (ch == '\'' || ch == '"') {
					buffer.append(ch);
					j++;
				}
			
				word = getLexem(content, j);
				index = j;
            
				if (word.toUpperCase().startsWith("HTTP") // if "http" in the URL, do nothing
				|| word.startsWith("//"))
					continue;

				index = j + word.length();
				buffer.append(addSite(siteBase, word));
			}
		}

		if (index < content.length()) 
			buffer.append(content.substring(index));

		content         = buffer.toString();
		currentContent  = content.toUpperCase(); 
		

		// route form actions through the servlet; GET forms get the target in a hidden parameter
		buffer.setLength(0);
		length = FORM_LEXEM.length();
		// The attributes of each form tag are scanned up to '>'. The action value is taken out and
		// written again at the end, method is copied and remembered (defaulting to GET), and other
		// attributes and quoted values are copied whole so that letters inside them are not taken
		// for attribute names.
		for (index = 0; (j = currentContent.indexOf(FORM_LEXEM, index)) >= 0 && (j + length < currentContent.length()); ) {
			if (j > 0)
				buffer.append(content.substring(index, j));

			buffer.append("<form ");

			index = j + length;

			String action = "";
         String method = "GET";
         char ch = ' ';
         int i = 0;
         while (index < currentContent.length()) {
            ch = currentContent.charAt(index);
            
            if (ch == '>') {
               break;
            }
            else if (ch == 'A' && currentContent.charAt(index + 1) == 'C') {
               i = content.indexOf('=', index);
               ch = content.charAt(++i);
            
               if (ch == '\'' || ch == '"') {
                  i++;
               }
               action = getLexem(content, i);
               index = i + action.length();
               ch = content.charAt(index);
            
               if (ch == '\'' || ch == '"') {
                  index++;
               }               			            
            }
            else if (ch == 'M') {
               i = content.indexOf('=', index);
               
               buffer.append(content.substring(index, i));
               buffer.append('=');
               i++;
               ch = content.charAt(i);
               
               if (ch == '\'' || ch == '"') {
                  buffer.append(ch);
                  i++;
               }
               
               word = getLexem(content, i);
               index = i + word.length();
               buffer.append(word);
               method = word.toUpperCase();
            }
            else if (ch == 'N' || ch == 'T' || ch == 'A') {
               i = content.indexOf('=', index);
               
               buffer.append(content.substring(index, i));
               buffer.append('=');
               i++;
               word = getLexem2(content, i);
               index = i + word.length();
               buffer.append(word);
            }
            else if ((ch == '"' || ch == '\'') && content.charAt(index - 1) == '=') {
               // a quoted value is copied whole, so no attribute is looked for inside it
               word = getLexem2(content, index);
               index += word.length();
               buffer.append(word);
            }
            else {
               buffer.append(content.charAt(index));
               index++;
            }
         }
			if (action.length() > 0) {
			
				if (action.startsWith("//"))
					action = "http:" + action;
					
				if (!action.toUpperCase().startsWith("HTTP"))
					action = addSite(siteBase, action);

            buffer.append(" action=\"");
            // A GET form submits to the bare servlet URI because the browser replaces the query
            // string. The routing data goes into the hidden input instead. POST forms carry it in
            // the action URL.
            if (method.equals("GET")) {
               buffer.append(response.encodeURL(requestURI));
            }
            else {
   				buffer.append(response.encodeURL(requestURI + "?" + ACTION + "=" + GETSITE + "&" + ID + "="
      								+ urlIntId + "&" + URLNAME + "=" + URLEncoder.encode(action)));
            }
            buffer.append("\"");
			}

			buffer.append(">");
			// Skips the '>' that ended the attribute scan.
			index++;

         if (method.equals("GET")) {
            buffer.append("\n<input type=\"hidden\" name=\"" + HIDDEN + "\" value=\"");
            buffer.append(ACTION + "=" + GETSITE + "&" + ID + "=" + urlIntId + "&" + URLNAME + "=" + action);
            buffer.append("\">");
         }
		}

		if (index < content.length())
			buffer.append(content.substring(index));
		content        = buffer.toString();
			   	
		// This replace is case-sensitive, so only lower-case "location=" is normalized before the
		// case-insensitive LOCATION.HREF= pass.
		content 	= replace(content, "location=", "location.href=");
		currentContent
					= content.toUpperCase();
					
		// route location.href="..." URLs through the servlet
		buffer.setLength(0);
		length = LOCATION_LEXEM.length();
		// Works like the window.open pass: unquoted right-hand sides are left alone, and the
		// routed URL has no nfrm parameter.
		for (index = 0; (j = currentContent.indexOf(LOCATION_LEXEM, index)) >= 0 && (j + length < currentContent.length()); ) {
			if (j > 0)
				buffer.append(content.substring(index, j));

			buffer.append("location.href=");
			index = j + length;
			char ch = content.charAt(index);

			if (ch != '\'' && ch != '"')
				continue;
			
			buffer.append(ch);
			index++;

			word = getLexem(content, index);
			index += word.length();

			if (word.startsWith("//"))
				word = "http:" + word;

			if (!word.toUpperCase().startsWith("HTTP"))
				word = addSite(siteBase, word);

			buffer.append(response.encodeURL(requestURI + "?" + ACTION + "=" + GETSITE + "&" + ID + "="
        								+ urlIntId + "&" + URLNAME + "=" + URLEncoder.encode(word)));
		}
           
		if (index < content.length())
			buffer.append(content.substring(index));

		content = buffer.toString();
	
		// replace target=_top/_blank with target=mnmstr
		content = replaceTarget(content);
		
		// replace top.location with mnmstr.location            
		content = replace(content, "top.location", MAINMASTER + ".location");
		
		// write modified file
		writeFile(fnModifiedFile, content);

	}
	
	/**
	 * Copies the file at path to out in 4096-byte chunks. It returns false if opening, reading or
	 * writing fails. out is not closed, so the caller still owns it.
	 */
	public static boolean rewriteFile(String path, OutputStream out) {
		
		BufferedInputStream 
						 in 		= null;
		byte[]			buffer	= new byte[BUFFER_SIZE];
		int				length;

		try {
			in = new BufferedInputStream(new FileInputStream(path));
		
			while ((length = in.read(buffer)) != -1)
				out.write(buffer, 0, length);
			
			in.close();
		}
		catch (Exception e) {
			close(in);
			return false;
		}
		
		return true;
	}
			
	/**
	 * Returns the file with each line, the last included, ended by the platform line separator and
	 * decoded in the default charset. On a read error it returns whatever was read so far, which
	 * may be empty.
	 */
	private static String readTextFile(String path) {
		StringBuffer buffer 
			= new StringBuffer("");
		String	lineSeparator 
					= System.getProperty("line.separator");
		
		BufferedReader reader = null;
		try {
			reader 
				= new BufferedReader(new InputStreamReader(new FileInputStream(path)));

			// pass all lines from input file to memory buffer
			String 	line;
			
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append(lineSeparator);
			}
			
			// close and return
			reader.close();
		}
		catch (Exception e) {
			close(reader);
		}
	
		return buffer.toString();
	}

	/**
	 * Reads a URL token up to a quote, space, tab or '>'. For example, `a.html" x` gives "a.html".
	 * Newlines do not end the token.
	 */
	private static String getLexem(String text, int index) {
		StringBuffer buffer = new StringBuffer("");
		
      
		for (int j = index; j < text.length(); j++) {
			char 	ch = text.charAt(j);
			
			if (ch == '\'' || ch == '"' || ch == ' ' || ch == '\t' || ch == '>')
				break;

			buffer.append(ch);
		}
		
		return buffer.toString();
	}

	/**
	 * Collects the characters up to ';' or '>' with spaces, tabs and newlines dropped. It is used
	 * only to test whether '=' follows a word.
	 */
	private static String getLexem1(String text, int index) {
		StringBuffer buffer = new StringBuffer("");

		for (int j = index; j < text.length(); j++) {
			char ch = text.charAt(j);

			if (ch == ';' || ch == '>')
				break;
            
			if (ch != ' ' && ch != '\t' && ch != '\n')
				buffer.append(ch);
		}

		return buffer.toString();
	}
   
	/**
	 * A value that starts with a quote is copied through its matching closing quote. Otherwise the
	 * value is copied up to a space, and both forms stop at '>'. For example, `"x y">` gives `"x
	 * y"`, and `_top>` gives "_top". index must be inside text.
	 */
	private static String getLexem2(String text, int index) {
		StringBuffer buffer = new StringBuffer("");
      
      char a;
      char b = text.charAt(index);
      buffer.append(b);

      if ((b != '"') && (b != '\'')) {
         b = ' ';
      }
      
		for (int j = index + 1; j < text.length(); j++) {
			a = text.charAt(j);
         if (a == b) {
            if (b != ' ') {
               buffer.append(a);
            }
            break;
         }

         if (a == '>') {
            break;
         }

         buffer.append(a);
		}

		return buffer.toString();
	}   

	/**
	 * Returns the characters from index up to whitespace or '>', which is the tag name including
	 * '<' when index is at a '<'.
	 */
	private static String getWord(String text, int index) {
		StringBuffer buffer = new StringBuffer("");
		for (int j = index; j < text.length(); j++) {
			char ch = text.charAt(j);
			
			if (ch == ' ' || ch == '\t' || ch == '>' || ch == '\n' || ch == '\r')
				break;
			
			buffer.append(ch);
		}
		
		return buffer.toString();
	}
		
	/**
	 * Appends the whitespace it passes to buffer and returns the first non-blank index, or
	 * text.length() if none remains.
	 */
	private static int skipSpaces(String text, StringBuffer buffer, int index) {
		int j;
		
		for (j = index; j < text.length(); j++) {
			char 	ch = text.charAt(j);

			if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') 
				buffer.append(ch);
			else 
				return j;
		}
		
		return j;
	}

	/**
	 * Appends the characters before destination to buffer and returns the index of destination,
	 * which is not copied, or text.length() if it is not found.
	 */
	private static int skipTo(String text, StringBuffer buffer, int index, char destination) {
		int j;
		
		for (j = index; j < text.length(); j++) {
			char 	ch = text.charAt(j);
			
			if (ch == destination)
				return j;
			else 	
			   buffer.append(ch);
		}
				
		return j;
	}
				
	/**
	 * Replaces case-sensitive, non-overlapping matches from left to right.
	 */
	private static String replace(String text, String remove, String insert) {
		StringBuffer buffer = new StringBuffer("");
		int i, index = 0;

		while ((i = text.indexOf(remove, index)) >= 0) {
			if (i != index)
				buffer.append(text.substring(index, i));

			buffer.append(insert);
			index = i + remove.length();
		}

		buffer.append(text.substring(index));
		return buffer.toString();
	}

	private static String replaceTarget(String text) {
		StringBuffer 
					 buffer
					 	 = new StringBuffer("");
		int		j, 
					index
					 	 = 0;
		
		String	subst,
					upperText
					 	 = text.toUpperCase();

		// Every TARGET= is matched without regard to case and written as "target=". Only the
		// values _top, top, _blank and blank, in any case, become MAINMASTER. For example,
		// TARGET='_blank' becomes target='mnmstr'.
		while ((j = upperText.indexOf(TARGET_LEXEM, index)) >= 0) {
			if (j != index)
				buffer.append(text.substring(index, j));
					
			buffer.append("target=");
			index 
				= j + TARGET_LEXEM.length();
			// Stops when at most one character follows. The tail is appended after the loop.
			if (index >= (upperText.length() - 1)) 
				break;    

			char	ch = upperText.charAt(index);
			
			if (ch == '\"') {
				index++;
				buffer.append("\"");
			}
			else if (ch == '\'') {
				index++;
				buffer.append("'");
			}
			
			// Any other target value is not consumed here and is copied with the next chunk or the
			// tail.
			subst = getLexem(upperText, index).toUpperCase();

         if (subst.equals("_TOP") || subst.equals("TOP") || subst.equals("_BLANK")
         ||  subst.equals("BLANK")) {

				buffer.append(MAINMASTER);
				index += subst.length();
			}
		}
		
      buffer.append(text.substring(index));
		return buffer.toString();
	}
	
	/**
	 * Case-insensitive suffix test with no dot required, so a name ending in "png" matches.
	 */
	private static boolean isGraphFile(String file) {
		String	ucFile
						= file.toUpperCase();
		
		if (ucFile.endsWith("GIF"))
			return true;
		else if (ucFile.endsWith("JPG"))
			return true;
		else if (ucFile.endsWith("JPEG"))
			return true;
		else if (ucFile.endsWith("PNG"))
			return true;

		return false;
	}
	
	private static String addSite(String siteUrl, String fileUrl) {
		int		j;
		
		if (!fileUrl.startsWith("/")) 
			return siteUrl + fileUrl;

		if ((j = siteUrl.indexOf("://")) <= 0) 
			return siteUrl + fileUrl.substring(1);
		
		if ((j = siteUrl.indexOf("/", j + 3)) <= 0)
			return siteUrl + fileUrl.substring(1);
		
		return siteUrl.substring(0, j) + fileUrl;
	}
}
