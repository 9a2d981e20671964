/*
 * Sends requests to the algorithm service and returns the reply body as UTF-8 text. Each public
 * method builds the full address with getServiceUrl and hands the request to execute, which runs
 * it on one pooled client shared by all callers. A non-2xx status is logged and turned into a
 * KDBizException, while connection or read failures propagate as IOException.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.param.OcrParam;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 请求算法服务：地址取自配置 cvp.ocr.service.host（旧项 algo.ocr.service.ip）与 algo.ocr.service.port。
 * 非2xx响应或传输失败抛出异常。
 */
public class OcrHttpClientUtils {

    private static final Log log = LogFactory.getLog(OcrHttpClientUtils.class);

    /**
     * 携带跟踪号的请求头
     */
    private static final String HEADER_TRACE_ID = "traceId";

    private static final String APPID = "ai-cvp-common";

    /**
     * Connecting may take 10 seconds and a read may wait 300 seconds for data; the pool holds at
     * most 100 connections, 50 of them to one host and port.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(300000).build())
            .setMaxConnTotal(100).setMaxConnPerRoute(50).build();

    private OcrHttpClientUtils() {
    }

    /**
     * Delegates with a null trace id, so no traceId header is sent.
     */
    public static String kdCloudHttpClientPost(String apiPath, HttpEntity entity) throws IOException {
        return kdCloudHttpClientTraceIdPost(apiPath, entity, null);
    }

    public static String kdCloudHttpClientTraceIdPost(String apiPath, HttpEntity entity, String traceId) throws IOException {
        HttpPost post = new HttpPost(getServiceUrl(apiPath));
        post.setEntity(entity);
        if (StringUtils.isNotEmpty(traceId)) {
            post.setHeader(HEADER_TRACE_ID, traceId);
        }
        return execute(post);
    }

    public static String kdCloudHttpClientGet(String apiPath, List<OcrParam> params) throws IOException, URISyntaxException {
        URIBuilder builder = new URIBuilder(getServiceUrl(apiPath));
        // A null list sends the bare path; URIBuilder encodes each name and value.
        if (params != null) {
            params.forEach(p -> builder.addParameter(p.getName(), p.getValue()));
        }
        return execute(new HttpGet(builder.build()));
    }

    private static String execute(HttpRequestBase request) throws IOException {
        // Closing the response returns its connection to the pool, so the body has to be read
        // fully inside the block.
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // Read before the status check so that a failing reply's body can be logged; a reply
            // with no entity yields an empty string.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                log.error(String.format("算法服务请求失败，%s，HTTP状态：%s，响应：%s", request.getURI(), status, body));
                throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.SYSTEM_IO_ERROR),
                        String.format(ResManager.loadKDString("算法服务请求失败，HTTP状态：%s", "OcrHttpClientUtils_0", APPID), status)));
            }
            return body;
        }
    }

    private static String getServiceUrl(String apiPath) {
        // Read on each call, so a changed property applies to the next request; the old host key
        // is used only when the new one is blank.
        String host = System.getProperty(OcrCommon.MCParams.KEY_OCR_SERVICE_IP);
        if (StringUtils.isBlank(host)) {
            host = System.getProperty(OcrCommon.MCParams.KEY_OCR_SERVICE_IP_OLD);
        }
        String port = System.getProperty(OcrCommon.MCParams.KEY_OCR_SERVICE_PORT);
        if (StringUtils.isBlank(host) || StringUtils.isBlank(port)) {
            throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.SYSTEM_IO_ERROR),
                    ResManager.loadKDString("未配置算法服务地址，请联系管理员处理。", "OcrHttpClientUtils_1", APPID)));
        }
        // apiPath is appended as it is, so it must begin with a slash.
        return "http://" + host.trim() + ":" + port.trim() + apiPath;
    }
}
