package org.daltenia.survey.exception;

/**
 * Thrown for attempts to modify published {@link org.daltenia.survey.domain.Survey}s.
 */
public class PublishedSurveyException extends RuntimeException {
    public PublishedSurveyException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * No-argument form that supplies a standard message for the common case.
     */
    public PublishedSurveyException() {
        this("Published Surveys can't be modified.");
    }
}
