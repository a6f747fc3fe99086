/*
 * Sends one JSON POST to the lock service. Transport errors, interruption, a non-2xx status and a
 * reply whose successd is false each become a BizLockProcessException. The base URL is built from
 * ConfigTools on each call.
 */
package com.vellelia.distro.tech.bizlock.http.client.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.tech.bizlock.api.cfg.ClientConfig;
import com.vellelia.distro.tech.bizlock.api.cfg.ConfigTools;
import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * 向锁服务 POST JSON，返回应答的 JSON（queryByTags 为 JSONArray）
 */
public class HttpClientTool {

    /**
     * One client is shared by all calls and fixed to HTTP/1.1.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public static Object sendPost(String path, Object body) throws BizLockProcessException {
        ClientConfig config = ConfigTools.getConfig();
        String url = "http://" + config.getHost() + ":" + config.getPort() + path;
        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8)).build();
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new BizLockProcessException("请求锁服务失败: " + url, e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new BizLockProcessException("请求锁服务被中断: " + url, e);
        }
        // Integer division keeps only the class digit, so 204 passes and 302 or 500 fails.
        if (response.statusCode() / 100 != 2) {
            throw new BizLockProcessException("锁服务应答异常 [" + response.statusCode() + "]: " + response.body());
        }
        Object result = JSON.parse(response.body());
        // Only an object whose successd is explicitly false fails; a missing flag or an array body
        // passes through unchanged.
        if (result instanceof JSONObject && Boolean.FALSE.equals(((JSONObject) result).getBoolean("successd"))) {
            throw new BizLockProcessException(((JSONObject) result).getString("errMsg"));
        }
        return result;
    }
}
