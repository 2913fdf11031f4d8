/*
 * Registers a DataSourceInitializer bean that, when the application context starts, runs one
 * classpath SQL script against the application DataSource.
 */
package org.daltenia.survey.config;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Creates the survey_question view that SurveyQuestion reads, once the survey table exists.
 */
@Configuration
public class SurveyQuestionViewConfig {

  /**
   * DependsOn makes Spring create the entityManagerFactory bean first, so the script runs after
   * any schema setup that factory performs.
   */
  @Bean
  @DependsOn("entityManagerFactory")
  public DataSourceInitializer surveyQuestionView(DataSource dataSource) {
    ResourceDatabasePopulator populator =
        new ResourceDatabasePopulator(new ClassPathResource("org/daltenia/survey/survey_question.sql"));
    // The EOF separator sends the whole file as one statement, so semicolons inside the script do
    // not split it.
    populator.setSeparator(ScriptUtils.EOF_STATEMENT_SEPARATOR);
    DataSourceInitializer initializer = new DataSourceInitializer();
    initializer.setDataSource(dataSource);
    initializer.setDatabasePopulator(populator);
    return initializer;
  }
}
