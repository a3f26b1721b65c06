/*
 * HTTP contract checks for the service-instance endpoints under /v2/service_instances, covering
 * create (PUT), update (PATCH), delete (DELETE), fetch (GET) and last_operation polling. Each test
 * builds a RestAssured request spec, sends one request, then asserts the status code, a JSON
 * Content-Type and selected body fields parsed with JsonPath. The instance id in the path picks
 * the scenario: service-instance-one-id is expected to complete, two-id to report operation
 * task_10, three-id to be existing or gone, and four-id to be unknown or failed. The tests share
 * no state and need no call order.
 */
package org.springframework.cloud.servicebroker.contract.instance;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.servicebroker.contract.InstanceServletBase;

import static com.toomuchcoding.jsonassert.JsonAssertion.assertThatJson;
import static io.restassured.RestAssured.given;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;
import static org.springframework.cloud.contract.verifier.util.ContractVerifierUtil.fileToBytes;

/**
 * The given() calls name no host or port, so where requests go is settled outside these methods,
 * by setup this class inherits from InstanceServletBase.
 */
public class ServletTest extends InstanceServletBase {
	/**
	 * The request body is read from a JSON file by fileToBytes and turned into a String with the
	 * platform default charset; without accepts_incomplete=true a synchronous 201 is expected.
	 */
	@Test
	public void validate_createServiceInstance() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createServiceInstance_request_create_service_instance.json")));

		// when
		Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-one-id?accepts_incomplete=false");

		// then
		assertThat(response.statusCode()).isEqualTo(201);
		// matches is a full-string regex, so both "application/json" and
		// "application/json;charset=UTF-8" pass, but "text/json" does not.
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// A successful synchronous create is expected to return an empty JSON body.
		assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Same instance id as the synchronous create; only accepts_incomplete=true changes the outcome
	 * to 202 Accepted.
	 */
	@Test
	public void validate_createServiceInstanceAsync() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createServiceInstanceAsync_request_create_service_instance.json")));

		// when
		Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-one-id?accepts_incomplete=true");

		// then
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// The asynchronous reply carries an operation handle the caller could later poll at
		// last_operation.
		assertThatJson(parsedJson).field("['operation']").isEqualTo("working");
	}

	/**
	 * No accepts_incomplete parameter is sent; an already existing instance is answered with 200
	 * rather than 201.
	 */
	@Test
	public void validate_createServiceInstanceExisting() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createServiceInstanceExisting_request_create_service_instance.json")));

		// when
		Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-three-id");

		// then
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// As with a fresh create, the body for an existing instance is expected to be empty.
		assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Even without accepts_incomplete, an instance with work already running answers 202 and
	 * reports that operation.
	 */
	@Test
	public void validate_createServiceInstanceInProgress() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createServiceInstanceInProgress_request_create_service_instance.json")));

		// when
		Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-two-id");

		// then
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// task_10 is the operation id that the two-id scenario returns for create, delete, update
		// and fetch.
		assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");
	}

	/**
	 * service_id and plan_id go in the query string because the DELETE sends no body; only the
	 * status is checked, so headers and body of the 200 reply are not asserted.
	 */
	@Test
	public void validate_deleteServiceInstance() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json");

		// when
		Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=false");

		// then
		assertThat(response.statusCode()).isEqualTo(200);
	}

	/**
	 * The same delete as above with accepts_incomplete=true is expected to turn into an
	 * asynchronous 202.
	 */
	@Test
	public void validate_deleteServiceInstanceAsync() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json");

		// when
		Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

		// then
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// The operation value matches the one from the asynchronous create, so both flows use the
		// same handle.
		assertThatJson(parsedJson).field("['operation']").isEqualTo("working");
	}

	/**
	 * accepts_incomplete is omitted here, yet the in-progress instance still answers 202 with its
	 * running operation.
	 */
	@Test
	public void validate_deleteServiceInstanceInProgress() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json");

		// when
		Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-two-id?service_id=service-one-id&plan_id=plan-one-id");

		// then
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");
	}

	/**
	 * Deleting an id the broker does not know yields 410 Gone; no Content-Type or body check
	 * follows, so any body passes.
	 */
	@Test
	public void validate_deleteServiceInstanceUnknownId() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json");

		// when
		Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-four-id?service_id=service-one-id&plan_id=plan-one-id");

		// then
		assertThat(response.statusCode()).isEqualTo(410);
	}

	/**
	 * GET sends a Content-Type header although it has no body; only the response is checked.
	 */
	@Test
	public void validate_getServiceInstance() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json");

		// when
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-one-id");

		// then
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// A fetched instance is expected to come back as an empty JSON body, with no fields
		// asserted.
		assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Fetching an instance whose work is still running is expected to fail with 404 and an
	 * explanatory description.
	 */
	@Test
	public void validate_getServiceInstanceInProgress() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json");

		// when
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-two-id");

		// then
		assertThat(response.statusCode()).isEqualTo(404);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// Again a full-string regex: a description such as "... operation=task_10" passes, while
		// one with text after task_10 fails.
		assertThatJson(parsedJson).field("['description']").matches(".*=task_10");
	}

	/**
	 * given() with no header or body: polling last_operation needs only the path.
	 */
	@Test
	public void validate_lastOperation() throws Exception {
		// given
		RequestSpecification request = given();

		// when
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-one-id/last_operation");

		// then
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// state and description are checked separately, so both must match exactly for the test to
		// pass.
		assertThatJson(parsedJson).field("['state']").isEqualTo("succeeded");
		assertThatJson(parsedJson).field("['description']").isEqualTo("all good");
	}

	/**
	 * For the three-id instance the poll returns 410 even though state is succeeded, meaning the
	 * operation finished by removing the instance.
	 */
	@Test
	public void validate_lastOperationDeleted() throws Exception {
		// given
		RequestSpecification request = given();

		// when
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-three-id/last_operation");

		// then
		assertThat(response.statusCode()).isEqualTo(410);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		assertThatJson(parsedJson).field("['state']").isEqualTo("succeeded");
		assertThatJson(parsedJson).field("['description']").isEqualTo("all gone");
	}

	/**
	 * A failed operation still returns HTTP 200; the failure is only visible in the state field.
	 */
	@Test
	public void validate_lastOperationFailed() throws Exception {
		// given
		RequestSpecification request = given();

		// when
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-four-id/last_operation");

		// then
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// Exact string comparison: "failed" must appear in this exact spelling and case.
		assertThatJson(parsedJson).field("['state']").isEqualTo("failed");
		assertThatJson(parsedJson).field("['description']").isEqualTo("not so good");
	}

	/**
	 * The in-progress poll also returns 200, so the state field is the only way to tell it apart
	 * from a finished operation.
	 */
	@Test
	public void validate_lastOperationInProgress() throws Exception {
		// given
		RequestSpecification request = given();

		// when
		Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-two-id/last_operation");

		// then
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// The expected state contains a space, "in progress", not an underscore.
		assertThatJson(parsedJson).field("['state']").isEqualTo("in progress");
		assertThatJson(parsedJson).field("['description']").isEqualTo("working on it");
	}

	/**
	 * PATCH without accepts_incomplete is expected to finish synchronously with 200, unlike
	 * create, which answers 201.
	 */
	@Test
	public void validate_updateServiceInstance() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "updateServiceInstance_request_create_service_instance.json")));

		// when
		Response response = given().spec(request)
				.patch("/v2/service_instances/service-instance-one-id");

		// then
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// Only dashboard_url is checked; any other fields in the update reply are ignored.
		assertThatJson(parsedJson).field("['dashboard_url']").isEqualTo("https://dashboard.example.local");
	}

	/**
	 * With accepts_incomplete=true the update answers 202 yet still carries dashboard_url next to
	 * the operation.
	 */
	@Test
	public void validate_updateServiceInstanceAsync() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "updateServiceInstanceAsync_request_create_service_instance.json")));

		// when
		Response response = given().spec(request)
				.patch("/v2/service_instances/service-instance-one-id?accepts_incomplete=true");

		// then
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		assertThatJson(parsedJson).field("['operation']").isEqualTo("working");
		// Both fields must be present in the same reply; a missing dashboard_url fails the test
		// even when operation matches.
		assertThatJson(parsedJson).field("['dashboard_url']").isEqualTo("https://dashboard.example.local");
	}

	/**
	 * The in-progress instance answers the update with 202 and its current operation, with no
	 * accepts_incomplete sent.
	 */
	@Test
	public void validate_updateServiceInstanceInProgress() throws Exception {
		// given
		RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "updateServiceInstanceInProgress_request_create_service_instance.json")));

		// when
		Response response = given().spec(request)
				.patch("/v2/service_instances/service-instance-two-id");

		// then
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.header("Content-Type")).matches("application/json.*");

		// and
		DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
		// Only operation is checked here; unlike the one-id async update, dashboard_url is not
		// asserted.
		assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");
	}

}
