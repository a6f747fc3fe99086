<%@ page language="java" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!doctype html>
<html>
<head>
<meta charset="utf-8">
<title>企业微信</title>
<script src="https://res.wx.qq.com/open/js/jweixin-1.2.0.js"></script>
</head>
<body>
<p id="user"></p>
<pre id="form"></pre>
<script src="wechat/wx_cp_home.js"></script>
</body>
</html>
