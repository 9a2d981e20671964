/*
 * Gates visual recognition on the platform license and settles per-call quotas. checkLicense locks
 * a count with LicenseServiceHelper and records it in RESERVED only when the lock is granted.
 * ensureCallNumToAlgo later consumes or releases that lock. Both maps are static and concurrent,
 * so a reservation made on one thread can be settled on another, including through the async
 * variant.
 */
package kd.ai.cvp.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可校验与调用次数核销。预留的次数按key记录，只在许可服务同意时记录；
 * 核销时按key（或经 CommonUtil.setTaskIdAndTraceIdRelation 关联到它的任务id）找到预留：成功消费，否则释放。
 */
public class LicenseUtils {

    private static final Log log = LogFactory.getLog(LicenseUtils.class);

    private static final String APPID = "ai-cvp-common";

    /**
     * 许可服务中视觉识别的应用与分组
     */
    private static final String LICENSE_APP = "ai-cvp";
    private static final String LICENSE_GROUP = "cvp";

    /**
     * key -> 预留的次数
     */
    private static final Map<String, Integer> RESERVED = new ConcurrentHashMap<>();

    /**
     * 任务id -> 预留时的key
     */
    private static final Map<String, String> RELATIONS = new ConcurrentHashMap<>();

    private LicenseUtils() {
    }

    public static boolean checkPureLicense() {
        return LicenseServiceHelper.checkLicense(LICENSE_APP, LICENSE_GROUP).getHasLicense();
    }

    /**
     * 在key下预留count次调用，许可服务拒绝时返回false且不记录
     */
    public static boolean checkLicense(int count, String serviceName, String key) {
        boolean granted = LicenseServiceHelper.lockCount(key, serviceName, count);
        if (granted) {
            // A second grant under the same key replaces the stored count, so only one settlement
            // follows for that key.
            RESERVED.put(key, count);
        }
        log.info(String.format("许可预留：key:%s,服务:%s,次数:%s,结果:%s", key, serviceName, count, granted));
        return granted;
    }

    public static void ensureCallNumToAlgo(boolean success, String key, SourceTypeEnum source) {
        // A task id passed as key is mapped back to its reservation key, a key with no relation is
        // used as is, and a null key skips all work.
        String countKey = key == null ? null : RELATIONS.getOrDefault(key, key);
        // Removing from RESERVED first makes each reservation settle at most once: if two calls
        // race, only the one whose remove returns a count goes on. Keys never reserved, or already
        // settled, return early.
        if (countKey == null || RESERVED.remove(countKey) == null) {
            return;
        }
        RELATIONS.remove(key);
        if (success) {
            LicenseServiceHelper.consumeCount(countKey);
        } else {
            LicenseServiceHelper.releaseCount(countKey);
        }
        log.info(String.format("许可核销：key:%s,来源:%s,成功:%s", countKey, source, success));
    }

    public static void ensureCallNumToAlgoAsync(boolean success, String key, SourceTypeEnum source) {
        ThreadUtils.get().execute(() -> ensureCallNumToAlgo(success, key, source));
    }

    public static void checkLicenseAndDosage(IFormView view) {
        if (!checkPureLicense()) {
            throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.CVP_LICENSE_ERROR),
                    ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", APPID)));
        }
    }

    /**
     * 关联任务id与预留的key
     */
    static void relate(String taskId, String countKey) {
        RELATIONS.put(taskId, countKey);
    }
}
