/*
 * Serves the admin pages for assignments under /admin/assignment, reusing the generic entity
 * controller's handlers and adding assignee data and option lists to the model. Read views resolve
 * each assignment's assignee UUID into an Assignee through the injected AssigneeFinder, and they
 * expose the assignmentEditingEnabled setting. Form views get option lists of all survey lists and
 * all assignees. Every mutating handler and both form handlers carry the CAN_EDIT_ASSIGNMENTS
 * pre-authorization, while list and show add no such check of their own.
 */
package org.daltenia.survey.controller;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.daltenia.common.controller.AbstractEntityController;
import org.daltenia.common.domain.UniquelyIdentified;
import org.daltenia.common.view.OptionList;
import org.daltenia.survey.config.SurveyConfig;
import org.daltenia.survey.customizer.AssigneeFinder;
import org.daltenia.survey.domain.Assignee;
import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.repository.AssignmentRepository;
import org.daltenia.survey.repository.SurveyListRepository;
import org.daltenia.survey.security.SurveyMethodSecurityExpressions;
import org.daltenia.survey.view.AssigneeOptionList;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/assignment")
public class AssignmentController extends AbstractEntityController<Assignment,AssignmentRepository> {

  private final AssignmentRepository repository;
  private final SurveyListRepository surveyListRepository;
  private final AssigneeFinder<?> assigneeFinder;
  private final SurveyConfig surveyConfig;
  
  public AssignmentController(
          AssignmentRepository repository, 
          SurveyListRepository surveyListRepository, 
          AssigneeFinder<?> assigneeFinder, 
          SurveyConfig surveyConfig) {
    this.repository = repository;
    this.surveyListRepository = surveyListRepository;
    this.assigneeFinder = assigneeFinder;
    this.surveyConfig = surveyConfig;
  }
  
  @Override
  public String list(Map<String,Object> model) {
    // super.list must run first because it fills the model; the assignee lookup then reads the
    // "entity_list" entry and casts it to an Iterable of Assignment.
    String template = super.list(model);
    addAssignees((Iterable<Assignment>)model.get("entity_list"));
    model.put("assignmentEditingEnabled", surveyConfig.getAssignmentEditingEnabled());
    return template;
  }
  
  @Override
  public String show(Map<String,Object> model, @PathVariable Long id) {
    String template = super.show(model, id);
    // Reads the entity that super.show placed under "entity". addAssignee mutates that same
    // object, so the view sees the resolved assignee.
    Assignment entity = (Assignment)model.get("entity");
    addAssignee(entity);
    model.put("assignmentEditingEnabled", surveyConfig.getAssignmentEditingEnabled());
    return template;
  }
  
  @Override
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_ASSIGNMENTS)
  public String newEntity(Map<String,Object> model) {
    String template = super.newEntity(model);
    // A new assignment has no current survey list or assignee, so both option lists are built with
    // null where edit passes the entity's current values.
    model.put("surveyListOptions", OptionList.fromSearch(surveyListRepository.findAll(), null));
    model.put("assigneeOptions", AssigneeOptionList.fromAll(assigneeFinder, null));
    return template;
  }
  
  @Override
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_ASSIGNMENTS)
  public String create(Map<String, Object> model, @ModelAttribute(name="entity") Assignment entity, 
          BindingResult bindingResult, RedirectAttributes redirectAttributes) {
    // Overridden only to attach the pre-authorization check; the work itself is done by the base
    // class.
    return super.create(model, entity, bindingResult, redirectAttributes);
  }
  
  @Override
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_ASSIGNMENTS)
  public String edit(Map<String,Object> model, @PathVariable Long id) {
    String template = super.edit(model, id);
    Assignment entity = (Assignment)model.get("entity");
    model.put("surveyListOptions", OptionList.fromSearch(surveyListRepository.findAll(), entity.getSurveyList()));
    model.put("assigneeOptions", AssigneeOptionList.fromAll(assigneeFinder, entity.getAssigneeUuid()));
    return template;
  }
  
  /**
   * Redeclares the POST mapping for /{id}/edit alongside the authorization check, then defers to
   * the base update.
   */
  @Override
  @PostMapping("/{id}/edit")
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_ASSIGNMENTS)
  public String update(Map<String, Object> model, @PathVariable Long id, 
      @ModelAttribute("entity") Assignment entity, 
      BindingResult bindingResult, RedirectAttributes redirectAttributes) {
    return super.update(model, id, entity, bindingResult, redirectAttributes);
  }
  
  /**
   * Deletion is a GET on /{id}/delete, guarded by the same check as the other changes.
   */
  @Override
  @GetMapping(value="/{id}/delete")
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_ASSIGNMENTS)
  public String delete(@PathVariable Long id, RedirectAttributes redirectAttributes) {
    return super.delete(id, redirectAttributes);
  }
  
  protected Class<Assignment> domainClass() {
    return Assignment.class;
  }
  
  @Override
  protected AssignmentRepository getRepository() {
    return repository;
  }
  
  /**
   * Entities without an assignee UUID are left untouched, and a UUID the finder cannot resolve is
   * stored as returned.
   */
  private void addAssignee(Assignment entity) {
    if (entity.getAssigneeUuid() != null) {
      entity.setAssignee(assigneeFinder.findByUuid(entity.getAssigneeUuid()));
    }
  }
  
  private void addAssignees(Iterable<Assignment> entities) {
    // Loads every assignee once and indexes it by UUID, so a list of n assignments costs one
    // findAll instead of n findByUuid calls. Collectors.toMap throws IllegalStateException if two
    // assignees share a UUID. Each element is cast to Assignee, so the finder must return Assignee
    // instances.
    Map<String,Assignee> assigneeMap = StreamSupport.stream(assigneeFinder.findAll().spliterator(), false)
            .map(obj -> (Assignee)obj)
            .collect(Collectors.toMap(UniquelyIdentified::getUuid, Function.identity()));
    entities.forEach(entity -> {
      if (entity.getAssigneeUuid() != null) {
        // A UUID missing from the map yields null, which replaces any assignee already set on the
        // entity.
        entity.setAssignee(assigneeMap.get(entity.getAssigneeUuid()));
      }
    });
  }
}
