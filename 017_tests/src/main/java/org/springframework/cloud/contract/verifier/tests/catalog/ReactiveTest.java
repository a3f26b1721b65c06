/*
 * Fetches the catalog twice, once at the plain path and once under a path with an extra leading
 * segment 123. Both tests check for a 200 status, a JSON content type and the same service and
 * plan fields. Each test builds a request spec that holds only a header and applies it to a fresh
 * given(). It then parses the body once with JsonPath and runs separate assertions against that
 * parsed document. The assertions do not depend on one another's order, and the first one that
 * fails ends the test.
 */
package org.springframework.cloud.contract.verifier.tests.catalog;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import static com.toomuchcoding.jsonassert.JsonAssertion.assertThatJson;

import static io.restassured.RestAssured.given;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import org.junit.Test;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;
import org.springframework.cloud.servicebroker.autoconfigure.contract.CatalogReactiveBase;

public class ReactiveTest extends CatalogReactiveBase {

	/**
	 * The test expects a service with id service-one-id that has at least the plans plan-one-id
	 * and plan-two-id. Each plan check only needs some plan to match, so extra services or plans
	 * do not make it fail.
	 */
	@Test
	public void validate_retrieveCatalog() throws Exception {
		// given:
		RequestSpecification request = given().header("Content-Type", "application/json");

		// when:
		Response response = given().spec(request).get("/v2/catalog");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		// The trailing .* lets a parameter follow the media type, so
		// "application/json;charset=UTF-8" still matches, while a different type such as
		// text/plain does not.
		assertThat(response.header("Content-Type")).matches("application/json.*");

	// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// requires must hold both syslog_drain (checked here) and route_forwarding (checked
		// further down). Each arrayField check looks for one matching string element, so the order
		// inside the array does not matter.
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("syslog_drain").value();
		// Keys are written in bracket form so that a name like $schema, which begins with the
		// JsonPath root character, is read as a plain key. field() steps through nested objects:
		// schemas, then service_instance, then create, then parameters.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/service/create/schema");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
		// contains on the plans array passes when any plan has this id. plan-one-id is checked the
		// same way further down, so both plans must be present.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-two-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['type']").isEqualTo("object");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/binding/create/schema");
		// bindable is expected to be false at plan level, while a service-level check below
		// expects true. The two do not conflict because each path reaches a different object.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['bindable']").isEqualTo(false);
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/service/update/schema");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-one-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan Two");
		// metadata is checked one key at a time, so a plan's metadata may carry further keys
		// without failing.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key2']").isEqualTo("value2");
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("route_forwarding").value();
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key1']").isEqualTo("value1");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan One");
		// Service-level checks call contains directly on services, so each passes if any service
		// element has the value.
		assertThatJson(parsedJson).array("['services']").contains("['id']").isEqualTo("service-one-id");
		assertThatJson(parsedJson).array("['services']").contains("['bindable']").isEqualTo(true);
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
		assertThatJson(parsedJson).array("['services']").contains("['description']").isEqualTo("Description for Service One");
		assertThatJson(parsedJson).array("['services']").contains("['name']").isEqualTo("Service One");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan One");
		// At least one plan must have free set to true; this check does not say which plan.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['free']").isEqualTo(true);
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan Two");

	}

	/**
	 * The expectations are the same as in the test above, but the catalog is requested under a
	 * path with an extra leading segment 123. Both routes must therefore serve the same catalog,
	 * and any edit to one list of assertions has to be mirrored in the other.
	 */
	@Test
	public void validate_retrieveInstanceCatalog() throws Exception {
		// given:
		RequestSpecification request = given().header("Content-Type", "application/json");

		// when:
		Response response = given().spec(request).get("/123/v2/catalog");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		// As above, a charset suffix after application/json is accepted.
		assertThat(response.header("Content-Type")).matches("application/json.*");

	// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// The body is parsed once, and every check below reads the same parsed document.
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("syslog_drain").value();
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/service/create/schema");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
		// This check and the plan-one-id check further down each need their own matching plan
		// element.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-two-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['type']").isEqualTo("object");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/binding/create/schema");
		// This plan-level false sits beside the service-level true checked further down.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['bindable']").isEqualTo(false);
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/service/update/schema");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-one-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan Two");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key2']").isEqualTo("value2");
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("route_forwarding").value();
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key1']").isEqualTo("value1");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan One");
		// The service id is checked with contains, so it is enough for one service to match.
		assertThatJson(parsedJson).array("['services']").contains("['id']").isEqualTo("service-one-id");
		assertThatJson(parsedJson).array("['services']").contains("['bindable']").isEqualTo(true);
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
		assertThatJson(parsedJson).array("['services']").contains("['description']").isEqualTo("Description for Service One");
		assertThatJson(parsedJson).array("['services']").contains("['name']").isEqualTo("Service One");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan One");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['free']").isEqualTo(true);
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan Two");

	}

}
