package com.squareup.a;

/**
 * Stand-in for an obfuscated outside library class that no registry serves. The application only
 * reads the static instance {@code a.a} and keeps it in a field.
 */
public class a {
    public static final a a = new a();
}
