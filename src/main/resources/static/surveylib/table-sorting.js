// Makes every table of class "sortable" sortable with DataTables, keeping the server's order at first.
$(function () {
  $('table.sortable').DataTable({ order: [] });
});
