/*
 * Runs a combined-recognizer test over a list of files. Each file gets a default storage type and
 * id, then is passed alone to ClassifierOperateMService.instance.operate with the same classifier
 * id. Each result is appended in input order to one ClsTaskDataVO.
 */
package kd.ai.cvp.core.op;

import java.util.List;
import java.util.UUID;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskDataVO;
import kd.bos.util.StringUtils;

/**
 * 组合识别器测试页：逐个文件分类并识别（同 ClassifierOperateMService），每个文件一条结果
 */
public class ClassifierOperateTest {

    public static ClassifierOperateTest instance = new ClassifierOperateTest();

    public ClsTaskDataVO operate(List<ClsTargetFile> files, long classifierId) {
        ClsTaskDataVO taskData = new ClsTaskDataVO();
        // Defaults are written into the caller's own file objects, so the caller sees the changed
        // storage type and id after the call.
        for (ClsTargetFile file : files) {
            // 测试页上传的文件在附件服务器
            if (file.getStorageType() == null) {
                file.setStorageType(StorageTypeEnum.ATT);
            }
            if (StringUtils.isEmpty(file.getFileId())) {
                // An empty id is replaced by a random UUID with its hyphens removed, which leaves
                // 32 hex characters.
                file.setFileId(UUID.randomUUID().toString().replaceAll("-", ""));
            }
            taskData.getResults().add(ClassifierOperateMService.instance.operate(file, classifierId));
        }
        return taskData;
    }
}
