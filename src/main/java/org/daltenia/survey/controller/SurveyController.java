/*
 * Handles the admin pages for surveys under /admin/survey on top of the generic survey data
 * controller, with SurveyService deciding whether a survey may be edited or deleted. A survey that
 * is not editable is never changed in place: update and saveDefinition throw
 * PublishedSurveyException, while edit and designSurvey switch to the new version that
 * surveyService.newVersion returns. The response page and the CSV export pick a ResponseSummarizer
 * from the registry by survey name. The handlers here that load a survey by id call Optional.get,
 * so an unknown id ends in NoSuchElementException.
 */
package org.daltenia.survey.controller;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.daltenia.common.view.ViewUtils;
import org.daltenia.survey.config.SurveyConfig;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.exception.PublishedSurveyException;
import org.daltenia.survey.registry.ResponseSummarizerRegistry;
import org.daltenia.survey.repository.SurveyQuestionRepository;
import org.daltenia.survey.repository.SurveyRepository;
import org.daltenia.survey.repository.SurveyResponseRepository;
import org.daltenia.survey.security.SurveyMethodSecurityExpressions;
import org.daltenia.survey.service.ResponseSummarizer;
import org.daltenia.survey.service.SurveyService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/survey")
public class SurveyController extends AbstractSurveyDataController<Survey,SurveyRepository> {

  private static final Log log = LogFactory.getLog(SurveyController.class);
  
  @Autowired
  private SurveyRepository repository;
  
  @Autowired
  private SurveyQuestionRepository surveyQuestionRepository;
  
  @Autowired
  private SurveyService surveyService;
  
  @Autowired
  private SurveyConfig surveyConfig;
  
  @Autowired
  private SurveyResponseRepository surveyResponseRepository;
  
  @Autowired
  private ResponseSummarizerRegistry responseSummarizerRegistry;
  
  protected Class<Survey> domainClass() {
    return Survey.class;
  }
  
  @Override
  protected SurveyRepository getRepository() {
    return repository;
  }
  
  @Override
  public String show(Map<String,Object> model, @PathVariable Long id) {
    String template = super.show(model, id);
    Survey survey = (Survey)model.get("entity");
    // The page's script list gains the DataTables webjars plus the sorting and JSON-copy scripts.
    // The deletable and editable flags come from SurveyService, so the template can decide which
    // actions to offer.
    ViewUtils.addPageWebjar(model, "datatables/js/dataTables.min.js");
    ViewUtils.addPageWebjar(model, "datatables/js/dataTables.bootstrap5.min.js");
    ViewUtils.addPageScript(model, "table-sorting.js");
    ViewUtils.addPageScript(model, "copy-survey-json.js");
    model.put("questions", surveyQuestionRepository.findAllBySurveyId(id));
    model.put("deletable", surveyService.deletable(survey));
    model.put("editable", surveyService.editable(survey));
    return template;
  }
  
  @Override
  public String create(Map<String,Object> model, Survey entity, BindingResult bindingResult, 
      RedirectAttributes redirectAttributes) {
    // Duplicate names are rejected before any save: the form template is rendered again with the
    // submitted values and an error message, and super.create is never reached.
    if (repository.existsByName(entity.getName())) {
      String msg = "A survey with name '" + entity.getName() 
        + "' already exists. Either use a different name or create a new survey version.";
      addTemplateAttributes(model);
      model.put("errorMessage", msg);
      model.put("entity", entity);
      return template("form");
    }
    // Versioning fields are initialised only after the name check passes, just before the base
    // class saves the entity.
    surveyService.initSurveyVersioningFields(entity);
    
    return super.create(model, entity, bindingResult, redirectAttributes);
  }

  @Override
  public String edit(Map<String, Object> model, @PathVariable Long id) {
    String template = super.edit(model, id);
    Survey entity = (Survey)model.get("entity");
    // For a survey that is not editable, the form is filled with the object that newVersion
    // returns instead; edit itself does not save that object.
    if (surveyService.notEditable(entity)) {
      log.debug("Editing a new version of the given survey.");
      model.put("entity", surveyService.newVersion(entity));
    }
    // Set in both branches, so the template receives the read-only name flag for original surveys
    // and new versions alike.
    model.put("nameReadOnly", true);
    return template;
  }
  
  @Override
  public String update(Map<String,Object> model, @PathVariable Long id, 
      @ModelAttribute("entity") Survey entity, 
      BindingResult bindingResult, RedirectAttributes redirectAttributes) {
    // Checks the entity as bound from the submitted form, not a copy reloaded from the repository.
    if (surveyService.notEditable(entity)) {
      throw new PublishedSurveyException("Survey is not editable.");
    }
    return super.update(model, id, entity, bindingResult, redirectAttributes);
  }
  
  @Override
  @Transactional
  public String delete(@PathVariable Long id, RedirectAttributes redirectAttributes) {
    Survey survey = getRepository().findById(id).get();
    if (!surveyService.deletable(survey)) {
      throw new PublishedSurveyException("Survey cannot be deleted.");
    }
    // Responses for the survey are removed first and then the survey itself, both inside this
    // method's transaction.
    surveyResponseRepository.deleteBySurvey(survey);
    return super.delete(id, redirectAttributes);
  }
  
  @GetMapping(path = "/dictionary",
      produces = {"text/csv"})
  public void dictionary(HttpServletResponse response) throws IOException {
    // The service writes the CSV data dictionary straight to the servlet response; the method
    // returns nothing, so no view is rendered.
    surveyService.exportDataDictionary(response);
  }
  
  @GetMapping("/{surveyId}/publish")
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public String publish(Map<String,Object> model, @PathVariable Long surveyId) {
    addTemplateAttributes(model);
    Survey entity = getRepository().findById(surveyId).get();
    entity = surveyService.publish(entity);
    model.put("entity", entity);
    // Redirects to the show page of the entity that publish returns, using that entity's id rather
    // than surveyId.
    return showRedirect(entity.getId());
  }
  
  @GetMapping("/{surveyId}/activate")
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public String activate(Map<String,Object> model, @PathVariable Long surveyId, 
          RedirectAttributes redirectAttributes) {
    Survey entity = getRepository().findById(surveyId).get();
    entity = surveyService.activate(entity);
    // A flash attribute survives the redirect, so the show page can display the message once.
    redirectAttributes.addFlashAttribute("infoMessage", "Survey activated. Other versions have been disabled.");
    return showRedirect(surveyId);
  }
  
  @GetMapping("/{id}/responses")
  public String getResponses(Map<String,Object> model, @PathVariable Long id) {
    Survey survey = repository.findById(id).get();
    addTemplateAttributes(model);
    model.put("survey", survey);
    
    // The summarizer is chosen by survey name, so surveys that share a name also share a
    // summarizer.
    ResponseSummarizer handler = responseSummarizerRegistry.getSummarizer(survey.getName());
    model.put("responseSummary", handler.summarizeResponses(survey));
    
    return template("responses");
  }
  
  @GetMapping(path = "/{id}/responses/download",
      produces = {"text/csv"})
  public void exportResponses(HttpServletResponse response,@PathVariable Long id) throws IOException {
    Survey survey = repository.findById(id).get();
    ResponseSummarizer handler = responseSummarizerRegistry.getSummarizer(survey.getName());
    // Writes CSV directly into the response, using the same name-based summarizer as the responses
    // page.
    handler.writeCsv(response, survey);
  }
  
  @GetMapping("/{surveyId}/design")
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public ModelAndView designSurvey(Map<String,Object> model, @PathVariable Long surveyId) {
    Survey survey = repository.findById(surveyId).get();
    // A survey that is not editable is copied with newVersion and saved, and the browser is sent
    // to the copy's design page, so the designer always opens on an editable survey under its own
    // id.
    if (surveyService.notEditable(survey)) {
      log.debug("Survey is not editable. Cloning and redirecting to design page.");
      survey = repository.save(surveyService.newVersion(survey));
      String redirect = "redirect:/admin/survey/" + survey.getId() + "/design";
      return new ModelAndView(redirect);
    }
    ViewUtils.addPageScript(model, "surveylib-vendor.js");
    ViewUtils.addPageScript(model, "survey-creator.js");
    model.put("pageStyles", new String[] { "surveylib.css" });
    addTemplateAttributes(model);
    model.put("survey", survey);
    // The Survey Creator license key comes from configuration and is passed to the page unchanged;
    // it is null when the property is not set.
    model.put("licenseKey", surveyConfig.getSurveyCreatorKey());
    return new ModelAndView("survey/design", model);
  }
  
  @PostMapping(
      value = "/{surveyId}/save_definition",
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE)
  @PreAuthorize(SurveyMethodSecurityExpressions.CAN_EDIT_SURVEY_DATA)
  public @ResponseBody Survey saveDefinition(@RequestBody String data, 
      @PathVariable Long surveyId) {
    Survey survey = repository.findById(surveyId).get();
    if (surveyService.notEditable(survey)) {
      throw new PublishedSurveyException("Survey is not editable.");
    }
    // The request body is stored as the definition string exactly as received, without parsing.
    // The saved survey is returned and serialized as the JSON response.
    survey.setDefinition(data);
    return repository.save(survey);
  }
}
