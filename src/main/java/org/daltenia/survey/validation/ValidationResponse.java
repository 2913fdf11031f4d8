/*
 * Models a validation outcome as one of two records: either a map of error strings or an empty
 * success marker.
 */
package org.daltenia.survey.validation;

import java.util.Map;

/**
 * A response for a validation request.
 */
public sealed interface ValidationResponse {

  public record ErrorValidationResponse(Map<String, String> errors) implements ValidationResponse {
  }

  public record SuccessfulValidationResponse() implements ValidationResponse {
  }

}
