// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import stub.host.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = Meta.entity(entityNumber);
        if (type == null) {
            throw new KDBizException("实体元数据不存在：" + entityNumber);
        }
        return type;
    }
}
