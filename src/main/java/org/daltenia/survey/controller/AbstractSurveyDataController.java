/*
 * Overrides the create, edit, update and delete actions inherited from AbstractEntityController,
 * adding a PreAuthorize check to each and otherwise passing the call unchanged to the superclass.
 * Subclasses fix the entity type and its Long-keyed CrudRepository, and they inherit these guarded
 * actions.
 */
package org.daltenia.survey.controller;

import java.util.Map;

import org.daltenia.common.controller.AbstractEntityController;
import org.daltenia.common.domain.AbstractEntity;
import org.daltenia.survey.security.SurveyMethodSecurityExpressions;
import org.springframework.data.repository.CrudRepository;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Base of the controllers of survey data: its editing actions are allowed only while the
 * surveyWorkflow bean lets survey data be edited.
 */
public abstract class AbstractSurveyDataController<T extends AbstractEntity, R extends CrudRepository<T, Long>>
    extends AbstractEntityController<T, R> {

  /**
   * Each override exists only to carry the annotation. Spring Security evaluates the expression
   * before the body runs and, if it is false, throws AccessDeniedException, so super is never
   * reached.
   */
  @Override
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public String newEntity(Map<String, Object> model) {
    return super.newEntity(model);
  }

  @Override
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public String create(Map<String, Object> model, T entity, BindingResult bindingResult,
      RedirectAttributes redirectAttributes) {
    return super.create(model, entity, bindingResult, redirectAttributes);
  }

  @Override
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public String edit(Map<String, Object> model, Long id) {
    return super.edit(model, id);
  }

  @Override
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public String update(Map<String, Object> model, Long id, T entity, BindingResult bindingResult,
      RedirectAttributes redirectAttributes) {
    return super.update(model, id, entity, bindingResult, redirectAttributes);
  }

  /**
   * Delete gets the same guard, so all five overridden actions share one rule.
   */
  @Override
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public String delete(Long id, RedirectAttributes redirectAttributes) {
    return super.delete(id, redirectAttributes);
  }
}
