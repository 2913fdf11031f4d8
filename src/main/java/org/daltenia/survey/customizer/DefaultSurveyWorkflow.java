/*
 * Default SurveyWorkflow. A participant may work on an assignment only when the assignment exists
 * and its assigneeUuid equals the participant's uuid, and resuming follows that same rule.
 * Anonymous survey taking and survey data editing both follow SurveyConfig's editing flag, while
 * assignment editing follows its own flag. No earlier response is ever offered for resuming, and
 * responses are saved without changes.
 */
package org.daltenia.survey.customizer;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.daltenia.survey.config.SurveyConfig;
import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.SurveyResponse;
import org.daltenia.survey.repository.AssignmentRepository;

/**
 * 默认的填报流程实现，使用SurveyConfig中的设置。
 */
public class DefaultSurveyWorkflow implements SurveyWorkflow {

  private static final Log log = LogFactory.getLog(DefaultSurveyWorkflow.class);

  private SurveyConfig surveyConfig;
  private AssignmentRepository assignmentRepository;

  public DefaultSurveyWorkflow(SurveyConfig config, AssignmentRepository assignmentRepository) {
    log.debug("Creating SurveyWorkflow using default settings.");
    this.surveyConfig = config;
    this.assignmentRepository = assignmentRepository;
  }

  /**
   * Check if the user has access to take the Assignment
   */
  @Override
  public Boolean canDoAssignment(String participantUuid, Long assignmentId) {

    // Check to see if the assignmentId belongs to the given uuid
    Optional<Assignment> optAssignment = assignmentRepository.findById(assignmentId);

    if (optAssignment.isEmpty()) {
      log.debug("Access denied; Assignment not found");
      return false;
    }

    Assignment assignment = optAssignment.get();

    // equals is called on the stored uuid, which is @NotNull on Assignment. A null participantUuid
    // therefore fails the match and is denied.
    if (!assignment.getAssigneeUuid().equals(participantUuid)) {
      log.debug("Access denied; invalid uuid");
      return false;
    }

    return true;
  }

  @Override
  public Boolean canResumeResponse(String participantUuid, Long assignmentId, Long surveyId) {
    // surveyId is not consulted. Resuming is allowed exactly when canDoAssignment allows the
    // assignment.
    return canDoAssignment(participantUuid, assignmentId);
  }

  @Override
  public Boolean canAnonymouslyTakeSurvey(Long surveyId) {
    // See if survey editing is enabled
    return surveyConfig.isEditingEnabled();
  }

  @Override
  public Boolean canEditSurveyData(Long surveyId) {
    return surveyConfig.isEditingEnabled();
  }

  @Override
  public Boolean canEditAssignments() {
    return surveyConfig.isAssignmentEditingEnabled();
  }

  @Override
  public Optional<SurveyResponse> getExistingResponse(Long surveyId, HttpServletRequest request) {
    // Always empty, so with this workflow a survey is always started without earlier answers.
    return Optional.empty();
  }

  /**
   * Does nothing, so the response is saved as it was submitted.
   */
  @Override
  public void beforeSaveResponse(SurveyResponse response, HttpServletRequest request) {
  }

}
