/*
 * Starts the application with two permission beans and a runner that, once startup is done, prints
 * one config value and one new id to standard output.
 */
package com.cysato.open.example;

import com.cysato.open.config.Config;
import com.cysato.open.config.UiViewPermission;
import com.cysato.open.id.IdUtil;
import com.cysato.open.id.ui.IdUiViewPermission;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Both starters in one web application: the config page at /envConfig/, the id page at /idConfig/.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public UiViewPermission uiViewPermission() {
        // The user name and level are constants, so every caller gets the user example with
        // DELETE.
        return new UiViewPermission() {
            @Override
            public String getUserinfo() {
                return "example";
            }

            @Override
            public PermTypeEnum getPerm() {
                return PermTypeEnum.DELETE;
            }
        };
    }

    @Bean
    public IdUiViewPermission idUiViewPermission() {
        // A lambda works here only because IdUiViewPermission has a single abstract method; it
        // answers EDIT.
        return () -> IdUiViewPermission.PermTypeEnum.EDIT;
    }

    @Bean
    public CommandLineRunner printExample(Config config) {
        return args -> {
            System.out.println("config example.greeting = " + config.get("example.greeting", "(not set: add it on /envConfig/)"));
            System.out.println("id of category example = " + IdUtil.createCategory("example").next());
        };
    }
}
