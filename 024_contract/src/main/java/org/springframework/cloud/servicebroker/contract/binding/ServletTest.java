/*
 * Contract tests for the binding endpoints of a service broker, driven over HTTP with RestAssured.
 * Each test sends one PUT, DELETE or GET to a path under
 * /v2/service_instances/{instance}/service_bindings/{binding}, checks the status code, and then
 * checks the JSON body through a JsonPath DocumentContext. The instance id in the path picks the
 * scenario (one, two, three or four), so the same binding id gets different outcomes. No state is
 * shared between tests, and they do not depend on each other's order.
 */
package org.springframework.cloud.servicebroker.contract.binding;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.contract.verifier.util.ContractVerifierUtil;
import org.springframework.cloud.servicebroker.contract.BindingServletBase;

import static com.toomuchcoding.jsonassert.JsonAssertion.assertThatJson;
import static org.springframework.cloud.contract.verifier.assertion.SpringCloudContractAssertions.assertThat;

/**
 * The requests set no host or port, so they go to RestAssured's global defaults, which are left to
 * the inherited base class.
 */
public class ServletTest extends BindingServletBase {
    /**
     * Request bodies are read as bytes from a named JSON resource next to this class and turned
     * into a String with the platform charset. Renaming a resource breaks the lookup.
     */
    @Test
    public void validate_createAppBinding() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given()
            .header("Content-Type", "application/json")
            .body(new String(ContractVerifierUtil.fileToBytes(this,
                    "createAppBinding_request_create_app_binding.json")));

        // when:
        Response response = RestAssured.given().spec(request)
            .put("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id");

        // then:
        assertThat(response.statusCode()).isEqualTo(201);
        // The trailing ".*" lets a charset parameter through, so "application/json;charset=UTF-8"
        // passes as well as plain "application/json".
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // Checks the parsed body at its root with the empty-array assertion rather than by
        // inspecting any field.
        assertThatJson(parsedJson).array().isEmpty();

    }

    /**
     * Same path as the synchronous create, but with accepts_incomplete=true in the query. That is
     * the only difference in the request, and it turns the expected 201 into a 202.
     */
    @Test
    public void validate_createAppBindingAsync() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given()
            .header("Content-Type", "application/json")
            .body(new String(ContractVerifierUtil.fileToBytes(this,
                    "createAppBindingAsync_request_create_app_binding.json")));

        // when:
        Response response = RestAssured.given().spec(request)
            .put("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id?accepts_incomplete=true");

        // then:
        assertThat(response.statusCode()).isEqualTo(202);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // Bracket notation addresses the top-level "operation" key, and the value must be exactly
        // "working" with no pattern matching.
        assertThatJson(parsedJson).field("['operation']").isEqualTo("working");

    }

    /**
     * Instance three with binding one is the case of a binding that already exists, so the
     * expected status is 200 rather than 201.
     */
    @Test
    public void validate_createAppBindingExisting() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given()
            .header("Content-Type", "application/json")
            .body(new String(ContractVerifierUtil.fileToBytes(this,
                    "createAppBindingExisting_request_create_app_binding.json")));

        // when:
        Response response = RestAssured.given().spec(request)
            .put("/v2/service_instances/service-instance-three-id/service_bindings/service-binding-one-id");

        // then:
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // The same root-level empty-array check as the fresh create, so the two cases differ only
        // by status code.
        assertThatJson(parsedJson).array().isEmpty();

    }

    /**
     * Instance two returns 202 even though accepts_incomplete is absent from the query.
     */
    @Test
    public void validate_createAppBindingInProgress() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given()
            .header("Content-Type", "application/json")
            .body(new String(ContractVerifierUtil.fileToBytes(this,
                    "createAppBindingInProgress_request_create_app_binding.json")));

        // when:
        Response response = RestAssured.given().spec(request)
            .put("/v2/service_instances/service-instance-two-id/service_bindings/service-binding-one-id");

        // then:
        assertThat(response.statusCode()).isEqualTo(202);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // "task_10" is the operation value tied to instance two. The delete and get in-progress
        // tests expect the same string.
        assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");

    }

    /**
     * Instance four is the unknown-instance case, and the broker is expected to reject it with 422
     * rather than 404.
     */
    @Test
    public void validate_createAppBindingUnknownId() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given()
            .header("Content-Type", "application/json")
            .body(new String(ContractVerifierUtil.fileToBytes(this,
                    "createAppBindingUnknownId_request_create_app_binding.json")));

        // when:
        Response response = RestAssured.given().spec(request)
            .put("/v2/service_instances/service-instance-four-id/service_bindings/service-binding-one-id");

        // then:
        assertThat(response.statusCode()).isEqualTo(422);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // ".+" needs at least one character before "id=service-instance-four-id". For example,
        // "...id=service-instance-four-id" matches, but the bare "id=service-instance-four-id"
        // does not. The delete counterpart uses ".*", which also accepts the bare form.
        assertThatJson(parsedJson).field("['description']").matches(".+id=service-instance-four-id");

    }

    /**
     * DELETE sends no body, so the request spec is empty and service_id and plan_id travel only as
     * query parameters.
     */
    @Test
    public void validate_deleteAppBinding() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .delete("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id?service_id=service-one-id&plan_id=plan-one-id");

        // then:
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // The synchronous delete expects the same empty-array body check as the synchronous
        // create.
        assertThatJson(parsedJson).array().isEmpty();

    }

    /**
     * This is the only change from the synchronous delete: accepts_incomplete=true is added to the
     * query, which moves the status to 202 and adds an operation field.
     */
    @Test
    public void validate_deleteAppBindingAsync() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .delete("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

        // then:
        assertThat(response.statusCode()).isEqualTo(202);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        assertThatJson(parsedJson).field("['operation']").isEqualTo("working");

    }

    /**
     * Instance two with accepts_incomplete=true gives a 202 with operation "task_10", the same
     * operation value as the in-progress create.
     */
    @Test
    public void validate_deleteAppBindingInProgress() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .delete("/v2/service_instances/service-instance-two-id/service_bindings/service-binding-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

        // then:
        assertThat(response.statusCode()).isEqualTo(202);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        assertThatJson(parsedJson).field("['operation']").isEqualTo("task_10");

    }

    /**
     * Binding two under instance one is the unknown-binding case. Only the 410 status is checked,
     * with no Content-Type or body assertion, so any body passes.
     */
    @Test
    public void validate_deleteAppBindingUnknownBindingId() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .delete("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-two-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

        // then:
        assertThat(response.statusCode()).isEqualTo(410);
    }

    /**
     * Unknown instance on delete gives 422, matching the create case for instance four.
     */
    @Test
    public void validate_deleteAppBindingUnknownId() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .delete("/v2/service_instances/service-instance-four-id/service_bindings/service-binding-one-id?service_id=service-one-id&plan_id=plan-one-id&accepts_incomplete=true");

        // then:
        assertThat(response.statusCode()).isEqualTo(422);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // ".*" accepts a description that is exactly "id=service-instance-four-id" or has any text
        // before it.
        assertThatJson(parsedJson).field("['description']").matches(".*id=service-instance-four-id");

    }

    /**
     * GET carries neither accepts_incomplete nor service_id and plan_id in the query, unlike the
     * DELETE tests.
     */
    @Test
    public void validate_getAppBinding() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .get("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id");

        // then:
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        assertThatJson(parsedJson).array().isEmpty();

    }

    /**
     * Fetching a binding under instance two, whose creation is in progress, gives 404 rather than
     * a binding body.
     */
    @Test
    public void validate_getAppBindingInProgress() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .get("/v2/service_instances/service-instance-two-id/service_bindings/service-binding-one-id");

        // then:
        assertThat(response.statusCode()).isEqualTo(404);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // The description must end with "=task_10". For example, "operation=task_10" matches,
        // while "task_10" alone does not, because the "=" is required.
        assertThatJson(parsedJson).field("['description']").matches(".*=task_10");

    }

    /**
     * The last_operation tests append "/last_operation" to the binding path, and the instance id
     * again selects the state. In these tests, one is succeeded, two is in progress, three is a
     * deleted binding and four is failed.
     */
    @Test
    public void validate_lastOperation() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .get("/v2/service_instances/service-instance-one-id/service_bindings/service-binding-one-id/last_operation");

        // then:
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // "state" and "description" are compared as exact strings, so any change in wording or
        // case on the broker side fails the test.
        assertThatJson(parsedJson).field("['state']").isEqualTo("succeeded");
        assertThatJson(parsedJson).field("['description']").isEqualTo("all good");

    }

    /**
     * Instance three gives 410 here, yet the body still reports state "succeeded" and the same
     * description as the plain success case. Only the status code tells the two apart.
     */
    @Test
    public void validate_lastOperationDeleted() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .get("/v2/service_instances/service-instance-three-id/service_bindings/service-binding-one-id/last_operation");

        // then:
        assertThat(response.statusCode()).isEqualTo(410);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        assertThatJson(parsedJson).field("['state']").isEqualTo("succeeded");
        assertThatJson(parsedJson).field("['description']").isEqualTo("all good");

    }

    /**
     * A failed operation is still reported with status 200, so the failure shows only in the body
     * fields.
     */
    @Test
    public void validate_lastOperationFailed() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .get("/v2/service_instances/service-instance-four-id/service_bindings/service-binding-one-id/last_operation");

        // then:
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // The state must be exactly "failed", and the description must be exactly "not so good" on
        // the next line.
        assertThatJson(parsedJson).field("['state']").isEqualTo("failed");
        assertThatJson(parsedJson).field("['description']").isEqualTo("not so good");

    }

    /**
     * The in-progress poll also returns 200, and the body's state is what tells a client to keep
     * polling.
     */
    @Test
    public void validate_lastOperationInProgress() throws Exception {
        // given:
        RequestSpecification request = RestAssured.given();

        // when:
        Response response = RestAssured.given().spec(request)
            .get("/v2/service_instances/service-instance-two-id/service_bindings/service-binding-one-id/last_operation");

        // then:
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.header("Content-Type")).matches("application/json.*");

    // and:
        DocumentContext parsedJson = JsonPath.parse(response.getBody().asString());
        // The state value contains a space, "in progress". An underscore form would not match this
        // exact comparison.
        assertThatJson(parsedJson).field("['state']").isEqualTo("in progress");
        assertThatJson(parsedJson).field("['description']").isEqualTo("working on it");

    }

}
