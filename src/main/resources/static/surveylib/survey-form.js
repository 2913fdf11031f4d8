// The anonymous survey page (survey_response/form): resumes the answers that the workflow finds,
// saves the progress when the page allows it, and on completion saves the answers and goes to
// complete_response.
const page = document.getElementById('survey');
const url = page.dataset.url;
Promise.all([surveylib.get(url + '/definition'), surveylib.get(url + '/existing_response')])
  .then(([definition, answers]) => {
    const survey = surveylib.show(page, definition, page.dataset.locale, answers);
    const save = (complete) => surveylib.post(url + '/save_response?complete=' + complete, survey.data);
    if (page.dataset.saveProgress === 'true') survey.onValueChanged.add(() => save(false));
    survey.onComplete.add(() => save(true).then(() => location.assign(url + '/complete_response'), alert));
  })
  .catch(alert);
