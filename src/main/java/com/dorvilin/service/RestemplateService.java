/*
 * Declares getters for a REST certificate's local path and password.
 */
package com.dorvilin.service;

public interface RestemplateService {
    /**
     * 获取rest证书位置
     */
    String getCertLocalPath();
    /**
     * 获取rest证书中的密码
     */

    String getCertPassword();
}
