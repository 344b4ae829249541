package com.galtefen.html.editor.fck2;

import com.galtefen.commons.utils.ClientHelper;
import com.galtefen.commons.utils.NumberUtils;
import com.galtefen.vdoc.core.services.ConfigurationServiceBean;
import com.galtefen.vdp.utils.HTMLUtils;
import com.galtefen.vdp.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.turbine.services.resources.TurbineResources;

/**
 * Wrapper class that integrates the editor into Java environments.
 * <p>
 * To create a new instance of this class use: FCKeditor fckEditor = new
 * FCKeditor(HttpServletRequest, myInstanceName); <br>
 * fckEditor.setHeight("600"); <br>
 * ... <br>
 * out.println( fckEditor.create() );
 * 
 */
public class FCKeditor {
	// Default path of the editor, relative to the context path
	public static final String EXTERNAL_TOOLS_DEFAULT_FCKEDITOR = "/external-tools/ckeditor/";

	/**
	 * This field is dereferenced when the script is generated, so setConfig(null) makes
	 * generateScriptCKEditorOnLoad fail.
	 */
	private FCKeditorConfigurations oConfig;

	/**
	 * This proprety specify the Instance Name on which a field is created: FCK
	 * (HTML Code)
	 */
	private String instanceName;

	/**
	 * The value of the textarea.
	 */
	private String value = "";

	/**
	 * Path where the FCKeditor is located. It is relative to the context path
	 * of the webcontainer
	 */
	private String basePath;

	/**
	 * The name of the Toolbar to load
	 */
	private String toolbarSet = "VDoc";

	/**
	 * The width of the editor (ex. 800 or 100%)
	 */
	private String width = "100%";

	/**
	 * The height of the editor (ex. 200)
	 */
	private String height = "300";

	/**
	 * The id of the input that receives the editor data; when empty the
	 * instance name is used
	 */
	private String inputWidgetName;

	/*
	 * collection where save js events
	 */
	private Map<String, LinkedList<String>> jsEvents = new HashMap<>();

	/**
	 * The editing area background color of the editor: for example:
	 * 'transparent' with rgb value or named color. On default the value is null
	 * (default background)
	 */
	private String editingAreaBackgroundColor = null;

	HttpServletRequest request;

	/**
	 * @return The field instance name
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * @return The field inputWidgetName
	 */
	public String getInputWidgetName() {
		return inputWidgetName;
	}

	/**
	 * Set the field name
	 */
	public void setInstanceName(String value) {
		instanceName = value;
	}

	/**
	 * Set the field inputWidgetName
	 */
	public void setInputWidgetName(String value) {
		inputWidgetName = value;
	}

	/**
	 * @return The HTML code of the editor (or textarea)
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set the value (HTML code) of the editor (or textarea)
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The path where the FCKeditor is installed (relative to the context path
	 * of the webcontainer)
	 */
	public String getBasePath() {
		return basePath;
	}

	/**
	 * The path where the FCKeditor is installed (relative to the context path
	 * of the webcontainer)
	 */
	public void setBasePath(String value) {
		basePath = value;
	}

	/**
	 * Get the toolbar name of the editor
	 */
	public String getToolbarSet() {
		return toolbarSet;
	}

	/**
	 * Set the toolbar name of the editor
	 */
	public void setToolbarSet(String value) {
		toolbarSet = value;
	}

	/**
	 * The width of the editor (ex. 800 or 100%)
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * Set the width of the editor (ex. 800 or 100%)
	 */
	public void setWidth(String value) {
		width = value;
	}

	/**
	 * The height of the editor (ex. 200)
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * Set the height of the editor (ex. 200)
	 */
	public void setHeight(String value) {
		height = value;
	}

	/**
	 * The configuration passed to the editor
	 * 
	 * @return the editor configuration
	 */
	public FCKeditorConfigurations getConfig() {
		return oConfig;
	}

	/**
	 * The configuration passed to the editor
	 * 
	 * @param value
	 */
	public void setConfig(FCKeditorConfigurations value) {
		oConfig = value;
	}

	/**
	 * The editing area background color of the editor: for example:
	 * 'transparent' with rgb value or named color. On default the value is null
	 * (default background)
	 */
	public String getEditingAreaBackgroundColor() {
		return editingAreaBackgroundColor;
	}

	/**
	 * The editing area background color of the editor: for example:
	 * 'transparent' with rgb value or named color. On default the value is null
	 * (default background)
	 */
	public void setEditingAreaBackgroundColor(String editingAreaBackgroundColor) {
		this.editingAreaBackgroundColor = editingAreaBackgroundColor;
	}

	/**
	 * The request must be non-null. It is read here for the context path and again by every
	 * isCompatible call.
	 */
	public FCKeditor(HttpServletRequest req) {
		request = req;
		// Unlike the other constructors, this one ignores the fckeditor.path setting and always
		// uses the default path.
		basePath = request.getContextPath() + EXTERNAL_TOOLS_DEFAULT_FCKEDITOR;
		initializeJsEvents();
		oConfig = new FCKeditorConfigurations(req);
	}

	public FCKeditor(HttpServletRequest req, String parInstanceName) {
		request = req;
		basePath = request.getContextPath() + TurbineResources.getString("fckeditor.path", EXTERNAL_TOOLS_DEFAULT_FCKEDITOR);
		instanceName = parInstanceName;
		initializeJsEvents();
		oConfig = new FCKeditorConfigurations(req);
	}

	public FCKeditor(HttpServletRequest req, String parInstanceName, String parWidth, String parHeight,
			String parToolbarSet, String parValue) {
		request = req;
		basePath = request.getContextPath() + TurbineResources.getString("fckeditor.path", EXTERNAL_TOOLS_DEFAULT_FCKEDITOR);
		instanceName = parInstanceName;
		width = parWidth;
		height = parHeight;
		toolbarSet = parToolbarSet;
		value = parValue;
		initializeJsEvents();
		oConfig = new FCKeditorConfigurations(req);
	}

	public boolean isCompatible() {
		// Test the browser using the request object
		String userAgent = request.getHeader("user-agent");
		// A request with no user-agent header gets only the plain textarea, with no editor script.
		if (userAgent == null)
			return false;
		String browser = ClientHelper.getBrowser(userAgent);
		String version = ClientHelper.getBrowserVersion(userAgent);
		if (browser.equals("msie") || browser.equals("modernie") || browser.equals("firefox")
				|| browser.equals("chrome") || browser.equals("edge") || browser.equals("gecko")) {
			return true;
		} else if (browser.equals("safari")) {
			try {
				// Only a whole-number version passes. A value such as "3.1" throws, which counts
				// as incompatible, and so does any version below 30.
				int safariVersion = Integer.parseInt(version);
				if (safariVersion < 30)
					return false;
				else
					return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Perform HTML Encode to a String
	 * 
	 * @param txt
	 * @return the encoded text
	 */
	private String HTMLEncode(String txt) {
		if (txt == null)
			txt = "";
		// The ampersand must be replaced first. Otherwise the "&" inside the entities added by the
		// later replacements would be escaped a second time.
		txt = txt.replaceAll("&", "&amp;");
		txt = txt.replaceAll("<", "&lt;");
		txt = txt.replaceAll(">", "&gt;");
		txt = txt.replaceAll("\"", "&quot;");
		txt = txt.replaceAll("'", "&#39;");
		return txt;
	}

	/**
	 * @return The HTML that must be include in your pages to display the editor
	 */
	public String create() {
		StringBuffer ret = new StringBuffer();
		ret.append("<div>");
		if (isCompatible()) {
			// The timestamp changes the script URL whenever it changes, so browsers do not reuse a
			// cached copy.
			ret.append("<script type=\"text/javascript\" src=\"" + basePath + "ckeditor.js?v=" + ConfigurationServiceBean.LAST_APPLYCONFIG_TIMESTAMP
					+ "\"></script>");
			ret.append(getHTMLTextareaCKEditor(false));
			ret.append("<script>");
			// The wrapper function is named after instanceName, so instanceName must be usable
			// inside a JavaScript identifier. Two editors with the same name on one page define
			// the same function.
			ret.append("function VDocCKEditor_" + instanceName + "() {\n");
			ret.append(generateScriptCKEditorOnLoad());
			ret.append("};\n");
			ret.append("VDocCKEditor_" + instanceName + "();\n");
			ret.append("</script>");
		} else {
			ret.append(getHTMLTextareaCKEditor(false));
		}
		ret.append("</div>");
		return ret.toString();
	}

	/**
	 * Generate an StringBuffer with the textarea used by the CKEditor, this
	 * method is accessible for external access
	 * 
	 * @param addDiv
	 * @return the textarea HTML
	 */
	public StringBuffer getHTMLTextareaCKEditor(boolean addDiv) {
		StringBuffer htmlTextareaCKEditor = new StringBuffer();
		if (addDiv) {
			htmlTextareaCKEditor.append("<div>");
		}

		String encodedValue = HTMLEncode(value);
		if (isCompatible()) {

			htmlTextareaCKEditor.append("<textarea id=\"" + instanceName + "\" name=\"" + instanceName
					+ "\" rows=\"4\" cols=\"40\" style=\"WIDTH: " + width + "; HEIGHT: " + height + "\" wrap=\"virtual\">"
					+ encodedValue + "</textarea>");
		} else {
			htmlTextareaCKEditor.append("<TEXTAREA name=\"" + instanceName + "\" rows=\"4\" cols=\"40\" style=\"WIDTH: "
					+ width + "; HEIGHT: " + height + "\" wrap=\"virtual\">" + encodedValue + "</TEXTAREA>");
		}

		if (addDiv) {
			htmlTextareaCKEditor.append("</div>");
		}

		return htmlTextareaCKEditor;
	}

	/**
	 * Every declared String constant of FCKEditorJSEvents with a non-null value becomes a key with
	 * an empty list. Adding a constant there is enough to make a new event accept scripts.
	 * field.get(null) works because interface fields are static.
	 */
	private void initializeJsEvents() {
		Class objectClass = FCKEditorJSEvents.class;

		for (int idx = 0; idx < objectClass.getDeclaredFields().length; idx++) {
			Field field = objectClass.getDeclaredFields()[idx];
			try {
				if (field.getType().getCanonicalName().equals(String.class.getCanonicalName())) {

					if (field.get(null) != null) {
						jsEvents.put(field.get(null).toString(), new LinkedList<String>());
					}
				}
			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			}
		}

	}

	private boolean allowAddJScript(String eventtype) {
		return jsEvents.containsKey(eventtype) && jsEvents.get(eventtype) != null;
	}

	/**
	 * add a new js code to the js stack
	 * 
	 * @param eventtype
	 * @param javaScript
	 * @return
	 */
	public boolean addCKJScript(String eventtype, String javaScript) {
		// verifico che sia un evento gestito
		if (!allowAddJScript(eventtype) || StringUtils.isEmpty(javaScript)) {
			return false;
		}

		// LinkedList.add always returns true, so false here only means the event is unknown or the
		// script is empty.
		return jsEvents.get(eventtype).add(javaScript);
	}

	/**
	 * add a new js code to the js stack
	 * 
	 * @param eventtype
	 * @param javaScript
	 * @return
	 */
	public boolean addCKJScript(String eventtype, String javaScript, int index) {
		// verifico che sia un evento gestito
		if (!allowAddJScript(eventtype) || StringUtils.isEmpty(javaScript)) {
			// An unknown event or an empty script adds nothing. Otherwise the index must lie
			// between 0 and the list size, or LinkedList throws IndexOutOfBoundsException.
			return false;
		}

		jsEvents.get(eventtype).add(index, javaScript);
		return true;
	}

	/**
	 * add a new js code to the js stack
	 * 
	 * @param eventtype
	 * @param javaScript
	 * @return
	 */
	public boolean addFirstCKJScript(String eventtype, String javaScript) {
		// verifico che sia un evento gestito
		if (!allowAddJScript(eventtype) || StringUtils.isEmpty(javaScript)) {
			return false;
		}

		jsEvents.get(eventtype).addFirst(javaScript);
		return true;
	}

	/**
	 * Scripts are joined with no separator, so each fragment must end with its own ";". Example:
	 * ["a();", "b();"] with addfunction gives " function(evt){a();b();}". Without addfunction it
	 * gives "a();b();". An unknown event, or a list holding only empty scripts, gives "".
	 */
	private String getFullJScriptCKEvent(String eventtype, boolean addfunction) {
		LinkedList<String> javaScripts = (StringUtils.isEmpty(eventtype) || jsEvents.get(eventtype) == null) ? null
				: jsEvents.get(eventtype);

		if (javaScripts == null) {
			return "";
		}
		String events = "";
		for (Iterator<String> iterator = javaScripts.iterator(); iterator.hasNext();) {
			String javaScript = iterator.next();
			if (StringUtils.isEmpty(javaScript)) {
				continue;
			}

			if (StringUtils.isEmpty(events) && addfunction) {
				events = " function(evt){";

			}
			events = events + javaScript;
		}

		if (!StringUtils.isEmpty(events) && addfunction) {
			events = events + "}";
		}

		return StringUtils.isEmpty(events) ? "" : events;
	}

	public StringBuffer generateScriptCKEditorOnLoad() {
		StringBuffer ret = new StringBuffer();

		// This is set before replace so CKEditor does not refuse to start after the server-side
		// browser check has passed.
		ret.append("CKEDITOR.env.isCompatible=true;\n");
		if (isCompatible()) {
			ret.append("\tvar baseHref= CKEDITOR.basePath;\n");
		}

		// Imposta il colore di background se la proprietà è valorizzata
		if (StringUtils.isNotEmpty(getEditingAreaBackgroundColor())) {
			// The color is placed unescaped inside a single-quoted JS string, so it must not
			// contain a quote.
			ret.append("\tCKEDITOR.addCss('body {background-color:" + getEditingAreaBackgroundColor() + "}');\n");
		}

		// CKEDITOR.replace finds the textarea by id. Only the compatible branch of
		// getHTMLTextareaCKEditor writes an id attribute.
		ret.append("\tCKEDITOR.replace( '" + instanceName + "',{\n");
		ret.append("\tallowedContent: true,\n");
		ret.append("\tfullPage: false,\n");

		if (StringUtils.isNotEmpty(getWidth())) {
			// A numeric size is emitted bare and any other value is quoted: "800" gives width:
			// 800, while "100%" gives width: '100%'.
			if (!NumberUtils.isNumber(getWidth())) {
				ret.append("\twidth: '" + getWidth() + "',\n");
			} else {
				ret.append("\twidth: " + getWidth() + ",\n");
			}
		}
		if (StringUtils.isNotEmpty(getHeight())) {
			if (!NumberUtils.isNumber(getHeight())) {
				ret.append("\theight: '" + getHeight() + "',\n");
			} else {
				ret.append("\theight: " + getHeight() + ",\n");
			}
		}
		ret.append("\ttoolbar:'" + HTMLUtils.getJSString(getToolbarSet()) + "',\n");
		// This call needs a non-null config. Its output sits between the toolbar entry and the
		// "on" block, so it must be object-literal entries without a trailing comma.
		ret.append(oConfig.getAjaxJavascriptConfigParams() + ",\n");

		ret.append("\ton: {\n");

		ret.append(
				"\t\t\t\tmode: function( evt ) {if(evt.editor!=null && evt.editor.mode=='source'){vdpCommonsCKEditorIsModeSource=true;}else{vdpCommonsCKEditorIsModeSource=false;}},");
		// The registered contentDom scripts are inlined into this handler's body (addfunction
		// false), so they run after the iframe resize and can use evt.
		ret.append(
				"\t\t\t\tcontentDom: function( evt ) {if(parent.document.getElementById('def_panel_iframe')!=null){parent.resizeLocalIFrame(parent.document.getElementById('def_panel_iframe'), 'def_panel_content');} "
						+ getFullJScriptCKEvent(FCKEditorJSEvents.CONTENTDOM, false) + " },");

		ret.append(
				"\t\t\t\tblur: function(evt){try{if(evt!=null && evt.editor!=null){var id = evt.editor.container.getId();var widget = $('#right');if(widget!=null && widget.length>0){$(':tabbable:last',widget.find('form')).focus();}}}catch(e){alert(e.description);}},");

		ret.append("\t\t\t\tdialogShow: function( evt ) {if(evt.data.getName()=='flash'){evt.data.resize(570,310);}},");

		ret.append("\t\t\t\tinstanceReady:function(evt){\n");
		ret.append("\t\t\t\t\t\ttry\n");
		ret.append("\t\t\t\t\t\t{\n");
		ret.append("\t\t\t\t\t\t\tvar editor = evt.editor;\n");
		// When no input widget name is set, the editor's own textarea id is used. The editor data
		// is copied into that element when the instance is ready and again when it is destroyed.
		ret.append("\t\t\t\t\t\t\tvar inputValue = document.getElementById('"
				+ HTMLUtils.getJSString(StringUtils.isEmpty(getInputWidgetName()) ? instanceName : getInputWidgetName())
				+ "');\n");
		ret.append("\t\t\t\t\t\t\tif(editor && inputValue){\n");
		ret.append("\t\t\t\t\t\t\t\tinputValue.value = editor.getData();\n");
		ret.append("\t\t\t\t\t\t\t}\n");
		ret.append("\t\t\t\t\t\t}catch(e){\n");
		ret.append("\t\t\t\t\t\t\talert(e.description);\n");
		ret.append("\t\t\t\t\t\t}\n");
		ret.append("\t\t\t\t},\n");
		ret.append("\t\t\t\tinstanceDestroyed:function(evt){\n");
		ret.append("\t\t\t\t\t\ttry\n");
		ret.append("\t\t\t\t\t\t{\n");
		ret.append("\t\t\t\t\t\t\tvar editor = evt.editor;\n");
		ret.append("\t\t\t\t\t\t\tvar inputValue = document.getElementById('"
				+ HTMLUtils.getJSString(StringUtils.isEmpty(getInputWidgetName()) ? instanceName : getInputWidgetName())
				+ "');\n");
		ret.append("\t\t\t\t\t\t\tif(editor && inputValue){\n");
		ret.append("\t\t\t\t\t\t\t\tinputValue.value = editor.getData();\n");
		ret.append("\t\t\t\t\t\t\t\teditor = null;\n");
		ret.append("\t\t\t\t\t\t\t}\n");
		ret.append("\t\t\t\t\t\t}catch(e){\n");
		ret.append("\t\t\t\t\t\t\talert(e.description);\n");
		ret.append("\t\t\t\t\t\t}\n");
		ret.append("\t\t\t\t}\n");
		ret.append("\t\t\t}\n");
		ret.append("\t});\n");
		return ret;
	}

	/**
	 * Names of the editor events that accept additional javascript; each String
	 * constant is registered in the js events collection
	 */
	public interface FCKEditorJSEvents {
		String CONTENTDOM = "contentDom";
	}
}
