/*
 * Exercises the template wizard end to end through the host runner. saveTemplate uploads an image,
 * fills in the number and name and saves. It then saves the anchor on the reference tab and the
 * recognition areas on the distinguish tab, reading the record back through
 * BusinessDataServiceHelper. Later steps test the template against the shared algorithm stub,
 * publish it, and check the binding copy (a second cvp_template record linked by bindingid) next
 * to the working record. Tests that re-route a stub path restore the default routes with
 * TemplatePaths.register in a finally block, because the stub is shared and later tests depend on
 * its usual answers.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.algo.AlgoServiceStub;
import stub.algo.TemplatePaths;
import stub.host.HostRunner;

/**
 * The template wizard through the host runner — save, anchor, recognition areas, test, publish, image change, upload.
 */
class OcrTemplatePluginTest {

    /**
     * Tags saved by saveTemplate: the test answer carries one text key per field name or name-list
     * entry (金额, 名称, 税号) and one table named 明细, and after a failed publish the binding copy still
     * holds this exact string.
     */
    private static final String TAGS = "{\"distinguishPos\":{\"recognitionArea\":[{\"fieldName\":\"金额\"},"
        + "{\"fieldName\":\"买方\",\"nameList\":[\"名称\",\"税号\"]}],\"table\":[{\"tableName\":\"明细\",\"tableListName\":[\"品名\",\"数量\"]}]}}";
    /**
     * operate_test payload for the file at up/t.png; testAnswer stores a.png under that url before
     * firing it.
     */
    private static final String TEST_FILE = "custom customtexttable operate_test {\"fileName\":\"t.png\",\"fileSize\":\"150\",\"fileType\":\"png\",\"url\":\"up/t.png\"}";

    @TempDir
    static Path dir;

    private final HostRunner runner = new HostRunner(System.out);

    @BeforeAll
    static void files() throws Exception {
        // A new TYPE_INT_RGB image is all black; b.png differs by one white pixel, so the two
        // files hold different bytes.
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(dir.toFile(), "a.png"));
        image.setRGB(1, 1, 0xffffff);
        ImageIO.write(image, "png", new File(dir.toFile(), "b.png"));
        // Plain text that is later stored under an image url, giving content the upload refuses.
        Files.writeString(dir.resolve("t.txt"), "text");
    }

    /**
     * Stores a temp-dir file in the named file service (image or attachment) under the given url.
     */
    private void file(String service, String url, String name) {
        runner.exec("file " + service + " " + url + " " + dir.resolve(name));
    }

    private DynamicObject stored() {
        // Reloads by the open view's primary key, so it sees what the plugin wrote rather than the
        // form's in-memory values.
        return BusinessDataServiceHelper.loadSingle(runner.view().getModel().getDataEntity().getPkValue(), "cvp_template");
    }

    /** Opens the wizard and saves a template with image, anchor and recognition areas. */
    private DynamicObject saveTemplate(String number) {
        // The image has to be in the image service before the upload command names its url.
        file("image", number + "/a.png", "a.png");
        runner.exec("open cvp_template kd.ai.cvp.plugin.OcrTemplatePlugin");
        runner.exec("upload imageap " + number + "/a.png");
        runner.exec("value number \"" + number + "\"");
        runner.exec("value name \"模板\"");
        assertEquals(List.of("success: 模板基础信息，保存成功"), runner.exec("click btnsave"));
        // Saves follow the wizard order: base info first, then the anchor after entering the
        // reference tab, then the areas after entering the distinguish tab.
        runner.exec("tab renfencefiled");
        assertEquals(List.of("success: 保存成功"), runner.exec("custom customrenfence saveReferenceData {\"anchor\":[{\"text\":\"发票\"}]}"));
        runner.exec("tab distinguishfiled");
        assertEquals(List.of("success: 保存成功"), runner.exec("custom customdistinguish saveDistinguishData " + TAGS));
        return stored();
    }

    private JSONObject testAnswer() {
        file("attachment", "up/t.png", "a.png");
        String line = runner.exec(TEST_FILE).get(0);
        assertTrue(line.startsWith("control customtexttable operate_test: "), line);
        // indexOf(' ', 30) finds the space after 'operate_test:' at index 37 (earlier spaces are
        // at 7 and 23), so the JSON starts at 38.
        return JSON.parseObject(line.substring(line.indexOf(' ', 30) + 1)).getJSONObject("jsonData");
    }

    @Test
    void wizardSavesTestsAndPublishesThenSynchronises() throws Exception {
        DynamicObject template = saveTemplate("OCR-T15");
        assertEquals("{\"anchor\":[{\"text\":\"发票\"}]}", template.getString("temprenfenceinfo"));
        assertEquals("OCR-T15/a.png", template.getString("referenceimg"));
        assertEquals(TAGS, template.getString("temptageinfo"));
        assertTrue(runner.exec("custom customdistinguish algoOperateType").get(0).startsWith("control customdistinguish algoOperateType: [{"));
        assertEquals(List.of("control customrenfence updateFieldByBase64: {\"ID\":\"f1\",\"data\":\"\",\"name\":\"参考字段\",\"netWorkCount\":2}"),
            runner.exec("custom customrenfence updateFieldByBase64 {\"requestData\":\"data:image/png;base64,AAAA\",\"netWorkCount\":2,\"ID\":\"f1\"}"));

        runner.exec("tab templatetest");
        JSONObject answer = testAnswer();
        // With the stub's default test route, every recognised field is empty and the table has no
        // rows.
        assertEquals(Map.of("金额", "", "名称", "", "税号", ""), answer.getJSONObject("text"));
        assertEquals(List.of(), answer.getJSONObject("table").getJSONArray("明细"));

        List<String> tab = runner.exec("tab templatecomplete");
        // On the last tab only the complete button is visible, so next and save cannot be clicked
        // there.
        assertTrue(tab.containsAll(List.of("visible true btncomplete", "visible false btnnext", "visible false btnsave")), tab.toString());
        assertEquals(List.of("success: 模板，发布成功"), runner.exec("click btncomplete"));
        template = stored();
        // After publishing, both records have status B and share the algoid. The working record
        // holds bindingdata 0 and the copy holds 1.
        DynamicObject binding = BusinessDataServiceHelper.loadSingle(template.get("bindingid"), "cvp_template");
        String algoId = template.getString("algoid");
        assertFalse(algoId.isEmpty());
        assertEquals(List.of("B", "B", algoId, "0", "1"), List.of(template.getString("status"), binding.getString("status"),
            binding.getString("algoid"), template.getString("bindingdata"), binding.getString("bindingdata")));
        // a second publish finds the template at the service and synchronises it under the same ocrId
        assertEquals(List.of("success: 模板，发布成功"), runner.exec("click btncomplete"));
        assertEquals(algoId, stored().getString("algoid"));
        // rotating a published template replaces the reference image, clears the marks and marks both records edited
        String png = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("b.png")));
        assertEquals(List.of("success: 保存成功"), runner.exec("custom customrenfence rotate data:image/png;base64," + png));
        template = stored();
        // The rotated image is saved under a new .png name outside the template's number folder.
        assertTrue(template.getString("referenceimg").endsWith(".png") && !template.getString("referenceimg").startsWith("OCR-T15/"));
        assertEquals(List.of("D", "D", "", ""), List.of(template.getString("status"), BusinessDataServiceHelper.loadSingle(binding.getPkValue(),
            "cvp_template").getString("status"), template.getString("temprenfenceinfo"), template.getString("temptageinfo")));
    }

    @Test
    void saveChecksNumberTakenNumberNameImageInOrderThenSavesBindingCopy() {
        // An existing record whose number the form will later try to reuse.
        runner.exec("save cvp_template {\"number\":\"OCR-TAKEN\",\"name\":\"已有\",\"bindingdata\":\"0\"}");
        file("image", "v/a.txt.png", "t.txt");
        file("image", "v/a.png", "a.png");
        runner.exec("open cvp_template kd.ai.cvp.plugin.OcrTemplatePlugin");
        // A text file named .png is refused, so the next save still finds no image.
        List<String> refused = runner.exec("upload imageap v/a.txt.png");
        assertEquals("upload cancelled", refused.get(refused.size() - 1));
        // Each click stops at the first failing check, in the order: number empty, number taken,
        // name empty, image empty.
        assertEquals(List.of("tip: 模板编码不能为空,请先填写模板编码"), runner.exec("click btnsave"));
        runner.exec("value number \"OCR-TAKEN\"");
        assertEquals(List.of("tip: OCR-TAKEN编码已经存在,请重新输入"), runner.exec("click btnsave"));
        runner.exec("value number \"OCR-V1\"");
        assertEquals(List.of("tip: 模板名称不能为空,请先填写模板名称"), runner.exec("click btnsave"));
        runner.exec("value name \"模板\"");
        assertEquals(List.of("tip: 模板图片不能为空,请先上传模板图片"), runner.exec("click btnsave"));
        runner.exec("upload imageap v/a.png");
        assertEquals(List.of("success: 模板基础信息，保存成功"), runner.exec("click btnsave"));
        DynamicObject working = stored();
        DynamicObject binding = BusinessDataServiceHelper.loadSingle(working.get("bindingid"), "cvp_template");
        // The copy's bindingid points back to the working record, so the pair is linked both ways.
        assertEquals(working.getPkValue(), binding.get("bindingid"));
        assertEquals(List.of("OCR-V1", "v/a.png", "1"), List.of(binding.getString("number"), binding.getString("templateimg"), binding.getString("bindingdata")));
        // saving again without a change keeps the binding pair
        assertEquals(List.of("success: 模板基础信息，保存成功"), runner.exec("click btnsave"));
        assertEquals(binding.getPkValue(), stored().get("bindingid"));
    }

    @Test
    void testAnswerDropsOnlyRowsWhoseCellsAreAllBlank() {
        saveTemplate("OCR-ROWS");
        runner.exec("tab templatetest");
        AlgoServiceStub stub = AlgoServiceStub.shared();
        // Rows are traced as follows. [笔,""] is kept, [""," "] is dropped because a space counts
        // as blank, [null,""] is dropped, ["",2] is kept and [] is dropped. That leaves two rows.
        stub.route("/template/test", r -> JSON.parseObject("{\"errorCode\":0,\"data\":{\"ocrResult\":{\"table\":{\"明细\":"
            + "[[\"笔\",\"\"],[\"\",\" \"],[null,\"\"],[\"\",\"2\"],[]]}}}}"));
        try {
            assertEquals(JSON.parseArray("[[\"笔\",\"\"],[\"\",\"2\"]]"), testAnswer().getJSONObject("table").getJSONArray("明细"));
        } finally {
            // Puts the shared stub's default routes back even when the assertion fails.
            TemplatePaths.register(stub);
        }
    }

    @Test
    void failedPublishLeavesTheBindingCopyAsLastPublished() {
        saveTemplate("OCR-PUB");
        assertEquals(List.of("success: 模板，发布成功"), runner.exec("click btncomplete"));
        String tags = "{\"distinguishPos\":{\"recognitionArea\":[{\"fieldName\":\"日期\"}]}}";
        // New tags change the working record; the following publish then meets the stubbed
        // synchronize error.
        runner.exec("custom customdistinguish saveDistinguishData " + tags);
        AlgoServiceStub stub = AlgoServiceStub.shared();
        stub.route("/template/synchronize", r -> JSON.parseObject("{\"errorCode\":1001,\"description\":\"templateData is empty\"}"));
        try {
            assertEquals(List.of("tip: 模板标注信息不完整，请先完成参照字段和识别区域的标注后再发布。"), runner.exec("click btncomplete"));
        } finally {
            TemplatePaths.register(stub);
        }
        DynamicObject binding = BusinessDataServiceHelper.loadSingle(stored().get("bindingid"), "cvp_template");
        // The working record keeps the new tags, while the binding copy keeps TAGS from the last
        // good publish but has status D.
        assertEquals(List.of(tags, TAGS, "D"), List.of(stored().getString("temptageinfo"), binding.getString("temptageinfo"), binding.getString("status")));
    }

    @Test
    void uploadKeepsTheImageOfARefusedFileAndTheSourceImageOfACopy() {
        Object source = saveTemplate("OCR-SRC").getPkValue();
        file("image", "OCR-SRC/b.png", "b.png");
        file("image", "OCR-SRC/t.png", "t.txt");
        // billId with iscopy opens a copy of the saved template; uploading a new image into the
        // copy must leave the source's a.png in the image service.
        runner.exec("open cvp_template kd.ai.cvp.plugin.OcrTemplatePlugin {\"billId\":" + source + ",\"iscopy\":true}");
        runner.exec("upload imageap OCR-SRC/b.png");
        assertTrue(FileServiceFactory.getImageFileService().exists("OCR-SRC/a.png"));
        // In a fresh wizard, a refused upload must not delete the image that was uploaded just
        // before it.
        runner.exec("open cvp_template kd.ai.cvp.plugin.OcrTemplatePlugin");
        runner.exec("upload imageap OCR-SRC/b.png");
        List<String> refused = runner.exec("upload imageap OCR-SRC/t.png");
        assertEquals("upload cancelled", refused.get(refused.size() - 1));
        assertTrue(FileServiceFactory.getImageFileService().exists("OCR-SRC/b.png"));
    }

    @Test
    void changedImageAsksNoRestoresYesClearsMarks() {
        saveTemplate("OCR-IMG");
        assertEquals(List.of("success: 模板，发布成功"), runner.exec("click btncomplete"));
        file("image", "OCR-IMG/b.png", "b.png");
        runner.exec("tab templateinfo");
        List<String> asked = runner.exec("upload imageap OCR-IMG/b.png");
        // Changing the image of a published template asks first; the bracketed key names the
        // confirm callback.
        assertEquals("confirm: 已标注的信息将会被清除,是否修改模板图片? [updateImageCallBack]", asked.get(asked.size() - 1));
        // Answering No returns the old image url and puts the old value back into templateimg.
        assertTrue(runner.exec("confirm updateImageCallBack No").get(0).endsWith("/image/OCR-IMG/a.png"));
        assertEquals("OCR-IMG/a.png", runner.view().getModel().getValue("templateimg"));
        runner.exec("upload imageap OCR-IMG/b.png");
        // Answering Yes keeps the new image and clears the reference image, the anchor and the tag
        // data.
        runner.exec("confirm updateImageCallBack Yes");
        DynamicObject template = stored();
        assertEquals(List.of("OCR-IMG/b.png", "", "", ""), List.of(template.getString("templateimg"), template.getString("referenceimg"),
            template.getString("temprenfenceinfo"), template.getString("temptageinfo")));
        // a published template and its binding record are edited again
        assertEquals(List.of("D", "D"), List.of(template.getString("status"),
            BusinessDataServiceHelper.loadSingle(template.get("bindingid"), "cvp_template").getString("status")));
    }
}
