/*
 * Parses request JSON through ValidationPayload and checks the three getters on full, empty and
 * malformed input.
 */
package org.daltenia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.daltenia.survey.validation.ValidationPayload;
import org.junit.jupiter.api.Test;

/**
 * Job 18: a page-validation request is parsed into its page, definition and data.
 */
class ValidationPayloadTest {

  @Test
  void payloadGivesThePageTheDefinitionAndTheData() throws Exception {
    ValidationPayload payload = new ValidationPayload(
        "{\"currentPage\":\"2\",\"surveyDefinition\":{\"pages\":[]},\"data\":{\"age\":41}}");
    // currentPage arrives as the string 2 and comes back as the number 2.
    assertThat(payload.getCurrentPage()).isEqualTo(2);
    assertThat(payload.getSurveyDefinition()).containsKey("pages");
    assertThat(payload.getPageData()).containsEntry("age", 41);

    // Missing keys give null rather than an error.
    ValidationPayload empty = new ValidationPayload("{}");
    assertThat(empty.getCurrentPage()).isNull();
    assertThat(empty.getPageData()).isNull();
    // The assertion wraps construction and the getter together, so it does not fix which of the
    // two throws for a non-numeric page.
    assertThrows(NumberFormatException.class, () -> new ValidationPayload("{\"currentPage\":\"two\"}").getCurrentPage());
  }
}
