package org.daltenia.common.controller;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.metamodel.Attribute;
import jakarta.validation.Valid;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.daltenia.common.domain.AbstractEntity;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.data.repository.CrudRepository;
import org.springframework.util.ClassUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.SmartValidator;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The pages that list, show, create, edit and delete the entities of one class. The views are
 * named after the entity, such as "survey_list/form" for SurveyList.
 */
public abstract class AbstractEntityController<T extends AbstractEntity, R extends CrudRepository<T, Long>> {

  @PersistenceContext
  private EntityManager entityManager;

  @Autowired
  private SmartValidator validator;

  protected abstract Class<T> domainClass();

  protected abstract R getRepository();

  /**
   * The class name in words, such as "Survey List".
   */
  protected String entityName() {
    return domainClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1 $2");
  }

  protected String template(String page) {
    return entityName().toLowerCase().replace(' ', '_') + "/" + page;
  }

  /**
   * The path the controller is mapped to, such as "/admin/survey".
   */
  protected String basePath() {
    return AnnotatedElementUtils.findMergedAnnotation(ClassUtils.getUserClass(getClass()), RequestMapping.class)
        .path()[0];
  }

  protected String showRedirect(Long id) {
    return "redirect:" + basePath() + "/" + id;
  }

  protected void addTemplateAttributes(Map<String, Object> model) {
    model.put("entityName", entityName());
    model.put("basePath", basePath());
  }

  @GetMapping({"", "/"})
  public String list(Map<String, Object> model) {
    addTemplateAttributes(model);
    model.put("entity_list", getRepository().findAll());
    return template("list");
  }

  @GetMapping("/{id}")
  public String show(Map<String, Object> model, @PathVariable Long id) {
    return entityPage(model, id, "show");
  }

  @GetMapping("/new")
  public String newEntity(Map<String, Object> model) {
    addTemplateAttributes(model);
    model.put("entity", BeanUtils.instantiateClass(domainClass()));
    return template("form");
  }

  @PostMapping("/new")
  public String create(Map<String, Object> model, @Valid @ModelAttribute("entity") T entity,
      BindingResult bindingResult, RedirectAttributes redirectAttributes) {
    addTemplateAttributes(model);
    if (bindingResult.hasErrors()) {
      return template("form");
    }
    T saved = getRepository().save(entity);
    model.put("newEntity", saved);
    redirectAttributes.addFlashAttribute("infoMessage", entityName() + " created.");
    return showRedirect(saved.getId());
  }

  @GetMapping("/{id}/edit")
  public String edit(Map<String, Object> model, @PathVariable Long id) {
    return entityPage(model, id, "form");
  }

  @PostMapping("/{id}/edit")
  public String update(Map<String, Object> model, @PathVariable Long id, @ModelAttribute("entity") T entity,
      BindingResult bindingResult, RedirectAttributes redirectAttributes) {
    addTemplateAttributes(model);
    keepStoredFields(id, entity);
    validator.validate(entity, bindingResult);
    if (bindingResult.hasErrors()) {
      return template("form");
    }
    T saved = getRepository().save(entity);
    redirectAttributes.addFlashAttribute("infoMessage", entityName() + " updated.");
    return showRedirect(saved.getId());
  }

  @GetMapping("/{id}/delete")
  public String delete(@PathVariable Long id, RedirectAttributes redirectAttributes) {
    getRepository().deleteById(id);
    redirectAttributes.addFlashAttribute("infoMessage", entityName() + " deleted.");
    return "redirect:" + basePath();
  }

  private String entityPage(Map<String, Object> model, Long id, String page) {
    addTemplateAttributes(model);
    model.put("entity", getRepository().findById(id).orElseThrow());
    return template(page);
  }

  /**
   * Gives the entity the stored values of the columns that the request did not post, so fields
   * that a form does not show survive an update. The stored row is the one of the posted id, or of
   * the path's id when no id is posted; a form that posts an empty id saves a new row.
   */
  private void keepStoredFields(Long id, T entity) {
    Set<String> posted = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
        .getRequest().getParameterMap().keySet().stream()
        .map(name -> name.replaceFirst("^_", "").replaceFirst("\\..*", ""))
        .collect(Collectors.toSet());
    Long storedId = posted.contains("id") ? entity.getId() : id;
    if (storedId == null) {
      return;
    }
    DirectFieldAccessor stored = new DirectFieldAccessor(getRepository().findById(storedId).orElseThrow());
    DirectFieldAccessor target = new DirectFieldAccessor(entity);
    entityManager.getMetamodel().entity(domainClass()).getSingularAttributes().stream()
        .map(Attribute::getName)
        .filter(name -> !posted.contains(name))
        .forEach(name -> target.setPropertyValue(name, stored.getPropertyValue(name)));
  }
}
