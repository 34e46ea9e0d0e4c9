package com.cysania.asutility;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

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
}
