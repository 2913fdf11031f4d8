package org.daltenia.survey.repository;

import java.util.List;
import java.util.Optional;

import org.daltenia.survey.domain.Survey;
import org.springframework.data.repository.CrudRepository;

/**
 * Handles queries against the {@code Survey} table.
 */
public interface SurveyRepository extends CrudRepository<Survey, Long> {

    /**
     * Overridden to return a List instead of the Iterable declared by the parent interface.
     */
    @Override
    List<Survey> findAll();

    /**
     * Finds the last-created {@code Survey} with the given name.
     * @param name The {@code Survey}'s name
     * @return The last-created survey with the given name
     */
    Optional<Survey> findFirstByNameOrderByIdDesc(String name);

    /**
     * Returns all {@code Survey}s having the given name.
     * @param name The Survey name
     * @return A list of Surveys having the given name
     */
    List<Survey> findAllByName(String name);

    /**
     * Determines whether or not a {@code Survey} having the given name exists.
     * @param name The Survey name
     * @return {@code true} if a Survey exists having the given name, otherwise
     * {@code false}
     */
    boolean existsByName(String name);
}
