// The response view (survey_response/show): the response's answers in its survey, read-only.
const page = document.getElementById('response');
Promise.all([surveylib.get(page.dataset.definitionUrl), surveylib.get(page.dataset.answersUrl)])
  .then(([definition, answers]) => { surveylib.show(page, definition, '', answers).readOnly = true; })
  .catch(alert);
