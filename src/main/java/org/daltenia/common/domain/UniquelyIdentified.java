package org.daltenia.common.domain;

/**
 * Something that is known by a uuid.
 */
public interface UniquelyIdentified {

  String getUuid();
}
