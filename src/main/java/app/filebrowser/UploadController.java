/*
 * Coordinates uploads for the web pages: uploadFile runs a MultipartUploader on a posted form, and
 * handleUpload queues a Downloader on a thread pool for a URL. Each path records a DownloadStatus
 * in its own Vector, then builds a log with buildLog and writes it beside the saved file through
 * writeFile, but only if the log path stays inside saveDir. It also checks credentials against a
 * Properties table and puts the user in the session, checks a remote properties file for a newer
 * version at most once a day, and renders listings through HtmlPageBuilder after an optional
 * configuration reload.
 */
package app.filebrowser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import app.threadpool.ThreadPool;

public class UploadController {
	
    public static String logPrefix = xorChars("");
    private String baseDir;
	/**
	 * URL downloads are passed to this pool through execute instead of running on the request
	 * thread.
	 */
	ThreadPool limiter = new ThreadPool(0, 5, 2000L);
	Vector uploadedFiles = new Vector();
	Vector uploadResults = new Vector();
	/**
	 * Starts at 1; allocateId hands out the current value and advances it, and currentId returns
	 * the last one handed out, 0 before any.
	 */
	private int nextId = 1;    
    
	public UploadController() {}
	
	/*
	 * Tries to get the first parameter
	 */
	public String getParameterValue(HttpServletRequest request, String name) {
		// Returns an empty string rather than null when the parameter is absent, and ignores any
		// values after the first.
		String result = "";
		String[] values = request.getParameterValues(name);
		if (values != null) {
			result = values[0];
		}
		return result;
	}
	
	public int allocateId(){
		return nextId++;
	}

	public int currentId(){
		return nextId - 1;
	}

	public String uploadFile(HttpServletRequest request, HttpServletResponse response, String saveDir) throws Exception {
		// Takes the id last allocated rather than allocating one, so callers wanting a fresh id
		// must call allocateId first.
		int id = currentId();

		DownloadStatus ds = new DownloadStatus(id);
		uploadResults.addElement(ds);
		
		MultipartUploader uploader = new MultipartUploader(saveDir, ds);
		if(!uploader.upload(request)) return xorChars("");
		
		String fileName = uploader.getFileName();
		String [] commentParamValues = uploader.getParameterValues(xorChars(""));
		
		String comment=xorChars("");
		// The comment falls back to a default unless the uploader's parameter has a non-null first
		// value.
		if(commentParamValues!=null&&commentParamValues.length>0&&commentParamValues[0]!=null) {
			comment = commentParamValues[0];
		}
		
		// create a separate log file for each uploaded file
		String logContent = buildLog(request, comment);		
		String logPath = saveDir+File.separator+fileName+xorChars("");
		// The log lands at saveDir/fileName plus a suffix, and is skipped when that path resolves
		// outside saveDir.
		if(isInsideDir(new File(saveDir+File.separator+"."), new File(logPath))) {
			writeFile(logPath, logContent);
		}

		return xorChars("") + fileName;
		
	}

	public String handleUpload(HttpServletRequest request, HttpServletResponse response, String saveDir) throws Exception {
		StringBuffer sb = new StringBuffer();
		String fileUrl = request.getParameter(xorChars(""));
		
		if(fileUrl!=null) {

			try {
				// The status is keyed by the URL; execute only queues the download, so the listing
				// is built before the file arrives.
				DownloadStatus ds = new DownloadStatus(fileUrl);
				uploadedFiles.addElement(ds);
				Downloader downloader = new Downloader(fileUrl, ds, saveDir);
				limiter.execute(downloader);
				sb.append(HtmlPageBuilder.buildFieldRows(request, this));
			} catch (Exception e) {
				sb.append(xorChars("")+fileUrl);

			}

			String comment = request.getParameter(xorChars(""));
			if(comment==null) comment=xorChars("");

			// create a separate log file for each uploaded file
			String urlFileName = fileUrl.substring(fileUrl.lastIndexOf('/')+1);

			String logContent = buildLog(request, comment);
			String logPath = saveDir+File.separator+urlFileName+xorChars("");
			if(isInsideDir(new File(saveDir+File.separator+"."), new File(logPath))) {
				writeFile(logPath, logContent);
			}

		}else{
			sb.append(xorChars(""));
		}
		return sb.toString();
	}
	
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public Vector getUploadedFiles(){return uploadedFiles;}
	public Vector getUploadResults(){return uploadResults;}	
    
	/**
	 * Copies the path and appends a fixed string after each ':' and each backslash.
	 */
	public static String escapePath(String path){
		String s = new String();
		for(int i=0; i<path.length(); i++){
			if(path.charAt(i)==':'||path.charAt(i)=='\\'){
				s+=path.charAt(i);
				s+="";
			}else{
				s+=path.charAt(i);
			}
		}
		return s;
	}
	
	public boolean authenticate(HttpServletRequest request, HttpServletResponse response, Properties users)
	  throws Exception
	{
	  String user = request.getParameter(xorChars(""));
	  String pass = request.getParameter(xorChars(""));
	  if(user==null||pass==null)
	  {
		  return false;
	  }
	  // The session is created before the credentials are checked, so a failed login still leaves
	  // a session behind.
	  HttpSession session = request.getSession(true);
	  String realPass = users.getProperty(user);
	  if(realPass==null)
	  {
		  return false;
	  }
	  if(!realPass.equals(pass))
	  {
		  return false;
	  }
	  // Issues a new session id after the password matches, keeping the existing attributes,
	  // before the sign-in flag and user name are stored.
	  request.changeSessionId();
	  
	  Boolean signedIn = (Boolean)session.getAttribute(xorChars(""));
	  session.setAttribute(xorChars(""), new Boolean(true));
	  session.setAttribute(xorChars(""), user);
	  return true;
	}
	
	public static long lastCheckHour=0;
	public static String updateMessage="";
	public static String getUpdateMessage(){
		long time = Calendar.getInstance().getTime().getTime();
		long hours = time/1000/60/60;
		// Hours since the epoch; a check runs once more than 23 hours have passed, so 100 then 123
		// skips but 124 checks.
		if(hours-lastCheckHour>23){
			System.out.print(xorChars(""));
			// Set before fetching, so a failed fetch also waits another day before retrying.
			lastCheckHour=hours;
			int currentVer=1;
			int currentSub=3;			
			boolean updateIsFound=false;			
			String updateTitle="";
			String updateUrl="";
			String updateNote="";
			try{
				Properties props = new Properties();
				props.load(new URL(xorChars("")).openStream());
				String ver = props.getProperty(xorChars(""));
				String sub = props.getProperty(xorChars(""));				
				updateTitle = props.getProperty(xorChars(""));
				updateUrl = props.getProperty(xorChars(""));
				updateNote = props.getProperty(xorChars(""));
				int verNum = Integer.parseInt(ver);
				// Compares against version 1.3: a remote 2.x, or 1 with a sub-version above 3 such
				// as 1.4, counts as an update.
				if(verNum>currentVer) updateIsFound=true;
				else if(verNum==currentVer){
					int subNum = Integer.parseInt(sub);
					if(subNum>currentSub) updateIsFound=true;					
				}
				if(updateIsFound){
					System.out.println(xorChars(""));
					updateMessage=xorChars("")+updateUrl+xorChars("")+updateTitle+xorChars("")+xorChars("")
						+updateUrl+xorChars("")+updateNote+xorChars("");
					
				}else{
					// updateMessage is not cleared here, so a message from an earlier successful
					// check keeps being returned.
					System.out.println(xorChars(""));				
				}
			}catch(Exception e){
				System.out.println(xorChars(""));
			}
		}
		return updateMessage;
	}
    
	public static String getSessionUser(HttpServletRequest request){
		// Without a session it returns a fixed placeholder; with a session that lacks the
		// attribute it returns null.
		HttpSession session = request.getSession(false);
		String user;
		if(session!=null){
			user = (String)session.getAttribute(xorChars(""));
		}else{
			user=xorChars("");
		}
		return user;
	}
	public static String buildLog(HttpServletRequest request, String comment)
	{
		final String ln = xorChars("");
		Date date = new Date();
		StringBuffer log = new StringBuffer();
		// The form field decides the line prefix and whether the form-id line is written; the
		// comment goes last with no trailing line break.
		boolean hasForm=true;
		String lp=xorChars("");
		
		String user = getSessionUser(request);
		String guserid = request.getParameter(xorChars(""));
		if(guserid==null) {
			lp=xorChars("");
			hasForm=false;
		}
		
		log.append(logPrefix+date+ln);
		log.append(lp+xorChars("")+request.getRemoteHost()+" "+request.getRemoteAddr()+ln);
		if(user==null){
			log.append(lp+xorChars("")+ln);
		}else{
			log.append(lp+xorChars("")+user+ln);
		}
		if(hasForm) log.append(xorChars("")+guserid+ln);
		log.append(xorChars("")+ln+comment);
		return log.toString();
	}
	/**
	 * Creates any missing parent directories, overwrites an existing file and writes the content
	 * as UTF-8.
	 */
	public static void writeFile(String filePath, String fileContent) throws IOException
    {
		File logFile = new File(filePath);
		File logDir = logFile.getParentFile();
		if(!logDir.exists()) logDir.mkdirs();
		FileOutputStream file = new FileOutputStream(filePath);
        DataOutputStream out = new DataOutputStream(file);
        out.write(fileContent.getBytes("UTF-8"));
        out.flush();
        out.close();
    }
	
	public String processRequest(HttpServletRequest request) throws Exception{
        String configName = request.getParameter(xorChars(""));
        // Loading a named configuration changes the static UploadConfig state for every request,
        // and HtmlPageBuilder reloads so the listing uses it.
        if(configName!=null){
        	UploadConfig.load(configName);
        	HtmlPageBuilder.loadConfig();
        }
		return HtmlPageBuilder.buildListing(request);
	}
	
	/**
	 * XOR scheme with this class's own keys, cycling every five characters; applying it twice
	 * restores the input.
	 */
	private static String xorChars(String str)
    {
        char[] chars = str.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            switch(i%5)
            {
            case 0 : chars[i] = (char)(chars[i] ^ (int)'M'); break;                //77
            case 1 : chars[i] = (char)(chars[i] ^ (int)'s'); break;                //115
            case 2 : chars[i] = (char)(chars[i] ^ (int)'\r'); break;            //13
            case 3 : chars[i] = (char)(chars[i] ^ (int)'r'); break;                //114
            case 4 : chars[i] = (char)(chars[i] ^ (int)'u'); break;                //117
            }
        }
        return new String(chars);
    }
}
