/*
 * Supplies a Feign Contract that reuses an existing conversion service bean instead of building
 * one, together with any parameter processors found in the context. Unlike the auto-configuration,
 * it does not run formatter registrars itself.
 */
package org.springframework.cloud.netflix.feign;

import feign.Contract;
import feign.Feign;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.netflix.feign.support.CustomSpringMvcContract;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.ConversionService;

@ConditionalOnClass({AnnotatedParameterProcessor.class, Feign.class})
public class CustomFeignClientsConfiguration {
    @Autowired(required = false)
    private List<AnnotatedParameterProcessor> parameterProcessors = new ArrayList<AnnotatedParameterProcessor>();

    // Needs a bean named exactly mvcConversionService; the qualifier selects it over any other
    // ConversionService bean.
    @Bean
    public Contract feignContract(@Qualifier("mvcConversionService") ConversionService feignConversionService) {
        return new CustomSpringMvcContract(this.parameterProcessors, feignConversionService);
    }

}
