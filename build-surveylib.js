// Writes surveylib-vendor.js and surveylib.css into the folder given as the argument (Maven passes
// target/classes/static/surveylib): the SurveyJS browser bundles and styles from node_modules,
// then the page scripts' shared helpers (src/main/js/surveylib.js).
const fs = require('fs');
const path = require('path');

const out = process.argv[2];
const write = (name, separator, files) => fs.writeFileSync(path.join(out, name),
  files.map((f) => fs.readFileSync(f, 'utf8')).join(separator));

fs.mkdirSync(out, { recursive: true });
write('surveylib-vendor.js', '\n;\n', [
  'node_modules/survey-core/survey.core.min.js',
  'node_modules/survey-core/survey.i18n.min.js',
  'node_modules/survey-js-ui/survey-js-ui.min.js',
  'node_modules/survey-creator-core/survey-creator-core.min.js',
  'node_modules/survey-creator-js/survey-creator-js.min.js',
  'src/main/js/surveylib.js',
]);
// The fontless styles, so that the pages fetch no fonts from other sites.
write('surveylib.css', '\n', [
  'node_modules/survey-core/survey-core.fontless.min.css',
  'node_modules/survey-creator-core/survey-creator-core.fontless.min.css',
]);
