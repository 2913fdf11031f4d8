package org.daltenia.survey.service;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.daltenia.common.view.CsvExporter;
import org.daltenia.common.view.ExcelExporter;
import org.daltenia.common.view.Table;
import org.daltenia.survey.domain.Survey;
import org.springframework.util.Assert;

/**
 * Provides {@link Table} summaries of {@link org.daltenia.survey.domain.SurveyResponse}s.
 */
public interface ResponseSummarizer {

    /**
     * Provides a summary of all responses to the given {@link org.daltenia.survey.domain.Survey}.
     * @return The {@code Table} summarizing the responses
     */
    Table summarizeResponses(Survey survey);

    /**
     * Writes the given {@code Survey} responses to an {@code HttpServletResponse} as CSV.
     * @param response The {@code HttpServletResponse} to write to
     * @param survey Data will be included for this {@code Survey}
     */
    default void writeCsv(HttpServletResponse response, Survey survey) throws IOException {
        // Fails fast on a null Survey, before any header is written to the response.
        Assert.notNull(survey, "Survey is required");
        CsvExporter exporter = new CsvExporter();
        // The file name includes the version, for example "intake_v2", so exports of different
        // versions stay apart.
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + exporter.outputFileName(survey.getName() + "_v" + survey.getSurveyVersion()) + "\"");
        // The header has to be set before the body is written, because headers cannot change once
        // output is committed.
        exporter.export(response.getOutputStream(), summarizeResponses(survey));
    }

    /**
     * Writes the given {@code Survey} responses to an {@code HttpServletResponse} as Excel.
     * @param response The {@code HttpServletResponse} to write to
     */
    default void writeExcel(HttpServletResponse response, Survey survey) throws IOException {
        // Unlike writeCsv, this does not check the Survey for null and leaves the version out of
        // the file name.
        ExcelExporter exporter = new ExcelExporter();
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + exporter.outputFileName(survey.getName()) + "\"");
        exporter.export(response.getOutputStream(), summarizeResponses(survey));
    }
}
