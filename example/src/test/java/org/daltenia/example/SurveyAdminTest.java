/*
 * Tests the survey admin side as the admin: creating surveys with and without versioning, editing
 * a published survey into a new version, deleting, the designer, and publishing and activating
 * among versions. It also covers the SurveyService editing rules and the CSV exports of responses
 * and of the question dictionary. SurveyService and ResponseSummarizerRegistry are called directly
 * where a rule or hook is checked without a page.
 */
package org.daltenia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.servlet.ServletException;

import java.util.List;

import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyResponse;
import org.daltenia.survey.registry.ResponseSummarizerRegistry;
import org.daltenia.survey.service.SurveyService;
import org.daltenia.survey.view.SurveyResponseTable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * Jobs 1 to 5: survey records, design, publishing and the response and dictionary exports.
 */
class SurveyAdminTest extends ExampleTest {

  @Autowired
  SurveyService surveyService;

  @Autowired
  ResponseSummarizerRegistry registry;

  /**
   * Names come from unique, so a name has one survey unless a test adds versions.
   */
  private Survey created(String name) {
    return surveyRepository.findAllByName(name).get(0);
  }

  @Test
  void createStartsVersionOnePublishedOnlyWithoutVersioning() throws Exception {
    String plain = unique("plain");
    // Without versioning, a new survey is version 1 and active at once, and the create redirect
    // goes to its page.
    surveyConfig.setVersioningEnabled(false);
    mvc.perform(post("/admin/survey/new").with(csrf()).param("name", plain).param("label", "Plain"))
        .andExpect(status().is3xxRedirection())
        .andExpect(redirectedUrl("/admin/survey/" + created(plain).getId()));
    assertThat(created(plain).getSurveyVersion()).isEqualTo(1);
    assertThat(created(plain).isActive()).isTrue();

    String versioned = unique("versioned");
    surveyConfig.setVersioningEnabled(true);
    // With versioning, the new survey is a draft: version 1 and not published.
    mvc.perform(post("/admin/survey/new").with(csrf()).param("name", versioned));
    assertThat(created(versioned).getSurveyVersion()).isEqualTo(1);
    assertThat(created(versioned).isPublished()).isFalse();
  }

  @Test
  void updateOfAPublishedSurveySavesANewVersionAndKeepsUnpostedFields() throws Exception {
    String name = unique("edited");
    Survey published = survey(name, DEFINITION, true);
    // Posting an empty id and version 2 against a published survey saves a new row; the published
    // version keeps its label, here equal to its name, instead of taking Second.
    mvc.perform(post("/admin/survey/{id}/edit", published.getId()).with(csrf())
            .param("id", "").param("name", name).param("label", "Second")
            .param("surveyVersion", "2").param("definition", DEFINITION))
        .andExpect(status().is3xxRedirection());
    List<Survey> versions = surveyRepository.findAllByName(name);
    assertThat(versions).extracting(Survey::getSurveyVersion).containsExactlyInAnyOrder(1, 2);
    assertThat(surveyRepository.findById(published.getId()).orElseThrow().getLabel()).isEqualTo(name);

    // The new version is the only unpublished one.
    Survey draft = versions.stream().filter(s -> !s.isPublished()).findFirst().orElseThrow();
    // Only the label is posted; the update keeps the stored definition and version and redirects
    // to the same id.
    mvc.perform(post("/admin/survey/{id}/edit", draft.getId()).with(csrf()).param("label", "Third"))
        .andExpect(redirectedUrl("/admin/survey/" + draft.getId()));
    Survey updated = surveyRepository.findById(draft.getId()).orElseThrow();
    assertThat(updated.getLabel()).isEqualTo("Third");
    assertThat(updated.getDefinition()).contains("color");
    assertThat(updated.getSurveyVersion()).isEqualTo(2);
  }

  @Test
  void deleteRemovesADraftWithItsResponsesAndRefusesAnActiveSurvey() throws Exception {
    Survey draft = survey(unique("draft"), DEFINITION, false);
    // A response without an assignment is deleted along with its draft survey.
    SurveyResponse response = response(draft, null, "{}");
    mvc.perform(get("/admin/survey/{id}/delete", draft.getId()))
        .andExpect(redirectedUrl("/admin/survey"));
    assertThat(surveyRepository.findById(draft.getId())).isEmpty();
    assertThat(responseRepository.findById(response.getId())).isEmpty();

    Survey active = survey(unique("active"), DEFINITION, true);
    // Deleting an active survey fails with an exception that MockMvc wraps in ServletException,
    // and the survey remains.
    assertThrows(ServletException.class, () -> mvc.perform(get("/admin/survey/{id}/delete", active.getId())));
    assertThat(surveyRepository.findById(active.getId())).isPresent();
  }

  @Test
  void designCopiesAPublishedSurveyAndSavingRefusesIt() throws Exception {
    String name = unique("designed");
    Survey published = survey(name, "{}", true);
    // Opening the designer on a published survey saves a copy as version 2 and redirects to it;
    // the test takes the copy's id to be the next one.
    mvc.perform(get("/admin/survey/{id}/design", published.getId()))
        .andExpect(redirectedUrl("/admin/survey/" + (published.getId() + 1) + "/design"));
    // With version 2 already stored, a further newVersion is numbered 3.
    assertThat(surveyService.newVersion(published).getSurveyVersion()).isEqualTo(3);

    // The draft copy accepts a new definition, while saving one to the published survey is refused
    // with an exception.
    mvc.perform(post("/admin/survey/{id}/save_definition", published.getId() + 1).with(csrf())
            .contentType(MediaType.APPLICATION_JSON).content(DEFINITION))
        .andExpect(status().isOk());
    assertThat(surveyRepository.findById(published.getId() + 1).orElseThrow().getDefinition()).contains("age");
    assertThrows(ServletException.class, () -> mvc.perform(post("/admin/survey/{id}/save_definition",
        published.getId()).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{}")));
  }

  @Test
  void publishAndActivateKeepOneActiveVersion() throws Exception {
    String name = unique("versions");
    Survey first = survey(name, DEFINITION, true);
    // A second version saved here is published through the page, which disables the first;
    // activating the first again flips them back and flashes a message.
    Survey second = surveyRepository.save(surveyService.newVersion(first));
    mvc.perform(get("/admin/survey/{id}/publish", second.getId()))
        .andExpect(redirectedUrl("/admin/survey/" + second.getId()));
    assertThat(surveyRepository.findById(second.getId()).orElseThrow().isActive()).isTrue();
    assertThat(surveyRepository.findById(first.getId()).orElseThrow().isActive()).isFalse();

    mvc.perform(get("/admin/survey/{id}/activate", first.getId()))
        .andExpect(flash().attribute("infoMessage", "Survey activated. Other versions have been disabled."));
    assertThat(surveyRepository.findById(first.getId()).orElseThrow().isActive()).isTrue();
    assertThat(surveyRepository.findById(second.getId()).orElseThrow().isActive()).isFalse();
    // findActiveByName returns the single active version.
    assertThat(surveyService.findActiveByName(name).orElseThrow().getId()).isEqualTo(first.getId());
  }

  @Test
  void editingAndDeletingFollowVersioningAndPublication() {
    Survey draft = survey(unique("rules"), DEFINITION, false);
    Survey published = survey(unique("rules"), DEFINITION, true);
    // The rules are checked on objects in memory: a draft is editable and deletable, and a
    // published survey is neither until disabled, which is set here but not saved.
    assertThat(surveyService.editable(draft)).isTrue();
    assertThat(surveyService.editable(published)).isFalse();
    assertThat(surveyService.deletable(draft)).isTrue();
    assertThat(surveyService.deletable(published)).isFalse();
    published.setDisabled(true);
    assertThat(surveyService.deletable(published)).isTrue();

    // Without versioning a published survey is editable; with editing off, not even a draft is.
    surveyConfig.setVersioningEnabled(false);
    assertThat(surveyService.editable(published)).isTrue();
    surveyConfig.setEditingEnabled(false);
    assertThat(surveyService.editable(draft)).isFalse();
  }

  @Test
  void responsesDownloadFoldsOtherCommentsAndFollowsTheRegistry() throws Exception {
    Survey survey = survey(unique("answered"), DEFINITION, true);
    // The color answer is other with a comment, which the export folds into the color column.
    response(survey, null, "{\"age\":\"41\",\"color\":\"other\",\"color-Comment\":\"green\"}");

    // The file is named from the survey name, _v and the version, then .csv.
    String csv = mvc.perform(get("/admin/survey/{id}/responses/download", survey.getId()))
        .andExpect(header().string("Content-Disposition", "attachment; filename=\"" + survey.getName() + "_v1.csv\""))
        .andReturn().getResponse().getContentAsString();
    // The header starts with the response's own columns and ends with one column per question,
    // each named by the survey name and two underscores; the data row ends with 41 and green.
    assertThat(csv.lines().findFirst().orElseThrow())
        .startsWith("id,created_at,updated_at,assignment,survey_id,identifier")
        .endsWith(survey.getName() + "__age," + survey.getName() + "__color");
    assertThat(csv.lines().skip(1).findFirst().orElseThrow()).endsWith(",41,green");

    // A summarizer registered under this survey's name replaces the default, and a table built
    // with an empty list leaves only one line.
    registry.register(survey.getName(), s -> new SurveyResponseTable(s, List.of()));
    String custom = mvc.perform(get("/admin/survey/{id}/responses/download", survey.getId()))
        .andReturn().getResponse().getContentAsString();
    assertThat(custom.lines()).hasSize(1);
  }

  @Test
  void dictionaryListsTheQuestionsOfEveryVersion() throws Exception {
    String name = unique("dictionary");
    Survey first = survey(name, DEFINITION, true);
    Survey second = surveyService.newVersion(first);
    // Version 2 holds a comment question inside a panel, plus an html element.
    second.setDefinition("{\"pages\":[{\"elements\":[{\"type\":\"panel\",\"name\":\"pn\",\"elements\":"
        + "[{\"type\":\"comment\",\"name\":\"why\",\"title\":\"Why?\"},{\"type\":\"html\",\"name\":\"h\"}]}]}]}");
    surveyRepository.save(second);
    // Each dictionary row gives survey name, version, question name, type and title, with choices
    // as a JSON array whose quotes the CSV doubles and true for showOtherItem further along. The
    // panel and the html element get no row, while the comment inside the panel does.
    mvc.perform(get("/admin/survey/dictionary"))
        .andExpect(status().isOk())
        .andExpect(content().string(allOf(
            containsString(name + ",1,age,text,,Age"),
            containsString(name + ",1,color,radiogroup,,Color,,,\"[\"\"red\"\",\"\"blue\"\"]\",,,true"),
            containsString(name + ",2,why,comment,,Why?"),
            not(containsString(name + ",2,h,")),
            not(containsString(name + ",2,pn,")))));
  }
}
