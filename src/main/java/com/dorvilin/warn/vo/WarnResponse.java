/*
 * Base response for warn handlers, adding no fields to JRequest.
 */
package com.dorvilin.warn.vo;

import com.dorvilin.common.model.http.JRequest;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@ApiModel
@Data
public class WarnResponse extends JRequest {
}
