// The "Copy JSON" button of the survey page copies the survey's definition to the clipboard.
document.addEventListener('DOMContentLoaded', function () {
  var button = document.getElementById('copy-survey-json');
  if (!button) return;
  button.addEventListener('click', function () {
    navigator.clipboard.writeText(button.dataset.json).then(
      function () { button.textContent = 'Copied'; },
      function () { button.textContent = 'Copy failed'; });
  });
});
