document.getElementById('form').onsubmit = function (e) {
  e.preventDefault();
  var password = document.getElementById('password').value;
  fetch('/signin?password=' + encodeURIComponent(password), {method: 'POST'})
    .then(function (r) { return r.json(); })
    .then(function (data) {
      if (data.code === 0) {
        location.href = '/';
      } else {
        document.getElementById('error').textContent = '密码错误';
      }
    });
};
