/*
 * The container creates this servlet once. init reads the saveDir, configDir and usersFile
 * parameters, hands the config directory to UploadConfig, lets HtmlPageBuilder copy its settings,
 * and then loads the users file as properties. service routes each request on its method plus
 * servlet path to the one shared UploadController and writes back whatever HTML string it returns.
 */
package app.filebrowser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * The servlet the container starts: it loads the settings from web.xml and
 * hands each request, told apart by method and path, to one UploadController
 */
public class FileBrowserServlet extends HttpServlet {

	private String saveDir;
	private final Properties users = new Properties();
	private final UploadController controller = new UploadController();

	public void init() throws ServletException {
		saveDir = getInitParameter("saveDir");
		// The instance is not kept; it is created before loadConfig, which reads its values from
		// UploadConfig.
		new UploadConfig(getInitParameter("configDir"));
		HtmlPageBuilder.loadConfig();
		try (FileInputStream usersFile = new FileInputStream(getInitParameter("usersFile"))) {
			users.load(usersFile);
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String page;
		try {
			switch (request.getMethod() + " " + request.getServletPath()) {
			case "GET /":
				page = controller.processRequest(request);
				break;
			case "POST /login":
				page = controller.authenticate(request, response, users) ? "<p>Signed in</p>" : "<p>Refused</p>";
				break;
			case "POST /upload":
				controller.allocateId();
				page = controller.uploadFile(request, response, saveDir);
				break;
			case "GET /download":
			case "POST /download":
				page = controller.handleUpload(request, response, saveDir);
				break;
			case "GET /status":
				page = "<table>" + HtmlPageBuilder.buildFieldRows(request, controller) + "</table>";
				break;
			default:
				// A method and path pair with no route gets a 404 and returns before any body is
				// written.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} catch (IOException | ServletException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
		response.setContentType("text/html");
		response.getWriter().write(page);
	}
}
