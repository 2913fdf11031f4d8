/*
 * A JPA entity for the host's people, exposed to the survey library through Assignee, with its
 * uuid as the assignee key and its name as the label.
 */
package org.daltenia.example;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import org.daltenia.common.domain.AbstractEntity;
import org.daltenia.survey.domain.Assignee;

/**
 * The host's own people, to whom survey lists are assigned.
 */
@Entity
public class Participant extends AbstractEntity implements Assignee {

  private String name;

  /**
   * Kept unique because findByUuid returns a single Participant.
   */
  @Column(unique = true)
  private String uuid;

  protected Participant() {
  }

  public Participant(String name, String uuid) {
    this.name = name;
    this.uuid = uuid;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public String getLabel() {
    return name;
  }
}
