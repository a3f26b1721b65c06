/*
 * Datastore entity holding one stock price at a point in time; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.taltaria.iexapis.poll.dto;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Key;

import lombok.Data;

import org.springframework.cloud.gcp.data.datastore.core.mapping.Entity;
import org.springframework.cloud.gcp.data.datastore.core.mapping.Unindexed;
import org.springframework.data.annotation.Id;

@Data
@Entity
public class Stock {
  /**
   * The Datastore Key itself serves as the entity identifier.
   */
  @Id
  Key purchasedItemKey;
  private Timestamp dateTime;
  private String companySymbol;
  /**
   * Unindexed, so Datastore queries cannot filter or sort on price.
   */
  @Unindexed
  private double price;
}
