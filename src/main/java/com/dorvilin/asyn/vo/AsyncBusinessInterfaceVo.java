package com.dorvilin.asyn.vo;

import com.dorvilin.common.model.inter.JSONModel;

import io.swagger.annotations.ApiModel;

/**
 * @Title: 异步业务标准规范
 * @Description: 定义异步业务规范信息
 */
@ApiModel
public interface AsyncBusinessInterfaceVo extends JSONModel {

    /**业务类型*/
    public String getType();

    /**签名标识*/
    public String getSign();
}
