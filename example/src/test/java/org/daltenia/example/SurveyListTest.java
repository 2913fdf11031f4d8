/*
 * Drives the survey list admin pages through the mock MVC and checks the stored result in the
 * repositories. It covers entries made from the chosen survey names, entries kept or replaced on
 * edit, single entries edited in place, the Excel download of a list's responses, and the start-up
 * validator's log of entries whose survey is missing. Edits post only some fields, so the tests
 * rely on AbstractEntityController keeping the stored values of fields a request leaves out.
 */
package org.daltenia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.daltenia.survey.config.SurveyListEntryValidator;
import org.daltenia.survey.domain.Assignment;
import org.daltenia.survey.domain.Survey;
import org.daltenia.survey.domain.SurveyList;
import org.daltenia.survey.domain.SurveyListEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Jobs 6, 7, 8 and 17: survey lists, their Excel export, their entries and the start-up check.
 */
@ExtendWith(OutputCaptureExtension.class)
class SurveyListTest extends ExampleTest {

  @Autowired
  SurveyListEntryValidator validator;

  /**
   * Renders each entry of the list as position:surveyName and sorts the strings, so comparisons
   * ignore repository order. The sort is textual, so 10:x would come before 2:x.
   */
  private List<String> entries(SurveyList list) {
    return surveyListEntryRepository.findAllBySurveyList(list).stream()
        .map(entry -> entry.getPosition() + ":" + entry.getSurveyName()).sorted().toList();
  }

  @Test
  void chosenSurveysBecomeEntriesReplacedOnlyWhenTheChoiceChanges() throws Exception {
    String a = survey(unique("a"), DEFINITION, true).getName();
    String b = survey(unique("b"), DEFINITION, true).getName();
    String name = unique("list");
    // Names are posted b then a, and the positions follow that order: 1 for b, 2 for a.
    mvc.perform(post("/admin/survey_list/new").with(csrf())
            .param("name", name).param("label", name).param("newSurveyNames", b, a))
        .andExpect(status().is3xxRedirection());
    SurveyList list = surveyListRepository.findFirstByName(name).orElseThrow();
    assertThat(entries(list)).containsExactly("1:" + b, "2:" + a);
    // The entry ids are kept to prove that an unchanged choice keeps the same rows.
    List<Long> ids = surveyListEntryRepository.findAllBySurveyList(list).stream().map(SurveyListEntry::getId).toList();

    // Posts the same names in the same order with only a new label. The entries must survive with
    // their ids, and the name, which is not posted, keeps its stored value.
    mvc.perform(post("/admin/survey_list/{id}/edit", list.getId()).with(csrf()).param("label", "Same").param("newSurveyNames", b, a))
        .andExpect(redirectedUrl("/admin/survey_list/" + list.getId()));
    assertThat(surveyListEntryRepository.findAllBySurveyList(list)).extracting(SurveyListEntry::getId).containsExactlyElementsOf(ids);
    assertThat(surveyListRepository.findById(list.getId()).orElseThrow().getName()).isEqualTo(name);

    // Reversing the order is a changed choice, so the entries are rebuilt with position 1 for a
    // and 2 for b.
    mvc.perform(post("/admin/survey_list/{id}/edit", list.getId()).with(csrf()).param("newSurveyNames", a, b));
    assertThat(entries(list)).containsExactly("1:" + a, "2:" + b);

    // Deletion is a GET that redirects to the list page.
    mvc.perform(get("/admin/survey_list/{id}/delete", list.getId())).andExpect(redirectedUrl("/admin/survey_list"));
    assertThat(surveyListRepository.findById(list.getId())).isEmpty();
  }

  @Test
  void entriesAreCreatedAndEdited() throws Exception {
    SurveyList list = assignment().getSurveyList();
    String name = survey(unique("entry"), DEFINITION, true).getName();
    mvc.perform(post("/admin/survey_list_entry/new").with(csrf())
            .param("surveyList", list.getId().toString()).param("surveyName", name).param("position", "1"))
        .andExpect(status().is3xxRedirection());
    // The entry is found by its list; the assertion below shows the list holds just this one.
    SurveyListEntry entry = surveyListEntryRepository.findAllBySurveyList(list).get(0);
    // Only the position is posted, so the entry's survey name and list come from the stored row.
    mvc.perform(post("/admin/survey_list_entry/{id}/edit", entry.getId()).with(csrf()).param("position", "4"));
    assertThat(entries(list)).containsExactly("4:" + name);
  }

  @Test
  void excelHasASheetForEachSurveyVersionAnsweredThroughTheList() throws Exception {
    Survey first = survey(unique("sheet"), DEFINITION, true);
    Survey unanswered = survey(unique("blank"), DEFINITION, true);
    // The list holds two surveys but only the first gets a response, so the workbook must have a
    // single sheet, named after that survey.
    Assignment assignment = assignment(first.getName(), unanswered.getName());
    response(first, assignment, "{\"age\":\"52\"}");

    byte[] file = mvc.perform(get("/admin/survey_list/{id}/responses/download", assignment.getSurveyList().getId()))
        .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(file))) {
      assertThat(workbook.getNumberOfSheets()).isEqualTo(1);
      assertThat(workbook.getSheetAt(0).getSheetName()).isEqualTo(first.getName());
      // Row 0 holds the headers, so row 1 is the one response; its eleventh cell is expected to
      // hold the posted age 52.
      assertThat(workbook.getSheetAt(0).getRow(1).getCell(10).getStringCellValue()).isEqualTo("52");
    }
  }

  @Test
  void startUpCheckLogsEntriesWhoseSurveyIsGone(CapturedOutput output) {
    String gone = unique("gone");
    // An assignment naming a survey that was never created leaves an entry with no survey behind
    // it.
    assignment(gone);
    // The listener is called directly with a null event, so the check must not depend on the event
    // itself. Its log lands in the output captured by OutputCaptureExtension.
    validator.onApplicationEvent(null);
    assertThat(output.getOut()).contains("orphaned survey list entries with missing surveys").contains(gone);
  }
}
