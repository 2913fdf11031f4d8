package org.daltenia.survey.registry;

import java.util.HashMap;
import java.util.Map;

import org.daltenia.survey.service.ResponseSummarizer;
import org.daltenia.survey.service.SurveyService;
import org.springframework.stereotype.Component;

/**
 * A registry for storing {@link ResponseSummarizer} instances.  This can be
 * used to override default summarizing behavior for
 * {@link org.daltenia.survey.domain.Survey}s that have non-standard data.
 */
@Component
public class ResponseSummarizerRegistry {

    /**
     * The base map containing the registered {@link ResponseSummarizer}s.
     */
    private final Map<String, ResponseSummarizer> summarizers;

    /**
     * The default {@code ResponseSummarizer}, used when no custom summarizer
     * has been registered.
     */
    ResponseSummarizer defaultSummarizer;

    /**
     * Initializes the Registry.
     * @param surveyService The default summarizer
     */
    public ResponseSummarizerRegistry(SurveyService surveyService) {
        // Plain HashMap with no synchronization, so registration is meant to finish before
        // concurrent lookups begin.
        summarizers = new HashMap<>();
        // The SurveyService bean implements ResponseSummarizer and is the fallback for any name
        // without a custom entry.
        defaultSummarizer = surveyService;
    }

    /**
     * Records a custom summarizer for the given {@link org.daltenia.survey.domain.Survey}.
     * @param surveyName The {@code Survey} name
     * @param summarizer  The {@code ResponseSummarizer}
     */
    public void register(String surveyName, ResponseSummarizer summarizer) {
        // Registering a name again replaces the earlier summarizer; a null name is accepted as a
        // key.
        summarizers.put(surveyName, summarizer);
    }

    /**
     * Retrieves a custom summarizer for the given {@link org.daltenia.survey.domain.Survey},
     * or the default summarizer if no custom summarizer has been registered.
     * @param surveyName The {@code Survey} name
     * @return The {@code ResponseSummarizer}
     */
    public ResponseSummarizer getSummarizer(String surveyName) {
        // Lookup is by exact name, so every version of a Survey shares one summarizer.
        return summarizers.getOrDefault(surveyName, defaultSummarizer);
    }

}
