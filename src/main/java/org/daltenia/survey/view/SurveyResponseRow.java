/*
 * Pairs a stored survey response with its parsed answers. It exposes each answer as text, and the
 * response and assignment details as flat values for one table row. The assignment getters return
 * null when the response has no assignment. The survey list getters also return null when the
 * assignment has no list.
 */
package org.daltenia.survey.view;

import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Optional;

import org.daltenia.common.domain.AbstractEntity;
import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.SurveyList;
import org.daltenia.survey.domain.SurveyResponse;

public record SurveyResponseRow(SurveyResponse surveyResponse, LinkedHashMap<String, Object> answers) {

  /**
   * Returns null both for an unknown question name and for a null answer; a list answer renders
   * through its toString, for example [red, teal].
   */
  public String getAnswer(String questionName) {
    Object obj = answers.getOrDefault(questionName, null);

    if (obj != null) {
      return obj.toString();
    }

    return null;
  }

  public Long getId() {
    return surveyResponse.getId();
  }

  public Date getCreatedAt() {
    return surveyResponse.getCreatedAt();
  }

  public Date getUpdatedAt() {
    return surveyResponse.getUpdatedAt();
  }

  public Long getAssignmentId() {
    if (surveyResponse.getAssignment() != null) {
      return surveyResponse.getAssignment().getId();
    } else {
      return null;
    }
  }

  public Long getSurveyId() {
    return surveyResponse.getSurveyId();
  }

  /**
   * Yields the assignee's uuid, which the response table shows under the identifier column.
   */
  public String getRelatedUuid() {
    return Optional.ofNullable(surveyResponse.getAssignment())
      .map(Assignment::getAssigneeUuid).orElse(null);
  }

  public LocalDate getAssignmentStartDate() {
    return Optional.ofNullable(surveyResponse.getAssignment())
      .map(Assignment::getStartDate).orElse(null);
  }

  public LocalDate getAssignmentEndDate() {
    return Optional.ofNullable(surveyResponse.getAssignment())
      .map(Assignment::getEndDate).orElse(null);
  }

  /**
   * Each map step short-circuits to null, so a missing assignment or a missing list both give null
   * instead of throwing.
   */
  public Long getSurveyListId() {
    return Optional.ofNullable(surveyResponse.getAssignment())
      .map(Assignment::getSurveyList)
      .map(AbstractEntity::getId)
      .orElse(null);
  }
  
  public String getSurveyListName() {
    return Optional.ofNullable(surveyResponse.getAssignment())
      .map(Assignment::getSurveyList)
      .map(SurveyList::getName)
      .orElse(null);
  }

}
