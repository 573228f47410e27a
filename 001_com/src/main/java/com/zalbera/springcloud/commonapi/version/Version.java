/*
 * Holds a fixed version string and prints it when run directly.
 */
package com.zalbera.springcloud.commonapi.version;

public class Version {
    public static final String VERSION = "PAAS V001R001C01B01";

    public static void main(String[] args) {
        System.out.println(VERSION);
    }
}
