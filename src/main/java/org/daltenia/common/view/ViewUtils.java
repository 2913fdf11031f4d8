package org.daltenia.common.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects in the model the scripts that a page loads beside those of the layout.
 */
public class ViewUtils {

  /**
   * A script of the static resources, such as "survey-form.js", under pageScripts.
   */
  public static void addPageScript(Map<String, Object> model, String script) {
    add(model, "pageScripts", script);
  }

  /**
   * A script of a webjar, such as "datatables/js/dataTables.min.js", under pageWebjars.
   */
  public static void addPageWebjar(Map<String, Object> model, String path) {
    add(model, "pageWebjars", path);
  }

  /**
   * The list is made on first use and keeps the order and any repeats of the added values. A value
   * under the key that is not a list makes the cast fail.
   */
  @SuppressWarnings("unchecked")
  private static void add(Map<String, Object> model, String key, String value) {
    ((List<String>) model.computeIfAbsent(key, k -> new ArrayList<String>())).add(value);
  }
}
