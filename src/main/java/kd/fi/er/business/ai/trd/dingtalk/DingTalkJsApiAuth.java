package kd.fi.er.business.ai.trd.dingtalk;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import host.SupplierServer;
import kd.bos.context.RequestContext;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * The DingTalk JS-API sign-in of the assistant's page: the signed configuration DingTalk's sign-in server gives
 * for the configured corporation ("ai.dingtalk.corpid") and the page's address. None when no corporation is
 * configured or the server gives none; an error answer ("errcode" not 0) fails.
 */
public class DingTalkJsApiAuth {

    public static Map<String, String> getConfig() throws IOException {
        String corpId = ErStdConfig.get("ai.dingtalk.corpid");
        if (corpId == null || corpId.trim().isEmpty()) {
            return null;
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("corpId", corpId);
        request.put("url", RequestContext.get().getClientFullContextPath());
        Object answer = SupplierServer.call("DINGTALK", "jsapi_config", request);
        if (!(answer instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) answer;
        if (map.get("errcode") != null && !"0".equals(String.valueOf(map.get("errcode")))) {
            throw new IOException(String.valueOf(map.get("errmsg")));
        }
        Map<String, String> config = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            config.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return config;
    }
}
