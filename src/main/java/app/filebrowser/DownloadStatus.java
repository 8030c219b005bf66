/*
 * Holds the progress of one transfer in plain mutable fields. One constructor keys it by an int id
 * and the other by a URL, and every other field stays zero or null until a setter fills it.
 */
package app.filebrowser;

/*
 * Progress of one upload (by id) or one download (by URL), as the status page shows it
 */
public class DownloadStatus {

	private int id;
	private String url;
	private String fileName;
	/**
	 * Downloader sets 1 when it starts and 5 after the last byte is written; the status table
	 * prints the raw number.
	 */
	private int state;
	private int totalKb;
	private int doneKb;
	private int percent;

	public DownloadStatus(int id) {
		this.id = id;
	}

	public DownloadStatus(String url) {
		this.url = url;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTotalKb(int totalKb) {
		this.totalKb = totalKb;
	}

	public void setDoneKb(int doneKb) {
		this.doneKb = doneKb;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public int getState() {
		return state;
	}

	public int getPercent() {
		return percent;
	}
}
