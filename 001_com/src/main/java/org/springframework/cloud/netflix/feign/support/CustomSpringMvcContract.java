package org.springframework.cloud.netflix.feign.support;

import feign.MethodMetadata;

import java.util.List;

import org.springframework.cloud.netflix.feign.AnnotatedParameterProcessor;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * A SpringMvcContract that also applies the class-level @RequestMapping of a Feign interface that
 * extends another interface (SpringMvcContract drops it), so that
 * {@code @RequestMapping("/branchSetting") interface X extends ICRUDMicroApi<...>} calls
 * /branchSetting/add.
 */
public class CustomSpringMvcContract extends SpringMvcContract {

	public CustomSpringMvcContract(List<AnnotatedParameterProcessor> annotatedParameterProcessors,
			ConversionService conversionService) {
		super(annotatedParameterProcessors, conversionService);
	}

	@Override
	protected void processAnnotationOnClass(MethodMetadata data, Class<?> clz) {
		if (clz.getInterfaces().length == 0) {
			super.processAnnotationOnClass(data, clz);
			return;
		}
		RequestMapping classAnnotation = AnnotatedElementUtils.getMergedAnnotation(clz, RequestMapping.class);
		if (null != classAnnotation && classAnnotation.value().length > 0 && !classAnnotation.value()[0].isEmpty()) {
			String pathValue = classAnnotation.value()[0];
			data.template().insert(0, pathValue.startsWith("/") ? pathValue : "/" + pathValue);
		}
	}
}
