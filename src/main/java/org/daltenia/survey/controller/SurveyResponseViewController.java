/*
 * Serves the admin pages for survey responses: a sortable table of the responses that have an
 * assignment, a detail page for one response, and a JSON endpoint that returns one response's
 * stored answers as they are. Each page handler adds its scripts or styles to the model map, loads
 * entities through the repository, stores them in the map and returns a template name. Assignees
 * are not persisted on Assignment. The list handler attaches them in bulk through addAssignees,
 * with one findAll turned into a map by uuid. The detail handler looks up the single assignee by
 * uuid.
 */
package org.daltenia.survey.controller;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.daltenia.common.domain.UniquelyIdentified;
import org.daltenia.common.view.ViewUtils;
import org.daltenia.survey.customizer.AssigneeFinder;
import org.daltenia.survey.domain.Assignee;
import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.SurveyResponse;
import org.daltenia.survey.repository.SurveyResponseRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered only when daltenia.surveys.survey-response-view-enabled is exactly "true"; a missing
 * property leaves these admin pages unmapped.
 */
@Controller
@RequestMapping("/admin/survey_response")
@ConditionalOnProperty(
    name = "daltenia.surveys.survey-response-view-enabled",
    havingValue = "true",
    matchIfMissing = false
)
public class SurveyResponseViewController {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private final SurveyResponseRepository surveyResponseRepository;

  /**
   * Declared with a wildcard, so addAssignees casts each element it returns to Assignee before
   * reading its uuid.
   */
  private final AssigneeFinder<?> assigneeFinder;

  public SurveyResponseViewController(
      SurveyResponseRepository surveyResponseRepository,
      AssigneeFinder<?> assigneeFinder) {
    logger.info("Initializing SurveyResponseViewController");
    this.surveyResponseRepository = surveyResponseRepository;
    this.assigneeFinder = assigneeFinder;
  }

  /**
   * Display a list of all survey responses that belong to an assignment.
   */
  @GetMapping("/")
  public String list(Map<String, Object> model) {
    ViewUtils.addPageWebjar(model, "datatables/js/dataTables.min.js");
    ViewUtils.addPageWebjar(model, "datatables/js/dataTables.bootstrap5.min.js");
    ViewUtils.addPageScript(model, "table-sorting.js");
    // Responses with no assignment are dropped here, because addAssignees calls getAssignment() on
    // every element without a null check.
    List<SurveyResponse> surveyResponses =
        StreamSupport.stream(surveyResponseRepository.findAll().spliterator(), false)
            .filter(sr -> sr.getAssignment() != null)
            .toList();
    // The list holds the same response objects, so the assignees set here show up in what is put
    // into the model.
    addAssignees(surveyResponses);
    model.put("surveyResponses", surveyResponses);
    return "survey_response/list";
  }

  /**
   * Display the details of a single SurveyResponse.
   */
  @GetMapping("/{id}")
  public String show(Map<String, Object> model, @PathVariable Long id) {
    ViewUtils.addPageScript(model, "surveylib-vendor.js");
    ViewUtils.addPageScript(model, "survey-response-display.js");
    model.put("pageStyles", new String[] { "surveylib.css" });
    // An unknown id makes orElseThrow throw NoSuchElementException. This method does not catch it.
    SurveyResponse surveyResponse = surveyResponseRepository.findById(id).orElseThrow();
    // Expects the response to have an assignment. Unlike list, this handler does not filter out
    // responses without one.
    surveyResponse.getAssignment().setAssignee(
        assigneeFinder.findByUuid(surveyResponse.getAssignment().getAssigneeUuid()));
    model.put("surveyResponse", surveyResponse);
    model.put("surveyId", surveyResponse.getSurvey().getId());
    return "survey_response/show";
  }

  /**
   * Returns the answers from a given response.
   *
   * @param surveyResponseId the id of the SurveyResponse
   * @return A JSON string of the answers.
   */
  @GetMapping(value = "/{surveyResponseId}/existing_response", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseBody
  public String getResponseAnswers(@PathVariable Long surveyResponseId) {
    // An unknown id makes Optional.get throw NoSuchElementException.
    SurveyResponse response = surveyResponseRepository.findById(surveyResponseId).get();
    // The stored answers string is sent as the body as it is, and the produces setting labels it
    // application/json.
    return response.getAnswers();
  }

  /**
   * Sets the assignee on the assignment of each SurveyResponse.
   * @param responses The list of SurveyResponses.
   */
  private void addAssignees(Iterable<SurveyResponse> responses) {
    // Collectors.toMap throws IllegalStateException if two assignees share a uuid. A single
    // findAll avoids one lookup per response.
    Map<String, Assignee> assigneeMap =
        StreamSupport.stream(assigneeFinder.findAll().spliterator(), false)
            .map(obj -> (Assignee) obj)
            .collect(Collectors.toMap(UniquelyIdentified::getUuid, Function.identity()));
    responses.forEach(
        response -> {
          Assignment assignment = response.getAssignment();
          // A uuid with no matching assignee gives null. setAssignee(null) then also clears
          // assigneeUuid on that in-memory assignment. A match always has the same uuid, so the
          // mismatch check in setAssignee cannot throw here.
          assignment.setAssignee(assigneeMap.get(assignment.getAssigneeUuid()));
          response.setAssignment(assignment);
        });
  }

}
