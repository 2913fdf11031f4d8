package org.daltenia.common.view;

/**
 * Something that has a name to show to a user.
 */
public interface Labelled {

  /**
   * SelectOption shows this as the option's label instead of the item's text.
   */
  String getLabel();
}
