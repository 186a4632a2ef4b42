package com.lanrarix;

/**
 * Placeholder for the system manager (step 6): the populator's class-signature check hashes
 * this class.
 */
public class SystemManager {
}
