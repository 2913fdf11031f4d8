package org.daltenia.example;

import org.daltenia.survey.customizer.AssigneeFinder;
import org.springframework.stereotype.Component;

/**
 * Tells the library who the assignees are; the library's default finder steps aside for it.
 */
@Component
public class ParticipantFinder implements AssigneeFinder<Participant> {

  private final ParticipantRepository repository;

  public ParticipantFinder(ParticipantRepository repository) {
    this.repository = repository;
  }

  @Override
  public Iterable<Participant> findAll() {
    return repository.findAll();
  }

  @Override
  public Participant findByUuid(String uuid) {
    // Returns null when no participant has this uuid. The repository's single-result query answers
    // that way.
    return repository.findByUuid(uuid);
  }
}
