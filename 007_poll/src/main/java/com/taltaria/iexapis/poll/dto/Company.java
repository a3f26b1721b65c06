package com.taltaria.iexapis.poll.dto;

import lombok.Data;

import org.springframework.cloud.gcp.data.datastore.core.mapping.Entity;
import org.springframework.data.annotation.Id;

@Data
@Entity
public class Company {
  /**
   * The company's symbol keys it; Stock.companySymbol refers to it.
   */
  @Id
  private String symbol;
}
