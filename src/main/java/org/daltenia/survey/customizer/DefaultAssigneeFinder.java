/*
 * Fallback finder whose two lookups both throw UnsupportedOperationException, so any caller fails
 * until the application provides its own AssigneeFinder.
 */
package org.daltenia.survey.customizer;

import org.daltenia.common.domain.AbstractEntity;

/**
 * 默认实现，所有查询方法都未实现，调用时抛出异常。
 */
public class DefaultAssigneeFinder implements AssigneeFinder {

  @Override
  public Iterable findAll() {
    throw new UnsupportedOperationException("Unimplemented method 'findAll'");
  }

  @Override
  public AbstractEntity findByUuid(String uuid) {
    throw new UnsupportedOperationException("Unimplemented method 'findByUuid'");
  }

}
