package com.zalbera.springcloud.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example host of the data-service library: a service that scans com.zalbera.springcloud.
 */
@SpringBootApplication(scanBasePackages = "com.zalbera.springcloud")
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }
}
