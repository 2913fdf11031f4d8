package org.daltenia.survey.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import org.daltenia.common.domain.AbstractEntity;

/**
 * Represents a single SurveyJS response for a single survey {@link Assignment}.
 */
@Entity
public class SurveyResponse extends AbstractEntity {

    /**
     * The {@link Survey} the given response is for.
     */
    @JsonIgnore
    @ManyToOne
    @NotNull
    private Survey survey;

    /**
     * The survey {@link Assignment} this {@code SurveyResponse} is for.
     * A {@code null} value signifies that no {@code Assignment} is required and
     * arbitrary responses can be submitted (such as for "introduction" or
     * "conclusion" Surveys).
     */
    @JsonIgnore
    @ManyToOne
    private Assignment assignment;

    /**
     * The serialized answers for this SurveyResponse.
     */
    @Column(columnDefinition = "JSON")
    private String answers;

    /**
     * Whether this {@code SurveyResponse} is currently in-progress.
     */
    private Boolean inProgress;

    /**
     * Any additional data needed to store metadata about a User's Dashboard
     * session related to this {@code SurveyResponse}.
     */
    @Column(columnDefinition = "JSON")
    private String metadata;

    /**
     * The survey this response is for.
     */
    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    /**
     * The JSON-encoded answers for this response.
     */
    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    /**
     * The survey assignment this survey response is for.
     */
    public Assignment getAssignment() {
        return assignment;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    /**
     * For the purposes of table display, the id of the Survey to which
     * the given SurveyResponse corresponds.
     */
    public Long getSurveyId() {
        // Returns null rather than throwing when no Survey is attached, so a table row can still
        // render for a response being built.
        if (getSurvey() == null) {
            return null;
        }
        return getSurvey().getId();
    }

    /**
     * For the purposes of table display, the id of the Assignment to which
     * the given SurveyResponse corresponds.
     */
    public Long getAssignmentId() {
        // A null Assignment is valid (see the field comment), so this returns null instead of
        // failing for unassigned responses.
        if (getAssignment() == null) {
            return null;
        }
        return getAssignment().getId();
    }

    public Boolean getInProgress() {
        return inProgress;
    }

    public void setInProgress(Boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * Whether or not the response is in progress.
     */
    public Boolean inProgress() {
        // A response with no answers yet is never in progress, even when the flag is TRUE.
        return answers != null && Boolean.TRUE.equals(inProgress);
    }

    /**
     * Whether or not the response is complete.
     */
    public Boolean isComplete() {
        // A null flag counts as complete, so records saved without the flag read as finished once
        // they have answers. With null answers, both this and inProgress() return false.
        return answers != null && (inProgress == null || Boolean.FALSE.equals(inProgress));
    }

    /**
     * Additional data related to this SurveyResponse in the
     * context of a Dashboard session.
     */
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
