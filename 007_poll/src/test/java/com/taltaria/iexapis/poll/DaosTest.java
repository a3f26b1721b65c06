/*
 * Starts one Datastore emulator process for the class on a free port and waits until it accepts
 * connections. It then boots StockDaoExample against it and runs save, find and delete through
 * both StockDao and CompanyDao. Both tests share the context and the emulator's stored data. stop
 * closes the context before it destroys the process.
 */
package com.taltaria.iexapis.poll;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import com.taltaria.iexapis.poll.dao.CompanyDao;
import com.taltaria.iexapis.poll.dao.StockDao;
import com.taltaria.iexapis.poll.dto.Company;
import com.taltaria.iexapis.poll.dto.Stock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.gcp.data.datastore.core.DatastoreOperations;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs both DAOs against the Datastore emulator of the machine's Cloud SDK, started here on a free port.
 */
class DaosTest {

  private static Process emulator;

  private static ConfigurableApplicationContext context;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 makes the operating system choose a free port, and the socket is closed before the
    // emulator starts so the emulator can bind that port.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Runs the emulator jar from the Cloud SDK install on the current JVM; output goes to
    // target/datastore-emulator.log, whose directory must already exist.
    emulator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        "/usr/lib/google-cloud-sdk/platform/cloud-datastore-emulator/CloudDatastore.jar",
        "com.google.cloud.datastore.emulator.CloudDatastore", "start", "--testing", "--host=127.0.0.1", "--port=" + port)
        .redirectErrorStream(true).redirectOutput(new File("target", "datastore-emulator.log")).start();
    // Polls every 100 ms for at most 30 seconds, each connect waiting up to 500 ms; the first
    // connect that succeeds ends the wait.
    for (long deadline = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
        break;
      } catch (IOException notYet) {
        // Fails early if the emulator process has exited, or once the deadline passes, with the
        // last connect error as the cause.
        if (!emulator.isAlive() || System.currentTimeMillis() > deadline) {
          throw new IllegalStateException("datastore emulator did not start", notYet);
        }
      }
    }
    // Only the Datastore host is passed, which points the Datastore client at the emulator; both
    // DAO beans come from this one context.
    context = SpringApplication.run(StockDaoExample.class, "--spring.cloud.gcp.datastore.host=127.0.0.1:" + port);
  }

  @AfterAll
  static void stop() {
    // Each resource may still be null if start failed before it was set.
    if (context != null) {
      context.close();
    }
    if (emulator != null) {
      emulator.destroy();
    }
  }

  @Test
  void stockDaoSavesFindsAndDeletes() {
    StockDao stocks = context.getBean(StockDao.class);
    DatastoreOperations datastore = context.getBean(DatastoreOperations.class);
    // StockDaoExample.stock is given the DatastoreOperations bean along with the ids s1 and s2
    // that the later lookups use.
    Stock first = StockDaoExample.stock(datastore, "s1", "AAPL", 189.5);
    Stock second = StockDaoExample.stock(datastore, "s2", "MSFT", 410.25);
    stocks.saveAll(Arrays.asList(first, second));
    // Compares whole Stock objects through their equals, so the loaded entities must match the
    // saved ones.
    assertThat(stocks.findAllById(Arrays.asList("s1", "s2"))).containsExactlyInAnyOrder(first, second);
    stocks.deleteById("s1");
    assertThat(stocks.findAll()).containsExactly(second);
  }

  @Test
  void companyDaoSavesFindsAndDeletes() {
    CompanyDao companies = context.getBean(CompanyDao.class);
    companies.saveAll(Arrays.asList(CompanyDaoExample.company("AAPL"), CompanyDaoExample.company("MSFT")));
    // Compares symbols only, since extracting maps each Company to its key.
    assertThat(companies.findAllById(Arrays.asList("AAPL", "MSFT")))
        .extracting(Company::getSymbol).containsExactlyInAnyOrder("AAPL", "MSFT");
    companies.deleteById("AAPL");
    assertThat(companies.findAll()).extracting(Company::getSymbol).containsExactly("MSFT");
  }
}
