/*
 * Checks the core plug-in against a live workspace. The property tester that decides Palm projects
 * is driven through a parsed enablement expression, the webOS tools' logger level is read after
 * the plug-in starts, and AppUtil's readers are fed good, broken and missing JSON files. Projects
 * are fetched or created by name, so a project left by an earlier run is reused.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.util.AppUtil;
import com.belraria.pdt.core.util.LogUtil;

public class CoreTest {

	/**
	 * Builds the enablement XML a plugin.xml would hold, with the property appended to the core
	 * plug-in's namespace, so "isPalmProject" becomes com.belraria.pdt.core.isPalmProject;
	 * forcePluginActivation lets the tester's plug-in be started if it is not yet active.
	 */
	private static EvaluationResult test(String property, Object receiver) throws Exception {
		String xml = "<enablement><test property=\"com.belraria.pdt.core." + property
				+ "\" forcePluginActivation=\"true\"/></enablement>";
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Expression expression = ExpressionConverter.getDefault().perform(element);
		// The receiver becomes the default variable that the test element evaluates against, with
		// no parent context.
		return expression.evaluate(new EvaluationContext(null, receiver));
	}

	/**
	 * Writes through the workspace API so the resource tree knows the change; force true
	 * overwrites a file even when it is out of sync with disk, and no local history is kept.
	 */
	static void write(IFile file, String content) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
	}

	/** Job 1: the nature and the property tester that places the PDT menus. */
	@Test
	public void natureDecidesPalmProjects() throws Exception {
		IProject palm = UiTestUtil.palmProject("naturePalm");
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("naturePlain");
		// Creating a project leaves it closed, so open is called whether it was just made or
		// reused.
		if (!plain.exists()) {
			plain.create(null);
		}
		plain.open(null);

		assertTrue(palm.hasNature(CorePlugin.PALM_NATURE_ID));
		assertTrue(palm.getNature(CorePlugin.PALM_NATURE_ID) != null, "nature class not registered");
		assertEquals(EvaluationResult.TRUE, test("isPalmProject", palm));
		assertEquals(EvaluationResult.TRUE, test("isMojoProject", palm.getFile("appinfo.json")));
		assertEquals(EvaluationResult.FALSE, test("isPalmProject", plain));

		// Closing makes the tester answer FALSE even for a project with the nature; reopening
		// restores it for the project list checks below.
		palm.close(null);
		assertEquals(EvaluationResult.FALSE, test("isPalmProject", palm));
		palm.open(null);

		assertTrue(Arrays.asList(CorePlugin.getDefault().getPalmProjects()).contains(palm));
		assertFalse(Arrays.asList(CorePlugin.getDefault().getPalmProjects()).contains(plain));
	}

	/** Job 14: -debug with the PDT options sets the webOS tools' log level. */
	@Test
	public void debugOptionsSetWebOsToolsLogging() {
		// Makes sure the plug-in has started before the logger level is read.
		CorePlugin.getDefault();
		assertEquals(Level.FINE, Logger.getLogger(LogUtil.WEBOS_LOGGER).getLevel());
	}

	@Test
	public void appUtilReadsGoodAndBrokenJson() throws Exception {
		IProject project = UiTestUtil.palmProject("appUtil");
		write(project.getFile("appinfo.json"), "{\"id\": \"com.example.reader\", \"title\": \"Reader\"}");
		write(project.getFile("packageinfo.json"), "{\"id\": \"com.example.pkg\", \"app\": \"com.example.reader\"}");
		// This text lacks its closing brace, so it is the broken case; no account file is written,
		// so that reader meets a missing file.
		write(project.getFile("services.json"), "{\"id\": \"com.example.service\"");
		write(project.getFile("framework_config.json"), "{\"logLevel\": 99}");

		assertEquals("com.example.reader", AppUtil.getAppId(project));
		assertEquals("Reader", AppUtil.getAppInfo(project).getString("title"));
		assertEquals("com.example.reader", AppUtil.getPackageInfo(project).getString("app"));
		assertEquals(99, AppUtil.getFrameworkConfig(project).getInt("logLevel"));
		assertNull(AppUtil.getServiceInfo(project), "broken JSON reads as null");
		assertNull(AppUtil.getAccountInfo(project), "missing file reads as null");

		// The reader that returned 99 above must now return null, so the result follows the file's
		// current content.
		write(project.getFile("framework_config.json"), "[broken");
		assertNull(AppUtil.getFrameworkConfig(project));

		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("appUtilPlain");
		if (!plain.exists()) {
			plain.create(null);
		}
		plain.open(null);
		write(plain.getFile("appinfo.json"), "{\"id\": \"com.example.plain\"}");
		// The project holds appinfo.json but was created without the Palm nature, so the null
		// shows that the nature decides, not the file.
		assertNull(AppUtil.getAppId(plain), "only Palm projects have app info");
	}
}
