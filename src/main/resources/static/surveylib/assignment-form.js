// The assignment page (survey_response/assignment): shows the next survey not completed with the
// answers saved so far, saves its progress and, when it is completed, goes on to the next one;
// after the last it goes to the assignment's complete route.
const page = document.getElementById('assignment');
const root = page.dataset.root;
const assignment = page.dataset.assignmentId;
const query = '?participantUuid=' + encodeURIComponent(page.dataset.participantUuid);

function next() {
  Promise.all([surveylib.get(`${root}/list/${assignment}${query}`), surveylib.get(`${root}/next/${assignment}${query}`)])
    .then(([surveys, { id }]) => {
      if (id == null) return location.assign(`${root}/assignment/${assignment}/complete${query}`);
      const current = surveys.findIndex((s) => s.id === id);
      if (page.dataset.showLabels === 'true') showLabels(surveys, current);
      const url = `${root}/${id}/assignment/${assignment}`;
      return surveylib.get(`${url}/existing_response${query}`).then((answers) => {
        const definition = JSON.parse(surveys[current].definition);
        const survey = surveylib.show(document.getElementById('survey'), definition, page.dataset.locale, answers);
        // Back at a survey begun before: on at its first page with a question still unanswered.
        const unanswered = survey.visiblePages.find((p) => p.questions.some((q) => q.isEmpty()));
        if (unanswered) survey.currentPage = unanswered;
        const save = (complete) => surveylib.post(`${url}/save_response${query}&complete=${complete}`, survey.data);
        survey.onValueChanged.add(() => save(false));
        survey.onComplete.add(() => save(true).then(next, alert));
      });
    })
    .catch(alert);
}

// The labels of the surveys, those done muted and the current one bold.
function showLabels(surveys, current) {
  document.getElementById('labels').replaceChildren(...surveys.map((s, i) => {
    const item = document.createElement('li');
    item.textContent = s.label || s.name;
    item.className = i < current ? 'text-muted' : i === current ? 'fw-bold' : '';
    return item;
  }));
}

next();
