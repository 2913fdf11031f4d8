/*
 * Turns a JSON answer object into an ordered map with one entry per known survey question, in
 * question order. Answers are looked up by question name. For a question flagged to show an
 * "other" item, a companion "<name>-Comment" entry replaces the literal "other" choice with the
 * comment text. The question list is the only state and must be non-null; it is set in the
 * constructor or through the setter before getAnswers runs.
 */
package org.daltenia.survey.view;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daltenia.survey.domain.SurveyQuestion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class SurveyAnswerParser {

  private final Logger logger = LoggerFactory.getLogger(SurveyAnswerParser.class);

  private static final String OTHER_ITEM_SUFFIX = "-Comment";
  private static final String OTHER_ITEM_VALUE = "other";

  private List<SurveyQuestion> surveyQuestions;
  private ObjectMapper objectMapper = new ObjectMapper();

  public SurveyAnswerParser(List<SurveyQuestion> surveyQuestions) {
    setSurveyQuestions(surveyQuestions);
  }

  /**
   * Throws if the text is not a JSON object. A question absent from the JSON maps to null, and
   * JSON keys that match no question are dropped. Example:
   * {"color":["red","other"],"color-Comment":"teal"} for a show-other question named color yields
   * color -> [red, teal].
   */
  public LinkedHashMap<String, Object> getAnswers(String jsonResponse) throws JsonMappingException, JsonProcessingException {
    Map<String, Object> values = objectMapper.readValue(jsonResponse, new TypeReference<Map<String, Object>>() {
    });

    LinkedHashMap<String, Object> answers = new LinkedHashMap<>();

    for (SurveyQuestion question : surveyQuestions) {
      Object answerValue = values.getOrDefault(question.getQuestionName(), null);

      // The null check keeps a missing flag from being unboxed. The comment is used only when its
      // key is present.
      if (question.getQuestionShowOtherItem() != null &&
        question.getQuestionShowOtherItem() &&
        values.containsKey(question.getQuestionName() + OTHER_ITEM_SUFFIX)) {
        String otherValue = values.get(question.getQuestionName() + OTHER_ITEM_SUFFIX).toString();
        if (answerValue == null) {
          logger.error("Other item comment provided without a value for question: " +
            question.getQuestionName() + " in survey " + question.getSurveyName());
        } else {
          // For a multi-select answer, every "other" entry in the list is swapped for the comment;
          // the conversion expects the elements to map to strings.
          if (answerValue instanceof List) {
            List<String> responseList = objectMapper.convertValue(answerValue, new TypeReference<List<String>>() {
            });
            answerValue = parseAndReplaceOtherItem(responseList, otherValue);
          } else if (answerValue instanceof String) {
            // A single-choice answer is replaced by the comment text only when "other" was chosen.
            answerValue = OTHER_ITEM_VALUE.equals(answerValue) ? otherValue : answerValue;
          } else {
            logger.error("Other item comment provided for question: " +
              question.getQuestionName() + " in survey " + question.getSurveyName() +
              " but answerValue of type " + answerValue.getClass() + " is not supported.");
          }
        }
      }

      // An entry is put even when the answer is null, so every question name appears as a key; a
      // repeated name keeps its first position and takes the last value.
      answers.put(question.getQuestionName(), answerValue);
    }

    return answers;
  }

  public List<SurveyQuestion> getSurveyQuestions() {
    return surveyQuestions;
  }

  public void setSurveyQuestions(List<SurveyQuestion> surveyQuestions) {
    Assert.notNull(surveyQuestions, "survey questions are required");

    this.surveyQuestions = surveyQuestions;
  }

  /**
   * Builds a new unmodifiable list in which the other entries keep their order.
   */
  private static List<String> parseAndReplaceOtherItem(List<String> answerList, String replacement) {
    return answerList.stream()
      .map(s -> s.equals(OTHER_ITEM_VALUE) ? replacement : s)
      .toList();
  }

}
