/*
 * Spring Boot application for the Datastore emulator. main goes through PersonRepository: it saves
 * persons 1 and 2, prints their ids found by id, deletes 1, prints the ids left and prints what
 * findSingersById(2) returns. RepositoriesTest reuses the person and ids helpers.
 */
package com.example;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Saves two people in the Datastore emulator, finds them back, deletes one and runs findSingersById.
 */
@SpringBootApplication
public class PersonRepositoryExample {

	public static void main(String[] args) {
		try (ConfigurableApplicationContext context = SpringApplication.run(PersonRepositoryExample.class, args)) {
			PersonRepository people = context.getBean(PersonRepository.class);
			people.saveAll(Arrays.asList(person(1L), person(2L)));
			System.out.println("found: " + ids(people.findAllById(Arrays.asList(1L, 2L))));
			people.deleteById(1L);
			System.out.println("after deleting 1: " + ids(people.findAll()));
			System.out.println("findSingersById(2): " + ids(people.findSingersById(2L)));
		}
	}

	/**
	 * setId fills both the Datastore key and the stored id property, so lookups by key and queries
	 * on the id property both see the same value.
	 */
	static Person person(Long id) {
		Person person = new Person();
		person.setId(id);
		return person;
	}

	static List<Long> ids(Iterable<Person> people) {
		// Maps each entity through getId, which returns the key, and keeps the order in which the
		// result is iterated.
		return StreamSupport.stream(people.spliterator(), false).map(Person::getId).collect(Collectors.toList());
	}
}
