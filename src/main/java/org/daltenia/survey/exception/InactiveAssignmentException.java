package org.daltenia.survey.exception;

/**
 * Thrown for attempts to answer inactive {@link org.daltenia.survey.domain.Assignment} questions.
 */
public class InactiveAssignmentException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; the message is passed through unchanged.
     */
    public InactiveAssignmentException(String errorMessage) {
        super(errorMessage);
    }
}
