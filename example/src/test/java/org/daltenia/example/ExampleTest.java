/*
 * Base class for the example's integration tests: a full Spring Boot context on a MariaDB
 * database, given by TEST_DB_URL or a local default, whose schema Hibernate recreates when the
 * context starts. MockMvc requests run as a mock ADMIN user unless a request says otherwise. The
 * helpers save surveys, survey lists with their entries, assignments and responses straight
 * through the library's repositories. An after-each hook resets the shared SurveyConfig switches.
 */
package org.daltenia.example;

import java.util.UUID;

import org.daltenia.survey.config.SurveyConfig;
import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyList;
import org.daltenia.survey.domain.SurveyListEntry;
import org.daltenia.survey.domain.SurveyResponse;
import org.daltenia.survey.repository.AssignmentRepository;
import org.daltenia.survey.repository.SurveyListEntryRepository;
import org.daltenia.survey.repository.SurveyListRepository;
import org.daltenia.survey.repository.SurveyRepository;
import org.daltenia.survey.repository.SurveyResponseRepository;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The example host on a fresh test database, driven through MockMvc as the admin.
 */
@SpringBootTest(properties = {
    "spring.datasource.url=${TEST_DB_URL:jdbc:mariadb://localhost:3306/survey_test?createDatabaseIfNotExist=true}",
    "spring.jpa.hibernate.ddl-auto=create"})
@AutoConfigureMockMvc
@WithMockUser(roles = "ADMIN")
public abstract class ExampleTest {

  // Equals the uuid of the first participant seeded by ExampleApplication, so assignments made
  // here belong to a real participant.
  protected static final String ADA = "6f1c2a4e-0d57-4b3a-9a1e-000000000001";

  // One page with a text question age and a radiogroup color with its other choice on, so answers
  // can carry color-Comment.
  protected static final String DEFINITION = """
      {"pages":[{"name":"p1","elements":[
        {"type":"text","name":"age","title":"Age"},
        {"type":"radiogroup","name":"color","title":"Color","choices":["red","blue"],"showOtherItem":true}]}]}""";

  @Autowired
  protected MockMvc mvc;

  @Autowired
  protected SurveyConfig surveyConfig;

  @Autowired
  protected SurveyRepository surveyRepository;

  @Autowired
  protected SurveyListRepository surveyListRepository;

  @Autowired
  protected SurveyListEntryRepository surveyListEntryRepository;

  @Autowired
  protected AssignmentRepository assignmentRepository;

  @Autowired
  protected SurveyResponseRepository responseRepository;

  /**
   * Puts back the example's settings that a test changed.
   */
  @AfterEach
  void restoreSettings() {
    // SurveyConfig is one bean shared by every test in the context, so a switch left changed would
    // alter the next test.
    surveyConfig.setEditingEnabled(true);
    surveyConfig.setVersioningEnabled(true);
    surveyConfig.setAssignmentEditingEnabled(true);
    surveyConfig.setSaveAnonymousProgress(false);
  }

  /**
   * A name no other test uses, since the tests share one database.
   */
  protected static String unique(String name) {
    // Appends the first eight characters of a random UUID, so "draft" becomes "draft_" followed by
    // eight hex digits.
    return name + "_" + UUID.randomUUID().toString().substring(0, 8);
  }

  /**
   * A saved survey of the given definition, published and enabled when asked.
   */
  protected Survey survey(String name, String definition, boolean published) {
    Survey survey = new Survey();
    survey.setName(name);
    survey.setDefinition(definition);
    // Every survey made here is version 1; without the published flag its publication date stays
    // unset, leaving a draft.
    survey.setSurveyVersion(1);
    if (published) {
      survey.setPublicationDate(java.time.LocalDateTime.now());
      survey.setDisabled(false);
    }
    return surveyRepository.save(survey);
  }

  /**
   * A saved survey list of the named surveys, in that order, assigned to the participant Ada.
   */
  protected Assignment assignment(String... surveyNames) {
    SurveyList list = new SurveyList();
    list.setName(unique("list"));
    list.setLabel(list.getName());
    surveyListRepository.save(list);
    // Positions start at 1 and follow the argument order, so the first name comes first in the
    // list.
    for (int i = 0; i < surveyNames.length; i++) {
      SurveyListEntry entry = new SurveyListEntry();
      entry.setSurveyList(list);
      entry.setSurveyName(surveyNames[i]);
      entry.setPosition(i + 1);
      surveyListEntryRepository.save(entry);
    }
    Assignment assignment = new Assignment();
    // Reloads the saved list by its id before attaching it to the assignment.
    assignment.setSurveyList(surveyListRepository.findById(list.getId()).orElseThrow());
    assignment.setAssigneeUuid(ADA);
    return assignmentRepository.save(assignment);
  }

  /**
   * A saved complete response to the survey, through the assignment when one is given.
   */
  protected SurveyResponse response(Survey survey, Assignment assignment, String answers) {
    // The assignment may be null for a response outside any assignment, and the answers may be
    // null.
    SurveyResponse response = new SurveyResponse();
    response.setSurvey(survey);
    response.setAssignment(assignment);
    response.setAnswers(answers);
    return responseRepository.save(response);
  }
}
