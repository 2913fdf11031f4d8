package org.daltenia.survey.domain;

import org.daltenia.common.domain.UniquelyIdentified;
import org.daltenia.common.view.Labelled;

/**
 * 可以被分配问卷的实体，通过uuid识别，并带有显示名称。
 * 
 */
public interface Assignee extends UniquelyIdentified, Labelled {
}
