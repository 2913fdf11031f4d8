/*
 * Admin controller for single survey list entries, built on the generic entity controller. The new
 * and edit pages add two sets of select options: every survey list, and the names of every active
 * survey. On the edit page, the entry's current list and current survey are passed so the view can
 * mark them.
 */
package org.daltenia.survey.controller;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.daltenia.common.controller.AbstractEntityController;
import org.daltenia.common.view.OptionList;
import org.daltenia.common.view.SelectOption;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyListEntry;
import org.daltenia.survey.repository.SurveyListEntryRepository;
import org.daltenia.survey.repository.SurveyListRepository;
import org.daltenia.survey.service.SurveyService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/*
 * SurveyListEntry controller.
 */

@Controller
@RequestMapping("/admin/survey_list_entry")
public class SurveyListEntryController extends AbstractEntityController<SurveyListEntry, SurveyListEntryRepository> {
    
    @Autowired
    private SurveyListEntryRepository repository;
    
    @Autowired
    private SurveyService surveyService;
    
    @Autowired
    private SurveyListRepository surveyListRepository;

    @Override
    public String newEntity(Map<String, Object> model) {
        String template = super.newEntity(model);
        // Each active survey becomes an option whose value is its name, given an empty selection
        // list so nothing is preselected.
        List<SelectOption<String>> surveyOptions = surveyService.findAllActive().stream()
            .map(survey -> new SelectOption<String>(survey.getName(), List.of()))
            .toList();
        // All lists are offered, with null passed as the current choice because a new entry has
        // none.
        model.put("surveyListOptions", OptionList.fromSearch(surveyListRepository.findAll(), null));
        model.put("surveyOptions", surveyOptions);
        return template;
    }
    
    @Override
    public String edit(Map<String, Object> model, @PathVariable Long id) {
        String template = super.edit(model, id);
        // The base edit is relied on to have put the loaded entry under "entity".
        SurveyListEntry entity = (SurveyListEntry) model.get("entity");
        Optional<Survey> selected = surveyService.findActiveByName(entity.getSurveyName());
        // The current survey name is only marked when an active survey with that name still
        // exists; otherwise the selection list is empty.
        List<String> selectionList = selected.isPresent() ? List.of(selected.get().getName()) : List.of();
        // Every option receives the same selection list, holding either the current survey name or
        // nothing.
        List<SelectOption<String>> surveyOptions = surveyService.findAllActive().stream()
            .map(survey -> new SelectOption<String>(survey.getName(), selectionList))
            .toList();
        // The entry's own survey list is passed as the current choice among all lists.
        model.put("surveyListOptions", OptionList.fromSearch(surveyListRepository.findAll(), entity.getSurveyList()));
        model.put("surveyOptions", surveyOptions);
        return template;
    }

    protected Class<SurveyListEntry> domainClass() {
        return SurveyListEntry.class;
    }

    @Override
    protected SurveyListEntryRepository getRepository() {
        return repository;
    }
    
    protected String entityName() {
        // Human-readable name of the entity type.
        return "Survey List Entry";
    }
}
