package org.daltenia.survey.validation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Represents the payload of a validation request.
 * 
 * Using a generic approach to simplify parsing. This can be updated
 * to use more specific classes if needed.
 * 
 */
public class ValidationPayload {

  /* private variables */
  private static final ObjectMapper mapper = new ObjectMapper();
  private final Map<String, Object> records;

  /* constructors */
  public ValidationPayload(String payload)
    throws JsonMappingException, JsonProcessingException {

    records = mapper.readValue(payload, new TypeReference<Map<String, Object>>() {
    });
  }

  /* public methods */
  public Integer getCurrentPage() {
    // Absent key yields null; a string such as "3" is parsed, and a non-numeric string throws
    // NumberFormatException.
    Object value = records.get("currentPage");

    return ((value instanceof Integer) ?
      (Integer) value :
      ((value != null) ? Integer.valueOf(value.toString()) : null));
  }

  public Map<String, Object> getSurveyDefinition() {
    // A missing "surveyDefinition" key converts to null rather than an empty map.
    return mapper.convertValue(records.get("surveyDefinition"), new TypeReference<Map<String, Object>>() {
    });
  }

  public Map<String, Object> getPageData() {
    // The page answers live under "data"; a missing key returns null.
    return mapper.convertValue(records.get("data"), new TypeReference<Map<String, Object>>() {
    });
  }

}
