/*
 * When Hystrix Feign is absent, wraps each Feign target in a CustomHardCodedTarget before building
 * the client, so its requests pass through the header-forwarding apply.
 */
package org.springframework.cloud.netflix.feign;

import feign.Feign;
import feign.Target;

public class CustomDefaultTargeter implements Targeter {
    @Override
    public <T> T target(FeignClientFactoryBean factory, Feign.Builder feign, FeignContext context, Target.HardCodedTarget<T> target) {
        String name = target.name();
        // An empty or null name falls back to the URL, so a client declared only by URL still gets
        // a name.
        Target.HardCodedTarget<T> newTarget = new CustomHardCodedTarget<T>(target.type(), (null!=name && !name.isEmpty()) ? name : target.url(), target.url());
        return feign.target(newTarget);
    }
}
