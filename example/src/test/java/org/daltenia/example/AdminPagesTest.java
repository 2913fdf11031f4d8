/*
 * Renders the library's admin pages for surveys, responses, survey lists, list entries and
 * assignments through MockMvc as the admin. It checks each page's HTML for expected fragments and
 * links, and for the absence of actions the current state forbids. Data comes from the ExampleTest
 * helpers, and the base class resets settings changed on surveyConfig after each test.
 */
package org.daltenia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyResponse;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The admin pages, rendered from real data.
 */
class AdminPagesTest extends ExampleTest {

  /**
   * Asserts status 200 before reading the body, so a redirect or error fails here rather than in a
   * string match.
   */
  private String page(MockHttpServletRequestBuilder request) throws Exception {
    return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
  }

  private String page(String path) throws Exception {
    return page(get(path));
  }

  @Test
  void surveyPagesShowQuestionsAndOnlyTheAllowedActions() throws Exception {
    // An unpublished survey offers editing, publishing and deleting but no activation, and its
    // table shows both the names and the titles of DEFINITION's questions.
    Survey draft = survey(unique("draft"), DEFINITION, false);
    assertThat(page("/admin/survey/" + draft.getId()))
        .contains("<td>age</td>", "<td>Color</td>", ">Edit<", "/publish", "/delete", "table-sorting.js")
        .doesNotContain("/activate");

    // Once published and enabled, only an edit as a new version is offered.
    Survey live = survey(unique("live"), DEFINITION, true);
    assertThat(page("/admin/survey/" + live.getId()))
        .contains("<td>color</td>", "Edit as a new version", "copy-survey-json.js")
        .doesNotContain("/publish", "/activate", "/delete");

    // Disabling the live version brings back activate and delete; the change is saved so that the
    // page reads it from the database.
    live.setDisabled(true);
    surveyRepository.save(live);
    assertThat(page("/admin/survey/" + live.getId())).contains("/activate", "/delete");
    assertThat(page("/admin/survey")).contains("/admin/survey/dictionary", draft.getName(), live.getName());
  }

  @Test
  void surveyFormRefusesADuplicateNameAndEditsAPublishedSurveyAsANewVersion() throws Exception {
    Survey live = survey(unique("form"), DEFINITION, true);
    // A name already taken re-renders the form with status 200, an error and the posted label
    // kept, instead of redirecting.
    assertThat(page(post("/admin/survey/new").with(csrf()).param("name", live.getName()).param("label", "Again")))
        .contains("already exists", "value=\"Again\"", "<input class=\"form-control\" id=\"label\"");

    String path = "/admin/survey/" + live.getId() + "/edit";
    // Editing a published survey prefills an empty id and version 2 and marks a field read-only,
    // so submitting creates a new row.
    assertThat(page(path)).contains("name=\"id\" value=\"\"", "name=\"surveyVersion\" value=\"2\"",
        "name=\"definition\"", "readonly");
    mvc.perform(post(path).with(csrf()).param("id", "").param("surveyVersion", "2").param("definition", DEFINITION)
        .param("name", live.getName()).param("label", "Second")).andExpect(status().is3xxRedirection());
    // The first version stays published, and the posted form adds an unpublished version 2 under
    // the same name.
    assertThat(surveyRepository.findAllByName(live.getName()))
        .extracting(Survey::getSurveyVersion, Survey::isPublished)
        .containsExactlyInAnyOrder(tuple(1, true), tuple(2, false));
  }

  @Test
  void responsePagesShowTheSummaryAndTheAssignees() throws Exception {
    Survey survey = survey(unique("answered"), DEFINITION, true);
    SurveyResponse response = response(survey, assignment(survey.getName()), "{\"age\":\"42\",\"color\":\"red\"}");

    // Summary columns are named by the survey name, two underscores and the question name.
    assertThat(page("/admin/survey/" + survey.getId() + "/responses"))
        .contains(survey.getName() + "__age", "<td>42</td>", "<td>red</td>", "/responses/download");
    // The response index links each response by its id and shows the assignee's label, the
    // participant whose uuid is ADA.
    assertThat(page("/admin/survey_response/"))
        .contains("href=\"/admin/survey_response/" + response.getId() + "\"", "<td>Ada Lovelace</td>");
  }

  @Test
  void surveyListPagesCarryTheOptionsAndTheOrder() throws Exception {
    Survey first = survey(unique("first"), DEFINITION, true);
    Survey second = survey(unique("second"), DEFINITION, true);
    // Passing second before first gives second position 1 and first position 2.
    Long listId = assignment(second.getName(), first.getName()).getSurveyList().getId();

    String show = page("/admin/survey_list/" + listId);
    // The show page lists entries by position, so second's name comes first.
    assertThat(show.indexOf(second.getName())).isLessThan(show.indexOf(first.getName()));
    assertThat(show).contains("/admin/survey_list/" + listId + "/responses/download");
    // Survey names are embedded as HTML-escaped JSON for survey-list-entries.js, and the new-list
    // form offers the same choices.
    assertThat(page("/admin/survey_list/" + listId + "/edit"))
        .contains("&quot;name&quot;:&quot;" + first.getName(), "data-input-name=\"newSurveyNames\"",
            "survey-list-entries.js", "readonly", "required=\"required\" id=\"label\"");
    assertThat(page("/admin/survey_list/new"))
        .contains("&quot;name&quot;:&quot;" + second.getName(), "required=\"required\" id=\"label\"");

    // Takes the first entry the repository returns, which the test expects to be second's, and
    // checks that its edit form preselects that survey and the list.
    Long entryId = surveyListEntryRepository.findAllBySurveyList(surveyListRepository.findById(listId).orElseThrow())
        .get(0).getId();
    assertThat(page("/admin/survey_list_entry/" + entryId + "/edit"))
        .contains("value=\"" + second.getName() + "\" selected=\"selected\"",
            "value=\"" + listId + "\" selected=\"selected\"");
  }

  @Test
  void assignmentPagesHideTheirActionsWhenEditingIsOff() throws Exception {
    Assignment assignment = assignment(survey(unique("assigned"), DEFINITION, true).getName());
    String show = "/admin/assignment/" + assignment.getId();
    assertThat(page("/admin/assignment")).contains("<td>Ada Lovelace</td>", "/admin/assignment/new");
    assertThat(page(show)).contains("Ada Lovelace", show + "/edit", show + "/delete");
    // The assignee select preselects ADA and shows that participant's label.
    assertThat(page(show + "/edit")).contains("value=\"" + ADA + "\" selected=\"selected\">Ada Lovelace<");

    // With assignment editing off, the index and show pages still list the assignment but drop the
    // new, edit and delete links.
    surveyConfig.setAssignmentEditingEnabled(false);
    assertThat(page("/admin/assignment")).contains("<td>Ada Lovelace</td>").doesNotContain("/admin/assignment/new");
    assertThat(page(show)).contains("Ada Lovelace").doesNotContain("/edit", "/delete");
  }
}
