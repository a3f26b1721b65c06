/*
 * Spring Boot application for the Spanner emulator. main first builds the schema, then saves t1
 * and t2 through TraderRepository, prints what findAllById returns, deletes t1 and prints the
 * rest. RepositoriesTest calls createSchema right after its context starts. The instance and
 * database names come from the DatabaseIdProvider bean, so they follow the application's Spanner
 * settings.
 */
package com.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.google.cloud.spanner.InstanceAdminClient;
import com.google.cloud.spanner.InstanceConfigId;
import com.google.cloud.spanner.InstanceId;
import com.google.cloud.spanner.InstanceInfo;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.SpannerException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.gcp.data.spanner.core.admin.DatabaseIdProvider;
import org.springframework.cloud.gcp.data.spanner.core.admin.SpannerDatabaseAdminTemplate;
import org.springframework.cloud.gcp.data.spanner.core.admin.SpannerSchemaUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Creates the Spanner instance, database and Trader table in the emulator, then saves two traders,
 * finds them back and deletes one.
 */
@SpringBootApplication
public class TraderRepositoryExample {

	public static void main(String[] args) throws Exception {
		try (ConfigurableApplicationContext context = SpringApplication.run(TraderRepositoryExample.class, args)) {
			// Has to run before any repository call, because a fresh emulator has neither the
			// instance nor the table.
			createSchema(context);
			TraderRepository traders = context.getBean(TraderRepository.class);
			traders.saveAll(Arrays.asList(trader("t1"), trader("t2")));
			System.out.println("found: " + ids(traders.findAllById(Arrays.asList("t1", "t2"))));
			traders.deleteById("t1");
			System.out.println("after deleting t1: " + ids(traders.findAll()));
		}
	}

	/** Creates the instance, then the database with the table the Trader entity maps to, where missing. */
	static void createSchema(ApplicationContext context) throws Exception {
		InstanceId instance = context.getBean(DatabaseIdProvider.class).get().getInstanceId();
		InstanceAdminClient instances = context.getBean(Spanner.class).getInstanceAdminClient();
		try {
			// Any SpannerException from this lookup, such as the one for an instance that does not
			// exist, leads to an attempt to create the instance.
			instances.getInstance(instance.getInstance());
		}
		catch (SpannerException missing) {
			// Uses the emulator's instance config with one node; get() blocks until the create
			// operation finishes, so the database can be created next.
			instances.createInstance(InstanceInfo.newBuilder(instance)
					.setInstanceConfigId(InstanceConfigId.of(instance.getProject(), "emulator-config"))
					.setDisplayName(instance.getInstance()).setNodeCount(1).build()).get();
		}
		SpannerDatabaseAdminTemplate admin = context.getBean(SpannerDatabaseAdminTemplate.class);
		// When the configured database is missing, the DDL runs with the create-database flag set,
		// so the database and the Trader table are made in one step; an existing database is left
		// unchanged.
		if (!admin.databaseExists()) {
			// SpannerSchemaUtils derives the CREATE TABLE statement from the Trader mapping, where
			// id is the primary key.
			admin.executeDdlStrings(Collections.singletonList(
					context.getBean(SpannerSchemaUtils.class).getCreateTableDdlString(Trader.class)), true);
		}
	}

	static Trader trader(String id) {
		Trader trader = new Trader();
		trader.setId(id);
		return trader;
	}

	static List<String> ids(Iterable<Trader> traders) {
		// Returns the ids in the order the repository's result iterates them.
		return StreamSupport.stream(traders.spliterator(), false).map(Trader::getId).collect(Collectors.toList());
	}
}
