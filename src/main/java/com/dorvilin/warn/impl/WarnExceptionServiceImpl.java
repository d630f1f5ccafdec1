/*
 * Decides whether to run a request now or first demand confirmation through a WarningException.
 */
package com.dorvilin.warn.impl;

import com.dorvilin.common.exception.WarningException;
import com.dorvilin.common.model.http.ConfirmRequest;
import com.dorvilin.warn.WarnExceptionHandler;
import com.dorvilin.warn.WarnExceptionService;
import com.dorvilin.warn.vo.WarnResponse;

import org.springframework.stereotype.Service;

/**
 * 用户强制执行接口
 * @param <P>
 */

@Service
public class WarnExceptionServiceImpl<P extends ConfirmRequest,R extends WarnResponse> implements WarnExceptionService<P,R> {

    @Override
    public R request(P param, WarnExceptionHandler<P,R> handler) throws WarningException {
        // A request that is already confirmed runs at once, skipping check.
        if(param.isConfirm()){
            return handler.doAction(param);
        }else if(!handler.check(param)){
            return handler.doAction(param);
        }else{
            // Otherwise the handler's message is carried in a WarningException instead of running
            // the action.
            throw new WarningException(handler.warnMsg(param));
        }
    }

}
