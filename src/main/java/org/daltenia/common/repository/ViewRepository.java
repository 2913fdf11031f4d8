package org.daltenia.common.repository;

import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

/**
 * A repository that only reads, for entities backed by a database view.
 */
@NoRepositoryBean
public interface ViewRepository<T, ID> extends Repository<T, ID> {

  Iterable<T> findAll();
}
