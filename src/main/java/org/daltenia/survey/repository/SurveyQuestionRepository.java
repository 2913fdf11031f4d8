package org.daltenia.survey.repository;

import jakarta.transaction.Transactional;

import java.util.List;

import org.daltenia.common.repository.ViewRepository;
import org.daltenia.survey.domain.SurveyQuestion;
import org.springframework.stereotype.Repository;

/**
 * Handles queries against the {@code SurveyQuestion} view.
 */
@Repository
@Transactional
public interface SurveyQuestionRepository extends ViewRepository<SurveyQuestion, String> {

    /**
     * Overridden to return a List instead of the Iterable declared by the parent interface.
     */
    @Override
    List<SurveyQuestion> findAll();

    /**
     * Returns {@code SurveyQuestion}s for all {@link org.daltenia.survey.domain.Survey}s
     * having the given ID.
     * @param surveyId The {@code Survey}'s ID
     */
    List<SurveyQuestion> findAllBySurveyId(Long surveyId);
}
