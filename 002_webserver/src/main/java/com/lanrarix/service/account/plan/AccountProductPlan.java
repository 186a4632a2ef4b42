package com.lanrarix.service.account.plan;

/**
 * A product plan; a local server has none.
 */
public class AccountProductPlan {
}
