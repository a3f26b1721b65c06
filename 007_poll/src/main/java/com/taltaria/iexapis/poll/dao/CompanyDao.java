/*
 * Spring Data repository giving CRUD access to Company entities stored in Google Cloud Datastore,
 * identified by String ids.
 */
package com.taltaria.iexapis.poll.dao;

import com.taltaria.iexapis.poll.dto.Company;

import org.springframework.cloud.gcp.data.datastore.repository.DatastoreRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CompanyDao extends DatastoreRepository<Company, String> {
}
