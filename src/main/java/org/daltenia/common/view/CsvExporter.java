/*
 * Writes a table's header and rows as CSV in the default Commons CSV format, encoded as UTF-8, to
 * a stream the caller supplies.
 */
package org.daltenia.common.view;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Writes a table as CSV: a header line, then a line for each row.
 */
public class CsvExporter {

  public String outputFileName(String name) {
    return name + ".csv";
  }

  public void export(OutputStream out, Table table) throws IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT);
    printer.printRecord(table.headers());
    for (List<String> row : table.rows()) {
      printer.printRecord(row);
    }
    // Flushing, not closing, pushes the buffered text out while leaving the caller's stream open.
    printer.flush();
  }
}
