// The survey picker of the survey list form: the admin adds, removes and orders active surveys, and
// the chosen names are posted in order as hidden inputs named after data-input-name.
document.addEventListener('DOMContentLoaded', function () {
  var root = document.getElementById('survey-picker');
  if (!root) return;
  var options = JSON.parse(root.dataset.options);
  var chosen = options.filter(function (o) { return o.selected; })
    .sort(function (a, b) { return a.position - b.position; });

  function el(tag, className, text) {
    var node = document.createElement(tag);
    node.className = className;
    if (text) node.textContent = text;
    return node;
  }

  function button(text, action) {
    var b = el('button', 'btn btn-sm btn-outline-secondary ms-1', text);
    b.type = 'button';
    b.addEventListener('click', function () { action(); render(); });
    return b;
  }

  function move(i, to) {
    if (to >= 0 && to < chosen.length) chosen.splice(to, 0, chosen.splice(i, 1)[0]);
  }

  function render() {
    root.replaceChildren(el('label', 'form-label', 'Surveys'));
    var list = el('ol', 'list-group list-group-numbered mb-2');
    chosen.forEach(function (o, i) {
      var item = el('li', 'list-group-item', ' ' + o.label + ' (' + o.name + ')');
      var input = el('input', '');
      input.type = 'hidden';
      input.name = root.dataset.inputName;
      input.value = o.name;
      var buttons = el('span', 'float-end');
      buttons.append(button('Up', function () { move(i, i - 1); }),
        button('Down', function () { move(i, i + 1); }),
        button('Remove', function () { chosen.splice(i, 1); }));
      item.append(input, buttons);
      list.append(item);
    });
    var rest = options.filter(function (o) { return chosen.indexOf(o) < 0; });
    var select = el('select', 'form-select');
    rest.forEach(function (o) { select.append(new Option(o.label + ' (' + o.name + ')', o.name)); });
    var add = el('div', 'input-group');
    var addButton = button('Add', function () { chosen.push(rest[select.selectedIndex]); });
    addButton.className = 'btn btn-outline-primary';
    add.append(select, addButton);
    root.append(list);
    if (rest.length) root.append(add);
  }

  render();
});
