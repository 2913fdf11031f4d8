package org.daltenia.survey.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

import org.daltenia.common.domain.AbstractEntity;
import org.daltenia.common.view.Labelled;

/**
 * 问卷的属性和项目。
 */
@Entity
public class Survey extends AbstractEntity implements Labelled {

	@NotNull
	private String name;

	/**
	 * 显示名称；为空时使用name。
	 */
	private String label;

	/**
	 * Defaults to an empty JSON object so the NOT NULL column always holds valid JSON.
	 */
	@NotNull
	@Column(columnDefinition = "JSON NOT NULL")
	private String definition = "{}";

	/**
	 * A survey is considered "published" if its publication date is set.
	 */
	private LocalDateTime publicationDate;
	/**
	 * Null and false both mean enabled; only TRUE disables.
	 */
	private Boolean disabled;
	/**
	 * Null or 1 is shown without a version suffix by displayName.
	 */
	private Integer surveyVersion;


	/**
	 * 复制Survey的名称、显示名称和定义。
	 */
	@Override
	public Survey clone() {

		// Publication date, disabled flag, version and id are not copied, so the clone starts
		// unpublished and enabled.
		Survey survey = new Survey();
		survey.setName(getName());
		survey.setLabel(getLabel());
		survey.setDefinition(getDefinition());

		return survey;
	}

	/**
	 * @return the label, or the name if no label is set
	 */
	@Override
	public String getLabel() {

		if (label != null) {
			return label;
		}

		return name;
	}

	/**
	 * 返回名称，版本大于1时附加版本号。
	 * @return 显示用的名称
	 */
	public String displayName() {

		// For example name "Intake" with version 3 gives "Intake (v3)".
		if (this.surveyVersion != null && this.surveyVersion > 1) {
			return getName() + " (v" + surveyVersion + ")";
		} else {
			return getName();
		}
	}

	@Transient
	public boolean isPublished() {
		return getPublicationDate() != null;
	}

	@Transient
	public Boolean isEnabled() {
		// Null-safe: a null flag counts as enabled.
		return !Boolean.TRUE.equals(disabled);
	}

	@Transient
	public Boolean isActive() {
		// Active needs both a publication date and no disable flag.
		return isPublished() && isEnabled();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public LocalDateTime getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(LocalDateTime publicationDate) {
		this.publicationDate = publicationDate;
	}

	/**
	 * Admin could disable a survey from being taken by anyone.
	 * If this field is set to null then the surveys can be taken.
	 */
	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	public Integer getSurveyVersion() {
		return surveyVersion;
	}

	public void setSurveyVersion(Integer value) {
		this.surveyVersion = value;
	}

	/**
	 * @return A convenience method that returns false if disabled is null.
	 */
	public Boolean getDisabledDefined() {
		// True whenever the flag is set, whether it is true or false.
		return disabled != null;
	}

	@Override
	public String toString() {
		return "Survey [name=" + name + ", publicationDate=" + publicationDate + ", disabled=" + disabled
				+ ", surveyVersion=" + surveyVersion + "]";
	}

}
