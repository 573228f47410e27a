/*
 * Serves the shared message pages under /common/msg/. Each GET handler puts a fixed notice into
 * the "tiptext" model attribute and renders the common_msg view. Before doing so, each handler
 * calls httpSetting, which carries a login address forward as a cookie on the response.
 */
package com.zalbera.springcloud.commonapi.controller;

import com.zalbera.springcloud.commonapi.constant.ISystemConstants;
import com.zalbera.springcloud.commonapi.utils.CookieUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.HtmlUtils;

/**
* @ClassName: CommonMsgController
* @Description 微服务通用的Controller类
*
*/
@Controller
@RequestMapping(value = "/common/msg/", method = RequestMethod.GET)
public class CommonMsgController {
	/**
	 * @Title: noright
	 * @Description 用户权限不足
	 */
	@RequestMapping(value = "noright", method = RequestMethod.GET)
	public String noright(HttpServletRequest request,HttpServletResponse response,ModelMap map) {
		httpSetting(request, response);
		// Escaped so the request path appears in the notice as text, not as markup.
		String currentURL = HtmlUtils.htmlEscape(request.getRequestURI());
		map.addAttribute("tiptext","亲，抱歉！您没有["+currentURL+"]的访问权限...");
		// Every handler here returns this same view name and differs only in the tiptext value.
		return "common_msg";
	}
	
	/**
	 * @Title: noDefaultPage
	 * @Description 未配置显示页面
	 */
	@RequestMapping(value = "nopage", method = RequestMethod.GET)
	public String noDefaultPage(HttpServletRequest request,HttpServletResponse response,ModelMap map) {
		httpSetting(request, response);
		map.addAttribute("tiptext","亲，抱歉！您还没有配置任何显示页面...");
		return "common_msg";
	}
	
	/**
	 * @Title: appForbidden
	 * @Description app权限受限制
	 */
	@RequestMapping(value = "appforbidden", method = RequestMethod.GET)
	public String appForbidden(HttpServletRequest request,HttpServletResponse response,ModelMap map) {
		httpSetting(request, response);
		map.addAttribute("tiptext","亲，抱歉！该账号的应用权限受限制...");
		return "common_msg";
	}
	
	/**
	 * @Title: noorg
	 * @Description 机构错误
	 */
	@RequestMapping(value = "noorg", method = RequestMethod.GET)
	public String noorg(HttpServletRequest request,HttpServletResponse response,ModelMap map) {
		httpSetting(request, response);
		map.addAttribute("tiptext","亲，抱歉！该账号没有绑定正确的机构...");
		return "common_msg";
	}

	/**
	 * @Title: error
	 * @Description 默认错误页面
	 */
	@RequestMapping(value = "error", method = RequestMethod.GET)
	public String error(HttpServletRequest request,HttpServletResponse response,ModelMap map) {
		httpSetting(request, response);
		map.addAttribute("tiptext","亲，抱歉！登录异常...");
		return "common_msg";
	}

	/**
	 * Prefers an existing CURRENT_LOGIN_URL cookie and writes it back under the same name with -1
	 * as the final argument. When the cookie is blank or absent it falls back to the loginUrl
	 * request parameter, stored under the different name "logOutUrl". If neither is present, no
	 * cookie is written.
	 */
	private void httpSetting(HttpServletRequest request,HttpServletResponse response){
		String currentLoginUrl = CookieUtil.getCookieValue(request, ISystemConstants.CURRENT_LOGIN_URL);
		if(StringUtils.isNotBlank(currentLoginUrl)){
			CookieUtil.setCookie(response, ISystemConstants.CURRENT_LOGIN_URL, currentLoginUrl, -1);
		}else{
			// Consulted only when the CURRENT_LOGIN_URL cookie is absent or blank.
			currentLoginUrl = request.getParameter("loginUrl");
			if(StringUtils.isNotBlank(currentLoginUrl)){
				CookieUtil.setCookie(response, "logOutUrl", currentLoginUrl, -1);
			}
		}
	}

}
