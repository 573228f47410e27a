/*
 * Two endpoints inside the host, used by EntityUtilsTest. One plays a remote service and answers
 * HTTP 500 with a JSON body whose resultCode is the path value. The other builds a plain Feign
 * client with CustomSpringMvcContract aimed at this same server and calls the first, so the
 * failure of that call passes through the host's error handling.
 */
package com.zalbera.springcloud.example;

import feign.Feign;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.springframework.cloud.netflix.feign.support.CustomSpringMvcContract;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A caller's endpoints for the tests: a remote that answers an error body, and a Feign call of it.
 */
@RestController
public class RemoteErrorController {

	/**
	 * Feign interface read by the Spring MVC contract; its path matches remote's mapping.
	 */
	public interface RemoteApi {
		@RequestMapping("/test/remote-error/{code}")
		String fail(@PathVariable("code") String code);
	}

	@RequestMapping("/test/remote-error/{code}")
	public ResponseEntity<String> remote(@PathVariable("code") String code) {
		// code is inserted unquoted, so a numeric code gives a numeric resultCode.
		return new ResponseEntity<String>("{\"resultCode\":" + code + ",\"resultMessage\":\"remote\"}", HttpStatus.INTERNAL_SERVER_ERROR);
	}

	@RequestMapping("/test/feign-error/{code}")
	public String call(@PathVariable("code") String code, HttpServletRequest request) {
		// request.getLocalPort gives the port the host is serving on, so no URL needs configuring.
		return Feign.builder().contract(new CustomSpringMvcContract(Collections.emptyList(), new DefaultFormattingConversionService()))
				.target(RemoteApi.class, "http://127.0.0.1:" + request.getLocalPort()).fail(code);
	}
}
