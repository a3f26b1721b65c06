/*
 * Sends one PUT that creates a service instance under the path id service-instance-one-id and
 * expects status 201. The request spec is built first and then applied to a fresh given(), so the
 * header and body travel together into the call.
 */
package org.springframework.cloud.contract.verifier.tests.Instance;

import static io.restassured.RestAssured.given;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import org.junit.Test;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;
import org.springframework.cloud.servicebroker.autoconfigure.contract.InstanceReactiveBase;

/**
 * Same request and expected status as the servlet variant; only the base class differs, so keep
 * the two in step.
 */
public class ReactiveTest extends InstanceReactiveBase {

	/**
	 * The body gives values only for plan_id, service_id and async_accepted; every other field is
	 * JSON null and parameters is an empty object. The instance id comes from the path, not from
	 * the body's null service_instance_id. With accepts_incomplete=false in the query, any status
	 * but 201 fails the test.
	 */
	@Test
	public void validate_createServiceInstance() throws Exception {
		// given:
		RequestSpecification request = given().header("Content-Type", "application/json")
				.body("{\"platform_instance_id\":null,\"api_info_location\":null,\"originating_identity\":null,\"async_accepted\":false,\"parameters\":{},\"context\":null,\"plan_id\":\"standard\",\"organization_guid\":null,\"space_guid\":null,\"service_instance_id\":null,\"service_definition\":null,\"service_id\":\"service-one-id\"}");

		// when:
		Response response = given().spec(request).put("/v2/service_instances/service-instance-one-id?accepts_incomplete=false");

		// then:
		assertThat(response.statusCode()).isEqualTo(201);
	}

}
