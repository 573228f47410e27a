/*
 * Sends one HTML notification email through Spring's JavaMailSender and reports the outcome as a
 * Response instead of throwing. sendMail checks its inputs, then builds a multipart MIME message
 * whose body puts the caller's text between a greeting that names sysName and a footer. The
 * logoUrl setting chooses the logo: "default" embeds a classpath image inline, "noimg" leaves it
 * out, and any other value is linked by URL. The bean depends on spring.mail.host being set and
 * MailProperties being on the classpath.
 */
package com.zalbera.springcloud.commonapi.email;

import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.utils.StringTools;

import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.mail.MailProperties;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * 邮件发送服务封装
 */
@Service
@ConditionalOnProperty(value = "spring.mail.host")
@ConditionalOnClass(MailProperties.class)
public class EmailService {

	@Value("${spring.mail.username}")
	private String from;

	@Value("${spring.mail.sysname:示例开放平台}")
	private String sysName;
	
	@Value("${spring.mail.logourl:default}")
	private String logoUrl;
	
	@Autowired
	private JavaMailSender mailSender;

	/**
	 * Checks run in order: a blank argument gives code 10000, then a malformed address gives
	 * 10001. On success the response entity is the masked address from StringTools.getStarEmail.
	 * Any exception while building or sending prints its stack trace and gives code 500.
	 */
	public Response<Object> sendMail(String to, String subject, String text) {
		if (StringUtils.isBlank(to) || StringUtils.isBlank(subject) || StringUtils.isBlank(text)) {
			return new Response<Object>("10000", "发送失败，必要参数为空");
		}

		if(!StringTools.isEmail(to)){
			return new Response<Object>("10001", "邮箱不合法");
		}

		try {
			MimeMessage mimeMessage = mailSender.createMimeMessage();
			// The multipart flag must be true, or the addInline call below cannot attach the logo.
			MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true);
			helper.setFrom(from);
			helper.setTo(to);
			helper.setSubject(subject);

			StringBuilder textRenderSb = new StringBuilder("<html><body><br/>您好！<br/><br/>感谢您使用")
					.append(this.sysName).append("<br/><br/>")
					.append("<span style=\"font-size: large;\">").append(text).append("</span><br/><br/>")
					.append("-----------------------------------------------------------<br/>");
			if("default".equals(logoUrl)){
				textRenderSb.append("<img style=\"width: 400px;\" src=\"cid:logo\">");
			}else if(!"noimg".equals(logoUrl)){
				textRenderSb.append("<img style=\"width: 400px;\" src=\"").append(logoUrl).append("\">");
			}
			textRenderSb.append("<br/><br/><span>Copyright © 2008-2017 示例公司<span></body></html>");
			
			helper.setText(textRenderSb.toString(), true);

			// The "default" test is repeated on purpose. The HTML must already reference cid:logo,
			// and the inline part named "logo" is added only after setText, which is the order
			// MimeMessageHelper expects.
			if("default".equals(logoUrl)){
				ClassPathResource resource = new ClassPathResource("/static/images/logo.png");
				helper.addInline("logo", resource);
			}

			mailSender.send(mimeMessage);
			Response<Object> rsp = new Response<Object>();
			rsp.setResponseEntity(StringTools.getStarEmail(to));
			return rsp;
		} catch (Exception e) {
			e.printStackTrace();
			return new Response<Object>("500", "邮件发送失败，请稍后重试！");
		}
	}
}
