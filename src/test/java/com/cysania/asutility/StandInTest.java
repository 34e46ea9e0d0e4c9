package com.cysania.asutility;

import com.cysania.asutility.ascs.DebugUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.AnalyticServer;

/** Starts the analytic-server stand-in, serving stubs/model.xml, for the tests of a class. */
public abstract class StandInTest {

	protected static AnalyticServer server;
	protected static String port;

	@BeforeAll
	static void start() throws Exception {
		server = new AnalyticServer(0, new File("stubs/model.xml"));
		port = String.valueOf(server.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** Prints the trace to a fresh string from now on. */
	protected static void trace() {
		DebugUtils.setDoTestOutput(true);
		DebugUtils.setPrintToString();
	}

	/** The given attribute of each element with the tag under element, in document order. */
	protected static List<String> values(Element element, String tag, String attribute) {
		List<String> values = new ArrayList<String>();
		NodeList list = element.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			values.add(((Element) list.item(i)).getAttribute(attribute));
		}
		return values;
	}
}
