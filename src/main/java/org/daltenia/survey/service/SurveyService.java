package org.daltenia.survey.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.daltenia.common.domain.AbstractEntity;
import org.daltenia.common.view.CsvExporter;
import org.daltenia.common.view.ExcelExporter;
import org.daltenia.common.view.ReflectiveTable;
import org.daltenia.common.view.Table;
import org.daltenia.survey.config.SurveyConfig;
import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyList;
import org.daltenia.survey.domain.SurveyQuestion;
import org.daltenia.survey.domain.SurveyResponse;
import org.daltenia.survey.repository.AssignmentRepository;
import org.daltenia.survey.repository.SurveyQuestionRepository;
import org.daltenia.survey.repository.SurveyRepository;
import org.daltenia.survey.repository.SurveyResponseRepository;
import org.daltenia.survey.view.SurveyResponseTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Provides {@link org.daltenia.survey.domain.Survey} functionality.
 */
@Service
public class SurveyService implements ResponseSummarizer {

    /**
     * Logger for SurveyService.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Access to {@link org.daltenia.survey.domain.Survey}-related configuration settings.
     */
    @Autowired
    SurveyConfig surveyConfig;

    /**
     * Handles queries for Surveys.
     */
    @Autowired
    SurveyRepository surveyRepository;

    /**
     * Handles queries for Assignments.
     */
    @Autowired
    AssignmentRepository assignmentRepository;

    /**
     * Handles queries for SurveyResponses.
     */
    @Autowired
    SurveyResponseRepository surveyResponseRepository;

    /**
     * Handles queries for SurveyQuestions.
     */
    @Autowired
    SurveyQuestionRepository surveyQuestionRepository;

    /**
     * Provides access to localized messages in the properties files.
     */
    @Autowired
    MessageSource messageSource;

    /**
     * Handles JSON processing.
     */
    ObjectMapper mapper = new ObjectMapper();

    /**
     * Fetches a Survey by ID.
     *
     * @param surveyId The Survey's ID
     * @return The Survey with the given ID
     */
    public Optional<Survey> findById(Long surveyId) {
        return surveyRepository.findById(surveyId);
    }

    /**
     * Generates a summary table of all responses to the given {@code Survey}.
     *
     * @param survey The {@code Survey}
     * @return The {@code Table} summary
     */
    @Override
    public Table summarizeResponses(Survey survey) {
        // Includes responses from every assignment and from responses with no assignment.
        List<SurveyResponse> responses = surveyResponseRepository.findAllBySurvey(survey);
        return new SurveyResponseTable(survey, responses);
    }

    /**
     * Fetches all responses for all of the {@code Survey}s in a given
     * {@link org.daltenia.survey.domain.SurveyList}.
     * @param surveyList The {@code SurveyList}
     * @return Summary tables, one per Survey, containing all responses for the given {@code SurveyList}
     */
    public List<Table> surveyListResponses(SurveyList surveyList) {
        // Compare Tables by their display names
        Comparator<Table> byDisplayName = (c1, c2) -> c1.displayName().compareTo(c2.displayName());
        // Groups by Survey entity, so each version gets its own table. Only responses tied to an
        // assignment in this list are included.
        return surveyResponseRepository.findAllByAssignmentSurveyList(surveyList).stream()
                .collect(Collectors.groupingBy(SurveyResponse::getSurvey))
                .entrySet().stream()
                .<Table>map(entry -> new SurveyResponseTable(entry.getKey(), entry.getValue()))
                .sorted(byDisplayName)
                .toList();
    }

    /**
     * Writes all responses for all of the {@code Survey}s in the given {@link org.daltenia.survey.domain.SurveyList}
     * to an {@code HttpServletResponse} as an Excel spreadsheet.
     * @param response The {@code HttpServletResponse} to write to
     * @param surveyList The {@code SurveyList}
     */
    public void writeExcel(HttpServletResponse response, SurveyList surveyList) throws IOException {
        ExcelExporter exporter = new ExcelExporter();
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + exporter.outputFileName(surveyList.getLabel()) + "\"");
        exporter.export(response.getOutputStream(), surveyListResponses(surveyList));
    }

    /**
     * Retrieves the list of active surveys shared by a {@link org.daltenia.survey.domain.SurveyList},
     * in the order listed.
     *
     * @param surveyList The SurveyList
     * @return The active surveys defined for the given SurveyList
     */
    public List<Survey> getSurveys(SurveyList surveyList) {
        return surveyList.getSurveyNames().stream()
                .map(this::findActiveByName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    /**
     * Retrieves the current list of surveys associated with an Assignment, based on the Assignment's SurveyList.
     * Optionally prepends the given list of already-completed Surveys, ensuring any completed Surveys are at
     * the front of the list.
     *
     * @return The Surveys for the given assignment, optionally prepended by a series of completed surveys
     */
    public List<Survey> getSurveys(SurveyList surveyList, List<String> completedSurveyNames) {

        // Since we might modify the lists, keep local copies
        ArrayList<String> currentSurveyNames = new ArrayList<>(surveyList.getSurveyNames());
        // The copies let removeIf and removeAll run without changing the caller's lists or the
        // SurveyList. A name completed more than once is kept once.
        ArrayList<String> completed = completedSurveyNames.stream().distinct()
                .collect(Collectors.toCollection(ArrayList::new));

        // Remove completed surveys that aren't part of the active survey list
        completed.removeIf(name -> !currentSurveyNames.contains(name));

        // Entries in currentSurveyList that aren't completed need to "fall back" to their collective order
        currentSurveyNames.removeAll(completed);

        // Return the resolved list of surveys
        return Stream.concat(completed.stream(), currentSurveyNames.stream())
                .map(this::findActiveByName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    /**
     * Determines the ordered list of {@link Survey}s for a given {@link Assignment}.  Completed
     * {@code Survey}s are placed at the top of the order.
     *
     * @param assignment The Assignment in context
     * @return The ordered list of Surveys, with the completed surveys at the front of the list
     */
    public List<Survey> getSurveys(Assignment assignment) {
        // Completed Surveys come first, in completion-query order, followed by the remaining
        // Surveys in list order.
        return getSurveys(assignment.getSurveyList(), completedSurveyNames(assignment));
    }

    /**
     * The names of all {@link Survey}s that have been completed for a
     * given {@link Assignment}.
     *
     * @param assignment The Assignment in context
     * @return The names of the Surveys associated with the given Assignment
     */
    public List<String> completedSurveyNames(Assignment assignment) {
        // Duplicate names are possible if several completed responses exist for one Survey name.
        return surveyResponseRepository.findAllByAssignment(assignment).stream()
                .filter(SurveyResponse::isComplete)
                .map(SurveyResponse::getSurvey)
                .map(Survey::getName)
                .toList();
    }

    /**
     * Retrieves all versions of all {@link Survey}s referenced by the given
     * {@link SurveyList}.  Only published {@code Surveys} will be included.
     * @param surveyList The SurveyList
     * @return All {@code Surveys} associated with the given {@code SurveyList}
     */
    public List<Survey> getAllSurveyVersions(SurveyList surveyList) {

        // Compare AbstractEntity objects by Id
        Comparator<Survey> byIdAsc = Comparator.comparing(AbstractEntity::getId);

        // Versions are grouped by list order and sorted by ascending id within each name, then
        // unpublished versions are dropped.
        return surveyList.getSurveyNames().stream()
                .map(name -> surveyRepository.findAllByName(name).stream().sorted(byIdAsc).toList())
                .flatMap(Collection::stream)
                .filter(Survey::isPublished)
                .toList();
    }

    /**
     * Retrieves all active {@link Survey}s in the database.
     *
     * @return All "active" surveys in the database
     */
    public List<Survey> findAllActive() {
        // Loads every Survey before filtering in memory.
        return surveyRepository.findAll().stream().filter(Survey::isActive).toList();
    }

    /**
     * Returns the next {@link Survey} to be completed for an {@link Assignment}, if
     * any.  Returns an empty {@code Optional} if all {@code Surveys} related to the given
     * {@code Assignment} have been completed.
     *
     * @param assignment The Assignment in context
     * @return The next Survey, if any remain, otherwise an empty {@code Optional}
     */
    public Optional<Survey> nextSurvey(Assignment assignment) {
        SurveyList surveyList = assignment.getSurveyList();
        List<String> completedSurveys = completedSurveyNames(assignment);
        // Completed names are removed again here because getSurveys puts them first. The first
        // Survey left is the next one to take.
        return getSurveys(surveyList, completedSurveys).stream()
                .filter(survey -> !completedSurveys.contains(survey.getName()))
                .findFirst();
    }

    /**
     * Determines whether or not a {@link Survey} with a given name exists.
     *
     * @param name The Survey name
     * @return {@code true} If a Survey having the given name exists, else {@code false}
     */
    public boolean existsByName(String name) {
        return surveyRepository.existsByName(name);
    }

    /**
     * Checks the definition for the presence of a question having a given name.
     *
     * @param surveyName   The name of the Survey to examine
     * @param fieldName The name of the question to check existence for
     * @return {@code true} if the field is included, otherwise {@code false}
     */
    public boolean includesField(String surveyName, String fieldName) {
        Optional<Survey> survey = findActiveByName(surveyName);
        if (survey.isPresent()) {
            // Compares question names exactly, looking only at the active version.
            return surveyQuestionRepository.findAllBySurveyId(survey.get().getId()).stream()
                    .map(SurveyQuestion::getQuestionName)
                    .anyMatch(q -> q.equals(fieldName));
        }
        return false;
    }

    /**
     * Returns the required active {@link Survey} when more than one
     * {@code Survey} version matches the given name.
     * @param name The Survey name
     * @return The active {@code Survey} with the given name, if found
     */
    public Optional<Survey> findActiveByName(String name) {

        // Guards against null names, which can come from SurveyList entries or callers, and
        // returns empty instead of querying.
        if (name == null) {
            return Optional.empty();
        }

        // Compare AbstractEntity objects by updatedAt
        Comparator<AbstractEntity> byUpdatedAt = (c1, c2) -> c1.getUpdatedAt().compareTo(c2.getUpdatedAt());

        // Fetch all versions of the given Survey and return the most recently updated active one
        return surveyRepository.findAllByName(name).stream()
                .filter(Survey::isActive)
                .sorted(byUpdatedAt.reversed())
                .findFirst();

    }

    /**
     * Initializes all of the versioning-related fields before persisting
     * a new {@link Survey}.  The {@code Survey} is set to version 1; if versioning
     * is disabled, it is also published and enabled so it can be used immediately.
     *
     * Only new {@code Survey}s should be passed to this method; if you need to create
     * a new version of an existing {@code Survey}, use {@link #newVersion(Survey)}.
     *
     * @param survey The {@code Survey} being initialized.
     * @return The initialized {@code Survey}
     */
    public Survey initSurveyVersioningFields(Survey survey) {

        // This method is intended for new Surveys
        Assert.isNull(survey.getId(), "Only new surveys should be initialized");

        // A Survey having this name should not already exist
        Assert.isTrue(!surveyRepository.existsByName(survey.getName()), "A Survey with the given name already exists.");

        // Initialize version number
        survey.setSurveyVersion(1);

        // If versioning is disabled, immediately make the first version usable
        if (!surveyConfig.isVersioningEnabled()) {
            survey.setPublicationDate(LocalDateTime.now());
            survey.setDisabled(false);
        }

        // Return the initialized object
        return survey;

    }

    /**
     * Creates a new, unsaved version of the given {@link Survey}.
     * @param survey The Survey to copy
     * @return The new version
     */
    public Survey newVersion(Survey survey) {
        // Determine version
        Optional<Survey> lastCreated = surveyRepository.findFirstByNameOrderByIdDesc(survey.getName());
        // Bases the next number on the highest-id row, so with versions 1 to 3 saved, the new one
        // is 4. It is 1 when no Survey has this name.
        int version = lastCreated.isPresent() ? lastCreated.get().getSurveyVersion() + 1 : 1;

        // Create and return the new version
        Survey newSurvey = survey.clone();
        newSurvey.setSurveyVersion(version);
        return newSurvey;
    }

    /**
     * Publishes the given {@link Survey}.
     * @param survey The Survey
     * @return The published Survey
     */
    public Survey publish(Survey survey) {
        // Only publish unpublished Surveys
        if (!survey.isPublished()) {
            // Disable any other live versions of this Survey
            disableAllActive(allVersions(survey));

            // Set the publish date to now
            survey.setPublicationDate(LocalDateTime.now());

            // Save the Survey
            return surveyRepository.save(survey);
        }
        return survey;
    }

    /**
     * Returns all {@link Survey}s having a given name, or an empty
     * list if no such {@code Survey}s exist.
     * @param surveyName The Survey name
     * @return All Surveys with the given name
     */
    public List<Survey> findAllByName(String surveyName) {
        return surveyRepository.findAllByName(surveyName);
    }

    /**
     * Fetches all versions of the given {@link Survey}.
     *
     * @param survey The Survey to fetch versions for
     * @return All Survey versions with the same name
     */
    public List<Survey> allVersions(Survey survey) {
        return findAllByName(survey.getName());
    }

    /**
     * Activates the given {@link Survey} so it is available for
     * use in new {@link org.daltenia.survey.domain.Assignment}s. This will disable any
     * other active versions of the same Survey.
     * @param survey The Survey to activate
     */
    public Survey activate(Survey survey) {
        // Only activate published Surveys
        if (survey.isPublished() && !survey.isEnabled()) {
            // Disable all other active versions of this Survey first
            disableAllActive(allVersions(survey));

            // Enable this version
            survey.setDisabled(false);

            // Return the updated Survey
            return surveyRepository.save(survey);
        }
        return survey;
    }

    /**
     * Returns whether or not a given {@link Survey} can be deleted.
     * @param survey The Survey
     * @return {@code true} if the Survey can be deleted, otherwise {@code false}
     */
    public Boolean deletable(Survey survey) {
        // Queried up front even when the result is not used.
        boolean noResponses = surveyResponseRepository.findFirstBySurvey(survey).isEmpty();
        if (surveyConfig.isVersioningEnabled()) {
            // Unpublished versions are deemed deletable
            if (!survey.isPublished()) {
                // Any unpublished draft is deletable under versioning, even if it has responses.
                return true;
            }
            // Else only un-activated Surveys with no responses are deletable
            return noResponses && !survey.isEnabled();
        }
        // If versioning is not enabled, any Survey can be deleted
        return true;
    }

    /**
     * Determines whether or not the given
     * {@link Survey} can be edited.
     * @param survey The {@code Survey}
     * @return Whether or not the given {@code Survey} is editable
     */
    public Boolean editable(Survey survey) {
        if (!surveyConfig.isEditingEnabled()) {
            // The global editing switch takes priority over versioning.
            return false;
        }
        if (surveyConfig.isVersioningEnabled()) {
            // With versioning on, only drafts can be edited.
            return !survey.isPublished();
        }
        return true;
    }

    /**
     * Determines whether or not the given {@link Survey} cannot be edited.
     * @param survey The {@code Survey}
     * @return Whether or not the given {@code Survey} is not editable
     */
    public Boolean notEditable(Survey survey) {
        return !editable(survey);
    }

    /**
     * Disables and saves all active {@link Survey}s in the given list.
     * @param surveys The {@code Survey}s to disable
     */
    private void disableAllActive(List<Survey> surveys) {
        for (Survey survey : surveys) {
            // Only versions that are currently active are saved, so inactive ones cause no writes.
            if (survey.isActive()) {
                survey.setDisabled(true);
                surveyRepository.save(survey);
            }
        }
    }

    /**
     * Writes a data dictionary of field definitions as CSV to an
     * {@code HttpServletResponse}.
     *
     * @param response The {@code HttpServletResponse} to write the dictionary to
     */
    public void exportDataDictionary(HttpServletResponse response) throws IOException {
        CsvExporter exporter = new CsvExporter();
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + exporter.outputFileName("dictionary_" + LocalDate.now()) + "\"");
        // Sorted by survey name, then version, to give a stable file order.
        List<SurveyQuestion> surveyQuestions = surveyQuestionRepository.findAll().stream()
                .sorted(Comparator.comparing(SurveyQuestion::getSurveyName)
                        .thenComparing(SurveyQuestion::getSurveyVersion))
                .toList();
        exporter.export(response.getOutputStream(),
                new ReflectiveTable("Data Dictionary", SurveyQuestion.class, surveyQuestions));
    }

    /**
     * Populates the localized elements of the given surveyjs definition (e.g.
     * title, choice text, etc.) for the given locale.  If no locale is provided,
     * or the definition can't be parsed, the original definition is returned.
     *
     * @param surveyDefinition The survey JSON
     * @param locale The locale to be targeted in any entries
     * @return The survey definition with localized entries
     */
    public String localizedDefinition(String surveyDefinition, Locale locale) {
        // No locale?  No exchange!
        if (locale == null) {
            // A null locale returns the input unchanged, without parsing it.
            return surveyDefinition;
        }

        // Use only the language code of the locale (e.g. 'en_US' -> 'en')
        String shortLocale = locale.getLanguage();

        try {

            // Parse the survey definition
            Map<String, Object> data = this.mapper.readValue(
                    surveyDefinition, new TypeReference<LinkedHashMap<String, Object>>() { });

            // Examine each entry, adding localized text where it is missing
            String messageKey = surveyConfig.getSurveyjsMessageKey();
            // Adds a language-keyed entry, such as "en", only where the message key is present and
            // no translation exists. An explicit translation is never overwritten.
            traverse(data, (map) -> {
                if (map.containsKey(messageKey) && !map.containsKey(shortLocale)) {
                    String key = map.get(messageKey).toString();
                    // Uses the key itself as the default, so a missing message shows the key text
                    // instead of throwing.
                    map.put(shortLocale, messageSource.getMessage(key, null, key, locale));
                }
            });

            // Re-encode and return the new definition
            return this.mapper.writeValueAsString(data);

        } catch (JsonProcessingException e) {
            logger.debug("Error parsing survey definition for localization", e);
            // Malformed JSON is logged at debug level and the input is returned as is, matching
            // the documented contract.
            return surveyDefinition;
        }
    }

    /**
     * Recursively walks parsed JSON, applying the update function to every
     * object (map) found, including those nested inside lists.
     */
    @SuppressWarnings("unchecked")
    private void traverse(Object obj, Consumer<Map<String, Object>> updateFn) {
        if (obj instanceof Map) {
            // The values view is live, so entries added by updateFn are also visited. The new
            // locale entries are strings, so they do not recurse further.
            Collection<Object> values = ((Map<String, Object>) obj).values();
            // The parent map is updated before its children, so each level is handled from the top
            // down.
            updateFn.accept((Map<String,Object>) obj);
            for (Object value : values) {
                traverse(value, updateFn);
            }
        }
        else if (obj instanceof List) {
            for (Object item : (List<Object>) obj) {
                traverse(item, updateFn);
            }
        }
    }
}
