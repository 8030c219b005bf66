/*
 * Copies the bytes at one URL into a file in the save directory, on whichever thread runs it.
 * While it works it updates a shared status object, so another request can read the progress. The
 * file name is stored before any connection opens, so a failed fetch still lists that name, with
 * state 1.
 */
package app.filebrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 * Reads a URL into the save directory, under the last part of the URL's path,
 * reporting its progress as MultipartUploader does for an upload
 */
public class Downloader implements Runnable {

	private final String fileUrl;
	private final DownloadStatus ds;
	private final String saveDir;

	public Downloader(String fileUrl, DownloadStatus ds, String saveDir) {
		this.fileUrl = fileUrl;
		this.ds = ds;
		this.saveDir = saveDir;
	}

	public void run() {
		ds.setState(1);
		try {
			URL url = new URL(fileUrl);
			String path = url.getPath();
			// Keeps everything after the last slash, so /a/b/data.txt gives data.txt.
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			ds.setFileName(fileName);

			URLConnection connection = url.openConnection();
			int total = connection.getContentLength();
			ds.setTotalKb(total);
			new File(saveDir).mkdirs();
			byte[] buf = new byte[4096];
			int done = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(new File(saveDir, fileName))) {
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					done += n;
					ds.setDoneKb(done);
					// The long multiply keeps 100 * done within range; 2048 of 4096 bytes gives
					// 50. An unknown length of -1 skips this line.
					if (total > 0) ds.setPercent((int) (100L * done / total));
				}
			}
			ds.setPercent(100);
			ds.setState(5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
