package org.daltenia.common.view;

import java.util.List;

/**
 * Rows of text under a header line, as shown on a page or written to a file.
 */
public interface Table {

  List<String> headers();

  List<List<String>> rows();

  /**
   * ExcelExporter uses this as the sheet name.
   */
  String displayName();
}
