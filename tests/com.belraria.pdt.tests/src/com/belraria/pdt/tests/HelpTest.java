package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;
import org.eclipse.help.internal.util.ResourceLocator;
import org.junit.jupiter.api.Test;

import com.belraria.webos.sdk.SDK;

@SuppressWarnings("restriction")
public class HelpTest {

	private static String page(String href) throws Exception {
		InputStream in = ResourceLocator.openFromProducer(Platform.getBundle("com.belraria.pdt.ui"), href, Locale.getDefault().toString());
		assertNotNull(in, href);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** Job 13: the PDT book and its pages, made by the content producer. */
	@Test
	public void helpBookServesPages() throws Exception {
		IToc book = null;
		for (IToc toc : HelpSystem.getTocs()) {
			if ("Palm webOS Development Tools".equals(toc.getLabel())) {
				book = toc;
			}
		}
		assertNotNull(book, "PDT book in the help contents");
		assertNotNull(book.getTopic("/com.belraria.pdt.ui/docs/getting_started.html"));
		for (ITopic topic : book.getTopics()) {
			assertTrue(page(topic.getHref().substring("/com.belraria.pdt.ui/".length())).contains("Palm webOS SDK"));
		}
		assertTrue(page("docs/toc.html").contains("<html>"));

		File docs = Files.createTempDirectory("sdkdocs").toFile();
		File index = new File(docs, "framework/public/index.html");
		index.getParentFile().mkdirs();
		Files.write(index.toPath(), "<html>Mojo API</html>".getBytes(StandardCharsets.UTF_8));
		System.setProperty(SDK.DOCS_FOLDER_PROPERTY, docs.getPath());
		try {
			assertTrue(page("docs/framework.html").contains("Mojo API"));
		} finally {
			System.clearProperty(SDK.DOCS_FOLDER_PROPERTY);
		}
	}
}
