package com.galtefen.html.editor.fck2;

import com.galtefen.vdp.utils.HTMLUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The configuration passed to the editor: CKEditor configuration names and their values, in the
 * order they were put.
 */
public class FCKeditorConfigurations extends LinkedHashMap<String, String> {

	/**
	 * The editor speaks the language of the request's locale.
	 */
	public FCKeditorConfigurations(HttpServletRequest request) {
		put("language", request.getLocale().getLanguage());
	}

	/**
	 * @return the entries as entries of a JavaScript object literal, without a trailing comma
	 */
	public String getAjaxJavascriptConfigParams() {
		StringBuffer ret = new StringBuffer();
		for (Iterator<Map.Entry<String, String>> iterator = entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			ret.append("\t" + entry.getKey() + ": '" + HTMLUtils.getJSString(entry.getValue()) + "'");
			if (iterator.hasNext())
				ret.append(",\n");
		}
		return ret.toString();
	}
}
