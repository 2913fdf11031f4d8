package org.daltenia.survey.repository;

import java.util.List;

import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.SurveyList;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * Handles queries against the {@code Assignment} table.
 */
@RepositoryRestResource(path="assignment")
public interface AssignmentRepository extends CrudRepository<Assignment, Long> {

    /**
     * Returns all {@code Assignment}s for a given participant.
     * @param assigneeUuid The participant's UUID
     */
    List<Assignment> findByAssigneeUuid(String assigneeUuid);

    /**
     * Returns all {@code Assignment}s of a given {@link SurveyList} for a given
     * participant.
     * @param assigneeUuid The UUID of the participant
     * @param surveyList The {@code SurveyList}
     */
    List<Assignment> findAllByAssigneeUuidAndSurveyList(String assigneeUuid, SurveyList surveyList);

    /**
     * Determines whether or not an {@code Assignment} is partially complete.
     * @param assignmentId The Id of the {@code Assignment} being examined
     * @return {@code true} if the {@code Assignment} is not complete and has an
     * associated {@code SurveyResponse}, else {@code false}
     */
    @Query("""
            select exists (
            	select 1
            	from SurveyResponse sr
            	where sr.assignment.id = :assignmentId
            		and sr.assignment.complete = false
            )
            """)
    boolean partiallyCompleted(@Param("assignmentId") Long assignmentId);

    /**
     * For a given participant (specified by assigneeUuid), return all partially-complete {@code Assignment}s.
     * @param assigneeUuid The UUID of the participant
     * @return A list of all partially-completed {@code Assignment}s associated with the participant with id assigneeUuid.
     */
    @Query("""
        select a
        from Assignment a
        where a.assigneeUuid = :assigneeUuid
        	and a.complete = false
        	and exists (
        		select 1
        		from SurveyResponse sr
        		where sr.assignment = a
        	)
        """)
    List<Assignment> findPartiallyCompletedByAssigneeUuid(String assigneeUuid);
}
