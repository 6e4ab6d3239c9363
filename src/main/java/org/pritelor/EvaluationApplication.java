/*
 * Starts the Spring Boot application. It scans MyBatis mapper interfaces in org.pritelor.mapper,
 * registers Feign clients from com.bjy.service and turns on scheduled jobs.
 */
package org.pritelor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@MapperScan("org.pritelor.mapper")
@EnableFeignClients(basePackages = "com.bjy.service")
@EnableScheduling
public class EvaluationApplication {

    public static void main(String[] args) {
        SpringApplication.run(EvaluationApplication.class, args);
    }
}
