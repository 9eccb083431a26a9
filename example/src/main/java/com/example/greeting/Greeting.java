/*
 * Builds a greeting by putting "Hello, " in front of the given name.
 */
package com.example.greeting;

public final class Greeting {
    public static String hello(String name) {
        return "Hello, " + name;
    }
}
