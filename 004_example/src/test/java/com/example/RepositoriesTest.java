/*
 * Starts the Datastore and Spanner emulators once for the class, each as a child process on a free
 * port. It then boots PersonRepositoryExample against both and creates the Spanner schema. The
 * tests run save, find and delete through both repositories and share the one context and the
 * emulators' stored data. stop closes the context before it destroys the processes.
 */
package com.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs both repositories against the Datastore and Spanner emulators of the machine's Cloud SDK,
 * started here on free ports.
 */
class RepositoriesTest {

	/**
	 * Install location of the Cloud SDK that both emulator command paths are built from.
	 */
	private static final String SDK = "/usr/lib/google-cloud-sdk";

	/**
	 * Every emulator process that was started, kept so that stop can destroy it even if a later
	 * startup step fails.
	 */
	private static final List<Process> emulators = new ArrayList<>();

	private static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		// The last argument of each command carries %d, which emulator replaces with the chosen
		// port.
		int datastorePort = emulator("datastore", System.getProperty("java.home") + "/bin/java", "-cp",
				SDK + "/platform/cloud-datastore-emulator/CloudDatastore.jar",
				"com.google.cloud.datastore.emulator.CloudDatastore", "start", "--testing", "--host=127.0.0.1", "--port=%d");
		int spannerPort = emulator("spanner", SDK + "/bin/cloud_spanner_emulator/emulator_main", "--host_port=127.0.0.1:%d");
		// These properties point the Datastore client at the emulator's host and port and the
		// Spanner client at its emulator host; this single context supplies both repositories.
		context = SpringApplication.run(PersonRepositoryExample.class,
				"--spring.cloud.gcp.datastore.host=127.0.0.1:" + datastorePort,
				"--spring.cloud.gcp.spanner.emulator-host=127.0.0.1:" + spannerPort);
		// The Trader table has to exist in the emulator before the trader test writes to it.
		TraderRepositoryExample.createSchema(context);
	}

	@AfterAll
	static void stop() {
		// context is still null if start failed before the application was built.
		if (context != null) {
			context.close();
		}
		emulators.forEach(Process::destroy);
	}

	@Test
	void personRepositorySavesFindsAndDeletes() {
		PersonRepository people = context.getBean(PersonRepository.class);
		people.saveAll(Arrays.asList(PersonRepositoryExample.person(1L), PersonRepositoryExample.person(2L)));
		// ids maps through getId, which returns the key, so this compares stored keys; the order
		// of the batch lookup is not assumed.
		assertThat(PersonRepositoryExample.ids(people.findAllById(Arrays.asList(1L, 2L)))).containsExactlyInAnyOrder(1L, 2L);
		people.deleteById(1L);
		assertThat(PersonRepositoryExample.ids(people.findAll())).containsExactly(2L);
	}

	@Test
	void personRepositoryFindsSingersById() {
		PersonRepository people = context.getBean(PersonRepository.class);
		people.saveAll(Arrays.asList(PersonRepositoryExample.person(101L), PersonRepositoryExample.person(202L),
				PersonRepositoryExample.person(303L)));
		// Of the three persons saved, the assertion expects only 202 to come back from
		// findSingersById(202).
		assertThat(PersonRepositoryExample.ids(people.findSingersById(202L))).containsExactly(202L);
	}

	@Test
	void traderRepositorySavesFindsAndDeletes() {
		TraderRepository traders = context.getBean(TraderRepository.class);
		traders.saveAll(Arrays.asList(TraderRepositoryExample.trader("t1"), TraderRepositoryExample.trader("t2")));
		assertThat(TraderRepositoryExample.ids(traders.findAllById(Arrays.asList("t1", "t2")))).containsExactlyInAnyOrder("t1", "t2");
		traders.deleteById("t1");
		assertThat(TraderRepositoryExample.ids(traders.findAll())).containsExactly("t2");
	}

	/** Starts an emulator on a free port (put in place of %d) and waits until it listens. */
	private static int emulator(String name, String... command) throws Exception {
		int port;
		// Binding port 0 makes the operating system pick a free port, and the socket is closed at
		// once so the emulator can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The array is cloned so the caller's copy is untouched, and only the last element is
		// formatted; for example, "--port=%d" with port 8432 becomes "--port=8432".
		String[] args = command.clone();
		args[args.length - 1] = String.format(args[args.length - 1], port);
		// Output and errors go to target/<name>-emulator.log, so the target directory must already
		// exist.
		Process process = new ProcessBuilder(args).redirectErrorStream(true)
				.redirectOutput(new File("target", name + "-emulator.log")).start();
		emulators.add(process);
		// Polls every 100 ms for up to 30 seconds, and each connect attempt waits at most 500 ms.
		for (long deadline = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try (Socket socket = new Socket()) {
				// A connect that succeeds means the emulator is listening; the probe socket is
				// closed as the port is returned.
				socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
				return port;
			}
			catch (IOException notYet) {
				// Waiting stops with an error once the process has exited or the deadline has
				// passed, and the last connect failure is kept as the cause.
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException(name + " emulator did not start", notYet);
				}
			}
		}
	}
}
