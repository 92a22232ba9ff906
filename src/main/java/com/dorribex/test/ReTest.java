package com.dorribex.test;

import java.util.regex.Pattern;

public class ReTest {

	public static void main(String[] args) {
		String value="1.1.1.1; 192.168.0.1; 5.5.5.5";
		Pattern.compile("");
		String out=value.replaceAll(".*?;([^;]+?);.+$", "$1");
		System.out.println(out);
	}
	
}
