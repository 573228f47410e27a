/*
 * Turns each Feign request template into a request by making its URL absolute and copying a fixed
 * list of headers from the current servlet request and then from thread-local values. Both
 * targeters wrap their targets in this class.
 */
package org.springframework.cloud.netflix.feign;

import com.zalbera.springcloud.commonapi.utils.ThreadLocalHelper;

import feign.Request;
import feign.RequestTemplate;
import feign.Target;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class CustomHardCodedTarget<T> extends Target.HardCodedTarget<T> {
    public CustomHardCodedTarget(Class<T> type, String url) {
        super(type, url);
    }

    public CustomHardCodedTarget(Class<T> type, String name, String url) {
        super(type, name, url);
    }

    /**
     * Only these names are forwarded; any other inbound header is not copied.
     */
    private static final String[] transferHeaderNames = {"Access-Token", "Tenant-Id", "X-Client-Id", "X-User-Source", "X-Idcrt-Switch", "Parent-LogId", "X-User-Account"};

    @Override
    public Request apply(RequestTemplate input) {
        // A template URL not starting with http is treated as relative and gets the target base
        // URL prefixed, e.g. /users/1 becomes the base plus /users/1.
        if (input.url().indexOf("http") != 0) {
            input.insert(0, url());
        }
        // Any exception while copying headers, such as a cast failure on non-servlet attributes,
        // is swallowed, so the request is still built.
        try {
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = null;
            // Off a servlet request thread the attributes are null and this pass is skipped; empty
            // header values are not copied.
            if (null != requestAttributes && null != (request = ((ServletRequestAttributes) requestAttributes).getRequest())) {
                for (String headName : transferHeaderNames) {
                    String headValue = request.getHeader(headName);
                    if (null != headValue && headValue.length() != 0)
                        input.header(headName, headValue);
                }
            }
            // This pass runs second, so for a name found in both places its header call comes
            // last.
            for (String headName : transferHeaderNames) {
                Object headValue = ThreadLocalHelper.getValue(headName);
                if (null != headValue)
                    input.header(headName, headValue.toString());
            }
        } catch (Exception ex) {
        }
        return input.request();
    }
}
