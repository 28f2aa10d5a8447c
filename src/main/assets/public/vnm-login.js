// Login helper: MainActivity runs it on the site's pages after `var VNM_CRED='...';`, the stored
// login as URL-encoded JSON {"u","p"} (empty when none is stored). It fills the login form where
// its fields are empty, and hands the login to VnmCredentials.save when that form is sent.
(function () {
  var pass = document.querySelector('form input[type=password]');
  if (!pass) return;
  var form = pass.form;
  var user = null;
  var fields = form.querySelectorAll('input[type=text], input[type=email], input:not([type])');
  for (var i = 0; i < fields.length; i++) {
    if (fields[i].compareDocumentPosition(pass) & Node.DOCUMENT_POSITION_FOLLOWING) user = fields[i];
  }
  if (!user) return;

  // Through the input's own setter, so that pages that track their fields see the change.
  var setValue = Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set;
  function fill(input, value) {
    if (input.value || !value) return;
    setValue.call(input, value);
    input.dispatchEvent(new Event('input', { bubbles: true }));
    input.dispatchEvent(new Event('change', { bubbles: true }));
  }

  var cred = null;
  try {
    if (VNM_CRED) cred = JSON.parse(decodeURIComponent(VNM_CRED));
  } catch (e) {
    // unreadable login: leave the form alone
  }
  if (cred) {
    fill(user, cred.u);
    fill(pass, cred.p);
  }

  if (form.getAttribute('data-vnm-login')) return;
  form.setAttribute('data-vnm-login', '1');
  form.addEventListener('submit', function () {
    if (window.VnmCredentials) window.VnmCredentials.save(user.value, pass.value);
  }, true);
})();
