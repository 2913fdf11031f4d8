package org.daltenia.survey.repository;

import java.util.List;
import java.util.Optional;

import org.daltenia.survey.domain.SurveyList;
import org.springframework.data.repository.CrudRepository;

/**
 * Handles queries against the {@link org.daltenia.survey.domain.SurveyList} table.
 */
public interface SurveyListRepository extends CrudRepository<SurveyList, Long> {
    /**
     * Overridden to return a List instead of the Iterable declared by the parent interface.
     */
    @Override
    List<SurveyList> findAll();

    /**
     * @param name The name of a {@link org.daltenia.survey.domain.SurveyList}
     * @return The first survey list with the given name
     */
    Optional<SurveyList> findFirstByName(String name);
}
