package org.daltenia.survey.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration("surveyConfig")
@ConfigurationProperties(prefix="daltenia.surveys")
public class SurveyConfig {
  /**
   * License key for the Survey Creator UI widget.
   */
  private String surveyCreatorKey;
  
  /**
   * Boxed flag defaulting to true; an explicit empty binding could leave it null, so callers
   * unboxing it should expect that.
   */
  private Boolean editingEnabled = true;
  
  /**
   * Defaults to false, so versioning stays off unless the daltenia.surveys prefix sets it.
   */
  private Boolean versioningEnabled = false;
  
  /**
   * Read by the assignment controller and passed to its views as assignmentEditingEnabled.
   */
  private Boolean assignmentEditingEnabled = true;
  
  /**
   * Show survey names in the respondent list.
   */
  private Boolean showAssignmentSurveyLabels = false;
  
  /**
   * Show survey stats and link to responses for the survey.
   */
  private Boolean surveyResponseViewEnabled = false;
  
  /**
   * The key to use for retrieving question text from the i18n
   * messages store. <code>messageKey</code> is the default
   * property key in the default properties file. 
   */
  private String surveyjsMessageKey = "messageKey";
  
  /**
   * Save progress for anonymous survey respondents.
   */
  private Boolean saveAnonymousProgress = false;
  
  /**
   * May return null when no key is configured; the design page passes it through unchanged as
   * licenseKey.
   */
  public String getSurveyCreatorKey() {
    return surveyCreatorKey;
  }

  public void setSurveyCreatorKey(String surveyCreatorKey) {
    this.surveyCreatorKey = surveyCreatorKey;
  }

  public Boolean getEditingEnabled() {
    return editingEnabled;
  }

  public void setEditingEnabled(Boolean editingEnabled) {
    this.editingEnabled = editingEnabled;
  }
  
  /**
   * Boolean-style alias that returns the same boxed value as the plain getter, so a null field
   * stays null here too.
   */
  public Boolean isEditingEnabled() {
    return getEditingEnabled();
  }

  public Boolean getVersioningEnabled() {
    return versioningEnabled;
  }

  public void setVersioningEnabled(Boolean versioningEnabled) {
    this.versioningEnabled = versioningEnabled;
  }
  
  public Boolean isVersioningEnabled() {
    return getVersioningEnabled();
  }

  public Boolean getAssignmentEditingEnabled() {
    return assignmentEditingEnabled;
  }

  public void setAssignmentEditingEnabled(Boolean assignmentEditingEnabled) {
    this.assignmentEditingEnabled = assignmentEditingEnabled;
  }
  
  public Boolean isAssignmentEditingEnabled() {
    return getAssignmentEditingEnabled();
  }

  public Boolean getShowAssignmentSurveyLabels() {
    return showAssignmentSurveyLabels;
  }

  public void setShowAssignmentSurveyLabels(Boolean showAssignmentSurveyLabels) {
    this.showAssignmentSurveyLabels = showAssignmentSurveyLabels;
  }
  
  public Boolean getSurveyResponseViewEnabled() {
    return surveyResponseViewEnabled;
  }

  public void setSurveyResponseViewEnabled(Boolean surveyResponseViewEnabled) {
    this.surveyResponseViewEnabled = surveyResponseViewEnabled;
  }

  /**
   * Defaults to "messageKey" when no property overrides it.
   */
  public String getSurveyjsMessageKey() {
    return surveyjsMessageKey;
  }

  public void setSurveyjsMessageKey(String surveyjsMessageKey) {
    this.surveyjsMessageKey = surveyjsMessageKey;
  }

  public Boolean getSaveAnonymousProgress() {
    return saveAnonymousProgress;
  }

  public void setSaveAnonymousProgress(Boolean saveAnonymousProgress) {
    this.saveAnonymousProgress = saveAnonymousProgress;
  }
  
}
