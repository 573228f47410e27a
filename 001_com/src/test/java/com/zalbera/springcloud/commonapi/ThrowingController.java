/*
 * A REST controller for tests. The path variable chooses what it throws: a ParameterException, an
 * SQLException, or a FeignException built from a 500 response whose JSON body carries that
 * variable as resultCode. It also accepts a MessageInfo JSON body, and it returns the first value
 * of the current request's language condition.
 */
package com.zalbera.springcloud.commonapi;

import com.zalbera.springcloud.commonapi.exception.ParameterException;
import com.zalbera.springcloud.commonapi.query.QueryCondition;

import feign.FeignException;

import java.sql.SQLException;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A caller's controller for the tests: throws what the error handler sorts, and shows the
 * request's language condition.
 */
@RestController
public class ThrowingController {

	@RequestMapping("/test/throw/{kind}")
	public String fail(@PathVariable("kind") String kind) throws Exception {
		if ("common".equals(kind)) {
			throw new ParameterException("10000", "bad parameter");
		} else if ("sql".equals(kind)) {
			throw new SQLException("broken");
		}
		// Any other kind goes into the body unquoted, so a numeric kind becomes a numeric
		// resultCode in the JSON.
		throw FeignException.errorStatus("Api#call()", feign.Response.builder().status(500).headers(
				java.util.Collections.<String, java.util.Collection<String>>emptyMap()).body(
				"{\"resultCode\":" + kind + ",\"resultMessage\":\"x\"}", java.nio.charset.StandardCharsets.UTF_8).build());
	}

	@RequestMapping("/test/body")
	public String body(@org.springframework.web.bind.annotation.RequestBody com.zalbera.springcloud.commonapi.base.entity.MessageInfo message) {
		return "accepted";
	}

	@RequestMapping("/test/lang")
	public String lang() {
		// Only the first field value of the language condition is returned, as text.
		return String.valueOf(QueryCondition.getLanguageCondition().getFieldValues()[0]);
	}
}
