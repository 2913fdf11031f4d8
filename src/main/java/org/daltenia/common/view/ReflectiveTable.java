/*
 * Builds a table from the non-static fields a class declares itself. Each item's field values are
 * read by direct field access each time rows are asked for.
 */
package org.daltenia.common.view;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.DirectFieldAccessor;

/**
 * A table with one column for each field of a class and one row for each item.
 */
public class ReflectiveTable<T> implements Table {

  private final String name;
  private final List<String> fields;
  private final List<T> items;

  public ReflectiveTable(String name, Class<T> type, List<T> items) {
    this.name = name;
    // getDeclaredFields skips inherited fields, so a subclass of AbstractEntity gets no id or time
    // columns.
    this.fields = Arrays.stream(type.getDeclaredFields())
        .filter(field -> !Modifier.isStatic(field.getModifiers()))
        .map(Field::getName)
        .toList();
    this.items = items;
  }

  @Override
  public List<String> headers() {
    // For example surveyVersion gives the header survey_version.
    return fields.stream()
        .map(field -> field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase())
        .toList();
  }

  @Override
  public List<List<String>> rows() {
    return items.stream()
        .map(item -> {
          DirectFieldAccessor accessor = new DirectFieldAccessor(item);
          // Objects.toString with a null default keeps a null field as null instead of the text
          // null.
          return fields.stream()
              .map(field -> Objects.toString(accessor.getPropertyValue(field), null))
              .toList();
        })
        .toList();
  }

  @Override
  public String displayName() {
    return name;
  }
}
