package com.galtefen.html.editor.fck2;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.turbine.util.TurbineConfig;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The example web application: starts Turbine, then serves a page with the editor at /example/editor
 * and the static files of a folder under /example/. Arguments: the port and the folder.
 */
public class ExamplePage extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		FCKeditor editor = new FCKeditor(request, "body");
		editor.setValue(request.getParameter("body"));
		response.setContentType("text/html;charset=UTF-8");
		// The editor's blur handler calls jQuery, which the pages of a web application load
		response.getWriter().print("<!DOCTYPE html><html><head><title>Editor example</title><script src=\""
				+ request.getContextPath() + "/node_modules/jquery/dist/jquery.min.js\"></script></head><body>"
				+ "<form method=\"post\">" + editor.create() + "<input type=\"submit\" value=\"Send\"></form></body></html>");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}

	public static void main(String[] args) throws Exception {
		new TurbineConfig("src/test/resources", "TurbineResources.properties").initialize();
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/example");
		context.setResourceBase(args[1]);
		context.addServlet(ExamplePage.class, "/editor");
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		System.out.println("Example page: http://127.0.0.1:" + args[0] + "/example/editor");
		server.join();
	}
}
