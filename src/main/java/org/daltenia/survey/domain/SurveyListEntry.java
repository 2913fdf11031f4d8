/*
 * Entity that places one survey, referenced by its name rather than by an entity link, at a
 * position within a SurveyList.
 */
package org.daltenia.survey.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import org.daltenia.common.domain.AbstractEntity;

/**
 * 问卷列表中的一项，按名称引用一个问卷，并记录它在列表中的位置。
 */
@Entity
public class SurveyListEntry extends AbstractEntity {

  /**
   * Kept out of JSON so that a serialized entry does not include its parent list.
   */
  @NotNull
  @ManyToOne
  @JsonIgnore
  private SurveyList surveyList;

  @NotNull
  private String surveyName;

  /**
   * Nullable. SurveyList sorts entries by this value, then by id.
   */
  private Integer position;

  /**
   * 返回所属的问卷列表
   */
  public SurveyList getSurveyList() {
    return surveyList;
  }

  public void setSurveyList(SurveyList surveyList) {
    this.surveyList = surveyList;
  }

  public String getSurveyName() {
    return surveyName;
  }

  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }

  public Integer getPosition() {
    return position;
  }

  public void setPosition(Integer position) {
    this.position = position;
  }

}
