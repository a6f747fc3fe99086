<%@ page language="java" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!doctype html>
<html>
<head>
<meta charset="utf-8">
<title>主页</title>
</head>
<body>
<div id="main"></div>
<a href="#" onclick="fetch('servlet', {method: 'POST', body: new URLSearchParams({service: 'Logout'})}).then(function () { document.cookie = 'clientID=; path=/; max-age=0'; location.href = 'login.page'; }); return false;">退出</a>
</body>
</html>
