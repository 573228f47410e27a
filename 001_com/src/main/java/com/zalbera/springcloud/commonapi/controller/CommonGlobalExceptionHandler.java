/*
 * Catches any exception escaping a controller and answers either with a Response carrying a
 * ServerResult or with the "error" view, chosen by whether the request's Content-Type contains
 * application/json. Result codes are built by concatenating the configured business code, service
 * code and a suffix. Feign errors are parsed by locating the text "resultCode": in the exception
 * message so that login-state codes 4000, 4210 and 4211 are passed on to the caller. Before
 * choosing a reply it logs the exception and removes the tenant id held by ThreadLocalHelper.
 */
package com.zalbera.springcloud.commonapi.controller;

import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.base.response.ServerResult;
import com.zalbera.springcloud.commonapi.constant.ISystemConstants;
import com.zalbera.springcloud.commonapi.exception.CommonException;
import com.zalbera.springcloud.commonapi.log.ServerLogger;
import com.zalbera.springcloud.commonapi.utils.ThreadLocalHelper;

import feign.FeignException;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
* @ClassName: CommonGlobalExceptionHandler
* @Description 公用异常处理类
*
*/
@ControllerAdvice
class CommonGlobalExceptionHandler {
    /**
     * Matched with contains, so a header such as "application/json;charset=UTF-8" also selects the
     * JSON branch.
     */
    public static String CONTENT_TYPE_JSON = "application/json";
    
    public static final String DEFAULT_ERROR_VIEW = "error";
    private ServerLogger logger = new ServerLogger(CommonGlobalExceptionHandler.class);
    /**
     * Default "XXX" applies when the property is absent; it forms the first part of every
     * generated result code.
     */
    @Value("${tw.cloud.exception.business.code:XXX}")
    private String businessCode;
    /**
     * Default "000"; forms the middle part of generated result codes.
     */
    @Value("${tw.cloud.exception.service.code:000}")
    private String serviceCode;

    @SuppressWarnings({ "rawtypes", "unchecked" })
	@ExceptionHandler(value = Exception.class)
    public Object defaultErrorHandler(HttpServletRequest req, Exception e) throws Exception {
        logger.error(e.getMessage(), e);
        
        // Removes the tenant-id entry kept by ThreadLocalHelper so it does not remain attached to
        // this thread after the failed request.
        ThreadLocalHelper.clearValue(ISystemConstants.HTTP_HEAD_TENANT_ID);
        //请求头的类型
        String contentType = req.getContentType();
        // A null or blank Content-Type, as on a typical GET, falls through to the page branch.
        if (StringUtils.isNotBlank(contentType) && contentType.contains(CONTENT_TYPE_JSON)) {
            ServerResult serverResult = new ServerResult();
            if (e instanceof CommonException) {
                CommonException ex = (CommonException) e;
                // Example: with the defaults "XXX" and "000" and an exception code of "123", the
                // result code becomes "XXX000123".
                serverResult.setResultCode(businessCode + serviceCode + ex.getCode());
                serverResult.setResultMessage(ex.getMessage());
            } else if((e instanceof DataAccessException) || (e instanceof SQLException)) {
            	serverResult.setResultCode(businessCode+ serviceCode + "10004");
                serverResult.setResultMessage("数据库异常");
            }else if(e instanceof FeignException){
            	// Stays empty unless the message contains a recognised code; in that case the
            	// ServerResult is returned without a code or message.
            	String resultCode = "";
            	String detailMsg = e.getMessage();
            	// Example: a message containing "resultCode":4210, yields "4210" after skipping
            	// the 13-character key and cutting at the next comma.
            	int startIndex = detailMsg.indexOf("\"resultCode\":");
            	if(startIndex != -1){
            		detailMsg = detailMsg.substring(startIndex+13);
            		int endIndex = detailMsg.indexOf(",");
            		if(endIndex != -1){
            			resultCode = detailMsg.substring(0, endIndex);
            			// Codes other than these three, or a message lacking the key or a
            			// following comma, set nothing on the ServerResult.
            			if(resultCode.equals("4000") || resultCode.equals("4210")){
            				serverResult.setResultCode(resultCode);
                    		serverResult.setResultMessage("您的账号已在其他地方登录，请重新登录");
            			}else if(resultCode.equals("4211")){
            				serverResult.setResultCode(resultCode);
            				serverResult.setResultMessage("您的登录账号信息为空，请联系管理员");
            			}
            		}
            	}
            }else {
                // Any other exception type is reported with the fixed suffix "99999" as an unknown
                // system error.
                serverResult.setResultCode(businessCode + serviceCode + "99999");
                serverResult.setResultMessage("系统未知错误");
            }

            Response<Object> rsp = new Response<Object>();
            rsp.setServerResult(serverResult);
            return rsp;
        }else{//返回页面
        	// Same resultCode extraction as the JSON branch, but a recognised code produces an
        	// error page instead of a Response.
        	if(e instanceof FeignException){
        		String detailMsg = e.getMessage();
            	String resultCode = "";
            	int startIndex = detailMsg.indexOf("\"resultCode\":");
            	if(startIndex != -1){
            		detailMsg = detailMsg.substring(startIndex+13);
            		int endIndex = detailMsg.indexOf(",");
            		if(endIndex != -1){
            			resultCode = detailMsg.substring(0, endIndex);
            			String resultMsg = null;
            			if(resultCode.equals("4000") || resultCode.equals("4210")){
            				resultMsg = "您的账号已在其他地方登录，请重新登录";
                    	}else if(resultCode.equals("4211")){
    	    					resultMsg = "您的登录账号信息为空，请联系管理员";
                    	}
            			if(null != resultMsg){
            				ModelAndView mav = new ModelAndView();
            		        // The request URL is HTML-escaped before being placed in tiptext, so
            		        // it is shown as text rather than markup.
            		        mav.addObject("tiptext",HtmlUtils.htmlEscape(req.getRequestURL().toString())+": "+resultMsg);
            		        mav.setViewName(DEFAULT_ERROR_VIEW);
            		        return mav;
            			}
            		}
            	}
        	}
        	// Reached for non-Feign exceptions and for Feign messages without a recognised code.
        	ModelAndView mav = new ModelAndView();
	        // Only the URL is escaped; the appended <br> stays as literal markup in tiptext.
	        mav.addObject("tiptext", HtmlUtils.htmlEscape(req.getRequestURL().toString()) + "<br> 您访问的地址出现了错误，请联系管理员！");
	        mav.setViewName(DEFAULT_ERROR_VIEW);
	        return mav;
        }
    }
}
