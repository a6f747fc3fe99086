// 企业微信进入 Yigo 后的首页: 会话 (clientID) 已由 /wechat/cpoauth/intoyigo 建立;
// 有 formkey/oid 参数时打开该单据 (平台服务 LoadFormData), 并按 GetWXConfigInfo 配置企业微信 JS-SDK.
(function() {
	var params = new URLSearchParams(location.search);
	var clientID = params.get("clientID") || "";
	var formKey = params.get("formkey");
	var oid = params.get("oid");
	var ctxPath = location.pathname.substring(0, location.pathname.lastIndexOf("/"));
	function call(form) {
		form.set("clientID", clientID);
		return fetch(ctxPath + "/servlet", {method: "POST", body: form, credentials: "same-origin"})
			.then(function(resp) { return resp.json(); });
	}
	document.getElementById("user").textContent = clientID ? "已登录" : "未登录";
	if (window.wx && params.get("wxCpAgentId")) {
		var cfg = new URLSearchParams({service: "InvokeExtService", extSvcName: "GetWXConfigInfo",
			agentId: params.get("wxCpAgentId"), url: location.href.split("#")[0]});
		call(cfg).then(function(c) {
			wx.config({beta: true, appId: c.appId, timestamp: c.timestamp, nonceStr: c.nonceStr, signature: c.signature, jsApiList: []});
		});
	}
	if (formKey && oid) {
		call(new URLSearchParams({service: "LoadFormData", formKey: formKey, oid: oid})).then(function(doc) {
			document.getElementById("form").textContent = formKey + " / " + oid + "\n" + JSON.stringify(doc, null, 2);
		});
	}
})();
