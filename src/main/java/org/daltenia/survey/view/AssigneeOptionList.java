package org.daltenia.survey.view;

import java.util.List;
import java.util.stream.StreamSupport;

import org.daltenia.survey.customizer.AssigneeFinder;
import org.daltenia.survey.domain.Assignee;

/**
 * The options of an assignee select, keyed by uuid.
 */
public class AssigneeOptionList {

  /**
   * Every assignee that the finder knows, the one with the given uuid selected.
   */
  public static List<AssigneeSelectOption<Assignee>> fromAll(AssigneeFinder<?> finder, String selectedUuid) {
    // Every found object is cast to Assignee, so a finder returning anything else fails here.
    List<Assignee> assignees = StreamSupport.stream(finder.findAll().spliterator(), false)
        .map(obj -> (Assignee) obj)
        .toList();
    // With no matching uuid, selected stays null and no option is selected. With duplicate uuids,
    // the first one wins.
    Assignee selected = assignees.stream()
        .filter(assignee -> assignee.getUuid().equals(selectedUuid))
        .findFirst()
        .orElse(null);
    return assignees.stream()
        .map(assignee -> new AssigneeSelectOption<>(assignee, selected))
        .toList();
  }
}
