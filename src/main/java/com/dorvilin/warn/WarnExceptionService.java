/*
 * Runs a confirmable request through a handler, throwing WarningException when confirmation is
 * needed first.
 */
package com.dorvilin.warn;

import com.dorvilin.common.exception.WarningException;
import com.dorvilin.common.model.http.ConfirmRequest;
import com.dorvilin.warn.vo.WarnResponse;

public interface WarnExceptionService<P extends ConfirmRequest,R extends WarnResponse> {

    R request(P param,WarnExceptionHandler<P,R> handler) throws WarningException;

}
