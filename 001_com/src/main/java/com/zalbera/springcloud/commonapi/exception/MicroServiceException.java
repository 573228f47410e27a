package com.zalbera.springcloud.commonapi.exception;

/**
 * <pre>
 * 描述：    微服务抛出异常
 * </pre>
 */
public class MicroServiceException extends CommonException {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -3622666966768001307L;

    /**
     * <pre>
     * 功能描述：    构造函数
     * 参数描述：    @param errCode 错误编码
     * 参数描述：    @param errMsg  异常消息
     * </pre>
     */
    public MicroServiceException(String errCode, String errMsg) {
        // Code and message are handed unchanged to CommonException.
        super(errCode, errMsg);
    }

}
