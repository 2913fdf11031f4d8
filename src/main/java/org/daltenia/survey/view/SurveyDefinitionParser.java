/*
 * Extracts the survey's questions from its JSON definition. A JSON path collects every object
 * inside any elements array at any depth, except those typed html. Only objects that have name,
 * type and title are kept. Each becomes a SurveyQuestion carrying those three values as strings,
 * the whole element written back out as JSON, and a show-other flag.
 */
package org.daltenia.survey.view;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;

import org.daltenia.survey.domain.SurveyQuestion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurveyDefinitionParser {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  private static final String SURVEY_QUESTION_NAME = "name";
  private static final String SURVEY_QUESTION_TYPE = "type";
  private static final String SURVEY_QUESTION_TITLE = "title";
  private static final String SURVEY_QUESTION_SHOW_OTHER_ITEM = "showOtherItem"; 

  ObjectMapper objectMapper = new ObjectMapper();

  public List<SurveyQuestion> parse(String surveyDefinition) {

    // Recursive descent also reaches elements arrays nested inside other elements.
    String path = "$..elements[?(@.type != 'html')]";

    List<Map<String, Object>> elements = JsonPath.read(surveyDefinition, path);

    return elements.stream()
      .filter(element -> element.containsKey(SURVEY_QUESTION_NAME) &&
        element.containsKey(SURVEY_QUESTION_TYPE) && element.containsKey(SURVEY_QUESTION_TITLE))
      .map(element -> {
        SurveyQuestion question = new SurveyQuestion();

        question.setQuestionName(element.get(SURVEY_QUESTION_NAME).toString());
        question.setQuestionType(element.get(SURVEY_QUESTION_TYPE).toString());
        question.setQuestionText(element.get(SURVEY_QUESTION_TITLE).toString());

        try {
          // If serialization fails, the error is logged and the question is still returned, but
          // without a definition.
          question.setQuestionDefinition(objectMapper.writeValueAsString(element));
        } catch (JsonProcessingException e) {
          logger.error("Error parsing question definition", e);
        }

        // Only a JSON boolean true sets the flag; a string "true" or a missing key yields false.
        question.setQuestionShowOtherItem(element.containsKey(SURVEY_QUESTION_SHOW_OTHER_ITEM) &&
          Boolean.TRUE.equals(element.get(SURVEY_QUESTION_SHOW_OTHER_ITEM)));

        return question;
      })
      .toList();
  }

}
