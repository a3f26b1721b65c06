/*
 * Contract tests for the service catalog endpoint, driven through RestAssured's MockMvc module.
 * Each test sends a GET with a JSON Content-Type header, asserts a 200 status and a JSON response
 * type, parses the body once with JsonPath, and then runs a series of path assertions against that
 * one parsed document. The class configures no MockMvc instance of its own and inherits from
 * CatalogBase. The two tests differ only in the request path and expect identical catalog content.
 */
package org.springframework.cloud.contract.verifier.tests;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.restassured.module.mockmvc.RestAssuredMockMvc;
import io.restassured.module.mockmvc.specification.MockMvcRequestSpecification;
import io.restassured.response.ResponseOptions;

import org.junit.Test;
import org.springframework.cloud.servicebroker.autoconfigure.contract.CatalogBase;

import static com.toomuchcoding.jsonassert.JsonAssertion.assertThatJson;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;

public class CatalogTest extends CatalogBase  {
    /**
     * Requests the catalog at the root route and checks the service, plan, schema and requirement
     * values it should hold.
     */
    @Test
    public void validate_retrieveCatalog() throws Exception {
        // given:
            MockMvcRequestSpecification request = RestAssuredMockMvc.given()
                    .header("Content-Type", "application/json");

        // when:
            ResponseOptions response = RestAssuredMockMvc.given().spec(request)
                    .get("/v2/catalog");

        // then:
            assertThat(response.statusCode()).isEqualTo(200);
            // The trailing ".*" accepts a media type with parameters, so
            // "application/json;charset=UTF-8" passes as well as plain "application/json".
            assertThat(response.header("Content-Type")).matches("application/json.*");
        // and:
            DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
            // The chain walks every plan of every service, and contains(...) passes when at least
            // one of those plans has the given key equal to the value. No position in either array
            // is fixed.
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan Two");
            // The same key is checked against "Plan One" here and "Plan Two" further down. Because
            // each line is a separate query, both plans must be present in the response.
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan One");
            // Plan-level bindable is expected to be false for some plan, while the service-level
            // bindable checked below is expected to be true. The two keys sit at different depths
            // and are checked separately.
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['bindable']").isEqualTo(false);
            // field(...) steps into nested objects under each plan, so this demands a plan whose
            // create-instance parameter schema has this "$schema" string.
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/service/create/schema");
            // Only array("['services']") precedes contains here, so this matches keys on the
            // service objects themselves, not on their plans.
            assertThatJson(parsedJson).array("['services']").contains("['bindable']").isEqualTo(true);
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan One");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
            assertThatJson(parsedJson).array("['services']").contains("['description']").isEqualTo("Description for Service One");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/binding/create/schema");
            assertThatJson(parsedJson).array("['services']").contains("['name']").isEqualTo("Service One");
            // Both metadata keys are asserted on plans, and each check only needs some plan to
            // carry it.
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key1']").isEqualTo("value1");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key2']").isEqualTo("value2");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan Two");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['type']").isEqualTo("object");
            // The two plan ids are checked independently, the same way as the plan names.
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-two-id");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-one-id");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['free']").isEqualTo(true);
            // arrayField() treats "requires" as an array of plain strings and looks for this
            // element in it. The chain ends with value().
            assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("syslog_drain").value();
            assertThatJson(parsedJson).array("['services']").contains("['id']").isEqualTo("service-one-id");
            // "route_forwarding" is a second required element. Together with "syslog_drain" above,
            // both strings must appear in some service's "requires" array.
            assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("route_forwarding").value();
            // The update schema is checked separately from the create schema above, so a plan
            // needs both create and update entries under service_instance.
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/service/update/schema");
    }

    /**
     * Sends the same request to a path with one extra leading segment and expects the same catalog
     * as the root route.
     */
    @Test
    public void validate_retrieveInstanceCatalog() throws Exception {
        // given:
            MockMvcRequestSpecification request = RestAssuredMockMvc.given()
                    .header("Content-Type", "application/json");

        // when:
            ResponseOptions response = RestAssuredMockMvc.given().spec(request)
                    .get("/123/v2/catalog");

        // then:
            assertThat(response.statusCode()).isEqualTo(200);
            // Same media-type pattern as the first test, so parameters after the type are allowed
            // here too.
            assertThat(response.header("Content-Type")).matches("application/json.*");
        // and:
            DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
            // These expectations repeat the first test's list unchanged. A change to the catalog
            // content has to be made in both methods, or one of them will fail.
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan Two");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan One");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['bindable']").isEqualTo(false);
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/service/create/schema");
            assertThatJson(parsedJson).array("['services']").contains("['bindable']").isEqualTo(true);
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['description']").isEqualTo("Description for Plan One");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
            assertThatJson(parsedJson).array("['services']").contains("['description']").isEqualTo("Description for Service One");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_binding']").field("['create']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/binding/create/schema");
            assertThatJson(parsedJson).array("['services']").contains("['name']").isEqualTo("Service One");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key1']").isEqualTo("value1");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['metadata']").field("['key2']").isEqualTo("value2");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['name']").isEqualTo("Plan Two");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['type']").isEqualTo("object");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-two-id");
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['create']").field("['parameters']").field("['type']").isEqualTo("object");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['id']").isEqualTo("plan-one-id");
            assertThatJson(parsedJson).array("['services']").array("['plans']").contains("['free']").isEqualTo(true);
            // Only membership of the string in the array is checked, so extra or reordered
            // "requires" entries still pass.
            assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("syslog_drain").value();
            assertThatJson(parsedJson).array("['services']").contains("['id']").isEqualTo("service-one-id");
            assertThatJson(parsedJson).array("['services']").array("['requires']").arrayField().isEqualTo("route_forwarding").value();
            // This is the last path check. The test passes only if every assertion above has found
            // a match in the parsed body.
            assertThatJson(parsedJson).array("['services']").array("['plans']").field("['schemas']").field("['service_instance']").field("['update']").field("['parameters']").field("['$schema']").isEqualTo("http://example.com/service/update/schema");
    }

}
