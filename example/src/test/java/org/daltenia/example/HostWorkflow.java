/*
 * A test-only SurveyWorkflow that inherits everything from DefaultSurveyWorkflow except the step
 * after an anonymous survey is completed, which becomes a redirect to /thanks. It is registered
 * under the bean name surveyWorkflow only when the example.test.host-workflow property is set, as
 * CustomizingTest does.
 */
package org.daltenia.example;

import jakarta.servlet.http.HttpServletRequest;

import org.daltenia.survey.config.SurveyConfig;
import org.daltenia.survey.customizer.DefaultSurveyWorkflow;
import org.daltenia.survey.repository.AssignmentRepository;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * A host's own workflow for CustomizingTest, which turns it on: it thanks anonymous participants
 * on a page of its own.
 */
@Component("surveyWorkflow")
@ConditionalOnProperty("example.test.host-workflow")
class HostWorkflow extends DefaultSurveyWorkflow {

  HostWorkflow(SurveyConfig config, AssignmentRepository repository) {
    super(config, repository);
  }

  @Override
  public ModelAndView afterAnonymousSurveyCompleted(Long surveyId, ModelMap model, HttpServletRequest request,
      RedirectAttributes redirectAttributes) {
    // The survey id, model and request are ignored.
    return new ModelAndView("redirect:/thanks");
  }
}
