/*
 * Tests the editor helper by building it on mock requests and checking the HTML it writes, either
 * as text or by running its inline script under node against a stub CKEDITOR that prints what
 * replace and addCss receive. Turbine is initialized once, before any test, from the test
 * resources. Each test builds its own editor on a request made by request(), whose context path
 * /app shows up in the expected paths. Tests that call runScript need a node executable on the
 * path.
 */
package com.galtefen.html.editor.fck2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtefen.vdoc.core.services.ConfigurationServiceBean;

import java.io.OutputStream;

import org.apache.turbine.util.TurbineConfig;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class FCKeditorTest {
	/**
	 * ClientHelper.getBrowser reads this as chrome, because "chrome/" is tried before "safari/";
	 * its "like Gecko" has no "gecko/" token.
	 */
	static final String CHROME = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

	@BeforeClass
	public static void startTurbine() {
		new TurbineConfig("src/test/resources", "TurbineResources.properties").initialize();
	}

	/**
	 * A null user agent leaves the header out, which covers requests that send none.
	 */
	static MockHttpServletRequest request(String userAgent) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
		request.setContextPath("/app");
		if (userAgent != null)
			request.addHeader("User-Agent", userAgent);
		return request;
	}

	/** Runs the inline script in node with a CKEDITOR that prints what it is given. */
	static String runScript(String html) throws Exception {
		// The exact tag "<script>" (8 characters) skips the earlier script tag that has
		// attributes, so only the inline script body, up to the last closing tag, is run.
		String script = html.substring(html.indexOf("<script>") + 8, html.lastIndexOf("</script>"));
		// The stub gives env as an empty object so the script can set isCompatible on it; the
		// script itself is read from standard input (descriptor 0), and error output is merged so
		// a failure shows in the assertion message.
		Process node = new ProcessBuilder("node", "-e",
				"var CKEDITOR = {env: {}, addCss: function(css) {console.log(css);},"
						+ " replace: function(id, config) {console.log(id, JSON.stringify(config));}};"
						+ " eval(require('fs').readFileSync(0, 'utf8'));").redirectErrorStream(true).start();
		// Closing standard input ends the stream, so readFileSync returns and node can finish.
		try (OutputStream in = node.getOutputStream()) {
			in.write(script.getBytes(UTF_8));
		}
		String out = new String(node.getInputStream().readAllBytes(), UTF_8).trim();
		// The printed output is the failure message, so a script error is visible when the exit
		// code is not 0.
		assertEquals(out, 0, node.waitFor());
		return out;
	}

	@Test
	public void createsEditorOnPage() throws Exception {
		// Width "800" is a plain number and comes out bare in the config, while "20em" stays a
		// string; the mock request's default English locale gives "language":"en".
		FCKeditor editor = new FCKeditor(request(CHROME), "body");
		editor.setWidth("800");
		editor.setHeight("20em");
		editor.setToolbarSet("Basic");
		editor.setValue("a<b>&c");
		String html = editor.create();

		// The script URL carries the configuration timestamp as v, and it is prefixed with the
		// /app context path.
		assertTrue(html, html.startsWith("<div><script type=\"text/javascript\" src=\"/app/ckeditor/ckeditor.js?v="
				+ ConfigurationServiceBean.LAST_APPLYCONFIG_TIMESTAMP + "\"></script><textarea id=\"body\" name=\"body\""));
		assertTrue(html, html.contains("wrap=\"virtual\">a&lt;b&gt;&amp;c</textarea><script>function VDocCKEditor_body() {"));
		assertTrue(html, html.endsWith("VDocCKEditor_body();\n</script></div>"));
		assertEquals("body {\"allowedContent\":true,\"fullPage\":false,\"width\":800,\"height\":\"20em\",\"toolbar\":\"Basic\","
				+ "\"language\":\"en\",\"on\":{}}", runScript(html));
	}

	@Test
	public void writesPlainTextareaWhenBrowserIsNotSupported() {
		// Both a missing header and an unknown client get a plain upper-case TEXTAREA with 4 rows,
		// 40 columns and a 100% by 300 size instead of the editor.
		for (String userAgent : new String[] { null, "curl/8.5.0" }) {
			FCKeditor editor = new FCKeditor(request(userAgent), "body");
			editor.setValue("a<b>&c");
			assertEquals("<div><TEXTAREA name=\"body\" rows=\"4\" cols=\"40\" style=\"WIDTH: 100%; HEIGHT: 300\" wrap=\"virtual\">"
					+ "a&lt;b&gt;&amp;c</TEXTAREA></div>", editor.create());
		}
	}

	@Test
	public void checksBrowser() {
		// Rows are expected result and User-Agent. The Safari rows put the cut between Version/29
		// (false) and Version/30 (true), and the iPhone row, which has no Version/ token, is
		// false.
		String[][] table = {
				{ "true", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)" },
				{ "true", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)" },
				{ "true", "Mozilla/5.0 (Windows NT 6.1; Trident/7.0; rv:11.0) like Gecko" },
				{ "true", "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0" },
				{ "true", CHROME },
				{ "true", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) HeadlessChrome/156.0.0.0 Safari/537.36" },
				{ "true", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Safari/537.36 Edge/18.17763" },
				{ "true", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36 Edg/120.0" },
				{ "true", "Mozilla/5.0 (X11; U; Linux i686; rv:1.9) Gecko/2008062113 Galeon/2.0.6" },
				{ "true", "Mozilla/5.0 (Macintosh) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/30 Safari/605.1.15" },
				{ "false", "Mozilla/5.0 (Macintosh) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Safari/605.1.15" },
				{ "false", "Mozilla/5.0 (Macintosh) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/29 Safari/605.1.15" },
				{ "false", "Mozilla/5.0 (iPhone) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 Safari/604.1" },
				{ "false", "Mozilla/5.0 (compatible; Konqueror/4.5; Linux) KHTML/4.5.4 (like Gecko)" },
				{ "false", "curl/8.5.0" },
				{ "false", null } };
		// The User-Agent is the assertion message, so a failure names the row.
		for (String[] row : table)
			assertEquals(row[1], Boolean.parseBoolean(row[0]), new FCKeditor(request(row[1]), "body").isCompatible());
	}

	@Test
	public void locatesEditorFromSetting() {
		MockHttpServletRequest request = request(CHROME);
		// Constructors that take a field name default to /app/ckeditor/, and the one without a
		// name defaults to /app/external-tools/ckeditor/.
		assertEquals("/app/ckeditor/", new FCKeditor(request, "body").getBasePath());
		assertEquals("/app/ckeditor/", new FCKeditor(request, "body", "100%", "300", "Basic", "").getBasePath());
		assertEquals("/app/external-tools/ckeditor/", new FCKeditor(request).getBasePath());
		FCKeditor editor = new FCKeditor(request, "body");
		editor.setBasePath("/cdn/ck/");
		assertTrue(editor.create().contains("src=\"/cdn/ck/ckeditor.js?v="));
	}

	@Test
	public void passesConfigurationToEditor() throws Exception {
		MockHttpServletRequest request = request(CHROME);
		// The Accept-Language header sets the request locale, which the configuration's
		// constructor turns into "language":"fr".
		request.addHeader("Accept-Language", "fr");
		FCKeditor editor = new FCKeditor(request, "body");
		editor.getConfig().put("uiColor", "#AADC6E");
		// Quotes, a backslash, CR and LF have to survive the JavaScript string escaping, and
		// JSON.stringify shows that they arrive unchanged.
		editor.getConfig().put("title", "it's \"q\" \\ \r\n");
		assertEquals("body {\"allowedContent\":true,\"fullPage\":false,\"width\":\"100%\",\"height\":300,\"toolbar\":\"VDoc\","
				+ "\"language\":\"fr\",\"uiColor\":\"#AADC6E\",\"title\":\"it's \\\"q\\\" \\\\ \\r\\n\",\"on\":{}}",
				runScript(editor.create()));
	}

	@Test
	public void inlinesScriptsOnEditorEvents() {
		FCKeditor editor = new FCKeditor(request(CHROME), "body");
		// addCKJScript appends, addFirstCKJScript prepends and index 2 inserts third, giving a, b,
		// c. False is returned for events other than contentDom and for an empty script.
		assertTrue(editor.addCKJScript("contentDom", "b();"));
		assertTrue(editor.addFirstCKJScript("contentDom", "a();"));
		assertTrue(editor.addCKJScript("contentDom", "c();", 2));
		assertFalse(editor.addCKJScript("instanceReady", "x();"));
		assertFalse(editor.addFirstCKJScript("unknown", "x();"));
		assertFalse(editor.addCKJScript("contentDom", "", 0));
		assertTrue(editor.create().contains("'def_panel_content');} a();b();c(); },"));
	}

	@Test
	public void givesPartsForPagesThatLoadEditor() {
		FCKeditor editor = new FCKeditor(request(CHROME), "body");
		// The true flag wraps the textarea in a div, and false leaves the div out.
		String textarea = editor.getHTMLTextareaCKEditor(true).toString();
		assertTrue(textarea, textarea.startsWith("<div><textarea id=\"body\" name=\"body\""));
		assertTrue(textarea, textarea.endsWith("</textarea></div>"));
		assertFalse(editor.getHTMLTextareaCKEditor(false).toString().contains("<div>"));
		String script = editor.generateScriptCKEditorOnLoad().toString();
		assertTrue(script, script.startsWith("CKEDITOR.env.isCompatible=true;\n\tvar baseHref= CKEDITOR.basePath;\n\tCKEDITOR.replace( 'body',{\n"));
		assertTrue(script, script.endsWith("\t});\n"));
	}

	@Test
	public void setsBackgroundColourAndDataTarget() throws Exception {
		FCKeditor editor = new FCKeditor(request(CHROME), "body");
		String script = editor.generateScriptCKEditorOnLoad().toString();
		assertFalse(script.contains("addCss"));
		// Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
		// number of occurrences: by default two references to the editor id.
		assertEquals(2, script.split("document.getElementById\\('body'\\)", -1).length - 1);
		// A background colour adds an addCss call, which runs before replace, and a widget name
		// moves both element lookups to that id.
		editor.setEditingAreaBackgroundColor("#eeeeee");
		editor.setInputWidgetName("target");
		String html = editor.create();
		assertTrue(runScript(html).startsWith("body {background-color:#eeeeee}\nbody {"));
		assertEquals(2, html.split("document.getElementById\\('target'\\)", -1).length - 1);
	}

	@Test
	public void writesNumericSizeBareAndOtherQuoted() {
		// Only sizes that NumberUtils.isNumber accepts are written bare. "0700" has a leading zero
		// and "1e3" an exponent, so both stay quoted.
		String[][] sizes = { { "800", "800" }, { "12.5", "12.5" }, { "-3", "-3" }, { "100%", "'100%'" },
				{ "800px", "'800px'" }, { "0700", "'0700'" }, { "1e3", "'1e3'" } };
		for (String[] size : sizes) {
			FCKeditor editor = new FCKeditor(request(CHROME), "body");
			editor.setWidth(size[0]);
			editor.setHeight(size[0]);
			assertTrue(size[0], editor.generateScriptCKEditorOnLoad().toString()
					.contains("\twidth: " + size[1] + ",\n\theight: " + size[1] + ",\n"));
		}
		// An empty width and a null height leave both keys out of the config.
		FCKeditor editor = new FCKeditor(request(CHROME), "body", "", null, "Basic", "");
		assertFalse(editor.generateScriptCKEditorOnLoad().toString().matches("(?s).*(width|height):.*"));
	}

	@Test
	public void escapesValueToolbarAndWidgetName() {
		// The value is HTML-escaped, including double and single quotes, while the toolbar name
		// and the widget name are escaped as JavaScript strings.
		FCKeditor editor = new FCKeditor(request(CHROME), "body", "100%", "300", "it's\\", "<p class=\"x\">'&'</p>");
		editor.setInputWidgetName("a'b");
		String html = editor.create();
		assertTrue(html, html.contains(">&lt;p class=&quot;x&quot;&gt;&#39;&amp;&#39;&lt;/p&gt;</textarea>"));
		assertTrue(html, html.contains("\ttoolbar:'it\\'s\\\\',\n"));
		assertTrue(html, html.contains("document.getElementById('a\\'b')"));
	}
}
