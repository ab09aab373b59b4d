package com.garvolio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Boot entry point; component scanning starts from the com.garvolio package.
 */
@SpringBootApplication
public class HcVkbApplication {

	public static void main(String[] args) {
		SpringApplication.run(HcVkbApplication.class, args);
	}

}
