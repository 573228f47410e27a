/*
 * Serializable base type that request objects such as PageRequest extend; it holds no fields.
 */
package com.zalbera.springcloud.commonapi.base.request;

import java.io.Serializable;

/**
 * 请求基础类
 */
public class Request implements Serializable {

	private static final long serialVersionUID = 7838805376618336097L;

}
