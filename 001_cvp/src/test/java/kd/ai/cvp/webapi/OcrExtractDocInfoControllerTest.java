/*
 * Calls the open-API controller directly and checks the CustomApiResult it builds. extractDoc is
 * checked for null input, for a file that does not exist, and for an uploaded file that is refused
 * at the licence check. queryExtractResult is checked for a stored task row and for an unknown
 * task id.
 */
package kd.ai.cvp.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.entity.ie.ComplexExtractVO;
import kd.ai.cvp.mservice.DocumentServiceTest;
import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import stub.host.HostRunner;

/**
 * The open-API controller's /docExtract/complexDocExtract and /docExtract/queryExtractResult.
 */
public class OcrExtractDocInfoControllerTest {

    public final HostRunner runner = new HostRunner(System.out);

    private final OcrExtractDocInfoController controller = new OcrExtractDocInfoController();

    @Test
    public void extractDocTurnsTheServiceAnswerIntoTheApiResult() throws Exception {
        // A null request is answered with error code 40002, given as a string.
        assertEquals("40002", controller.extractDoc(null).getErrorCode());
        // fileUrl points at a path that was never uploaded, so the answer is 40002 with a message
        // containing 不存在.
        ComplexExtractVO vo = JSON.parseObject("{\"fileUrl\":\"api/none.pdf\",\"extractTable\":true}", ComplexExtractVO.class);
        CustomApiResult<Long> r = controller.extractDoc(vo);
        assertEquals("40002", r.getErrorCode());
        assertTrue(r.getMessage().contains("不存在"));
        // Uploads a one-page PDF; the returned path replaces fileUrl on the same request object.
        String pdf = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("api.pdf", "api/one.pdf", new ByteArrayInputStream(AlgoAccessAndFileRulesTest.pdf(1))));
        vo.setFileUrl(pdf);
        r = controller.extractDoc(vo);
        // With the file present, the request gets as far as the licence check and fails there.
        assertFalse(r.isStatus());
        assertTrue(r.getMessage().contains("许可校验不通过"));
    }

    @Test
    public void queryExtractResultAnswersStoredTasks() {
        // Seeds stored task 6001 with status success and one layout entry, read back under
        // data.layoutData.
        DocumentServiceTest.ctieRow("6001", "success", "[{\"pageNum\":1}]");
        CustomApiResult<Object> r = controller.queryExtractResult("6001");
        assertTrue(r.isStatus());
        JSONObject data = (JSONObject) r.getData();
        assertEquals("success", data.getString("status"));
        assertEquals(1, data.getJSONArray("layoutData").size());
        // An id with no stored row answers 40002 with a 任务不存在 message.
        r = controller.queryExtractResult("6002");
        assertEquals("40002", r.getErrorCode());
        assertTrue(r.getMessage().contains("任务不存在"));
    }
}
