/*
 * Requests each of the four SurveyJS pages through the mock MVC of ExampleTest and asserts
 * substrings of the rendered HTML. It checks the data attributes that carry ids, settings and
 * routes, and the script or stylesheet path each page loads. Surveys, assignments and responses
 * come from the shared helpers. Two tests change the shared surveyConfig before requesting a page,
 * and every match depends on exact attribute spelling and HTML escaping.
 */
package org.daltenia.example;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyResponse;
import org.junit.jupiter.api.Test;

/**
 * The four SurveyJS pages carry what their scripts need: the ids, settings and routes.
 */
class SurveyJsPagesTest extends ExampleTest {

  @Test
  void formPageCarriesTheSurveyAndTheProgressSetting() throws Exception {
    Survey survey = survey(unique("form"), DEFINITION, true);
    // The setting is read when the page renders, so it must be set before the request for the page
    // to show data-save-progress true.
    surveyConfig.setSaveAnonymousProgress(true);
    // The referer header is expected back as the page's back link.
    mvc.perform(get("/survey/" + survey.getId()).header("referer", "/back"))
        .andExpect(status().isOk())
        .andExpect(content().string(containsString("data-url=\"/survey/" + survey.getId() + "\"")))
        .andExpect(content().string(containsString("data-save-progress=\"true\"")))
        .andExpect(content().string(containsString("href=\"/back\"")))
        .andExpect(content().string(containsString("/surveylib/survey-form.js")));
  }

  @Test
  void assignmentPageCarriesTheParticipantAndTheAssignment() throws Exception {
    Survey survey = survey(unique("assigned"), DEFINITION, true);
    Assignment assignment = assignment(survey.getName());
    // The participant comes from the query parameter and is echoed into data-participant-uuid,
    // beside the assignment id taken from the path.
    mvc.perform(get("/survey/assignment/" + assignment.getId()).param("participantUuid", ADA))
        .andExpect(status().isOk())
        .andExpect(content().string(containsString("data-participant-uuid=\"" + ADA + "\"")))
        .andExpect(content().string(containsString("data-assignment-id=\"" + assignment.getId() + "\"")))
        .andExpect(content().string(containsString("data-show-labels=\"false\"")))
        .andExpect(content().string(containsString("/surveylib/assignment-form.js")));
  }

  @Test
  void designPageCarriesTheSurveyAndTheLicenseKeyAsItIs() throws Exception {
    Survey survey = survey(unique("design"), DEFINITION, false);
    String page = "/admin/survey/" + survey.getId() + "/design";
    mvc.perform(get(page))
        .andExpect(status().isOk())
        .andExpect(content().string(containsString(
            "data-save-url=\"/admin/survey/" + survey.getId() + "/save_definition\"")))
        .andExpect(content().string(containsString("&quot;color&quot;")))
        .andExpect(content().string(not(containsString("data-license-key"))));
    // The key lives on the shared surveyConfig, so finally resets it to null and later tests see
    // the page without a key.
    try {
      surveyConfig.setSurveyCreatorKey("key-1=&2");
      // The key is kept as it is except for HTML escaping: key-1=&2 appears as key-1=&amp;2.
      mvc.perform(get(page)).andExpect(content().string(containsString("data-license-key=\"key-1=&amp;2\"")));
    } finally {
      surveyConfig.setSurveyCreatorKey(null);
    }
  }

  @Test
  void showPageCarriesTheResponseAndItsSurvey() throws Exception {
    Survey survey = survey(unique("shown"), DEFINITION, true);
    SurveyResponse response = response(survey, assignment(survey.getName()), "{\"age\":\"42\"}");
    // The show page is expected to point at two URLs, one for this response's stored answers and
    // one for its survey's definition. It must also carry the participant's name and the library
    // stylesheet.
    mvc.perform(get("/admin/survey_response/" + response.getId()))
        .andExpect(status().isOk())
        .andExpect(content().string(containsString(
            "data-answers-url=\"/admin/survey_response/" + response.getId() + "/existing_response\"")))
        .andExpect(content().string(containsString(
            "data-definition-url=\"/survey/" + survey.getId() + "/definition\"")))
        .andExpect(content().string(containsString("Ada Lovelace")))
        .andExpect(content().string(containsString("/surveylib/surveylib.css")));
  }
}
