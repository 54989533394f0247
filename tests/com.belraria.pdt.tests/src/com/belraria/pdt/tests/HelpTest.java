/*
 * Checks the help contents through Eclipse's help system. The test finds the tools' table of
 * contents by its exact label and fetches each of its topic pages over HTTP from the running help
 * web application. It then points the SDK docs folder system property at a temporary directory and
 * checks that a framework page is served from there. The property is cleared in a finally block so
 * later tests see no override.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.server.WebappManager;
import org.junit.jupiter.api.Test;

import com.belraria.webos.sdk.SDK;

@SuppressWarnings("restriction")
public class HelpTest {

	/** A page as the Help window gets it: from the help web application, with the contents tree's query. */
	private static String page(String href) throws Exception {
		// The web application must be running before its host and port are read, and the assertion
		// fails the test if it could not be started.
		assertTrue(BaseHelpSystem.ensureWebappRunning(), "help web application");
		URL url = new URL("http://" + WebappManager.getHost() + ":" + WebappManager.getPort() + "/help/topic" + href + "?cp=0_1");
		InputStream in = url.openStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** Job 13: Help > Help Contents lists the PDT book and shows its pages. */
	@Test
	public void helpBookServesPages() throws Exception {
		IToc book = null;
		for (IToc toc : HelpSystem.getTocs()) {
			// The label is matched exactly; if several tocs carried it, the last one found would
			// be used.
			if ("Palm webOS Development Tools".equals(toc.getLabel())) {
				book = toc;
			}
		}
		assertNotNull(book, "PDT book in the help contents");
		assertNotNull(book.getTopic("/com.belraria.pdt.ui/docs/getting_started.html"));
		for (ITopic topic : book.getTopics()) {
			assertTrue(page(topic.getHref()).contains("Palm webOS SDK"), topic.getHref());
		}
		assertTrue(page("/com.belraria.pdt.ui/docs/toc.html").contains("<html>"));

		// The temporary docs folder holds only framework/public/index.html with a known marker, so
		// a match on "Mojo API" shows the page came from this folder.
		File docs = Files.createTempDirectory("sdkdocs").toFile();
		File index = new File(docs, "framework/public/index.html");
		index.getParentFile().mkdirs();
		Files.write(index.toPath(), "<html>Mojo API</html>".getBytes(StandardCharsets.UTF_8));
		System.setProperty(SDK.DOCS_FOLDER_PROPERTY, docs.getPath());
		try {
			assertTrue(page("/com.belraria.pdt.ui/docs/framework.html").contains("Mojo API"));
		} finally {
			System.clearProperty(SDK.DOCS_FOLDER_PROPERTY);
		}
	}
}
