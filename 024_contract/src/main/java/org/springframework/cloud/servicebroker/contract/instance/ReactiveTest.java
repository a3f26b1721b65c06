/*
 * Contract checks for the service-instance endpoints under /v2/service_instances, run against the
 * reactive setup that InstanceReactiveBase supplies. Each test builds a RestAssured request,
 * sometimes with a JSON body read from a file beside the class, and sends one PUT, PATCH, DELETE
 * or GET. It then asserts the status code and, where a body is expected, the Content-Type and
 * selected JSON fields. The instance id in the path picks the scenario: one for finished work, two
 * for an operation still running ("task_10"), and three and four for existing, gone, failed or
 * unknown cases. The tests share no state, so they can run in any order.
 */
package org.springframework.cloud.servicebroker.contract.instance;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.contract.verifier.util.ContractVerifierUtil;
import org.springframework.cloud.servicebroker.contract.InstanceReactiveBase;

import static com.toomuchcoding.jsonassert.JsonAssertion.assertThatJson;
import static io.restassured.RestAssured.given;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;

/**
 * No host or port is set here, so the server these requests reach comes from RestAssured's
 * configuration outside these methods.
 */
public class ReactiveTest extends InstanceReactiveBase {

	/**
	 * Synchronous create: with accepts_incomplete=false the broker must answer 201 Created rather
	 * than 202.
	 */
	@Test
	public void validate_createServiceInstance() throws Exception {
		// given:
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body("" + (new String(ContractVerifierUtil.fileToBytes(this, "createServiceInstance_request_create_service_instance.json"))));
		// when:
		Response response = given().spec(request).put("/v2/service_instances/service-instance-one-id?accepts_incomplete=false");

		// then:
		assertThat(response.statusCode()).isEqualTo(201);
		// The pattern is a regex, so a suffix such as "application/json;charset=UTF-8" still
		// passes, while a non-JSON type fails.
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// The create response is expected to carry an empty JSON body, so adding any field to it
		// would make this assertion fail.
		assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Same path and instance as the synchronous create, but accepts_incomplete=true, which turns
	 * the expected status into 202 Accepted.
	 */
	@Test
	public void validate_createServiceInstanceAsync() throws Exception {
		// given:
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body("" + (new String(ContractVerifierUtil.fileToBytes(this, "createServiceInstanceAsync_request_create_service_instance.json"))));
		// when:
		Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-one-id?accepts_incomplete=true");

		// then:
		assertThat(response.statusCode()).isEqualTo(202);
		// Content-Type is asserted even for 202, because the body below must still parse as JSON.
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// Bracket notation selects the top-level "operation" key, and the value must be exactly
		// "working".
		assertThatJson(parsedJson).field("['operation']").isEqualTo("working");
	}

	/**
	 * Instance three stands for an instance that already exists, so a create with no
	 * accepts_incomplete flag expects 200 rather than 201.
	 */
	@Test
	public void validate_createServiceInstanceExisting() throws Exception {
		// given:
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body("" + (new String(ContractVerifierUtil.fileToBytes(this, "createServiceInstanceExisting_request_create_service_instance.json"))));
		// when:
		Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-three-id");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// An existing instance gets the same empty body as a fresh synchronous create; only the
		// status code tells the two apart.
		assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Instance two has work still pending, so even without accepts_incomplete the response is 202
	 * carrying that operation's id.
	 */
	@Test
	public void validate_createServiceInstanceInProgress() throws Exception {
		// given:
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body("" + (new String(ContractVerifierUtil.fileToBytes(this, "createServiceInstanceInProgress_request_create_service_instance.json"))));
		// when:
		Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-two-id");

		// then:
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// "task_10" is the operation id tied to instance two; the delete, get and update tests for
		// instance two expect the same value.
		assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");
	}

	/**
	 * Delete sends service_id and plan_id as query parameters and has no request body, so given()
	 * carries no headers.
	 */
	@Test
	public void validate_deleteServiceInstance() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=false");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
	}

	/**
	 * Asynchronous delete: the same instance and parameters as the synchronous delete, but the 202
	 * response must name an operation.
	 */
	@Test
	public void validate_deleteServiceInstanceAsync() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

		// then:
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// "working" is the same operation value the asynchronous create expects, so it does not
		// tell a create apart from a delete.
		assertThatJson(parsedJson).field("['operation']").isEqualTo("working");
	}

	/**
	 * Deleting instance two without accepts_incomplete still yields 202, because an operation is
	 * already running on it.
	 */
	@Test
	public void validate_deleteServiceInstanceInProgress() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-two-id?service_id=service-one-id&plan_id=plan-one-id");

		// then:
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");
	}

	/**
	 * Instance four is not known to delete, so the expected status is 410 Gone; no body is
	 * checked.
	 */
	@Test
	public void validate_deleteServiceInstanceUnknownId() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-four-id?service_id=service-one-id&plan_id=plan-one-id");

		// then:
		assertThat(response.statusCode()).isEqualTo(410);
	}

	/**
	 * Fetching a finished instance returns 200 with the same empty body shape as create.
	 */
	@Test
	public void validate_getServiceInstance() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-one-id");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * While instance two's operation is running, fetching it gives 404, and the error body points
	 * to the pending operation.
	 */
	@Test
	public void validate_getServiceInstanceInProgress() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-two-id");

		// then:
		assertThat(response.statusCode()).isEqualTo(404);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// matches takes a regex: the description must end in "=task_10", e.g. "operation=task_10"
		// passes while "task_10" alone fails, since nothing precedes the equals sign.
		assertThatJson(parsedJson).field("['description']").matches(".*=task_10");
	}

	/**
	 * Polls last_operation for instance one; both state and description are checked as exact
	 * strings.
	 */
	@Test
	public void validate_lastOperation() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-one-id/last_operation");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// "succeeded", "failed" and "in progress" are the state values these tests expect, each
		// spelled exactly as written.
		assertThatJson(parsedJson).field("['state']").isEqualTo("succeeded");
		assertThatJson(parsedJson).field("['description']").isEqualTo("all good");
	}

	/**
	 * For instance three, last_operation answers 410 Gone, yet the body still reports a successful
	 * state.
	 */
	@Test
	public void validate_lastOperationDeleted() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-three-id/last_operation");

		// then:
		assertThat(response.statusCode()).isEqualTo(410);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// A 410 here sits alongside state "succeeded", so callers must read the status code, not
		// only the state, to learn the instance is gone.
		assertThatJson(parsedJson).field("['state']").isEqualTo("succeeded");
		assertThatJson(parsedJson).field("['description']").isEqualTo("all gone");
	}

	/**
	 * Instance four passes through last_operation with status 200 even though its operation
	 * failed; the failure shows only in the body.
	 */
	@Test
	public void validate_lastOperationFailed() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-four-id/last_operation");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// A failed operation is reported with HTTP 200, so the status code alone does not reveal
		// the failure.
		assertThatJson(parsedJson).field("['state']").isEqualTo("failed");
		assertThatJson(parsedJson).field("['description']").isEqualTo("not so good");
	}

	/**
	 * Instance two's last_operation reports the running task with status 200 and state "in
	 * progress".
	 */
	@Test
	public void validate_lastOperationInProgress() throws Exception {
		// given:
		RequestSpecification request = given();
		// when:
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-two-id/last_operation");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		assertThatJson(parsedJson).field("['state']").isEqualTo("in progress");
		assertThatJson(parsedJson).field("['description']").isEqualTo("working on it");
	}

	/**
	 * Update uses PATCH, and with no accepts_incomplete flag a finished update expects 200 plus a
	 * dashboard URL.
	 */
	@Test
	public void validate_updateServiceInstance() throws Exception {
		// given:
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body("" + (new String(ContractVerifierUtil.fileToBytes(this, "updateServiceInstance_request_create_service_instance.json"))));
		// when:
		Response response = given().spec(request)
				.patch("/v2/service_instances/service-instance-one-id");

		// then:
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// The dashboard URL is compared as an exact string, so a trailing slash or a different
		// scheme would fail the test.
		assertThatJson(parsedJson).field("['dashboard_url']").isEqualTo("https://dashboard.example.local");
	}

	/**
	 * Asynchronous update expects 202 and returns both the operation and the dashboard URL in one
	 * body.
	 */
	@Test
	public void validate_updateServiceInstanceAsync() throws Exception {
		// given:
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body("" + (new String(ContractVerifierUtil.fileToBytes(this, "updateServiceInstanceAsync_request_create_service_instance.json"))));
		// when:
		Response response = given().spec(request)
				.patch("/v2/service_instances/service-instance-one-id?accepts_incomplete=true");

		// then:
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		assertThatJson(parsedJson).field("['operation']").isEqualTo("working");
		// Both fields are checked on the same parsed document, so each must be present at the top
		// level.
		assertThatJson(parsedJson).field("['dashboard_url']").isEqualTo("https://dashboard.example.local");
	}

	/**
	 * Updating instance two, with its operation still running, yields 202 and the existing
	 * operation id even without accepts_incomplete.
	 */
	@Test
	public void validate_updateServiceInstanceInProgress() throws Exception {
		// given:
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body("" + (new String(ContractVerifierUtil.fileToBytes(this, "updateServiceInstanceInProgress_request_create_service_instance.json"))));
		// when:
		Response response = given().spec(request)
				.patch("/v2/service_instances/service-instance-two-id");

		// then:
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");
	}

}
