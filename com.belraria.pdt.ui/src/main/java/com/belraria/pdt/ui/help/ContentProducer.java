/*
 * Supplies help pages requested for this UI plug-in. The table-of-contents and getting-started
 * paths receive a fixed HTML page. The framework path is served from framework/public/index.html
 * under the SDK's docs folder, and falls back to the same fixed page when that file cannot be
 * found. Any other plug-in or path gets null.
 */
package com.belraria.pdt.ui.help;

import com.belraria.pdt.ui.UIPlugin;
import com.belraria.webos.sdk.SDK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.eclipse.help.IHelpContentProducer;

public class ContentProducer implements IHelpContentProducer {

	private static final String DEFAULT_HTML = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" " +
			"\"http://www.w3.org/TR/html4/loose.dtd\"><html><head>" +
			"    <title>Palm webOS SDK</title></head><body>" +
			"\tPlease refer to the <a href=\"http://developer.belraria.com\">Palm Developer Portal</a> for more information." +
			"</body></html>";

	/* (non-Javadoc)
	 * @see org.eclipse.help.IHelpContentProducer#getInputStream(java.lang.String, java.lang.String, java.util.Locale)
	 */
	public InputStream getInputStream(String pluginId, String href, Locale locale) {
		// Strips any query string, so "docs/toc.html?x=1" is matched as "docs/toc.html".
		href = href.split("\\?")[0];
		if (pluginId.equals(UIPlugin.PLUGIN_ID)) {
			// Documentation table of contents main page.
			if (href.equals("docs/toc.html")) {
				try {
					// UTF-8 is a charset every Java runtime must support, so this catch is not
					// expected to run.
					return new ByteArrayInputStream(DEFAULT_HTML.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
			
			// Getting started page.
			if (href.equals("docs/getting_started.html")) {
				try {
					return new ByteArrayInputStream(DEFAULT_HTML.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}

			// Framework API documentation page.
			if (href.equals("docs/framework.html")) {
				// A null docs folder, a missing folder and a missing index file each fall through
				// to the fixed page below.
				String docFolder = SDK.getInfo().getDocsFolder();
				if (docFolder != null) {
					File docFolderFile = new File(docFolder);
					if (docFolderFile.exists()) {
						// The index file path is built by appending to the folder's absolute path.
						File docFile = new File(docFolderFile.getAbsolutePath() + "/framework/public/index.html");
						if (docFile.exists()) {
							try {
								// The file was just found to exist, but it can still fail to open;
								// that case also ends at the fixed page.
								return new FileInputStream(docFile);
							} catch (FileNotFoundException e) {
								// Do nothing.
							}
						}
					}
				}
				return new ByteArrayInputStream(DEFAULT_HTML.getBytes());
			}
		}
		return null;
	}

}
