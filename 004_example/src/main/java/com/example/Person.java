package com.example;

import org.springframework.cloud.gcp.data.datastore.core.mapping.Entity;
import org.springframework.data.annotation.Id;

/**
 * A person stored in Cloud Datastore, keyed by its Long id; the id is also stored as the property
 * {@code id}, which queries filter on.
 */
@Entity
public class Person {

	@Id
	private Long key;

	private Long id;

	public Long getId() {
		return key;
	}

	public void setId(Long id) {
		this.key = id;
		this.id = id;
	}
}
