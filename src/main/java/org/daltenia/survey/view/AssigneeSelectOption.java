package org.daltenia.survey.view;

import java.util.Collection;

import org.daltenia.common.view.SelectOption;
import org.daltenia.survey.domain.Assignee;

/**
 * Extends SelectOption to allow accessing fields specific to Assignees.
 *
 * @param <T> the assignee type
 */
public class AssigneeSelectOption<T extends Assignee> extends SelectOption<T> {

  /* constructors */
  public AssigneeSelectOption(T choice, T selected) {
    // The label and value are then overridden with the assignee's label and UUID, so options are
    // keyed by UUID.
    super(choice, selected);
    setLabel(choice.getLabel());
    setValue(choice.getUuid());
  }

  public AssigneeSelectOption(T choice, Collection<T> selected) {
    super(choice, selected);
    setLabel(choice.getLabel());
    setValue(choice.getUuid());
  }

  /**
   * Delegates to the wrapped choice, so a null choice throws here.
   */
  public String getUuid() {
    return getChoice().getUuid();
  }

}
