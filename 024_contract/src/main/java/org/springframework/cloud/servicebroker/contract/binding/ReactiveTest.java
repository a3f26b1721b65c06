/*
 * Contract tests for a service broker's binding endpoints, each sending one HTTP request through
 * RestAssured and checking the status, the Content-Type header and selected JSON body fields.
 * Instance ids in the paths pick the scenario. Instance one gives plain success, two an operation
 * in progress, three an existing or deleted binding, and four an unknown instance or a failed
 * operation. Every test runs on its own, sharing only the setup inherited from the base class, so
 * they can run in any order. The target server comes from RestAssured configuration outside these
 * methods.
 */
package org.springframework.cloud.servicebroker.contract.binding;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.servicebroker.contract.BindingReactiveBase;

import static com.toomuchcoding.jsonassert.JsonAssertion.assertThatJson;
import static io.restassured.RestAssured.given;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;
import static org.springframework.cloud.contract.verifier.util.ContractVerifierUtil.fileToBytes;

/**
 * Groups create, delete, get and last-operation checks for bindings; any change to expected ids,
 * codes or strings must match the server fixtures behind the inherited base class.
 */
@SuppressWarnings("rawtypes")
public class ReactiveTest extends BindingReactiveBase {
	/**
	 * Synchronous create on instance one must yield 201 Created; the request body is read from a
	 * JSON resource found through this test's class.
	 */
	@Test
	public void validate_createAppBinding() throws Exception {
		// given:
			RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createAppBinding_request_create_app_binding.json")));

		// when:
			Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(201);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// Requires the parsed body to be empty as JSON, so the create response carries no
			// binding details here.
			assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Adding accepts_incomplete=true to the same create request switches the expected status from
	 * 201 to 202 Accepted.
	 */
	@Test
	public void validate_createAppBindingAsync() throws Exception {
		// given:
			RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createAppBindingAsync_request_create_app_binding.json")));

		// when:
			Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id?accepts_incomplete=true");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(202);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// The operation field must be exactly "working"; the delete-async test expects the
			// same value.
			assertThatJson(parsedJson).field("['operation']").isEqualTo("working");
	}

	/**
	 * Binding on instance three returns 200 rather than 201, which separates an already existing
	 * binding from a new one.
	 */
	@Test
	public void validate_createAppBindingExisting() throws Exception {
		// given:
			RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createAppBindingExisting_request_create_app_binding.json")));

		// when:
			Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-three-id/service_bindings/service-binding-one-id");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(200);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// As with a new binding, the existing-binding response body must be empty.
			assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Instance two answers 202 even though no accepts_incomplete parameter is sent, so the
	 * in-progress case is chosen by instance id alone.
	 */
	@Test
	public void validate_createAppBindingInProgress() throws Exception {
		// given:
			RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createAppBindingInProgress_request_create_app_binding.json")));

		// when:
			Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-two-id/service_bindings/service-binding-one-id");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(202);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// "task_10" must match the operation id used in the delete and get in-progress tests.
			assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");
	}

	/**
	 * Instance four yields 422, and the response must still carry a JSON content type.
	 */
	@Test
	public void validate_createAppBindingUnknownId() throws Exception {
		// given:
			RequestSpecification request = given()
				.header("Content-Type", "application/json")
				.body(new String(fileToBytes(this, "createAppBindingUnknownId_request_create_app_binding.json")));

		// when:
			Response response = given().spec(request)
				.put("/v2/service_instances/service-instance-four-id/service_bindings/service-binding-one-id");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(422);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// ".+" demands at least one character before "id=service-instance-four-id", so a
			// description equal to just "id=service-instance-four-id" fails here.
			assertThatJson(parsedJson).field("['description']").matches(".+id=service-instance-four-id");
	}

	/**
	 * Delete sends no body or Content-Type; service and plan ids travel as query parameters.
	 */
	@Test
	public void validate_deleteAppBinding() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id?service_id=service-one-id&plan_id=plan-one-id");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(200);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// A completed synchronous delete must also return an empty JSON body.
			assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Same delete as above plus accepts_incomplete=true, moving the expected status from 200 to
	 * 202.
	 */
	@Test
	public void validate_deleteAppBindingAsync() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(202);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// The async delete reports the operation id "working", the same as async create.
			assertThatJson(parsedJson).field("['operation']").isEqualTo("working");
	}

	/**
	 * On instance two, the delete is already in progress and reports the shared "task_10" id.
	 */
	@Test
	public void validate_deleteAppBindingInProgress() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-two-id/service_bindings/service-binding-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(202);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// Must equal "task_10", the same value as create and get on instance two.
			assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");
	}

	/**
	 * Binding id two on instance one is unknown, and the server answers 410 Gone.
	 */
	@Test
	public void validate_deleteAppBindingUnknownBindingId() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-two-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(410);
	}

	/**
	 * Unlike the 410 case, this test also checks the header and body of the 422 response.
	 */
	@Test
	public void validate_deleteAppBindingUnknownId() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.delete("/v2/service_instances/service-instance-four-id/service_bindings/service-binding-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(422);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// ".*" accepts a description that is exactly "id=service-instance-four-id", which the
			// create variant's ".+" would reject.
			assertThatJson(parsedJson).field("['description']").matches(".*id=service-instance-four-id");
	}

	/**
	 * Fetching a finished binding on instance one returns 200.
	 */
	@Test
	public void validate_getAppBinding() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(200);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// The fetched binding body must be empty as JSON, like the create and delete bodies
			// above.
			assertThatJson(parsedJson).array().isEmpty();
	}

	/**
	 * Fetching a binding whose operation is still running yields 404 instead of the binding.
	 */
	@Test
	public void validate_getAppBindingInProgress() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-two-id/service_bindings/service-binding-one-id");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(404);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// The description must end in "=task_10", tying the error to the in-progress operation
			// id.
			assertThatJson(parsedJson).field("['description']").matches(".*=task_10");
	}

	/**
	 * Polls the binding's last_operation on instance one; 200 plus the state field tells the
	 * client whether to keep polling.
	 */
	@Test
	public void validate_lastOperation() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id/last_operation");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(200);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// State "succeeded" marks a finished operation, and it is checked before the
			// description.
			assertThatJson(parsedJson).field("['state']").isEqualTo("succeeded");
			// The description is compared exactly, so any change to "all good" on the server
			// breaks this test.
			assertThatJson(parsedJson).field("['description']").isEqualTo("all good");
	}

	/**
	 * Instance three's binding is gone, so the poll returns 410 while still sending a JSON body.
	 */
	@Test
	public void validate_lastOperationDeleted() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-three-id/service_bindings/service-binding-one-id/last_operation");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(410);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// Despite the 410 status, the state must read "succeeded".
			assertThatJson(parsedJson).field("['state']").isEqualTo("succeeded");
			// The same "all good" text as the success case is expected here.
			assertThatJson(parsedJson).field("['description']").isEqualTo("all good");
	}

	/**
	 * A failed operation is reported with 200, not an error status; only the body shows the
	 * failure.
	 */
	@Test
	public void validate_lastOperationFailed() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-four-id/service_bindings/service-binding-one-id/last_operation");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(200);
		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// "failed" is the state value this test requires for instance four.
			assertThatJson(parsedJson).field("['state']").isEqualTo("failed");
			// The exact text "not so good" must come back with the failed state.
			assertThatJson(parsedJson).field("['description']").isEqualTo("not so good");
	}

	/**
	 * Instance two's running operation is polled and expects a 200 status.
	 */
	@Test
	public void validate_lastOperationInProgress() throws Exception {
		// given:
			RequestSpecification request = given();

		// when:
			Response response = given().spec(request)
				.get("/v2/service_instances/service-instance-two-id/service_bindings/service-binding-one-id/last_operation");

		// then:
			// check: status
			assertThat(response.statusCode()).isEqualTo(200);

		// and:
			// check: header
			assertThat(response.header("Content-Type")).matches("application/json.*");
		// and:
			// check: response_body
			DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
			// The state "in progress" contains a space, and the match is exact.
			assertThatJson(parsedJson).field("['state']").isEqualTo("in progress");
			// The description must read exactly "working on it" while the operation runs.
			assertThatJson(parsedJson).field("['description']").isEqualTo("working on it");
	}

}
