package com.lanrarix.service.account.setting;

/**
 * The settings of an account; a local server keeps none of its own.
 */
public class AccountSettings {
}
