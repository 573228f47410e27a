package com.zalbera.springcloud.commonapi.utils;

import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.exception.ParameterException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.lang.StringUtils;

/**
 * Parameter and response checks.
 */
public class ValidatorUtil {

	private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

	/**
	 * Bean Validation of the object; a violation throws ParameterException 10000 with the
	 * messages. A null object is not checked.
	 */
	public static void parameterValidate(Object object) {
		if (null == object) {
			return;
		}
		Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(object);
		if (!violations.isEmpty()) {
			List<String> messages = new ArrayList<String>();
			for (ConstraintViolation<Object> violation : violations) {
				messages.add(violation.getPropertyPath() + ": " + violation.getMessage());
			}
			throw new ParameterException("10000", StringUtils.join(messages, "; "));
		}
	}

	/**
	 * The response succeeded (code 200).
	 */
	public static boolean validateResponse(Response<?> rsp) {
		return null != rsp && null != rsp.getServerResult() && "200".equals(rsp.getServerResult().getResultCode());
	}

	/**
	 * Succeeded and carries an entity.
	 */
	public static boolean validateResponseEntity(Response<?> rsp) {
		return validateResponse(rsp) && null != rsp.getResponseEntity();
	}

	/**
	 * Succeeded and carries a non-empty page list.
	 */
	public static boolean validateResponsePage(Response<?> rsp) {
		return validateResponse(rsp) && null != rsp.getPageInfo() && !isEmpty(rsp.getPageInfo().getList());
	}

	public static boolean isEmpty(Collection<?> collection) {
		return null == collection || collection.isEmpty();
	}
}
