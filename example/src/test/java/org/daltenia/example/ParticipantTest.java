package org.daltenia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.anonymous;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.servlet.ServletException;

import java.time.LocalDate;

import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.exception.CompletedAssignmentException;
import org.daltenia.survey.exception.InactiveAssignmentException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Jobs 11 to 14: anonymous surveys, assignments, localized definitions and survey values.
 */
class ParticipantTest extends ExampleTest {

  /**
   * Builds an anonymous JSON POST of the answers with a CSRF token; vars fill the URI template in
   * order, such as the survey id and then the complete flag.
   */
  private MockHttpServletRequestBuilder save(String url, String answers, Object... vars) {
    return post(url, vars).with(anonymous()).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(answers);
  }

  @Test
  void anonymousResponsesAreSavedWhenCompleteAndProgressOnlyWhenAllowed() throws Exception {
    Survey survey = survey(unique("anonymous"), DEFINITION, true);
    String url = "/survey/{id}/save_response?complete={complete}";
    // With anonymous progress saving off, an incomplete save returns an empty body and stores
    // nothing.
    mvc.perform(save(url, "{\"age\":\"1\"}", survey.getId(), false)).andExpect(content().string(""));
    assertThat(responseRepository.findAllBySurvey(survey)).isEmpty();

    surveyConfig.setSaveAnonymousProgress(true);
    // Once progress may be saved, the incomplete save and then the complete save each store a
    // response, giving two.
    mvc.perform(save(url, "{\"age\":\"2\"}", survey.getId(), false)).andExpect(jsonPath("$.inProgress").value(true));
    mvc.perform(save(url, "{\"age\":\"3\"}", survey.getId(), true)).andExpect(jsonPath("$.inProgress").value(false));
    assertThat(responseRepository.findAllBySurvey(survey)).hasSize(2);

    // An anonymous participant gets an empty object instead of earlier answers, and completing
    // redirects to the survey's admin page under the default workflow.
    mvc.perform(get("/survey/{id}/existing_response", survey.getId()).with(anonymous())).andExpect(content().string("{}"));
    mvc.perform(get("/survey/{id}/complete_response", survey.getId()).with(anonymous()))
        .andExpect(redirectedUrl("/admin/survey/" + survey.getId()));

    surveyConfig.setEditingEnabled(false);
    // With editing off, even a complete save is refused with 403.
    mvc.perform(save(url, "{}", survey.getId(), true)).andExpect(status().isForbidden());
  }

  @Test
  void assignmentIsTakenSurveyBySurveyAndCompletedWhenNoneIsLeft() throws Exception {
    Survey first = survey(unique("first"), DEFINITION, true);
    Survey second = survey(unique("second"), "{\"elements\":[{\"type\":\"text\",\"name\":\"why\",\"title\":\"Why\"}]}", true);
    Assignment assignment = assignment(first.getName(), second.getName());
    Long id = assignment.getId();
    // Each participant call carries the assignee's uuid as participantUuid.
    String participant = "participantUuid=" + ADA;

    // Before any answer, the next survey is the one at position 1.
    mvc.perform(get("/survey/next/{id}?" + participant, id).with(anonymous())).andExpect(jsonPath("$.id").value(first.getId()));
    String saveUrl = "/survey/{sid}/assignment/{id}/save_response?" + participant + "&complete={complete}";
    // An incomplete save of the second survey is kept and read back unchanged.
    mvc.perform(save(saveUrl, "{\"why\":\"half\"}", second.getId(), id, false)).andExpect(status().isOk());
    mvc.perform(get("/survey/{sid}/assignment/{id}/existing_response?" + participant, second.getId(), id).with(anonymous()))
        .andExpect(content().string("{\"why\":\"half\"}"));
    mvc.perform(save(saveUrl, "{\"why\":\"done\"}", second.getId(), id, true)).andExpect(status().isOk());
    // After the second survey is completed, the list gives its id before the first's.
    mvc.perform(get("/survey/list/{id}?" + participant, id).with(anonymous()))
        .andExpect(jsonPath("$[*].id").value(org.hamcrest.Matchers.contains(second.getId().intValue(), first.getId().intValue())));

    // Completing while the first survey is still open redirects back to the assignment page and
    // leaves the assignment incomplete.
    mvc.perform(get("/survey/assignment/{id}/complete?" + participant, id).with(anonymous()))
        .andExpect(redirectedUrl("/survey/assignment/" + id + "?" + participant));
    assertThat(assignmentRepository.findById(id).orElseThrow().getComplete()).isFalse();

    mvc.perform(save(saveUrl, "{\"age\":\"7\"}", first.getId(), id, true)).andExpect(status().isOk());
    // With every survey completed, next has a null id, and completing redirects to the root and
    // marks the assignment complete.
    mvc.perform(get("/survey/next/{id}?" + participant, id).with(anonymous())).andExpect(jsonPath("$.id").value(nullValue()));
    mvc.perform(get("/survey/assignment/{id}/complete?" + participant, id).with(anonymous())).andExpect(redirectedUrl("/"));
    assertThat(assignmentRepository.findById(id).orElseThrow().getComplete()).isTrue();

    // MockMvc rethrows an exception the controller leaves unhandled wrapped in ServletException,
    // so the refusal is checked through its cause.
    ServletException refused = assertThrows(ServletException.class,
        () -> mvc.perform(save(saveUrl, "{}", first.getId(), id, true)));
    assertThat(refused).hasCauseInstanceOf(CompletedAssignmentException.class);
  }

  @Test
  void surveyCompletedInTwoVersionsIsListedOnce() throws Exception {
    Survey first = survey(unique("twice"), DEFINITION, true);
    Assignment assignment = assignment(first.getName());
    // The first version is answered, then disabled, and a second version of the same name is
    // published and answered through the same assignment; the list names the survey once, by the
    // second version's id.
    response(first, assignment, "{\"age\":\"1\"}");
    first.setDisabled(true);
    surveyRepository.save(first);
    Survey second = survey(first.getName(), DEFINITION, true);
    response(second, assignment, "{\"age\":\"2\"}");
    mvc.perform(get("/survey/list/{id}?participantUuid=" + ADA, assignment.getId()).with(anonymous()))
        .andExpect(jsonPath("$[*].id").value(org.hamcrest.Matchers.contains(second.getId().intValue())));
  }

  @Test
  void assignmentRefusesAnotherParticipantAndDaysOutsideItsDates() throws Exception {
    Survey survey = survey(unique("guarded"), DEFINITION, true);
    Assignment assignment = assignment(survey.getName());
    // A uuid other than the assignee's is answered with 403.
    mvc.perform(get("/survey/list/{id}?participantUuid=someone-else", assignment.getId()).with(anonymous()))
        .andExpect(status().isForbidden());

    // An end date of yesterday makes the assignment inactive, so a save is refused with
    // InactiveAssignmentException.
    assignment.setEndDate(LocalDate.now().minusDays(1));
    assignmentRepository.save(assignment);
    ServletException refused = assertThrows(ServletException.class, () -> mvc.perform(
        save("/survey/{sid}/assignment/{id}/save_response?participantUuid=" + ADA, "{}", survey.getId(), assignment.getId())));
    assertThat(refused).hasCauseInstanceOf(InactiveAssignmentException.class);
  }

  @Test
  void definitionsGetTheRequestLocalesMessages() throws Exception {
    // The title has only a messageKey, while the question title also has its own de text.
    Survey survey = survey(unique("localized"),
        "{\"title\":{\"messageKey\":\"example.greeting\"},\"elements\":[{\"type\":\"text\",\"name\":\"q\",\"title\":"
            + "{\"messageKey\":\"example.greeting\",\"de\":\"Eigener Text\"}}]}", true);
    // For Accept-Language de the key is filled from the message source, but the inline de text is
    // kept over it.
    mvc.perform(get("/survey/{id}/definition", survey.getId()).with(anonymous()).header("Accept-Language", "de"))
        .andExpect(jsonPath("$.title.de").value("Willkommen zur Beispielumfrage"))
        .andExpect(jsonPath("$.elements[0].title.de").value("Eigener Text"));
    Assignment assignment = assignment(survey.getName());
    // Without an Accept-Language header, the listed definition carries the en message.
    mvc.perform(get("/survey/list/{id}?participantUuid=" + ADA, assignment.getId()).with(anonymous()))
        .andExpect(jsonPath("$[0].definition").value(org.hamcrest.Matchers.containsString("\"en\":\"Welcome to the example survey\"")));
  }

  @Test
  void surveyValueIsTheAnswerOfTheLatestResponse() throws Exception {
    Survey survey = survey(unique("valued"), DEFINITION, true);
    Assignment older = assignment(survey.getName());
    Assignment newer = assignment(survey.getName());
    String saveUrl = "/survey/{sid}/assignment/{id}/save_response?participantUuid=" + ADA;
    // The same survey is answered through two assignments of ADA, the later one with age 31.
    mvc.perform(save(saveUrl, "{\"age\":\"30\"}", survey.getId(), older.getId()));
    mvc.perform(save(saveUrl, "{\"age\":\"31\",\"color\":\"other\",\"color-Comment\":\"teal\"}", survey.getId(), newer.getId()));

    String url = "/survey/value/" + survey.getName() + "/{question}?assigneeUuid={uuid}";
    // The value comes from the latest response, so age is 31 rather than 30, and for color,
    // answered other, it is the comment teal.
    mvc.perform(get(url, "age", ADA).with(anonymous())).andExpect(jsonPath("$.value").value("31"));
    mvc.perform(get(url, "color", ADA).with(anonymous())).andExpect(jsonPath("$.value").value("teal"));
    // An unknown question and an assignee with no response, the second seeded participant, both
    // give a null value.
    mvc.perform(get(url, "missing", ADA).with(anonymous())).andExpect(jsonPath("$.value").value(nullValue()));
    mvc.perform(get(url, "age", "6f1c2a4e-0d57-4b3a-9a1e-000000000002").with(anonymous()))
        .andExpect(jsonPath("$.value").value(nullValue()));
  }
}
