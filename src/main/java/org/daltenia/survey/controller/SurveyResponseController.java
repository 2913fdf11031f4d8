/*
 * Serves the pages and JSON endpoints used by people filling in surveys, either anonymously by
 * survey id or within an assignment identified by its id together with a participantUuid. Access
 * to most routes is gated by the PreAuthorize expressions. Survey definitions are localized to the
 * locale resolved from each request. Answers are stored as a raw JSON string in SurveyResponse
 * records, and SurveyWorkflow hooks decide resumability, run before each save and produce the page
 * shown after completion. Several assignment routes first call checkAssignment, which rejects
 * assignments that are already complete or outside their valid range.
 */
package org.daltenia.survey.controller;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.daltenia.common.view.ViewUtils;
import org.daltenia.survey.config.SurveyConfig;
import org.daltenia.survey.customizer.SurveyWorkflow;
import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyResponse;
import org.daltenia.survey.exception.CompletedAssignmentException;
import org.daltenia.survey.exception.InactiveAssignmentException;
import org.daltenia.survey.repository.AssignmentRepository;
import org.daltenia.survey.repository.SurveyResponseRepository;
import org.daltenia.survey.security.SurveyMethodSecurityExpressions;
import org.daltenia.survey.service.SurveyService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

/*
 * SurveyResponseController is responsible for routes used by clients 
 * completing surveys.
 */
@Controller
@RequestMapping("/survey")
public class SurveyResponseController {
    
    private final Logger logger = LoggerFactory.getLogger(getClass());   
    /**
     * Returned when there is nothing to resume; in the anonymous save it also counts as "no
     * answers" for progress saves.
     */
    private static final String EMPTY_JSON_OBJ = "{}";
    
    @Autowired
    SurveyConfig surveyConfig;
    
    @Autowired
    SurveyResponseRepository responseRepository;
    
    @Autowired
    SurveyService surveyService;
    
    @Autowired
    AssignmentRepository assignmentRepository;
    
    @Autowired
    SurveyWorkflow surveyWorkflow;
    
    /**
     * JSON reply naming the kind of object and its id; the id is null when no survey is found.
     */
    public record IdResponse(String type, Long id) {}
    
    /*
     * API to take survey anonymously.
     */
    @GetMapping("/{surveyId}")
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_ANONYMOUSLY_TAKE_SURVEY)
    public ModelAndView takeSurvey(Map<String, Object> model, 
                                   @PathVariable Long surveyId,
                                   HttpServletRequest request) 
    {
        logger.debug("Taking survey anonymously");
        Survey survey = surveyService.findById(surveyId).get();
        // Uses the application's configured locale resolver, so the language follows the same
        // rules as the rest of the site.
        Locale currentLocale = RequestContextUtils.getLocaleResolver(request).resolveLocale(request);
        
        ViewUtils.addPageScript(model, "surveylib-vendor.js");
        ViewUtils.addPageScript(model, "survey-form.js");
        
        model.put("pageStyles", new String[] { "surveylib.css" });
        model.put("survey", survey);
        // Only the language part is passed, for example "en" from en-US, whereas the assignment
        // page receives the full tag.
        model.put("shortLocale", currentLocale.getLanguage());
        // Passed as the strings "true" or "false" so the script can tell whether partial progress
        // may be saved.
        model.put("saveProgress", surveyConfig.getSaveAnonymousProgress() ? "true" : "false");
        // Taken from the Referer header, which is null when the browser sends none.
        model.put("cancelUrl", request.getHeader("referer"));
        return new ModelAndView("survey_response/form", model);
    }
    
    /*
     * API used for loading the assignment form
     */
    @GetMapping("/assignment/{assignmentId}")
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_DO_ASSIGNMENT)
    public ModelAndView doAssignment(Map<String, Object> model,                                     
                                     @PathVariable Long assignmentId,
                                     @RequestParam String participantUuid,
                                     HttpServletRequest request) 
    {
        Assignment assignment = assignmentRepository.findById(assignmentId).get();
        // Throws before any page data is built if the assignment is complete or not currently
        // active.
        checkAssignment(assignment);
        Locale currentLocale = RequestContextUtils.getLocaleResolver(request).resolveLocale(request);
                
        ViewUtils.addPageScript(model, "surveylib-vendor.js");
        ViewUtils.addPageScript(model, "assignment-form.js");
        
        model.put("pageStyles", new String[] { "surveylib.css" });
        // The heading comes from the survey list attached to the assignment.
        model.put("assignmentLabel", assignment.getSurveyList().getLabel());
        model.put("participantUuid", participantUuid);
        model.put("assignmentId", assignment.getId());
        model.put("showSurveyLabels", surveyConfig.getShowAssignmentSurveyLabels());
        // The full language tag is used here, for example "en-US" rather than "en".
        model.put("shortLocale", currentLocale.toLanguageTag());
        return new ModelAndView("survey_response/assignment", model);
    }
    
    /*
     * Used for requesting list of surveys via ajax.
     */
    @GetMapping(value="/list/{assignmentId}", produces=MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_DO_ASSIGNMENT)
    @ResponseBody
    public List<Survey> getSurveyList(@PathVariable Long assignmentId, 
                                      @RequestParam String participantUuid,
                                      HttpServletRequest request) 
        throws JsonProcessingException 
    {
        Locale currentLocale = RequestContextUtils.getLocaleResolver(request).resolveLocale(request);
        Assignment assignment = assignmentRepository.findById(assignmentId).get();
        // The service decides which surveys belong to the assignment; no assignment check is made
        // on this route.
        List<Survey> surveys = surveyService.getSurveys(assignment);
        return surveys.stream().map(s -> {
            // Each survey object's definition is replaced by the localized one before
            // serialization, so the client receives definitions already translated.
            s.setDefinition(surveyService.localizedDefinition(s.getDefinition(), currentLocale));
            return s;
        }).toList();
    }
    
    /*
     * Gets the id of the next survey to load via ajax
     */
    @GetMapping(value="/next/{assignmentId}", produces=MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_DO_ASSIGNMENT)
    @ResponseBody
    public IdResponse getNextSurveyId(@PathVariable Long assignmentId, @RequestParam String participantUuid) 
            throws JsonProcessingException 
    {
        Assignment assignment = assignmentRepository.findById(assignmentId).get();
        // A null id in the reply means the service found no next survey for this assignment.
        Optional<Survey> survey = surveyService.nextSurvey(assignment);
        if (survey.isPresent()) {
            return new IdResponse("Survey", survey.get().getId());
        }
        return new IdResponse("Survey", null);
    }
    
    // Gets the survey definition
    @GetMapping(value = "/{id}/definition", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public String surveyDefinition(@PathVariable Long id, HttpServletRequest request) 
            throws JsonProcessingException {
        Locale currentLocale = RequestContextUtils.getLocaleResolver(request).resolveLocale(request);
        Survey survey = surveyService.findById(id).get();
        // The stored definition is localized for the request's locale before being returned as a
        // JSON string.
        return surveyService.localizedDefinition(survey.getDefinition(), currentLocale);
    }    
    /*
     * API call for resuming a survey
     */
    @GetMapping("/{surveyId}/assignment/{assignmentId}/existing_response")
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_DO_ASSIGNMENT)
    @ResponseBody
    public String getResponseAnswers(@PathVariable Long surveyId, 
                                     @PathVariable Long assignmentId,
                                     @RequestParam String participantUuid) 
    {
        // The workflow decides resumability first; when it says no, the assignment is never loaded
        // or checked, and an empty object is returned.
        if (surveyWorkflow.canResumeResponse(participantUuid, assignmentId, surveyId)) {
            Assignment assignment = assignmentRepository.findById(assignmentId).get();
            // A completed or inactive assignment raises an exception here, not an empty reply.
            checkAssignment(assignment);
            Survey survey = surveyService.findById(surveyId).get();
            // At most one response is looked up, keyed by the assignment and survey pair.
            Optional<SurveyResponse> optionalResponse = responseRepository.findByAssignmentAndSurvey(assignment, survey);
            if (optionalResponse.isPresent()) {
                logger.debug("Resuming survey with previous response.");
                // The stored answers string is returned unchanged as the JSON body.
                return optionalResponse.get().getAnswers();
            } else {
                logger.debug("No existing response found for survey with id: " + surveyId);
                return EMPTY_JSON_OBJ;
            }
        } else {
            logger.debug("Survey not resumable. Sending empty response");
            return EMPTY_JSON_OBJ;
        }
    }
    
    /*
     * API call for resuming a survey, anonymously.
     */
    @GetMapping(value = "/{surveyId}/existing_response", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_ANONYMOUSLY_TAKE_SURVEY)
    @ResponseBody
    public String getResponseAnswers(@PathVariable Long surveyId,                                      
                                     HttpServletRequest request) 
    {   
        // The workflow locates any earlier anonymous response from the request itself, since there
        // is no assignment to key on.
        Optional<SurveyResponse> optionalResponse = surveyWorkflow.getExistingResponse(surveyId, request);
        if (optionalResponse.isPresent()) {
            logger.debug("Resuming survey with previous response.");
            return optionalResponse.get().getAnswers();
        } else {
            logger.debug("No existing response found for survey with id: " + surveyId);
            return EMPTY_JSON_OBJ;
        }
    }
    
    
    /*
     * Call made via ajax for anonymously taken surveys. 
     */
    @PostMapping(value = "/{surveyId}/save_response", 
                 consumes = MediaType.APPLICATION_JSON_VALUE, 
                 produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_ANONYMOUSLY_TAKE_SURVEY)
    @ResponseBody
    public SurveyResponse saveAnonymousResponse(@RequestBody String data,
                                                @PathVariable Long surveyId,
                                                @RequestParam Boolean complete,
                                                HttpServletRequest request) 
    {   
        // An absent body fails with IllegalArgumentException.
        Assert.notNull(data, "Data is required");
        // Partial saves are refused when the configuration disables saving anonymous progress; the
        // null return gives an empty reply, while completing saves go through.
        if (!complete && !surveyConfig.getSaveAnonymousProgress()) {
            logger.error("Application is not configured to save survey response progress.");
            return null;
        }
        Survey survey = surveyService.findById(surveyId).get();
        SurveyResponse response = new SurveyResponse();
        // An existing response found by the workflow is updated in place; otherwise the new
        // instance is saved.
        Optional<SurveyResponse> optionalResponse = surveyWorkflow.getExistingResponse(surveyId, request);
        if (optionalResponse.isPresent()) {
            response = optionalResponse.get();
            // Only an explicit FALSE counts as finished, so a response whose inProgress is null
            // can still be overwritten.
            if (Boolean.FALSE.equals(response.inProgress())) {
                logger.debug("Can't save a completed response");
                return response;
            }
        }
        response.setSurvey(survey);
        // Completing marks the response as no longer in progress; a progress save keeps it in
        // progress.
        response.setInProgress(!complete);
        // Progress saves with "{}" or with answers identical to those stored return the response
        // without writing to the database; completing saves always write.
        if (!complete && (data.equals(EMPTY_JSON_OBJ) || data.equals(response.getAnswers()))) {
            return response;
        }
        response.setAnswers(data);
        // The workflow hook runs after the answers are set and before the save, so it sees the
        // final state.
        surveyWorkflow.beforeSaveResponse(response, request);
        return responseRepository.save(response);
    }

    /*
     * API for completing an anonymous survey. This calls hooks that could be 
     * overridden for anonymous surveys.
     */
    @GetMapping("/{surveyId}/complete_response")
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_ANONYMOUSLY_TAKE_SURVEY)
    public ModelAndView completeAnonymousResponse(ModelMap model,
                                                  @PathVariable Long surveyId,
                                                  HttpServletRequest request,
                                                  RedirectAttributes redirectAttributes) 
    {
        logger.debug("Completing anonymous survey");
        // The workflow hook alone decides what happens and which page or redirect follows.
        return surveyWorkflow.afterAnonymousSurveyCompleted(surveyId, model, request, redirectAttributes);
    }
    
    /*
     * API for saving a response. Used by clients completing an assignment
     */
    @PostMapping(value = "/{surveyId}/assignment/{assignmentId}/save_response",
                 consumes = MediaType.APPLICATION_JSON_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_DO_ASSIGNMENT)
    @ResponseBody
    public SurveyResponse saveResponse(@RequestBody String data,
                                       @PathVariable Long surveyId,
                                       @PathVariable Long assignmentId,
                                       @RequestParam String participantUuid,
                                       @RequestParam Optional<Boolean> complete,
                                       HttpServletRequest request) 
    {   
        Survey survey = surveyService.findById(surveyId).get();
        Assignment assignment = assignmentRepository.findById(assignmentId).get();
        
        // Checked before any lookup of an existing response, so nothing is saved to a completed or
        // inactive assignment.
        checkAssignment(assignment);
        Optional<SurveyResponse> optionalResponse = responseRepository.findByAssignmentAndSurvey(assignment, survey);
        
        SurveyResponse response = new SurveyResponse();
        if (optionalResponse.isPresent()) {
            response = optionalResponse.get();
            // Once a response is complete it is returned as stored and the new data is discarded.
            if (response.isComplete()) {
                logger.debug("Can't save a completed response");
                return response;
            }
        } 
        
        response.setSurvey(survey);
        response.setAssignment(assignment);
        // Unlike the anonymous save, answers are always overwritten, even when empty or unchanged.
        response.setAnswers(data);
        // When the complete parameter is omitted, the response's in-progress flag is left as it
        // was; complete=true sets it to false.
        if (complete.isPresent()) {
            response.setInProgress(!complete.get());
        }
        surveyWorkflow.beforeSaveResponse(response, request);
        return responseRepository.save(response);
    }
    
    /*
     * API for completing an assignment. This calls hooks that could be 
     * overridden.
     */
    @GetMapping("/assignment/{assignmentId}/complete")
    @PreAuthorize(SurveyMethodSecurityExpressions.CAN_DO_ASSIGNMENT)
    public ModelAndView completeAssignment(ModelMap model,
                                           @PathVariable Long assignmentId,
                                           @RequestParam String participantUuid,
                                           HttpServletRequest request,
                                           RedirectAttributes redirectAttributes) 
    {
        Assignment assignment = assignmentRepository.findById(assignmentId).get();
        checkAssignment(assignment);
        // The assignment is marked complete only when the service finds no next survey; otherwise
        // the participant is sent back to the assignment page.
        if (surveyService.nextSurvey(assignment).isEmpty()) {
            logger.debug("Completing assignment with id {}", assignmentId);   
            assignment.setComplete(true);
            Assignment savedAssignment = assignmentRepository.save(assignment);
            // The hook receives the saved assignment, not the instance loaded above.
            return surveyWorkflow.afterAssignmentCompletedAction(savedAssignment, model, request, redirectAttributes);
        }
        // The participantUuid is appended again so the redirected request still carries it.
        return new ModelAndView("redirect:/survey/assignment/" + assignmentId + "?participantUuid=" + participantUuid);
    }
    
    // Called from methods related to assignments.
    private void checkAssignment(Assignment assignment) {
        // The completed check runs before the range check, so a finished assignment always reports
        // as completed, even when it is also out of range.
        if (assignment.getComplete()) {
            throw new CompletedAssignmentException("Assignment has already been completed");
        } 
        // Validity of the current date range is decided by the assignment itself.
        if (!assignment.withinValidRange()) {
            throw new InactiveAssignmentException("Assignment is not currently active");
        }
    }
}
