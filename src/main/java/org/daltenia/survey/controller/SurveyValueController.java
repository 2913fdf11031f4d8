/*
 * Returns the answer to one named question, taken from an assignee's most recently updated
 * response to any survey that shares the given name. It resolves the assignee, finds every survey
 * with that name, fetches the newest response per survey and keeps the newest of those. It then
 * parses the chosen survey's definition into questions and uses them to parse the stored answers
 * into a map keyed by question name. When any step finds nothing, it logs and returns a
 * SurveyValue whose value is null instead of an error status.
 */
package org.daltenia.survey.controller;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.daltenia.common.domain.AbstractEntity;
import org.daltenia.survey.customizer.AssigneeFinder;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyQuestion;
import org.daltenia.survey.domain.SurveyResponse;
import org.daltenia.survey.repository.SurveyResponseRepository;
import org.daltenia.survey.service.SurveyService;
import org.daltenia.survey.view.SurveyAnswerParser;
import org.daltenia.survey.view.SurveyDefinitionParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class provides access to the answer of a single question from an
 * assignee's most recent response to a survey. It returns a single value.
 *
 */
@RestController
@RequestMapping("/survey/value")
public class SurveyValueController {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  AssigneeFinder<?> assigneeFinder;

  @Autowired
  SurveyService surveyService;

  @Autowired
  SurveyResponseRepository surveyResponseRepository;

  /** Just a wrapping class for the JSON return value. */
  public record SurveyValue(Object value) {
  }

  @GetMapping(value = "/{surveyName}/{questionName}", produces = "application/json")
  public SurveyValue getValue(
      @PathVariable String surveyName,
      @PathVariable String questionName,
      @RequestParam String assigneeUuid) throws JsonProcessingException {
    AbstractEntity assignee = assigneeFinder.findByUuid(assigneeUuid);
    List<Survey> surveys = surveyService.findAllByName(surveyName);
    // Starts true, so it turns false only when a response was found but its answers lack the
    // question. A missing assignee or response leaves it true.
    boolean answerHasQuestion = true;
    // Ascending by updatedAt. Reversed below, it puts the newest response first.
    Comparator<AbstractEntity> byUpdatedAt =
        (c1, c2) -> c1.getUpdatedAt().compareTo(c2.getUpdatedAt());

    if (assignee != null && !surveys.isEmpty()) {

      // Get the most recently updated response.
      SurveyResponse surveyResponse = surveys.stream()
          .map(s -> surveyResponseRepository
              .findFirstBySurveyAndAssignment_AssigneeUuidOrderByUpdatedAtDesc(s, assigneeUuid))
          .filter(r -> r != null)
          .sorted(byUpdatedAt.reversed())
          .findFirst()
          .orElse(null);

      // The definition parsed is the one from the response's own survey, so the answers are read
      // against the version that was actually answered.
      if (surveyResponse != null) {
        SurveyDefinitionParser definitionParser = new SurveyDefinitionParser();
        List<SurveyQuestion> surveyQuestions = definitionParser.parse(surveyResponse.getSurvey().getDefinition());
        SurveyAnswerParser answerParser = new SurveyAnswerParser(surveyQuestions);
        LinkedHashMap<String, Object> answers = answerParser.getAnswers(surveyResponse.getAnswers());
        if (answers.containsKey(questionName)) {
          return new SurveyValue(answers.get(questionName));
        } else {
          answerHasQuestion = false;
        }
      }
    }
    // ERROR when no survey has this name, or the newest response lacks the question. INFO
    // otherwise. For example, surveys exist but the assignee is not found: INFO. No surveys with
    // the name: ERROR.
    logger.atLevel(
        !surveys.isEmpty() && answerHasQuestion
          ? Level.INFO
          : Level.ERROR)
    .log(String.format("Cannot get survey response value for survey %s and assignee %s",
        surveyName, assigneeUuid));
    return new SurveyValue(null);
  }

}
