/*
 * Spring Data repository giving CRUD access to Stock entities in Google Cloud Datastore through
 * inherited DatastoreRepository methods.
 */
package com.taltaria.iexapis.poll.dao;

import com.taltaria.iexapis.poll.dto.Stock;

import org.springframework.cloud.gcp.data.datastore.repository.DatastoreRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StockDao extends DatastoreRepository<Stock, String>{

}
