/*
 * Contract tests that call the broker's catalog endpoint over HTTP through RestAssured and check
 * the JSON body against an expected catalog of one service with two plans. Each test builds a
 * request specification carrying a JSON Content-Type header, merges it into a fresh request, sends
 * a GET, then checks the status, the content type and a run of JSON path assertions over the
 * parsed body. The requests go through RestAssured's static entry point, so the target host and
 * port come from RestAssured's static settings at run time. The two tests differ only in the
 * requested path.
 */
package org.springframework.cloud.servicebroker.contract.catalog;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.servicebroker.contract.CatalogReactiveBase;

import static com.toomuchcoding.jsonassert.JsonAssertion.assertThatJson;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;

/**
 * Declares no fields or setup of its own, so any state the requests depend on comes from
 * CatalogReactiveBase or RestAssured's static configuration.
 */
public class ReactiveTest extends CatalogReactiveBase {

	/**
	 * Requests the catalog at /v2/catalog; the GET has no body, so the Content-Type header is the
	 * only thing the merged specification adds.
	 */
	@Test
	public void validate_retrieveCatalog() throws Exception {
		// given:
		RequestSpecification request = RestAssured.given()
				.header("Content-Type", "application/json");

		// when:
		Response response = RestAssured.given()
				.spec(request)
				.get("/v2/catalog");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		// matches is a full-string regular expression match, so a parameter suffix is accepted:
		// "application/json;charset=UTF-8" passes, while "text/json" or a missing header fails.
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// Each of these checks filters the services array and passes when at least one element
		// matches, so together they do not prove that the id, name, description and bindable
		// values sit on the same service; two services splitting these values between them would
		// still pass.
		assertThatJson(parsedJson).array("['services']").contains("['id']").isEqualTo("service-one-id");
		assertThatJson(parsedJson).array("['services']").contains("['name']").isEqualTo("Service One");
		assertThatJson(parsedJson).array("['services']").contains("['description']").isEqualTo("Description for Service One");
		// The service-level bindable is expected to be true, while a separate plan-level check
		// further down expects false.
		assertThatJson(parsedJson).array("['services']").contains("['bindable']").isEqualTo(true);
		// arrayField() treats requires as an array of plain strings and passes if the given string
		// is one of its entries, so swapping syslog_drain and route_forwarding still passes.
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("syslog_drain").value();
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("route_forwarding").value();
		// The plans checks search every plan of every service, so each name and description is
		// matched independently of the id checked here.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-one-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan One");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan One");
		// Second plan; a catalog with only one plan fails here even though the three plan-one
		// checks above passed.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-two-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan Two");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan Two");
		// field() descends into a plan's metadata object; these pass if any plan carries key1 and
		// key2 with these values, not necessarily both plans.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key1']").isEqualTo("value1");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key2']").isEqualTo("value2");
		// At least one plan must carry bindable set to false, regardless of the service-level
		// value checked above.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['bindable']").isEqualTo(false);
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['free']").isEqualTo(true);
		// The schema checks walk schemas.service_instance.create.parameters; each pair asserts
		// both the draft-04 JSON Schema identifier and the object type.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
		// Same pair of checks for the update parameters schema under service_instance.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['type']").isEqualTo("object");
		// Binding-creation schema; nothing checks a binding update schema, so its presence or
		// absence does not affect the result.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
	}

	/**
	 * Same request and expected body as the root catalog test, but the path carries a leading
	 * "123" segment, so the broker must serve an identical catalog under that prefix.
	 */
	@Test
	public void validate_retrieveInstanceCatalog() throws Exception {
		// given:
		RequestSpecification request = RestAssured.given()
				.header("Content-Type", "application/json");

		// when:
		Response response = RestAssured.given()
				.spec(request)
				.get("/123/v2/catalog");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		// Same full-match rule as the root test, so a charset suffix is accepted here too.
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// Repeats the root catalog's body assertions unchanged, so a change to the expected
		// catalog has to be made in both methods and in ServletTest to keep all four tests
		// aligned.
		assertThatJson(parsedJson).array("['services']").contains("['id']").isEqualTo("service-one-id");
		assertThatJson(parsedJson).array("['services']").contains("['name']").isEqualTo("Service One");
		assertThatJson(parsedJson).array("['services']").contains("['description']").isEqualTo("Description for Service One");
		assertThatJson(parsedJson).array("['services']").contains("['bindable']").isEqualTo(true);
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("syslog_drain").value();
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("route_forwarding").value();
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-one-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan One");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan One");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-two-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan Two");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan Two");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key1']").isEqualTo("value1");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key2']").isEqualTo("value2");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['bindable']").isEqualTo(false);
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['free']").isEqualTo(true);
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['type']").isEqualTo("object");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
	}
}
