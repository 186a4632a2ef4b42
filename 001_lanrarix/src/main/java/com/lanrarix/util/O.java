/*
 * A final class with only a private constructor, so it can never be instantiated or subclassed,
 * and it has no other members.
 */
package com.lanrarix.util;

/**
 * A class whose byte-code the populator's class-signature check hashes
 * (ContentStreamPopulatorObfImpl); nothing else uses it.
 */
public final class O {

    private O() {
    }
}
