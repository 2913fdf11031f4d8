package org.daltenia.common.view;

import java.util.ArrayList;

/**
 * The options of a select, in the order of the items they were made from.
 */
public class OptionList<T> extends ArrayList<SelectOption<T>> {

  /**
   * Options are selected where their value matches that of selected; a null selected leaves every
   * option unselected.
   */
  public static <T> OptionList<T> fromSearch(Iterable<T> items, T selected) {
    OptionList<T> options = new OptionList<>();
    items.forEach(item -> options.add(new SelectOption<>(item, selected)));
    return options;
  }
}
