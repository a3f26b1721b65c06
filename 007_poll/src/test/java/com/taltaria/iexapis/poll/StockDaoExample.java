/*
 * Shows a save, lookup and delete cycle through StockDao against Google Cloud Datastore. The stock
 * helper gives each entity a key built from a chosen name, which lets findAllById and deleteById
 * address the entities by those same names. The application context is opened once, and every call
 * runs inside it.
 */
package com.taltaria.iexapis.poll;

import java.util.Arrays;

import com.google.cloud.Timestamp;
import com.taltaria.iexapis.poll.dao.StockDao;
import com.taltaria.iexapis.poll.dto.Stock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.gcp.data.datastore.core.DatastoreOperations;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Saves two stocks in the Datastore emulator, finds them back by their key names and deletes one.
 */
@SpringBootApplication
public class StockDaoExample {

  /**
   * The try-with-resources closes the Spring context after the last print, so the process ends
   * when main returns.
   */
  public static void main(String[] args) {
    try (ConfigurableApplicationContext context = SpringApplication.run(StockDaoExample.class, args)) {
      StockDao stocks = context.getBean(StockDao.class);
      DatastoreOperations datastore = context.getBean(DatastoreOperations.class);
      stocks.saveAll(Arrays.asList(stock(datastore, "s1", "AAPL", 189.5), stock(datastore, "s2", "MSFT", 410.25)));
      System.out.println("found: " + stocks.findAllById(Arrays.asList("s1", "s2")));
      stocks.deleteById("s1");
      System.out.println("after deleting s1: " + stocks.findAll());
    }
  }

  /**
   * The key comes from datastore.createKey with the given name, so "s1" here is the same id that
   * findAllById and deleteById take. Timestamp.now() stamps each stock with the time it was built.
   */
  static Stock stock(DatastoreOperations datastore, String name, String companySymbol, double price) {
    Stock stock = new Stock();
    stock.setPurchasedItemKey(datastore.createKey(Stock.class, name));
    stock.setDateTime(Timestamp.now());
    stock.setCompanySymbol(companySymbol);
    stock.setPrice(price);
    return stock;
  }
}
