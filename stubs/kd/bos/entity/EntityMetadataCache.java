/* Stand-in for the host platform's entity metadata cache: link table definitions. */
package kd.bos.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    /** The entry's table; its id is derived from the two names, so it stays the same across runs. */
    public static TableDefine loadTableDefine(String entity, String entryKey) {
        UUID uuid = UUID.nameUUIDFromBytes((entity + "." + entryKey).getBytes(StandardCharsets.UTF_8));
        return new TableDefine(entryKey, uuid.getMostSignificantBits() >>> 1);
    }
}
