// The design page (survey/design): the SurveyJS Creator on the survey's definition, with the
// configured licence key as it is; its Save button POSTs the definition to save_definition.
const page = document.getElementById('creator');
Survey.setLicenseKey(page.dataset.licenseKey);
const creator = new SurveyCreator.SurveyCreator({ showSaveButton: true });
creator.text = page.dataset.definition;
creator.saveSurveyFunc = (number, done) => surveylib.post(page.dataset.saveUrl, creator.JSON)
  .then(() => done(number, true), (e) => { done(number, false); alert(e); });
creator.render(page);
