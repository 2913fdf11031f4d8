-- One row for each question of each survey version, read from the survey's JSON definition.
CREATE OR REPLACE VIEW survey_question AS
SELECT s.id AS survey_id,
       s.name AS survey_name,
       s.survey_version,
       q.question_name,
       q.question_type,
       q.question_input_type,
       JSON_UNQUOTE(JSON_EXTRACT(q.question_definition, '$.title')) AS question_text,
       JSON_UNQUOTE(JSON_EXTRACT(q.question_definition, '$.description')) AS question_description,
       q.question_required,
       q.question_choices,
       q.question_none_text,
       q.question_refuse_text,
       q.question_show_other_item,
       q.question_other_text,
       q.question_visibility,
       q.question_definition
FROM survey s,
     JSON_TABLE(s.definition, '$**.elements[*]' COLUMNS (
       question_name VARCHAR(255) PATH '$.name',
       question_type VARCHAR(255) PATH '$.type',
       question_input_type VARCHAR(255) PATH '$.inputType',
       question_required VARCHAR(255) PATH '$.isRequired',
       question_choices JSON PATH '$.choices',
       question_none_text VARCHAR(1000) PATH '$.noneText',
       question_refuse_text VARCHAR(1000) PATH '$.refuseText',
       question_show_other_item BOOLEAN PATH '$.showOtherItem',
       question_other_text VARCHAR(1000) PATH '$.otherText',
       question_visibility VARCHAR(1000) PATH '$.visibleIf',
       question_definition JSON PATH '$'
     )) q
WHERE q.question_type NOT IN ('html', 'panel')
