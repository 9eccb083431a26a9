/*
 * Builds a farewell by putting "Goodbye, " in front of the given name.
 */
package com.example.greeting

fun goodbye(name: String) = "Goodbye, $name"
