/*
 * When Hystrix Feign is present, wraps each target in a CustomHardCodedTarget, using the URL as
 * its name if unnamed, then lets HystrixTargeter build the client.
 */
package org.springframework.cloud.netflix.feign;

import feign.Feign;
import feign.Target;

class CustomHystrixTargeter extends HystrixTargeter {
    @Override
    public <T> T target(FeignClientFactoryBean factory, Feign.Builder feign, FeignContext context, Target.HardCodedTarget<T> target) {
        String name = target.name();
        Target.HardCodedTarget<T> newTarget = new CustomHardCodedTarget<T>(target.type(), (null!=name && !name.isEmpty()) ? name : target.url(), target.url());
        return super.target(factory, feign, context, newTarget);
    }
}
