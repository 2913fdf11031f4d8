/*
 * Persistent assignment of a survey list to an assignee, who is known only by a stored uuid. The
 * Assignee object is transient and is attached after loading. setAssignee and setAssigneeUuid keep
 * the two consistent: attaching an entity copies its uuid, clearing it clears the uuid, and
 * setting a uuid drops any attached entity. The date helpers compare startDate and endDate with
 * today's local date, and both ends count as inside the range.
 */
package org.daltenia.survey.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.daltenia.common.domain.AbstractEntity;

/**
 * 表示分配给用户的项目。项目里体现哪个列表（包括多个问卷），并关联到哪个用户
 * ，这个用户通过uuid来辨识。
 */
@Entity
public class Assignment extends AbstractEntity {

    @NotNull
    @ManyToOne
    private SurveyList surveyList; // A project may be one or more surveys.

	/**
	 * Assignee的唯一标识（uuid）。
	 */
    @NotNull
    private String assigneeUuid;

    private LocalDate startDate;
    private LocalDate endDate;

    private String description;

    /**
     * The getter maps a null stored value to false, so callers never see null.
     */
    private Boolean complete = false;

    /**
	 * 对应的Assignee。它不是数据库的一部分，所以标注为@Transient。
	 * 这个数值应该由Assignment.setAssignee()赋予，它也会设置Assignee的uuid。
	 * 如果Assignee被移除，之前存在的uuid则被清除。
     */
    @Transient
    private Assignee assignee;

    /**
     * Constructor for Assignments.
     */
    public Assignment() {
    }

	/**
	 * 使用给定的Assignee建立Assignment。
	 */
    public Assignment(Assignee relatedEntity) {
        setAssignee(relatedEntity);
    }

    public SurveyList getSurveyList() {
        return surveyList;
    }

    public void setSurveyList(SurveyList surveyList) {
        this.surveyList = surveyList;
    }

    public String getAssigneeUuid() {
        return assigneeUuid;
    }

    public void setAssigneeUuid(String uuid) {
        // Setting a uuid drops any attached assignee, so the cached object can never disagree with
        // the stored uuid.
        if (assignee != null) {
            assignee = null;
        }

        assigneeUuid = uuid;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getComplete() {
        return complete == null ? false : complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public Assignee getAssignee() {
        return assignee;
    }

	/**
	 * 为assignment赋予一个相应的Assignee。如果没有assignee时，将关联的uuid也移除。
	 */
    public void setAssignee(Assignee entity) {

        if (entity == null) {
            setAssigneeUuid(null);
        } else {

 			// An existing uuid must match the uuid of the new entity
            if (assignee == null && assigneeUuid != null) {
                if (!entity.getUuid().equals(assigneeUuid)) {
                    throw new IllegalArgumentException(
                        "UUID of provided entity must match the current uuid value.");
                }
            }
            // setAssigneeUuid clears the assignee field first, so the assignment on the next line
            // must come after it.
            setAssigneeUuid(entity.getUuid());
        }

        assignee = entity;

    }

    /*****************************************************************
     * Convenience methods
     ****************************************************************/
    public Boolean withinValidRange() {
        // True when today lies between startDate and endDate, both inclusive. A null date leaves
        // that side open.
        return hasStarted() && !hasEnded();
    }

    public Boolean hasStarted() {
		    LocalDate today = LocalDate.now();
        // Started on the start day itself, since only a day before startDate counts as not
        // started.
        return (startDate == null || !today.isBefore(startDate));
    }

    public Boolean hasEnded() {
		    LocalDate today = LocalDate.now();
        // The end day itself is not ended. With endDate on day 10, this is false on day 10 and
        // true on day 11.
        return endDate != null && today.isAfter(endDate);
    }

    /**
     * Returns an empty string when the date is unset, so views can render it without a null check.
     */
    public String startDateIso() {
        if (getStartDate() != null) {
            return getStartDate().format(DateTimeFormatter.ISO_DATE);
        } else {
            return "";
        }
    }

    public String endDateIso() {
        if (getEndDate() != null) {
            return getEndDate().format(DateTimeFormatter.ISO_DATE);
        } else {
            return "";
        }
    }
}
