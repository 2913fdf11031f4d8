/*
 * Admin controller for survey lists that extends the shared survey-data controller and adds
 * handling for each list's ordered survey entries. The new and edit pages receive the active
 * surveys as a JSON array of options; on the edit page, surveys already attached are marked
 * selected and carry their position. On create and update, the ordered names submitted in
 * newSurveyNames are compared with the stored entries, and when they differ, every entry is
 * deleted and rebuilt in submitted order. A list's responses can also be downloaded as a
 * spreadsheet.
 */
package org.daltenia.survey.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.daltenia.common.view.ViewUtils;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyList;
import org.daltenia.survey.domain.SurveyListEntry;
import org.daltenia.survey.repository.SurveyListEntryRepository;
import org.daltenia.survey.repository.SurveyListRepository;
import org.daltenia.survey.service.SurveyService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/*
 * SurveyList entity controller
 * 
 * SurveyList is a collection of surveys participants must complete. This is 
 * used for assigning surveys to participants.
 */
@Controller
@RequestMapping("/admin/survey_list")
public class SurveyListController extends AbstractSurveyDataController<SurveyList, SurveyListRepository> {
    
    // Parameter used to pass the lists of surveys that should be attached
    
    private final String INPUT_NAME = "newSurveyNames";
    
    /**
     * The list repository is used both as the base controller's repository and for direct lookups
     * by id.
     */
    @Autowired
    private SurveyListRepository repository;
    
    @Autowired
    private SurveyService surveyService;
    
    /**
     * Entry rows are read, deleted and re-saved through this repository when a list's selection
     * changes.
     */
    @Autowired
    private SurveyListEntryRepository entryRepository;
    
    /**
     * Serializes the option records into the JSON string the page script reads.
     */
    private ObjectMapper mapper = new ObjectMapper();
    
    /**
     * A survey offered on the form: its name and label, whether it is attached to the list, and
     * its 1-based position in the list, which is null for surveys that are not attached.
     */
    public record SurveyOption(String name, String label, Boolean selected, Integer position) {}
    
    @Override
    public String show(Map<String, Object> model, @PathVariable Long id) {
        // The base show is relied on to put the loaded list into the model under "entity", which
        // is then read back to build the attached-survey options.
        String template = super.show(model, id);
        model.put("surveys", surveyListOptions((SurveyList) model.get("entity")));
        return template;
    }
    
    @Override
    public String newEntity(Map<String, Object> model) {
        
        // With no list id, every active survey is offered unselected.
        List<SurveyOption> surveyOptions = getSurveyOptions(Optional.empty());
        ViewUtils.addPageScript(model, "surveylib-vendor.js");
        ViewUtils.addPageScript(model, "survey-list-entries.js");
        model.put("pageStyles", new String[] { "surveylib.css" });
        // The view uses this value as the form field name, so the submitted selection binds to the
        // list's newSurveyNames.
        model.put("inputName", INPUT_NAME);
        
        try {
            model.put("surveyOptions", mapper.writeValueAsString(surveyOptions));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // On a serialization failure the page still renders, with an empty list in place of
            // the JSON string.
            model.put("surveyOptions", List.of());
        }
        return super.newEntity(model);
    }
    
    @Override
    @Transactional
    public String create(Map<String, Object> model, @ModelAttribute("entity") SurveyList entity, BindingResult bindingResult, RedirectAttributes redirectAttributes) {
        // The selection is read from the bound form object before the base create runs, and is
        // applied afterwards to the entity the base create placed under "newEntity".
        List<String> selectedSurveyNames = entity.getNewSurveyNames();
        String template = super.create(model, entity, bindingResult, redirectAttributes);
        SurveyList newEntity = (SurveyList) model.get("newEntity");
        // If "newEntity" is absent, the not-null assertion in manageSurveyEntries throws.
        manageSurveyEntries(newEntity, selectedSurveyNames);
        return template;
    }
    
    @Override
    public String edit(Map<String, Object> model, @PathVariable Long id) {
        String template = super.edit(model, id);
        // Options for an existing list put its attached surveys first, followed by the remaining
        // active surveys.
        List<SurveyOption> surveyOptions = getSurveyOptions(Optional.of(id));
        ViewUtils.addPageScript(model, "surveylib-vendor.js");
        ViewUtils.addPageScript(model, "survey-list-entries.js");
        model.put("pageStyles", new String[] { "surveylib.css" });
        model.put("inputName", INPUT_NAME);
        // Tells the view to show the list name as read-only while editing.
        model.put("nameReadOnly", true);
        try {
            model.put("surveyOptions", mapper.writeValueAsString(surveyOptions));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            model.put("surveyOptions", List.of());
        }
        return template;
    }
    
    @Override
    @Transactional
    public String update(Map<String, Object> model, @PathVariable Long id, @ModelAttribute("entity") SurveyList entity, BindingResult bindingResult, RedirectAttributes redirectAttributes) {
        List<String> selectedSurveyNames = entity.getNewSurveyNames();
        String template = super.update(model, id, entity, bindingResult, redirectAttributes);
        // The entries are rebuilt against the bound form entity, not a reloaded copy; both steps
        // run in one transaction because of the @Transactional annotation.
        manageSurveyEntries(entity, selectedSurveyNames);
        return template;
    }

    @GetMapping(path= "/{id}/responses/download", produces="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    public void exportExcel(HttpServletResponse response, @PathVariable Long id) throws IOException {
        // An unknown id yields a 404 instead of an empty file.
        SurveyList surveyList = repository.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        // The service writes the workbook for this list directly into the servlet response.
        surveyService.writeExcel(response, surveyList);
    }
    
    protected Class<SurveyList> domainClass() {
        return SurveyList.class;
    }

    @Override
    protected SurveyListRepository getRepository() {
        return repository;
    }
    
    private List<SurveyOption> surveyListOptions(SurveyList surveyList) {   
        // Options come from the list's stored entries in the order the entries are returned;
        // entries whose survey is not active are dropped.
        return surveyList.getSurveyListEntries().stream()
            .map(entry -> surveyOption(entry))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }
    
    /*
     * Filter out surveys that have been soft deleted
     */
    private Optional<SurveyOption> surveyOption(SurveyListEntry entry) {
        Optional<Survey> optSurvey = surveyService.findActiveByName(entry.getSurveyName());
        if (optSurvey.isEmpty()) {
            return Optional.empty();
        }
        Survey survey = optSurvey.get();
        // An attached survey is always marked selected and keeps the entry's stored position.
        return Optional.of(new SurveyOption(survey.getName(), survey.getLabel(), true, entry.getPosition()));
    }
    
    private List<SurveyOption> getSurveyOptions(Optional<Long> surveyListId) {
        List<Survey> allSurveys = surveyService.findAllActive();
        if (surveyListId.isEmpty())  {
            return allSurveys
                .stream()
                .map(survey -> new SurveyOption(survey.getName(), survey.getLabel(), false, null))
                .toList();
        } else {
            // Only reached from edit, after the base edit has already loaded the same id.
            SurveyList entity = repository.findById(surveyListId.get()).get();
            List<SurveyOption> selected = surveyListOptions(entity);
            // Active surveys whose name is already among the list's survey names are excluded
            // here, so no survey appears both selected and unselected.
            List<SurveyOption> unselected = allSurveys
                .stream()
                .filter(survey -> !entity.getSurveyNames().contains(survey.getName()))
                .map(survey -> new SurveyOption(survey.getName(), survey.getLabel(), false, null))
                .toList();
            return Stream.concat(selected.stream(), unselected.stream()).toList();
        }
    }
    
    // Edits can come from either specifying the list of surveyNames or from 
    // entity's list of newSurveyNames field.
    private void manageSurveyEntries(SurveyList entity, List<String> surveyNames) {
        // Fails with IllegalArgumentException when no entity is passed.
        Assert.notNull(entity, "SurveyList entity is required");
        if (surveyNames == null) {
            // With a null selection treated as empty, a list that has entries loses all of them,
            // while a list with no entries is left unchanged.
            surveyNames = List.of(); //  makes it easier to compare later
        }
        // Stored names are sorted by position so that the comparison below also detects a change
        // in order.
        List<String> existingNames = entryRepository
            .findAllBySurveyList(entity)
            .stream()
            .sorted(Comparator.comparing(SurveyListEntry::getPosition))
            .map(e -> e.getSurveyName())
            .toList();
        // List equality is order-sensitive: stored [a, b] against submitted [b, a] counts as a
        // change, while an identical sequence skips all writes.
        if (!existingNames.equals(surveyNames)) {
            // Replace all existing entries when the selection or order changed
            entryRepository.deleteAllBySurveyList(entity);
            // The flush sends the deletes to the database before any new entries are saved.
            entryRepository.flush();
            ArrayList<SurveyListEntry> entries = new ArrayList<>();
            for (int i = 0; i < surveyNames.size(); i++) {
                SurveyListEntry entry = new SurveyListEntry();
                entry.setSurveyList(entity);
                entry.setSurveyName(surveyNames.get(i));
                // Positions are 1-based: for submitted [x, y, z], x gets 1, y gets 2 and z gets 3.
                entry.setPosition(i + 1);
                entries.add(entry);
            }
            entryRepository.saveAll(entries);
        }
    }
}
