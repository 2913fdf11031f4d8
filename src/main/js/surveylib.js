// Helpers of the library's page scripts, added to surveylib-vendor.js by build-surveylib.js.
window.surveylib = {
  sending: Promise.resolve(),

  // The JSON that a GET of the url returns, {} for an empty body.
  get(url) {
    return fetch(url).then(surveylib.check).then((r) => r.text()).then((t) => (t ? JSON.parse(t) : {}));
  },

  // POSTs the value as JSON, one POST after the other, with the CSRF token of the layout's meta tags.
  post(url, value) {
    const headers = { 'Content-Type': 'application/json' };
    const token = document.querySelector('meta[name=_csrf]');
    const header = document.querySelector('meta[name=_csrf_header]');
    if (token && header) headers[header.content] = token.content;
    const send = () => fetch(url, { method: 'POST', headers, body: JSON.stringify(value) }).then(surveylib.check);
    return (surveylib.sending = surveylib.sending.then(send, send));
  },

  check(response) {
    if (!response.ok) throw new Error(response.status + ' ' + response.url);
    return response;
  },

  // A survey model of the definition, locale and answers, shown in a new element of the container.
  show(container, definition, locale, answers) {
    const survey = new Survey.Model(definition);
    survey.locale = locale || '';
    survey.data = answers;
    const element = document.createElement('div');
    container.replaceChildren(element);
    SurveyUI.renderSurvey(survey, element);
    return survey;
  },
};
