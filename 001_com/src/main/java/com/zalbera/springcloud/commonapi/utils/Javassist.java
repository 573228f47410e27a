/*
 * Patches three framework classes at runtime with Javassist. Each method loads its target from the
 * default ClassPool, inserts a Java source snippet into one method at a fixed source position, and
 * defines the changed class with toClass. Each must run before its target class is loaded, since a
 * class cannot be defined twice; any failure is only printed, and the unpatched class stays in
 * use.
 */
package com.zalbera.springcloud.commonapi.utils;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class Javassist {

    /**
     * Read by the code injected into the template writer; while it is null, script src and link
     * href values are written unchanged.
     */
    public static String STATIC_RESOURCE_SERVER_URL = null;

    /**
     * 在静态资源异步引用时增加访问得静态资源服务地址
     */
    public static void replaceStaticResourceUrl(String serverUrl) {
        try {
            // Only values starting with "http" are stored, but the patch is installed even when
            // none is.
            if (null != serverUrl && serverUrl.startsWith("http")) {
                STATIC_RESOURCE_SERVER_URL = serverUrl;
            }
            ClassPool pool = ClassPool.getDefault();
            CtClass ct = pool.get("org.thymeleaf.templatewriter.AbstractGeneralTemplateWriter");
            CtMethod method = ct.getDeclaredMethod("writeElement");
            // The snippet uses the local names attrValue, element and attribute from the target
            // method, so it compiles only if those names are visible at that position. Example:
            // stored URL S and src "/js/a.js" gives S + "/js/a.js".
            String code = "if(null!=com.zalbera.springcloud.commonapi.utils.Javassist.STATIC_RESOURCE_SERVER_URL && " +
                    "!attrValue.startsWith(\"http\") && ((\"script\".equals(element.getOriginalName()) && \"src\".equals(attribute.getOriginalName())) || " +
                    "(\"link\".equals(element.getOriginalName()) && \"href\".equals(attribute.getOriginalName())))){" +
                    "attrValue=com.zalbera.springcloud.commonapi.utils.Javassist.STATIC_RESOURCE_SERVER_URL+attrValue;" +
                    "}";
            method.insertAt(215, code);
            Class<?> clazz = ct.toClass();
            System.out.println("insert code [" + code + "] into class [" + clazz + "] at line 215!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在接口入口判断入参是否是一个可用的对象
     */
    public static void insertRequestBodyCheck() {
        try {

            ClassPool pool = ClassPool.getDefault();

            CtClass ct = pool.get("org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor");

            CtMethod method = ct.getDeclaredMethod("readWithMessageConverters");

            // arg is the body object produced by the message converters, so every request body
            // read through this processor passes the check.
            String code = "com.zalbera.springcloud.commonapi.utils.ValidatorUtil.parameterValidate(arg);";

            method.insertAt(157,code);
            Class<?> clazz = ct.toClass();

            System.out.println("insert code [" + code + "] into class [" + clazz + "] at line 157!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 未配置url且名称包含openapi的Feign客户端，改为通过zuul地址访问
     */
    public static void replaceWithZuul() {
        try {

            ClassPool pool = ClassPool.getDefault();

            CtClass ct = pool.get("org.springframework.cloud.netflix.feign.FeignClientsRegistrar");

            CtMethod method = ct.getDeclaredMethod("getUrl");

            // When a Feign client has no url and its name contains "openapi" in any case, the url
            // becomes the zalbera.springcloud.zuul.url property and the name joined by one slash.
            // "Z" or "Z/" with name "user-openapi" both give "Z/user-openapi"; an empty property
            // leaves the url unset.
            String code = "if(!org.springframework.util.StringUtils.hasText(url)){" +
                    "String name = getName(attributes);" +
                    "if (name.toLowerCase().contains(\"openapi\")){" +
                    "String zuul = resolve(\"${zalbera.springcloud.zuul.url:}\");" +
                    "if (org.springframework.util.StringUtils.hasText(zuul)){" +
                    "url = zuul.endsWith(\"/\") ? zuul + name : zuul + \"/\" + name;" +
                    "}" +
                    "}" +
                    "}";

            method.insertAt(251,code);
            Class<?> clazz = ct.toClass();

            System.out.println("insert code [" + code + "] into class [" + clazz + "] at line 251!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
