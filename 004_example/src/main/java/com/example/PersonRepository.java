package com.example;

import java.util.List;

import org.springframework.cloud.gcp.data.datastore.repository.DatastoreRepository;
import org.springframework.cloud.gcp.data.datastore.repository.query.Query;
import org.springframework.data.repository.query.Param;

/**
 * Use a Spring Data repository -- similar to JPA with extensions
 * to Datastore Spring Data libraries.
 * Most of the implementation should be handled using Spring Data.
 * You should not need to implement code for fairly standard queries.
 */
public interface PersonRepository extends DatastoreRepository<Person, Long> {
	
	@Query("select * from |com.example.Person| where id = @id")
	public List<Person> findSingersById(@Param("id") Long id);

}
