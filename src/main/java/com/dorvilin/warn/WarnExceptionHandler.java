/*
 * Callbacks used by the warn service: check decides whether a warning is needed, warnMsg supplies
 * its text, and doAction performs the request.
 */
package com.dorvilin.warn;

import com.dorvilin.common.model.http.ConfirmRequest;
import com.dorvilin.exception.UtilComponentInternational;
import com.dorvilin.warn.vo.WarnResponse;

/**
 * 用户强制执行接口类
 * @param <P>
 */
public interface WarnExceptionHandler<P extends ConfirmRequest,R extends WarnResponse> {

    default String warnMsg(P param){
        return UtilComponentInternational.是否强制执行.getDescription();
    }

    default boolean check(P param){return true;}

    R doAction(P param);
    boolean doActionTrue(P param);
}
