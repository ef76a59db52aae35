/* Stand-in for the host platform's entity metadata cache. */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static TableDefine loadTableDefine(String entity, String entryKey) {
        throw new UnsupportedOperationException("loadTableDefine");
    }
}
