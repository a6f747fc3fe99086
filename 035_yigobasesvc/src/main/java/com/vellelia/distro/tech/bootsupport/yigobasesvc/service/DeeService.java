/*
 * Turns a JSON payload into a DeeImporter and runs it inside the session named by a ClientID,
 * either importing or saving data. Both entry points share the same parsing step and return the
 * importer's result array as a JSON string.
 */
package com.vellelia.distro.tech.bootsupport.yigobasesvc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.vellelia.distro.tech.yigosupport.extension.dee.DeeImporter;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.base.DefaultContext;

import org.json.JSONArray;
import org.springframework.stereotype.Service;

/**
 * DEE 服务
 *
 */
@Service
public class DeeService {

    public String deeImport(String json, String clientID) {
        // Parsing happens before the session work, so malformed or scalar JSON fails before any
        // context is used.
        DeeImporter di = buildDI(json);

        String jsonResult = SessionUtils.processWithContext(clientID, new SessionUtils.YigoRunnable<String>() {

            @Override
            public String run(DefaultContext ctx) throws Throwable {
                JSONArray array = di.importData(ctx);
                return array.toString();
            }
        });
        return jsonResult;
    }

    public String deeSave(String json, String clientID) {
        DeeImporter di = buildDI(json);

        String jsonResult = SessionUtils.processWithContext(clientID, new SessionUtils.YigoRunnable<String>() {

            @Override
            public String run(DefaultContext ctx) throws Throwable {
                JSONArray array = di.saveData(ctx);
                return array.toString();
            }
        });
        return jsonResult;
    }

    private DeeImporter buildDI(String json) {
        // DisableSpecialKeyDetect makes fastjson keep keys such as "$ref" as ordinary data rather
        // than interpreting them.
        Object obj = JSON.parse(json, Feature.DisableSpecialKeyDetect);
        DeeImporter di;
        if (obj instanceof JSONObject) {
            di = DeeImporter.fromJSONObject((JSONObject) obj);
        } else if (obj instanceof com.alibaba.fastjson.JSONArray) {
            // The fully qualified name is needed because org.json.JSONArray is the imported
            // JSONArray in this file.
            di = DeeImporter.fromJSONArray((com.alibaba.fastjson.JSONArray) obj);
        } else {
            // A top-level string or number, for example "42", parses to a non-container type and
            // is rejected here.
            throw new RuntimeException("无效的数据类型 " + obj.getClass().getName());
        }
        return di;
    }
}
