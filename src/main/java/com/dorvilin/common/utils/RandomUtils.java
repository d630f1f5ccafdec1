/*
 * Produces random 32-character hex identifiers by stripping the hyphens from random UUIDs.
 */
package com.dorvilin.common.utils;

import java.util.UUID;

public class RandomUtils {

    /**32 位无分隔符的随机 GUID*/
    public static String getGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
