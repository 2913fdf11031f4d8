/*
 * Read-only Hibernate entity mapped onto a subselect of the survey_question table rather than onto
 * the table itself. Because of @Immutable, Hibernate does not write changes to loaded instances
 * back to the database. Each row's id comes from uuid(), evaluated inside the query, so ids are
 * generated on each read and do not identify a row across queries. The fields describe one
 * question of one survey version. SurveyValueController also gets lists of these from
 * SurveyDefinitionParser.parse, built in memory from a survey definition.
 */
package org.daltenia.survey.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;

/**
 * 只读实体，从survey_question中读取问题信息，每行的id由uuid()生成。
 */
@Entity
@Immutable
@Subselect("select uuid() as id, survey_question.* from survey_question")
public class SurveyQuestion {

  /**
   * A string, because uuid() yields text. It is new on every query, so it cannot be used to find
   * the same question again or to match rows from separate reads.
   */
  @Id
  private String id;

	/**
	 * The surveyId, surveyName and surveyVersion are used to provide
	 * context of the version-specific questions within a survey.  
	 * Otherwise, these values could be retrieved by joining on the
	 * Survey's id.
	 */
  private Long surveyId;

  private String surveyName;


  /**
   * With surveyId and surveyName, this ties the question to one version of a survey.
   */
  private Integer surveyVersion;

  private String questionName;
  private String questionType;
  private String questionInputType;
  private String questionText;
  private String questionDescription;
  /**
   * Held as text, not as a Boolean. This entity does not convert it.
   */
  private String questionRequired;
  
  /**
   * Raw JSON text. Any parsing is left to the code that reads it.
   */
  @Column(columnDefinition = "JSON")
  private String questionChoices;
  
  private String questionNoneText;
  private String questionRefuseText;
  /**
   * A Boolean wrapper, so it can be null when the column is empty.
   */
  private Boolean questionShowOtherItem;
  private String questionOtherText;
  private String questionVisibility;

  /**
   * Raw JSON text of the question's definition, not parsed by this entity.
   */
  @Column(columnDefinition = "JSON")
  private String questionDefinition;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Long getSurveyId() {
    return surveyId;
  }

  public void setSurveyId(Long surveyId) {
    this.surveyId = surveyId;
  }

  public String getSurveyName() {
    return surveyName;
  }

  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }

  public Integer getSurveyVersion() {
    return surveyVersion;
  }

  public void setSurveyVersion(Integer surveyVersion) {
    this.surveyVersion = surveyVersion;
  }

  public String getQuestionName() {
    return questionName;
  }

  public void setQuestionName(String questionName) {
    this.questionName = questionName;
  }

  public String getQuestionType() {
    return questionType;
  }

  public void setQuestionType(String questionType) {
    this.questionType = questionType;
  }

  public String getQuestionInputType() {
    return questionInputType;
  }

  public void setQuestionInputType(String questionInputType) {
    this.questionInputType = questionInputType;
  }

  public String getQuestionText() {
    return questionText;
  }

  public void setQuestionText(String questionText) {
    this.questionText = questionText;
  }

  public String getQuestionDescription() {
    return questionDescription;
  }

  public void setQuestionDescription(String questionDescription) {
    this.questionDescription = questionDescription;
  }

  public String getQuestionRequired() {
    return questionRequired;
  }

  public void setQuestionRequired(String questionRequired) {
    this.questionRequired = questionRequired;
  }

  public String getQuestionChoices() {
    return questionChoices;
  }

  public void setQuestionChoices(String questionChoices) {
    this.questionChoices = questionChoices;
  }

  public String getQuestionNoneText() {
    return questionNoneText;
  }

  public void setQuestionNoneText(String questionNoneText) {
    this.questionNoneText = questionNoneText;
  }

  public String getQuestionRefuseText() {
    return questionRefuseText;
  }

  public void setQuestionRefuseText(String questionRefuseText) {
    this.questionRefuseText = questionRefuseText;
  }

  public Boolean getQuestionShowOtherItem() {
    return questionShowOtherItem;
  }

  public void setQuestionShowOtherItem(Boolean questionShowOtherItem) {
    this.questionShowOtherItem = questionShowOtherItem;
  }

  public String getQuestionOtherText() {
    return questionOtherText;
  }

  public void setQuestionOtherText(String questionOtherText) {
    this.questionOtherText = questionOtherText;
  }

  public String getQuestionVisibility() {
    return questionVisibility;
  }

  public void setQuestionVisibility(String questionVisibility) {
    this.questionVisibility = questionVisibility;
  }

  public String getQuestionDefinition() {
    return questionDefinition;
  }

  public void setQuestionDefinition(String questionDefinition) {
    this.questionDefinition = questionDefinition;
  }

  /**
   * Includes only the identifying fields and leaves out the question texts and JSON columns.
   */
  @Override
  public String toString() {
    return "SurveyQuestion [id=" + id + ", surveyId=" + surveyId + ", surveyName=" + surveyName + ", surveyVersion="
        + surveyVersion + ", questionName=" + questionName + "]";
  }

}
