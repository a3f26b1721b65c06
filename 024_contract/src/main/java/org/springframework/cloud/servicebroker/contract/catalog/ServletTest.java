/*
 * Contract tests that call the broker's catalog endpoint through RestAssured and check the
 * returned JSON against an expected catalog of one service with two plans. They match ReactiveTest
 * assertion for assertion and differ only in extending CatalogServletBase. Each test merges a
 * specification with a JSON Content-Type header into a fresh request, sends a GET, checks the
 * status and content type, then parses the body and applies independent JSON path checks. The host
 * and port come from RestAssured's static settings at run time, and the two tests differ only in
 * the requested path.
 */
package org.springframework.cloud.servicebroker.contract.catalog;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.servicebroker.contract.CatalogServletBase;

import static com.toomuchcoding.jsonassert.JsonAssertion.assertThatJson;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;

/**
 * Holds no state of its own; anything the requests rely on comes from CatalogServletBase or
 * RestAssured's static configuration.
 */
public class ServletTest extends CatalogServletBase {

	/**
	 * GET of /v2/catalog; the request has no body, so the header set through the specification is
	 * the only addition to the default request.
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
		// The regular expression must match the whole header value, so
		// "application/json;charset=UTF-8" passes while "text/plain" or an absent header fails.
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// Each assertThatJson call starts a new filter over services and passes if any element
		// matches, so these four checks may be met by different services.
		assertThatJson(parsedJson).array("['services']").contains("['id']").isEqualTo("service-one-id");
		assertThatJson(parsedJson).array("['services']").contains("['name']").isEqualTo("Service One");
		assertThatJson(parsedJson).array("['services']").contains("['description']").isEqualTo("Description for Service One");
		assertThatJson(parsedJson).array("['services']").contains("['bindable']").isEqualTo(true);
		// requires must contain both strings as entries, in either order; extra entries do not
		// cause a failure.
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("syslog_drain").value();
		assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("route_forwarding").value();
		// Plan checks run over the plans of every service, and each id, name and description is
		// matched on its own rather than as one plan record.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-one-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan One");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan One");
		// Presence of plan-two-id makes a single-plan catalog fail even when every plan-one check
		// passes.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-two-id");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan Two");
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan Two");
		// Passes if some plan's metadata object holds key1 with value1; the key2 check below may
		// be met by a different plan.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key1']").isEqualTo("value1");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key2']").isEqualTo("value2");
		// Requires a plan-level bindable of false, independent of the service-level true asserted
		// earlier.
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['bindable']").isEqualTo(false);
		assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['free']").isEqualTo(true);
		// Checks the service instance creation parameters schema for the draft-04 identifier,
		// then, below, for the object type.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
		// Update parameters schema for service instances, checked the same way.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['type']").isEqualTo("object");
		// Binding creation schema; no binding update schema is checked, so it may be absent.
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://json-schema.org/draft-04/schema#");
		assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
	}

	/**
	 * Same expectations as the root test for a path with a leading "123" segment, so the catalog
	 * under that prefix must match the root catalog exactly.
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
		// Full-string regex match again, so a trailing charset parameter passes.
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// These assertions duplicate the root test and both ReactiveTest methods; an edit to the
		// expected catalog must be copied to all four to keep them consistent.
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
		// Plan-level bindable false and free true may each be satisfied by either plan, since
		// every check filters plans independently.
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
