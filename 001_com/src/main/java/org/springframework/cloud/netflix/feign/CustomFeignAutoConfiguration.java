/*
 * Registers the beans that put the custom Feign classes into client creation: a Targeter picked by
 * whether the Hystrix Feign class is on the classpath, and a Contract built from any parameter
 * processors and formatter registrars in the context. The two nested configurations test the same
 * class name in opposite ways, so only one of them defines feignTargeter.
 */
package org.springframework.cloud.netflix.feign;

import feign.Contract;
import feign.Feign;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.cloud.netflix.feign.support.CustomSpringMvcContract;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.support.DefaultFormattingConversionService;

@Configuration
@ConditionalOnClass({AnnotatedParameterProcessor.class, Feign.class})
public class CustomFeignAutoConfiguration {
    // Optional injection leaves this an empty list when no processor beans exist.
    @Autowired(required = false)
    private List<AnnotatedParameterProcessor> parameterProcessors = new ArrayList<AnnotatedParameterProcessor>();

    @Autowired(required = false)
    private List<FeignFormatterRegistrar> feignFormatterRegistrars = new ArrayList<FeignFormatterRegistrar>();

    // Used when the class is present, so the wrapped target still goes through HystrixTargeter.
    @Configuration
    @ConditionalOnClass(name = "feign.hystrix.HystrixFeign")
    protected static class HystrixFeignTargeterConfiguration {
        @Bean
        public Targeter feignTargeter() {
            return new CustomHystrixTargeter();
        }
    }

    @Configuration
    @ConditionalOnMissingClass("feign.hystrix.HystrixFeign")
    protected static class DefaultFeignTargeterConfiguration {
        @Bean
        public Targeter feignTargeter() {
            return new CustomDefaultTargeter();
        }
    }

    @Bean
    public Contract feignContract() {
        DefaultFormattingConversionService conversionService = new DefaultFormattingConversionService();
        // Each registrar adds its formatters to the service before the contract receives it; with
        // none registered, only the default formatters apply.
        for (FeignFormatterRegistrar feignFormatterRegistrar : this.feignFormatterRegistrars) {
            feignFormatterRegistrar.registerFormatters(conversionService);
        }
        return new CustomSpringMvcContract(this.parameterProcessors, conversionService);
    }
}
