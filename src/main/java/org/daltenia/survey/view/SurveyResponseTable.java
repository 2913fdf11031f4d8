/*
 * Builds a tabular export of a survey's responses: a header list and one list of string cells per
 * response. The constructor parses the survey definition into questions once, then uses them to
 * parse each response's answer JSON into a row. Responses whose answers fail to parse are logged
 * and left out. Headers and cells come from the same metadata column map and the same question
 * list, so column i of every row lines up with header i.
 */
package org.daltenia.survey.view;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.daltenia.common.view.Table;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyQuestion;
import org.daltenia.survey.domain.SurveyResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurveyResponseTable implements Table {

  /* private variables */
  private final Logger logger = LoggerFactory.getLogger(getClass());

  private Survey survey;
  private List<SurveyResponseRow> rows;
  /**
   * Both flags default to true. When the first is off, the metadata columns shrink to id and the
   * two timestamps. When the second is off, question headers drop the survey-name prefix.
   */
  private Boolean includeMetadataColumns = true;
  private Boolean prefixQuestionColumns = true;
  private List<SurveyQuestion> surveyQuestions;
  private SurveyAnswerParser answerParser;

  /* constructors */
  public SurveyResponseTable(Survey survey, List<SurveyResponse> responses) {
    this.survey = survey;

    // initialize the answer parser
    SurveyDefinitionParser definitionParser = new SurveyDefinitionParser();
    // The questions must be parsed before setResponses runs, because makeRow relies on the answer
    // parser built from them.
    this.surveyQuestions = definitionParser.parse(survey.getDefinition());
    this.answerParser = new SurveyAnswerParser(this.surveyQuestions);

    setResponses(responses);
  }

  /**
   * Replaces every row at once; the resulting list is unmodifiable and excludes the rows that
   * makeRow rejected.
   */
  public void setResponses(List<SurveyResponse> responses) {
    this.rows = responses.stream()
      .map(resp -> makeRow(resp))
      .filter(Objects::nonNull)
      .toList();
  }

  protected List<String> metadataHeaders() {
    return new ArrayList<>(metadataColumns().keySet());
  }

  public List<String> questionHeaders() {
    return this.surveyQuestions.stream()
      .map(question -> questionHeader(question))
      .toList();
  }

  /**
   * Returns null on malformed answer JSON, so setResponses can drop that one response instead of
   * failing the whole table.
   */
  protected SurveyResponseRow makeRow(SurveyResponse resp) {
    try {
      return new SurveyResponseRow(resp, answerParser.getAnswers(resp.getAnswers()));
    } catch (JsonProcessingException e) {
      logger.warn("Unable to parse answers for survey_response with id " + resp.getId());
      return null;
    }
  }

  /**
   * Insertion order fixes the column order for both headers and values. The map is rebuilt on each
   * call, so the current flag value always applies.
   */
  protected LinkedHashMap<String, Function<SurveyResponseRow, Object>> metadataColumns() {
    LinkedHashMap<String, Function<SurveyResponseRow, Object>> columns = new LinkedHashMap<>();

    columns.put("id", SurveyResponseRow::getId);
    columns.put("created_at", SurveyResponseRow::getCreatedAt);
    columns.put("updated_at", SurveyResponseRow::getUpdatedAt);

    if (includeMetadataColumns) {
      columns.put("assignment", SurveyResponseRow::getAssignmentId);
      columns.put("survey_id", SurveyResponseRow::getSurveyId);
      columns.put("identifier", SurveyResponseRow::getRelatedUuid);
      columns.put("start_date", SurveyResponseRow::getAssignmentStartDate);
      columns.put("end_date", SurveyResponseRow::getAssignmentEndDate);
      columns.put("survey_list", SurveyResponseRow::getSurveyListId);
      columns.put("survey_list_name", SurveyResponseRow::getSurveyListName);
    }

    return columns;
  }

  protected List<String> values(SurveyResponseRow row) {
    return Stream.of(
      metadataValues(row),
      answerValues(row))
      .flatMap(Collection::stream)
      .toList();
  }

  /**
   * A null metadata value stays null instead of becoming the text "null".
   */
  protected List<String> metadataValues(SurveyResponseRow row) {
    return metadataColumns().values().stream()
      .map(fn -> fn.apply(row))
      .map(obj -> Objects.toString(obj, null))
      .toList();
  }

  protected List<String> answerValues(SurveyResponseRow row) {
    return this.surveyQuestions.stream()
      .map(question -> row.getAnswer(question.getQuestionName()))
      .toList();
  }

  protected String questionHeader(SurveyQuestion question) {
    if (this.prefixQuestionColumns) {
      // Example: a survey named intake and a question named age give the header intake__age.
      return String.join("__", survey.getName(), question.getQuestionName());
    } else {
      return question.getQuestionName();
    }
  }

  /* public methods */
  public List<String> headers() {
    return Stream.of(
      metadataHeaders(),
      questionHeaders())
      .flatMap(Collection::stream)
      .toList();
  }

  /**
   * Each call recomputes the cells from the stored rows, using the current column setup.
   */
  public List<List<String>> rows() {
    return this.rows.stream()
      .map(row -> values(row))
      .toList();
  }

  @Override
  public String displayName() {
    return this.survey.displayName();
  }

}
