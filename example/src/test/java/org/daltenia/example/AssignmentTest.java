/*
 * Drives assignments through the admin form pages and through the REST resource at /assignment as
 * the admin. After each request it checks what AssignmentRepository holds. The assignment editing
 * switch on surveyConfig is turned off mid-test, and the base class turns it back on afterwards.
 */
package org.daltenia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyResponse;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * Jobs 9 and 16: assignments on the admin pages and as a REST resource.
 */
class AssignmentTest extends ExampleTest {

  @Test
  void assignmentsAreCreatedUpdatedAndDeletedOnlyWhileEditingIsEnabled() throws Exception {
    // Builds an assignment with no survey names, only to get a saved survey list id.
    Long list = assignment().getSurveyList().getId();
    mvc.perform(post("/admin/assignment/new").with(csrf()).param("surveyList", list.toString())
            .param("assigneeUuid", ADA).param("description", "first").param("startDate", "2026-01-01"))
        .andExpect(status().is3xxRedirection());
    // ADA may hold assignments from other tests in the shared database, so the new one is picked
    // out by its description.
    Assignment created = assignmentRepository.findByAssigneeUuid(ADA).stream()
        .filter(a -> "first".equals(a.getDescription())).findFirst().orElseThrow();

    // Only the description is posted; the checks below show that the start date and survey list
    // are kept, not cleared.
    mvc.perform(post("/admin/assignment/{id}/edit", created.getId()).with(csrf()).param("description", "second"))
        .andExpect(redirectedUrl("/admin/assignment/" + created.getId()));
    Assignment updated = assignmentRepository.findById(created.getId()).orElseThrow();
    assertThat(updated.getDescription()).isEqualTo("second");
    assertThat(updated.getStartDate()).hasToString("2026-01-01");
    assertThat(updated.getSurveyList().getId()).isEqualTo(list);

    // With editing off, creating and deleting both answer 403, so the assignment is still there
    // for the delete that follows.
    surveyConfig.setAssignmentEditingEnabled(false);
    mvc.perform(post("/admin/assignment/new").with(csrf()).param("surveyList", list.toString()).param("assigneeUuid", ADA))
        .andExpect(status().isForbidden());
    mvc.perform(get("/admin/assignment/{id}/delete", created.getId())).andExpect(status().isForbidden());

    surveyConfig.setAssignmentEditingEnabled(true);
    mvc.perform(get("/admin/assignment/{id}/delete", created.getId())).andExpect(redirectedUrl("/admin/assignment"));
    assertThat(assignmentRepository.findById(created.getId())).isEmpty();
  }

  @Test
  void restResourceListsAssignmentsAndAnswersItsSearches() throws Exception {
    // Uses the uuid of the third seeded participant, which the helpers never assign, so the search
    // below finds exactly this assignment.
    String uuid = "6f1c2a4e-0d57-4b3a-9a1e-000000000003";
    Survey survey = survey(unique("rest"), DEFINITION, true);
    Assignment assignment = assignment(survey.getName());
    assignment.setAssigneeUuid(uuid);
    assignmentRepository.save(assignment);
    String partially = "/assignment/search/partiallyCompleted?assignmentId=" + assignment.getId();
    mvc.perform(get("/assignment")).andExpect(jsonPath("$._embedded.assignments").isNotEmpty());
    mvc.perform(get("/assignment/{id}", assignment.getId())).andExpect(jsonPath("$.assigneeUuid").value(uuid));
    // With no response the assignment is not partially completed; the response saved next, even
    // with null answers, makes it so.
    mvc.perform(get(partially)).andExpect(content().string("false"));

    response(survey, assignment, null);
    mvc.perform(get(partially)).andExpect(content().string("true"));
    mvc.perform(get("/assignment/search/findPartiallyCompletedByAssigneeUuid?assigneeUuid=" + uuid))
        .andExpect(jsonPath("$._embedded.assignments.length()").value(1));
  }

  @Test
  void responseViewGivesTheAnswersOfAResponse() throws Exception {
    Survey survey = survey(unique("viewed"), DEFINITION, true);
    SurveyResponse response = response(survey, assignment(survey.getName()), "{\"age\":\"64\"}");
    // Asks for HTML first, yet gets the stored answers back as JSON, unchanged.
    mvc.perform(get("/admin/survey_response/{id}/existing_response", response.getId()).accept("text/html,*/*;q=0.8"))
        .andExpect(content().contentType(MediaType.APPLICATION_JSON))
        .andExpect(content().string("{\"age\":\"64\"}"));
  }
}
