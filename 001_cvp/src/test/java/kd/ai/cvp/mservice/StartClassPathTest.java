package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import stub.host.HostRunner;

/**
 * On the start's class path (this module's, which the README's host runner uses): POI reads the docx
 * there too, so the red-clause check reaches the licence refusal.
 */
class StartClassPathTest {

    private final HostRunner runner = new HostRunner(System.out);

    @Test
    void redClauseReadsTheDocxThenMeetsTheLicence() throws Exception {
        String url = DocumentServiceTest.attachment("start/red.docx", AlgoAccessAndFileRulesTest.docx(1));
        List<String> out = runner.exec("call kd.ai.cvp.mservice.OcrServiceImpl getContractRedClauseAlter [\"" + url + "\",\"[{\\\"term\\\":\\\"付款期限\\\"}]\"]");
        assertEquals(40004, JSON.parseObject(out.get(0).substring("return: ".length())).getIntValue("errorCode"), out.toString());
    }
}
