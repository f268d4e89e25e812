package kd.fi.er.business.ai.trd.wework;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.SupplierServer;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * The WeWork JS-API sign-in of the assistant's page at an address: the signed configuration WeWork's sign-in
 * server gives for the configured corporation ("ai.wework.corpid"). None when no corporation is configured, no
 * address is given or the server gives none; an error answer ("errcode" not 0) fails.
 */
public class WeWorkJsApiAuth {

    public static JSONObject getConfig(String url) throws IOException {
        String corpId = ErStdConfig.get("ai.wework.corpid");
        if (corpId == null || corpId.trim().isEmpty() || url == null || url.trim().isEmpty()) {
            return null;
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("corpId", corpId);
        request.put("url", url);
        Object answer = SupplierServer.call("WEWORK", "jsapi_config", request);
        if (!(answer instanceof Map)) {
            return null;
        }
        JSONObject config = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<?, ?> e : ((Map<?, ?>) answer).entrySet()) {
            config.put(String.valueOf(e.getKey()), e.getValue());
        }
        if (config.get("errcode") != null && !"0".equals(config.getString("errcode"))) {
            throw new IOException(config.getString("errmsg"));
        }
        return config;
    }
}
