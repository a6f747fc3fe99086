<%@ page language="java" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!doctype html>
<html>
<head>
<meta charset="utf-8">
<title>登录</title>
</head>
<body>
<form id="login">
	<input name="user" placeholder="用户名">
	<input name="password" type="password" placeholder="密码">
	<button type="submit">登录</button>
</form>
<p id="msg"></p>
<script>
document.getElementById('login').onsubmit = function (e) {
	e.preventDefault();
	var body = new URLSearchParams(new FormData(this));
	body.append('service', 'Login');
	fetch('servlet', { method: 'POST', body: body }).then(function (r) { return r.json(); }).then(function (res) {
		if (res.clientID) {
			document.cookie = 'clientID=' + res.clientID + '; path=/';
			location.href = 'main_pure.page';
		} else {
			document.getElementById('msg').textContent = (res.error && res.error.message) || '登录失败';
		}
	});
};
</script>
</body>
</html>
