/*
 * Holds application settings read from a properties file in a per-configuration subdirectory of
 * configDir, kept in static fields shared by every caller. The constructors set the static
 * directory and name and then call load, which copies the properties into the fields and sets
 * activated when the status property matches a fixed value, ignoring case. A missing or unreadable
 * file leaves every previously loaded value in place, and since all state is static, the most
 * recent successful load wins for all users of the class.
 */
package app.filebrowser;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class UploadConfig {
	
	/**
	 * Default configuration name; replaced by the two-argument constructor and by each successful
	 * load.
	 */
	private static String configName=xorChars("");
	private static String configDir;
	private static String applicationName;
	private static String releaseDate;
	private static String vendorName;
	private static String licenseKey;
	private static String supportUrl;
	private static String downloadUrl;
	private static boolean activated;
	
	public UploadConfig(String configDir) {
		// Assigns a static field through an instance, so creating any UploadConfig changes the
		// directory for every caller.
		this.configDir = configDir;
		load(configName);
	}
	
	public UploadConfig(String configDir, String configName) {
		this.configDir = configDir;
		this.configName = configName;
		load(configName);
	}
	
	/**
	 * Returns null when configDir is null (the File constructor throws and the catch returns null)
	 * or when the path is not a readable directory, since File.list gives null then.
	 */
	public static String[] listConfigFiles(){
		String[] result = null;
		try{
			File dir = new File(configDir);
			result = dir.list();
		} catch(Exception e){
			return null;
		}
		return result;
	}
	
	public static void load(String configName){
		Properties props = loadProperties(configName);
		// An absent file returns here without touching any field, including configName.
		if(props==null) return;
		
		applicationName = props.getProperty(xorChars(""));
		releaseDate = props.getProperty(xorChars(""));
		vendorName = props.getProperty(xorChars(""));
		licenseKey = props.getProperty(xorChars(""));
		supportUrl = props.getProperty(xorChars(""));
		downloadUrl = props.getProperty(xorChars(""));
		UploadConfig.configName = configName;
		
		String status = props.getProperty(xorChars(""));
		if(status!=null&&status.equalsIgnoreCase(xorChars(""))){
			activated=true;
		}else{
			activated=false;
		}

	}

	private static Properties loadProperties(String configName){
		String fileSep = File.separator;
		// The path is configDir, then configName as a subdirectory, then a fixed file name.
		String configPath = configDir+fileSep+configName+fileSep+xorChars(""); 

		File configFile = new File(configPath);
		if(!configFile.exists()) return null;
		
		try{
			Properties props = new Properties();
			FileInputStream propsFile = new FileInputStream(configPath); 
			props.load(propsFile);
			propsFile.close();
			return props;
		}catch(Exception e){
			// Read failures print the attempted path and stack trace and yield null, which load
			// treats like a missing file.
			System.out.println(xorChars("")+configPath);
			e.printStackTrace();
			return null;
		}
	}

	public static String getApplicationName(){
		return applicationName;
	}
	public static String getVendorName(){
		return vendorName;
	}
	public static String getReleaseDate(){
		return releaseDate;
	}
	
	public static String getLicenseKey(){
		return licenseKey;
	}
	public static String getSupportUrl(){
		return supportUrl;
	}
	public static String getDownloadUrl(){
		return downloadUrl;
	}
	public static boolean isActivated(){
		return activated;
	}
	public static String getConfigName(){
		return configName;
	}
	/**
	 * Same position-keyed XOR scheme as the other classes but with different keys, so its strings
	 * are only readable by this class.
	 */
	private static String xorChars(String str)
    {
        char[] chars = str.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            switch(i%5)
            {
            case 0 : chars[i] = (char)(chars[i] ^ (int)'\t'); break;            // 9
            case 1 : chars[i] = (char)(chars[i] ^ (int)'['); break;                //91
            case 2 : chars[i] = (char)(chars[i] ^ (int)'\001'); break;            // 1
            case 3 : chars[i] = (char)(chars[i] ^ (int)'\\'); break;            //92
            case 4 : chars[i] = (char)(chars[i] ^ (int)'\027'); break;            //23
            }
        }
        return new String(chars);
    }

}
