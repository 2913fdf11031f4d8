package org.daltenia.common.view;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes tables as an Excel workbook, one sheet for each table.
 */
public class ExcelExporter {

  public String outputFileName(String name) {
    return name + ".xlsx";
  }

  public void export(OutputStream out, Table table) throws IOException {
    export(out, List.of(table));
  }

  public void export(OutputStream out, List<Table> tables) throws IOException {
    try (XSSFWorkbook workbook = new XSSFWorkbook()) {
      for (Table table : tables) {
        // Characters Excel forbids are replaced and the name is cut to 31 characters. Two tables
        // whose names match after that make createSheet throw IllegalArgumentException.
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(table.displayName()));
        writeRow(sheet.createRow(0), table.headers());
        List<List<String>> rows = table.rows();
        for (int i = 0; i < rows.size(); i++) {
          // Data rows start at 1, below the header in row 0.
          writeRow(sheet.createRow(i + 1), rows.get(i));
        }
      }
      // A workbook needs a sheet to open, so one with no tables gets an empty one.
      if (tables.isEmpty()) {
        workbook.createSheet();
      }
      workbook.write(out);
    }
  }

  private void writeRow(Row row, List<String> values) {
    for (int i = 0; i < values.size(); i++) {
      // A null value leaves a blank cell.
      row.createCell(i).setCellValue(values.get(i));
    }
  }
}
