package org.daltenia.survey.security;

/**
 * Centralized container for security expressions used by queries working with
 * {@link org.daltenia.survey.domain.Survey} functionality throughout the
 * application.
 */
public class SurveyMethodSecurityExpressions {

    /**
     * Whether the participant in context can do the given {@link org.daltenia.survey.domain.Assignment}.
     */
    public static final String CAN_DO_ASSIGNMENT =
            "@surveyWorkflow.canDoAssignment(#participantUuid, #assignmentId)";

    /**
     * Whether a participant can resume a {@link org.daltenia.survey.domain.SurveyResponse} to a
     * given {@link org.daltenia.survey.domain.Survey} for a given {@link org.daltenia.survey.domain.Assignment}.
     */
    public static final String CAN_RESUME_RESPONSE =
            "@surveyWorkflow.canResumeResponse(#participantUuid, #assignmentId, #surveyId)";

    /**
     * Whether the active session's user can modify
     * the {@link org.daltenia.survey.domain.Survey} with the given surveyId.
     */
    public static final String CAN_EDIT_SURVEY_DATA =
            "@surveyWorkflow.canEditSurveyData(#surveyId)";

    /**
     * If the user's session is anonymous, whether they can still respond to
     * the given {@link org.daltenia.survey.domain.Survey}.
     */
    public static final String CAN_ANONYMOUSLY_TAKE_SURVEY =
            "@surveyWorkflow.canAnonymouslyTakeSurvey(#surveyId)";

    /**
     * Whether the current user can edit
     * {@link org.daltenia.survey.domain.Assignment}s.
     */
    public static final String CAN_EDIT_ASSIGNMENTS =
            "@surveyWorkflow.canEditAssignments()";

}
