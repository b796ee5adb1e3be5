package com.welromex.config;

/**
 * Verifier of licence keys, known to the dynamic loader by name.
 */
public class Verifier {
}
