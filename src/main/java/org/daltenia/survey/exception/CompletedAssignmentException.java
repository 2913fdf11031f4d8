package org.daltenia.survey.exception;

/**
 * Thrown for attempts to answer completed {@link org.daltenia.survey.domain.Assignment} questions.
 */
public class CompletedAssignmentException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; the message is passed through unchanged.
     */
    public CompletedAssignmentException(String errorMessage) {
        super(errorMessage);
    }
}
