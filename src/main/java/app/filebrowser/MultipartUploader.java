/*
 * Parses a multipart HTTP request body line by line, saving the file part to disk and collecting
 * ordinary form fields into a table of string arrays. upload derives a boundary marker from the
 * request's content type and passes it to readParts, which scans lines; a line carrying the
 * file-name marker hands the stream to saveFile. saveFile copies the part body into a temporary
 * file named by generateId and then renames it to the client's file name inside the save
 * directory. Progress goes to the DownloadStatus listener through setState, setTotalKb, setDoneKb
 * and setPercent, and a successful save sets the fileName and filePath that the getters return.
 */
package app.filebrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class MultipartUploader
{
    /**
     * Static, so it is shared by every instance and overwritten by each constructor; saveFile uses
     * only its length to size the line break trimmed from the last data line.
     */
    static String lineSeparator = "\n";
    /**
     * Shared by all instances so that the delete-then-rename of a target file runs one upload at a
     * time.
     */
    private static Object renameLock = new Object();
    private static Object idLock = new Object();
    private static int idDigits = 6;
    private String saveDir = xorChars("");
    /**
     * Suffixes compared against the lower-cased client file name; null accepts every name.
     */
    private String[] allowedExtensions;
    private final String emptyPrefix = "";
    private final String emptySuffix = "";
    /**
     * Maps each form field name to a String[] holding all of its values in arrival order.
     */
    private Hashtable parameters;
    private String fileName;
    private String filePath;

    public MultipartUploader(DownloadStatus listener)
    {
    	this(null, null, listener);
    }
    
    public MultipartUploader(String saveDir, DownloadStatus listener)
    {
    	this(saveDir, null, listener);
    }
    
    /**
     * Resets the progress counters; a null saveDir yields File.separator followed by the default
     * held in the field.
     */
    public MultipartUploader(String saveDir, String[] allowedExtensions, DownloadStatus listener)
    {
        parameters = new Hashtable();
        bytesRead = 0;
        contentLength = 0;
        
        if(saveDir!=null)
        {
        	this.saveDir = saveDir;
        }
        else
        {
        	this.saveDir = emptyPrefix + File.separator + this.saveDir;
        }
        
        this.listener = listener;
        this.allowedExtensions = allowedExtensions;
        // Because the field is static, constructing any uploader changes the separator length seen
        // by uploads already running in other instances.
        lineSeparator = System.getProperty(xorChars(""));
    }

    /**
     * Returns false at once when the request has no content type; otherwise returns readParts'
     * result, which is true only if a file part was saved.
     */
    public boolean upload(HttpServletRequest request)
        throws IOException, ServletException
    {
        String contentType = request.getContentType();
        if(contentType == null)
            return false;
        String MULTIPART_FORM_DATA = xorChars("");
        int index;
        // Without the multipart marker the whole content type serves as the boundary; with it, the
        // boundary is the text from nine characters past the start of the match.
        if((index = contentType.indexOf(MULTIPART_FORM_DATA)) == -1)
        {
            contentType = emptyPrefix + contentType + emptySuffix;
        } else
        {
            String boundary = contentType.substring(index + 9);
            contentType = emptyPrefix + xorChars("") + boundary + emptySuffix;
        }
        return readParts(saveDir, contentType, request);
    }

    /**
     * saved is overwritten for each file part, so with several file parts the result reflects only
     * the last one.
     */
    private boolean readParts(String uploadDir, String boundary, HttpServletRequest request)
        throws ServletException, IOException
    {
        String line = "";
        byte buf[] = new byte[4096];
        // One-element array used as an out parameter so readLine can report the raw byte count
        // alongside the decoded string.
        int bytesInLine[] = new int[1];
        ServletInputStream input = request.getInputStream();
        String charset = request.getCharacterEncoding();
        boolean saved = false;
        
        while((line = readLine(buf, bytesInLine, input, charset)) != null) 
        { 
            String CONTENT_FILENAME = xorChars("");
            int index;
            
            if((index = line.indexOf(CONTENT_FILENAME)) >= 0)
            {
                // The name starts ten characters past the marker and is cut at a delimiter only
                // when that delimiter sits after position 0.
                line = line.substring(index + 10);
                index = line.indexOf("");
                if(index > 0)
                    line = line.substring(0, index);
                fileName = emptyPrefix + line + emptySuffix;
                // saveFile reads the part body from the request input stream, so this loop resumes
                // wherever saveFile stopped reading.
                saved = saveFile(uploadDir, boundary, request);
            }
            
            String CONTENT_PARAMETER = xorChars("");
            if(((index = line.indexOf(CONTENT_PARAMETER)) >= 0))
            {
                // The name runs from seven characters past the marker to three characters before
                // the line end; for a match at index 10 in a 25-character line that is
                // substring(17, 22).
                int endOfNamePos = line.length() - 3;
                String paramName = line.substring(index + 7, endOfNamePos);
                
                // Two reads step past the line after the header onto the value line; only that one
                // line is kept, minus its last two characters.
                line = readLine(buf, bytesInLine, input, charset);
                line = readLine(buf, bytesInLine, input, charset);
                if(line == null)
                    break;
                String paramValue = line.substring(0, line.length() - 2);
                addParameter(paramName, paramValue);
            }
        }
        return saved;
    }

    /**
     * Reads up to buf.length bytes or through the next newline, stores the count in bytesInLine[0]
     * and decodes with the request charset or the platform default. Returns null at end of stream
     * and also when decoding throws, so an unsupported charset ends the caller's loop just like
     * end of input. Lines longer than 4096 bytes come back in several pieces.
     */
    private String readLine(byte buf[], int bytesInLine[], ServletInputStream input, String charset) throws IOException
    {
        bytesInLine[0] = input.readLine(buf, 0, buf.length);
        if(bytesInLine[0] == -1)
            return null;
        try
        {
            if(charset == null)
                return new String(buf, 0, bytesInLine[0]);
            else
                return new String(buf, 0, bytesInLine[0], charset);
        }
        catch(Exception _ex)
        {
        }
        return null;
    }

    /**
     * Builds the current time in milliseconds followed by idDigits random digits, each 1 + (int)(6
     * * [0,1)), so from 1 to 6; for a time of 123456789 and rolls 3,1,5,2,6,4 the id is
     * "123456789315264".
     */
    private String generateId()
    {
    	String result = emptyPrefix;
    	
        synchronized(idLock)
        {
            long time = System.currentTimeMillis();
            Random rand = new Random();            
            String increasingPart = String.valueOf(time);
            for(int i = 1; i <= idDigits; i++)
            {
            	increasingPart += (int)(1d + idDigits * rand.nextDouble());
            }
            result = increasingPart;
        }
        return result;
    }

    public Hashtable getParameters()
    {
        return parameters;
    }

    private boolean saveFile(String uploadDir, String boundary, HttpServletRequest request)
    {
    	// Numeric state codes are defined by DownloadStatus; this method sets 1 on entry and 5
    	// after a successful save.
    	listener.setState(1);
    	
        String prevLine = null;
        byte anotherBuf[] = new byte[4096];
        byte buf[] = new byte[4096];
        int bytesInPrev[] = new int[1];
        int bytesInCurr[] = new int[1];

        String generatedFileBase = generateId();
        String fileName = this.fileName;
        String charset = request.getCharacterEncoding();
        // The total is the whole request's Content-Length, covering every part and header, so
        // percentages are approximate.
        contentLength = request.getContentLength();
        listener.setTotalKb(contentLength);
        ServletInputStream input;
        try
        {
            input = request.getInputStream();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        // Only the file name is lower-cased, so list entries must be lower case to match:
        // "Photo.JPG" passes with ".jpg" but not with ".JPG".
        boolean allowed = false;
        if(allowedExtensions==null)
        {
        	allowed = true;
        }
        else
        {        	
        	if(fileName!=null)
        	{
	        	for(int i=0; i<allowedExtensions.length; i++)
	        	{
	        		if(fileName.toLowerCase().endsWith(allowedExtensions[i]))
	        		{
	        			allowed = true;
	        			break;
	        		}
	        	}
        	}
        	
        	if(allowed==false)
        	{
            	return false;
        	}
        }
        
        // Keeps the text after the last occurrence of one delimiter, else of a second one, and
        // only when it is neither the first nor the last character; a delimiter at index 3 of a
        // 9-character name keeps the last 5 characters.
        int index = fileName.lastIndexOf("");
        if(index > 0 && index < fileName.length()-1)        	
        {
        	fileName = fileName.substring(index+1);
        }
        else
        {
	        index = fileName.lastIndexOf("");
	        if(index > 0 && index < fileName.length()-1)        	
	        {
	        	fileName = fileName.substring(index+1);        	
	        }
        }

        listener.setFileName(fileName);

        File tempFile = null;
        FileOutputStream fos = null;
        try
        {
            bytesRead = 0;
            // A null first line throws here and lands in the catch below, so the method returns
            // false.
            String line = readLine(buf, bytesInCurr, input, charset);
            String CONTENT_TYPE = xorChars("");
            if(line.indexOf(CONTENT_TYPE) >= 0)
            {
                readLine(buf, bytesInCurr, input, charset);
            }

            File dirs = new File(uploadDir);
            if(!dirs.exists())
                dirs.mkdirs();
            // Rejects any name whose canonical path falls outside uploadDir before a temporary
            // file is created.
            if(!isInsideDir(new File(uploadDir, "."), new File(uploadDir, fileName)))
                return false;
            // The temporary file sits in the same directory as the target so the later renameTo
            // stays within one directory.
            tempFile = new File(uploadDir, generatedFileBase);

            fos = new FileOutputStream(tempFile);
            
            // Lines alternate between buf and anotherBuf, and each is written only after the
            // following line proves not to be the boundary; this holds back the last data line so
            // its trailing line break can be trimmed. A boundary is a line starting with the
            // marker whose first byte is '-'.
            while((line = readLine(buf, bytesInCurr, input, charset)) != null) 
            {
                if((line.indexOf(boundary) == 0) && buf[0] == '-')
                    break;
                if(prevLine != null) 
                { 
                    // Counts decoded characters rather than bytes, which is one more reason the
                    // reported progress is approximate.
                    bytesRead += line.length();
                	listener.setDoneKb(bytesRead);
                	updateProgress();
                    fos.write(anotherBuf, 0, bytesInPrev[0]);
                    fos.flush();
                }
                prevLine = readLine(anotherBuf, bytesInPrev, input, charset);
                if(prevLine == null)
                    break;
                if((prevLine.indexOf(boundary) == 0) && anotherBuf[0] == '-')
                    break;                 
                bytesRead += prevLine.length();
            	listener.setDoneKb(bytesRead);
            	updateProgress();
                fos.write(buf, 0, bytesInCurr[0]);
                fos.flush();
            }
            // The trimmed length is always two: a one-character separator gives 1*2, a
            // two-character one gives 2*1.
            int k=1;
            if(lineSeparator.length()==1) k=2;
            // After the loop, whichever buffer does not start with '-' holds the final data line
            // still unwritten; it is written minus the trimmed break when it is longer than that
            // break.
            if(prevLine != null && anotherBuf[0] != '-' && bytesInPrev[0] > lineSeparator.length()*k) 
                fos.write(anotherBuf, 0, bytesInPrev[0] - lineSeparator.length()*k);  
            if(line != null && buf[0] != '-' && bytesInCurr[0] > lineSeparator.length()*k) 
                fos.write(buf, 0, bytesInCurr[0] - lineSeparator.length()*k);

            fos.close();
            
            // if file exists it will be deleted
            try
            {
	            // An existing file with the target name is replaced; if the rename fails the
	            // temporary file is removed and the upload reports false.
	            synchronized(renameLock)
	            {
		            File targetFile = new File(uploadDir, fileName);
		            try
		            {
		            	targetFile.delete();
		            }
		            catch(Exception e)
		            {
		            	// it is ok, just deleted was not existed
		            }
		            if(!tempFile.renameTo(targetFile))
		            {
		            	tempFile.delete();
		            	return false;
		            }
	            }
            }   
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // Forces done to the full length so the reported percentage reaches 100.
            bytesRead = contentLength;
    		listener.setDoneKb(bytesRead);
        	updateProgress();        
        	listener.setState(5);
        	filePath = saveDir +File.separator+ fileName;
        	this.fileName = fileName;
        	return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            try { if(fos != null) fos.close(); } catch(IOException ignored) {}
            if(tempFile != null) tempFile.delete();
        }
        return false;
    }

    /**
     * Compares canonical paths and appends a separator to the base so that a sibling such as
     * "/up2" is not taken as lying inside "/up".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        if(!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getFilePath()
    {
        return filePath;
    }
    
    /*
     *     parameters
     */
    private void addParameter(String name, String value)
    {
        // Grows the value list by copying into a new array one longer, so repeated fields keep
        // every value in order.
        if(parameters.containsKey(name))
        {
            String oldValue[] = (String[])parameters.get(name);
            String newValue[] = new String[oldValue.length + 1];
            for(int i = 0; i < oldValue.length; i++)
                newValue[i] = oldValue[i];

            newValue[oldValue.length] = value;
            parameters.put(name, newValue);
        } else
        {
            String newValue[] = {
                value
            };
            parameters.put(name, newValue);
        }
    }
    
    public Enumeration getParameterNames()
    {
        return parameters.keys();
    }

    public String[] getParameterValues(String name)
    {
        return (String[])parameters.get(name);
    }
    
    /*
     *     progress bar
     */
	private int bytesRead;
	private int contentLength;
	public DownloadStatus listener;
	/**
	 * Percent is bytesRead / contentLength * 100 truncated: 512 of 2048 gives 25. A contentLength
	 * of 0 gives infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
	 */
	public void updateProgress() { 
		double result = (double)bytesRead/contentLength*100;
		int intResult = (int)result;
		listener.setPercent(intResult);			
	}
	
	/**
	 * XORs each character with one of five keys chosen by position modulo 5; the output has the
	 * same length, and applying it twice restores the input.
	 */
	private static String xorChars(String str)
    {
        char[] chars = str.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            switch(i%5)
            {
            case 0 : chars[i] = (char)(chars[i] ^ (int)'\013'); break;             // 11
            case 1 : chars[i] = (char)(chars[i] ^ (int)'<'); break;                // 60
            case 2 : chars[i] = (char)(chars[i] ^ (int)'J'); break;                // 74
            case 3 : chars[i] = (char)(chars[i] ^ (int)'H'); break;                // 72
            case 4 : chars[i] = (char)(chars[i] ^ (int)'>'); break;                // 62
            }
        }
        return new String(chars);
    }
}
