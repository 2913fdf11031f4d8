package org.daltenia.survey.customizer;

import org.daltenia.common.domain.AbstractEntity;
import org.daltenia.survey.domain.Assignee;

/**
 * 查找Assignee的接口，由应用程序实现，通过UUID提供可以识别的Assignee。
 */
public interface AssigneeFinder<T extends AbstractEntity & Assignee> {

  /**
   * 返回所有Assignee条目。
   * 
   * @return 所有Assignee
   */
  Iterable<T> findAll();

  /**
   * 发现对应UUID的Assignee条目
   * 
   * @param uuid Assignee的UUID
   * @return 对应的Assignee
   */
  T findByUuid(String uuid);

}
