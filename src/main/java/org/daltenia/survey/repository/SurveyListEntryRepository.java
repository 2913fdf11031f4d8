package org.daltenia.survey.repository;

import java.util.List;

import org.daltenia.survey.domain.SurveyList;
import org.daltenia.survey.domain.SurveyListEntry;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Handles queries against the {@code SurveyListEntry} table.
 */
public interface SurveyListEntryRepository extends JpaRepository<SurveyListEntry, Long> {

    /**
     * Overridden to return a List instead of the Iterable declared by the parent interface.
     */
    @Override
    List<SurveyListEntry> findAll();

    /**
     * Returns all {@code SurveyListEntry}s referencing the given
     * {@link SurveyList}.
     * @param surveyList The {@code SurveyList}
     */
    List<SurveyListEntry> findAllBySurveyList(SurveyList surveyList);

    /**
     * Deletes all {@code SurveyListEntry}s referencing the given
     * {@link SurveyList}.
     * @param surveyList The {@code SurveyList}
     */
    void deleteAllBySurveyList(SurveyList surveyList);

    /**
     * Finds {@code SurveyListEntry}s whose names no longer correspond to any
     * {@link org.daltenia.survey.domain.Survey}.
     */
    @Query("SELECT sle FROM SurveyListEntry sle WHERE sle.surveyName NOT IN (SELECT s.name FROM Survey s)")
    List<SurveyListEntry> findOrphanedEntries();
}
