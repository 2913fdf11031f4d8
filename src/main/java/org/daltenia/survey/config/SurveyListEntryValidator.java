/*
 * Checks survey list entries against their surveys once the Spring context refreshes. It asks the
 * repository for orphaned entries and logs one error line that counts them and joins their survey
 * names with commas. It only reports: startup continues and no entry is removed.
 */
package org.daltenia.survey.config;

import java.util.List;
import java.util.stream.Collectors;

import org.daltenia.survey.domain.SurveyListEntry;
import org.daltenia.survey.repository.SurveyListEntryRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class SurveyListEntryValidator implements ApplicationListener<ContextRefreshedEvent> {

  private final SurveyListEntryRepository surveyListEntryRepository;
  private final Logger logger = LoggerFactory.getLogger(SurveyListEntryValidator.class);

  public SurveyListEntryValidator(SurveyListEntryRepository surveyListEntryRepository) {
    this.surveyListEntryRepository = surveyListEntryRepository;
  }

  /**
   * Spring publishes ContextRefreshedEvent on each refresh of a context this listener hears, so
   * the check may run more than once.
   */
  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    validateSurveyListEntries();
  }

  private void validateSurveyListEntries() {
    List<SurveyListEntry> orphanedEntries = surveyListEntryRepository.findOrphanedEntries();
    
    // An empty result produces no log output at all.
    if (!orphanedEntries.isEmpty()) {
      logger.error("Found {} orphaned survey list entries with missing surveys: {}", 
          orphanedEntries.size(),
          orphanedEntries.stream()
              .map(SurveyListEntry::getSurveyName)
              .collect(Collectors.joining(", ")));
    }
  }
}
