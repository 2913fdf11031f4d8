/*
 * Supplies fallback beans for the two survey customization points: a SurveyWorkflow built from the
 * survey settings and the assignment repository, and an AssigneeFinder with no dependencies. Each
 * bean method is skipped when the application context already defines a bean of that type, so an
 * application replaces either default by declaring its own.
 */
package org.daltenia.survey.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.daltenia.survey.customizer.AssigneeFinder;
import org.daltenia.survey.customizer.DefaultAssigneeFinder;
import org.daltenia.survey.customizer.DefaultSurveyWorkflow;
import org.daltenia.survey.customizer.SurveyWorkflow;
import org.daltenia.survey.repository.AssignmentRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SurveyLibCustomizerConfig {
  
  private static final Log log = LogFactory.getLog(SurveyLibCustomizerConfig.class);
  
  @Autowired
  private SurveyConfig surveyConfig;
  
  @Autowired
  private AssignmentRepository assignmentRepository;
  
  @Bean("surveyWorkflow")
  @ConditionalOnMissingBean(SurveyWorkflow.class)
  public SurveyWorkflow defaultSurveyWorkflow() {
    // The workflow receives the same SurveyConfig and AssignmentRepository instances that are
    // injected into this class.
    return new DefaultSurveyWorkflow(surveyConfig, assignmentRepository);
  }
  
  @Bean
  @ConditionalOnMissingBean(AssigneeFinder.class)
  public AssigneeFinder defaultAssigneeFinder() {
    log.debug("The application should designate a repository for finding entities for survey assignments.");
    return new DefaultAssigneeFinder();
  }
}
