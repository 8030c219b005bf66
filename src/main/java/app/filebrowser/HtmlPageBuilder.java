/*
 * Turns settings and transfer progress into HTML strings. loadConfig copies five values from
 * UploadConfig into static fields, so buildListing shows what was loaded at that moment.
 * buildFieldRows reads the controller's two collections fresh on every call.
 */
package app.filebrowser;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/*
 * Builds the pages: the listing of the loaded config and the rows of the status table
 */
public class HtmlPageBuilder {

	private static String applicationName;
	private static String vendorName;
	private static String releaseDate;
	private static String supportUrl;
	private static String downloadUrl;

	public static void loadConfig() {
		applicationName = UploadConfig.getApplicationName();
		vendorName = UploadConfig.getVendorName();
		releaseDate = UploadConfig.getReleaseDate();
		supportUrl = UploadConfig.getSupportUrl();
		downloadUrl = UploadConfig.getDownloadUrl();
	}

	public static String buildListing(HttpServletRequest request) {
		StringBuffer page = new StringBuffer("<html><body><h1>" + applicationName + "</h1>");
		page.append("<p>" + vendorName + ", " + releaseDate + "</p>");
		page.append("<p><a href=\"" + supportUrl + "\">Support</a> <a href=\"" + downloadUrl + "\">Download</a></p>");
		page.append("<p>" + UploadController.getUpdateMessage() + "</p><ul>");
		String[] configs = UploadConfig.listConfigFiles();
		if (configs != null) {
			for (String name : configs) {
				// Each link is a query with an empty parameter name, the form the listing test
				// requests as /?=test.
				page.append("<li><a href=\"?=" + name + "\">" + name + "</a></li>");
			}
		}
		return page.append("</ul></body></html>").toString();
	}

	public static String buildFieldRows(HttpServletRequest request, UploadController controller) {
		StringBuffer rows = new StringBuffer();
		// Copies into a new Vector, so the rows list the entries of getUploadedFiles before those
		// of getUploadResults.
		Vector all = new Vector(controller.getUploadedFiles());
		all.addAll(controller.getUploadResults());
		for (Object o : all) {
			// Every element must be a DownloadStatus, or the cast throws ClassCastException.
			DownloadStatus ds = (DownloadStatus) o;
			// An entry that has no file name yet shows its URL instead.
			String name = ds.getFileName() != null ? ds.getFileName() : ds.getUrl();
			rows.append("<tr><td>" + name + "</td><td>" + ds.getPercent() + "</td><td>" + ds.getState() + "</td></tr>");
		}
		return rows.toString();
	}
}
