/*
 * Spring Data repository of participants, with findByUuid derived from its name.
 */
package org.daltenia.example;

import org.springframework.data.repository.CrudRepository;

public interface ParticipantRepository extends CrudRepository<Participant, Long> {

  Participant findByUuid(String uuid);
}
