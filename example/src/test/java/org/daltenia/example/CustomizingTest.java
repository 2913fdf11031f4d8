/*
 * Starts a context with the example.test.host-workflow property, which turns on HostWorkflow. It
 * checks that exactly one workflow and one assignee finder are registered, both the host's, and
 * that anonymous completion takes HostWorkflow's redirect.
 */
package org.daltenia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.anonymous;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.util.List;

import org.daltenia.survey.customizer.AssigneeFinder;
import org.daltenia.survey.customizer.SurveyWorkflow;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/**
 * Job 15: a host's own SurveyWorkflow and AssigneeFinder beans replace the library's defaults.
 */
@TestPropertySource(properties = "example.test.host-workflow=true")
class CustomizingTest extends ExampleTest {

  @Autowired
  List<SurveyWorkflow> workflows;

  @Autowired
  List<AssigneeFinder<?>> finders;

  @Test
  void hostBeansReplaceTheDefaults() throws Exception {
    assertThat(workflows).singleElement().isInstanceOf(HostWorkflow.class);
    assertThat(finders).singleElement().isInstanceOf(ParticipantFinder.class);
    // The default workflow redirects to the survey's admin page, as ParticipantTest shows; here
    // the request goes to /thanks.
    Long id = survey(unique("hosted"), DEFINITION, true).getId();
    mvc.perform(get("/survey/{id}/complete_response", id).with(anonymous())).andExpect(redirectedUrl("/thanks"));
  }
}
