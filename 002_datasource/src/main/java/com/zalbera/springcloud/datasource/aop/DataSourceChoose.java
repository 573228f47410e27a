/*
 * Tags each intercepted call as a read or a write before it runs, based only on the method name.
 * The pointcut covers any method under a service package in com.zalbera, plus methods of classes
 * in the datasource base package. Before each matched call, the advice resets
 * ReadWriteDataSourceDecision. It then marks the call as a read when the lowercased name starts
 * with a query prefix, and as a write otherwise.
 */
package com.zalbera.springcloud.datasource.aop;

import com.zalbera.springcloud.commonapi.log.ServerLogger;
import com.zalbera.springcloud.datasource.druid.ReadWriteDataSourceDecision;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DataSourceChoose {

    private static final ServerLogger logger = new ServerLogger(DataSourceChoose.class);

    @Pointcut("execution(* com.zalbera..service..*.*(..)) || execution(* com.zalbera.springcloud.datasource.base.*.*(..))")
    public void dbAspect() {
    }

    /**
     * Prefixes are matched against the start of the lowercased method name. So "getUser" and
     * "countRows" count as reads, while "save" or "updateAll" count as writes.
     */
    private static final String[] QUERY_STR = {"exist", "query","select", "get", "count", "find", "list", "search"};

    @Before("dbAspect()")
    public void before(JoinPoint point) {
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        try {
            Method m = methodSignature.getMethod();
            if (null != m) {
                ReadWriteDataSourceDecision.reset();
                if (isContain(m.getName())) {
                    ReadWriteDataSourceDecision.markRead();
                } else {
                    ReadWriteDataSourceDecision.markWrite();
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the intercepted method still runs.
            logger.error("主从选择异常", e);
        }
    }

    private boolean isContain(String methodName){
        for(String name:QUERY_STR){
            if(methodName.toLowerCase().startsWith(name))
                return true;
        }
        return false;
    }
}
