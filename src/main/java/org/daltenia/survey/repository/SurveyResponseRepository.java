package org.daltenia.survey.repository;

import java.util.List;
import java.util.Optional;

import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyList;
import org.daltenia.survey.domain.SurveyResponse;
import org.springframework.data.repository.CrudRepository;

/**
 * Handles queries against the {@code SurveyResponse} table.
 */
public interface SurveyResponseRepository extends CrudRepository<SurveyResponse, Long> {

    /**
     * Returns all the {@link SurveyResponse}s for the given {@link Assignment}.
     * This list can contain responses to multiple {@code Survey}s.
     *
     * @param assignment The Assignment
     * @return A list of {@code SurveyResponse}s for the given assignment
     */
    List<SurveyResponse> findAllByAssignment(Assignment assignment);

    /**
     * Returns all {@code SurveyResponse}s for a given {@link Survey}.
     *
     * @param survey The Survey
     * @return A list of {@code SurveyResponse}s for the given Survey
     */
    List<SurveyResponse> findAllBySurvey(Survey survey);

    /**
     * Returns the first {@code SurveyResponse} for the given {@link Survey}.
     * @param survey The Survey
     * @return The first {@code SurveyResponse} for the given Survey, or an empty
     * {@code Optional} if no such response exists.
     */
    Optional<SurveyResponse> findFirstBySurvey(Survey survey);

    /**
     * Returns all {@code SurveyResponse}s for a given {@link SurveyList}.
     * @param surveyList The SurveyList
     * @return A list of {@code SurveyResponses} for the given SurveyList
     */
    List<SurveyResponse> findAllByAssignmentSurveyList(SurveyList surveyList);

    /**
     * Finds the latest updated {@code SurveyResponse} for a given survey and assignee UUID.
     * @param survey The Survey
     * @param assigneeUuid The participant UUID
     * @return A {@code SurveyResponse} with the given assignee UUID and Survey
     */
    SurveyResponse findFirstBySurveyAndAssignment_AssigneeUuidOrderByUpdatedAtDesc(Survey survey, String assigneeUuid);

    /**
     * Deletes all {@code SurveyResponse}s for a given {@link Survey}.
     * @param survey The Survey
     */
    void deleteBySurvey(Survey survey);

    /**
     * Returns the {@code SurveyResponse} for a given {@link Assignment} and {@link Survey}.
     * @param assignment The Assignment
     * @param survey The Survey
     * @return The single matching {@code SurveyResponse}, or an empty {@code Optional}
     * if no such {@code SurveyResponse} exists.
     */
    Optional<SurveyResponse> findByAssignmentAndSurvey(Assignment assignment, Survey survey);

    /**
     * Returns all SurveyResponses having a given {@code metadata} value, which is expected to be
     * a simple, non-nested JSON object that can be parsed into a {@code Map<String, String>}.
     * @param metadata The SurveyResponse's metadata
     * @return A list of SurveyResponse's having the given metadata
     */
    List<SurveyResponse> findAllByMetadata(String metadata);
}
