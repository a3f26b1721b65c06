/*
 * Defines the error identifiers that the events processor reports. Each identifier pairs a numeric
 * id from the annotated 101001–101100 range with an HTTP status. Constants given only an id get
 * HTTP 500. The module name and id are combined into a colon-separated label for display.
 */
package com.vmware.nsx.sa.eventsprocessor.exceptions;

import com.vmware.nsx.management.common.exceptions.ErrorCodesRangeAllocation;
import com.vmware.nsx.management.common.exceptions.ErrorId;

import org.springframework.http.HttpStatus;

@ErrorCodesRangeAllocation(ranges = { @ErrorCodesRangeAllocation.Range(start = 101001, end = 101100,
      comment = "NSX Anti Malware") })
public enum EventsProcessorErrorCode
      implements ErrorId {

   MESSAGE_DESERIALIZATION_EXCEPTION(101001, HttpStatus.INTERNAL_SERVER_ERROR),
   FAILED_TO_CONVERT_IP_ADDRESS(101002, HttpStatus.INTERNAL_SERVER_ERROR),
   FAILED_TO_PUBLISH_FILE_EVENT(101003), DAO_SERVICE_EXCEPTION(101004),

   FAILED_TO_CONSUME_EVENTS(101005);

   private final int id;
   private final HttpStatus httpCode;
   private final static String FIELD_SEPARATOR = ":";

   EventsProcessorErrorCode(int id, HttpStatus httpCode) {
      this.id = id;
      this.httpCode = httpCode;
   }

   // Used by the three constants declared with an id only, so every constant in this enum ends up
   // reporting INTERNAL_SERVER_ERROR.
   EventsProcessorErrorCode(int id) {
      this.id = id;
      this.httpCode = HttpStatus.INTERNAL_SERVER_ERROR;
   }

   @Override
   public int getId() {
      return this.id;
   }

   @Override
   public HttpStatus getHttpCode() {
      return this.httpCode;
   }

   @Override
   public String getModuleName() {
      return "SECURITY";
   }

   // For example, FAILED_TO_PUBLISH_FILE_EVENT renders as SECURITY:101003.
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(getModuleName());
      builder.append(FIELD_SEPARATOR);
      builder.append(getId());
      return builder.toString();
   }

}
