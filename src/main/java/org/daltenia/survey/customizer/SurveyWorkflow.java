package org.daltenia.survey.customizer;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.SurveyResponse;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * 应用程序可以实现这个接口来自定义问卷流程，
 * 包括判断是否可以填报、查看，以及完成后的处理等等。
 */
public interface SurveyWorkflow {

  /**
   * Returns whether the participant with this uuid may take the given assignment.
   */
  public Boolean canDoAssignment(String participantUuid, Long assignmentId);

  public Boolean canResumeResponse(String participantUuid, Long assignmentId, Long surveyId);

  public Boolean canAnonymouslyTakeSurvey(Long surveyId);

  public Boolean canEditSurveyData(Long surveyId);

  public Boolean canEditAssignments();

  /**
   * Redirect used by afterAssignmentCompletedAction unless an implementation overrides it.
   */
  public static final String DEFAULT_SURVEY_COMPLETION_REDIRECT = "redirect:/";

	/**
	 * 项目完成之后的处理，返回重定向页面。
	 */
	default ModelAndView afterAssignmentCompletedAction(Assignment assignment, ModelMap model,
			HttpServletRequest request, RedirectAttributes redirectAttributes) {
		// Sends the participant to the site root after finishing an assignment.
		return new ModelAndView(DEFAULT_SURVEY_COMPLETION_REDIRECT);
	}

  /**
   * Additional processing that occurs after an anonymous survey is completed.
   * By default redirects to the detail page of the survey.
   * 
   * @param surveyId
   * @param model
   * @param request
   * @param redirectAttributes
   * 
   * @return The ModelAndView to continue with.
   */
  default ModelAndView afterAnonymousSurveyCompleted(
      Long surveyId, ModelMap model, HttpServletRequest request,
      RedirectAttributes redirectAttributes) {
    // For example surveyId 7 gives "redirect:/admin/survey/7".
    String surveyDetailPageRedirect = "redirect:/admin/survey/" + surveyId;
    return new ModelAndView(surveyDetailPageRedirect);
  }

  /**
   * 查找已存在的填报答案，用以复填。
   */
	Optional<SurveyResponse> getExistingResponse(Long surveyId, HttpServletRequest request);

  /**
	 * 在保存填报之前调用，可以按照自己的要求修改填报或答案数值。
	 */
  void beforeSaveResponse(SurveyResponse response, HttpServletRequest request);
  
}
