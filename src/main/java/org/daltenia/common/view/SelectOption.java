package org.daltenia.common.view;

import java.util.Collection;
import java.util.List;

import org.daltenia.common.domain.AbstractEntity;

/**
 * One option of a select: the choice, the label and value shown for it, and whether it is selected.
 */
public class SelectOption<T> {

  private final T choice;
  private String label;
  private String value;
  private final Boolean selected;

  public SelectOption(T choice, T selected) {
    // A null selected becomes an empty list, because List.of rejects null.
    this(choice, selected == null ? List.of() : List.of(selected));
  }

  public SelectOption(T choice, Collection<T> selected) {
    this.choice = choice;
    // A null choice gets the label "null".
    this.label = choice instanceof Labelled labelled ? labelled.getLabel() : String.valueOf(choice);
    this.value = valueOf(choice);
    // Entities compare by id, so another instance of the same row counts as selected. An unsaved
    // entity's value is "null", so it matches any other unsaved entity.
    this.selected = selected.stream().anyMatch(item -> valueOf(item).equals(value));
  }

  /**
   * An entity's value is its id; anything else is its text.
   */
  private static String valueOf(Object item) {
    return item instanceof AbstractEntity entity ? String.valueOf(entity.getId()) : String.valueOf(item);
  }

  public T getChoice() {
    return choice;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Boolean getSelected() {
    return selected;
  }
}
