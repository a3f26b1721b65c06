/*
 * Spring Boot application that takes its Datastore settings from its arguments. It writes the
 * companies AAPL and MSFT through CompanyDao, prints the lookup by symbol, deletes AAPL and prints
 * what remains. DaosTest reuses the company helper.
 */
package com.taltaria.iexapis.poll;

import java.util.Arrays;

import com.taltaria.iexapis.poll.dao.CompanyDao;
import com.taltaria.iexapis.poll.dto.Company;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Saves two companies in the Datastore emulator, finds them back by symbol and deletes one.
 */
@SpringBootApplication
public class CompanyDaoExample {

  public static void main(String[] args) {
    try (ConfigurableApplicationContext context = SpringApplication.run(CompanyDaoExample.class, args)) {
      CompanyDao companies = context.getBean(CompanyDao.class);
      companies.saveAll(Arrays.asList(company("AAPL"), company("MSFT")));
      System.out.println("found: " + companies.findAllById(Arrays.asList("AAPL", "MSFT")));
      companies.deleteById("AAPL");
      // The printed form comes from the toString that Lombok's @Data generates for Company.
      System.out.println("after deleting AAPL: " + companies.findAll());
    }
  }

  /**
   * The symbol is the entity's key, so it is all a Company needs to be saved and found by id.
   */
  static Company company(String symbol) {
    Company company = new Company();
    company.setSymbol(symbol);
    return company;
  }
}
