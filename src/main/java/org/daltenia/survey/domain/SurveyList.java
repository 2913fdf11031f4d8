package org.daltenia.survey.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Comparator;
import java.util.List;

import org.daltenia.common.domain.AbstractEntity;
import org.daltenia.common.view.Labelled;

/**
 * 问卷列表，包含按位置排序的多个问卷，可以分配给一个或多个用户。
 */
@Entity
public class SurveyList extends AbstractEntity implements Labelled {

	@NotNull
	@Column(unique = true)
	private String name;

	@NotNull
	@Column(unique = true)
	private String label;

	@OneToMany(mappedBy = "surveyList", cascade = CascadeType.REMOVE)
	private List<SurveyListEntry> surveyListEntries;

	/*
	 * When working with surveys earlier in the workflow (without being able to use the
	 * native SurveyListEntry entities) it is convenient to be able to pass around just
	 * the names of the surveys that will be added to that SurveyList.
	 * 
	 * Hence, this field which is transient.
	 */
	@Transient
	private List<String> newSurveyNames;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonIgnore
	public List<SurveyListEntry> getSurveyListEntries() {

		if (surveyListEntries == null) {
			return List.of();
		}

		// Id breaks ties between equal positions so the order is stable; a null position or id
		// throws NullPointerException.
		Comparator<SurveyListEntry> comparator =
				Comparator.comparing(SurveyListEntry::getPosition)
				.thenComparing(Comparator.comparing(SurveyListEntry::getId));

		// Returns a new sorted unmodifiable list; the stored list is not reordered.
		return surveyListEntries.stream()
				.sorted(comparator)
				.toList();
	}

	/**
	 * Return the names of Surveys included in this list.
	 */
	public List<String> getSurveyNames() {
		// Resorting by position keeps the id tie-break order, since Stream.sorted is stable for
		// ordered streams.
		return getSurveyListEntries().stream()
				.sorted(Comparator.comparing(SurveyListEntry::getPosition))
				.map(SurveyListEntry::getSurveyName)
				.toList();
	}

	public void setSurveyListEntries(List<SurveyListEntry> surveyListEntries) {
		this.surveyListEntries = surveyListEntries;
	}

	public List<String> getNewSurveyNames() {
		return newSurveyNames;
	}

	public void setNewSurveyNames(List<String> newSurveyNames) {
		this.newSurveyNames = newSurveyNames;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
